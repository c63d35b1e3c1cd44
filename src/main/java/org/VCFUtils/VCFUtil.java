/*
 * Writes the fixed VCF header, which declares a DEL alternative allele and the GT, BL and PI
 * FORMAT keys.
 */
package org.VCFUtils;

import java.io.BufferedWriter;
import java.io.IOException;

public class VCFUtil {
	public static void printHeader(BufferedWriter bufferedWriter, String sampleName) throws IOException {
		bufferedWriter.write("##fileformat=VCFv4.1\n");
		bufferedWriter.write("##source=HapMonster\n");
		bufferedWriter.write("##ALT=<ID=DEL,Description=\"Deletion of the reference base\">\n");
		bufferedWriter.write("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n");
		bufferedWriter.write("##FORMAT=<ID=BL,Number=1,Type=Integer,Description=\"Phase block ID\">\n");
		bufferedWriter.write("##FORMAT=<ID=PI,Number=1,Type=String,Description=\"Phasing information: position of the linked variant,its score\">\n");
		// Only one sample column is named; meta-lines end in '\n', this line in the platform
		// separator.
		bufferedWriter.write("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + sampleName);
		bufferedWriter.newLine();
	}
}
