/*
 * Estimates a per-read haplotype selection value in (0,1] for the reads over one window and keeps
 * the per-read coefficients needed to re-optimise these values quickly. The constructor builds a
 * table of overlapping reads, clamped read ranges and the coefficient arrays A–D. After that,
 * update calls solve, for each read together with its mate, a one-dimensional problem by
 * bisection. Each change is pushed into the D coefficients of overlapping reads, so later solves
 * see it. A and B come only from setHaplotypeSelectionValue; reset restores every value to 0.5 and
 * rebuilds D.
 */
package org.BeltaLin.HapMonster4;

import java.util.ArrayList;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;

public class FastDataController extends DataController {

	/**
	 * Used only by updateABCD to choose how strongly the C and D terms are weighted.
	 */
	private int averageDepth;
	private int numReads;
	private int[] matePairIDs;
	/**
	 * Per-read half-open range [start, end) as offsets from the window begin. Start is clamped to
	 * at least 0 and end to at most the window length, so an empty or negative range marks a read
	 * that updateABCD skips.
	 */
	private int[][] readRanges;
	private double[] haplotypeSelectionParameters; 

	public FastDataController(int begin,
							  int end,
							  ExtendedPileup[] pileupDataSet,
							  ShortRead[] shortReads,
							  int averageDepth) {
		super(shortReads.length);
		this.averageDepth = averageDepth;
		numReads = shortReads.length;
		initializeHaplotypeSelection(begin, end, pileupDataSet, shortReads);
		applied = new boolean[numReads];
	}

	public int getMatePairID(int id) {
		return matePairIDs[id];
	}

	/**
	 * Adds the change between two value pairs to the read's accumulators: index 1 goes into A and
	 * index 0 into B. Keeping both the previous and current pair lets a caller replace its
	 * contribution without rebuilding A and B.
	 */
	public void setHaplotypeSelectionValue(double[] currentValues,
												       double[] previousValues,
												       int readID) {
		coefficientA[readID] += currentValues[1] - previousValues[1];
		coefficientB[readID] += currentValues[0] - previousValues[0];

	}

	/**
	 * Writes one diagnostic line to stderr in the order B, A, then current and previous values.
	 */
	public void print(int readID,
				double[] currentValues,
				double[] previousValues) {
		System.err.println(readID + ": "  +
				coefficientB[readID] + ", " + coefficientA[readID] + "; " +
				currentValues[0] + ", " + currentValues[1] + "; " +
				previousValues[0] + ", " + previousValues[1]);
			
	}


	public double getHaplotypeSelectionParameter(int readID) {
		return haplotypeSelectionParameters[readID];	
	}
		

	/**
	 * Links read i to each lower-ID read in the pileup column at i's start position, or column 0
	 * if i starts before the window. Each entry is a tuple of the neighbour ID and the index of
	 * the mirrored entry in that neighbour's list. This lets updates adjust the neighbour's
	 * coefficient without searching.
	 */
	private void constructOverlappingReadTable(int begin,
											   ExtendedPileup[] pileupData,
											   ShortRead[] reads) {

		int numReads = reads.length;
		
		// initialize overlapping graph
		List<int[]>[] readOverlappingGraph = new List[numReads];
		for (int i = 0; i < numReads; i++) {
			readOverlappingGraph[i] = new ArrayList<int[]>();
		}

		// construct overlapping graph
		for (int i = 0; i < numReads; i++) {
			int q = reads[i].begin() >= begin ? reads[i].begin() - begin : 0;
			if (q >= pileupData.length)
				continue;
			ExtendedPileup pileup = pileupData[q];
			for (int d = 0; d < pileup.depth(); d++) {
				int id = pileup.readID(d);
				// The loop stops at the first read in the column whose ID is not below i, so only
				// reads listed before it are linked.
				if (id >= i) {
					break;
				}
				int[] tuple = new int[2];
				tuple[0] = id;
				// Taken before the reverse tuple is added, so it is exactly the index that reverse
				// tuple will occupy.
				tuple[1] = readOverlappingGraph[id].size();
				readOverlappingGraph[i].add(tuple);

				tuple = new int[2];
				tuple[0] = i;
				// Reads are processed in rising ID order, so i's list holds only these forward
				// entries while they are added, and d equals their index in it.
				tuple[1] = d;
				readOverlappingGraph[id].add(tuple);
			}
		}

		this.readOverlappingGraph = readOverlappingGraph;
	}

	private void initializeHaplotypeSelection(
			int begin,
			int end,
			ExtendedPileup[] pileupData,
			ShortRead[] reads) {

		// construct reading overlapping table
		constructOverlappingReadTable(begin, pileupData, reads);

		// construct read ranges
		int length = end - begin;
		readRanges = new int[reads.length][2];
		int numReads = reads.length;
		haplotypeSelectionParameters = new double[numReads];	

		matePairIDs = new int[numReads];
		for (int i = 0; i < numReads; i++) {
			readRanges[i][0] = reads[i].begin() - begin;
			readRanges[i][1] = reads[i].end() - begin;
			matePairIDs[i] = reads[i].matePairID();
			
			if (readRanges[i][0] < 0)
				readRanges[i][0] = 0;
			if (readRanges[i][1] > length)
				readRanges[i][1] = length;

			haplotypeSelectionParameters[i] = 0.5;
		}

		// construct coefficients
		coefficientsForC = new double[numReads][];
		for (int i = 0; i < numReads; i++) {
			int size = readOverlappingGraph[i].size();
			coefficientsForC[i] = new double[size];
			for (int j = 0; j < size; j++) {
				coefficientsForC[i][j] = 0.0;
			}
		}

		// Maps a neighbour's read ID to its slot in read i's list. It is refilled for each i
		// before that read's positions are scanned.
		int[] pointer = new int[numReads];
		for (int i = 0; i < numReads; i++) {
			int readStart = readRanges[i][0];
			int readEnd   = readRanges[i][1];

			int j = 0;
			for (int[] tuple : readOverlappingGraph[i]) {
				pointer[tuple[0]] = j++;
			}
			
			for (int position = readStart; position < readEnd; position++) {
				ExtendedPileup pileup = pileupData[position];
				// Each overlapping read gets 1/depth per shared column. For example, 30 columns at
				// depth 10 give a coefficient of 3.0.
				double inverseDepth = 1.0 / pileup.depth();
				for (int d = 0; d < pileup.depth(); d++) {
					int k = pileup.readID(d);

					if (k == i) {
						continue;
					}
					coefficientsForC[i][pointer[k]] += inverseDepth;
				}
			}
		}

		//construct fast mode
		coefficientA = new double[numReads];
		coefficientB = new double[numReads];
		coefficientC = new double[numReads];
		coefficientD = new double[numReads];

		for (int i = 0; i < numReads; i++) {
			initializeABCD(i, pileupData);
		}
	}


	/**
	 * Reverts to the starting state without rebuilding the overlap table or C. All values go back
	 * to 0.5 first, so each D is then recomputed from those values.
	 */
	public void reset() {
		for (int i = 0; i < numReads; i++) {
			haplotypeSelectionParameters[i] = 0.5;
		}
		for (int i = 0; i < numReads; i++) {
			coefficientB[i] = coefficientA[i] = 0.0;

			int readStart = readRanges[i][0];
			int readEnd   = readRanges[i][1];

			int readLength = readEnd - readStart;
			
			int j = 0;
			double D = 0.5 * readLength;
			for (int[] tuple : readOverlappingGraph[i]) {
				D -= coefficientsForC[i][j++] * haplotypeSelectionParameters[tuple[0]];
			}
			coefficientD[i] = D;
		}
	}




	/**
	 * C is the sum of 1/depth over the read's columns. D is half the read length minus each
	 * neighbour's coefficient times its current value. For example, length 100 and three
	 * neighbours with coefficient 10 at 0.5 give D = 50 − 15 = 35.
	 */
	private void initializeABCD(int i, ExtendedPileup[] pileupData) {
		int readStart = readRanges[i][0];
		int readEnd   = readRanges[i][1];

		int readLength = readEnd - readStart;

		double a = 0.0;
		double b = 0.0;
		double c = 0.0;

		for (int position = readStart; position < readEnd; position++) {
			ExtendedPileup pileup = pileupData[position];
			double inverseDepth = 1.0 / pileup.depth();
			c += inverseDepth;
		}
	
		coefficientA[i] = a;
		coefficientB[i] = b;
		coefficientC[i] = c;

		double D = 0.5 * readLength;
		int j = 0;
		for (int[] tuple : readOverlappingGraph[i]) {
			D -= coefficientsForC[i][j++] * haplotypeSelectionParameters[tuple[0]];
		}
		coefficientD[i] = D;
	}


	/**
	 * Scratch buffer shared by both single-read solvers and cleared before each use, so two solves
	 * must not run at once on one instance.
	 */
	private double[] coefficients = new double[4];
	private double[] coefficientA, coefficientB, coefficientC, coefficientD;
	private List<int[]>[] readOverlappingGraph;
	private double[][] coefficientsForC;
	private  boolean[] applied;

	/**
	 * Runs numIterations sweeps over all reads. In each sweep a read and its mate are solved once
	 * as a unit, because applied marks the mate as done. Each new value is pushed into the
	 * neighbours' D before the next read is solved.
	 */
	public void updateHaplotypeSelectorParameters(int numIterations) {
		
		boolean[] applied = this.applied;

		int[] matePairIDs = this.matePairIDs;
		
		
		for (int l = 0; l < numIterations; l++) {
			for (int i = 0; i < numReads; i++) {
				applied[i] = false;
			}

			for (int i = 0; i < numReads; i++) {			
				if (applied[i]) {
					continue;
				}
				
				int j = matePairIDs[i];

				coefficients[0] = 0.0;
				coefficients[1] = 0.0;
				coefficients[2] = 0.0;
				coefficients[3] = 0.0;
		
				double haplotypeSelectionParameter = haplotypeSelectionParameters[i];					
				boolean flagI = updateABCD(coefficients, haplotypeSelectionParameter, i);
				// Both calls add into the same buffer, so the mate's A–D are summed with read i's.
				// A mate ID below 0 contributes nothing.
				boolean flagJ = updateABCD(coefficients, haplotypeSelectionParameter, j);
				if (!flagI && !flagJ) {
					continue;
				}

				double a = coefficients[0];
				double b = coefficients[1];
				double c = coefficients[2];
				double d = coefficients[3];

				double pointA = 1e-20;
				double pointB = 1.0;
				double pointC;

				// The root sought is where g(p) = a/p − b/(1−p) − c·p + d crosses zero. If g is
				// already non-positive at the lower bound, the lower bound is taken.
				if (a / pointA - b / (1.0 - pointA) - c * pointA + d <= 0.0) {
					haplotypeSelectionParameter = pointA;
				} else if (a / pointB - b / (1.0 - pointB) - c * pointB + d >= 0.0) {
					// Because 1 − pointB is 0, b/0 is +infinity for b > 0 and NaN for b = 0,
					// making the test false. The value 1.0 is therefore chosen only when b is
					// negative.
					haplotypeSelectionParameter = pointB;
				} else {
					// bisection on the gradient
					int repeat = 20;
					// Positive g moves the lower end up and negative g moves the upper end down.
					// After 20 halvings the bracket is about 1/2^20 wide, roughly 1e-6, and its
					// midpoint is returned.
					for (int k = 0; k < repeat; k++) {
						pointC = 0.5 * (pointA + pointB);

						double gradient = a / pointC - b / (1.0 - pointC) - c * pointC + d;
						if (gradient > 0.0) {
							pointA = pointC;
						} else if (gradient < 0.0) {
							pointB = pointC;
						} else {
							break;
						} 
					}
					haplotypeSelectionParameter = 0.5 * (pointA + pointB);
				}

				
				if (flagI) {
					updateHaplotypeSelectionParameters(i, haplotypeSelectionParameters[i], haplotypeSelectionParameter);
				}
				if (flagJ) {
					// The mate's old value is read from index i, since mates are kept equal.
					updateHaplotypeSelectionParameters(j, haplotypeSelectionParameters[i], haplotypeSelectionParameter);
				}

				haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
				applied[i] = true;
		
				if (j >= 0) {
					haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
					applied[j] = true;
				}
			}
		}
	}	

	/**
	 * Same solve for one read and its mate, but with a lower bound of 1e-30. Only the mate is
	 * marked in applied.
	 */
	public void updateHaplotypeSelectionParameter(int i) {
		int j = matePairIDs[i];

		coefficients[0] = 0.0;
		coefficients[1] = 0.0;
		coefficients[2] = 0.0;
		coefficients[3] = 0.0;
		
		double haplotypeSelectionParameter = haplotypeSelectionParameters[i];					
		boolean flagI = updateABCD(coefficients, haplotypeSelectionParameter, i);
		boolean flagJ = updateABCD(coefficients, haplotypeSelectionParameter, j);
		if (!flagI && !flagJ) {
			return;
		}

		double a = coefficients[0];
		double b = coefficients[1];
		double c = coefficients[2];
		double d = coefficients[3];

		double pointA = 1e-30;
		double pointB = 1.0;
		double pointC;

		if (a / pointA - b / (1.0 - pointA) - c * pointA + d <= 0.0) {
			haplotypeSelectionParameter = pointA;
		} else if (a / pointB - b / (1.0 - pointB) - c * pointB + d >= 0.0) {
			haplotypeSelectionParameter = pointB;
		} else {
			// bisection on the gradient
			int repeat = 20;
			for (int k = 0; k < repeat; k++) {
				pointC = 0.5 * (pointA + pointB);

				double gradient = a / pointC - b / (1.0 - pointC) - c * pointC + d;
				if (gradient > 0.0) {
					pointA = pointC;
				} else if (gradient < 0.0) {
					pointB = pointC;
				} else {
					break;
				} 
			}
			haplotypeSelectionParameter = 0.5 * (pointA + pointB);
		}

		
		if (flagI) {
			updateHaplotypeSelectionParameters(i, haplotypeSelectionParameters[i], haplotypeSelectionParameter);
		}
		if (flagJ) {
			updateHaplotypeSelectionParameters(j, haplotypeSelectionParameters[i], haplotypeSelectionParameter);
		}

		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;

		if (j >= 0) {
			haplotypeSelectionParameters
				[j] = haplotypeSelectionParameter;
			applied[j] = true;
		}
	}

	/**
	 * Sets a read and its mate to a given value without solving. The difference from read i's old
	 * value is pushed into the D of every read that overlaps either of them.
	 */
	public void updateHaplotypeSelectionParameter(int i, double haplotypeSelectionParameter) {
		double haplotypeSelectionParameterHat = haplotypeSelectionParameters[i];
		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		for (int[] tuple : readOverlappingGraph[i]) {
			int j = tuple[0];
			int k = tuple[1];
			coefficientD[j] -= coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
		}
	
		int l = matePairIDs[i];
		if (l >= 0) {
			haplotypeSelectionParameters[l] = haplotypeSelectionParameter;
			for (int[] tuple : readOverlappingGraph[l]) {
				int j = tuple[0];
				int k = tuple[1];
				coefficientD[j] -= coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
			}
		}
	}

	/**
	 * Keeps D[j] = 0.5·length − Σ C·value current. For example, coefficient 4 and a change from
	 * 0.5 to 0.9 lower D[j] by 1.6.
	 */
	private void updateHaplotypeSelectionParameters(int i, 
			double haplotypeSelectionParameterHat, 
			double haplotypeSelectionParameter) {
		for (int[] tuple : readOverlappingGraph[i]) {
			int j = tuple[0];
			int k = tuple[1];
			coefficientD[j] -= coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
		}	
	}

	/**
	 * Returns false for a negative ID or an empty range, so callers can skip reads with no data.
	 * Otherwise it adds A and B unchanged and adds C and D with a depth-dependent weight.
	 */
	private boolean updateABCD(double[] coefficients, double haplotypeSelectionParameter, int i) {
		if (i < 0)
			return false;
		
		int readStart = readRanges[i][0];
		int readEnd   = readRanges[i][1];

		int readLength = readEnd - readStart;
		if (readLength <= 0) {
			return false;
		}

		coefficients[0] += coefficientA[i];
		coefficients[1] += coefficientB[i];

		// The weight is 1e-2 up to depth 12, 1e-3 up to 32 and 1e-4 above. For example, at depth
		// 20 a C of 3 adds 4·0.001·3 = 0.012.
		double inverseReadLength = 1e-2;
		
		if (averageDepth <= 5 ) {
			inverseReadLength *= 1.0;
		} else if (averageDepth <= 12) {
			inverseReadLength *= 1.0;
		} else if (averageDepth <= 32) {
			inverseReadLength *= 1.0e-1;
		} else {
			inverseReadLength *= 1.0e-2;
		}

		coefficients[2] += 4.0 * inverseReadLength * coefficientC[i];
		coefficients[3] += 4.0 * inverseReadLength * coefficientD[i];

		return true;
	}
}
