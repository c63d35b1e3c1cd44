/*
 * Calls variants over a target region of one reference contig, with option fields filled in by
 * args4j before any other use. execute splits the region into call ranges that skip runs of N and
 * shares one resource manager across them. For each range, callVariants reads aligned reads,
 * builds per-position pileups and tames suspicious runs of mismatches, then passes everything to a
 * haplotyper that writes a per-range VCF and unit file. execute then merges those files into the
 * final VCF and removes the temporary ones. execute2 runs a single range under a caller-given unit
 * ID.
 */
package org.Cyvolor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.Console.HapMonster;
import org.Selvador.ExtendedPileup;
import org.Selvador.Pileup;
import org.Selvador.ReadData;
import org.Selvador.ShortRead;
import org.Zalratec.FastaReader;
import org.Zalratec.SAMReader;
import org.Utils.Pileupper;
import org.Utils.ResourceManager;
import org.Utils.SequenceUtils;
import org.VCFUtils.VCFUtil;
import org.BeltaLin.HapMonster3.HaplotyperApplication;
import org.apache.commons.io.FilenameUtils;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class BeltaLin {
	public static final String TRUE = "true";
	public static final String FALSE = "false";

	/**
	 * Defaults for the string-typed switches serve both as the initial field values and as the
	 * fallback in parseBooleanOption.
	 */
	public static final String DEFAULT_USE_ILLUMINA_CORRECTION_STRING = "false";
	public static final String DEFAULT_USE_PAIRED_END_READS_STRING = "true";
	public static final String DEFAULT_KEEP_UNIT_STRING = "false";
	public static final String DEFAULT_KEEP_TEMP_STRING = "false";

	private boolean debugOn = false;

	/**
	 * Switches are declared as strings so the parser takes an explicit value; execute converts
	 * each one into its boolean partner field after parsing.
	 */
	@Option(name="--keep-unit", usage="Keep unit file [false]")
	private String keepUnitString = DEFAULT_KEEP_UNIT_STRING;
	private boolean keepUnit = false;

	@Option(name="--keep-temp", usage="Keep tempporary files [false]")
	private String keepTempString = DEFAULT_KEEP_TEMP_STRING;
	private boolean keepTemp = false;

	@Option(name="-h", aliases="--help", usage="Print usage message and exit")
	private boolean showUsage = false;

	@Option(name="-p", aliases="--use-paired-end", usage="Use paired end reads [true]")
	private String usePairedEndReadsString = DEFAULT_USE_PAIRED_END_READS_STRING;
	private boolean usePairedEndReads = true;

	@Option(name="-rp", aliases="--reference-prior", usage="Reference prior [0.135]")
	private double referencePrior = 0.135;

	@Option(name="-c", aliases="--call-range-size", usage="Variant calling range size [2500000]")
	private int callRangeSize = 2500000;

	@Option(name="-il", aliases="--illumina", usage="Illumina HiSeq read correction mode [false]")
	private String useIlluminaCorrectionString = DEFAULT_USE_ILLUMINA_CORRECTION_STRING;
	private boolean useIlluminaCorrection = false;

	@Option(name="-i", aliases="--iteration", usage="Iteration count [20]")
	private int iterations = 20;

	@Option(name="-u", aliases="--unit-id", usage="Unit ID [1]")
	private int unitID = 1;

	@Option(name="-m", aliases="--margin", usage="Variant calling margin [1000]")
	private int margin = 1000;

	@Option(name="-l", aliases="--depth-limit", usage="Depth limit [500]")
	private int depthLimit = 200;

	/**
	 * Accepted as "contig" or "contig:start-end", since the value is split on either ':' or '-'.
	 */
	@Option(name="-t", aliases="--target-region", required=true, usage="Target region*")
	private String region;

	@Option(name="-th", aliases="--threshold", usage="Threshold for variant calling [10.0]")
	private double variantCallThreshold = 10.0;

	@Option(name="-r", aliases="--reference", required=true, usage="Reference genome*")
	private String referenceGenome;

	/**
	 * Deep-pileup checks use it as a 3.7x cutoff, and it is passed on to the haplotyper.
	 */
	@Option(name="-d", aliases="--depth", required=true, usage="Read coverage*")
	private int averageDepth;

	@Argument(index=0, metaVar="<SAM or BAM file>", required=true, usage="SAM or BAM file*")
	private String samfile;

	@Argument(index=1, metaVar="<Output VCF file>", required=true, usage="Output VCF file*")
	private String outputVCF;

	private static final String VERSION = "1.1";

	private Pileupper pileupper;

	public BeltaLin() {
		pileupper = new Pileupper();
	}

	public static void main(String args[]) {
		new BeltaLin().execute(args);
	}

	/**
	 * The match is exact and case-sensitive, and any other text falls back to the default d; for
	 * example "TRUE" with default "false" yields false.
	 */
	private boolean parseBooleanOption(String s, String d) {
		if (s.compareTo(TRUE) == 0) {
			return true;
		} else if (s.compareTo(FALSE) == 0) {
			return false;
		} else if (d.compareTo(TRUE) == 0) {
			return true;
		} else {
			return false;
		}
	}


	public void execute(String arguments[]) {
		CmdLineParser parser = new CmdLineParser(this);
		try {
			parser.parseArgument(arguments);
			keepTemp = parseBooleanOption(keepTempString, DEFAULT_KEEP_TEMP_STRING);
			keepUnit = parseBooleanOption(keepUnitString, DEFAULT_KEEP_UNIT_STRING);
			useIlluminaCorrection = parseBooleanOption(useIlluminaCorrectionString, DEFAULT_USE_ILLUMINA_CORRECTION_STRING);
			usePairedEndReads = parseBooleanOption(usePairedEndReadsString, DEFAULT_USE_PAIRED_END_READS_STRING);
		} catch (CmdLineException ex) {
			System.out.println(ex.getMessage());
			HapMonster.printUsage(System.out, HapMonster.commands[0][0], parser);
			return;
		}
		if (showUsage) {
			HapMonster.printUsage(System.out, HapMonster.commands[0][0], parser);
			return;
		}
		ResourceManager resourceManager = new ResourceManager();
		// For "chr1:100-200" the tokens are chr1, 100 and 200, giving callStart 100 and callEnd
		// 201, so callEnd is one past the last called base. With no range the whole contig
		// 1..contigSize+1 is called.
		String tokens[] = region.split(":|-");
		String contig = tokens[0];
		int contigSize = FastaReader.referenceLength(referenceGenome, contig);
		int callStart = 1;
		int callEnd = contigSize+1;
		if (tokens.length > 1) {
			try {
				// A non-numeric value, or a missing end token, throws here and ends the process.
				callStart = Integer.parseInt(tokens[1]);
				callEnd = Integer.parseInt(tokens[2])+1;
				if (callEnd > contigSize+1) callEnd = contigSize+1;
			} catch (Exception ex) {
				System.err.println("Error: invalid region for variant calling: "+region);
				System.exit(-1);
			}
		}

		// Per-range outputs are named prefix_N.vcf and prefix_N.unt, with N counting up from 1 in
		// subunitID.
		String outputPrefix = FilenameUtils.removeExtension(outputVCF);
		int subunitID = 1;
		setSilentMode();
		System.err.println("Variant call at "+contig+":"+callStart+"-"+callEnd);
		// previousLocalCallEnd shows whether the next range begins exactly where the last one
		// ended, and callRangeBlock holds the [start, end] of the current contiguous stretch.
		int previousLocalCallEnd = 0;
		int[] callRangeBlock = null;
		List<int[]> callRangeList = new ArrayList<int[]>();
		for (int localCallStart=callStart; localCallStart<callEnd; ) {
			int localCallRangeSize = callRangeSize;
			// The window adds margin before the range, and margin plus an extra 5*margin after it.
			// With localCallStart 1, range 2,500,000 and margin 1000, the window is 1..2,506,001.
			int referenceStart = (localCallStart > margin)? localCallStart-margin:1;
			int referenceEnd = localCallStart+localCallRangeSize+margin+5*margin;
			// If the window, less its extra 5*margin, would pass the contig end or callEnd+1, it
			// is stretched to the contig end, which makes this the final window.
			if (referenceEnd-5*margin > contigSize+1) referenceEnd = contigSize+1;
			if (referenceEnd-5*margin > callEnd+1) referenceEnd = contigSize+1;
			byte[] referenceSequence = FastaReader.readReference(referenceGenome, contig, referenceStart, referenceEnd);

			// At the contig end the range becomes the whole window length, so the last unit
			// reaches the end and is then capped by callEnd.
			if (referenceEnd == contigSize+1) {
				localCallRangeSize = referenceEnd-referenceStart;
			} else if ((referenceSequence[referenceSequence.length-1] == 'N') && (referenceSequence[localCallRangeSize+margin-1] != 'N')) {
				localCallRangeSize += 5*margin;
			}

			// Offsets are relative to referenceStart and turned back into contig positions. If the
			// start lies in Ns, the loop jumps to the next non-N base and retries without
			// producing a unit.
			int j = SequenceUtils.findNextNonN(localCallStart-referenceStart, localCallStart-referenceStart+localCallRangeSize, referenceSequence)+referenceStart;
			if (j != localCallStart) { // current range belongs to Ns
				localCallStart = j;
				continue;
			}
			// The unit ends at the position findNextN reports inside the range, so the next
			// iteration resumes exactly there.
			int localCallEnd = SequenceUtils.findNextN(localCallStart-referenceStart, localCallStart-referenceStart+localCallRangeSize, referenceSequence)+referenceStart;

			if (localCallEnd > callEnd) {
				localCallEnd = callEnd;
			}

			// The read window starts at the first non-N base of the upstream margin, but never
			// later than localCallStart.
			int m = referenceStart;
			for (; m < localCallStart && (referenceSequence[m-referenceStart] == 'N');) m++;
			int runtimeStart = m;

			// The downstream read window is margin long, capped at the contig end, with trailing
			// Ns trimmed, but it never shrinks below localCallEnd.
			int runtimeEnd = localCallEnd+margin;
			if (runtimeEnd > contigSize+1) runtimeEnd = contigSize+1;
			for (; runtimeEnd > localCallEnd && (referenceSequence[runtimeEnd-referenceStart-1] == 'N');) runtimeEnd--;


			// A new block opens only when this range does not follow the previous one directly;
			// contiguous ranges just move the same block's end below.
			if (localCallStart != previousLocalCallEnd) {
				callRangeBlock = new int[2];
				callRangeBlock[0] = localCallStart;
				callRangeList.add(callRangeBlock);
			}
			referenceSequence = null; // free memory
			System.err.println("Processing at "+contig+":"+localCallStart+"-"+localCallEnd);
			callVariants(contig, localCallStart, localCallEnd, runtimeStart, runtimeEnd, subunitID, resourceManager, outputPrefix);
			resourceManager.printCurrentResource(System.err);

			subunitID++;
			callRangeBlock[1] = localCallEnd;
			previousLocalCallEnd = localCallEnd;
			localCallStart = localCallEnd;
		}

		// The sample name is the last non-null name from the alignment file header, or "SAMPLE" if
		// there is none.
		String sampleName = "SAMPLE";
		for (String string:  SAMReader.getSampleNames(samfile)) {
			if (string != null) sampleName = string;
		}

		// subunitID still at 1 means no range was processed, for example a region made only of Ns.
		// In that case a header-only VCF and a minimal unit file are written directly.
		if (subunitID == 1) {
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new FileWriter(outputPrefix+".vcf"));
				VCFUtil.printHeader(bw, sampleName);
				bw.close();

				bw = new BufferedWriter(new FileWriter(outputPrefix+".unt"));
				bw.write(Integer.toString(0));
				bw.newLine();
				bw.newLine();
				bw.newLine();
				// The boundary line gives callStart, callStart+margin, callEnd-margin and callEnd.
				bw.write(callStart+"\t"+(callStart+margin)+"\t"+(callEnd-margin)+"\t"+callEnd);
				bw.newLine();
				bw.close();
			} catch (IOException ex) {
				System.err.println(ex.getMessage());
				System.exit(-1);
			}

		} else {
			// Merges units 1..subunitID-1 from files named prefix_N into outputVCF.
			HaplotypeUnitMerge2 unitMerge = new HaplotypeUnitMerge2();
			unitMerge.setResourceManager(resourceManager);
			unitMerge.execute(sampleName, outputPrefix+"_", outputVCF, 1, subunitID-1);
			resourceManager.printCurrentResource(System.err);
		}

		// Files are deleted from the highest unit down; a missing file is skipped.
		if (!keepTemp) {
			File file = null;
			for (int i=subunitID-1; i>=1; i--) {
				file = new File(outputPrefix+"_"+i+".vcf");
				if (file.exists()) {
					file.delete();
				}
				file = new File(outputPrefix+"_"+i+".unt");
				if (file.exists()) {
					file.delete();
				}
			}
		}
		if (!keepUnit) {
			File file = new File(outputPrefix+".unt");
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Handles one range under unitID with no N-splitting and no merge. The reference window is the
	 * range widened by margin on each side, and only prefix_unitID.vcf and .unt are written.
	 */
	public void execute2(String arguments[]) {
		CmdLineParser parser = new CmdLineParser(this);
		try {
			parser.parseArgument(arguments);
		} catch (CmdLineException ex) {
			System.out.println(ex.getMessage());
			HapMonster.printUsage(System.out, HapMonster.commands[1][0], parser);
			return;
		}
		if (showUsage) {
			HapMonster.printUsage(System.out, HapMonster.commands[1][0], parser);
			return;
		}

		String tokens[] = region.split(":|-");
		String contig = tokens[0];
		int contigSize = FastaReader.referenceLength(referenceGenome, contig);
		int callStart = 1;
		int callEnd = contigSize+1;
		if (tokens.length > 1) {
			callStart = Integer.parseInt(tokens[1]);
			callEnd = Integer.parseInt(tokens[2])+1;
			if (callEnd > contigSize+1) callEnd = contigSize+1;
		}

		int referenceStart = (callStart > margin)? callStart-margin:1;
		int referenceEnd = callEnd+margin;
		if (referenceEnd > contigSize+1) referenceEnd = contigSize+1;
		byte[] referenceSequence = FastaReader.readReference(referenceGenome, contig, referenceStart, referenceEnd);
		int m = (callStart > margin)? callStart-margin:1;
		for (; m < callStart && (referenceSequence[m-referenceStart] == 'N');) m++;
		int runtimeStart = m;
		int runtimeEnd = callEnd+margin;
		if (runtimeEnd > contigSize+1) runtimeEnd = contigSize+1;
		for (; runtimeEnd > callEnd && (referenceSequence[runtimeEnd-referenceStart-1] == 'N');) runtimeEnd--;
		referenceSequence = null; // free memory
		callVariants(contig, callStart, callEnd, runtimeStart, runtimeEnd, unitID, new ResourceManager(), FilenameUtils.removeExtension(outputVCF));
	}

	/**
	 * Returns false when a deep pileup should be made trivial. With no second allele it returns
	 * true. If the second allele is the lone reference base, the count is rejected when strictly
	 * between 5% and 45% of depth; any other second allele is rejected below 45%. Finally the two
	 * top alleles must cover 95% of depth. At depth 100, a reference count of 30 gives false; a
	 * non-reference count of 50 with a primary count of 40 gives 90<95, so also false.
	 */
	private boolean check(Pileup pileup, ShortRead[] reads, byte ref) {
		ExtendedPileup extendedPileup = new ExtendedPileup(pileup, reads, ref, true);
		int as1 = extendedPileup.primaryAllele();
		int as2 = extendedPileup.secondaryAllele();

		if (as2 == -1) return true;
        byte[] alleleType = extendedPileup.alleleType(as2);
        boolean flag = false;
        if ((alleleType.length == 1) && (alleleType[0] == ref)) flag = true;
        if (flag) {
        	int secondAlleleCount = extendedPileup.alleleCount(as2);
        	int depth = extendedPileup.depth();
        	if ((0.45*depth > secondAlleleCount) && (0.05*depth < secondAlleleCount)) return false;
        } else {
        	int secondAlleleCount = extendedPileup.alleleCount(as2);
        	int depth = extendedPileup.depth();
        	if (0.45*depth > secondAlleleCount) return false;
        }

		if (0.95*extendedPileup.depth() > (extendedPileup.alleleCount(as1)+extendedPileup.alleleCount(as2))) return false;

		return true;
	}

	/**
	 * Pileup index i stands for locus start+i over the read window [start, end). callStart and
	 * callEnd mark the part actually called, and the margins sit around it.
	 */
	private void callVariants(String contig, int callStart, int callEnd, int start, int end, int unitID, ResourceManager resourceManager, String outputPrefix) {
		int length = end-start;
		long t = System.currentTimeMillis();
		ReadData readData = SAMReader.read(contig, start, end, callStart, callEnd, samfile, usePairedEndReads, depthLimit, margin);

		ShortRead[] reads  = readData.reads;

		if (!silentMode) {
			System.err.println("BAM files have been read");
			System.err.println("# of related reads: "+reads.length);
		}
		byte[] referenceSequence = FastaReader.readReference(referenceGenome, contig, start, end);
		Pileup[] pileups = pileupper.pileup(start, end, reads, referenceSequence);
		System.gc();
		if (resourceManager != null) resourceManager.updateMemoryUsage();

		ExtendedPileup[] extendedPileups = new ExtendedPileup[length];
		int count = 0;

		int pseudoCount = 0;
		byte[] altBases = new byte[length]; // a run of skeptical positions is at most the range
		// Tracks a run of skeptical positions. count is how many are skeptical, pseudoCount is how
		// many bases are in altBases including reference fillers, and skip is the remaining gap
		// allowance.
		int skipLimit = 5;
		int skip = skipLimit;
		for (int i=0; i<length; i++) {
			byte reference = referenceSequence[i];
			if (!pileups[i].isTrivial) {
				int locus = i+start;
				double rate = 1.0;
				if (callStart+margin > locus) {
					rate = readData.upstreamMarginRate;
				} else if (callEnd-margin <= locus) {
					rate = readData.downstreamMarginRate;
				} else {
					int j = (locus-(callStart+margin))/SAMReader.DIVISION_SIZE;
					rate = readData.rates[j];
				}
				if (rate > 1.0) rate = 1.0;
				// Pileups with more reads than 3.7 times average depth are checked, so at depth 30
				// the cutoff is 111 reads; any that fail check become trivial.
				if (pileups[i].readIDs.length > 3.7*averageDepth) {
					if (!check(pileups[i], reads, reference)) pileups[i].isTrivial = true;
				}
			}

			// A trivial position closes the current run. Runs with more than two skeptical
			// positions are judged, and shorter ones are either extended by a filler or dropped.
			if (pileups[i].isTrivial) {
				extendedPileups[i] = new ExtendedPileup(pileups[i].readIDs, pileups[i].position);
				if (count > 2) {
					boolean flag = false;
					// The search radius for a shifted match is 6 bases if every differing position
					// is highly skeptical, and otherwise 3.
					boolean b = isHighlySkeptical(extendedPileups, reads, i-pseudoCount, pseudoCount, altBases, referenceSequence);
					int range = b?6:3;
					for (int d=-range; d<=range; d++) {
						if (d == 0) continue;
						// A match means the run's bases reproduce the reference a few bases to
						// either side.
						if (match(altBases, 0, referenceSequence, i-pseudoCount+d, pseudoCount)) {
							flag = true; break;
						}
					}
					if (flag) {
						// Highly skeptical runs have all their non-N positions made trivial; other
						// matching runs get BAQ applied using each read's position.
						if (b) {
							for (int j=0; j<pseudoCount; j++) {
								if (altBases[j] == 'N') continue;
								extendedPileups[i+j-pseudoCount].setTrivial();
							}
						} else {
							for (int j=0; j<pseudoCount; j++) {
								int k = i+j-pseudoCount;
								extendedPileups[k].applyBAQ(pileups[k].positionsInRead);
							}
						}
					}

					pseudoCount = 0;
					count = 0;
					skip = skipLimit;
				} else {
					// With skipLimit 5, up to five non-skeptical positions after a run are added
					// as reference fillers, and the sixth drops the run.
					if (skip == 0) {
						pseudoCount = 0;
						count = 0;
						skip = skipLimit;
					} else if (count > 0) {
						altBases[pseudoCount] = reference;
						pseudoCount++;
						skip--;
					}
				}
			} else {
				extendedPileups[i] = new ExtendedPileup(pileups[i], reads, reference);
				// A return of 'N' means not skeptical; any other value is the alternative base to
				// record.
				byte altBase = extendedPileups[i].isSkeptical(reference, reads);
				if (altBase == 'N') {
					if (count > 2) {
						boolean flag = false;
						boolean b = isHighlySkeptical(extendedPileups, reads, i-pseudoCount, pseudoCount, altBases, referenceSequence);
						int range = b?6:3;
						for (int d=-range; d<=range; d++) {
							if (d == 0) continue;
							if (match(altBases, 0, referenceSequence, i-pseudoCount+d, pseudoCount)) {
								flag = true; break;
							}
						}
						if (flag) {
							if (b) {
								for (int j=0; j<pseudoCount; j++) {
									if (altBases[j] == 'N') continue;
									extendedPileups[i+j-pseudoCount].setTrivial();
								}
							} else {
								for (int j=0; j<pseudoCount; j++) {
									int k = i+j-pseudoCount;
									extendedPileups[i+j-pseudoCount].applyBAQ(pileups[k].positionsInRead);
								}
							}
						}

						pseudoCount = 0;
						count = 0;
						skip = skipLimit;
					} else {
						if (skip == 0) {
							pseudoCount = 0;
							count = 0;
							skip = skipLimit;
						} else if (count > 0) {
							altBases[pseudoCount] = reference;
							pseudoCount++;
							skip--;
						}
					}

				} else {
					// A skeptical position appends its alternative base and restores the full gap
					// allowance.
					altBases[pseudoCount] = altBase;
					pseudoCount++;
					count++;
					skip = skipLimit;
				}
			}
		}
		if (resourceManager != null) resourceManager.updateMemoryUsage();

		try {
			// The haplotyper writes this unit's VCF, then readAnalysis2 writes the matching .unt
			// file that the merge step reads.
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputPrefix+"_"+unitID+".vcf"));
			HaplotyperApplication haplotyper = new HaplotyperApplication();
			haplotyper.setSilentMode();
			haplotyper.analysis(contig, start, end, callStart, callEnd, extendedPileups, reads, averageDepth, iterations, referenceSequence, useIlluminaCorrection, debugOn, bw, resourceManager, referencePrior, variantCallThreshold);
			bw.close();

			if (resourceManager != null) {
				// Adds the haplotyper's per-stage times into the shared resource manager, slot by
				// slot.
				for (int i=0; i<resourceManager.elapsedTimes().length; i++) {
					resourceManager.elapsedTimes()[i] += haplotyper.elapsedTime(i);
				}
			}

			haplotyper.readAnalysis2(outputPrefix+"_"+unitID+".unt", unitID, start, end, callStart, callEnd, reads, margin);
			if (resourceManager != null) resourceManager.updateMemoryUsage();
		} catch (FileNotFoundException ex) {
			System.err.println("Cannot find file "+outputPrefix+"_"+unitID+".vcf");
			System.exit(-1);
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			System.exit(-1);
		}
		System.gc();
		t = System.currentTimeMillis()-t;
		if (resourceManager != null) resourceManager.addElapsedTime(t);
	}

	/**
	 * Only positions whose run base differs from the reference are tested, so fillers are ignored;
	 * an empty run returns true. id is the array index of the run's first base.
	 */
	private boolean isHighlySkeptical(ExtendedPileup[] pileupData, ShortRead[] shortReads, int id, int pseudoCount, byte[] altBases, byte[] reference) {
		boolean isHighlySkeptical = true;
		for (int i=0, j=id; i<pseudoCount; i++,j++) {
			if (altBases[i] != reference[j]) {
				boolean result = pileupData[j].isHighlySkeptical(altBases[i], shortReads);
				if (!result) isHighlySkeptical = false;
			}
		}
		return isHighlySkeptical;
	}

	/**
	 * Returns false when either slice would fall outside its array. For example, comparing 3 bases
	 * against b at j=-1 is false straight away.
	 */
	private boolean match(byte[] a, int i, byte[] b, int j, int length) {
		if (i < 0) return false;
		if (j < 0) return false;
		if (((i+length) > a.length) || ((j+length) > b.length)) return false;
		for (int k=0; k<length; k++) {
			if (a[k+i] != b[k+j]) {
				return false;
			}
		}

		return true;
	}


/**
 * When set, callVariants does not print read counts; execute sets it before its first range.
 */
private boolean silentMode = false;
	public void setSilentMode() {
		silentMode = true;
	}
}
