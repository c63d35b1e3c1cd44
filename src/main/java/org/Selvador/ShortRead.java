/*
 * Wraps one SAMRecord as a read with an integer ID. The constructor copies bases, qualities,
 * CIGAR, name, strand and mapping quality, computes the reference end, and sets deletion,
 * insertion and clip flags from the CIGAR. It also keeps the ZQ tag as per-base BAQ bytes. clean
 * drops the large arrays, leaving the scalar fields in use.
 */
package org.Selvador;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;

public class ShortRead {
	private int matePairID;
	private int id;
	private byte[] bases;
	private byte[] baseQualities;
	private int mappingQuality;
	private int length;
	private int start;
	private int end;
	/**
	 * Alignment end as reported by SAMRecord.getAlignmentEnd, kept next to the end computed here.
	 */
	private int endFromPicard;
	private boolean validity;
	private boolean hasDeletion;
	private boolean hasInsertion;
	private boolean hasRightClip;
	private boolean hasLeftClip;
	private boolean isShortRead;
	private boolean isNegativeStrand;
	private byte[] BAQ;
	private String readName;
	private Cigar cigar;
	/**
	 * A ZQ byte equal to '@' marks a base that isBAQ treats as not adjusted.
	 */
	private static final byte BYTE_AT = '@';

	public ShortRead(int id, SAMRecord record) {
		this.validity = true;
		this.hasDeletion = false;
		this.hasInsertion = false;
		this.hasRightClip = false;
		this.hasLeftClip = false;
		this.isShortRead = false;

		this.id = id;
		this.matePairID = -1; // no mate pair

		bases = record.getReadBases();
		cigar = record.getCigar();
		readName = record.getReadName();
		start = record.getAlignmentStart();
		endFromPicard = record.getAlignmentEnd();
		// end is start plus the reference length of the M and D operations only. For start 100 and
		// 5M2D3M it is 110.
		end = start + getLength(cigar);
		isNegativeStrand = record.getReadNegativeStrandFlag();

		mappingQuality = record.getMappingQuality();
		int index = 0;
		// index is the operation's position in the CIGAR, so a clip counts as left only when it is
		// the first operation, and any later clip counts as right.
		for (CigarElement cigarElement : cigar.getCigarElements()) {
			CigarOperator cigarOperator = cigarElement.getOperator();
			if (cigarOperator == CigarOperator.MATCH_OR_MISMATCH) {
			} else if (cigarOperator == CigarOperator.DELETION)
				this.hasDeletion = true;
			else if (cigarOperator == CigarOperator.SKIPPED_REGION) {
			} else if (cigarOperator == CigarOperator.SOFT_CLIP) {
				if (index == 0)
					this.hasLeftClip = true;
				else
					this.hasRightClip = true;
			} else if (cigarOperator == CigarOperator.HARD_CLIP) {
				if (index == 0)
					this.hasLeftClip = true;
				else
					this.hasRightClip = true;
			} else if (cigarOperator == CigarOperator.INSERTION)
				this.hasInsertion = true;
			index++;
		}

		this.baseQualities = record.getBaseQualities();

		// Each character of the ZQ string is stored as one byte; a missing tag leaves BAQ null.
		String baqString = record.getStringAttribute("ZQ");
		if (baqString == null)
			BAQ = null;
		else {
			BAQ = new byte[baqString.length()];
			for (int i = 0; i < baqString.length(); i++) {
				BAQ[i] = (byte) baqString.charAt(i);
			}
		}

		// Reads with fewer than 200 bases are marked short.
		if (this.bases.length < 200)
			this.isShortRead = true;

		this.length = this.bases.length;
	}

	public int getNumBases() {
		return this.length;
	}

	private int getLength(final Cigar cigar) {
		int length = 0;
		for (CigarElement cigarElement : cigar.getCigarElements()) {
			CigarOperator cigarOperator = cigarElement.getOperator();

			if ((cigarOperator.compareTo(CigarOperator.MATCH_OR_MISMATCH) == 0)
					|| (cigarOperator.compareTo(CigarOperator.DELETION)) == 0) {
				length += cigarElement.getLength();
			} else
				continue;
		}

		return length;
	}

	public int begin() {
		return start;
	}

	public int end() {
		return end;
	}

	public int endFromPicard() {
		return endFromPicard;
	}

	public int readLength() {
		return this.bases.length;
	}

	public byte[] base() {
		return this.bases;
	}

	public byte base(int i) {
		return this.bases[i];
	}

	/**
	 * Plain average of the quality bytes as stored by SAMRecord. An empty array gives 0/0, which
	 * is NaN.
	 */
	public double averageBaseQuality() {
		double value = 0;
		int count = 0;

		for (byte b : baseQualities) {
			double baseQualityScore;

			baseQualityScore = b;

			value += baseQualityScore;

			count++;
		}

		return value / count;
	}

	/**
	 * False when there is no ZQ tag or the byte is '@'; true for any other byte.
	 */
	public boolean isBAQ(int i) {
		if (BAQ == null)
			return false;

		if (BAQ[i] == BYTE_AT)
			return false;
		else
			return true;
	}

	public int getID() {
		return this.id;
	}

	public boolean isNegativeStrand() {
		return isNegativeStrand;
	}

	public void showBaseQualityScore() {
	}

	public void setValidity(boolean validity) {
		this.validity = validity;
	}

	public boolean validity() {
		return this.validity;
	}

	public boolean hasInsertion() {
		return this.hasInsertion;
	}

	public boolean isShortRead() {
		return this.isShortRead;
	}

	public boolean hasDeletion() {
		return this.hasDeletion;
	}

	public boolean hasRightClip() {
		return this.hasRightClip;
	}

	public boolean hasClip() {
		return this.hasLeftClip || this.hasRightClip;
	}

	public boolean hasLeftClip() {
		return this.hasLeftClip;
	}

	public int matePairID() {
		return matePairID;
	}

	/**
	 * 
	 * @param pairedEndReadID
	 *            , not set: pairedEndReadID=-1
	 */
	public void setPairedEndReadID(int pairedEndReadID) {
		this.matePairID = pairedEndReadID;
	}

	public String readName() {
		return this.readName;
	}

	public Cigar getCigar() {
		return this.cigar;
	}

	public int getMappingQuality() {
		return this.mappingQuality;
	}

	public byte[] getBaseQualities() {
		return this.baseQualities;
	}

	/**
	 * Subtracts 64, the code of '@', so '@' gives 0 and 'A' gives 1. BAQ must be non-null.
	 */
	public byte BAQ(int i) {
		return (byte) (BAQ[i] - 64);
	}

	/**
	 * set null for read-name, Cigar, baseQualities and bases
	 */
	public void clean() {
		readName = null;
		baseQualities = null;
		bases = null;
		cigar = null;
	}
}
