/*
 * Tests three engine generations and an older Haplotyper application on a simulated 30x sample cut
 * into two units, and tests the tools that merge unit outputs. callUnits runs once before all
 * tests. For each unit it reads the reference and the reads with a 1000-base margin, rebuilds the
 * pileups for each generation, and has each generation write a VCF and unit files into the shared
 * temporary folder. Most tests only read those files back. The names built with path are the link
 * between setup and tests (generation_u.vcf, generation_u.unt, result_u.txt, unit_u.txt), so a
 * name changed on one side breaks the other.
 */
package org.BeltaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.Console.SimulatedSample;
import org.Cyvolor.HaplotypeUnitMerge;
import org.Selvador.ExtendedPileup;
import org.Selvador.Pileup;
import org.Selvador.ShortRead;
import org.Utils.Pileupper;
import org.Utils.ResourceManager;
import org.Zalratec.FastaReader;
import org.Zalratec.SAMReader;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The earlier engine generations, each called on two adjacent units of a simulated sample, and their merge tools. */
public class GenerationsTest {
	/**
	 * One folder serves the whole class: it is created before callUnits and removed after the last
	 * test, so files written in setup are visible to every test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Half-open call ranges: unit 1 calls positions 1 to 15000 and unit 2 calls 15001 to 30000,
	 * which is why assertCalls is given the end minus 1.
	 */
	private static final int[][] UNITS = {{1, 15001}, {15001, 30001}};
	/**
	 * The strings both select the class in the if chain of callUnits and prefix each generation's
	 * output files.
	 */
	private static final String[] GENERATIONS = {"HapMonster", "HapMonster2", "HapMonster4"};
	private static SimulatedSample sample;

	@BeforeClass
	public static void callUnits() throws IOException {
		sample = new SimulatedSample(folder.getRoot(), 30);
		for (int u = 1; u <= 2; u++) {
			int callStart = UNITS[u - 1][0], callEnd = UNITS[u - 1][1];
			// The region read is the call range widened by 1000 on each side and clamped at 1:
			// positions 1 to 16001 for unit 1 and 14001 to 31001 for unit 2.
			int start = Math.max(1, callStart - 1000), end = callEnd + 1000;
			byte[] reference = FastaReader.readReference(sample.reference.getPath(), "chr1", start, end);
			for (String generation : GENERATIONS) {
				// Reads and pileups are rebuilt for each generation, so no call is given reads
				// that an earlier pileup has already cleaned.
				ShortRead[] reads = reads(start, end, callStart, callEnd);
				ExtendedPileup[] pileups = pileups(start, end, reads, reference);
				BufferedWriter writer = new BufferedWriter(new FileWriter(path(generation + "_" + u + ".vcf")));
				String unit = path(generation + "_" + u + ".unt");
				if (generation.equals("HapMonster")) {
					org.BeltaLin.HapMonster.HaplotyperApplication haplotyper = new org.BeltaLin.HapMonster.HaplotyperApplication();
					// Every generation gets the same arguments; the two unit analyses are given
					// the .unt path and the same path with 2 appended.
					haplotyper.analysis("chr1", start, end, callStart, callEnd, pileups, reads, 30, 20, reference, false, false, writer, new ResourceManager(), 0.135, 10.0);
					haplotyper.readAnalysis(unit, u, start, end, callStart, callEnd, reads, 1000);
					haplotyper.readAnalysis2(unit + "2", u, start, end, callStart, callEnd, reads, 1000);
				} else if (generation.equals("HapMonster2")) {
					org.BeltaLin.HapMonster2.HaplotyperApplication haplotyper = new org.BeltaLin.HapMonster2.HaplotyperApplication();
					haplotyper.analysis("chr1", start, end, callStart, callEnd, pileups, reads, 30, 20, reference, false, false, writer, new ResourceManager(), 0.135, 10.0);
					haplotyper.readAnalysis(unit, u, start, end, callStart, callEnd, reads, 1000);
					haplotyper.readAnalysis2(unit + "2", u, start, end, callStart, callEnd, reads, 1000);
				} else {
					org.BeltaLin.HapMonster4.HaplotyperApplication haplotyper = new org.BeltaLin.HapMonster4.HaplotyperApplication();
					haplotyper.analysis("chr1", start, end, callStart, callEnd, pileups, reads, 30, 20, reference, false, false, writer, new ResourceManager(), 0.135, 10.0);
					haplotyper.readAnalysis(unit, u, start, end, callStart, callEnd, reads, 1000);
					haplotyper.readAnalysis2(unit + "2", u, start, end, callStart, callEnd, reads, 1000);
				}
				// Closing flushes the buffered writer, so the tests read the whole VCF.
				writer.close();
			}
			ShortRead[] reads = reads(start, end, callStart, callEnd);
			// The older Haplotyper takes no resource manager or thresholds, prints its records to
			// result_u.txt through a stream, and its unit analysis writes unit_u.txt.
			org.BeltaLin.Haplotyper.HaplotyperApplication haplotyper = new org.BeltaLin.Haplotyper.HaplotyperApplication();
			PrintStream stream = new PrintStream(new FileOutputStream(path("result_" + u + ".txt")));
			haplotyper.analysis("chr1", start, end, callStart, callEnd, pileups(start, end, reads, reference), reads, 30, 20, reference, false, false, stream);
			stream.close();
			haplotyper.readAnalysis(path("unit_" + u + ".txt"), u, start, end, callStart, callEnd, reads);
		}
	}

	// the unit's reads and pileups, as BeltaLin.callVariants builds them (the pileup cleans the reads)
	private static ShortRead[] reads(int start, int end, int callStart, int callEnd) {
		// Only the reads field of the SAMReader result is used; the region, the call range and the
		// other arguments are passed through unchanged.
		return SAMReader.read("chr1", start, end, callStart, callEnd, sample.bam.getPath(), true, 200, 1000).reads;
	}

	private static ExtendedPileup[] pileups(int start, int end, ShortRead[] reads, byte[] reference) {
		Pileup[] pileups = new Pileupper().pileup(start, end, reads, reference);
		// One ExtendedPileup per position from start to end - 1, with index i for position start +
		// i, so the Pileupper must return at least end - start pileups.
		ExtendedPileup[] extendedPileups = new ExtendedPileup[end - start];
		for (int i = 0; i < extendedPileups.length; i++) {
			// Trivial pileups keep only their read IDs and position; the others are built from the
			// reads and the reference base at the same index.
			extendedPileups[i] = pileups[i].isTrivial ? new ExtendedPileup(pileups[i].readIDs, pileups[i].position)
					: new ExtendedPileup(pileups[i], reads, reference[i]);
		}
		return extendedPileups;
	}

	private static String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	@Test
	public void eachPileupScoresItsAllelesByItsOwnReads() {
		byte[] reference = FastaReader.readReference(sample.reference.getPath(), "chr1", 1, 3001);
		int checked = 0;
		// every pileup is scored after the later ones are built
		for (ExtendedPileup pileup : pileups(1, 3001, reads(1, 3001, 1, 2001), reference)) {
			if (pileup.isTrivial()) continue;
			for (int i = 0; i < pileup.numAlleleTypes(); i++) {
				// Deletions and alleles without reads are skipped; for the rest the score must be
				// the mean of the first base-quality Phred score of each read the allele points
				// to, so reads all of quality 30 give 30.
				if (pileup.alleleType(i).length == 0 || pileup.alleleCount(i) == 0) continue;
				double score = 0;
				for (int d : pileup.allelePointers(i)) score += pileup.baseQualityPhredScores(d)[0];
				assertEquals(score / pileup.alleleCount(i), pileup.alleleScore(i), 1e-9);
				checked++;
			}
		}
		// Requiring more than 10 checked alleles keeps the test from passing on a region that has
		// no variant alleles.
		assertTrue(checked > 10);
	}

	@Test
	public void logCallersTellTheZygosityOfEachVariant() {
		int start = 1, end = 8001;
		byte[] reference = FastaReader.readReference(sample.reference.getPath(), "chr1", start, end);
		ShortRead[] reads = reads(start, end, start, end), reads4 = reads(start, end, start, end);
		ExtendedPileup[] pileups = pileups(start, end, reads, reference), pileups4 = pileups(start, end, reads4, reference);
		org.BeltaLin.HapMonster.FastDataController data = new org.BeltaLin.HapMonster.FastDataController(start, end, pileups, reads, 30);
		org.BeltaLin.HapMonster4.FastDataController data4 = new org.BeltaLin.HapMonster4.FastDataController(start, end, pileups4, reads4, 30);
		int homozygous = 0;
		for (String[] v : sample.variants) {
			// Index i is position minus start, so position 1 is index 0; variants are sorted, so
			// the loop stops at the first variant past position 8000.
			int i = Integer.parseInt(v[0]) - start;
			if (i >= pileups.length) break;
			org.BeltaLin.HapMonster.HaplotypeCallerLog caller = new org.BeltaLin.HapMonster.HaplotypeCallerLog(i, 30, 2);
			caller.initialize(pileups[i], reference[i]);
			caller.setHaplotypeSelector(data);
			caller.beliefPropagation(20, 1);
			org.BeltaLin.HapMonster4.HaplotypeCallerLog caller4 = new org.BeltaLin.HapMonster4.HaplotypeCallerLog(i, 30, 2);
			caller4.initialize(pileups4[i], reference[i]);
			caller4.setHaplotypeSelector(data4);
			caller4.beliefPropagation(20, 1);
			boolean heterozygous = !v[2].equals(v[3]);
			// A call counts as heterozygous when its zygosity exceeds 0.5, and both generations
			// must agree with the truth; the position is the failure message.
			assertEquals(v[0], heterozygous, caller.getZygosity() > 0.5);
			assertEquals(v[0], heterozygous, caller4.getZygosity() > 0.5);
			if (!heterozygous) homozygous++;
		}
		// More than one homozygous variant must be checked, so that both outcomes are tested.
		assertTrue(homozygous > 1);
	}

	@Test
	public void eachGenerationCallsItsUnitsAndWritesTheirUnitFiles() throws IOException {
		for (String generation : GENERATIONS) {
			for (int u = 1; u <= 2; u++) {
				sample.assertCalls(new File(path(generation + "_" + u + ".vcf")), UNITS[u - 1][0], UNITS[u - 1][1] - 1);
				List<String> unit = Files.readAllLines(new File(path(generation + "_" + u + ".unt")).toPath());
				int margin = 1000;
				// The fourth line of a .unt file must hold the margins around both unit ends: 1,
				// 1001, 14001, 16001 for unit 1 and 14001, 16001, 29001, 31001 for unit 2.
				assertEquals(generation, Math.max(1, UNITS[u - 1][0] - margin) + "\t" + (UNITS[u - 1][0] + margin) + "\t"
						+ (UNITS[u - 1][1] - margin) + "\t" + (UNITS[u - 1][1] + margin), unit.get(3));
			}
		}
		// the first generation writes a record for each of its calls, with the genotype of the variant, and misses few
		Map<String, String[]> variants = new HashMap<String, String[]>();
		for (String[] v : sample.variants) variants.put(v[0], v);
		for (int u = 1; u <= 2; u++) {
			List<String[]> records = SimulatedSample.records(new File(path("result_" + u + ".txt")));
			int expected = 0;
			for (String[] v : sample.variants) if (Integer.parseInt(v[0]) >= UNITS[u - 1][0] && Integer.parseInt(v[0]) < UNITS[u - 1][1]) expected++;
			// At least 95% of the unit's variants need a record: with 40 expected, 38 records pass
			// and 37 fail.
			assertTrue(records.size() + " of " + expected, records.size() >= 0.95 * expected);
			for (String[] record : records) {
				String[] v = variants.get(record[1]), call = SimulatedSample.genotype(record);
				// Each record must sit at a known variant position with the true alleles in either
				// order, because phase is not checked here.
				assertTrue(record[1], v != null && (call[0].equals(v[2]) && call[1].equals(v[3]) || call[0].equals(v[3]) && call[1].equals(v[2])));
				assertEquals("GT:BL:PI", record[8]);
			}
			// The fifth line of the older unit file must have four tab-separated fields.
			assertEquals(4, Files.readAllLines(new File(path("unit_" + u + ".txt")).toPath()).get(4).split("\t").length);
		}
	}

	@Test
	public void unitMergeJoinsTheUnitsWithReadsInNoBlock() throws IOException {
		// The right unit must have at least one read in no block, which is the case this test
		// covers.
		assertTrue(Files.readAllLines(new File(path("HapMonster2_2.unt")).toPath()).get(1).contains("-1"));
		// The merge gets a path prefix to which unit numbers are appended, the number of units,
		// and the output VCF.
		HaplotypeUnitMerge.main(new String[]{path("HapMonster2_"), "2", path("merged.vcf")});
		sample.assertCalls(new File(path("merged.vcf")), 1, 30000);
		List<String[]> merged = SimulatedSample.records(new File(path("merged.vcf")));
		List<String[]> units = SimulatedSample.records(new File(path("HapMonster2_1.vcf")));
		int first = units.size();
		units.addAll(SimulatedSample.records(new File(path("HapMonster2_2.vcf"))));
		// The merge keeps every record of both units in unit order, so merged record i matches
		// record i of the concatenated units.
		assertEquals(units.size(), merged.size());
		// a block of the second unit that shares reads with a block of the first takes its ID; the others get new ones
		String[] left = Files.readAllLines(new File(path("HapMonster2_1.unt")).toPath()).get(2).split("\t");
		String[] right = Files.readAllLines(new File(path("HapMonster2_2.unt")).toPath()).get(1).split("\t");
		Map<String, String> links = new HashMap<String, String>(), ids = new HashMap<String, String>();
		// The third line of the left file and the second line of the right file are aligned by
		// read column; a right block that is not -1 links to the left block in the same column.
		for (int r = 0; r < right.length; r++) if (!right[r].equals("-1")) links.put(right[r], left[r]);
		Set<String> used = new HashSet<String>();
		int joined = 0;
		for (int i = 0; i < merged.size(); i++) {
			String block = SimulatedSample.genotype(units.get(i))[2], id = SimulatedSample.genotype(merged.get(i))[2];
			// Records of the first unit and unblocked records keep their block ID unchanged.
			if (i < first || block.equals("-1")) {
				assertEquals(block, id);
				used.add(id);
			} else if (links.containsKey(block)) {
				assertEquals(units.get(i)[1], links.get(block), id);
				joined++;
			} else {
				// used.add returns false for an ID already taken, so the first record of an
				// unlinked block fails if its new ID repeats an earlier one; later records of that
				// block must reuse the same ID.
				if (!ids.containsKey(block)) assertTrue(id, used.add(id));
				ids.put(block, id);
				assertEquals(ids.get(block), id);
			}
		}
		// At least one block must have been joined across the boundary.
		assertTrue(joined > 0);
	}

	@Test
	public void unitMergeKeepsApartBlocksThatNoReadLinks() throws IOException {
		// one read is in a block on the left of the boundary only, the other on the right only
		String header = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS\n", format = "\t.\tA\tC\t50\tPASS\t.\tGT:BL:PI\t0|1:0:.,.";
		// In unit 1, read column 0 is in block 0 and column 1 in none; unit 2 reverses this. No
		// read links the two blocks, so the second unit's block 0 must come out as 1 rather than
		// joining block 0.
		Files.write(new File(path("single_1.unt")).toPath(), "1\n\n0\t-1\n1\t1001\t14001\t16001\n".getBytes());
		Files.write(new File(path("single_2.unt")).toPath(), "1\n-1\t0\n\n14001\t16001\t29001\t31001\n".getBytes());
		Files.write(new File(path("single_1.vcf")).toPath(), (header + "chr1\t100" + format).getBytes());
		Files.write(new File(path("single_2.vcf")).toPath(), (header + "chr1\t20000" + format).getBytes());
		HaplotypeUnitMerge.main(new String[]{path("single_"), "2", path("single.vcf")});
		List<String[]> merged = SimulatedSample.records(new File(path("single.vcf")));
		assertEquals("0", SimulatedSample.genotype(merged.get(0))[2]);
		assertEquals("1", SimulatedSample.genotype(merged.get(1))[2]);
	}

	@Test
	public void haplotyperUnitMergeWritesTheRecordsOfBothUnits() throws IOException {
		// The older merge takes the folder, the unit count and the sample name, and writes
		// result.vcf with that sample in the header.
		org.BeltaLin.Haplotyper.HaplotypeUnitMerge.main(new String[]{folder.getRoot().getPath(), "2", SimulatedSample.SAMPLE});
		List<String> lines = Files.readAllLines(new File(path("result.vcf")).toPath());
		assertTrue(lines.contains("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + SimulatedSample.SAMPLE));
		List<String[]> records = SimulatedSample.records(new File(path("result.vcf")));
		List<String[]> units = SimulatedSample.records(new File(path("result_1.txt")));
		units.addAll(SimulatedSample.records(new File(path("result_2.txt"))));
		assertEquals(units.size(), records.size());
		for (int i = 0; i < records.size(); i++) {
			// Records keep their order, position and ALT through the merge.
			assertEquals(units.get(i)[1], records.get(i)[1]);
			assertEquals(units.get(i)[4], records.get(i)[4]);
		}
	}
}
