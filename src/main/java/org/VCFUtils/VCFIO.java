/*
 * Writes one VCF record per diploid call and reads genotype records back from VCF and
 * tab-separated truth files. printVCFEntry builds the allele list from the reference base and the
 * two called alleles, writing an empty allele as the deletion symbol, and emits one line whose GT
 * indexes that list. readVCF and readK both go through readLines, which drops empty and '#' lines.
 * They build each Genotype with genotype and return the array ordered by position through sorted.
 * bases maps the deletion symbol back to the empty array, so a deletion that was written reads
 * back as the same empty allele.
 */
package org.VCFUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.Selvador.Genotype;
import org.Utils.Utils;

public class VCFIO {
	/**
	 * Symbolic allele for a deleted base: printVCFEntry writes it for an empty allele and bases
	 * turns it back into the empty array.
	 */
	public static final String DELETION = "<DEL>";

	/** one VCF record: QUAL the LOD score, GT joined by the separator, BL the block ID, PI the phasing information */
	public static void printVCFEntry(BufferedWriter bufferedWriter, String contig, int position, byte reference, byte[] allele1,
			byte[] allele2, double lod, int blockID, char separator, String phasingInformation) throws IOException {
		// Index 0 is always the reference base, so GT 0 means the reference allele and ALT lists
		// the other entries in the order first seen.
		List<String> alleles = new ArrayList<String>();
		alleles.add(String.valueOf((char) reference));
		int[] gt = new int[2];
		byte[][] bases = {allele1, allele2};
		for (int i = 0; i < 2; i++) {
			// An allele is added only if it is not already listed, so equal alleles share one
			// index; with reference A, alleles A and C give the list [A, C] and GT 0 and 1, while
			// alleles C and C give [A, C] and GT 1 and 1.
			String allele = (bases[i].length == 0) ? DELETION : new String(bases[i]);
			if (!alleles.contains(allele)) alleles.add(allele);
			gt[i] = alleles.indexOf(allele);
		}
		// When both alleles equal the reference, no alternative remains and ALT is written as '.'.
		String alt = (alleles.size() == 1) ? "." : String.join(",", alleles.subList(1, alleles.size()));
		// Locale.ROOT keeps the decimal separator a dot whatever the default locale, so a LOD of
		// 3.14159 is written as 3.14.
		bufferedWriter.write(contig + "\t" + position + "\t.\t" + alleles.get(0) + "\t" + alt + "\t" + String.format(Locale.ROOT, "%.2f", lod)
				+ "\tPASS\t.\tGT:BL:PI\t" + gt[0] + separator + gt[1] + ":" + blockID + ":" + phasingInformation);
		bufferedWriter.newLine();
	}

	/** heterozygous records of a VCF with QUAL at least the threshold, their blocks from BL if useBlock (else 0) */
	public static Genotype[] readVCF(String file, double threshold, boolean useBlock) {
		List<Genotype> genotypes = new ArrayList<Genotype>();
		for (String line : readLines(file)) {
			VCFRecord record = new VCFRecord(line);
			// GT is split on either '/' or '|', so phased and unphased genotypes read alike; a
			// non-numeric allele such as '.' makes parseInt throw NumberFormatException.
			String[] gt = record.getSampleData(0, record.getFormatTypeNumber("GT")).split("[/|]");
			int allele1 = Integer.parseInt(gt[0]);
			int allele2 = Integer.parseInt(gt[1]);
			// Homozygous records and records with QUAL below the threshold are skipped; for
			// example 1|1, or QUAL 9.5 against a threshold of 10.
			if (allele1 == allele2 || Double.parseDouble(record.getQual()) < threshold) continue;
			int blockID = useBlock ? Integer.parseInt(record.getSampleData(0, record.getFormatTypeNumber("BL"))) : 0;
			// With useBlock, a record with a negative BL such as -1 is dropped; without it every
			// block is 0, so nothing is dropped here.
			if (blockID < 0) continue;
			// Joining REF and ALT into one list lets the GT numbers index it directly: REF A, ALT
			// C,<DEL> and GT 0|2 give the alleles A and <DEL>.
			String[] alleles = (record.reference() + "," + String.join(",", record.alternativeAlleles())).split(",");
			genotypes.add(genotype(record.position(), alleles[allele1], alleles[allele2], blockID));
		}
		return sorted(genotypes);
	}

	/** true heterozygous genotypes: position, allele of the first copy, allele of the second, tab-separated */
	public static Genotype[] readK(String file) {
		List<Genotype> genotypes = new ArrayList<Genotype>();
		for (String line : readLines(file)) {
			// Each data line needs at least three tab-separated fields with an integer first; the
			// block ID is always 0.
			String[] tokens = line.split("\t");
			genotypes.add(genotype(Integer.parseInt(tokens[0]), tokens[1], tokens[2], 0));
		}
		return sorted(genotypes);
	}

	private static Genotype genotype(int position, String allele1, String allele2, int blockID) {
		Genotype genotype = new Genotype();
		genotype.setAllele(0, 1, bases(allele1), bases(allele2));
		genotype.setPosition(position);
		genotype.setBlockID(blockID);
		return genotype;
	}

	private static byte[] bases(String allele) {
		// Only the exact string <DEL> becomes the empty array; any other allele is converted with
		// the platform default charset.
		return (allele.compareTo(DELETION) == 0) ? Utils.BYTE_D_ARRAY : allele.getBytes();
	}

	private static Genotype[] sorted(List<Genotype> genotypes) {
		Genotype[] array = genotypes.toArray(new Genotype[0]);
		// The result is ordered by position whatever the file order; the object sort is stable, so
		// records at one position keep their file order.
		Arrays.sort(array, Comparator.comparingInt(Genotype::getPosition));
		return array;
	}

	// the lines of a file that are neither empty nor begin with '#'
	private static List<String> readLines(String file) {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (!line.isEmpty() && !line.startsWith("#")) lines.add(line);
			}
			bufferedReader.close();
		} catch (IOException e) {
			// A read error prints its message and ends the JVM with status -1 instead of returning
			// a partial list.
			System.err.println(e.getMessage());
			System.exit(-1);
		}
		return lines;
	}
}
