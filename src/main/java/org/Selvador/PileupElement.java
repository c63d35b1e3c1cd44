/*
 * Holds the bases that reads show at one reference position and answers whether that position
 * looks homozygous or heterozygous. Each row of bases belongs to one read; its first byte is the
 * aligned base and any further bytes are inserted bases. The homo and hetero tests divide the top
 * A/T/G/C count by the number of reads whose first base is A, C, G or T.
 */
package org.Selvador;

public class PileupElement {
	private int depth;
	private int effectiveDepth;
	private int position;
	private byte[][] bases;
	private final static byte BYTE_A = (byte) 'A';
	private final static byte BYTE_T = (byte) 'T';
	private final static byte BYTE_G = (byte) 'G';
	private final static byte BYTE_C = (byte) 'C';

	/**
	 * Moves the first depth rows out of the caller's array, nulling each slot, then counts
	 * effectiveDepth. Every row must have at least one byte, because base[0] is read.
	 */
	public PileupElement(final int position, final int depth,
			final byte[][] bases) {
		this.position = position;
		this.depth = depth;
		this.bases = new byte[depth][];

		for (int d = 0; d < depth; d++) {
			this.bases[d] = bases[d];
			bases[d] = null;
		}

		effectiveDepth = 0;
		for (byte[] base : this.bases) {
			switch (base[0]) {
			case BYTE_A:
			case BYTE_C:
			case BYTE_G:
			case BYTE_T:
				effectiveDepth++;
				break;
			default:
				break;
			}
		}
	}

	public int depth() {
		return depth;
	}

	public int position() {
		return position;
	}

	public byte[][] bases() {
		return bases;
	}

	public int[] totalATGCCount() {
		int[] count = new int[4];
		totalATGCCount(count);
		return count;
	}

	/**
	 * Fills count in the order A, T, G, C, skipping bases such as N. The array must have at least
	 * four slots.
	 */
	public void totalATGCCount(int[] count) {
		// Initialize
		for (int i = 0; i < 4; i++) // 4 is ATGC length
			count[i] = 0;

		for (byte[] base : bases) {
			switch (base[0]) {
			case BYTE_A:
				count[0]++;
				break;
			case BYTE_T:
				count[1]++;
				break;
			case BYTE_G:
				count[2]++;
				break;
			case BYTE_C:
				count[3]++;
				break;
			default:
				break;
			}
		}
	}

	public int effectiveDepth() {
		return effectiveDepth;
	}

	/**
	 * Scratch buffer shared by isHomo and isHetero, overwritten on each call.
	 */
	private int[] count = new int[4];

	/**
	 * For counts A=8, T=2 and effectiveDepth 10, rate is 0.8, so the test passes when
	 * homoMinMargin is below 0.8. With effectiveDepth 0 the rate is NaN and the method returns
	 * false.
	 */
	public boolean isHomo(double homoMinMargin) {
		totalATGCCount(count);
		int maxCount = 0;
		for (int i : count) {
			if (maxCount < i)
				maxCount = i;
		}

		double rate = (double) maxCount / effectiveDepth;
		if (homoMinMargin < rate)
			return true;
		else
			return false;
	}

	/**
	 * True only when rate lies strictly between the two margins. With A=6, G=4 (rate 0.6) and
	 * margins 0.3 and 0.8, it returns true; a NaN rate returns false.
	 */
	public boolean isHetero(double heteroMinMargin, double heteroMaxMargin) {
		totalATGCCount(count);
		int maxCount = 0;
		for (int i : count) {
			if (maxCount < i)
				maxCount = i;
		}

		double rate = (double) maxCount / effectiveDepth;
		if (heteroMinMargin < rate && rate < heteroMaxMargin)
			return true;
		else
			return false;
	}

	/**
	 * The first line prints each read's first base. Each later line, tagged I, prints insertion
	 * base i, or '-' for reads with fewer bases.
	 */
	public void print() {
		System.err.print(position + "\t" + depth);
		if (depth > 0)
			System.err.print("\t");
		int maxInsertionSize = 1;
		for (int d = 0; d < depth; d++) {
			if (maxInsertionSize < bases[d].length)
				maxInsertionSize = bases[d].length;
			System.err.print(bases[d].length > 0 ? (char) bases[d][0] : '-'); // '-' for a deleted base
		}
		System.err.println();

		for (int i = 1; i < maxInsertionSize; i++) {
			System.err.print("I\t" + depth + "\t");
			for (int d = 0; d < depth; d++) {
				System.err.print(i < bases[d].length ? (char) bases[d][i] : '-'); // '-' past a shorter insertion
			}
			System.err.println();
		}
	}


}
