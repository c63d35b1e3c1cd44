/*
 * Builds a simulated sample in a fixed order from one Random seeded 7: reference bases and
 * variants first, then the FASTA with its index and dictionary, the truth table, and last the BAM.
 * Because the reads draw from the same Random after the variants, every run produces identical
 * files. Tests read the public files and variants and use records, genotype and assertCalls to
 * check VCF output against the truth. Positions are 1-based throughout: ref and both allele copies
 * are indexed by position, and index 0 is unused.
 */
package org.Console;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Test input: a diploid sample on a random reference chr1, written from a fixed seed as ref.fa (with .fai and .dict),
 * sample.bam (paired-end reads of 100 bases, sorted and indexed, read group of sample NA00001) and k.tsv (the true
 * heterozygous genotypes). Heterozygous SNPs every 150 to 450 bases, each eighth one homozygous, and a heterozygous
 * deletion of 3 bases at DELETION.
 */
public class SimulatedSample {
	/**
	 * Read-group sample name, which the tests expect as the VCF sample column.
	 */
	public static final String SAMPLE = "NA00001";
	public static final int LENGTH = 40000;
	public static final int DELETION = 12000;
	/**
	 * The reference is drawn from these four bases; indexOf maps a base back to its index.
	 */
	private static final byte[] BASES = {'A', 'C', 'G', 'T'};

	public final File reference, bam, truth;
	/** each variant: position, reference base, the allele of copy 0 and of copy 1 ("<DEL>" for a deleted base) */
	public final List<String[]> variants = new ArrayList<String[]>();

	public SimulatedSample(File dir, int depth) throws IOException {
		Random random = new Random(7);
		// LENGTH + 1 entries, so position p is index p.
		byte[] ref = new byte[LENGTH + 1];
		for (int i = 1; i <= LENGTH; i++) ref[i] = BASES[random.nextInt(4)];
		byte[][] alleles = new byte[2][];
		alleles[0] = ref.clone();
		// Each copy starts as its own clone of the reference, so a variant on one copy leaves the
		// other unchanged.
		alleles[1] = ref.clone();
		int count = 0;
		// Sites start at 150 and step by 150 to 449 bases while below LENGTH - 150; sites within
		// 59 bases of DELETION are skipped, though the step is still drawn.
		for (int p = 150; p < LENGTH - 150; p += 150 + random.nextInt(300)) {
			if (Math.abs(p - DELETION) < 60) continue;
			// Adding 1 to 3 to the base index modulo 4 always gives a base other than the
			// reference: G (index 2) with a draw of 2 gives 5 % 4 = 1, which is C.
			byte alt = BASES[(indexOf(ref[p]) + 1 + random.nextInt(3)) % 4];
			// count rises only for kept sites, so every eighth kept site (the 8th, the 16th, and
			// so on) gets the alternative base on both copies.
			boolean homozygous = ++count % 8 == 0;
			int copy = random.nextInt(2);
			alleles[copy][p] = alt;
			if (homozygous) alleles[1 - copy][p] = alt;
			variants.add(new String[]{"" + p, "" + (char) ref[p], "" + (char) alleles[0][p], "" + (char) alleles[1][p]});
		}
		for (int p = DELETION; p < DELETION + 3; p++) {
			// Zero marks a base deleted from copy 1; the position lists skip it, so a read of copy
			// 1 across it spans a gap.
			alleles[1][p] = 0;
			variants.add(new String[]{"" + p, "" + (char) ref[p], "" + (char) ref[p], "<DEL>"});
		}
		// Sorting places the deletion sites among the SNPs by position; tests rely on this when
		// they stop at the first position past a range.
		variants.sort((a, b) -> Integer.parseInt(a[0]) - Integer.parseInt(b[0]));

		reference = new File(dir, "ref.fa");
		PrintWriter fasta = new PrintWriter(new FileWriter(reference));
		fasta.print(">chr1\n");
		// Sixty bases per line; the last line starts at 39961 and holds the remaining 40000 + 1 -
		// 39961 = 40 bases.
		for (int i = 1; i <= LENGTH; i += 60) fasta.print(new String(ref, i, Math.min(60, LENGTH + 1 - i)) + "\n");
		fasta.close();
		// FASTA index fields: name, length, the byte offset 6 of the first base after ">chr1\n",
		// 60 bases per line and 61 bytes per line.
		write(new File(dir, "ref.fa.fai"), "chr1\t" + LENGTH + "\t6\t60\t61\n");
		write(new File(dir, "ref.dict"), "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:chr1\tLN:" + LENGTH + "\n");

		truth = new File(dir, "k.tsv");
		PrintWriter k = new PrintWriter(new FileWriter(truth));
		k.println("#position\tcopy 1\tcopy 2");
		// Homozygous sites are left out of the truth table.
		for (String[] v : variants) if (v[2].compareTo(v[3]) != 0) k.println(v[0] + "\t" + v[2] + "\t" + v[3]);
		k.close();

		SAMFileHeader header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		header.addSequence(new SAMSequenceRecord("chr1", LENGTH));
		SAMReadGroupRecord readGroup = new SAMReadGroupRecord("rg1");
		readGroup.setSample(SAMPLE);
		header.addReadGroup(readGroup);
		bam = new File(dir, "sample.bam");
		// The header declares coordinate order; presorted false lets the writer sort the records,
		// and setCreateIndex also writes a BAM index.
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
		int[][] positions = new int[2][];
		for (int c = 0; c < 2; c++) {
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 1; i <= LENGTH; i++) if (alleles[c][i] != 0) list.add(i);
			// For each copy, the positions it still holds, in order; a read takes 100 consecutive
			// entries, so a read over the deletion covers 103 reference positions.
			positions[c] = list.stream().mapToInt(Integer::intValue).toArray();
		}
		// Each pair yields 200 read bases, so this gives the requested mean depth: 30 * 40000 /
		// 200 = 6000 pairs.
		for (int pair = 0; pair < depth * LENGTH / 200; pair++) {
			int c = random.nextInt(2);
			int fragment = 250 + random.nextInt(150);
			// start indexes the copy's position list and is bounded so that both mates fit; the
			// right mate begins fragment - 100 entries later and ends at entry start + fragment -
			// 1.
			int start = random.nextInt(positions[c].length - fragment);
			boolean forwardFirst = random.nextBoolean();
			SAMRecord left = read(header, "r" + pair, alleles[c], positions[c], start, random, false, forwardFirst);
			// The left mate is on the forward strand and the right on the reverse; forwardFirst
			// only decides which of them is first of the pair.
			SAMRecord right = read(header, "r" + pair, alleles[c], positions[c], start + fragment - 100, random, true, !forwardFirst);
			// Each mate stores the other's start, strand and insert size, so the call is made in
			// both directions.
			mate(left, right);
			mate(right, left);
			writer.addAlignment(left);
			writer.addAlignment(right);
		}
		writer.close();
	}

	/** the data lines of a VCF, split into columns */
	public static List<String[]> records(File vcf) throws IOException {
		List<String[]> records = new ArrayList<String[]>();
		for (String line : Files.readAllLines(vcf.toPath())) {
			if (!line.isEmpty() && !line.startsWith("#")) records.add(line.split("\t"));
		}
		return records;
	}

	/** the alleles of a record in GT order, then its block */
	public static String[] genotype(String[] record) {
		// REF and the comma-separated ALT form one list that the GT numbers index, as in a VCF.
		String[] alleles = (record[3] + "," + record[4]).split(",");
		String[] sample = record[9].split(":");
		String[] gt = sample[0].split("[/|]");
		return new String[]{alleles[Integer.parseInt(gt[0])], alleles[Integer.parseInt(gt[1])], sample[1]};
	}

	/**
	 * Asserts that the VCF holds each variant in [from, to] once, with its genotype, and nothing else, and that the
	 * calls of a block are all in the phase of the truth or all in the other.
	 */
	public void assertCalls(File vcf, int from, int to) throws IOException {
		Map<Integer, String[]> calls = new HashMap<Integer, String[]>();
		for (String[] record : records(vcf)) {
			// put returns the earlier genotype for a repeated position, so a second record at the
			// same position fails.
			assertNull("called twice: " + record[1], calls.put(Integer.parseInt(record[1]), genotype(record)));
		}
		Map<String, Boolean> phases = new HashMap<String, Boolean>();
		int expected = 0;
		for (String[] v : variants) {
			int p = Integer.parseInt(v[0]);
			if (p < from || p > to) continue;
			expected++;
			String[] call = calls.get(p);
			assertNotNull("not called: " + p, call);
			boolean same = call[0].equals(v[2]) && call[1].equals(v[3]);
			assertTrue("genotype at " + p, same || (call[0].equals(v[3]) && call[1].equals(v[2])));
			// Phase is checked only for heterozygous sites inside a block: the first call of a
			// block records whether it matches copy 0 and copy 1 in order, and every later call of
			// that block must agree.
			if (!v[2].equals(v[3]) && !call[2].equals("-1")) {
				Boolean phase = phases.put(call[2], same);
				assertTrue("switch in block " + call[2] + " at " + p, phase == null || phase == same);
			}
		}
		// Every expected position was found, so equal counts mean the VCF holds no extra record.
		assertEquals(expected, calls.size());
	}

	private static SAMRecord read(SAMFileHeader header, String name, byte[] copy, int[] positions, int start, Random random,
			boolean negative, boolean first) {
		byte[] bases = new byte[100];
		List<CigarElement> cigar = new ArrayList<CigarElement>();
		int matches = 0;
		for (int i = 0; i < 100; i++) {
			int p = positions[start + i];
			// A jump in positions marks a deleted stretch: the matches so far close an M element
			// and a D element spans the gap, so 11999 followed by 12003 gives a D of 3.
			if (i > 0 && p > positions[start + i - 1] + 1) {
				cigar.add(new CigarElement(matches, CigarOperator.M));
				cigar.add(new CigarElement(p - positions[start + i - 1] - 1, CigarOperator.D));
				matches = 0;
			}
			matches++;
			// About 0.2% of bases are replaced with a random base, which may equal the true one.
			bases[i] = random.nextDouble() < 0.002 ? BASES[random.nextInt(4)] : copy[p];
		}
		cigar.add(new CigarElement(matches, CigarOperator.M));
		SAMRecord record = new SAMRecord(header);
		record.setReadName(name);
		record.setReferenceName("chr1");
		record.setAlignmentStart(positions[start]);
		record.setCigar(new Cigar(cigar));
		record.setReadBases(bases);
		byte[] qualities = new byte[100];
		Arrays.fill(qualities, (byte) 30);
		record.setBaseQualities(qualities);
		record.setMappingQuality(60);
		record.setReadPairedFlag(true);
		record.setProperPairFlag(true);
		record.setReadNegativeStrandFlag(negative);
		record.setFirstOfPairFlag(first);
		record.setSecondOfPairFlag(!first);
		record.setAttribute("RG", "rg1");
		return record;
	}

	private static void mate(SAMRecord record, SAMRecord mate) {
		record.setMateReferenceName("chr1");
		record.setMateAlignmentStart(mate.getAlignmentStart());
		record.setMateNegativeStrandFlag(mate.getReadNegativeStrandFlag());
		// The insert size runs from the leftmost start to the rightmost end of the two mates and
		// is negative on the reverse-strand mate.
		int size = Math.max(record.getAlignmentEnd(), mate.getAlignmentEnd()) - Math.min(record.getAlignmentStart(), mate.getAlignmentStart()) + 1;
		record.setInferredInsertSize(record.getReadNegativeStrandFlag() ? -size : size);
	}

	private static int indexOf(byte base) {
		for (int i = 0; i < 4; i++) if (BASES[i] == base) return i;
		// -1 for a base outside the four; the constructor only passes reference bases, which are
		// always drawn from them.
		return -1;
	}

	private static void write(File file, String text) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
