/*
 * Runs HapMonster's convert command on a phased VCF against a one-line reference with its index
 * and dictionary. It checks that symbolic <DEL> alleles become explicit deletions anchored on the
 * preceding reference base. Consecutive deleted bases on one copy and block merge into one
 * deletion, while a change of block splits them.
 */
package org.Cyvolor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.Console.HapMonster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFConverterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String... lines) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	@Test
	public void eachRunOfDeletedBasesBecomesOneDeletion() throws IOException {
		File reference = write("ref.fa", ">chr1", "ACGTACGTAC");
		// Index fields: length 10, sequence starting at byte 6 after the five-character name line
		// and its newline, then 10 bases and 11 bytes per line.
		write("ref.fa.fai", "chr1\t10\t6\t10\t11");
		write("ref.dict", "@SQ\tSN:chr1\tLN:10");
		String format = "\t50\tPASS\t.\tGT:BL:PI\t";
		File input = write("in.vcf", "##fileformat=VCFv4.1", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS",
				"chr1\t3\t.\tG\t<DEL>" + format + "0|1:0:.,.",
				"chr1\t4\t.\tT\t<DEL>" + format + "0|1:1:.,.", // another block: another deletion
				"chr1\t5\t.\tA\t<DEL>,C" + format + "0|2:1:.,.", // the deletion allele unused
				"chr1\t6\t.\tC\tA" + format + "0|1:1:.,.",
				"chr1\t8\t.\tT\tC,<DEL>" + format + "1|2:1:.,.",
				"chr1\t9\t.\tA\t<DEL>" + format + "0|1:1:.,."); // the run ends with the input
		File output = new File(folder.getRoot(), "out.vcf");
		HapMonster.main(new String[]{"convert", input.getPath(), output.getPath(), reference.getPath()});
		List<String> lines = Files.readAllLines(output.toPath());
		// Traces: G at 3 becomes CG to C on the C at 2, and an unused deletion allele turns 0|2
		// into 0|1. The second copy's deletions at 8 and 9 give GTA to G at 7, written last.
		assertEquals(Arrays.asList("##fileformat=VCFv4.1", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS",
				"chr1\t2\t.\tCG\tC" + format + "0|1:0:.,.",
				"chr1\t3\t.\tGT\tG" + format + "0|1:1:.,.",
				"chr1\t5\t.\tA\tC" + format + "0|1:1:.,.",
				"chr1\t6\t.\tC\tA" + format + "0|1:1:.,.",
				"chr1\t8\t.\tT\tC" + format + "1|0:1:.,.",
				"chr1\t7\t.\tGTA\tG" + format + "0|1:1:.,."), lines);
	}
}
