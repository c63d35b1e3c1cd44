package org.Selvador;

import org.Selvador.Pileup;
import org.Selvador.ShortRead;
import org.Utils.Utils;

/**
 * Reads covering one reference position, grouped by allele. Each valid read gets an allele ID, and
 * allelePointers[ID] lists the indices of its reads in ascending order. In the full constructors,
 * IDs 0 to 4 are A, T, G, C and the deletion array, in that order; other sequences get IDs from 5
 * up.
 */
public class ExtendedPileup {
	private int depth;						// depth of the pileup
	private byte[][] baseQualityPhredScores;		// base quality Phred scores
	private int[] MAPQ;						// mapping quality
	private byte[][] alleleTypes;					// base types
	private int[] alleleIDs;					// allele type ID of each read
	private int numAlleleTypes;				// number of allele types
	private boolean[] validity;				// if the read contains no N or X
	private boolean[] strand;					// strand type
	private boolean[] ignore;				// if the read is meaningless
	private int[] directions;				// direction of alignment
	private boolean isTrivial;				// if this variant position contains only reference base
	private int[] readIDs;					// read IDs
	private int[] matePairIDs;				// mate-pair read IDs
	private boolean[] isReadHavingAllele;	// if any read has the allele
	private int[] rightMargins;				// right side step from a SNP to the end of alignment
	private int[] leftMargins;				// left side step from a SNP to the start of alignment
	private int position;					// allele position
	private byte[][] reads;					// input reads (may be different from alleleTypes)
	public int type;
	private boolean[] hasClip;				// clip status in a read
	/**
	 * alleleTemp and alleleCount are scratch arrays shared by every instance. Each constructor
	 * overwrites the slots it uses and nulls alleleTemp before returning, so two constructions
	 * must not run at the same time. At most 100 distinct allele types fit in one pileup.
	 */
	private static int NUM_ALLELE_TYPES_LIMIT = 100;
	private static byte[][] alleleTemp = new byte[NUM_ALLELE_TYPES_LIMIT][];
	private static int[] alleleCount = new int[NUM_ALLELE_TYPES_LIMIT];
	private int[][] allelePointers;			// indices of the reads assigned to each allele
	private byte[] BAQ;
	private boolean isBAQBaseQualities = false;
	private boolean betweenHomopolymers = false;
	private int primaryAllele;
	private int secondaryAllele;
	private double[] pValues;

	// generate a trivial pileup
	public ExtendedPileup(int[] shortReadIDs,
						  int position) {

		// set inputs
		this.readIDs = shortReadIDs;

		// Only readIDs and depth are set here. The per-read arrays stay null, so accessors that
		// index them throw, while matePairID returns -1.
		this.depth = readIDs.length;

		// mark this pileup as a trivial one
		this.isTrivial = true;
	}

	// fill this instance with inputs
	public ExtendedPileup(Pileup primitiveReadData,
						  ShortRead[] readSet,
						  byte reference) {
		// Takes reads, strand, mapQ, readIDs and base qualities from primitiveReadData by
		// reference, so the in-place BAQ addition below changes the caller's quality arrays too.
		this.isTrivial = false;

		// set pileup depth
		this.reads = primitiveReadData.reads;
		this.depth = reads.length;

		// set initial validity information for each read
		this.validity = new boolean[depth];		// validity of each entry
		this.ignore = new boolean[depth];		// ignore this row in analysis
		this.directions = new int[depth];		// down along the read

		for (int d=0; d<depth; d++) {
			// assumes that all entries are valid
			validity[d] = true;

			// assumes we don't need to ignore any entry
			ignore[d] = false;

			// assumes that all entries are read against down direction (from right to left)
			directions[d] = -1;

			// if a read has at least one N, then mark this read as invalid
			// although this can be acted differently
			// depending on the read source
			int length = reads[d].length;
			// A read holding N or X anywhere is invalid. Unless revalidated below, it keeps allele
			// ID -1 and belongs to no allele.
			for (int i=0; i<length; i++) {
				if (reads[d][i] == 'N') {
					validity[d] = false;
					break;
				}
				if (reads[d][i] == 'X') {
					validity[d] = false;
					break;
				}
			}
		}

		// if almost all reads share one base and every read with it is invalid, revalidate all reads
		int[] counts = new int[4];
		// Revalidation only applies above 10 reads. Example: of 20 reads, 19 start with the same
		// base and every one of those contains an N or X. Since 19 > 18 and all 19 are invalid,
		// all 20 reads become valid again, the 20th included.
		if (depth > 10) {
			// reset base counts
			for (int i=0; i<4; i++) {
				counts[i] = 0;
			}

			// count bases
			for (int d=0; d<depth; d++) {
				if (reads[d].length == 0) {
					continue;
				}
				// Reads whose first base code is 4 or more count toward no base.
				int b = Utils.baseChar2int(reads[d][0]);
				if (b < 4) {
					counts[b]++;
				}
			}

			for (int i=0; i<4; i++) {
				if (counts[i] > 0.9 * depth) {
					// count invalid reads starting with this base
					int count = 0;
					for (int d=0; d<depth; d++) {
						if (reads[d].length == 0) {
							continue;
						}
						if (i != Utils.baseChar2int(reads[d][0])) {
							continue;
						}
						if (!validity[d]) {
							count++;
						}
					}
					// we won't ignore, hopefully model can fix this situation
					if (count == counts[i]) {
						for (int d=0; d<depth; d++) {
							validity[d] = true;
						}
					}
				}
			}
		}

		// set position
		this.position = primitiveReadData.position;

		// set strand
		this.strand = primitiveReadData.strand;

		// allele type
		this.numAlleleTypes = 5;
		// Fixed IDs: 0 A, 1 T, 2 G, 3 C, 4 deletion. alleleAnalysis maps the reference base in the
		// same order, and the deletion check below reads ID 4.
		alleleTemp[0] = Utils.BYTE_A_ARRAY;
		alleleTemp[1] = Utils.BYTE_T_ARRAY;
		alleleTemp[2] = Utils.BYTE_G_ARRAY;
		alleleTemp[3] = Utils.BYTE_C_ARRAY;
		alleleTemp[4] = Utils.BYTE_D_ARRAY;

		this.alleleIDs = new int[depth];
		for (int i=0; i<depth; i++) {
			this.alleleIDs[i] = -1;
			if (!validity[i]) {
				continue;
			}
			// The search also covers types appended for earlier reads, so identical sequences
			// share one ID.
			for (int j=0; j<numAlleleTypes; j++) {
				if (compareSequence(reads[i], alleleTemp[j])) {
					alleleIDs[i] = j;
					break;
				}
			}
			if (this.alleleIDs[i] == -1) {
				// A sequence matching no known type becomes a new type that holds the read's own
				// array. Past 100 types the shared array index overflows.
				alleleIDs[i] = numAlleleTypes;
				alleleTemp[numAlleleTypes] = reads[i];
				numAlleleTypes++;
			}
		}

		// initialize pointers
		this.allelePointers = new int[numAlleleTypes][];

		// count references to each allele
		for (int i=0; i<numAlleleTypes; i++) {
			// Count first, allocate each pointer array at its exact size, then reuse alleleCount
			// as a per-allele write cursor. This two-pass fill leaves every allelePointers row
			// sorted by read index.
			alleleCount[i] = 0;
		}
		for (int id: alleleIDs) {
			if (id >= 0) {
				alleleCount[id] += 1;
			}
		}

		// fill up placeholders
		for (int i=0; i<numAlleleTypes; i++) {
			int count = alleleCount[i];
			allelePointers[i] = new int[count];
			// Reset so the count becomes the next free slot in the fill loop below.
			alleleCount[i] = 0;
		}

		// set pointers
		for (int d=0; d<depth; d++) {
			int ID = alleleIDs[d];
			if (ID < 0) {
				continue;
			}
			int count = alleleCount[ID];
			allelePointers[ID][count] = d;
			alleleCount[ID] += 1;
		}

		// set real alleles
		this.alleleTypes = new byte[numAlleleTypes][];
		for (int i=0; i<numAlleleTypes; i++) {
			this.alleleTypes[i] = alleleTemp[i];
			// Nulling the shared slot drops its reference to this pileup's reads once alleleTypes
			// holds it.
			alleleTemp[i] = null;
		}

		this.isReadHavingAllele = new boolean[numAlleleTypes];
		for (int i=0; i<4; i++) {
			isReadHavingAllele[i] = false;
		}

		// set allele occurrence information
		for (int id: alleleIDs) {
			if (id < 0) {
				continue;
			}
			isReadHavingAllele[id] = true;
		}

		// set mapping quality
		this.MAPQ = primitiveReadData.mapQ;

		// set read ID
		this.readIDs = primitiveReadData.readIDs;

		this.matePairIDs = new int[depth];
		this.rightMargins = new int[depth];
		this.leftMargins = new int[depth];

		// Two flags per read: the left clip at 2d, the right clip at 2d+1.
		hasClip = new boolean[depth * 2];

		for (int d=0; d<depth; d++) {
			int readID = readIDs[d];
			this.matePairIDs[d] = readSet[readID].matePairID();
			// Example: a read with begin 100 and end 150 at position 120 has left margin 20 and
			// right margin 29. At position 149 its right margin is 0, which onTheEdge reports.
			this.rightMargins[d] = readSet[readID].end() - position - 1;
			this.leftMargins[d] = position - readSet[readID].begin();

			hasClip[2 * d] = readSet[readID].hasLeftClip();
			hasClip[2 * d + 1] = readSet[readID].hasRightClip();
		}

		// set base quality score
		this.baseQualityPhredScores = primitiveReadData.baseQualityPhredScores;

		this.pValues = new double[numAlleleTypes];
		for (int i=0; i<numAlleleTypes; i++) {
			this.pValues[i] = 1.0;
		}

		// invalidate deletions when they have a low ratio
		// we will let model handle the rest
		if (alleleCount(4) < depth * 0.3) {
			for (int d: allelePointers[4]) {
				validity[d] = false;
			}
		}

		boolean containsBAQ = false;
		this.isBAQBaseQualities = false;
		// BAQ is looked up only when more than 15 reads cover the position. One read with BAQ at
		// its position turns it on for all reads.
		if (depth > 15) {
			for (int d=0; d<depth; d++) {
				int readID = readIDs[d];
				int p = primitiveReadData.positionsInRead[d];

				if (readSet[readID].isBAQ(p)) {
					containsBAQ = true;
					break;
				}
			}
		}

		if (containsBAQ) {
			// get BAQ values
			this.isBAQBaseQualities = true;

			this.BAQ = new byte[depth];

			for (int d=0; d<depth; d++) {
				this.BAQ[d] = 0;

				// Reads with no base quality keep BAQ 0.
				if (baseQualityPhredScores[d].length <= 0) {
					continue;
				}

				int readID = readIDs[d];
				int p = primitiveReadData.positionsInRead[d];

				if (readSet[readID].isBAQ(p)) {
					this.BAQ[d] = readSet[readID].BAQ(p);
				}
			}

		} else {
			BAQ = null;
		}

		// From here the first stored quality of each read is the raw score plus BAQ, and the byte
		// addition wraps past 127. alleleTypeScore and zeroAlleleRate subtract BAQ[d] to get the
		// raw score back. applyBAQ removes it in place and sets isBAQBaseQualities.
		if (depth > 15 && this.BAQ != null) {
			this.isBAQBaseQualities = false;
			for (int d=0; d<depth; d++) {
				if (baseQualityPhredScores[d].length > 0) {
					baseQualityPhredScores[d][0] += BAQ[d];
				}
			}
		}

		// Cleared only after every use of primitiveReadData in this constructor, including
		// positionsInRead for the BAQ lookups.
		primitiveReadData.clear();

		alleleAnalysis(reference);
	}

	/**
	 * Picks the two alleles with the most reads; ties go to the lower ID, and alleles with no
	 * reads are never picked. With no second allele, the reference base's ID becomes secondary, or
	 * the pileup is marked trivial when the reference is already primary. A reference other than
	 * uppercase A, T, G or C maps to -1, which also marks the pileup trivial when no allele has
	 * reads.
	 */
	private void alleleAnalysis(byte reference) {
		// set primary and secondary alleles
		int primaryAlleleCount = 0;
		int secondaryAlleleCount = 0;
		this.primaryAllele = -1;
		this.secondaryAllele = -1;

		for (int i=0; i<numAlleleTypes; i++) {
			int alleleCount = allelePointers[i].length;
			if (primaryAlleleCount < alleleCount) {
				secondaryAlleleCount = primaryAlleleCount;
				secondaryAllele = primaryAllele;
				primaryAlleleCount = alleleCount;
				primaryAllele = i;
			} else if (secondaryAlleleCount < alleleCount) {
				secondaryAlleleCount = alleleCount;
				secondaryAllele = i;
			}
		}

		if (secondaryAllele == -1) {
			int referenceID = -1;

			switch (reference) {
				case 'A':
					referenceID = 0;
					break;
				case 'T':
					referenceID = 1;
					break;
				case 'G':
					referenceID = 2;
					break;
				case 'C':
					referenceID = 3;
					break;
			}

			if (referenceID == primaryAllele) {
				this.isTrivial = true;
			} else {
				this.secondaryAllele = referenceID;
			}
		}
	}

	// fill this instance with inputs
	public ExtendedPileup(Pileup primitiveReadData,
						  ShortRead[] readSet,
						  byte reference,
						  boolean tmp ) {
		// set pileup depth
		this.reads = primitiveReadData.reads;
		// Sets only reads, validity and the allele grouping, then runs alleleAnalysis. Strand,
		// mapping quality, read IDs, margins, base qualities and p-values stay null, position
		// stays 0, and no deletion or BAQ step is done.
		this.depth = reads.length;

		// set initial validity information for each read
		this.validity = new boolean[depth];		// validity of each entry

		for (int d=0; d<depth; d++) {
			// assumes that all entries are valid
			validity[d] = true;

			// if a read has at least one N, then mark this read as invalid
			// although this can be acted differently
			// depending on the read source
			int length = reads[d].length;
			for (int i=0; i<length; i++) {
				if (reads[d][i] == 'N') {
					validity[d] = false;
					break;
				}
				if (reads[d][i] == 'X') {
					validity[d] = false;
					break;
				}
			}
		}

		// if almost all reads share one base and every read with it is invalid, revalidate all reads
		int[] counts = new int[4];
		if (depth > 10) {
			// reset base counts
			for (int i=0; i<4; i++) {
				counts[i] = 0;
			}

			// count bases
			for (int d=0; d<depth; d++) {
				if (reads[d].length == 0) {
					continue;
				}
				int b = Utils.baseChar2int(reads[d][0]);
				if (b < 4) {
					counts[b]++;
				}
			}

			for (int i=0; i<4; i++) {
				if (counts[i] > 0.9 * depth) {
					// count invalid reads starting with this base
					int count = 0;
					for (int d=0; d<depth; d++) {
						if (reads[d].length == 0) {
							continue;
						}
						if (i != Utils.baseChar2int(reads[d][0])) {
							continue;
						}
						if (!validity[d]) {
							count++;
						}
					}
					// we won't ignore, hopefully model can fix this situation
					if (count == counts[i]) {
						for (int d=0; d<depth; d++) {
							validity[d] = true;
						}
					}
				}
			}
		}

		// allele type
		this.numAlleleTypes = 5;
		alleleTemp[0] = Utils.BYTE_A_ARRAY;
		alleleTemp[1] = Utils.BYTE_T_ARRAY;
		alleleTemp[2] = Utils.BYTE_G_ARRAY;
		alleleTemp[3] = Utils.BYTE_C_ARRAY;
		alleleTemp[4] = Utils.BYTE_D_ARRAY;

		this.alleleIDs = new int[depth];
		for (int i=0; i<depth; i++) {
			this.alleleIDs[i] = -1;

			if (!validity[i]) {
				continue;
			}

			for (int j=0; j<numAlleleTypes; j++) {
				if (compareSequence(reads[i], alleleTemp[j])) {
					alleleIDs[i] = j;
					break;
				}
			}

			if (this.alleleIDs[i] == -1) {
				alleleIDs[i] = numAlleleTypes;
				alleleTemp[numAlleleTypes] = reads[i];
				numAlleleTypes++;
			}
		}

		// initialize pointers
		this.allelePointers = new int[numAlleleTypes][];

		// count references to each allele
		for (int i=0; i<numAlleleTypes; i++) {
			alleleCount[i] = 0;
		}

		for (int id: alleleIDs) {
			if (id >= 0) {
				alleleCount[id] += 1;
			}
		}

		// fill up placeholders
		for (int i=0; i<numAlleleTypes; i++) {
			int count = alleleCount[i];
			allelePointers[i] = new int[count];
			alleleCount[i] = 0;
		}

		// set pointers
		for (int d=0; d<depth; d++) {
			int ID = alleleIDs[d];

			if (ID < 0) {
				continue;
			}

			int count = alleleCount[ID];
			allelePointers[ID][count] = d;
			alleleCount[ID] += 1;
		}

		// set real alleles
		this.alleleTypes = new byte[numAlleleTypes][];
		for (int i=0; i<numAlleleTypes; i++) {
			this.alleleTypes[i] = alleleTemp[i];
			alleleTemp[i] = null;
		}

		alleleAnalysis(reference);
	}

	public int primaryAllele() {
		return primaryAllele;
	}

	public int secondaryAllele() {
		return secondaryAllele;
	}

	public boolean isHighlySkeptical(byte alt,
									 ShortRead[] shortReads) {
		// Only the first single-base allele equal to alt is checked. The result is true when every
		// one of its reads is a short read with an insertion or deletion, and also when it has no
		// reads. Reads that are not short reads make it false, and no matching allele gives false.
		for (int i=0; i<numAlleleTypes; i++) {
			if (alleleTypes[i].length != 1) {
				continue;
			}
			if (alleleTypes[i][0] != alt) {
				continue;
			}

			int indelCount = 0;
			for (int d: allelePointers[i]) {
				int id = readIDs[d];
				if (shortReads[id].isShortRead()) {
					if (shortReads[id].hasInsertion() || shortReads[id].hasDeletion()) {
						indelCount += 1;
					}
				}
			}

			if (indelCount == allelePointers[i].length) {
				return true;
			}

			return false;
		}
		return false;
	}

	public void count(byte alt,
					  ShortRead[] shortReads) {
		// Prints, for the single-base allele equal to alt, how many of its reads carry an indel
		// and how many reads it has.
		for (int i=0; i<numAlleleTypes; i++) {
			if (alleleTypes[i].length != 1) {
				continue;
			}
			if (alleleTypes[i][0] != alt) {
				continue;
			}

			int indelCount = 0;
			for (int d: allelePointers[i]) {
				int id = readIDs[d];
				if (shortReads[id].hasInsertion() || shortReads[id].hasDeletion()) {
					indelCount += 1;
				}
			}

			System.err.println(indelCount + ", " + allelePointers[i].length);
		}
	}

	public byte isSkeptical(byte reference,
							ShortRead[] shortReads) {
		int maxAlleleCount = 0;
		byte allele = 'N';

		// Pileups of 10 or fewer reads are never flagged.
		if (depth <= 10) {
			return allele;
		}

		// Among non-reference single-base alleles, one is suspect if its mean quality is 0, or
		// below 1.5 with more than 85% zero-quality reads, or at most 3 with every read carrying
		// an indel. The suspect with the most reads wins, and ties go to the lower ID.
		for (int i=0; i<numAlleleTypes; i++) {
			if (alleleTypes[i].length != 1) {
				continue;
			}

			if (alleleTypes[i][0] == reference) {
				continue;
			}

			// first test
			double alleleTypeScore = alleleTypeScore(i);
			if (alleleTypeScore == 0) {
				if (maxAlleleCount < alleleCount(i)) {
					maxAlleleCount = alleleCount(i);
					allele = alleleTypes[i][0];
				}
				continue;
			}

			// second test
			if (alleleTypeScore < 1.5 && zeroAlleleRate(i) > 0.85) {
				if (maxAlleleCount < alleleCount(i)) {
					maxAlleleCount = alleleCount(i);
					allele = alleleTypes[i][0];
				}
				continue;
			}

			// third test
			if (alleleTypeScore <= 3) {
				if (isHighlySkeptical(alleleTypes[i][0], shortReads)) {
					if (maxAlleleCount < alleleCount(i)) {
						maxAlleleCount = alleleCount(i);
						allele = alleleTypes[i][0];
					}
				}
			}
		}

		// The winner is returned only with more than 30% of all reads; at depth 20 it needs at
		// least 7.
		if (maxAlleleCount > (double) 0.3 * depth) {
			return allele;
		}

		return 'N';
	}

	public double alleleTypeScore(int id) {
		// Mean first-base quality of the allele's reads, with BAQ taken back out when it was
		// added; 0 for an empty allele type or an allele with no reads. Example: qualities 30, 20
		// and 10 give 20.
		if (alleleTypes[id].length == 0) {
			return 0;
		}

		if (allelePointers[id].length == 0) {
			return 0;
		}

		double score = 0;
		if (depth > 15 && this.BAQ != null) {
			for (int d: allelePointers[id]) {
				score += (baseQualityPhredScores[d][0] - BAQ[d]);
			}
		} else {
			for (int d: allelePointers[id]) {
				score += baseQualityPhredScores[d][0];
			}
		}

		return score / allelePointers[id].length;
	}

	public double zeroAlleleRate(int id) {
		// Share of the allele's reads whose raw first quality is 0, e.g. 3 of 4 gives 0.75; no
		// reads give 0.
		int count = allelePointers[id].length;
		if (count == 0) {
			return 0;
		}

		int zeroCount = 0;
		for (int d: allelePointers[id]) {
			byte bq = baseQualityPhredScores[d][0];
			if (depth > 15 && this.BAQ != null) {
				bq -= BAQ[d];
			}
			if (bq == 0) {
				zeroCount++;
			}
		}

		return (double) zeroCount / count;
	}

	public double zeroAlleleRate2(int id) {
		// Same as zeroAlleleRate, printing the allele's first base and each quality.
		int count = allelePointers[id].length;
		if (count == 0) {
			return 0;
		}

		int zeroCount = 0;
		System.err.println((char) alleleTypes[id][0]);
		for (int d: allelePointers[id]) {
			byte bq = baseQualityPhredScores[d][0];
			if (depth > 15 && this.BAQ != null) {
				bq -= BAQ[d];
			}

			System.err.println(bq);
			if (bq == 0) {
				zeroCount++;
			}
		}

		return (double) zeroCount / count;
	}

	public void applyBAQ(int[] positionsOnRead) {
		if (baseQualityPhredScores == null) {
			return;
		}

		// Subtracts BAQ in place on every call, so a second call lowers the qualities again.
		if (depth > 15 && this.BAQ != null) {
			this.isBAQBaseQualities = true;
			for (int d=0; d<depth; d++) {
				if (baseQualityPhredScores[d].length > 0) {
					baseQualityPhredScores[d][0] -= BAQ[d];
				}
			}
		}
	}

	public byte getBAQ(int d) {
		if (BAQ == null) {
			return 0;
		}
		return BAQ[d];
	}

	public boolean isBAQBaseQualities() {
		return isBAQBaseQualities;
	}

	// compare two sequences
	// return true if they are identical
	private boolean compareSequence(byte[] sequence1,
									byte[] sequence2) {
		if (sequence1.length != sequence2.length) {
			return false;
		}

		for (int i=0; i<sequence1.length; i++) {
			if (sequence1[i] != sequence2[i]) {
				return false;
			}
		}

		return true;
	}

	/****************************************************************
	 Setters and getters
	 ****************************************************************/
	public int depth() {
		return this.depth;
	}

	public int readLength(int d) {
		// Length of the read's allele type, not of the original read.
		int i= alleleIDs[d];

		return alleleTypes[i].length;
	}

	public byte[][] alleleTypes() {
		return this.alleleTypes;
	}

	public byte[] alleleType(int i) {
		return this.alleleTypes[i];
	}

	public byte[] getOriginalBases(int d) {
		return this.reads[d];
	}

	public byte[] getBases(int d) {
		int i = alleleIDs[d];

		return alleleTypes[i];
	}

	public int alleleID(int d) {
		return alleleIDs[d];
	}

	public int[] alleleIDs() {
		return alleleIDs;
	}

	public int numAlleleTypes() {
		return numAlleleTypes;
	}

	public byte[][] baseQualityPhredScores() {
		return baseQualityPhredScores;
	}

	public byte[] baseQualityPhredScores(int d) {
		return baseQualityPhredScores[d];
	}

	public boolean validity(int d) {
		return validity[d];
	}

	public boolean ignore(int d) {
		return ignore[d];
	}

	public int direction(int d) {
		return directions[d];
	}

	public void setIgnorance(int d,
							 boolean b) {
		this.ignore[d] = b;
	}

	public void setDirection(int d,
							 int direction) {
		this.directions[d] = direction;
	}

	public void invalidate(int d) {
		// Allele ID and pointers are left as they are.
		this.validity[d] = false;
	}

	public boolean getStrand(int d) {
		return this.strand[d];
	}

	public int MAQ(int d) {
		return this.MAPQ[d];
	}

	public int[] mapQ() {
		return this.MAPQ;
	}

	public int matePairID(int i) {
		if (matePairIDs == null) {
			return -1;
		}

		return matePairIDs[i];
	}

	// fragment of the d-th read: the smaller ID of the read and its mate
	public int fragmentID(int d) {
		int mateID = matePairID(d);
		return (mateID >= 0 && mateID < readIDs[d]) ? mateID : readIDs[d];
	}

	public int readID(int i) {
		return this.readIDs[i];
	}

	public int[] readIDs() {
		return this.readIDs;
	}

	public int position() {
		return this.position;
	}

	private int id = -1;
	public int getID() {
		return id;
	}
	public void setID(int id) {
		this.id = id;
	}

	public void showReads() {
		int insertionSize = 1;
		// Prints one row per base index across all reads, as many rows as the longest allele type.
		// A read with an empty type shows D in the first row, and shorter types are padded with X.
		for (int i=0; i<alleleTypes.length; i++) {
			if (insertionSize < alleleTypes[i].length) {
				insertionSize = alleleTypes[i].length;
			}
		}

		for (int i=0; i<insertionSize; i++) {
			for (int d=0; d<depth; d++) {
				byte[] alleleType = alleleTypes[alleleIDs[d]];
				if (i < alleleType.length) {
					System.err.print((char) alleleType[i]);
				} else if (i == 0){
					System.err.print('D');
				} else {
					System.err.print('X');
				}
			}
			System.err.println();
		}
	}

	public void setPValue(int i,
						  double p) {
		this.pValues[i] = p;
	}

	public double getPValue(int i) {
		return pValues[i];
	}

	public boolean isReadHavingAllele(int i) {
		return this.isReadHavingAllele[i];
	}

	public boolean[] isReadHavingAllele() {
		return this.isReadHavingAllele;
	}

	public void show() {

		// Valid reads print each original base with mapping and base quality; invalid reads print
		// N with their first base quality only.
		for (int d=0; d<depth(); d++) {
			if (this.validity(d)) {
				byte[] allele = this.reads[d];

				System.err.print(d + ":");

				for (int i=0; i<allele.length; i++) {
					System.err.print("\t" + (char) allele[i]);
					if (validity(d)) {
						System.err.print("(" + mapQ()[d] + ", " + baseQualityPhredScores()[d][i] + ")");
					}
				}

				System.err.println("\t" + readID(d));
			} else {
				System.err.print(d + ":\tN");
				System.err.print("(" + mapQ()[d] + ", " + baseQualityPhredScores()[d][0] + ")");
				System.err.println("\t" + readID(d));
			}
		}
	}

	public int[] allelePointers(int ID) {
		return this.allelePointers[ID];
	}

	public int alleleCount(int ID) {
		// IDs past the last allele count as 0 reads.
		if (ID > allelePointers.length-1) {
			return 0;
		} else {
			if (allelePointers[ID] == null) {
				return 0;
			}

			return allelePointers[ID].length;
		}
	}

	public double alleleScore(int ID) {
		if (alleleCount(ID) == 0) {
			return 0;
		} else {
			if (allelePointers[ID] == null) {
				return 0;
			}

			// no allele type for this allele
			// it's deletion
			if (alleleTypes[ID].length == 0) {
				return 0;
			}

			// Unlike alleleTypeScore, this mean uses the stored first quality as is, including any
			// BAQ added to it.
			double score = 0;
			for (int p: allelePointers[ID]) {
				score += baseQualityPhredScores[p][0];
			}

			return score / alleleCount(ID);
		}
	}

	public double alleleScoreRatio(int ID) {
		// Divides by the whole depth, not by the allele's own reads: 5 qualifying reads at depth
		// 20 give 0.25. A read qualifies with first quality at least 11 and mapping quality above
		// 17. Depth 0 gives 1.0.
		if (depth == 0) {
			return 1.0;
		}

		if (ID > allelePointers.length-1) {
			return 0.0;
		} else {
			if (allelePointers[ID] == null) {
				return 0.0;
			}

			int scoreCount = 0;
			for (int p: allelePointers[ID]) {
				if (baseQualityPhredScores[p][0] >= 11 && MAPQ[p] > 17) {
					scoreCount++;
				}
			}
			return (double) scoreCount / depth;
		}
	}

	public boolean isMajorityAlternative(int refID,
										 int altID) {
		int altCount = alleleCount(altID);

		// A tie with alt still counts as a majority; only a strictly larger other allele gives
		// false.
		for (int i=0; i<numAlleleTypes; i++) {
			if (i == refID || i == altID) {
				continue;
			}

			if (alleleCount(i) > altCount) {
				return false;
			}
		}

		return true;
	}

	public double alleleRatio(int ID) {
		// Share of all reads, invalid ones included in the depth; 1.0 for an empty pileup.
		if (depth == 0) {
			return 1.0;
		}

		if (ID > allelePointers.length-1) {
			return 0.0;
		} else {
			if (allelePointers[ID] == null) {
				return 0.0;
			}

			return (double) allelePointers[ID].length / depth;
		}
	}

	public boolean ignore() {
		// True only above 15 reads, when one allele holds every read and its mean stored quality
		// is 0. A single invalid read, having ID -1, keeps any allele from holding all of them.
		if (this.depth > 15) {
			for (int i=0; i<this.numAlleleTypes; i++) {
				if (depth == alleleCount(i)) {
					if (alleleScore(i) == 0) {
						return true;
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}

	public boolean onTheEdge(int d) {
		// True when the position is the read's end minus 1.
		return rightMargins[d] == 0;
	}

	public int getRightMargin(int d) {
		return rightMargins[d];
	}

	public int getLeftMargin(int d) {
		return leftMargins[d];
	}

	public boolean isTrivial() {
		return isTrivial;
	}

	public void setTrivial() {
		isTrivial = true;
	}

	public void setBetweenHomopolymers(boolean betweenHomopolymers) {
		this.betweenHomopolymers = betweenHomopolymers;
	}

	public boolean betweenHomopolymers() {
		return betweenHomopolymers;
	}

	public boolean hasRightClip(int d) {
		return hasClip[2 * d + 1];
	}

	public boolean hasLeftClip(int d) {
		return hasClip[2 * d];
	}
}
