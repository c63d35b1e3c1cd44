/*
 * Fits one value per short read in (0, 1], starting at 0.5, by coordinate-wise root finding on a
 * per-read gradient A/p - B/(1-p) - C·p + D. The constructor links each read to lower-numbered
 * reads found in the pileup at its start. It then precomputes pileup-depth weights C and overlap
 * coefficients, from which D is derived as half the clipped read length minus the weighted values
 * of overlapping reads. Callers feed A and B through setHaplotypeSelectionValue. Each update moves
 * a read's value, copies it to its mate, and pushes the change into D of every linked read; reset
 * restores the starting state without rebuilding the graph.
 */
package org.BeltaLin.HapMonster;

import java.util.ArrayList;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;

public class FastDataController extends DataController {
	public FastDataController(int begin, int end, ExtendedPileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth) {
		super(shortReads.length);
		this.averageDepth = averageDepth;
		
		// build overlapping graph
		numReads = shortReads.length;
		// Builds the graph, ranges, coefficients and A to D in that order; numReads is assigned
		// just above because reset and the update loops rely on it.
		initializeHaplotypeSelection(begin, end, pileupDataSet, shortReads);
		applied = new boolean[numReads];
	}

	@Override
	public int getMatePairID(int id) {
		return matePairIDs[id]; // -1 for non-existing mate pair
	}

	@Override
	public void setHaplotypeSelectionValue(double[] currentValues, double[] previousValues, int readID) {
		// Only the change since the caller's previous values is added, so A and B hold running
		// sums of currentValues[1] and currentValues[0]; passing the same pair twice counts its
		// change twice.
		A[readID] += currentValues[1] - previousValues[1];
		B[readID] += currentValues[0] - previousValues[0];
	}
	
	/**
	 * Writes B, A, then the current and previous pairs for one read to standard error.
	 */
	public void print(int readID, double[] currentValues, double[] previousValues) {
		System.err.println(readID + ": " + B[readID] + ", " + A[readID] + "; " + currentValues[0] + ", " + currentValues[1] + "; "
				+ previousValues[0] + ", " + previousValues[1]);
	}
	
	@Override
	public double getHaplotypeSelectionParameter(int readID) {
		return haplotypeSelectionParameters[readID];
	}
	
	/**
	 * Links read i only to reads listed in the pileup at i's start (clamped to offset 0) that come
	 * before the first entry whose ID is not below i. Each link is stored in both directions as
	 * {other read, index of the reverse tuple in the other read's list}.
	 */
	private void constructOverlappingReadTable(int begin, ExtendedPileup[] pileupData, ShortRead[] reads) {
		int numReads = reads.length;
		
		@SuppressWarnings("unchecked")
		List<int[]>[] readOverlappingGraph = new List[numReads];
		
		for (int i = 0; i < numReads; ++ i)
			readOverlappingGraph[i] = new ArrayList<int[]>();
		
		for (int i = 0; i < numReads; ++ i) {
			int q = ((reads[i].begin() >= begin) ? (reads[i].begin() - begin) : (0));
			if (q >= pileupData.length) continue;
			
			ExtendedPileup pileup = pileupData[q];
			for (int d = 0; d < pileup.depth(); ++ d) {
				int id = pileup.readID(d);
				if (id >= i) break;
				
				int[] tuple = new int[2];
				tuple[0] = id;
				// The size of list id before the add on the next lines is exactly where the
				// reverse tuple lands.
				tuple[1] = readOverlappingGraph[id].size();
				
				readOverlappingGraph[i].add(tuple);
				
				tuple = new int[2];
				tuple[0] = i;
				// d equals the index of this pair's tuple in list i. List i is empty when outer
				// step i begins, since only lists of lower IDs gain entries earlier, and each d
				// before the break adds exactly one tuple.
				tuple[1] = d;
				
				readOverlappingGraph[id].add(tuple);
			}
		}
		
		this.readOverlappingGraph = readOverlappingGraph;
	}
	
	private void initializeHaplotypeSelection(int begin, int end, ExtendedPileup[] pileupData, ShortRead[] reads) {
		// coefficientsForC and the pointer table are sized and indexed from this graph, so it has
		// to exist first.
		constructOverlappingReadTable(begin, pileupData, reads); // a must!
		int length = end - begin;
		
		readRanges = new int[reads.length][2];
		int numReads = reads.length;
		
		haplotypeSelectionParameters = new double[numReads];
		matePairIDs = new int[numReads];
		
		for (int i = 0; i < numReads; ++ i) {
			readRanges[i][0] = reads[i].begin() - begin;
			readRanges[i][1] = reads[i].end() - begin;
			matePairIDs[i] = reads[i].matePairID();
			
			// Clipping to [0, length] keeps position loops inside pileupData; a read wholly
			// outside the window gets a zero or negative length, so its loops never run and
			// updateABCD skips it.
			if (readRanges[i][0] < 0) readRanges[i][0] = 0;
			if (readRanges[i][1] > length) readRanges[i][1] = length;
			
			haplotypeSelectionParameters[i] = 0.5;
		}
		
		coefficientsForC = new double[numReads][];
		
		for (int i = 0; i < numReads; ++ i) {
			int size = readOverlappingGraph[i].size();
			
			coefficientsForC[i] = new double[size];
			for (int j = 0; j < size; ++ j) 
				coefficientsForC[i][j] = 0;
		}
		
		int[] pointer = new int[numReads];
		for (int i = 0; i < numReads; ++ i) {
			int readStart = readRanges[i][0];
			int readEnd = readRanges[i][1]; // open end
			
			int j = 0;
			for (int[] tuple : readOverlappingGraph[i]) {
				int k = tuple[0]; // k is an overlapping read of i
				// The pileup gives read IDs rather than list positions, so pointer maps each
				// neighbour's ID to its column in coefficientsForC[i].
				pointer[k] = j ++;
			}
			
			for (int position = readStart; position < readEnd; ++ position) {
				ExtendedPileup pileup = pileupData[position];
				
				double inverseDepth = (1.0 / pileup.depth());
				for (int d = 0; d < pileup.depth(); ++ d) {
					int k = pileup.readID(d);
					if (k != i) // skip itself
						coefficientsForC[i][pointer[k]] += inverseDepth;
				}
			}
		}
		
		A = new double[numReads];
		B = new double[numReads];
		C = new double[numReads];
		D = new double[numReads];
		
		for (int i = 0; i < numReads; ++ i) {
			initializeABCD(i, pileupData);
		}
	}
	
	@Override
	public void reset() {
		for (int i = 0; i < numReads; ++ i) haplotypeSelectionParameters[i] = 0.5;
		
		for (int i = 0; i < numReads; ++ i) {
			A[i] = B[i] = 0.0;
			
			int readStart = readRanges[i][0];
			int readEnd = readRanges[i][1]; // open end
			
			int readLength = readEnd - readStart;
			
			int j = 0;
			// Same D as initializeABCD, using the values just reset to 0.5; C and the coefficients
			// are kept because they depend only on the pileup.
			double D = 0.5 * readLength;
			for (int[] tuple : readOverlappingGraph[i]) {
				int k = tuple[0];
				
				D -= coefficientsForC[i][j ++] * haplotypeSelectionParameters[k];
			}
			
			this.D[i] = D;
		}
	}
	
	private void initializeABCD(int i, ExtendedPileup[] pileupData) {
		int readStart = readRanges[i][0];
		int readEnd = readRanges[i][1]; // open end
		
		int readLength = readEnd - readStart;
		
		double A = 0.0;
		double B = 0.0;
		double C = 0.0;
		
		// C sums one over the depth at each covered position, so a 4-base read at depth 2
		// throughout gets C = 2.
		for (int position = readStart; position < readEnd; ++ position) {
			ExtendedPileup pileup = pileupData[position];
			
			double inverseDepth = (1.0 / pileup.depth());
			
			C += inverseDepth;
		}
		
		this.A[i] = A;
		this.B[i] = B;
		this.C[i] = C;
		
		// Example: length 10 with one neighbour of coefficient 1.25 at value 0.5 gives D = 5 -
		// 0.625 = 4.375.
		double D = 0.5 * readLength;
		
		int j = 0;
		for (int[] tuple : readOverlappingGraph[i]) {
			int k = tuple[0];
			
			D -= coefficientsForC[i][j ++] * haplotypeSelectionParameters[k];
		}
		
		this.D[i] = D;
	}

	/**
	 * Instance scratch for updateABCD sums, shared by both solving methods, so concurrent updates
	 * on one controller would mix their sums.
	 */
	private double[] abcd = new double[4];
	private double[] A, B, C, D;
	/**
	 * Per read, the pairs {neighbour ID, index of the reverse tuple in that neighbour's list}.
	 */
	private List<int[]>[] readOverlappingGraph;
	/**
	 * coefficientsForC[i][j] weights, within D[i], the value of the read in slot j of
	 * readOverlappingGraph[i].
	 */
	private double[][] coefficientsForC;
	
	@Override
	public void updateHaplotypeSelectorParameters(int numIterations) {
		boolean[] applied = this.applied;
		int[] matePairIDs = this.matePairIDs;
		
		for (int l = 0; l < numIterations; ++ l) {
			// applied is cleared every sweep; marking a mate when its partner is solved stops the
			// pair from being solved twice in one sweep.
			for (int i = 0; i < numReads; ++ i) applied[i] = false;
			
			for (int i = 0; i < numReads; ++ i) {
				if (applied[i]) continue;
				
				int j = matePairIDs[i];
				
				abcd[0] = abcd[1] = abcd[2] = abcd[3] = 0.0;
				
				double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
				boolean flagI = updateABCD(abcd, haplotypeSelectionParameter, i);
				// A mate ID of -1 or a non-positive clipped length makes updateABCD return false,
				// so only existing reads add terms; if neither read qualifies, the value is left
				// unchanged.
				boolean flagJ = updateABCD(abcd, haplotypeSelectionParameter, j);
				
				if (!flagI && !flagJ) continue;
				
				double A = abcd[0];
				double B = abcd[1];
				double C = abcd[2];
				double D = abcd[3];
				
				// The interval starts just above zero so A/p stays finite. When A, B and C are
				// non-negative the gradient falls as p rises, so a non-positive value at the low
				// end or a non-negative one at 1 fixes the answer at that end.
				double pointA = 1e-20;
				double pointB = 1.0;
				
				// bisection on the gradient over (pointA, pointB]
				if ((A / pointA - B / (1.0 - pointA) - C * pointA + D) <= 0.0) 
					haplotypeSelectionParameter = pointA;
				else if ((A / pointB - B / (1.0 - pointB) - C * pointB + D) >= 0.0)
					haplotypeSelectionParameter = pointB;
				else {
					// Twenty halvings narrow the bracket to about one millionth of its width, and
					// the midpoint of the final bracket becomes the value.
					int repeat = 20;
					for (int k = 0; k < repeat; ++ k) {
						double pointC = 0.5 * (pointA + pointB);
						double gradient = A / pointC - B / (1.0 - pointC) - C * pointC + D;
						
						if (gradient > 0.0)
							pointA = pointC;
						else if (gradient < 0.0)
							pointB = pointC;
						else 
							break;
					}
					
					haplotypeSelectionParameter = 0.5 * (pointA + pointB);
				}
				
				// The mate's neighbours are updated from i's old value too, because both mates
				// always carry the same value after any update.
				if (flagI)
					updateHaplotypeSelectionParameters(i, haplotypeSelectionParameters[i], haplotypeSelectionParameter);
				if (flagJ)
					updateHaplotypeSelectionParameters(j, haplotypeSelectionParameters[i], haplotypeSelectionParameter);
				
				haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
				applied[i] = true;
				
				if (j >= 0) {
					haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
					applied[j] = true;
				}
			}
		}
	}
	
	@Override
	public void updateHaplotypeSelectionParameter(int i) {
		int j = matePairIDs[i];
		
		abcd[0] = abcd[1] = abcd[2] = abcd[3] = 0.0;
		
		double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
		boolean flagI = updateABCD(abcd, haplotypeSelectionParameter, i);
		boolean flagJ = updateABCD(abcd, haplotypeSelectionParameter, j);
		
		if (!flagI && !flagJ) return;
		
		double A = abcd[0];
		double B = abcd[1];
		double C = abcd[2];
		double D = abcd[3];
		
		double pointA = 1e-30;
		double pointB = 1.0;
		
		if ((A / pointA - B / (1.0 - pointA) - C * pointA + D) <= 0.0) 
			haplotypeSelectionParameter = pointA;
		else if ((A / pointB - B / (1.0 - pointB) - C * pointB + D) >= 0.0)
			haplotypeSelectionParameter = pointB;
		else {
			int repeat = 20;
			for (int k = 0; k < repeat; ++ k) {
				double pointC = 0.5 * (pointA + pointB);
				double gradient = A / pointC - B / (1.0 - pointC) - C * pointC + D;
				
				if (gradient > 0.0)
					pointA = pointC;
				else if (gradient < 0.0)
					pointB = pointC;
				else 
					break;
			}
			
			haplotypeSelectionParameter = 0.5 * (pointA + pointB);
		}
		
		if (flagI)
			updateHaplotypeSelectionParameters(i, haplotypeSelectionParameters[i], haplotypeSelectionParameter);
		if (flagJ)
			updateHaplotypeSelectionParameters(j, haplotypeSelectionParameters[i], haplotypeSelectionParameter);
		
		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		if (j >= 0) {
			haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
			applied[j] = true;
		}
	}
	
	@Override
	public void updateHaplotypeSelectionParameter(int i, double haplotypeSelectionParameter) {
		// Sets a value directly instead of solving, then shifts D of the neighbours of both the
		// read and its mate by the change from i's previous value.
		double haplotypeSelectionParameterHat = haplotypeSelectionParameters[i];
		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		
		for (int[] tuple : readOverlappingGraph[i]) {
			int j = tuple[0];
			int k = tuple[1];
			
			D[j] -= coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
		}
		
		int l = matePairIDs[i];
		if (l < 0)
			return;
		
		haplotypeSelectionParameters[l] = haplotypeSelectionParameter;
		
		for (int[] tuple : readOverlappingGraph[l]) {
			int j = tuple[0];
			int k = tuple[1];
			
			D[j] -= coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
		}
	}
	
	private void updateHaplotypeSelectionParameters(int i, double haplotypeSelectionParameterHat, double haplotypeSelectionParameter) {
		for (int[] tuple : readOverlappingGraph[i]) {
			int j = tuple[0];
			int k = tuple[1];
			
			D[j] -= coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
		}
	}
	
	private boolean updateABCD(double[] abcd, double haplotypeSelectionParameter, int i) {
		if (i < 0)
			return false;
		
		int readStart = readRanges[i][0];
		int readEnd = readRanges[i][1]; // open end
		
		int readLength = readEnd - readStart;
		if (readLength <= 0)
			return false;
		
		abcd[0] += A[i];
		abcd[1] += B[i];
		
		// C and D enter scaled by 4 times a weight that falls tenfold per depth band: 0.1 up to
		// depth 5, 0.01 up to 12, 0.001 up to 32 and 0.0001 above. At depth 20, C[i] therefore
		// contributes 0.004·C[i].
		double inverseReadLength = 0.01;
		if (averageDepth <= 5) inverseReadLength *= 10;
		else if (averageDepth <= 12) inverseReadLength *= 1;
		else if (averageDepth <= 32) inverseReadLength *= 0.1;
		else inverseReadLength *= 0.01;
		
		abcd[2] += 4.0 * inverseReadLength * C[i];
		abcd[3] += 4.0 * inverseReadLength * D[i];
		
		return true;
	}
	
	private int averageDepth;
	
	private int numReads;
	private int[] matePairIDs;
	/**
	 * Clipped [start, end) offsets of each read, relative to begin.
	 */
	private int[][] readRanges;
	private double[] haplotypeSelectionParameters;
	/**
	 * Per-sweep marks for reads already solved, either alone or as part of a mate pair.
	 */
	private boolean[] applied;
}
