/*
 * Calls genotypes for one region of short reads, phases the heterozygous sites and writes them as
 * VCF records. analysis builds a HaplotypeCaller for each position that passes the triviality
 * filter and, for Illumina data, the slippage filter. It runs five warm-up expectation passes,
 * hands high-zygosity pileups to TalleVik to initialise read assignment in a shared
 * DataController, then alternates expectations and maximization for maxRepeat rounds. It then
 * derives block IDs for heterozygous sites and reads, and prints the passing sites in [callStart,
 * callEnd). The filters may invalidate reads inside pileups, which later steps see; blockIDs,
 * blockIDsOnReads and dataController are filled by analysis and read by the report writers, and
 * readAnalysis2 sets two of them to null.
 */
package org.BeltaLin.HapMonster;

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
import org.TalleVik.TalleVik;
import org.TalleVik.HeteroNode;
import org.ElveVan.Functions;
import org.Utils.ResourceManager;
import org.Utils.Utils;
import org.VCFUtils.VCFIO;
import org.VCFUtils.VCFUtil;

public class HaplotyperApplication {

	/**
	 * Caps the links per caller: it is passed to each HaplotypeCaller, limits the successful links
	 * setInterPileupMessage makes per pileup, and bounds the next and former slots setInterTable
	 * fills on either caller.
	 */
	private static final int NUM_INTERLINK = 5;

	/**
	 * Block ID per read, indexed by read ID. Set near the end of analysis from the heterozygous
	 * pileups and read by getBlockID and by both report writers.
	 */
	private int[] blockIDsOnReads;
	/**
	 * Block ID per caller, indexed by the pileup ID that analysis sets to the caller's index in
	 * trioCallers. Read by the VCF output loop and by readAnalysis2.
	 */
	private int[] blockIDs;
	/**
	 * When set, analysis prints no progress or memory lines to standard error; debug output is
	 * unaffected.
	 */
	private boolean silentMode = false;
	
	public void setSilentMode() {
		silentMode = true;
	}
	
	/**
	 * Millisecond timings of the last analysis call. Index 0 covers setup before the EM loop, 1
	 * the summed expectation steps and 2 the summed maximization steps; elapsedTime throws for any
	 * other index.
	 */
	private long[] elapsedTimes = new long[3];
	/**
	 * Read-level state shared by all callers during one analysis call. It is kept afterwards so
	 * readAnalysis2 can print haplotype selection parameters.
	 */
	private DataController dataController;
	
	public long elapsedTime(int type) {
		return elapsedTimes[type];
	}

	/**
	 * pileupData and reference are indexed by offset from startPoint and need at least endPoint -
	 * startPoint entries. callStart and callEnd are compared with pileup.position(), so they use
	 * the same coordinates as that value. Writes a VCF header and then one entry per reported site
	 * to bufferedWriter; when debug is true, it writes debug text to standard error instead of the
	 * entries.
	 */
	public void analysis(String contig, int startPoint, int endPoint, int callStart, int callEnd, ExtendedPileup[] pileupData, 
			ShortRead[] shortReads, int averageDepth, int maxRepeat, byte[] reference, boolean illuminaSource, boolean debug,
			BufferedWriter bufferedWriter, ResourceManager resourceManager, double referencePrior, double threshold) throws IOException {

		int numOfCalleeNodes = endPoint - startPoint;


		dataController = null;
		// Sparse regions get FastDataController. With a 10,000-position region, 1,500 reads is
		// under the 2,000 cutoff and takes the fast path, while 3,000 reads uses
		// DataControllerGenome.
		if (shortReads.length < (endPoint - startPoint) * 0.2) {
			dataController = new FastDataController(startPoint, endPoint, pileupData, shortReads, averageDepth);
		}
		else {
			dataController = new DataControllerGenome(startPoint, endPoint, pileupData, shortReads, averageDepth);
		}

		resourceManager.updateMemoryUsage();

		int cont = 0;
		List<HaplotypeCaller> trioCallerList = new ArrayList<HaplotypeCaller>();
		for (int i = 0; i < numOfCalleeNodes; i++) {
			// Positions with too little non-reference evidence get no caller, so trioCallers
			// indices are ranks among the kept positions, not offsets.
			if (pileupData[i].isTrivial() || triviarity(pileupData[i], reference[i])) {
				continue;
			}
			
			// slippage returns 0 for no concern, 1 when the site stays but some reads may have
			// been invalidated, and 2 to drop the site. Non-Illumina data skips the check and
			// keeps status 0.
			int status = 0;
			if (illuminaSource) {
				status = slippage(pileupData, i, reference);
			}

			if (status <= 1) {
				HaplotypeCaller trioCaller = new HaplotypeCaller(i, averageDepth, NUM_INTERLINK);
				trioCaller.initialize(pileupData[i], referencePrior, reference[i]);

				trioCallerList.add(trioCaller);
				cont++;
			}
		}
		HaplotypeCaller[] trioCallers = trioCallerList.toArray(new HaplotypeCaller[0]);

		resourceManager.updateMemoryUsage();
		if (!silentMode) {
			System.err.println("# of non-triviarity: " + cont);
			System.err.println("Memory usage: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024) / 1024 + "[MB]");
		}

		
		/////////////////////////////////////////////////////////////
		//
		// Pre-calculation
		//
		/////////////////////////////////////////////////////////////
		List<ExtendedPileup> pileupDataList = new ArrayList<ExtendedPileup>();

		new HaplotypeGraph();
		
		final int BEFORE_EM = 0;
		final int EXPECTATION = 1;
		final int MAXIMIZATION = 2;
		
		long startTime = System.currentTimeMillis();
				
		// Five expectation passes, with iteration numbers 0 to 4, run before any read has a
		// haplotype assignment to seed from.
		final int INIT_LOOP = 5;
		for (int i = 0; i < INIT_LOOP; i++) {
			expectations(trioCallers, dataController, i);
		}
		
		resourceManager.updateMemoryUsage();
		
		// Zygosity cutoff for seeding: 0.975 normally, relaxed to 0.7 when average depth is 10 or
		// less, so shallow data still yields seed pileups.
		double initialHaplotypeStickness = 0.975;
		int initialHaplotypeMaxDepth = 10;
		if (averageDepth <= 5) {
			initialHaplotypeStickness = 0.7;
			initialHaplotypeMaxDepth = 3;
		}
		else if (averageDepth <= 10) {
			initialHaplotypeStickness = 0.7;
			initialHaplotypeMaxDepth = 5;
		}
		
		// Each seeded pileup gets its caller index as ID, so TalleVik and later lookups can map
		// nodes back to trioCallers.
		for (int i = 0; i < trioCallers.length; i++) {
			if (trioCallers[i].getZygosity() > initialHaplotypeStickness) {
				ExtendedPileup pileup = trioCallers[i].getReadNode().getPileup();
				pileupDataList.add(pileup);
				pileup.setID(i);
			}
		}
		
		TalleVik talleVik = new TalleVik(trioCallers.length, reference, startPoint);
		HeteroNode[] nodes = talleVik.getSortedNodes(pileupDataList, shortReads.length);

		// TalleVik orders the seed nodes and writes initial read assignments into dataController,
		// which the following expectation steps then see.
		talleVik.initializeReadAssignment(dataController, nodes);

		// The list is emptied so it can be refilled with the heterozygous pileups after EM.
		pileupDataList.clear();
		
		// Timings restart on each analysis call; the expectation and maximization totals
		// accumulate across the loop below.
		elapsedTimes[BEFORE_EM] = System.currentTimeMillis() - startTime;
		elapsedTimes[EXPECTATION] = 0;
		elapsedTimes[MAXIMIZATION] = 0;

		// Passing null resets only the callers, so the read assignments TalleVik just wrote into
		// dataController are kept for the EM loop.
		reset(trioCallers, null);
				
		// EM rounds are numbered from 1, and expectations receives the zero-based round. A
		// maxRepeat of zero or less skips EM, and genotypes are then called from the reset
		// callers.
		for (int i = 1; i <= maxRepeat; i++) {
			if (!silentMode)
				System.err.println("Loop " + i);
			long startTime1 = System.currentTimeMillis();
			expectations(trioCallers, dataController, i - 1);
			long startTime2 = System.currentTimeMillis();
			maximization(trioCallers, dataController);
			long startTime3 = System.currentTimeMillis();
			
			elapsedTimes[EXPECTATION] += startTime2 - startTime1;
			elapsedTimes[MAXIMIZATION] += startTime3 - startTime2;
		}

		resourceManager.updateMemoryUsage();

		pileupDataList.clear();
		
		// table maps a caller index to its rank among the heterozygous callers in pileupDataList,
		// or to -1. For example, if only callers 2 and 7 are heterozygous, table[2] is 0 and
		// table[7] is 1. The output loop uses it to index nodes.
		int[] table = new int[trioCallers.length];
		int count = 0;
		for (int j = 0; j < trioCallers.length; j++) {
			byte base = reference[trioCallers[j].getPosition()];

			Genotype genotype = trioCallers[j].callGenotype(false, false);
			table[j] = -1;
			
			// Only non-trivial heterozygous calls are phased; homozygous alternate calls get no
			// node or block.
			if (!genotype.isNonTrivialGenotypes(base) || genotype.getAllele1() == genotype.getAllele2()) {
				continue;
			}
			
			ExtendedPileup pileup = trioCallers[j].getReadNode().getPileup();
			pileup.setID(j);
			pileupDataList.add(pileup);
			table[j] = count++;
		}
		
		// Rebuilt from the heterozygous set only; block IDs per caller and per read are then
		// derived from these nodes.
		nodes = talleVik.getSortedNodes(pileupDataList, shortReads.length);
		
		blockIDs = talleVik.getBlockIDs(nodes, trioCallers, dataController);
		blockIDsOnReads = talleVik.getReadBlockIDs(pileupDataList, blockIDs, shortReads.length);

		VCFUtil.printHeader(bufferedWriter, "SAMPLE_NAME");
		
		// Must run before the output loop, which looks nodes up by their table rank.
		talleVik.sortOnID(nodes);
		
		/// Output
		int previousBlockID = -1;
		// Reports only positions in the half-open range [callStart, callEnd). Callers are visited
		// in index order, which previousBlockID relies on.
		for (HaplotypeCaller caller : trioCallers) {
			int position = caller.getReadNode().getPileup().position();
			if (position < callStart || position >= callEnd) {
				continue;
			}
		
			// Calling a genotype
			Genotype genotype = caller.callGenotype(false, false);
			byte base = reference[caller.getPosition()];
			if (!genotype.isNonTrivialGenotypes(base)) {
				continue;
			}
			int baseIndex = Utils.baseChar2int(base);
			// The score is the genotype's marginal likelihood minus the homozygous-reference one.
			// For example, -10.2 against -14.7 gives 4.5, which passes a threshold of 3 and is
			// passed to the VCF entry.
			double logLikelihoodRatio = caller.getMarginalLikelihood(genotype.getAllele1(), genotype.getAllele2());
			logLikelihoodRatio -= caller.getMarginalLikelihood(baseIndex, baseIndex);
			if (logLikelihoodRatio < threshold) {
				continue;
			}

			boolean homo = false;
			int blockID = -1;
			String phasingInformation = ".,.";
			// Homozygous calls keep block -1 and phasing '.,.'. Heterozygous calls take their
			// block from blockIDs and, when their node has a parent, report the parent's position
			// and link score.
			if (genotype.getAllele1() == genotype.getAllele2()) {
				homo = true;
			}
			else {
				ExtendedPileup pileup = caller.getReadNode().getPileup();
				blockID = blockIDs[pileup.getID()];

				HeteroNode node = nodes[table[pileup.getID()]];
				HeteroNode parent = node.getParent();

				if (parent != null) {
					double score = node.getParentScore();
					// Locale.ROOT keeps the decimal point a '.', giving text such as 12345,0.87
					// whatever the default locale is.
					phasingInformation = parent.pileup().position() + "," + String.format(Locale.ROOT, "%.2f", score);
				}
			}

			genotype.setBlockID(blockID);

			// Debug mode prints site details and read data instead of a VCF line, and leaves
			// previousBlockID unchanged.
			if (debug) {
				System.err.println("Position " + caller.getPosition() + "(" + contig + ":" + position + ")");
				System.err.println("Reference: " + (char) base + "0, 0");
				System.err.println("LOD score: " + logLikelihoodRatio);
				genotype.print(System.err);
				caller.printReadData(blockIDsOnReads);
			}
			else {
				// Homozygous sites use '|' and heterozygous ones '/', except that a heterozygous
				// site sharing its block with the previous printed heterozygous site uses '|'.
				// Blocks 3, 3, 5 give '/', '|', '/'. Sites with block -1 leave previousBlockID
				// unchanged.
				char separator = (homo) ? '|' : '/';
				if (blockID >= 0) {
					if (blockID == previousBlockID) {
						separator = '|';
					}
					previousBlockID = blockID;
				}

				VCFIO.printVCFEntry(bufferedWriter, contig, position, base, genotype.getAllele()[0], genotype.getAllele()[1], 
						logLikelihoodRatio, genotype.getBlockID(), separator, phasingInformation);
			}
		}

		resourceManager.updateMemoryUsage();
	}

	/**
	 * Links each pileup to earlier ones through a window of the last NUM_INTERLINK + 8 pileups,
	 * newest at index 0. For each pileup, earlier pileups are tried newest first until an empty
	 * slot, the end of the window, or NUM_INTERLINK successful links. The pileup then enters the
	 * window and the oldest drops out. Pileup IDs must index trioCallers.
	 */
	private void setInterPileupMessage(HaplotypeCaller[] trioCallers, List<ExtendedPileup> pileupDataList) {
		ExtendedPileup[] previous_pileups = new ExtendedPileup[NUM_INTERLINK + 8];

		if (previous_pileups.length == 0) {
			return;
		}

		for (int i = 0; i < previous_pileups.length; i++) {
			previous_pileups[i] = null;
		}

		for (ExtendedPileup pileup : pileupDataList) {
			int count = 0;

			int i = 0;
			while (i < previous_pileups.length) {
				if (previous_pileups[i] == null) {
					break;
				}

				boolean check = setInterTable(trioCallers, previous_pileups[i], pileup);
				if (check) {
					count++;
					if (count >= NUM_INTERLINK) {
						break;
					}
				}

				i++;
			}

			// Update recently pileup data
			for (i = previous_pileups.length - 1; i > 0; i--) {
				previous_pileups[i] = previous_pileups[i - 1];
			}
			previous_pileups[0] = pileup;
		}
	}

	/**
	 * Builds an allele co-occurrence table between two pileups from the reads covering both, with
	 * each cell starting at 1.5. If the table passes the link test and both callers have a free
	 * slot, it exchanges messages between their callers. Returns true only when messages were set.
	 */
	private boolean setInterTable(HaplotypeCaller[] trioCallers, ExtendedPileup formerPileup, ExtendedPileup latterPileup) {
		int latterIndex = -1;

		double[][] table = new double[formerPileup.numAlleleTypes()][latterPileup.numAlleleTypes()];
		double TINY_VALUE = 1.5;
		for (int j = 0; j < formerPileup.numAlleleTypes(); j++) {
			for (int k = 0; k < latterPileup.numAlleleTypes(); k++) {
				table[j][k] = TINY_VALUE;
			}
		}

		// Two-pointer merge by ascending read ID: for each latter read, latterIndex (an index into
		// formerPileup) advances until the former read ID reaches the latter one. At the end of
		// formerPileup it stays on the last entry. Reads with MAQ 0 are skipped on both sides.
		int allSpanningNum = 0;
		int former_id = -1;
		for (int i = 0; i < latterPileup.depth(); i++) {
			if (latterPileup.MAQ(i) == 0)
				continue;
			int id = latterPileup.readID(i);
			while (id > former_id) {
				latterIndex++;

				if (latterIndex >= formerPileup.depth()) {
					latterIndex--;
					break;
				}

				// A MAQ 0 former read is stepped over without updating former_id, so the loop
				// keeps advancing.
				if (formerPileup.MAQ(latterIndex) == 0)
					continue;

				former_id = formerPileup.readID(latterIndex);
			}

			// A shared read counts as spanning even when either allele is unknown (-1); only reads
			// with both alleles known add to the table.
			if (id == former_id) {
				allSpanningNum++;

				if (formerPileup.alleleID(latterIndex) == -1 || latterPileup.alleleID(i) == -1)
					continue;

				table[formerPileup.alleleID(latterIndex)][latterPileup.alleleID(i)]++;
			}
		}

		boolean check = false;
		// Link test: a former caller with zygosity above 0.99 links unconditionally. Otherwise
		// exactly two cells must exceed the 1.5 start, or exactly two must hold at least two reads
		// with the second-largest cell at least 10. Cells 12.5, 10.5 and 2.5 give validNum 3,
		// superValidNum 2 and diff2 10.5, so that pair links.
		if (trioCallers[formerPileup.getID()].getZygosity() > 0.99) {			
			check = true;
		}
		else {
			int validNum = 0;
			int superValidNum = 0;
			double diff1 = 0;
			double diff2 = 0;
			for (int j = 0; j < formerPileup.numAlleleTypes(); j++) {
				for (int k = 0; k < latterPileup.numAlleleTypes(); k++) {
					if (table[j][k] > TINY_VALUE + 0.0001) {
						validNum++;

						if (diff1 < table[j][k]) {
							diff2 = diff1;
							diff1 = table[j][k];
						}
						else if (diff2 < table[j][k]) {
							diff2 = table[j][k];
						}

						// Cells hold integer counts plus 1.5, so this test means two or more
						// reads.
						if (table[j][k] - TINY_VALUE > 1.0001) {
							superValidNum++;
						}
					}
				}
			}			

			if (validNum == 2) {
				check = true;
			}
			else if (superValidNum == 2 && diff2 >= 10) {
				check = true;
			}
		}
		
		// Each caller has NUM_INTERLINK slots per direction, and the current counts are the slot
		// numbers used. Both counts advance only after both messages are set.
		if (allSpanningNum >= 1 && check) {
			int next = trioCallers[formerPileup.getID()].getNextCount();
			int former = trioCallers[latterPileup.getID()].getFormerCount();
			if (next >= NUM_INTERLINK || former >= NUM_INTERLINK) {
				return false;
			}

			trioCallers[formerPileup.getID()].setMessageFromNextState(trioCallers[latterPileup.getID()].setFormerMessage(table, former), next);
			trioCallers[latterPileup.getID()].setMessageFromFormerState(trioCallers[formerPileup.getID()].setNextMessage(table, next), former);

			trioCallers[formerPileup.getID()].incrementNextCount();
			trioCallers[latterPileup.getID()].incrementFormerCount();

			return true;
		}

		return false;
	}

	/**
	 * Seeds the haplotype selection parameters of reads from confident heterozygous pileups, in
	 * three passes over pileupDataList. It needs blockIDsOnReads for getBlockID, flags sized above
	 * the largest block ID, and pileup IDs that index trioCallers. Each pileup picks state 0
	 * (first allele toward the upper parameter) or state 1 (the reverse), guided by reads already
	 * flagged and by agreement with the last pileup given a state.
	 */
	private void initializeReadAssignment(HaplotypeCaller[] trioCallers, DataController dataController, List<ExtendedPileup> pileupDataList, double averageDepth, double threshold, int maxDepthThreshold, ShortRead[] shortReads, boolean[] flags) {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		// All read flags are cleared first, so every read starts unassigned before the first pass.
		dataController.initializeReadFlags();
		
		int ITERATION = 3;
		double diff = 0.01;
		// diff is the offset from 0.5 written into the selection parameters, so assigned reads get
		// 0.51 or 0.49.
		for (int k = 0; k < ITERATION; k++) {
			ExtendedPileup formerPileup = null;
			int formerDiff1 = 0;
			int formerDiff2 = 0;
			int formerState = 0;
			// formerPileup and its alleles reset at the start of each pass, so the first accepted
			// pileup of a pass is checked against nothing.
			for (ExtendedPileup pileup : pileupDataList) {
				int blockID = getBlockID(pileup);
				// Skips pileups with no majority block or with block 0, callers with zygosity at
				// or below threshold, and pileups shallower than maxDepthThreshold.
				if (blockID <= 0 || !(trioCallers[pileup.getID()].getZygosity() > threshold) || pileup.depth() < maxDepthThreshold) continue;

				// Identify two alleles
				int diff1 = 0;
				int diff2 = 0;
				int diff3 = 0;
				int diff1Index = -1;
				int diff2Index = -1;
				
				// Tracks the top three allele counts. Counts 3, 9, 0, 5 give diff1 9 at index 1,
				// diff2 5 at index 3, and diff3 3.
				for (int i = 0; i < pileup.numAlleleTypes(); i++) {
					int value = pileup.alleleCount(i);
					if (diff1 < value) {
						diff3 = diff2;
						diff2 = diff1;
						diff2Index = diff1Index;
						diff1 = value;
						diff1Index = i;
					}
					else if (diff2 < value) {
						diff3 = diff2;
						diff2 = value;
						diff2Index = i;
					}
					else if (diff3 < value) {
						diff3 = value;
					}
				}

				// At average depth 12 or more, the second allele needs at least 4 reads. Below
				// that, it needs 2 when pileup depth is above 5 and 1 otherwise. Since diff2 is
				// then at least 1, both allele indices are valid for the lookups below.
				if (averageDepth < 12) {
					if (pileup.depth() > 5) {
						if (diff2 < 2) continue;
					}
					else {
						if (diff2 < 1) continue;
					}
				}
				else {
					if (diff2 < 4) continue;
				}

				// A multi-base top allele is skipped when it holds more than 60% of the depth.
				boolean indel = (pileup.alleleType(diff1Index).length > 1 || pileup.alleleType(diff2Index).length > 1);
				if (pileup.alleleType(diff1Index).length == 1) {
					// Do nothing
				}
				else {
					if (diff1 > 0.6 * pileup.depth()) continue;
				}

				// Counts already-flagged reads on the first allele that lean above 0.5
				// (diff1Count) or below it (diff1Count2). Invalid reads, clipped reads and edge
				// reads at indels are ignored, and reads between 0.499 and 0.501 count for
				// neither.
				int diff1Count = 0;
				int diff1Count2 = 0;
				for (int j : pileup.allelePointers(diff1Index)) {
					if (!pileup.validity(j)) continue;

					if (indel && pileup.onTheEdge(j)) continue;
					if (shortReads[pileup.readID(j)].hasClip()) continue;

					int id = pileup.readID(j);
					if (dataController.getReadFlag(id)) {
						if (dataController.getHaplotypeSelectionParameter(id) > 0.501) {
							diff1Count++;
						}
						else if (dataController.getHaplotypeSelectionParameter(id) < 0.499) {
							diff1Count2++;
						}
					}
				}

				// Same tally for the second allele.
				int diff2Count = 0;
				int diff2Count2 = 0;
				for (int j : pileup.allelePointers(diff2Index)) {
					if (!pileup.validity(j)) continue;

					if (indel && pileup.onTheEdge(j)) continue;
					if (shortReads[pileup.readID(j)].hasClip()) continue;

					int id = pileup.readID(j);
					if (dataController.getReadFlag(id)) {
						if (dataController.getHaplotypeSelectionParameter(id) > 0.501) {
							diff2Count++;
						}
						else if (dataController.getHaplotypeSelectionParameter(id) < 0.499) {
							diff2Count2++;
						}
					}
				}
				
				// Indels proceed only when the two alleles lean strictly opposite ways, such as 3
				// up and 1 down on the first allele with 0 up and 2 down on the second.
				if (indel) {
					if (diff1Count >= diff1Count2 && diff2Count >= diff2Count2 || diff1Count <= diff1Count2 && diff2Count <= diff2Count2) continue;
				}

				int state = -1;

				// check1 and check2 test states 0 and 1 against the last pileup given a state;
				// both are true when there is none.
				boolean check1 = consistencyCheck(pileup, diff1Index, diff2Index, 0, formerPileup, formerDiff1, formerDiff2, formerState, dataController);
				boolean check2 = consistencyCheck(pileup, diff1Index, diff2Index, 1, formerPileup, formerDiff1, formerDiff2, formerState, dataController);

				// State 1
				if ((diff1Count > diff1Count2 && diff2Count < diff2Count2) | (diff1Count + diff1Count2 == 0 && diff2Count < diff2Count2) | (diff1Count > diff1Count2 && diff2Count + diff2Count2 == 0)) {
					// State 0 fits when first-allele reads lean up and second-allele reads lean
					// down, or when one allele has no flagged reads and the other leans its own
					// way. It is taken if it is consistent with the previous pileup or if neither
					// state is. The state-1 test below is its mirror, and the two tests cannot
					// both hold.
					if (check1 || (!check1 && !check2)) {
						state = 0;
						assignment(pileup, dataController, diff1Index, diff1, diff2Index, diff2, diff, -1);
					}
				}

				// State 2
				if ((diff1Count < diff1Count2 && diff2Count > diff2Count2) | (diff1Count + diff1Count2 == 0 && diff2Count > diff2Count2) | (diff1Count < diff1Count2 && diff2Count + diff2Count2 == 0)) {
					// Mirror case: the first allele leans down and the second up, so the offset is
					// negated.
					if (check2 || (!check1 && !check2)) {
						state = 1;
						assignment(pileup, dataController, diff1Index, diff1, diff2Index, diff2, -diff, -1);
					}
				}

				// The first pileup of a block whose two alleles show tied leans (for example, no
				// flagged reads on either) seeds that block in state 0. It writes only unflagged
				// reads and does not skip clipped reads. flags[blockID] keeps later ties in the
				// same block from doing this again.
				if (flags[blockID] == false) {
					boolean ambiguousCheck = false;
					if (diff1Count == diff1Count2 && diff2Count == diff2Count2) {
						ambiguousCheck = true;
					}

					if (ambiguousCheck) {
						state = 0;
						for (int j : pileup.allelePointers(diff1Index)) {
							if (!pileup.validity(j)) continue;

							int id = pileup.readID(j);
							if (!dataController.getReadFlag(id)) {
								dataController.updateHaplotypeSelectionParameter(id, 0.5 + diff);
								dataController.setReadFlag(id);
							}
						}
						for (int j : pileup.allelePointers(diff2Index)) {
							if (!pileup.validity(j)) continue;

							int id = pileup.readID(j);
							if (!dataController.getReadFlag(id)) {
								dataController.updateHaplotypeSelectionParameter(id, 0.5 - diff);
								dataController.setReadFlag(id);
							}
						}

						flags[blockID] = true;
					}
				}

				// When the read leans decided nothing, the state that alone agrees with the
				// previous pileup is used. If both states or neither agree, the pileup stays
				// unassigned.
				if (state == -1) {
					if (check1 && !check2) {
						state = 0;
						assignment(pileup, dataController, diff1Index, diff1, diff2Index, diff2, diff, -1);
					}
					else if (!check1 && check2) {
						state = 1;
						assignment(pileup, dataController, diff1Index, diff1, diff2Index, diff2, -diff, -1);
					}
				}

				// Only pileups given a state become the reference for the next consistency check.
				if (state != -1) {
					formerPileup = pileup;
					formerDiff1 = diff1Index;
					formerDiff2 = diff2Index;
					formerState = state;
				}
			}
		}
	}

	/**
	 * Writes 0.5 + diff to reads on the first allele and 0.5 - diff to reads on the second,
	 * flagging any that were unflagged. Flagged reads are rewritten when ratio * diff1Count <
	 * diff2Count. Every call here passes ratio -1 and a diff2Count of at least 1, so that holds
	 * and flagged reads are overwritten too. Invalid reads are skipped; clipped reads are not.
	 */
	private void assignment(ExtendedPileup pileup, DataController dataController, int diff1Index, int diff1Count, int diff2Index, int diff2Count, double diff, double ratio) {
		for (int j : pileup.allelePointers(diff1Index)) {			
			if (!pileup.validity(j)) continue;

			int id = pileup.readID(j);			
			if (!dataController.getReadFlag(id)) {
				dataController.updateHaplotypeSelectionParameter(id, 0.5 + diff);
				dataController.setReadFlag(id);
			}
			else if (ratio * diff1Count < diff2Count) {
				dataController.updateHaplotypeSelectionParameter(id, 0.5 + diff);
			}
		}
		for (int j : pileup.allelePointers(diff2Index)) {
			if (!pileup.validity(j)) continue;
			
			int id = pileup.readID(j);
			if (!dataController.getReadFlag(id)) {
				dataController.updateHaplotypeSelectionParameter(id, 0.5 - diff);
				dataController.setReadFlag(id);
			}
			else if (ratio * diff1Count < diff2Count) {
				dataController.updateHaplotypeSelectionParameter(id, 0.5 - diff);
			}
		}
	}

	/**
	 * Counts reads covering both pileups, matched by the same ID or by the read's mate ID, whose
	 * alleles are among the two chosen at each site. A read agrees with the proposed state when
	 * its allele positions and the states both match, or both differ. Returns true with no
	 * previous pileup; otherwise it needs at least two agreeing reads on each latter allele, so
	 * same1 3 with same2 1 gives false.
	 */
	private boolean consistencyCheck(ExtendedPileup latterPileup, int diff1Index, int diff2Index, int state, ExtendedPileup formerPileup, int formerDiff1, int formerDiff2, int formerState, DataController dataController) {
		if (formerPileup == null) return true;
		if (formerState == -1) return true;

		int latterIndex = -1;

		int former_id = -1;
		int spanningNum = 0;
		int same1 = 0;
		int same2 = 0;
		// Same two-pointer walk as in setInterTable, but without the MAQ filter; the reads in both
		// pileups must be in ascending ID order.
		for (int i = 0; i < latterPileup.depth(); i++) {
			int id = latterPileup.readID(i);
			while (id > former_id) {
				latterIndex++;

				if (latterIndex >= formerPileup.depth()) {
					latterIndex--;
					break;
				}

				former_id = formerPileup.readID(latterIndex);
			}

			if (id == former_id || dataController.getMatePairID(id) == former_id) {
				spanningNum++;

				int formerIndex = -1;
				if (formerPileup.alleleID(latterIndex) == formerDiff1) {
					formerIndex = 0;
				}
				else if (formerPileup.alleleID(latterIndex) == formerDiff2) {
					formerIndex = 1;
				}
				else {
					continue;
				}

				int latterState = -1;
				if (latterPileup.alleleID(i) == diff1Index) {
					latterState = 0;
				}
				else if (latterPileup.alleleID(i) == diff2Index) {
					latterState = 1;
				}
				else {
					continue;
				}

				if (formerIndex == latterState && formerState == state) {
					if (latterState == 0) {
						same1++;
					}
					else {
						same2++;
					}
				}
				else if (formerIndex != latterState && formerState != state) {
					if (latterState == 0) {
						same1++;
					}
					else {
						same2++;
					}
				}
			}
		}


		int THRESHOLD = 1;
		if (THRESHOLD >= same1) return false;
		if (THRESHOLD >= same2) return false;

		return true;
	}

	/**
	 * Prints zygosity and caller detail only for the single absolute position written in the test
	 * below.
	 */
	private void debug(HaplotypeCaller trioCaller, int startPoint) {
		int position = trioCaller.getPosition() + startPoint;

		if (position == 29913542) {
			System.err.println("Zygosity: " + trioCaller.getZygosity());
			trioCaller.debug();
		}
	}

	/**
	 * Scratch arrays for getBlockID, shared across calls on this instance; they hold up to
	 * MAX_DEPTH distinct block IDs per pileup.
	 */
	private final int MAX_DEPTH = 30000;
	private int[] ids = new int[MAX_DEPTH];
	private int[] count = new int[MAX_DEPTH];
	/**
	 * Majority vote over the block IDs of the pileup's reads: depth 10 with six reads in block 4
	 * and four in block 2 gives 4. Ties go to the ID seen first. The winner must cover at least
	 * half the depth, so six of 13 gives -1, and an empty pileup also gives -1.
	 */
	private int getBlockID(ExtendedPileup pileupData) {
		int index = 0;
		for (int i = 0; i < pileupData.depth(); i++) {
			int id = blockIDsOnReads[pileupData.readID(i)];

			int j = 0;
			// Linear search of the IDs seen so far; its cost grows with the number of distinct
			// blocks in the pileup.
			while (j < index) {
				if (id == ids[j]) break;
				j++;
			}

			if (j == index) {
				count[j] = 1;
				ids[j] = id;
				index++;
			}
			else {
				count[j]++;
			}
		}

		int maxVal = 0;
		int blockID = -1;
		for (int j = 0; j < index; j++) {
			if (maxVal < count[j]) {
				maxVal = count[j];
				blockID = ids[j];
			}
		}

		if (maxVal < pileupData.depth() * 0.5) {
			blockID = -1;
		}

		return blockID;
	}

	/**
	 * Writes a block summary for this region to the file name. It holds the block count, the block
	 * IDs of leading reads that begin before callStart + margin, the block IDs of reads ending
	 * after callEnd - margin, the four region bounds, and the boundary reads. Needs
	 * blockIDsOnReads from analysis and at least one read; an IOException prints its message and
	 * exits the JVM with status -1.
	 */
	public void readAnalysis(String name, int unitID, int startPoint, int endPoint, int callStart, int callEnd, ShortRead[] shortReads, int margin) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(name));
			PrintWriter printWriter = new PrintWriter(writer);

			// # of blocks
			int max = -1;
			for (int id : blockIDsOnReads) {
				if (max < id) {
					max = id;
				}
			}
			// The largest ID plus one gives the count; no reads gives 0.
			max++;

			printWriter.println(max);

			// # of inter reads
			int callStartRegion = callStart + margin;
			int numOfInterReads = 0;
			int cont = 0;
			// Counts the prefix of reads that begin before callStartRegion, stopping at the first
			// that does not, so reads are expected in begin order.
			while (cont < shortReads.length &&shortReads[cont].begin() < callStartRegion) {
				cont++;
				numOfInterReads++;
			}

			for (int i = 0; i < numOfInterReads; i++) {
				printWriter.print(blockIDsOnReads[i]);

				if (i < numOfInterReads - 1) {
					printWriter.print("\t");
				}
			}
			printWriter.println();

			// # of intra reads
			int callEndRegion = callEnd - margin;
			int numOfIntraReads = 0;
			int begin = shortReads.length;
			// The tail list starts at the first read ending after callEndRegion; later reads are
			// still filtered by the same test.
			for (int i = 0; i < shortReads.length; i++) {
				if (shortReads[i].end() > callEndRegion) {
					begin = i;
					break;
				}
			}
			for (int i = begin; i < shortReads.length; i++) {
				if (shortReads[i].end() > callEndRegion) {
					printWriter.print(blockIDsOnReads[i]);
					numOfIntraReads++;

					if (i < shortReads.length - 1) {
						printWriter.print("\t");
					}
				}
			}
			printWriter.println();



			// Position
			printWriter.println(startPoint + "\t" + callStartRegion + "\t" + callEndRegion + "\t" + endPoint);

			// # of inter reads
			printWriter.println("Current start: " + startPoint + ", " + shortReads[0].readName() + ", " + shortReads[0].begin() + " - " + shortReads[0].end());
			if (numOfInterReads > 0) {
				printWriter.println("Previous end: " + callStartRegion + ", " + shortReads[numOfInterReads - 1].readName() + ", " + shortReads[numOfInterReads - 1].begin() + " - " + shortReads[numOfInterReads - 1].end());
			}
			else {
				// With no leading reads, numOfInterReads is 0 and the first read is shown.
				printWriter.println("Previous end: " + callStartRegion + ", " + shortReads[numOfInterReads].readName() + ", " + shortReads[numOfInterReads].begin() + " - " + shortReads[numOfInterReads].end());
			}
			printWriter.println("No. of reads: " + numOfInterReads);

			// # of intra reads
			if (begin < shortReads.length) {
				printWriter.println("Next start: " + callEndRegion + ", " + shortReads[begin].readName() + ", " + shortReads[begin].begin() + " - " + shortReads[begin].end());
			}
			else {
				printWriter.println("Next start: " + callEndRegion + ", " + shortReads[shortReads.length - 1].readName() + ", " + shortReads[shortReads.length - 1].begin() + " - " + shortReads[shortReads.length - 1].end());
			}
			printWriter.println("Current end: " + endPoint + ", " + shortReads[shortReads.length - 1].readName() + ", " + shortReads[shortReads.length - 1].begin() + " - " + shortReads[shortReads.length - 1].end());
			printWriter.println("No. of reads: " + numOfIntraReads);

			printWriter.close();
			writer.close();
		}
		catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}

	}

	/**
	 * Works like readAnalysis, but the block count comes from the per-caller blockIDs, and each
	 * read list is followed by a line of those reads' haplotype selection parameters. Afterwards
	 * dataController and blockIDsOnReads are null, so either report needs another analysis call
	 * first.
	 */
	public void readAnalysis2(String name, int unitID, int startPoint, int endPoint, int callStart, int callEnd, ShortRead[] shortReads, int margin) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(name));
			PrintWriter printWriter = new PrintWriter(writer);

			// # of blocks
			int max = -1;
			for (int id : blockIDs) {
				if (max < id) {
					max = id;
				}
			}
			max++;

			printWriter.println(max);

			// # of inter reads
			int callStartRegion = callStart + margin;
			int numOfInterReads = 0;
			int cont = 0;
			while (cont < shortReads.length &&shortReads[cont].begin() < callStartRegion) {
				cont++;
				numOfInterReads++;
			}

			for (int i = 0; i < numOfInterReads; i++) {
				printWriter.print(blockIDsOnReads[i]);

				if (i < numOfInterReads - 1) {
					printWriter.print("\t");
				}
			}
			printWriter.println();
			for (int i = 0; i < numOfInterReads; i++) {
				// The read index i is used as the read ID for the selection parameter.
				printWriter.print(dataController.getHaplotypeSelectionParameter(i));

				if (i < numOfInterReads - 1) {
					printWriter.print("\t");
				}
			}
			printWriter.println();

			// # of intra reads
			int callEndRegion = callEnd - margin;
			int numOfIntraReads = 0;
			int begin = shortReads.length;
			for (int i = 0; i < shortReads.length; i++) {
				if (shortReads[i].end() > callEndRegion) {
					begin = i;
					break;
				}
			}
			for (int i = begin; i < shortReads.length; i++) {
				if (shortReads[i].end() > callEndRegion) {
					printWriter.print(blockIDsOnReads[i]);
					numOfIntraReads++;

					if (i < shortReads.length - 1) {
						printWriter.print("\t");
					}
				}
			}
			printWriter.println();
			for (int i = begin; i < shortReads.length; i++) {
				if (shortReads[i].end() > callEndRegion) {
					printWriter.print(dataController.getHaplotypeSelectionParameter(i));

					if (i < shortReads.length - 1) {
						printWriter.print("\t");
					}
				}
			}
			printWriter.println();


			// Position
			printWriter.println(startPoint + "\t" + callStartRegion + "\t" + callEndRegion + "\t" + endPoint);

			// Both fields are cleared here, after their last use in this method.
			dataController = null;
			blockIDsOnReads = null;

			// # of inter reads
			printWriter.println("Current start: " + startPoint + ", " + shortReads[0].readName() + ", " + shortReads[0].begin() + " - " + shortReads[0].end());
			if (numOfInterReads > 0) {
				printWriter.println("Previous end: " + callStartRegion + ", " + shortReads[numOfInterReads - 1].readName() + ", " + shortReads[numOfInterReads - 1].begin() + " - " + shortReads[numOfInterReads - 1].end());
			}
			else {
				printWriter.println("Previous end: " + callStartRegion + ", " + shortReads[numOfInterReads].readName() + ", " + shortReads[numOfInterReads].begin() + " - " + shortReads[numOfInterReads].end());
			}
			printWriter.println("No. of reads: " + numOfInterReads);

			// # of intra reads
			if (begin < shortReads.length) {
				printWriter.println("Next start: " + callEndRegion + ", " + shortReads[begin].readName() + ", " + shortReads[begin].begin() + " - " + shortReads[begin].end());
			}
			else {
				printWriter.println("Next start: " + callEndRegion + ", " + shortReads[shortReads.length - 1].readName() + ", " + shortReads[shortReads.length - 1].begin() + " - " + shortReads[shortReads.length - 1].end());
			}
			printWriter.println("Current end: " + endPoint + ", " + shortReads[shortReads.length - 1].readName() + ", " + shortReads[shortReads.length - 1].begin() + " - " + shortReads[shortReads.length - 1].end());
			printWriter.println("No. of reads: " + numOfIntraReads);

			printWriter.close();
			writer.close();
		}
		catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}

	}

	/**
	 * Every caller gets dataController as its haplotype selector before any propagation. Then each
	 * caller, in index order, runs one propagation step with the round number and updates.
	 */
	private void expectations(HaplotypeCaller[] trioCallers, DataController dataController, int iteration) {
		for (HaplotypeCaller trioCaller : trioCallers) {
			trioCaller.setHaplotypeSelector(dataController);
		}

		int length = trioCallers.length;
		for (int i = 0; i < length; i++) {
			trioCallers[i].beliefPropagation(1, iteration);
			trioCallers[i].update();
		}
	}

	/**
	 * A null dataController resets only the callers.
	 */
	private void reset(HaplotypeCaller[] trioCallers, DataController dataController) {
		for (HaplotypeCaller trioCaller : trioCallers) {
			trioCaller.reset();
		}
		if (dataController != null) {
			dataController.reset();
		}
	}

	/**
	 * Every caller is given dataController through getHaplotypeSelector before the controller
	 * updates its parameters once, with argument 2.
	 */
	private void maximization(HaplotypeCaller[] trioCallers, DataController dataController) {
		for (int j = 0; j < trioCallers.length; j++) {
			trioCallers[j].getHaplotypeSelector(dataController);
		}

		dataController.updateHaplotypeSelectorParameters(2);
	}


	/**
	 * Fraction of reads marked invalid; an empty pileup gives 0 rather than dividing by zero.
	 */
	private double invalidReadRate(ExtendedPileup pileupData) {
		int invalidCount = 0;
		int depth = pileupData.depth();
		for (int j = 0; j < depth; j++) {
			if (!pileupData.validity(j)) invalidCount++;
		}

		if (depth == 0) {
			return 0;
		}

		return (double) invalidCount / depth;
	}

	/**
	 * Classifies position p for sequencing slippage next to homopolymers: 0 keeps it untouched, 1
	 * keeps it (possibly after invalidating reads) and 2 drops it. Flanking bases beyond the
	 * reference ends count as 'N'. A run of 2 or more on either side triggers strand-bias tests on
	 * reads whose first base copies the flanking base, then homopolymerErrorCheck, then a long-run
	 * check.
	 */
	private int slippage(ExtendedPileup[] pileupData, int p, byte[] reference) {
		byte preBase = (p >= 1) ? reference[p - 1] : (byte) 'N';
		int preHomopolymer = getHomopolymerLength(p, reference, true, 0);
		byte postBase = (p + 1 < reference.length) ? reference[p + 1] : (byte) 'N';
		int postHomopolymer = getHomopolymerLength(p, reference, false, 0);

		// No run of 2 or more on either side, so there is nothing to test.
		if (preHomopolymer < 2 && postHomopolymer < 2) {
			return 0;
		}

		// With the same base on both sides, the site is marked as between homopolymers, and reads
		// copying that base are tested for strand bias.
		if (preBase == postBase) {
			int numOfAltAllele = 0;
			int ids = 0;
			int depth = pileupData[p].depth();
			pileupData[p].setBetweenHomopolymers(true);
			for (int i = 0; i < depth; i++) {
				byte[] bases = pileupData[p].getOriginalBases(i);

				if (bases.length == 0 || preBase != bases[0]) {
					continue;
				}

				numOfAltAllele++;

				boolean strand = pileupData[p].getStrand(i);
				if (strand) {
					ids++;
				}
			}
			
			double prob;
			// The smaller strand count is the tail tested: 19 forward reads of 20 tests the 1
			// reverse read. The site needs a log probability at or below log 0.05 and over 90% of
			// reads on one strand before finalCheck decides.
			if (ids >= 0.5 * numOfAltAllele) {
				prob = Functions.logBinomialCDF(numOfAltAllele, numOfAltAllele - ids, 0.5);
			}
			else {
				prob = Functions.logBinomialCDF(numOfAltAllele, ids, 0.5);
			}

			if (prob <= Math.log(0.05) && (ids > 0.9 * numOfAltAllele || ids < (1 - 0.9) * numOfAltAllele)) {				
				return finalCheck(pileupData[p], preBase, reference[p]);
			}								
		}
		else {
			// With different flanking bases, an upstream run is tested for forward-strand bias and
			// a downstream run for reverse-strand bias. Only a result of 2 returns early; a result
			// of 1 falls through to the later checks.
			if (preHomopolymer >= 2) {
				int numOfAltAllele = 0;
				int ids = 0;
				int depth = pileupData[p].depth();
				for (int i = 0; i < depth; i++) {
					byte[] bases = pileupData[p].getOriginalBases(i);

					if (bases.length == 0 || preBase != bases[0]) {
						continue;
					}

					numOfAltAllele++;

					boolean strand = pileupData[p].getStrand(i);
					if (strand) {
						ids++;
					}
				}

				double prob = Functions.logBinomialCDF(numOfAltAllele, numOfAltAllele - ids, 0.5);
				if (prob <= Math.log(0.05) && ids > 0.9 * numOfAltAllele) {
					int result = finalCheck(pileupData[p], preBase, reference[p]);
					if (result == 2) return 2;
				}		
			}

			if (postHomopolymer >= 2) {
				int numOfAltAllele = 0;
				int ids = 0;
				int depth = pileupData[p].depth();
				for (int i = 0; i < depth; i++) {
					byte[] bases = pileupData[p].getOriginalBases(i);

					if (bases.length == 0 || postBase != bases[0]) {
						continue;
					}

					numOfAltAllele++;

					boolean strand = pileupData[p].getStrand(i);
					if (!strand) {
						ids++;
					}
				}

				double prob = Functions.logBinomialCDF(numOfAltAllele, numOfAltAllele - ids, 0.5);
				if (prob <= Math.log(0.05) && ids > 0.9 * numOfAltAllele) {
					int result = finalCheck(pileupData[p], postBase, reference[p]);
					if (result == 2) return 2;
				}
			}
		}

		// Homopolymer-induced error check
		if (homopolymerErrorCheck(preHomopolymer, getHomopolymerLength(p, reference, true, 1), postHomopolymer, getHomopolymerLength(p, reference, false, 1), preBase, reference[p], postBase, pileupData[p], (p - preHomopolymer - 1 >= 0) ? pileupData[p - preHomopolymer - 1] : null)) {
			return 2;
		}

		// Runs shorter than 10 on both sides end here with 0.
		if (preHomopolymer < 10 && postHomopolymer < 10) {
			return 0;
		}
		
		// The same flanking base with one run of 10 or more and the other of 2 or more goes to
		// finalCheck on that base; every other long-run case returns 1.
		if (preBase == postBase) {
			if (preHomopolymer >= 10 && postHomopolymer >= 2) {
				return finalCheck(pileupData[p], preBase, reference[p]);
			}
			else if (preHomopolymer >= 2 && postHomopolymer >= 10) {
				return finalCheck(pileupData[p], postBase, reference[p]);
			}
		}		

		return 1;
	}

	/**
	 * Length of the run of the base next to pos on one side, counting that base. It is 0 at the
	 * reference edge, for 'N', or when the neighbour equals reference[pos]. type is how many
	 * differing bases may be stepped over once the run has reached 4; stepped bases are not
	 * counted. For CAGAAAA followed by pos, type 0 gives 4, and type 1 steps over G and gives 5.
	 */
	private int getHomopolymerLength(int pos, byte[] reference, boolean pre, int type) {
		int length = 1;
		int count = type;
		if (pre) {
			if (pos == 0) {
				return 0;
			}

			byte base = reference[pos - 1];
			if (base == 'N' || base == reference[pos]) {
				return 0;
			}

			int i = pos - 2;
			while (i >= 0) {
				if (reference[i] == base) {				
					length++;
				}
				else {
					if (length < 4 || count <= 0) {
						break;	
					}

					count--;
				}

				i--;
			}
		}
		else {
			if (pos >= reference.length - 1) {
				return 0;
			}

			byte base = reference[pos + 1];
			if (base == 'N' || base == reference[pos]) {
				return 0;
			}

			int i = pos + 2;
			while (i < reference.length) {
				if (reference[i] == base) {
					length++;
				}
				else {
					if (length < 4 || count <= 0) {
						break;	
					}

					count--;
				}

				i++;
			}
		}

		return length;
	}

	/**
	 * Looks for homopolymer-induced errors with four tests, upstream and downstream, on reads
	 * carrying the run base. A test that fires returns true, unless another base that is neither
	 * the run base nor the reference holds at least 25% of the depth. In that case the run-base
	 * reads are invalidated instead and checking continues. Allele index 4 and the indices from 5
	 * up feed the deletion and insertion counts.
	 */
	private boolean homopolymerErrorCheck(int preHomopolymerLength1, int preHomopolymerLength2, int postHomopolymerLength1, int postHomopolymerLength2, byte preBase, byte refBase, byte postBase, ExtendedPileup pileupData, ExtendedPileup prePileupData) {
		// Upstream homopolymer: forward strand bias with low base qualities
		if (preHomopolymerLength1 >= 9 || preHomopolymerLength2 >= 20) {
			int numOfHomopolymer = pileupData.alleleCount(Utils.baseChar2int(preBase));
			if (numOfHomopolymer > 0) {
				int numOfLowQuality = 0;
				int numOfMiddleQuality = 0;
				int numOfForwardStrand = 0;
				for (int j : pileupData.allelePointers(Utils.baseChar2int(preBase))) {
					// Base quality of the first base, plus BAQ when enabled; 5 or less counts as
					// low and 6 to 12 as middle.
					byte bq = pileupData.baseQualityPhredScores(j)[0];
					if (pileupData.isBAQBaseQualities()) {
						bq += pileupData.getBAQ(j);
					}
					
					if (bq <= 5) {
						numOfLowQuality++;
					}
					else if (bq <= 12) {
						numOfMiddleQuality++;
					}
					
					if (pileupData.getStrand(j)) {
						numOfForwardStrand++;
					}
				}

				// Insertion
				int numOfReverseInsertion = 0;
				int numOfForwardInsertion = 0;
				// Run-base reads are matched by read ID in the pileup before the run, with t
				// moving forward only, so both pileups need the same read order. If more than half
				// the forward count show insertions there (allele index 5 or more) and none are
				// reverse, all run-base reads count as forward.
				if (prePileupData != null && !prePileupData.isTrivial()) {
					int t = 0;
					for (int j : pileupData.allelePointers(Utils.baseChar2int(preBase))) {
						int readID = pileupData.readID(j);
						while (t < prePileupData.depth()) {
							if (readID != prePileupData.readID(t)) {
								t++;
								continue;
							}

							if (prePileupData.alleleID(t) >= 5) {
								if (pileupData.getStrand(j)) {
									numOfForwardInsertion++;
								}
								else {
									numOfReverseInsertion++;
								}
							}

							break;
						}
					}

					if (numOfForwardInsertion > numOfForwardStrand * 0.5 && numOfReverseInsertion == 0) {
						numOfForwardStrand = numOfHomopolymer;
					}
				}

				// cond1 needs over 95% forward reads and at least two reads: 10 of 10 passes, 9 of
				// 10 does not. cond2 needs low quality on at least 10% of reads, or low plus
				// middle quality on over half.
				boolean cond1 = (numOfHomopolymer * 0.95 < numOfForwardStrand && numOfHomopolymer >= 2) ? true : false;
				boolean cond2 = false;
				if (numOfLowQuality >= 0.1 * numOfHomopolymer) {
					cond2 = true;
				}
				else if (numOfLowQuality + numOfMiddleQuality > 0.5 * numOfHomopolymer) {
					cond2 = true;
				}
				
				// Fires on cond1 together with cond2, or on cond1 alone when the run is 20 or
				// longer, or 6 or longer with 20 or more when one interruption is allowed.
				if (cond1 && cond2 || (preHomopolymerLength1 >= 20 || (preHomopolymerLength1 >= 6 && preHomopolymerLength2 >= 20)) && cond1) {
					int max = 0;
					for (int i = 0; i < 4; i++) {
						if (pileupData.alleleType(i)[0] == preBase || pileupData.alleleType(i)[0] == refBase) {
							continue;
						}

						if (max < pileupData.alleleCount(i)) {
							max = pileupData.alleleCount(i);
						}
					}

					// Another base holding 25% of the depth, such as 6 of 24, suggests a real
					// variant, so the run-base reads are invalidated and the site stays.
					if (max >= pileupData.depth() * 0.25) {
						for (int j : pileupData.allelePointers(Utils.baseChar2int(preBase))) {
							pileupData.invalidate(j);
						}
					}
					else {
						return true;
					}
				}
			}
		}

		// Upstream homopolymer >= 4 with BQ <= 5
		if (preHomopolymerLength1 >= 4) {
			int numOfHomopolymer = pileupData.alleleCount(Utils.baseChar2int(preBase));
			int numOfLowQuality = 0;
			for (int j : pileupData.allelePointers(Utils.baseChar2int(preBase))) {
				byte bq = pileupData.baseQualityPhredScores(j)[0];
				if (pileupData.isBAQBaseQualities()) {
					bq += pileupData.getBAQ(j);
				}
				
				if (bq <= 5) {
					numOfLowQuality++;
				}
			}
			
			if (numOfLowQuality > 0.5 * numOfHomopolymer && numOfLowQuality >= 2) {
				int max = 0;
				for (int i = 0; i < 4; i++) {
					if (pileupData.alleleType(i)[0] == preBase || pileupData.alleleType(i)[0] == refBase) {
						continue;
					}

					if (max < pileupData.alleleCount(i)) {
						max = pileupData.alleleCount(i);
					}
				}

				if (max >= pileupData.depth() * 0.25) {
					for (int j : pileupData.allelePointers(Utils.baseChar2int(preBase))) {
						pileupData.invalidate(j);
					}
				}
				else {
					return true;
				}
			}			
		}

		// Downstream homopolymer: reverse strand bias, low base qualities or indels
		if (postHomopolymerLength1 >= 9 || postHomopolymerLength2 >= 20) {
			int numOfHomopolymer = pileupData.alleleCount(Utils.baseChar2int(postBase));
			if (numOfHomopolymer > 0) {
				int numOfLowQuality = 0;
				int numOfMiddleQuality = 0;
				int numOfReverseStrand = 0;
				for (int j : pileupData.allelePointers(Utils.baseChar2int(postBase))) {
					byte bq = pileupData.baseQualityPhredScores(j)[0];
					if (pileupData.isBAQBaseQualities()) {
						bq += pileupData.getBAQ(j);
					}
					
					if (bq <= 5) {
						numOfLowQuality++;
					}
					else if (bq <= 12) {
						numOfMiddleQuality++;
					}

					if (!pileupData.getStrand(j)) {
						numOfReverseStrand++;
					}
				}

				// Deletion + Insertion
				int alleles = pileupData.numAlleleTypes();
				// The deletion count is read only when an index 4 exists.
				int numOfDeletionType = (alleles >= 5) ? pileupData.alleleCount(4) : 0;
				
				int numOfInsertionType = 0; 
				for (int i = 5; i < alleles; i++) {
					if (numOfInsertionType < pileupData.alleleCount(i)) {
						numOfInsertionType = pileupData.alleleCount(i);
					}
				}

				// Downstream mirrors the upstream test, using reverse-strand reads.
				boolean cond1 = (0.95 * numOfHomopolymer < numOfReverseStrand && numOfHomopolymer >= 2) ? true : false;
				boolean cond2 = false;
				if (numOfLowQuality >= 0.1 * numOfHomopolymer) {
					cond2 = true;
				}
				else if (numOfLowQuality + numOfMiddleQuality > 0.5 * numOfHomopolymer) {
					cond2 = true;
				}

				// Downstream adds cond3: three or more reads of the deletion type plus the largest
				// insertion type. Any two of the three conditions fire, as does cond1 with a long
				// run.
				boolean cond3 = (numOfInsertionType + numOfDeletionType >= 3) ? true : false;
				
				if (cond1 && cond2 || cond1 && cond3 || cond2 && cond3 || (postHomopolymerLength1 >= 20 || (postHomopolymerLength1 >= 6 && postHomopolymerLength2 >= 20)) && cond1) {
					int max = 0;
					for (int i = 0; i < 4; i++) {
						if (pileupData.alleleType(i)[0] == postBase || pileupData.alleleType(i)[0] == refBase) {
							continue;
						}

						if (max < pileupData.alleleCount(i)) {
							max = pileupData.alleleCount(i);
						}
					}

					if (max >= pileupData.depth() * 0.25) {
						for (int j : pileupData.allelePointers(Utils.baseChar2int(postBase))) {
							pileupData.invalidate(j);
						}
					}
					else {
						return true;
					}
				}
			}
		}

		// Downstream homopolymer >= 4 with BQ <= 5
		if (postHomopolymerLength1 >= 4) {
			// Downstream version of the short-run, low-quality test.
			int numOfHomopolymer = pileupData.alleleCount(Utils.baseChar2int(postBase));
			int numOfLowQuality = 0;
			for (int j : pileupData.allelePointers(Utils.baseChar2int(postBase))) {
				byte bq = pileupData.baseQualityPhredScores(j)[0];
				if (pileupData.isBAQBaseQualities()) {
					bq += pileupData.getBAQ(j);
				}
				
				if (bq <= 5) {
					numOfLowQuality++;
				}
			}
			
			if (numOfLowQuality > 0.5 * numOfHomopolymer && numOfLowQuality >= 2) {
				int max = 0;
				for (int i = 0; i < 4; i++) {
					if (pileupData.alleleType(i)[0] == postBase || pileupData.alleleType(i)[0] == refBase) {
						continue;
					}

					if (max < pileupData.alleleCount(i)) {
						max = pileupData.alleleCount(i);
					}
				}

				if (max >= pileupData.depth() * 0.25) {
					for (int j : pileupData.allelePointers(Utils.baseChar2int(postBase))) {
						pileupData.invalidate(j);
					}
				}
				else {
					return true;
				}
			}			
		}

		return false;
	}

	/**
	 * Counts valid reads whose first base is neither the suspected base nor the reference. With
	 * depth over 20 and that count above a quarter of the depth (for example 7 of 24), every read
	 * with the suspected base, valid or not, is invalidated and 1 is returned. Otherwise 2 drops
	 * the site.
	 */
	private int finalCheck(ExtendedPileup pileupData, byte base, byte ref) {
		int altCount = 0;
		int depth = pileupData.depth();
		for (int j = 0; j < depth; j++) {
			if (!pileupData.validity(j)) continue;

			byte[] bases = pileupData.getOriginalBases(j);
			if (bases.length == 0 || bases[0] == base || bases[0] == ref) {
				continue;
			}

			altCount++;
		}

		if (depth > 20 && altCount > depth * 0.25) {
			for (int i = 0; i < depth; i++) {
				byte[] bases = pileupData.getOriginalBases(i);

				if (bases.length == 0 || bases[0] != base) {
					continue;
				}

				pileupData.invalidate(i);
			}

			return 1;
		}

		return 2;
	}

	/**
	 * A site is trivial when valid non-reference reads, counting any multi-base read, are at most
	 * 10% of depth: 3 of 30 is trivial, 4 of 30 is not. Empty pileups are trivial, and so are
	 * non-trivial ones with over 90% of reads invalid.
	 */
	private boolean triviarity(ExtendedPileup pileupData, byte refBase) {
		boolean triviarity = true;

		int depth = pileupData.depth();
		int altNum = 0;
		for (int j = 0; j < depth; j++) {
			if (!pileupData.validity(j)) continue;

			byte[] bases = pileupData.getOriginalBases(j);

			if (bases.length == 1) {
				if (bases[0] != refBase) {
					altNum++;
				}
			}
			else {
				altNum++;
			}
		}

		if (altNum > 0 && altNum > depth * 0.1) {
			triviarity = false;
		}

		// Checked after counting; with depth 0 the loop is empty and this returns true.
		if (depth == 0)  {
			return true;
		}

		if (triviarity) {
			return true;
		}
		else {
			// The over-half rate only gates the exact count; only more than 90% invalid makes the
			// site trivial.
			double rate = invalidReadRate(pileupData);
			if (rate > 0.5) {
				int invalidNum = 0;

				for (int j = 0; j < depth; j++) {
					if (!pileupData.validity(j)) {
						invalidNum++;
					}
				}

				if (invalidNum > 0.9 * depth) {
					return true;
				}
			}
		}

		return false;
	}

}
