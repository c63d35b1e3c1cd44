/*
 * Splits one tab-separated VCF data line once, then reads columns by their fixed VCF index: 0 to 8
 * for CHROM through FORMAT and 9 onward for samples.
 */
package org.VCFUtils;

import org.Utils.ChromosomeUtils;

/** one data line of a VCF file */
public class VCFRecord {
	private String[] fields;

	public VCFRecord(String line) {
		// Nothing is checked here, so a short line fails only when a missing column is read.
		fields = line.split("\t");
	}

	public String chromosomeAsString() {
		return fields[0];
	}

	public int chromosomeNumber() {
		return ChromosomeUtils.parseChromosomeNumber(fields[0]);
	}

	public int position() {
		return Integer.parseInt(fields[1]);
	}

	public String getID() {
		return fields[2];
	}

	public String reference() {
		return fields[3];
	}

	public String[] alternativeAlleles() {
		return fields[4].split(",");
	}

	public String getQual() {
		return fields[5];
	}

	public String getFilter() {
		return fields[6];
	}

	public String getInfo() {
		return fields[7];
	}

	public String getFormat() {
		return fields[8];
	}

	/** index of the key in FORMAT, -1 if it is not there */
	public int getFormatTypeNumber(String key) {
		// For FORMAT "GT:BL:PI" and key "BL" this gives 1, the keyIndex for getSampleData.
		return java.util.Arrays.asList(getFormat().split(":")).indexOf(key);
	}

	public String getSample(int sample) {
		// Sample 0 is column 9.
		return fields[9 + sample];
	}

	public String getSampleData(int sample, int keyIndex) {
		// For sample "0|1:3:120,5" and keyIndex 1 this gives "3".
		return getSample(sample).split(":")[keyIndex];
	}
}
