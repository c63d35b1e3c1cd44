/*
 * Calls variants over a region. Each informative pileup column gets a HaplotypeCaller, and an EM
 * loop alternates belief propagation across the callers (expectations) with updates of per-read
 * haplotype selection parameters held in a DataController (maximization). Before the loop,
 * parameters are seeded per phase block from a read graph over likely heterozygous columns. After
 * it, the graph is rebuilt from the called heterozygous sites and each call at or above the LOD
 * threshold is printed as a VCF record. The blockIDs field is shared state: analysis writes it,
 * while getBlockID and readAnalysis read it, so readAnalysis must run after analysis. In Illumina
 * mode, slippage and homopolymer checks can drop columns or invalidate reads in them.
 */
package org.BeltaLin.Haplotyper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.Selvador.ShortRead;
import org.ElveVan.Functions;
import org.Utils.Utils;
import org.VCFUtils.VCFIO;

public class HaplotyperApplication {
	/**
	 * Phase block ID per read, indexed by read ID; each generateReadGraph call replaces it, and
	 * getBlockID and readAnalysis read the latest one.
	 */
	private int[] blockIDs;
	/**
	 * Minimum LOD, meaning the called genotype's marginal likelihood minus that of the homozygous
	 * reference, for a call to be printed.
	 */
	private double variantCallThreshold = 10;

	public void analysis(String contig, int regionBegin,
			int regionEnd, int begin, int end, ExtendedPileup[] pileupData,
			ShortRead[] reads, int meanDepth, int repeat, byte[] regionSeq,
			boolean debugMode) {
		// Runs with illumina false, so slippage filtering is skipped, and writes records to
		// System.out.
		analysis(contig, regionBegin, regionEnd, begin, end, pileupData, reads,
				meanDepth, repeat, regionSeq, false, debugMode, System.out);
	}

	/**
	 * pileupData and regionSeq are indexed from 0 at regionBegin and must cover regionEnd -
	 * regionBegin positions; begin and end only limit which positions are printed, so the rest of
	 * the region serves as context.
	 */
	public void analysis(String contig, int regionBegin,
			int regionEnd, int begin, int end, ExtendedPileup[] pileupData,
			ShortRead[] reads, int meanDepth, int repeat, byte[] regionSeq,
			boolean illumina, boolean debugMode, PrintStream stream) {
		// prepare data structures
		int length = regionEnd - regionBegin;
		DataController dataController = null;
		// Picks FastDataController when reads are sparse: for a 10000-base region, 2000 reads is
		// below 2500, so the fast controller is used.
		if (reads.length < (regionEnd - regionBegin) * 0.25) {
			dataController = new FastDataController(regionBegin, regionEnd,
					pileupData, reads, meanDepth);
		} else {
			dataController = new DataControllerGenome(regionBegin, regionEnd,
					pileupData, reads, meanDepth);
		}
		// generate trio states
		long[] elapsedTimes = new long[5];
		// One array is passed to every caller through setElapsedTimes, so all callers share it.
		for (int i = 0; i < elapsedTimes.length; i++) {
			elapsedTimes[i] = 0l;
		}
		int numNonTrivials = 0;
		List<HaplotypeCaller> trioCallerList = new ArrayList<HaplotypeCaller>();
		for (int i = 0; i < length; i++) {
			// Columns flagged trivial or nearly all reference get no caller; in Illumina mode,
			// slippage status 2 drops the column too, while status 1 keeps it, possibly with some
			// reads invalidated.
			if (pileupData[i].isTrivial()
					|| triviarity(pileupData[i], regionSeq[i])) {
				continue;
			}
			int status = 0;
			if (illumina) {
				status = slippage(pileupData[i], i, regionSeq);
			}

			if (status > 1) {
				continue;
			}

			// The caller stores the column index i, not the genomic coordinate; getPosition later
			// returns i to index regionSeq and pileupData.
			HaplotypeCaller trioCaller = new HaplotypeCaller(i, meanDepth);
			trioCaller.setElapsedTimes(elapsedTimes);
			trioCaller.initialize(pileupData[i], regionSeq[i]);
			trioCallerList.add(trioCaller);
			numNonTrivials++;
		}
		HaplotypeCaller[] trioCallers = trioCallerList
				.toArray(new HaplotypeCaller[0]);
		// Diagnostics go to stderr so the output stream carries only VCF records.
		System.err.println("# of non-triviarity: " + numNonTrivials);

		long elapsedTimeInEstep = 0;
		long elapsedTimeInMstep = 0;
		System.err.println("Memory usage: "
				+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
						.freeMemory()) / 1024 / 1024 + "[MB]");

		// em-algorithm for haplotype
		List<ExtendedPileup> pileupDataList = new ArrayList<ExtendedPileup>();
		HaplotypeGraph haplotypeGraph = new HaplotypeGraph();

		// A single initial E-step with repeat 0, which makes expectations reset each caller after
		// its update.
		int initLoop = 1;
		for (int i = 0; i < initLoop; i++) {
			expectations(trioCallers, dataController, 0);
		}
		// generate haplotype graph
		for (int i = 0; i < trioCallers.length; i++) {
			if (trioCallers[i].getZygosity() > 0.5) {
				ExtendedPileup pileup = trioCallers[i].getReadNode()
						.getPileupData();
				if (pileup.depth() > 1) {
					pileupDataList.add(pileup);
					pileup.setID(i);
				}
			}
		}
		blockIDs = haplotypeGraph.generateReadGraph(pileupDataList, reads);

		// The arrays are sized maxID + 1 so any non-negative block ID indexes them; if no ID is
		// non-negative they are empty.
		int maxID = -1;
		for (int blockID : blockIDs) {
			if (maxID < blockID) {
				maxID = blockID;
			}
		}
		boolean[] visited = new boolean[maxID + 1];
		int[] blockSize = new int[maxID + 1];
		for (int i = 0; i < visited.length; i++) {
			blockSize[i] = 0;
		}
		for (ExtendedPileup pileup : pileupDataList) {
			// Counts the candidate columns that fall in each block.
			int blockID = getBlockID(pileup);
			if (blockID >= 0) {
				blockSize[blockID]++;
			}
		}
		for (int i = 0; i < visited.length; i++) {
			visited[i] = false;
		}

		// Thresholds scale with coverage: meanDepth up to 5 uses 0.7 and 3, 6 to 10 uses 0.7 and
		// 5, and anything higher uses 0.99 and 10.
		double zygosityThreshold = 0.99;
		int depthThreshold = 10;
		if (meanDepth <= 5) {
			zygosityThreshold = 0.7;
			depthThreshold = 3;
		} else if (meanDepth <= 10) {
			zygosityThreshold = 0.7;
			depthThreshold = 5;
		}

		// seed haplotype selection parameters
		for (int l = 0; l < 2; l++) {
			for (ExtendedPileup pileup : pileupDataList) {
				int blockID = getBlockID(pileup);
				if (blockID < 0) {
					continue;
				}
				if (trioCallers[pileup.getID()].getZygosity() > zygosityThreshold
						&& pileup.depth() >= depthThreshold) {
					// Tracks the two largest allele counts, with ties kept by the earlier index;
					// counts [3,7,0,5] give primary allele 1 (7), secondary allele 3 (5) and
					// tertiary count 3.
					int primaryAlleleCount = 0, secondaryAlleleCount = 0, tertiaryAlleleCount = 0;
					int primaryAllele = -1, secondaryAllele = -1;
					for (int j = 0; j < pileup.numAlleleTypes(); j++) {
						int alleleCount = pileup.alleleCount(j);
						if (primaryAlleleCount < alleleCount) {
							tertiaryAlleleCount = secondaryAlleleCount;
							secondaryAlleleCount = primaryAlleleCount;
							secondaryAllele = primaryAllele;
							primaryAlleleCount = alleleCount;
							primaryAllele = j;
						} else if (secondaryAlleleCount < alleleCount) {
							tertiaryAlleleCount = secondaryAlleleCount;
							secondaryAlleleCount = alleleCount;
							secondaryAllele = j;
						} else if (tertiaryAlleleCount < alleleCount) {
							tertiaryAlleleCount = alleleCount;
						}
					}
					// Minimum support for the secondary allele: below meanDepth 12 it needs 2
					// reads at depth over 5, else 1; otherwise 4. A secondary count of 0 always
					// fails here, so a secondaryAllele of -1 never reaches allelePointers.
					if (meanDepth < 12) {
						if (pileup.depth() > 5) {
							if (secondaryAlleleCount < 2) {
								continue;
							}
						} else {
							if (secondaryAlleleCount < 1) {
								continue;
							}
						}
					} else if (secondaryAlleleCount < 4) {
						continue;
					}

					// Counts valid reads of each allele whose parameter leans above or below 0.5
					// by more than 0.01; reads within that band count on neither side.
					int primaryBiggerCount = 0, primarySmallerCount = 0;
					for (int d : pileup.allelePointers(primaryAllele)) {
						if (!pileup.validity(d)) {
							continue;
						}
						int id = pileup.readID(d);
						double parameter = dataController
								.getHaplotypeSelectionParameter(id);
						if (Math.abs(parameter - 0.5) > 0.01) {
							if (parameter > 0.5) {
								primaryBiggerCount++;
							} else {
								primarySmallerCount++;
							}
						}
					}
					int secondaryBiggerCount = 0, secondarySmallerCount = 0;
					for (int d : pileup.allelePointers(secondaryAllele)) {
						if (!pileup.validity(d)) {
							continue;
						}
						int id = pileup.readID(d);
						double parameter = dataController
								.getHaplotypeSelectionParameter(id);
						if (Math.abs(parameter - 0.5) > 0.01) {
							if (parameter > 0.5) {
								secondaryBiggerCount++;
							} else {
								secondarySmallerCount++;
							}
						}
					}
					// 大きい方に偏っているとき
					if (((primaryBiggerCount > primarySmallerCount
							&& secondaryBiggerCount < secondarySmallerCount ? 1
							: 0)
							| (primaryBiggerCount + primarySmallerCount == 0
									&& secondaryBiggerCount < secondarySmallerCount ? 1
									: 0)
							| (primaryBiggerCount > primarySmallerCount
									&& secondaryBiggerCount
											+ secondarySmallerCount == 0 ? 1
									: 0)) != 0) {
						// Reached when primary reads lean above and secondary below, or one allele
						// has no leaning reads and the other leans its own way; primary reads get
						// the update with 0.55 and secondary with 0.45, matching the existing
						// lean. This branch and the next exclude each other, so at most one runs
						// per column.
						for (int d : pileup.allelePointers(primaryAllele)) {
							if (!pileup.validity(d)) {
								continue;
							}
							int id = pileup.readID(d);
							dataController.updateHaplotypeSelectionParameter(id,
									0.5, 0.55);
						}
						for (int d : pileup.allelePointers(secondaryAllele)) {
							if (!pileup.validity(d)) {
								continue;
							}
							int id = pileup.readID(d);
							dataController.updateHaplotypeSelectionParameter(id,
									0.5, 0.45);
						}
					}
					// 小さい方に偏ってるとき
					if (((primaryBiggerCount < primarySmallerCount
							&& secondaryBiggerCount > secondarySmallerCount ? 1
							: 0)
							| (primaryBiggerCount + primarySmallerCount == 0
									&& secondaryBiggerCount > secondarySmallerCount ? 1
									: 0)
							| (primaryBiggerCount < primarySmallerCount
									&& secondaryBiggerCount
											+ secondarySmallerCount == 0 ? 1
									: 0)) != 0) {
						// Mirror case: primary leans below and secondary above, so primary reads
						// get 0.45 and secondary reads 0.55.
						for (int d : pileup.allelePointers(primaryAllele)) {
							if (!pileup.validity(d)) {
								continue;
							}
							int id = pileup.readID(d);
							dataController.updateHaplotypeSelectionParameter(id,
									0.5, 0.45);
						}
						for (int d : pileup.allelePointers(secondaryAllele)) {
							if (!pileup.validity(d)) {
								continue;
							}
							int id = pileup.readID(d);
							dataController.updateHaplotypeSelectionParameter(id,
									0.5, 0.55);
						}
					}

					// Only a column with no net lean on either allele (equal counts, including
					// zero) in a block not yet seeded gets an arbitrary orientation; marking the
					// block visited limits each block to one such seed.
					if (visited[blockID]
							|| !(primaryBiggerCount == primarySmallerCount && secondaryBiggerCount == secondarySmallerCount)) {
						continue;
					}
					for (int d : pileup.allelePointers(primaryAllele)) {
						if (!pileup.validity(d)) {
							continue;
						}
						int id = pileup.readID(d);
						dataController.updateHaplotypeSelectionParameter(id,
								0.5, 0.55);
					}
					for (int d : pileup.allelePointers(secondaryAllele)) {
						if (!pileup.validity(d)) {
							continue;
						}
						int id = pileup.readID(d);
						dataController.updateHaplotypeSelectionParameter(id,
								0.5, 0.45);
					}
					visited[blockID] = true;
				}
			}
		}

		// EM iterations 1 to repeat; a repeat above 0 keeps callers from resetting, and no
		// iterations run when repeat is 0.
		for (int i = 1; i <= repeat; i++) {
			System.err.println("Loop " + i);

			long startTime1 = System.currentTimeMillis();
			expectations(trioCallers, dataController, i);
			long startTime2 = System.currentTimeMillis();
			maximization(trioCallers, dataController);
			long startTime3 = System.currentTimeMillis();
			elapsedTimeInEstep += (startTime2 - startTime1);
			elapsedTimeInMstep += (startTime3 - startTime2);
		}

		// Rebuilds the read graph from the original pileup columns of heterozygous calls with
		// positive LOD, so the printed blocks reflect called sites rather than the seed
		// candidates.
		pileupDataList.clear();
		for (HaplotypeCaller trioCaller : trioCallers) {
			int i = trioCaller.getPosition();
			byte ref = regionSeq[i];

			Genotype genotype = trioCaller.callGenotype(false, false, ref);
			if (genotype.isNonTrivialGenotypes(ref)) {
				int refInt = Utils.baseChar2int(regionSeq[i]);
				// LOD score against the homozygous reference genotype
				double lod_score = trioCaller.getMarginalLikelihood(
						genotype.getAllele1(), genotype.getAllele2());
				lod_score -= trioCaller.getMarginalLikelihood(refInt, refInt);

				if (lod_score > 0 && genotype.getAllele1() != genotype.getAllele2()) {
					pileupDataList.add(pileupData[i]);					
				}				
			}
		}
		blockIDs = haplotypeGraph.generateReadGraph(pileupDataList, reads);
		
		for (HaplotypeCaller trioCaller : trioCallers) {
			int i = trioCaller.getPosition();
			int position = i + regionBegin;
			// Only positions in [begin, end) are reported; with regionBegin 1000 and i 50, the
			// position is 1050.
			if (!(position >= begin && position < end)) {
				continue;
			}

			byte ref = regionSeq[i];

			// calculate genotype
			Genotype genotype = trioCaller.callGenotype(false, false, ref);
			if (genotype.isNonTrivialGenotypes(ref)) {
				int refInt = Utils.baseChar2int(regionSeq[i]);
				// LOD score against the homozygous reference genotype
				double lod_score = trioCaller.getMarginalLikelihood(
						genotype.getAllele1(), genotype.getAllele2());
				lod_score -= trioCaller.getMarginalLikelihood(refInt, refInt);

				// skip calls below the LOD threshold
				if (lod_score < variantCallThreshold) {
					continue;
				}

				// Stays -1 for homozygous calls and for heterozygous calls whose reads hold no
				// majority block; printGenotypeInformation picks the separator from it.
				int blockID = -1;
				// assign phase block for heterozygous calls
				if (genotype.getAllele1() != genotype.getAllele2()) {
					blockID = getBlockID(pileupData[i]);
				}
				genotype.setBlockID(blockID);

				// print information
				if (debugMode) {
					// Debug mode writes the details to stderr and nothing to stream.
					System.err.println("Position " + i + "(" + contig + ":"
							+ position + ")");
					System.err.println("Reference: " + (char) ref + "0" + ", "
							+ "0");
					System.err.println("LOD score: " + lod_score);
					genotype.print(System.err);
					trioCaller.printReadData(blockIDs);

				} else {
					printGenotypeInformation(contig, position, ref, genotype,
							lod_score, stream);
				}
			}
		}
	}

	/**
	 * Scratch arrays reused by getBlockID across calls, with room for 10000 distinct block IDs in
	 * one column.
	 */
	private int[] idArray = new int[10000], count = new int[10000];

	/**
	 * Majority vote over the block IDs of every read in the column, invalidated ones included. IDs
	 * 2,2,2,-1,3 at depth 5 give 2, since 3 ≥ 2.5. IDs 2,2,3,3 give 2, as the first reached wins a
	 * tie and 2 ≥ 2. Depth 0 gives -1.
	 */
	private int getBlockID(ExtendedPileup pileupData) {
		int numIDs = 0;
		for (int d = 0; d < pileupData.depth(); d++) {
			int id = blockIDs[pileupData.readID(d)];

			int idx = 0;
			// Linear search for the ID among those seen so far; the loop body is empty by design.
			for (idx = 0; idx < numIDs && id != idArray[idx]; idx++) {
			}
			if (idx == numIDs) {
				count[idx] = 1;
				idArray[idx] = id;
				numIDs++;
			} else {
				count[idx]++;
			}
		}

		int number = 0, blockID = -1;
		for (int j = 0; j < numIDs; j++) {
			if (number < count[j]) {
				number = count[j];
				blockID = idArray[j];
			}
		}

		// a block needs a majority of the reads
		if (number < pileupData.depth() * 0.5) {
			blockID = -1;
		}

		return blockID;
	}

	/**
	 * Writes unitID, the block count (maximum ID plus 1), the block IDs of the leading and
	 * trailing reads, the boundaries and summary lines. blockIDs is read by array position in
	 * reads. reads must be non-empty because its first and last entries are printed.
	 */
	public void readAnalysis(String fileName, int unitID, int rangeStart, int rangeEnd,
			int callStart, int callEnd, ShortRead[] reads) {
		int margin = 1000;
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
			writer.write(unitID + "\n");
			int IDNumber = -1;
			for (int ID : blockIDs) {
				if (IDNumber < ID) {
					IDNumber = ID;
				}
			}
			IDNumber++;
			writer.write(IDNumber + "\n");

			int endPoint = callStart + margin;

			// Index of the first read that begins past endPoint, or reads.length if none does.
			// With callStart 5000, endPoint is 6000; begins 5200, 5900, 6100 give 2, so
			// blockIDs[0] and blockIDs[1] are written.
			int previousEndIndex = reads.length;
			for (int i = 0; i < reads.length; i++) {
				if (reads[i].begin() > endPoint) {
					previousEndIndex = i;
					break;
				}
			}
			if (0 < previousEndIndex) {
				for (int i = 0; i < previousEndIndex; i++) {
					if (i == previousEndIndex - 1) {
						writer.write(blockIDs[i] + "\n");
					} else {
						writer.write(blockIDs[i] + "\t");
					}
				}
			} else {
				writer.write("\n");
			}

			int startPoint = callEnd - margin;
			// Backward scan: one past the last read that ends at or before startPoint; if none
			// does, it stays reads.length and a blank line is written.
			int nextStartIndex = reads.length;
			for (int i = reads.length - 1; i >= 0; i--) {
				if (reads[i].end() <= startPoint) {
					nextStartIndex = i + 1;
					break;
				}
			}
			if (nextStartIndex < reads.length) {
				for (int i = nextStartIndex; i < reads.length; i++) {
					if (i == reads.length - 1) {
						writer.write(blockIDs[i] + "\n");
					} else {
						writer.write(blockIDs[i] + "\t");
					}
				}
			} else {
				writer.write("\n");
			}
			writer.write(rangeStart + "\t" + endPoint + "\t" + startPoint + "\t"
					+ rangeEnd + "\n");
			writer.write("Current start: " + rangeStart + ", " + reads[0].readName()
					+ ", " + reads[0].begin() + " - " + reads[0].end() + "\n");

			// previousEndIndex is 0 only when the first read already begins past endPoint;
			// reads[0] is then reported.
			if (previousEndIndex > 0) {
				writer.write("Previous end: " + endPoint + ", "
						+ reads[previousEndIndex - 1].readName() + ", "
						+ reads[previousEndIndex - 1].begin() + " - "
						+ reads[previousEndIndex - 1].end() + "\n");
			} else {
				writer.write("Previous end: " + endPoint + ", "
						+ reads[previousEndIndex].readName() + ", "
						+ reads[previousEndIndex].begin() + " - "
						+ reads[previousEndIndex].end() + "\n");
			}
			writer.write("No. of reads: " + previousEndIndex + "\n");

			if (nextStartIndex < reads.length) {
				writer.write("Next start: " + startPoint + ", "
						+ reads[nextStartIndex].readName() + ", "
						+ reads[nextStartIndex].begin() + " - "
						+ reads[nextStartIndex].end() + "\n");
			} else {
				writer.write("Next start: " + startPoint + ", "
						+ reads[reads.length - 1].readName() + ", "
						+ reads[reads.length - 1].begin() + " - "
						+ reads[reads.length - 1].end() + "\n");
			}
			writer.write("Current end: " + rangeEnd + ", "
					+ reads[reads.length - 1].readName() + ", "
					+ reads[reads.length - 1].begin() + " - "
					+ reads[reads.length - 1].end() + "\n");
			writer.write("No. of reads: " + (reads.length - nextStartIndex)
					+ "\n");

			writer.close();
		} catch (Exception e) {
			// Any failure prints the stack trace and ends the JVM with status -1.
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private void printGenotypeInformation(String sequenceName, int position,
			byte reference, Genotype genotype, double lod_score,
			PrintStream stream) {
		// one VCF record, '|' for a homozygous call or a call in a phase block
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
		char separator = (genotype.getBlockID() >= 0 || genotype.getAllele1() == genotype.getAllele2()) ? '|' : '/';
		try {
			VCFIO.printVCFEntry(writer, sequenceName, position, reference, genotype.getAllele()[0],
					genotype.getAllele()[1], lod_score, genotype.getBlockID(), separator, ".,.");
			writer.flush();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Hands every caller the controller first, then runs one round of beliefPropagation and update
	 * per caller in array order; when repeat is 0 or less, each caller is reset right after its
	 * update.
	 */
	private void expectations(HaplotypeCaller[] trioCallers,
			DataController dataController, int repeat) {

		for (HaplotypeCaller trioCaller : trioCallers) {
			trioCaller.setHaplotypeSelector(dataController);
		}
		int length = trioCallers.length;
		for (int j = 0; j < length; j++) {
			trioCallers[j].beliefPropagation(1);
			trioCallers[j].update();

			if (repeat <= 0) {
				trioCallers[j].reset();
			}
		}
	}

	private void maximization(HaplotypeCaller[] trioCallers,
			DataController dataController) {
		// Every caller gets the controller before updateHaplotypeSelectorParameters runs once over
		// them all, so that call must come last.
		for (int j = 0; j < trioCallers.length; j++) {
			trioCallers[j].getHaplotypeSelector(dataController);
		}
		dataController.updateHaplotypeSelectorParameters();
	}
	
	// fraction of invalidated reads in the pileup
	private double invalidReadRate(ExtendedPileup pileupData) {
		// Gives 0 for an empty pileup; 3 invalid reads out of 4 give 0.75.
		int n1 = 0;
		int n2 = pileupData.depth();
		for (int i = 0; i < n2; i++) {
			if (!pileupData.validity(i)) {
				n1++;
			}
		}
		if (n2 == 0) {
			return 0;
		}
		return (double) n1 / n2;
	}

	/**
	 * Returns 0 to keep the column, 1 to keep it (finalCheck may have invalidated reads), or 2 to
	 * drop it.
	 */
	private int slippage(ExtendedPileup pileupData, int p, byte[] regionSeq) {
		int left = 0, right = 0;
		byte leftBase = (p >= 1) ? regionSeq[p - 1] : 78;
		right = getHomopolymerLength(p, regionSeq, false);
		byte rightBase = (p + 1 < regionSeq.length) ? regionSeq[p + 1]
				: 78;
		left = getHomopolymerLength(p, regionSeq, true);

		// No run of 2 or more on either side means no slippage risk.
		if (left < 2 && right < 2) {
			return 0;
		}
		// With the same base on both sides, n counts reads whose first original base is that base,
		// and b counts those with getStrand true; a strand split past the binomial cutoff and
		// beyond 90/10 (b 19 of 20 is over 18) lets finalCheck decide.
		if (leftBase == rightBase) {
			int n = 0, b = 0;
			for (int i = 0, n2 = pileupData.depth(); i < n2; i++) {
				byte[] bases = pileupData.getOriginalBases(i);
				if (bases.length == 0 || leftBase != bases[0]) {
					continue;
				}
				n++;
				if (pileupData.getStrand(i)) {
					b++;
				}
			}

			if (b >= 0.5 * n) {
				if (Functions.logBinomialCDF(n, n - b, 0.5) <= Math.log(0.05)
						&& (b > 0.9 * n || b < (1 - 0.9) * n)) {
					return finalCheck(pileupData, leftBase, regionSeq[p]);
				}
			} else {
				if (Functions.logBinomialCDF(n, b, 0.5) <= Math.log(0.05)
						&& (b > 0.9 * n || b < (1 - 0.9) * n)) {
					return finalCheck(pileupData, leftBase, regionSeq[p]);
				}

			}
		} else {
			// With different neighbours, the left run is tested on getStrand-true reads and the
			// right run on false ones; only status 2 returns here, while status 1 falls through to
			// the later checks.
			if (left >= 2) {
				int n = 0, b = 0;
				for (int i = 0, n2 = pileupData.depth(); i < n2; i++) {
					byte[] bases = pileupData.getOriginalBases(i);
					if (bases.length == 0 || leftBase != bases[0]) {
						continue;
					} else {
						n++;
						if (pileupData.getStrand(i)) {
							b++;
						}
					}
				}
				if (Functions.logBinomialCDF(n, n - b, 0.5) <= Math.log(0.05)
						&& b > 0.9 * n) {
					int status = finalCheck(pileupData, leftBase, regionSeq[p]);
					if (status == 2) {
						return 2;
					}
				}
			}
			if (right >= 2) {
				int n = 0, b = 0;
				for (int i = 0, n2 = pileupData.depth(); i < n2; i++) {
					byte[] bases = pileupData.getOriginalBases(i);
					if (bases.length == 0 || rightBase != bases[0]) {
						continue;
					} else {
						n++;
						if (!pileupData.getStrand(i)) {
							b++;
						}
					}
				}
				if (Functions.logBinomialCDF(n, n - b, 0.5) <= Math.log(0.05)
						&& b > 0.9 * n) {
					int status = finalCheck(pileupData, rightBase, regionSeq[p]);
					if (status == 2) {
						return 2;
					}
				}
			}
		}
		// Any long-run error pattern drops the column.
		if (homopolymerErrorCheck(left, right, leftBase, regionSeq[p],
				rightBase, pileupData)) {
			return 2;
		}
		// Both runs under 10 keep the column. With equal neighbours, left ≥ 10 and right ≥ 2 go to
		// finalCheck on the left base, and left 2 to 9 with right ≥ 10 on the right base; every
		// other case returns 1.
		if (left < 10 && right < 10) {
			return 0;
		}
		if (leftBase == rightBase) {
			if (left < 10 || right < 2) {
				if (left < 2 || right < 10) {
				} else {
					return finalCheck(pileupData, rightBase, regionSeq[p]);
				}
			} else {
				return finalCheck(pileupData, leftBase, regionSeq[p]);
			}
		}
		return 1;
	}

	/**
	 * Counts the run of the neighbour base moving away from position, starting at 1 for the
	 * neighbour itself; one mismatch is skipped, uncounted, once the run reaches 2. To the right,
	 * AAGAAC gives 4. A position at the sequence edge gives 0.
	 */
	private int getHomopolymerLength(int position, byte[] regionSeq,
			boolean left) {
		// one mismatching base may be skipped inside a run
		int skip = 1;
		int length = 1;
		if (left) {
			if (position == 0) {
				return 0;
			} else {
				byte base = regionSeq[position - 1];
				for (int i = position - 2; i >= 0; i--) {
					if (regionSeq[i] == base) {
						length++;
					} else {
						if (length < 2 || skip <= 0) {
							break;
						} else {
							skip--;
						}
					}
				}
			}
		} else {
			if (position >= regionSeq.length - 1) {
				return 0;
			} else {
				byte base = regionSeq[position + 1];
				for (int i = position + 2; i < regionSeq.length; i++) {
					if (regionSeq[i] == base) {
						length++;
					} else {
						if (length < 2 || skip <= 0) {
							break;
						} else {
							skip--;
						}
					}
				}
			}
		}
		return length;
	}

	/**
	 * For a side with a run of 10 or more, n1 counts that side's base allele, n2 reads with first
	 * quality ≤ 5, n3 those with quality 6 to 12, and n4 left reads with getStrand true. Index 4
	 * and the sum from index 5 up form the indel count. The check flags when two of r1, r2 and r4
	 * hold, or when indels reach n1; n1 20, n4 19 and one indel flag it.
	 */
	private boolean homopolymerErrorCheck(int left, int right,
			byte leftBase, byte refBase, byte rightBase,
			ExtendedPileup pileupData) {
		if (left >= 10) {
			// homopolymer errorの疑い有り
			int n1 = pileupData.alleleCount(Utils.baseChar2int(leftBase));
			if (n1 <= 0) {
			} else {
				int n2 = 0, n3 = 0, n4 = 0;
				for (int i : pileupData.allelePointers(Utils
						.baseChar2int(leftBase))) {
					if (pileupData.baseQualityPhredScores(i)[0] <= 5) {
						n2++;
					} else if (pileupData.baseQualityPhredScores(i)[0] <= 12) {
						n3++;
					}
					if (pileupData.getStrand(i)) {
						n4++;
					}
				}
				int deletionLength = pileupData.numAlleleTypes();
				int deletionDepth = 0;
				int insertionOffset = 5;
				int insertionDepth = 0;
				if (deletionLength >= insertionOffset) {
					deletionDepth = pileupData.alleleCount(4);
				}
				for (int i = insertionOffset; i < deletionLength; i++) {
					insertionDepth += pileupData.alleleCount(i);
				}
				boolean r1 = n1 * 0.9 < n4;// この偏りは大きい
				boolean r2 = false;
				if (n2 >= 0.1 * n1) {
					r2 = true;
				} else if (n2 + n3 > 0.3 * n1) {
					r2 = true;
				}
				boolean r3 = insertionDepth + deletionDepth >= n1;
				boolean r4 = insertionDepth + deletionDepth > 0;
				if ((r1 && r2) || (r1 && r4) || (r2 && r4) || r3) {
					return true;
				}
			}
		}
		// Mirrors the left-side test, with the strand test counting reads whose getStrand is
		// false.
		if (right >= 10) {
			// homopolymer errorの疑い有り
			int n1 = pileupData.alleleCount(Utils.baseChar2int(rightBase));
			if (n1 <= 0) {
			} else {
				int n2 = 0, n3 = 0, n4 = 0;
				for (int i : pileupData.allelePointers(Utils
						.baseChar2int(rightBase))) {
					if (pileupData.baseQualityPhredScores(i)[0] <= 5) {
						n2++;
					} else if (pileupData.baseQualityPhredScores(i)[0] <= 12) {
						n3++;
					}
					if (!pileupData.getStrand(i)) {
						n4++;
					}
				}
				int deletionLength = pileupData.numAlleleTypes();
				int deletionDepth = 0;
				int insertionOffset = 5;
				int insertionDepth = 0;
				if (deletionLength >= insertionOffset) {
					deletionDepth = pileupData.alleleCount(4);
				}
				for (int i = insertionOffset; i < deletionLength; i++) {
					insertionDepth += pileupData.alleleCount(i);
				}
				boolean r1 = n1 * 0.9 < n4;// この偏りは大きい
				boolean r2 = false;
				if (n2 >= 0.1 * n1) {
					r2 = true;
				} else if (n2 + n3 > 0.3 * n1) {
					r2 = true;
				}
				boolean r3 = insertionDepth + deletionDepth >= n1;
				boolean r4 = insertionDepth + deletionDepth > 0;
				if ((r1 && r2) || (r1 && r4) || (r2 && r4) || r3) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counts valid reads whose first original base is neither base1 nor the reference. Above depth
	 * 20, more than a quarter of all reads invalidates every read starting with base1 and returns
	 * 1; depth 24 with 7 such reads does so, since 7 > 6. Otherwise it returns 2.
	 */
	private int finalCheck(ExtendedPileup pileupData, byte base1,
			byte refBase) {
		int count = 0;
		int n2 = pileupData.depth();
		for (int i = 0; i < n2; i++) {
			if (!pileupData.validity(i)) {
				continue;
			}
			byte[] bases = pileupData.getOriginalBases(i);
			if (bases.length == 0 || bases[0] == base1 || bases[0] == refBase) {
				continue;
			} else {
				count++;
			}
		}
		if (n2 > 20 && count > n2 * 0.25) {// 消した方が良さげ
			for (int i = 0; i < n2; i++) {
				byte[] bases = pileupData.getOriginalBases(i);
				if (bases.length != 0 && bases[0] == base1) {
					pileupData.invalidate(i);
				}
			}
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * m1 counts valid reads whose bases are not exactly the single reference base. The column is
	 * trivial when m1 is at most 10% of the total depth (30 reads allow 3), when depth is 0, or
	 * when more than 90% of reads are invalid.
	 */
	private boolean triviarity(ExtendedPileup pileupData, byte reference) {
		boolean triviarity = true;
		int depth = pileupData.depth();
		// 参照base以外が10%ぐらいまで許される
		int m1 = 0;
		for (int i = 0; i < depth; i++) {
			if (!pileupData.validity(i)) {
				continue;
			}
			byte[] bases = pileupData.getOriginalBases(i);
			if (bases.length == 1) {
				if (bases[0] != reference) {
					m1++;
				}
			} else {
				m1++;
			}
		}
		if (m1 > 0) {
			if (m1 > depth * 0.1) {
				triviarity = false;
			}
		}
		if(depth == 0)
			return true;
		if (triviarity) {
			return true;
		}
		double rate = invalidReadRate(pileupData);
		if (rate > 0.5) {
			int count = 0;
			for (int i = 0; i < depth; i++) {
				if (!pileupData.validity(i)) {
					count++;
				}
			}
			if (count > 0.9 * depth) {
				return true;
			}
		}
		return false;
	}
}
