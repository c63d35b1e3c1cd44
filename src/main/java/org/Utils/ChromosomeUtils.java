/*
 * Converts between chromosome names and the numbers 1 to 26, where 23 to 26 stand for X, Y, XY and
 * the mitochondrial contig, and anything unrecognised maps to -1.
 */
package org.Utils;

public class ChromosomeUtils {
	public static final int UNKNOWN_CONTIG = -1;
	public static final int CHR_X_NUM = 23;
	public static final int CHR_Y_NUM = 24;
	public static final int CHR_XY_NUM = 25;
	public static final int CHR_MT_NUM = 26;
	public static final int CHR_M_NUM = CHR_MT_NUM;
	public static final String[] chromosomes = { "chr1", "chr2", "chr3", "chr4", "chr5", "chr6", "chr7", "chr8", "chr9", "chr10", "chr11", "chr12", "chr13", "chr14", "chr15", "chr16", "chr17", "chr18", "chr19", "chr20", "chr21", "chr22", "chrX", "chrY", "chrXY", "chrM" };
	
	/**
	 * Drops the first three characters of any name longer than three, so "chr10" becomes "10" and
	 * "chrMT" becomes "MT", then parses a number or matches X, Y, M or MT; a name of three
	 * characters or fewer, such as "MT", is matched as given. Parsed numbers are returned
	 * unchecked, so "chr99" gives 99.
	 */
	public static int parseChromosomeNumber(String chromosome) {
		if (chromosome.length() > 3) {
			chromosome = chromosome.substring(3, chromosome.length());
		}
		try {
			return Integer.parseInt(chromosome);
		} catch(NumberFormatException ex) {
			if (chromosome.compareTo("X") == 0) {
				return CHR_X_NUM;
			} if (chromosome.compareTo("Y") == 0) {
				return CHR_Y_NUM;
			} if (chromosome.compareTo("M") == 0) {
				return CHR_MT_NUM;
			} if (chromosome.compareTo("MT") == 0) {
				return CHR_MT_NUM;
			}
		}
		return UNKNOWN_CONTIG;
	}
	
	/**
	 * Convert from chromosome number to chromosome string.
	 * New ("chr") naming convention will be used 
	 */
	public static String chromosomeAsString(int chromosomeNumber) {
		// Only 1 to 26 can index the table, which is read at number minus one, e.g. 23 gives
		// "chrX" at index 22.
		if (chromosomeNumber < 1 || chromosomeNumber > CHR_M_NUM) { // Invalid chr number
			return null;
		}
		
		if (chromosomeNumber == CHR_XY_NUM) {
			chromosomeNumber = CHR_M_NUM;
		}
		return chromosomes[chromosomeNumber - 1];
	}
}
