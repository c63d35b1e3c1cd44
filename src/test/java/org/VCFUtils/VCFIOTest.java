/*
 * Writes VCF records with VCFIO.printVCFEntry and reads them back through readVCF with two
 * thresholds and flag settings, and reads a position table through readK. Genotypes are compared
 * as position, both alleles and block ID, with an empty allele standing for a deletion.
 */
package org.VCFUtils;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.Selvador.Genotype;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFIOTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Renders each genotype as position:first/second:block plus a space, so an empty allele shows
	 * as nothing after the slash.
	 */
	private static String describe(Genotype[] genotypes) {
		StringBuilder builder = new StringBuilder();
		for (Genotype genotype : genotypes) {
			builder.append(genotype.getPosition() + ":" + new String(genotype.getAllele()[0]) + "/" + new String(genotype.getAllele()[1]) + ":" + genotype.getBlockID() + " ");
		}
		return builder.toString();
	}

	@Test
	public void readVCFKeepsTheHeterozygousCallsOverTheThreshold() throws IOException {
		File file = folder.newFile("calls.vcf");
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // QUAL keeps its decimal point under a decimal comma
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		VCFUtil.printHeader(writer, "S");
		VCFIO.printVCFEntry(writer, "chr1", 10, (byte) 'A', new byte[]{'C'}, new byte[]{'A'}, 25.0, 3, '|', "5,1.00");
		VCFIO.printVCFEntry(writer, "chr1", 20, (byte) 'G', new byte[]{'T'}, new byte[]{'T'}, 40.0, -1, '|', ".,.");
		// An empty second allele is written as ALT <DEL> with genotype 0|1.
		VCFIO.printVCFEntry(writer, "chr1", 30, (byte) 'C', new byte[]{'C'}, new byte[0], 30.0, 3, '|', ".,.");
		VCFIO.printVCFEntry(writer, "chr1", 40, (byte) 'A', new byte[]{'G'}, new byte[]{'T'}, 12.0, 4, '/', ".,.");
		VCFIO.printVCFEntry(writer, "chr1", 50, (byte) 'A', new byte[]{'A'}, new byte[]{'G'}, 5.0, 4, '|', ".,.");
		VCFIO.printVCFEntry(writer, "chr1", 60, (byte) 'A', new byte[]{'A'}, new byte[]{'G'}, 15.0, -1, '/', ".,.");
		writer.close();
		// Restored before reading, so the German locale affects only the writes.
		Locale.setDefault(locale);
		List<String> lines = Files.readAllLines(file.toPath());
		// The header sits seven lines from the end, before the six records, and only the first
		// four records are compared as text.
		assertEquals("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS", lines.get(lines.size() - 7));
		assertEquals(Arrays.asList("chr1\t10\t.\tA\tC\t25.00\tPASS\t.\tGT:BL:PI\t1|0:3:5,1.00",
				"chr1\t20\t.\tG\tT\t40.00\tPASS\t.\tGT:BL:PI\t1|1:-1:.,.",
				"chr1\t30\t.\tC\t<DEL>\t30.00\tPASS\t.\tGT:BL:PI\t0|1:3:.,.",
				"chr1\t40\t.\tA\tG,T\t12.00\tPASS\t.\tGT:BL:PI\t1/2:4:.,."), lines.subList(lines.size() - 6, lines.size() - 2));

		// With threshold 10 and the flag set, 20, 50 (QUAL 5) and 60 are dropped and the written
		// block IDs are kept.
		assertEquals("10:C/A:3 30:C/:3 40:G/T:4 ", describe(VCFIO.readVCF(file.getPath(), 10.0, true)));
		// With threshold 0 and the flag cleared, only the homozygous call at 20 is dropped and
		// every block ID reads as 0.
		assertEquals("10:C/A:0 30:C/:0 40:G/T:0 50:A/G:0 60:A/G:0 ", describe(VCFIO.readVCF(file.getPath(), 0.0, false)));
	}

	@Test
	public void readKSkipsCommentsAndSortsByPosition() throws IOException {
		File file = folder.newFile("k.tsv");
		Files.write(file.toPath(), Arrays.asList("#position\tcopy 1\tcopy 2", "30\tC\t<DEL>", "10\tA\tC"));
		// The <DEL> column reads as an empty allele, and the rows come back ordered 10 then 30.
		assertEquals("10:A/C:0 30:C/:0 ", describe(VCFIO.readK(file.getPath())));
	}
}
