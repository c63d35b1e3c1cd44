/*
 * Builds per-position pileups over a reference window from reads sorted by start. pileup copies
 * each read into one slot of a fixed ring of per-read column arrays through paste, and whenever a
 * new read starts past the first unresolved position, every position before that start is final
 * and is resolved by scanning the live slots. isTrivial picks per position between
 * analyzeForTrivialLocus, which collects read ids only, and analyze, which collects bases,
 * qualities and read details. Both of those advance oldestCacheID, freeing slots whose reads no
 * longer reach the current position. The per-locus output arrays are instance fields handed to
 * each Pileup that analyze builds and refilled at the next locus.
 */
package org.Utils;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

import org.Selvador.Pileup;
import org.Selvador.ShortRead;

public class Pileupper {
	public boolean debugOn = false;
	public static final String allChromosomes = "All";

	/**
	 * The outer arrays of readCache, baseQualityCache and mapQCache are created at field
	 * initialisation; here the per-read inner arrays are sized by READ_LENGTH_LIMIT as it stands
	 * at construction.
	 */
	public Pileupper() {
		insertionSize = new int[CACHE_LIMIT][];
		map = new int[CACHE_LIMIT][];
		positions = new int[CACHE_LIMIT][];
		readID = new int[CACHE_LIMIT];
		strand = new boolean[CACHE_LIMIT];

		for (int i = 0; i < CACHE_LIMIT; i++) {
			readCache[i] = new byte[READ_LENGTH_LIMIT];
			baseQualityCache[i] = new byte[READ_LENGTH_LIMIT];
			insertionSize[i] = new int[READ_LENGTH_LIMIT];
			map[i] = new int[READ_LENGTH_LIMIT];
			positions[i] = new int[READ_LENGTH_LIMIT];
		}

		start = new int[CACHE_LIMIT];
		end = new int[CACHE_LIMIT];
		endMost = new int[CACHE_LIMIT];

		for (int i = 0; i < CACHE_LIMIT; i++)
			for (int j = 0; j < READ_LENGTH_LIMIT; j++)
				readCache[i][j] = 0;
		readCacheForBasicPileup = new byte[CACHE_LIMIT][];
		baseQualityScoreCacheForBasicPileup = new byte[CACHE_LIMIT][];
		mapQCacheForBasicPileup = new int[CACHE_LIMIT];
		readIDCache = new int[CACHE_LIMIT];
		positionCache = new int[CACHE_LIMIT];
		strandCache = new boolean[CACHE_LIMIT];
	}
	
	/**
	 * READ_LENGTH_LIMIT is a mutable static, so a later increase is picked up here by replacing
	 * every inner array and losing its contents; a decrease keeps the longer arrays. Only
	 * readCache[0] is checked because all slots are sized together.
	 */
	public void reallocate() {
		if (readCache[0].length < READ_LENGTH_LIMIT) {
			for (int i = 0; i < CACHE_LIMIT; i++) {
				readCache[i] = new byte[READ_LENGTH_LIMIT];
				baseQualityCache[i] = new byte[READ_LENGTH_LIMIT];
				insertionSize[i] = new int[READ_LENGTH_LIMIT];
				map[i] = new int[READ_LENGTH_LIMIT];
				positions[i] = new int[READ_LENGTH_LIMIT];
			}

			for (int i = 0; i < CACHE_LIMIT; i++) {
				for (int j = 0; j < READ_LENGTH_LIMIT; j++) {
					readCache[i][j] = 0;
				}
			}
		}
	}

	private boolean warningOn = false;

	public void setWarning(boolean warningOn) {
		this.warningOn = warningOn;
	}

	/**
	 * Cache length allocated for each read.
	 * The reference span of a read with its insertions and paddings plus one must not exceed this length.
	 */
	public static int READ_LENGTH_LIMIT = 100; 
	/**
	 * Number of reads held in the ring cache. If more reads overlap,
	 * exception 'Cache size is not enough' will occur.
	 */
	private static final int CACHE_LIMIT = 200000;

	/**
	 * Ring index of the oldest slot whose read may still cover an unresolved position; every scan
	 * of a locus begins here.
	 */
	private int oldestCacheID;
	private byte[][] readCache = new byte[CACHE_LIMIT][];
	/**
	 * Per cache column, the count of inserted or padded columns stored right after it.
	 */
	private int[][] insertionSize;
	private byte[][] baseQualityCache = new byte[CACHE_LIMIT][];
	/**
	 * Per read, maps a reference offset (position minus start) to its cache column.
	 */
	private int[][] map;
	/**
	 * Per read, maps a reference offset to the index of the read base there; for deleted or
	 * skipped positions it holds the index of the next read base.
	 */
	private int[][] positions;
	private int[] mapQCache = new int[CACHE_LIMIT];
	private int[] readID;
	private boolean[] strand;
	/**
	 * Start doubles as the stop marker for scans; end includes the placeholder column at offset 0.
	 */
	private int[] start;
	private int[] end;
	/**
	 * Largest end among this read and every read cached before it in the current call; once the
	 * resolved position reaches it, this slot and all older ones are no longer needed.
	 */
	private int[] endMost;

	/**
	 * Scratch output for analyze, indexed by depth; only the first depth entries belong to the
	 * locus just analysed.
	 */
	private byte[][] readCacheForBasicPileup;
	private byte[][] baseQualityScoreCacheForBasicPileup;
	private int[] mapQCacheForBasicPileup;
	private int[] readIDCache;
	private int[] positionCache;
	private boolean[] strandCache;

	/**
	 * Marks every slot as starting at Integer.MAX_VALUE so a scan stops at any slot not yet
	 * written in this call.
	 */
	public void initialize() {
		reallocate();

		for (int i = 0; i < CACHE_LIMIT; i++) {
			start[i] = Integer.MAX_VALUE;
		}
	}

	/**
	 * Returns one Pileup per position from pileupStart up to, not including, pileupEnd; the
	 * reference array is indexed relative to pileupStart, and reads must arrive sorted by begin().
	 */
	public Pileup[] pileup(int pileupStart, int pileupEnd, ShortRead[] shortReads, byte[] reference) {
		initialize();
		oldestCacheID = 0; // cache id

		// First position not yet emitted; positions below it are final.
		int unsolvedPosition = 0; // position
		// Largest end over cached reads, which bounds the final flush.
		int currentTail = 0;
		int cacheID = 0; // cache id
		int previousReadStart = 0;
		int endMost = 0;
		
		// Slot i holds position pileupStart + i; numElements advances in step because positions
		// are emitted consecutively from pileupStart.
		Pileup[] basicPileupData = new Pileup[pileupEnd - pileupStart];
		int numElements = 0;
		
		try {
			for (int j = 0; j < shortReads.length; j++) {
				ShortRead shortRead = shortReads[j];
				
				if (!warningOn) {
					;
				} else if (j % 500000 == 0) {
					System.out.println("count: " + j + "\t"
							+ Runtime.getRuntime().freeMemory() / 1024 / 1024);
				} else if ((j + 1) % 10000 == 0) {
					System.err.println("Pileup: " + (j + 1));
				}
				
				int readStart = shortRead.begin() - 1; // convert to zero-based coordinate
				int length;

				// Starts must not decrease, since resolving positions before each new start relies
				// on no later read starting earlier.
				if (previousReadStart > readStart) {
					throw new Exception("Invalid sam file: non-sorted bam (sam)");
				}

				previousReadStart = readStart;
				
				// The extra one is the placeholder column at offset 0 that paste puts before the
				// first aligned base.
				length = SamUtils.getLength(shortRead.getCigar()) + 1;

				// Checked against the cache length, which also counts insertion and padding
				// columns; e.g. CIGAR 50M10I45M needs 106 columns, over the default limit of 100.
				if (SamUtils.getLengthForCache(shortRead.getCigar()) + 1 > READ_LENGTH_LIMIT) {
					throw new Exception("Read " + (j + 1)
							+ " exceeds the cache size: " + length + ", "
							+ length);
				}

				// Reads ending before the window are dropped without taking a slot.
				if (readStart + length < pileupStart)
					continue;

				start[cacheID] = readStart;
				end[cacheID] = readStart + length;
				readID[cacheID] = shortRead.getID(); // read id
				// Running maximum, so endMost never decreases across slots in ring order.
				if (endMost < end[cacheID])
					endMost = end[cacheID];
				this.endMost[cacheID] = endMost;
				// True means the forward strand.
				strand[cacheID] = !shortRead.isNegativeStrand();
				paste(shortRead.base(), cacheID, shortRead.getMappingQuality(),
							shortRead.getBaseQualities(), shortRead.getCigar());

				// release the read's data once it is cached
				shortRead.clean();

				if (currentTail < end[cacheID])
					currentTail = end[cacheID];

				// A read starting past unsolvedPosition proves that positions before its start can
				// gain no more reads, so they are resolved now; e.g. unsolvedPosition 100 and a
				// read starting at 105 resolve positions 100 to 104.
				if (unsolvedPosition < readStart) {
					int startPosition = unsolvedPosition > pileupStart ? unsolvedPosition
							: pileupStart;
					// Clipped to pileupEnd so nothing past the window is written.
					int endPosition = pileupEnd != -1 && readStart >= pileupEnd ? pileupEnd
							: readStart;
					for (int i = startPosition; i < endPosition; i++) {
						// trivial loci only need the read ids
						if (isTrivial(i, reference[i-pileupStart])) {
							basicPileupData[numElements++] = analyzeForTrivialLocus(i);
						} else {
							basicPileupData[numElements++] = analyze(i);
						}
					}
					unsolvedPosition = readStart;
				}

				// Once the window is fully resolved, the remaining reads are not visited.
				if (unsolvedPosition >= pileupEnd && pileupEnd != -1)
					break;

				// Reaching oldestCacheID means every slot still holds a read that may cover
				// unresolved positions, so the next read would overwrite a live one.
				cacheID = (cacheID + 1) % CACHE_LIMIT;

				if (cacheID == oldestCacheID)
					throw new Exception("Cache size is not enough: "
							+ CACHE_LIMIT);
			}

			// After the last read, positions from unsolvedPosition up to the furthest read end are
			// resolved the same way.
			if (pileupEnd == -1 || unsolvedPosition < pileupEnd) {
				int startPosition = unsolvedPosition > pileupStart ? unsolvedPosition
						: pileupStart;
				int endPosition = pileupEnd != -1 && currentTail >= pileupEnd ? pileupEnd
						: currentTail;
				for (int i = startPosition; i < endPosition; i++) {
					if (isTrivial(i, reference[i-pileupStart])) {
						basicPileupData[numElements++] = analyzeForTrivialLocus(i);
					} else {
						basicPileupData[numElements++] = analyze(i);
					}
				}
			}
			
			if (warningOn) System.out.println("Convertion finished successfully.");
		} catch (Exception e) {
			// Any failure, including unsorted input or a read too long for the cache, prints its
			// message and ends the JVM with status -1.
			System.err.println(e.getMessage());
			System.exit(-1);
		}
		
		// fill uncovered positions with empty pileups
		for (int i = 0, j = pileupStart; i < basicPileupData.length; i++, j++) {
			// Positions no emitted pileup covers, such as those past every read's end, get an
			// empty pileup with no reads.
			if (basicPileupData[i] != null) continue;
			basicPileupData[i] = new Pileup(j, null, 0);
		}
		
		return basicPileupData;
	}

	/**
	 * Lays out one read in slot cacheID: i walks the read bases, j the cache columns and p the
	 * reference offset, with map and positions recording the column and read base per offset.
	 * Example: CIGAR 2S3M2I1D puts bases 2 to 4 in columns 1 to 3, inserted bases 5 and 6 in
	 * columns 4 and 5 with insertionSize of column 3 set to 2, and a 'D' in column 6 for offset 4.
	 */
	private void paste(byte[] bases,
			int cacheID, int mapQ, byte[] baseQualityScores, Cigar cigar) {
		int i = 0; // sam record cursor
		int j = 1; // cache cursor
		int p = 1; // reference position cursor
		boolean matched = false;
		
		// Column 0 is a placeholder marked 'I' at offset 0, one position before the first aligned
		// base, which the analysis skips.
		readCache[cacheID][0] = 'I';
		baseQualityCache[cacheID][0] = (byte) 0;
		insertionSize[cacheID][0] = 0;
		map[cacheID][0] = 0;
		mapQCache[cacheID] = mapQ;
		positions[cacheID][0] = -1;
		
		for (CigarElement cigarElement : cigar.getCigarElements()) {
			CigarOperator cigarOperator = cigarElement.getOperator();
			int length = cigarElement.getLength();
			
			if (cigarOperator == CigarOperator.MATCH_OR_MISMATCH) {
				matched = true;
				for (int k = 0; k < length; ++k) {
					readCache[cacheID][j] = bases[i];
					baseQualityCache[cacheID][j] = baseQualityScores[i];
					insertionSize[cacheID][j] = 0;
					map[cacheID][p] = j;
					positions[cacheID][p] = i;
					++i;
					++j;
					++p;
				}
			} else if (cigarOperator == CigarOperator.DELETION) {
				// Deleted reference positions get a 'D' column and consume no read base.
				matched = true;
				for (int k = 0; k < length; ++k) { // For each deleted base
					readCache[cacheID][j] = 'D';
					baseQualityCache[cacheID][j] = (byte) 0;
					insertionSize[cacheID][j] = 0;
					map[cacheID][p] = j;
					positions[cacheID][p] = i;
					++j;
					++p;
				}
			} else if (cigarOperator == CigarOperator.SKIPPED_REGION) { // eg. intron
				// Skipped positions get 'I' columns, so the analysis treats them as uncovered.
				for (int k = 0; k < length; ++k) { // For each skipped base
					readCache[cacheID][j] = 'I';
					baseQualityCache[cacheID][j] = (byte) 0;
					insertionSize[cacheID][j] = 0;
					map[cacheID][p] = j;
					positions[cacheID][p] = i;
					++j;
					++p;
				}
			} else if (cigarOperator == CigarOperator.INSERTION) {
				// An insertion before any reference position has no column to attach to, so its
				// bases are consumed and dropped.
				if (p == 1) { // insertion at starting position
					i += length;
					continue;
				}
				// Inserted bases go right after the column of the previous reference position,
				// which records their count; if only skipped-region columns precede it, that
				// column is marked 'X'.
				int q = map[cacheID][p - 1];
				if (!matched)
					readCache[cacheID][q] = 'X';
				for (int k = 0; k < length; ++k) {
					readCache[cacheID][j] = bases[i];
					baseQualityCache[cacheID][j] = baseQualityScores[i];
					++i;
					++j;
				}
				insertionSize[cacheID][q] += length;
			} else if (cigarOperator == CigarOperator.PADDING) { // Consider silent deletion as insertion
				// Padding adds 'P' columns after the previous reference column without consuming
				// read bases.
				int q = map[cacheID][p - 1];
				if (!matched)
					readCache[cacheID][q] = 'X';
				for (int k = 0; k < length; ++k) {
					readCache[cacheID][j] = 'P';
					baseQualityCache[cacheID][j] = (byte) 0;
					++j;
				}
				insertionSize[cacheID][q] += length;
			} else if (cigarOperator == CigarOperator.SOFT_CLIP) {
				// Soft-clipped bases are consumed but not stored.
				i += length;
			} else if (cigarOperator == CigarOperator.HARD_CLIP) {
				// hard-clipped bases are not stored
			}
		}
	}

	/**
	 * Decides whether a locus needs only read ids by counting, over reads covering p, one
	 * non-reference point for a column differing from ref and one for an insertion after it. The
	 * locus is trivial with no such point, or with exactly one point at depth above 25; e.g. depth
	 * 30 with one mismatch is trivial, depth 25 with one is not, and two points never are.
	 */
	private boolean isTrivial(int p, byte ref) {
		int startingCacheID = oldestCacheID;
		int nonRefCount = 0;
		int depth = 0;
		
		for (int i = 0; i < CACHE_LIMIT; i++) {
			int j = (i + startingCacheID) % CACHE_LIMIT;
			// As in analyze, the scan ends at the first slot starting after p.
			if (p < start[j])
				if (nonRefCount == 0) {
					return true;
				} else if (nonRefCount > 1 || depth <= 25) {
					return false;
				} else {
					return true;
				}
			if (p >= end[j]) {
				//;
			} else {
				int q = map[j][p - start[j]];
				// 'N' bases and 'I' columns are left out of depth; 'D' columns are compared with
				// ref like bases.
				if (readCache[j][q] == 'N' || readCache[j][q] == 'I') {
					//;
				} else {
					if (insertionSize[j][q] != 0)
						nonRefCount += 1;
					if (readCache[j][q] != ref)
						nonRefCount += 1;
					depth += 1;
				}
			}
		}
		
		if (nonRefCount == 0) {
			return true;
		} else if (nonRefCount > 1 || depth <= 25) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds the full pileup at p: for each covering read, the column at p plus any inserted or
	 * padded columns after it, their qualities, mapping quality, read id, read-base index and
	 * strand, stacked in the scratch arrays by depth.
	 */
	private Pileup analyze(int p) {
		int depth = 0;

		int startingCacheID = oldestCacheID;
		
		for (int i = 0; i < CACHE_LIMIT; i++) {
			int j = (i + startingCacheID) % CACHE_LIMIT;
			// Slots run in start order from oldestCacheID, so the first slot starting after p ends
			// the scan, and slots never written keep Integer.MAX_VALUE.
			if (p < start[j]) {
				Pileup pileupElement = new Pileup(p, readCacheForBasicPileup, baseQualityScoreCacheForBasicPileup, mapQCacheForBasicPileup, readIDCache, positionCache, strandCache, depth); 
				return pileupElement;
			}

			// Since endMost is a running maximum and positions are resolved in increasing order, p
			// at or beyond endMost[j] means no read up to slot j reaches p or any later position,
			// so the ring head moves past j.
			if (p >= end[j]) {
				// read already parsed
				if (p >= endMost[j]) {
					// read parsed and unused
					oldestCacheID = (j + 1) % CACHE_LIMIT;
				}
			} else {
				int q = map[j][p - start[j]];
				if (readCache[j][q] == 'I') {
					continue;
				}

				// t counts the column plus the columns inserted after it; e.g. a 'D' with no
				// insertion gives t 0 and an empty base array, while a 'D' followed by two
				// inserted bases gives three entries with the 'D' reported as 'P'.
				int t = insertionSize[j][q] + 1; // number of bases at this locus

				if (t == 1 && readCache[j][q] == 'D')
					t = 0;
				byte[] bases = new byte[t];
				byte[] baseQualityScores = new byte[t];
				int k = 0;
				for (int r = q; k < t; k++, r++) {
					bases[k] = readCache[j][r];
					if (bases[k] == (byte)'D') {
						bases[k] = (byte)'P';
					}
					baseQualityScores[k] = baseQualityCache[j][r];
				}
				
				// These arrays are reused by every call, so each Pileup built here receives the
				// same array objects.
				readCacheForBasicPileup[depth] = bases;
				baseQualityScoreCacheForBasicPileup[depth] = baseQualityScores;
				
				mapQCacheForBasicPileup[depth] = mapQCache[j];
				readIDCache[depth] = readID[j];
				// Index of the read base at p, taken from the positions table filled by paste.
				positionCache[depth] = positions[j][p - start[j]];
				strandCache[depth] = strand[j];
				
				depth += 1;
			}
		}
		Pileup pileupElement = new Pileup(p, readCacheForBasicPileup, baseQualityScoreCacheForBasicPileup, mapQCacheForBasicPileup, readIDCache, positionCache, strandCache, depth); 
		return pileupElement;
	}
	
	/**
	 * Uses the same scan and ring-head advance as analyze, but collects only the read ids of
	 * covering reads.
	 */
	private Pileup analyzeForTrivialLocus(int p) {
		int depth = 0;

		int startingCacheID = oldestCacheID;
		
		for (int i = 0; i < CACHE_LIMIT; i++) {
			int j = (i + startingCacheID) % CACHE_LIMIT;
			if (p < start[j]) {
				Pileup pileupElement = new Pileup(p, readIDCache, depth);
				return pileupElement;
			}

			if (p >= end[j]) {
				// read already parsed
				if (p >= endMost[j]) {
					// read parsed and unused
					oldestCacheID = (j + 1) % CACHE_LIMIT;
				}
			} else {
				int q = map[j][p - start[j]];
				if (readCache[j][q] == 'I') {
					continue;
				}

				readIDCache[depth] = readID[j];
				depth += 1;
			}
		}
		Pileup pileupElement = new Pileup(p, readIDCache, depth);
		return pileupElement;
	}
	
	/**
	 * Drops every cache array; afterwards pileup throws a NullPointerException in reallocate, so
	 * the instance cannot be reused.
	 */
	public void clean() {
		readID = null;
		strand = null;
		for (int i = 0; i < CACHE_LIMIT; i++) {
			readCache[i] = null;
			baseQualityCache[i] = null;
			insertionSize[i] = null;
			map[i] = null;
			positions[i] = null;
			readCacheForBasicPileup[i] = null;
			baseQualityScoreCacheForBasicPileup[i] = null;
		}
		positions = null;
		readCache = null;
		baseQualityCache = null;
		mapQCache = null;
		insertionSize = null;
		map = null;
		start = null;
		end = null;
		endMost = null;
		readCacheForBasicPileup = null;
		baseQualityScoreCacheForBasicPileup = null;
		mapQCacheForBasicPileup = null;
		readIDCache = null;
		positionCache = null;
		strandCache = null;
	}
}
