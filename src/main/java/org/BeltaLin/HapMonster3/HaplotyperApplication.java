/*
 * Calls genotypes and phases heterozygous sites over one reference window, then writes VCF entries
 * and a summary of reads that cross the window's edges. analysis picks a data controller by read
 * density and builds a HaplotypeCaller for each position with enough non-reference evidence, first
 * running homopolymer and strand-bias filters in illumina mode. It then runs five warm-up
 * expectation passes, seeds TalleVik's read assignment from callers whose getZygosity exceeds
 * 0.95, and alternates expectation and maximization for the requested number of loops.
 * Heterozygous calls are grouped into blocks that are kept in fields, so readAnalysis and
 * readAnalysis2 work only after analysis. readAnalysis2 also nulls those fields, so it can run at
 * most once per analysis.
 */
package org.BeltaLin.HapMonster3;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.Selvador.ShortRead;
import org.ElveVan.Functions;
import org.Utils.ResourceManager;
import org.Utils.Utils;
import org.VCFUtils.VCFIO;
import org.VCFUtils.VCFUtil;
import org.BeltaLin.HapMonster3.TalleVik.TalleVik;
import org.BeltaLin.HapMonster3.TalleVik.HeteroNode;

public class HaplotyperApplication {
	/**
	 * Block ID for each read, indexed like shortReads and filled by getReadBlockIDs at the end of
	 * analysis. Read by both readAnalysis methods and by printReadData in debug output.
	 */
	private int[] blockIDsOnReads;
	/**
	 * Block ID for each caller, indexed by caller index because each heterozygous pileup's ID is
	 * set to its caller index before getBlockIDs runs.
	 */
	private int[] blockIDs;
	/**
	 * Suppresses only the progress and memory messages; debug output in analysis is controlled
	 * separately by debugMode.
	 */
	private boolean silentMode = false;

	public void setSilentMode() {
		silentMode = true;
	}

	/**
	 * Milliseconds per phase: [0] is setup through read-assignment initialisation, [1] is the
	 * summed expectation time and [2] the summed maximization time over the repeat loops. Each
	 * analysis call overwrites all three.
	 */
	private long[] elapsedTimes = new long[3];
	/**
	 * Replaced on every analysis call; readAnalysis2 sets it to null once it has written its
	 * output.
	 */
	private DataController dataController;

	/**
	 * type must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public long elapsedTime(int type) {
		return elapsedTimes[type];
	}

	public void analysis(String contig, int rangeStart, int rangeEnd, int callStart, int callEnd, ExtendedPileup[] pileupData,
			ShortRead[] shortReads, int averageDepth, int repeat, byte[] reference, boolean illuminaMode, boolean debugMode,
			BufferedWriter bufferedWriter, ResourceManager resourceManager, double referencePrior, double variantCallThreshold)
			throws IOException {
		// pileupData, reference and caller positions are all relative to rangeStart, so both
		// arrays need at least length entries.
		int length = rangeEnd - rangeStart;
		dataController = null;
		// The controller is chosen by read density. For example, a 10000-position window with
		// fewer than 2000 reads uses FastDataController; with 2000 or more it uses
		// DataControllerGenome.
		if (shortReads.length < (rangeEnd - rangeStart) * 0.2) {
			dataController = new FastDataController(rangeStart, rangeEnd, pileupData, shortReads, averageDepth);
		} else {
			dataController = new DataControllerGenome(rangeStart, rangeEnd, pileupData, shortReads, averageDepth);
		}
		resourceManager.updateMemoryUsage();

		int numNonTrivials = 0;
		List<HaplotypeCaller> callerList = new ArrayList<HaplotypeCaller>();
		for (int i = 0; i < length; i++) {
			// A position is skipped when the pileup reports itself trivial or triviarity finds at
			// most 10% non-reference reads.
			if (pileupData[i].isTrivial() || triviarity(pileupData[i], reference[i])) {
				continue;
			}
			int status = 0;
			// slippage can invalidate reads in this pileup, so it must run before initialize reads
			// the pileup.
			if (illuminaMode) {
				status = slippage(pileupData, i, reference);
			}
			// Status 0 and 1 keep the position; 2 drops it. Without illumina mode status stays 0
			// and every non-trivial position is kept.
			if (status <= 1) {
				// The caller's position is the window-relative index i, which later indexes
				// reference directly.
				HaplotypeCaller caller = new HaplotypeCaller(i, averageDepth);
				caller.initialize(pileupData[i], referencePrior, reference[i]);
				callerList.add(caller);
				numNonTrivials++;
			}
		}
		HaplotypeCaller[] callers = callerList.toArray(new HaplotypeCaller[0]);
		resourceManager.updateMemoryUsage();
		if (!silentMode) {
			System.err.println("# of non-triviarity: " + numNonTrivials);
			System.err.println("Memory usage: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L
					/ 1024L + "[MB]");
		}
		List<ExtendedPileup> pileupList = new ArrayList<ExtendedPileup>();
		long startTime = System.currentTimeMillis();
		// Each warm-up pass hands its loop index, 0 to 4, to beliefPropagation.
		int initLoop = 5;
		for (int i = 0; i < initLoop; i++) {
			expectations(callers, dataController, i);
		}
		resourceManager.updateMemoryUsage();
		// Only callers above this value seed the initial read assignment. Setting each pileup's ID
		// to its caller index lets TalleVik map nodes back to callers.
		double zygosityThreshold = 0.95;
		for (int i = 0; i < callers.length; i++) {
			if (callers[i].getZygosity() > zygosityThreshold) {
				ExtendedPileup pileup = callers[i].getReadNode().getPileup();
				pileupList.add(pileup);
				pileup.setID(i);
			}
		}
		TalleVik talleVik = new TalleVik(callers.length, reference, rangeStart);
		HeteroNode[] heteroNodes = talleVik.getSortedNodes(pileupList, shortReads.length);
		talleVik.initializeReadAssignment(dataController, heteroNodes);
		elapsedTimes[0] = System.currentTimeMillis() - startTime;
		// Reset here because the loop below adds to these two slots on each iteration.
		elapsedTimes[1] = elapsedTimes[2] = 0;

		pileupList.clear();

		// Callers are reset after the warm-up. Passing null leaves the controller's state,
		// including the read assignment just seeded, untouched.
		reset(callers, null);
		// With repeat 0 no EM loop runs and genotypes come straight from the reset callers.
		for (int i = 1; i <= repeat; i++) {
			if (!silentMode) {
				System.err.println("Loop " + i);
			}
			long startTime1 = System.currentTimeMillis();
			expectations(callers, dataController, i - 1);
			long startTime2 = System.currentTimeMillis();
			maximization(callers, dataController);
			long startTime3 = System.currentTimeMillis();
			elapsedTimes[1] += startTime2 - startTime1;
			elapsedTimes[2] += startTime3 - startTime2;
		}
		resourceManager.updateMemoryUsage();
		pileupList.clear();
		// map turns a caller index into that caller's rank among the heterozygous calls, which is
		// also its index in pileupList. It stays -1 for callers that are not heterozygous.
		int[] map = new int[callers.length];
		int j = 0;
		for (int i = 0; i < callers.length; i++) {
			byte referenceAllele = reference[callers[i].getPosition()];
			Genotype genotype = callers[i].callGenotype(false, false);
			map[i] = -1;
			if (genotype.isNonTrivialGenotypes(referenceAllele)) {
				// Homozygous non-reference calls are not phased, so they get no map entry and no
				// pileup in the phasing set.
				if (genotype.getAllele1() == genotype.getAllele2()) {
					continue;
				} else {
					ExtendedPileup pileup = callers[i].getReadNode().getPileup();
					pileup.setID(i);
					pileupList.add(pileup);
					map[i] = j++;
				}
			}
		}
		// The nodes are rebuilt from the final heterozygous calls only, replacing the warm-up
		// nodes.
		heteroNodes = talleVik.getSortedNodes(pileupList, shortReads.length);
		blockIDs = talleVik.getBlockIDs(heteroNodes, callers, dataController);
		blockIDsOnReads = talleVik.getReadBlockIDs(pileupList, blockIDs, shortReads.length);
		VCFUtil.printHeader(bufferedWriter, "SAMPLE_NAME");
		// heteroNodes[map[id]] below works only if heteroNodes is in caller-index order, the order
		// in which map numbered the heterozygous calls.
		talleVik.sortOnID(heteroNodes);
		int previousBlockID = -1;
		for (HaplotypeCaller caller : callers) {
			// All positions in the window were modelled, but only those in [callStart, callEnd)
			// are reported.
			int position = caller.getReadNode().getPileup().position();
			if (position < callStart || position >= callEnd)
				continue;
			Genotype genotype = caller.callGenotype(false, false);
			byte referenceAllele = reference[caller.getPosition()];
			if (genotype.isNonTrivialGenotypes(referenceAllele)) {
				int referenceAlleleInt = Utils.baseChar2int(referenceAllele);
				// The score is the called genotype's marginal likelihood minus the
				// homozygous-reference one. For example, -10.0 minus -25.0 gives 15.0, which
				// passes a threshold of 10.
				double lodScore = caller.getMarginalLikelihood(genotype.getAllele1(), genotype.getAllele2());
				lodScore -= caller.getMarginalLikelihood(referenceAlleleInt, referenceAlleleInt);
				if (lodScore < variantCallThreshold) {
					continue;
				}
				boolean isHomo = false;
				int blockID = -1;
				// Sites without a parent node keep ".,.". Otherwise the field is the parent's
				// position and its score to two decimals; Locale.ROOT keeps '.' as the decimal
				// mark on any platform.
				String phasingInformation = ".,.";
				if (genotype.getAllele1() == genotype.getAllele2()) {
					isHomo = true;
				} else {
					ExtendedPileup pileup = caller.getReadNode().getPileup();
					// Only heterozygous calls reach here, so the pileup ID is a caller index with
					// a valid map entry.
					blockID = blockIDs[pileup.getID()];
					HeteroNode node = heteroNodes[map[pileup.getID()]];
					HeteroNode parent = node.getParent();
					if (parent != null) {
						double score = node.getParentScore();
						phasingInformation = parent.pileup().position() + "," + String.format(Locale.ROOT, "%.2f", score);
					}
				}
				genotype.setBlockID(blockID);
				if (debugMode) {
					System.err.println("Position " + caller.getPosition() + "(" + contig + ":" + position + ")");
					System.err.println("Reference: " + ((char) referenceAllele) + "0, 0");
					System.err.println("LOD score: " + lodScore);
					genotype.print(System.err);
					caller.printReadData(blockIDsOnReads);
				} else {
					// A heterozygous site prints '/' unless its block matches the last printed
					// block, in which case it prints '|'. Blocks 3, 3, 5 print '/', '|', '/'.
					// Homozygous sites always print '|' and do not change previousBlockID.
					char separator = isHomo ? '|' : '/';
					if (blockID >= 0) {
						if (blockID == previousBlockID)
							separator = '|';
						previousBlockID = blockID;
					}
					VCFIO.printVCFEntry(bufferedWriter, contig, position, referenceAllele, genotype.getAllele()[0],
							genotype.getAllele()[1], lodScore, genotype.getBlockID(), separator, phasingInformation);
				}
			}
		}
		resourceManager.updateMemoryUsage();
	}

	/**
	 * Returns 0 for values below 0.4999999, 1 for values above 0.5000001, and 2 for values within
	 * epsilon of 0.5. For example, 0.3 gives 0, 0.8 gives 1 and 0.5 gives 2.
	 */
	private int getDirection(double parameter) {
		double epsilon = 0.0000001;

		if (parameter < 0.5 - epsilon)
			return 0;
		if (parameter > 0.5 + epsilon)
			return 1;
		return 2;
	}

	/**
	 * Seeds log marginals from the current selection parameters: each segment's direction marginal
	 * holds its read counts per side, and each node's G marginal favours one of two phase slots.
	 * Reads whose direction is 2 are not counted anywhere.
	 */
	private void initializePotential(HeteroNode[] heteroNodes, DataController dataController,
			ReadInformationAllocator readInformationAllocator, List<Integer>[] readIDLists) {
		int segmentID = 0;
		for (List<Integer> readIDList : readIDLists) {
			int direction0 = 0;
			int direction1 = 0;
			for (int id : readIDList) {
				int direction = getDirection(dataController.getHaplotypeSelectionParameter(id));
				if (direction == 0) {
					direction0++;
				}
				if (direction == 1) {
					direction1++;
				}
			}
			{
				// The counts are scaled by 0.1. For example, 12 reads on side 0 and 3 on side 1
				// give [1.2, 0.3].
				double[] marginal = readInformationAllocator.getLogMarginalOfDirection(segmentID);
				final double threshold = 0.1;
				marginal[0] = threshold * direction0;
				marginal[1] = threshold * direction1;
			}
			{
				double[] marginal = readInformationAllocator.getLogMarginalOfIgnore(segmentID);
				marginal[0] = 1;
				marginal[1] = 0;
			}
			segmentID++;
		}
		for (HeteroNode heteroNode : heteroNodes) {
			int pileupID = heteroNode.getID();
			ExtendedPileup pileup = heteroNode.pileup();
			// Ignored nodes put all their weight on slot 0 and skip the read counting.
			if (heteroNode.ignore()) {
				double[] marginal = readInformationAllocator.getLogMarginalOfG(pileupID);
				marginal[0] = 5;
				marginal[1] = 0;
				marginal[2] = 0;
				marginal[3] = 0;
				continue;
			}
			int primary0 = 0;
			int primary1 = 0;
			int secondary0 = 0;
			int secondary1 = 0;
			int readID;
			int allele;
			int depth = pileup.depth();
			for (int d = 0; d < depth; d++) {
				readID = pileup.readID(d);
				allele = pileup.alleleID(d);
				int direction = getDirection(dataController.getHaplotypeSelectionParameter(readID));
				if (direction == 0) {
					if (allele == pileup.primaryAllele()) {
						primary0++;
					} else if (allele == pileup.secondaryAllele()) {
						secondary0++;
					}
				} else if (direction == 1) {
					if (allele == pileup.primaryAllele()) {
						primary1++;
					} else if (allele == pileup.secondaryAllele()) {
						secondary1++;
					}
				}
			}

			double[] marginal = readInformationAllocator.getLogMarginalOfG(pileupID);
			// Slot 1 wins when the primary allele leans to side 0 and the secondary to side 1,
			// ties included; slot 2 wins for the mirror case. With no counted reads the first test
			// passes. Primary 8/2 and secondary 1/6 give [0,1,0,0].
			if (primary0 >= primary1 && secondary0 <= secondary1) {
				marginal[0] = 0;
				marginal[1] = 1;
				marginal[2] = 0;
				marginal[3] = 0;
			} else if (primary0 <= primary1 && secondary0 >= secondary1) {
				marginal[0] = 0;
				marginal[1] = 0;
				marginal[2] = 1;
				marginal[3] = 0;
			} else {
				// Mixed evidence gets half weight on the side with the larger imbalance. Primary
				// 5/3 and secondary 4/1 compare |2| with |3|, so slot 2 gets 0.5.
				if (abs(primary0 - primary1) >= abs(secondary0 - secondary1)) {
					marginal[0] = 0;
					marginal[1] = 0.5;
					marginal[2] = 0;
					marginal[3] = 0;
				} else {
					marginal[0] = 0;
					marginal[1] = 0;
					marginal[2] = 0.5;
					marginal[3] = 0;
				}
			}
			pileupID++;
		}
	}

	private int abs(int i) {
		return i >= 0 ? i : -i;
	}

	/**
	 * Writes a summary of the window's boundary reads. It gives the block count (highest read
	 * block ID plus one), the block IDs of reads starting before callStart + margin, then those of
	 * reads ending after callEnd - margin, then range coordinates and readable lines. shortReads
	 * must be non-empty and sorted by begin. An IOException prints its message and exits with
	 * status -1.
	 */
	public void readAnalysis(String fileName, int unitID, int rangeStart, int rangeEnd, int callStart, int callEnd,
			ShortRead[] shortReads, int margin) {
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
			PrintWriter printWriter = new PrintWriter(bufferedWriter);
			// If every read has block -1, the count printed is 0.
			int maxID = -1;
			for (int id : blockIDsOnReads) {
				if (maxID < id) {
					maxID = id;
				}
			}
			maxID++;
			printWriter.println(maxID); // print the number of blocks.
			// For example, callStart 1000 and margin 200 give 1200. The loop counts reads until
			// the first one starting at 1200 or later.
			int previousRangeEnd = callStart + margin;
			int left = 0; // the number of reads that begin before previousRangeEnd.
			int numRight;
			for (int i = 0; i < shortReads.length; i++) {
				if (shortReads[i].begin() < previousRangeEnd) {
					left++;
				} else {
					break;
				}
			}
			for (int i = 0; i < left; i++) {
				printWriter.print(blockIDsOnReads[i]);
				if (i < left - 1) {
					printWriter.print("\t");
				}
			}
			printWriter.println(); // end of first line (block IDs of reads that belong to the previous.
			int nextRangeStart = callEnd - margin;
			// If no read ends past nextRangeStart, right stays at the array length and the loop
			// below prints nothing.
			int right = shortReads.length; // the first read that ends after nextRangeStart.
			for (int i = 0; i < shortReads.length; i++) {
				if (shortReads[i].end() > nextRangeStart) {
					right = i;
					break;
				}
			}
			numRight = 0;
			// Reads after right are checked again, because a later-starting read can still end
			// before nextRangeStart.
			for (int i = right; i < shortReads.length; i++) {
				if (shortReads[i].end() > nextRangeStart) {
					printWriter.print(blockIDsOnReads[i]);
					numRight++;
					if (i < shortReads.length - 1)
						printWriter.print("\t");
				}
			}
			printWriter.println(); // end of second line (block IDs of reads that will be used for the next.
			printWriter.println(rangeStart + "\t" + previousRangeEnd + "\t" + nextRangeStart + "\t" + rangeEnd);
			printWriter.println("Current start: " + rangeStart + ", " + shortReads[0].readName() + ", " + shortReads[0].begin() + " - "
					+ shortReads[0].end());
			// When no read starts before previousRangeEnd, the line shows the first read instead.
			if (left > 0)
				printWriter.println("Previous end: " + previousRangeEnd + ", " + shortReads[left - 1].readName() + ", "
						+ shortReads[left - 1].begin() + " - " + shortReads[left - 1].end());
			else
				printWriter.println("Previous end: " + previousRangeEnd + ", " + shortReads[left].readName() + ", "
						+ shortReads[left].begin() + " - " + shortReads[left].end());
			printWriter.println("No. of reads: " + left);
			// When no read ends past nextRangeStart, the line shows the last read instead.
			if (right < shortReads.length)
				printWriter.println("Next start: " + nextRangeStart + ", " + shortReads[right].readName() + ", "
						+ shortReads[right].begin() + " - " + shortReads[right].end());
			else
				printWriter.println("Next start: " + nextRangeStart + ", " + shortReads[shortReads.length - 1].readName() + ", "
						+ shortReads[shortReads.length - 1].begin() + " - " + shortReads[shortReads.length - 1].end());
			printWriter.println("Current end: " + rangeEnd + ", " + shortReads[shortReads.length - 1].readName() + ", "
					+ shortReads[shortReads.length - 1].begin() + " - " + shortReads[shortReads.length - 1].end());
			printWriter.println("No. of reads: " + numRight);
			printWriter.close();
			bufferedWriter.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Writes the same summary as readAnalysis but adds, after each list of block IDs, the
	 * haplotype selection parameters of the same reads. Those parameters are indexed by read
	 * index, like blockIDsOnReads. Unlike readAnalysis, the block count comes from the per-caller
	 * blockIDs.
	 */
	public void readAnalysis2(String fileName, int unitID, int rangeStart, int rangeEnd, int callStart, int callEnd,
			ShortRead[] shortReads, int margin) {
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
			PrintWriter printWriter = new PrintWriter(bufferedWriter);
			int maxID = -1;
			for (int id : blockIDs) {
				if (maxID < id) {
					maxID = id;
				}
			}
			maxID++;
			printWriter.println(maxID); // print the number of blocks.
			int previousRangeEnd = callStart + margin;
			int left = 0; // the number of reads that begin before previousRangeEnd.
			int numRight;
			for (int i = 0; i < shortReads.length; i++) {
				if (shortReads[i].begin() < previousRangeEnd) {
					left++;
				} else {
					break;
				}
			}
			for (int i = 0; i < left; i++) {
				printWriter.print(blockIDsOnReads[i]);
				if (i < left - 1) {
					printWriter.print("\t");
				}
			}
			printWriter.println(); // end of first line (block IDs of reads that belong to the previous.
			for (int i = 0; i < left; i++) {
				printWriter.print(dataController.getHaplotypeSelectionParameter(i));
				if (i < left - 1) {
					printWriter.print("\t");
				}
			}
			printWriter.println(); // end of second line (selection parameters of reads that belong to the previous.
			int nextRangeStart = callEnd - margin;
			int right = shortReads.length; // the first read that ends after nextRangeStart.
			for (int i = 0; i < shortReads.length; i++) {
				if (shortReads[i].end() > nextRangeStart) {
					right = i;
					break;
				}
			}
			numRight = 0;
			for (int i = right; i < shortReads.length; i++) {
				if (shortReads[i].end() > nextRangeStart) {
					printWriter.print(blockIDsOnReads[i]);
					numRight++;
					if (i < shortReads.length - 1)
						printWriter.print("\t");
				}
			}
			printWriter.println(); // end of third.
			for (int i = right; i < shortReads.length; i++) {
				if (shortReads[i].end() > nextRangeStart) {
					printWriter.print(dataController.getHaplotypeSelectionParameter(i));
					if (i < shortReads.length - 1)
						printWriter.print("\t");
				}
			}
			printWriter.println();
			printWriter.println(rangeStart + "\t" + previousRangeEnd + "\t" + nextRangeStart + "\t" + rangeEnd);
			// Both fields are dropped here. Another readAnalysis or readAnalysis2 call needs a new
			// analysis first, or it will hit these null fields.
			dataController = null;
			blockIDsOnReads = null;
			printWriter.println("Current start: " + rangeStart + ", " + shortReads[0].readName() + ", " + shortReads[0].begin() + " - "
					+ shortReads[0].end());
			if (left > 0)
				printWriter.println("Previous end: " + previousRangeEnd + ", " + shortReads[left - 1].readName() + ", "
						+ shortReads[left - 1].begin() + " - " + shortReads[left - 1].end());
			else
				printWriter.println("Previous end: " + previousRangeEnd + ", " + shortReads[left].readName() + ", "
						+ shortReads[left].begin() + " - " + shortReads[left].end());
			printWriter.println("No. of reads: " + left);
			if (right < shortReads.length)
				printWriter.println("Next start: " + nextRangeStart + ", " + shortReads[right].readName() + ", "
						+ shortReads[right].begin() + " - " + shortReads[right].end());
			else
				printWriter.println("Next start: " + nextRangeStart + ", " + shortReads[shortReads.length - 1].readName() + ", "
						+ shortReads[shortReads.length - 1].begin() + " - " + shortReads[shortReads.length - 1].end());
			printWriter.println("Current end: " + rangeEnd + ", " + shortReads[shortReads.length - 1].readName() + ", "
					+ shortReads[shortReads.length - 1].begin() + " - " + shortReads[shortReads.length - 1].end());
			printWriter.println("No. of reads: " + numRight);
			printWriter.close();
			bufferedWriter.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Activates messages only for reads whose fragment maps to a segment, meaning segmentIDs is 0
	 * or more; fragments marked negative are skipped. d is the read's depth index within this
	 * caller's pileup.
	 */
	private void activateMessagesOnDirectionsAndIgnores(HaplotypeCaller caller, ReadInformationAllocator readInformationAllocator,
			int[] segmentIDs) {
		ExtendedPileup pileup = caller.getReadNode().getPileup();
		int depth = pileup.depth();
		for (int d = 0; d < depth; d++) {
			if (segmentIDs[pileup.fragmentID(d)] >= 0) {
				caller.activateMessageOnDirectionsAndIgnores(d);
			}
		}
	}

	/**
	 * Copies each mapped segment's ignore and direction log marginals into the caller's message
	 * for the matching depth index.
	 */
	private void setMessagesOnDirectionsAndIgnores(HaplotypeCaller caller, ReadInformationAllocator readInformationAllocator,
			int[] segmentIDs) {
		int segmentID;
		ExtendedPileup pileup = caller.getReadNode().getPileup();
		int depth = pileup.depth();
		for (int d = 0; d < depth; d++) {
			segmentID = segmentIDs[pileup.fragmentID(d)];
			if (segmentID >= 0) {
				caller.setMessageFromIgnoresToIgnore(readInformationAllocator.getLogMarginalOfIgnore(segmentID), d);
				caller.setMessageFromDirectionsToDirection(readInformationAllocator.getLogMarginalOfDirection(segmentID), d);
			}
		}
	}

	/**
	 * Same walk as above, but it has the caller update each segment's ignore and direction
	 * marginals from the read at depth d.
	 */
	private void updateMarginalsOfDirectionsAndIgnores(HaplotypeCaller caller, ReadInformationAllocator readInformationAllocator,
			int[] segmentIDs) {
		ExtendedPileup pileup = caller.getReadNode().getPileup();
		int segmentID;
		int depth = pileup.depth();
		for (int d = 0; d < depth; d++) {
			segmentID = segmentIDs[pileup.fragmentID(d)];
			if (segmentID >= 0) {
				caller.updateMarginalOfIgnore(readInformationAllocator.getLogMarginalOfIgnore(segmentID), d);
				caller.updateMarginalOfDirection(readInformationAllocator.getLogMarginalOfDirection(segmentID), d);
			}
		}
	}

	/**
	 * Attaches the controller to every caller before any propagation runs. Then each caller, in
	 * array order, runs beliefPropagation with iteration index i and then update.
	 */
	private void expectations(HaplotypeCaller[] trioCallers, DataController dataController, int i) {
		for (HaplotypeCaller trioCaller : trioCallers) {
			trioCaller.setHaplotypeSelector(dataController);
		}
		int length = trioCallers.length;
		for (int j = 0; j < length; j++) {
			trioCallers[j].beliefPropagation(1, i);
			trioCallers[j].update();
		}
	}

	/**
	 * Callers are always reset; the controller is reset only when one is passed.
	 */
	private void reset(HaplotypeCaller[] callers, DataController dataController) {
		for (HaplotypeCaller caller : callers) {
			caller.reset();
		}
		if (dataController != null)
			dataController.reset();
	}

	/**
	 * The value returned by getHaplotypeSelector is discarded, so each call is made for its effect
	 * on the controller. The controller then updates its parameters with argument 2.
	 */
	private void maximization(HaplotypeCaller[] trioCallers, DataController dataController) {
		for (int j = 0; j < trioCallers.length; j++) {
			trioCallers[j].getHaplotypeSelector(dataController);
		}
		dataController.updateHaplotypeSelectorParameters(2);
	}

	/**
	 * Fraction of reads marked invalid. For example, 3 invalid out of 12 gives 0.25; an empty
	 * pileup gives 0 and avoids dividing by zero.
	 */
	private double invalidReadRate(ExtendedPileup pileupData) {
		int numInvalid = 0;
		int depth = pileupData.depth();
		for (int d = 0; d < depth; d++) {
			if (!pileupData.validity(d)) {
				numInvalid++;
			}
		}
		if (depth == 0)
			return 0;
		else
			return (double) numInvalid / depth;
	}

	// returns 0 or 1 when the position should be kept for calling, 2 when it should be dropped.
	private int slippage(ExtendedPileup[] pileupData, int p, byte[] reference) {
		// Neighbouring reference bases; 'N' stands in past either end of the window.
		byte previousBase = p >= 1 ? reference[p - 1] : (byte) 'N';
		int upstreamLength = getHomopolymerLength(p, reference, true, 0);
		byte nextBase = p + 1 < reference.length ? reference[p + 1] : (byte) 'N';
		int downstreamLength = getHomopolymerLength(p, reference, false, 0);
		// Without a run of two or more of the neighbouring base on either side, there is nothing
		// to test and the position is kept.
		if (upstreamLength < 2 && downstreamLength < 2)
			return 0;
		int numAltReads; // number of bases identical to previousBase.
		int numPositiveStrands;
		int depth;
		double logProb;
		// Same base on both sides: counts reads whose first original base equals it, and how many
		// of those are on the positive strand.
		if (previousBase == nextBase) {
			numAltReads = 0;
			numPositiveStrands = 0;
			depth = pileupData[p].depth();
			pileupData[p].setBetweenHomopolymers(true);
			for (int d = 0; d < depth; d++) {
				byte[] bases = pileupData[p].getOriginalBases(d);
				if (bases.length == 0)
					continue;
				if (previousBase == bases[0]) {
					numAltReads++;
					if (pileupData[p].getStrand(d)) {
						numPositiveStrands++;
					}
				}
			}
			// The smaller strand count goes to the binomial CDF, so whichever strand is short of
			// reads is tested. A strong imbalance also needs more than 90% or fewer than 10% of
			// those reads on the positive strand; for example, 19 of 20 passes since 19 > 18.
			if (numPositiveStrands >= 0.5 * numAltReads)
				logProb = Functions.logBinomialCDF(numAltReads, numAltReads - numPositiveStrands, 0.5);
			else
				logProb = Functions.logBinomialCDF(numAltReads, numPositiveStrands, 0.5);
			final double logProbThreshold = Math.log(0.05);
			if (logProb <= logProbThreshold
					&& (numPositiveStrands > 0.9 * numAltReads || numPositiveStrands < (1.0 - 0.9) * numAltReads)) {
				// finalCheck returns 1 (keep after invalidating reads) or 2 (drop).
				return finalCheck(pileupData[p], previousBase, reference[p]);
			}
		} else {
			// Upstream runs test only for excess forward-strand reads carrying the upstream base;
			// downstream runs below test excess reverse-strand reads carrying the downstream base.
			if (upstreamLength >= 2) {
				numAltReads = 0;
				numPositiveStrands = 0;
				depth = pileupData[p].depth();
				for (int d = 0; d < depth; d++) {
					byte[] bases = pileupData[p].getOriginalBases(d);
					if (bases.length == 0)
						continue;
					if (previousBase == bases[0]) {
						numAltReads++;
						if (pileupData[p].getStrand(d)) {
							numPositiveStrands++;
						}
					}
				}
				logProb = Functions.logBinomialCDF(numAltReads, numAltReads - numPositiveStrands, 0.5);
				final double logProbThreshold = Math.log(0.05);
				if (logProb <= logProbThreshold && numPositiveStrands > 0.9 * numAltReads) {
					// Only a drop returns early; status 1 falls through to the later checks.
					int status = finalCheck(pileupData[p], previousBase, reference[p]);
					if (status == 2)
						return 2;
				}
			}
			if (downstreamLength >= 2) {
				numAltReads = 0;
				int numNegativeStrands = 0;
				depth = pileupData[p].depth();
				for (int d = 0; d < depth; d++) {
					byte[] bases = pileupData[p].getOriginalBases(d);
					if (bases.length == 0)
						continue;
					if (nextBase == bases[0]) {
						numAltReads++;
						if (!pileupData[p].getStrand(d)) {
							numNegativeStrands++;
						}
					}
				}
				logProb = Functions.logBinomialCDF(numAltReads, numAltReads - numNegativeStrands, 0.5);
				final double logProbThreshold = Math.log(0.05);
				if (logProb <= logProbThreshold && numNegativeStrands > 0.9 * numAltReads) {
					int status = finalCheck(pileupData[p], nextBase, reference[p]);
					if (status == 2)
						return 2;
				}
			}
		}
		// Also passes run lengths measured with one allowed break (skip 1), and the pileup just
		// before the upstream run when it lies inside the window, or null otherwise.
		if (homopolymerErrorCheck(upstreamLength, getHomopolymerLength(p, reference, true, 1), downstreamLength, getHomopolymerLength(
				p, reference, false, 1), previousBase, reference[p], nextBase, pileupData[p], p - upstreamLength - 1 >= 0 ? pileupData[p
				- upstreamLength - 1] : null)) {
			return 2;
		}
		// Runs shorter than 10 on both sides are kept with status 0.
		if (upstreamLength < 10 && downstreamLength < 10) {
			return 0;
		}
		if (previousBase == nextBase) {
			// A run of 10 or more with the same base on the far side goes to finalCheck with that
			// run's base. Every other long-run case is kept with status 1.
			if (upstreamLength >= 10 && downstreamLength >= 2) {
				return finalCheck(pileupData[p], previousBase, reference[p]);
			} else if (upstreamLength >= 2 && downstreamLength >= 10) {
				return finalCheck(pileupData[p], nextBase, reference[p]);
			}
		}
		return 1;
	}

	/**
	 * Counts the run of the neighbouring base, moving away from position. Returns 0 at the window
	 * edge, when the neighbour is 'N', or when it equals the base at position. For "AAACAAAAT"
	 * measured upstream from the T, skip 0 gives 4; skip 1 jumps the C, which is not counted, and
	 * gives 7.
	 */
	private int getHomopolymerLength(int position, byte[] reference, boolean upstream, int skip) {
		int length = 1;
		byte b;
		if (upstream) {
			if (position == 0)
				return 0;
			b = reference[position - 1];
			if (b == 'N' || b == reference[position])
				return 0;
			for (int i = position - 2; i >= 0; i--) {
				if (reference[i] == b) {
					length++;
				} else {
					if (length >= 4 && skip > 0) {
						skip--;
					} else {
						break;
					}
				}
			}
		} else {
			if (position >= reference.length - 1)
				return 0;
			b = reference[position + 1];
			if (b == 'N' || b == reference[position])
				return 0;
			for (int i = position + 2; i < reference.length; i++) {
				if (reference[i] == b) {
					length++;
				} else {
					if (length >= 4 && skip > 0) {
						skip--;
					} else {
						break;
					}
				}
			}
		}
		return length;
	}

	/**
	 * Returns true when the position should be dropped as a homopolymer error. Each of the four
	 * checks can instead invalidate the run-base reads when some other base, neither the run base
	 * nor reference, reaches 25% of depth. Quality is the first base's Phred score, plus BAQ when
	 * the pileup uses BAQ.
	 */
	private boolean homopolymerErrorCheck(int upstreamLength, int upstreamOneLength, int downstreamLength, int downstreamOneLength,
			byte previousBase, byte reference, byte nextBase, ExtendedPileup pileupData, ExtendedPileup upstreamPileup) {
		// (1) check if the reads contain many majority errors
		if (upstreamLength >= 9 || upstreamOneLength >= 20) {
			int homopolymerCount = pileupData.alleleCount(Utils.baseChar2int(previousBase));
			if (homopolymerCount > 0) {
				int lowQualityHomopolymerCount = 0;
				int midQualityHomopolymerCount = 0;
				int forwardStrandCount = 0;
				for (int d : pileupData.allelePointers(Utils.baseChar2int(previousBase))) {
					byte baseQuality = pileupData.baseQualityPhredScores(d)[0];
					if (pileupData.isBAQBaseQualities()) {
						baseQuality += pileupData.getBAQ(d);
					}
					if (baseQuality <= 5) {
						lowQualityHomopolymerCount++;
					} else if (baseQuality <= 12) {
						midQualityHomopolymerCount++;
					}
					if (pileupData.getStrand(d)) {
						forwardStrandCount++;
					}
				}
				int reverseInsertionCount = 0;
				int forwardInsertionCount = 0;
				if (upstreamPileup != null && !upstreamPileup.isTrivial()) {
					int e = 0;
					// e is not reset between reads, so this single scan assumes both pileups list
					// shared reads in the same order.
					for (int d : pileupData.allelePointers(Utils.baseChar2int(previousBase))) {
						int readID = pileupData.readID(d);
						for (; e < upstreamPileup.depth(); e++) {
							if (readID != upstreamPileup.readID(e))
								continue;
							// Allele IDs of 5 and above count as insertions here; the downstream
							// check also counts ID 4 as the deletion allele.
							if (upstreamPileup.alleleID(e) >= 5) {
								if (pileupData.getStrand(d)) {
									forwardInsertionCount++;
								} else {
									reverseInsertionCount++;
								}
							}
							break;
						}
					}
					// Forward insertions before the run on more than half the forward reads, with
					// none on reverse reads, set the strand flag whenever homopolymerCount is 2 or
					// more.
					if (forwardInsertionCount > forwardStrandCount * 0.5 && reverseInsertionCount == 0) {
						forwardStrandCount = homopolymerCount;
					}
				}
				// Strand bias means more than 95% of at least two run-base reads are forward. For
				// example, 20 of 20 passes since 20 > 19.
				boolean strandFlag = homopolymerCount * 0.95 < forwardStrandCount && homopolymerCount >= 2;
				boolean qualityFlag = false;
				if (lowQualityHomopolymerCount >= homopolymerCount * 0.1) {
					qualityFlag = true;
				} else if (lowQualityHomopolymerCount + midQualityHomopolymerCount > 0.5 * homopolymerCount) {
					qualityFlag = true;
				}
				// Very long runs, 20 or more or 6 or more with a relaxed length of 20 or more,
				// need only the strand flag.
				if ((strandFlag && qualityFlag)
						|| ((upstreamLength >= 20 || (upstreamLength >= 6 && upstreamOneLength >= 20)) && strandFlag)) {
					// (3) checks other alleles
					int numOtherAltBases = 0;
					// Only the first four allele slots are compared. For example, at depth 40
					// another base seen 10 times reaches 25%, so the run-base reads are
					// invalidated instead of the position being dropped.
					for (int i = 0; i < 4; i++) {
						if (pileupData.alleleType(i)[0] != previousBase && pileupData.alleleType(i)[0] != reference) {
							if (numOtherAltBases < pileupData.alleleCount(i)) {
								numOtherAltBases = pileupData.alleleCount(i);
							}
						}
					}
					if (numOtherAltBases >= pileupData.depth() * 0.25) {
						for (int d : pileupData.allelePointers(Utils.baseChar2int(previousBase))) {
							pileupData.invalidate(d);
						}
					} else {
						return true;
					}
				}
			}
		}
		// Moderate runs need more than half of the run-base reads at quality 5 or lower, and at
		// least two such reads. For example, 3 of 5 passes since 3 > 2.5.
		if (upstreamLength >= 4) {
			int homopolymerCount = pileupData.alleleCount(Utils.baseChar2int(previousBase));
			int lowQualityHomopolymerCount = 0;
			for (int d : pileupData.allelePointers(Utils.baseChar2int(previousBase))) {
				byte baseQuality = pileupData.baseQualityPhredScores(d)[0];
				if (pileupData.isBAQBaseQualities()) {
					baseQuality += pileupData.getBAQ(d);
				}
				if (baseQuality <= 5) {
					lowQualityHomopolymerCount++;
				}
			}
			if (lowQualityHomopolymerCount > 0.5 * homopolymerCount && lowQualityHomopolymerCount >= 2) {
				// (3) checks other alleles
				int numOtherAltBases = 0;
				for (int i = 0; i < 4; i++) {
					if (pileupData.alleleType(i)[0] != previousBase && pileupData.alleleType(i)[0] != reference) {
						if (numOtherAltBases < pileupData.alleleCount(i)) {
							numOtherAltBases = pileupData.alleleCount(i);
						}
					}
				}
				if (numOtherAltBases >= pileupData.depth() * 0.25) {
					for (int d : pileupData.allelePointers(Utils.baseChar2int(previousBase))) {
						pileupData.invalidate(d);
					}
				} else {
					return true;
				}
			}
		}
		// downstream version
		if (downstreamLength >= 9 || downstreamOneLength >= 20) {
			int homopolymerCount = pileupData.alleleCount(Utils.baseChar2int(nextBase));
			if (homopolymerCount > 0) {
				int lowQualityHomopolymerCount = 0;
				int midQualityHomopolymerCount = 0;
				int reverseStrandCount = 0;
				for (int d : pileupData.allelePointers(Utils.baseChar2int(nextBase))) {
					byte baseQuality = pileupData.baseQualityPhredScores(d)[0];
					if (pileupData.isBAQBaseQualities()) {
						baseQuality += pileupData.getBAQ(d);
					}
					if (baseQuality <= 5) {
						lowQualityHomopolymerCount++;
					} else if (baseQuality <= 12) {
						midQualityHomopolymerCount++;
					}
					if (!pileupData.getStrand(d)) {
						reverseStrandCount++;
					}
				}
				int numAlleleTypes = pileupData.numAlleleTypes();
				int deletionCount = 0;
				if (numAlleleTypes >= 5) {
					deletionCount = pileupData.alleleCount(4);
				}
				int insertionCount = 0;
				for (int i = 5; i < numAlleleTypes; i++) {
					if (insertionCount < pileupData.alleleCount(i)) {
						insertionCount = pileupData.alleleCount(i);
					}
				}
				boolean strandFlag = 0.95 * homopolymerCount < reverseStrandCount && homopolymerCount >= 2;
				boolean qualityFlag = false;
				if (lowQualityHomopolymerCount >= homopolymerCount * 0.1) {
					qualityFlag = true;
				} else if (lowQualityHomopolymerCount + midQualityHomopolymerCount > 0.5 * homopolymerCount) {
					qualityFlag = true;
				}
				boolean indelFlag = insertionCount + deletionCount >= 3;
				if ((strandFlag && qualityFlag) || (strandFlag && indelFlag) || (qualityFlag && indelFlag)
						|| ((downstreamLength >= 20 || (downstreamLength >= 6 && downstreamOneLength >= 20)) && strandFlag)) {
					// checks other alleles
					int numOtherAltBases = 0;
					for (int i = 0; i < 4; i++) {
						if (pileupData.alleleType(i)[0] != nextBase && pileupData.alleleType(i)[0] != reference) {
							if (numOtherAltBases < pileupData.alleleCount(i)) {
								numOtherAltBases = pileupData.alleleCount(i);
							}
						}
					}
					if (numOtherAltBases >= pileupData.depth() * 0.25) {
						for (int d : pileupData.allelePointers(Utils.baseChar2int(nextBase))) {
							pileupData.invalidate(d);
						}
					} else {
						return true;
					}
				}
			}
		}
		if (downstreamLength >= 4) {
			int homopolymerCount = pileupData.alleleCount(Utils.baseChar2int(nextBase));
			int lowQualityHomopolymerCount = 0;
			for (int d : pileupData.allelePointers(Utils.baseChar2int(nextBase))) {
				byte baseQuality = pileupData.baseQualityPhredScores(d)[0];
				if (pileupData.isBAQBaseQualities()) {
					baseQuality += pileupData.getBAQ(d);
				}
				if (baseQuality <= 5) {
					lowQualityHomopolymerCount++;
				}
			}
			if (lowQualityHomopolymerCount > 0.5 * homopolymerCount && lowQualityHomopolymerCount >= 2) {
				// (3) checks other alleles
				int numOtherAltBases = 0;
				for (int i = 0; i < 4; i++) {
					if (pileupData.alleleType(i)[0] != nextBase && pileupData.alleleType(i)[0] != reference) {
						if (numOtherAltBases < pileupData.alleleCount(i)) {
							numOtherAltBases = pileupData.alleleCount(i);
						}
					}
				}
				if (numOtherAltBases >= pileupData.depth() * 0.25) {
					for (int d : pileupData.allelePointers(Utils.baseChar2int(nextBase))) {
						pileupData.invalidate(d);
					}
				} else {
					return true;
				}
			}
		}
		// No check fired, or each one that fired only invalidated reads, so the position is kept.
		return false;
	}

	/**
	 * Counts valid reads whose first original base is neither preBase nor the reference. With
	 * depth over 20 and those reads above 25% of depth, every read starting with preBase, valid or
	 * not, is invalidated and 1 (keep) is returned; otherwise 2 (drop). For example, depth 30 with
	 * 8 such reads keeps the position since 8 > 7.5.
	 */
	private int finalCheck(ExtendedPileup pileupData, byte preBase, byte refBase) {
		int numOtherAltReads = 0;
		int depth = pileupData.depth();
		for (int d = 0; d < depth; d++) {
			if (pileupData.validity(d)) {
				byte[] bases = pileupData.getOriginalBases(d);
				if (bases.length == 0)
					continue;
				if (bases[0] != preBase && bases[0] != refBase) {
					numOtherAltReads++;
				}
			}
		}
		if (depth > 20 && numOtherAltReads > depth * 0.25) {
			for (int d = 0; d < depth; d++) {
				byte[] bases = pileupData.getOriginalBases(d);
				if (bases.length == 0)
					continue;
				if (bases[0] == preBase) {
					pileupData.invalidate(d);
				}
			}
			return 1;
		}
		return 2;
	}

	/**
	 * Returns true when the position should be skipped. Valid reads count as non-reference when
	 * their single base differs from the reference or when they carry anything other than exactly
	 * one base. The position is non-trivial only above 10% of depth: at depth 50, 5 such reads
	 * stay trivial and 6 do not.
	 */
	private boolean triviarity(ExtendedPileup pileupData, byte reference) {
		boolean triviarity = true;
		int depth = pileupData.depth();
		int numNonreferenceReads = 0;
		for (int d = 0; d < depth; d++) {
			if (pileupData.validity(d)) {
				byte[] bases = pileupData.getOriginalBases(d);
				if (bases.length == 1) {
					if (bases[0] != reference)
						numNonreferenceReads++;
				} else {
					numNonreferenceReads++;
				}
			}
		}
		if (numNonreferenceReads > 0 && numNonreferenceReads > depth * 0.1) {
			triviarity = false;
		}
		// An empty pileup has no non-reference reads, so it is already trivial.
		if (depth == 0)
			return true;
		if (triviarity)
			return true;
		// a few tricky rules to remove an anomalous read mapping.
		double invalidReadRate = invalidReadRate(pileupData);
		// Even with enough non-reference reads, a pileup with more than 90% of its reads invalid
		// is treated as trivial.
		if (invalidReadRate > 0.5) {
			int numInvalid = 0;
			for (int d = 0; d < depth; d++) {
				if (pileupData.validity(d)) {
				} else {
					numInvalid++;
				}
			}
			if (numInvalid > 0.9 * depth) {
				return true;
			}
		}
		return false;
	}
}
