/*
 * Holds the reads that cover one reference position: a trivial form with only read IDs, and a full
 * form with each read's bases, Phred base qualities, mapping quality, offset in the read and
 * strand. Index d addresses the same read in every per-read array.
 */
package org.Selvador;

public class Pileup {
	public byte[][] reads;
	public byte[][] baseQualityPhredScores;
	public int[] mapQ;
	public int position;
	public int[] readIDs;
	public int[] positionsInRead;
	public boolean[] strand;
	public boolean isTrivial;

	/**
	 * Trivial form: only the first depth IDs are copied, and every other array is left null.
	 */
	public Pileup(int position, int[] shortReadIDs, int depth) {
		isTrivial = true;
		this.position = position;
		this.reads = null;
		this.baseQualityPhredScores = null;
		this.mapQ = null;
		this.readIDs = new int[depth];
		this.positionsInRead = null;
		this.strand = null;

		for (int d = 0; d < depth; d++)
			this.readIDs[d] = shortReadIDs[d];
	}

	/**
	 * Copies the first depth entries of each array. The reads and quality rows are moved rather
	 * than copied: the caller's slots are set to null, so this pileup becomes the only holder of
	 * those rows.
	 */
	public Pileup(int position, byte[][] reads,
			byte[][] baseQualityPhredScores, int[] mapQ,
			int[] shortReadIDs, int[] positionsInShortRead, boolean[] strand,
			int depth) {
		isTrivial = false;
		this.position = position;
		this.reads = new byte[depth][];
		this.baseQualityPhredScores = new byte[depth][];
		this.mapQ = new int[depth];
		this.readIDs = new int[depth];
		this.positionsInRead = new int[depth];
		this.strand = new boolean[depth];

		for (int d = 0; d < depth; d++) {
			this.reads[d] = reads[d];
			reads[d] = null;
			this.baseQualityPhredScores[d] = baseQualityPhredScores[d];
			baseQualityPhredScores[d] = null;
			this.mapQ[d] = mapQ[d];
			this.readIDs[d] = shortReadIDs[d];
			this.positionsInRead[d] = positionsInShortRead[d];
			this.strand[d] = strand[d];
		}
	}

	/**
	 * Prints one line per read to standard error, listing strand, ID and offset, then every base
	 * with the mapping quality and that base's quality. It reads fields that only the full
	 * constructor fills.
	 */
	public void show() {
		for (int d = 0; d < reads.length; d++) {
			System.err.print(d + ":");
			System.err.print("\t" + strand[d] + "\t" + readIDs[d] + "\t"
					+ positionsInRead[d]);
			for (int i = 0; i < reads[d].length; i++) {
				System.err.print("\t" + reads[d][i]);
				System.err.print("(" + mapQ[d] + ", "
						+ baseQualityPhredScores[d][i] + ")");
			}

			System.err.println();
		}
	}

	/**
	 * Drops references to the large per-read arrays; mapQ and positionsInRead are kept.
	 */
	public void clear() {
		this.reads = null;
		this.readIDs = null;
		this.strand = null;
		this.baseQualityPhredScores = null;
	}
}
