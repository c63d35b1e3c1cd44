/*
 * Estimates one haplotype selection parameter per read, in (0, 1], by coordinate updates that give
 * a read and its mate one shared value. Each read maps to a clipped range of offsets in the window
 * [begin, end). `sumsOfHaplotypeSelectionParameters[p]` holds the total parameter of all reads
 * covering offset p. An update first subtracts the pair's current value from these sums inside
 * `updateABCD`, then bisects for the root of A/x − B/(1−x) − Cx + D, and finally adds the new
 * value back. A and B per read come from `setHaplotypeSelectionValue`; C is the read's summed
 * inverse depth.
 */
package org.BeltaLin.HapMonster4;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;
import org.ElveVan.Matrix;

public class DataControllerGenome extends DataController
{
	private int averageDepth;
	private int numReads;

	private int[] matePairIDs;
	
	private double[] sumsOfHaplotypeSelectionParameters;
	private int[] readRangeStarts;
	private int[] readRangeEnds;
	private int[] depth;
	
	private double[] haplotypeSelectionParameters;
	
	private boolean[] applied;
	
	public DataControllerGenome(int begin, int end, ExtendedPileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth)
	{
		// The superclass allocates one flag per read before the mate IDs here are filled in.
		super(shortReads.length);
		this.averageDepth = averageDepth;
		numReads = shortReads.length;
		initializeHaplotypeSelection(begin, end, pileupDataSet, shortReads);
		applied = new boolean[numReads];
	}
	
	public int getMatePairID(int id)
	{
		return matePairIDs[id];
	}
	
	public void setHaplotypeSelectionValue(double[] currentValues, double[] previousValues, int readID)
	{
		// Adds only the change since `previousValues`, so A and B keep running totals of index 1
		// and index 0 respectively.
		A[readID] += currentValues[1] - previousValues[1];
		B[readID] += currentValues[0] - previousValues[0];
	}
	
	public double getHaplotypeSelectionParameter(int readID)
	{
		return haplotypeSelectionParameters[readID];
	}
	
	private void initializeHaplotypeSelection(int begin, int end, ExtendedPileup[] pileupData, ShortRead[] readData)
	{
		int length = end - begin;
		
		readRangeStarts = new int[readData.length];
		readRangeEnds = new int[readData.length];
		
		int numReads = readData.length;
		
		haplotypeSelectionParameters = new double[numReads];
		matePairIDs = new int[numReads];
		
		for (int i = 0; i < numReads; i ++)
		{
			// Offsets are relative to `begin` and clamped to [0, length]. For example, with
			// begin=100, end=200, a read spanning 90..150 gives 0..50, and a read starting at 250
			// gives 150..100, an empty range that `updateABCD` skips.
			readRangeStarts[i] = readData[i].begin() - begin;
			readRangeEnds[i] = readData[i].end() - begin;
			
			matePairIDs[i] = readData[i].matePairID();
			if (readRangeStarts[i] < 0) readRangeStarts[i] = 0;
			if (readRangeEnds[i] > length) readRangeEnds[i] = length;

			haplotypeSelectionParameters[i] = 0.5;
		}
		
		sumsOfHaplotypeSelectionParameters = new double[length];
		
		depth = new int[length];
		for (int i = 0; i < length; i ++)
		{
			// `pileupData` is indexed by offset and needs at least `length` entries.
			depth[i] = pileupData[i].depth();
		}
		
		setSumsOfHaplotypeSelectionParameters();
		initialize(pileupData);
	}
	
	public void reset()
	{
		for (int i = 0; i < numReads; i ++)
		{
			// C is kept because it depends only on coverage and depth, not on the parameters.
			B[i] = A[i] = 0.0;
			haplotypeSelectionParameters[i] = 0.5;
		}
		setSumsOfHaplotypeSelectionParameters();
	}
	
	private void setSumsOfHaplotypeSelectionParameters()
	{
		// Rebuilds the sums from scratch. With every parameter at 0.5, an offset covered by 4
		// reads gets 2.0.
		Matrix.zero(sumsOfHaplotypeSelectionParameters);
		for (int i = 0; i < numReads; i ++)
		{
			double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
			int readStart = readRangeStarts[i];
			int readEnd = readRangeEnds[i];
			
			for (int position = readStart; position < readEnd; position ++)
			{
				sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
			}
		}
	}
	
	/**
	 * Scratch accumulator shared by both update methods; cleared before each use.
	 */
	private double[] abcd = new double[4];
	
	public void updateHaplotypeSelectorParameters(int numIterations)
	{
		boolean[] applied = this.applied;
		
		int[] matePairIDs = this.matePairIDs;
		
		double A, B, C, D, haplotypeSelectionParameter;
		
		double[] sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
		double[] haplotypeSelectionParameters = this.haplotypeSelectionParameters;
		int[] readRangeStarts = this.readRangeStarts;
		int[] readRangeEnds = this.readRangeEnds;
		
		for (int l = 0; l < numIterations; l ++)
		{
			for (int i = 0; i < numReads; i ++)
			{
				// Cleared on each pass, so each read pair is updated at most once per pass.
				applied[i] = false;
			}
		
			for (int i = 0; i < numReads; i ++)
			{
				if (applied[i]) continue;
				
				boolean flagI, flagJ;
				
				int j = matePairIDs[i];
				
				abcd[0] = 0.0;
				abcd[1] = 0.0;
				abcd[2] = 0.0;
				abcd[3] = 0.0;
				
				haplotypeSelectionParameter = haplotypeSelectionParameters[i];
				// Both calls subtract the same current value of read i; j may be -1, in which case
				// the call returns false and touches nothing.
				flagI = updateABCD(abcd, haplotypeSelectionParameter, i);
				flagJ = updateABCD(abcd, haplotypeSelectionParameter, j);
				
				// Neither range was subtracted, so the sums stay valid when skipping.
				if (!flagI && !flagJ) continue;
				
				A = abcd[0];
				B = abcd[1];
				C = abcd[2];
				D = abcd[3];

				// bisection for the root of the gradient on (pointA, pointB]
				{
					// The lower bound stays just above 0 to avoid division by zero. Twenty
					// halvings narrow the bracket to 2^-20 of its width. For example, A=B=1 and
					// C=D=0 give 1/x − 1/(1−x), which is exactly 0 at the first midpoint 0.5, so
					// the loop breaks and returns about 0.5.
					double pointA = 1e-30;
					double pointB = 1.0;
					double pointC = 1.0;
					double function_value;
					{
						function_value = A / pointA - B / (1 - pointA) - C * pointA + D;
						if (function_value <= 0.0) 
						{
							haplotypeSelectionParameter = pointA;
						}
						else
						{
							function_value = A / pointB - B / (1 - pointB) - C * pointB + D;
							if (function_value >= 0.0) 
							{
								haplotypeSelectionParameter = pointB;
							}
							else
							{
								int repeat = 20;
								for (int kkk = 0; kkk < repeat; kkk ++)
								{
									pointC = 0.5 * (pointA + pointB);
									function_value = A / pointC - B / (1 - pointC) - C * pointC + D;
									if (function_value > 0.0)
									{
										pointA = pointC;
									}
									else if (function_value < 0.0)
									{
										pointB = pointC;
									}
									else
									{
										break;
									}
								}
								haplotypeSelectionParameter = 0.5 * (pointA + pointB);
							}
						}
					}
				}
				
				haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
				// Both mates are marked, so the mate is not recomputed later in the same pass.
				applied[i] = true;
				if (j >= 0) 
				{
					haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
					applied[j] = true;
				}
				
				// Adds the new value back only over ranges that `updateABCD` subtracted, which
				// restores the sum invariant.
				if (flagI)
				{
					int readStart = readRangeStarts[i];
					int readEnd = readRangeEnds[i];
					for (int position = readStart; position < readEnd; position ++)
					{
						sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
					}
				}
				
				if (flagJ)
				{
					int readStart = readRangeStarts[j];
					int readEnd = readRangeEnds[j];
					for (int position = readStart; position < readEnd; position ++)
					{
						sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
					}
				}
			}
		}
	}
	
	public void updateHaplotypeSelectionParameter(int i, double haplotypeSelectionParameter)
	{
		// Both the read and its mate are assumed to hold this old value, since it is removed from
		// both ranges.
		double haplotypeSelectionParameterHat = haplotypeSelectionParameters[i];
		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		
		int readStart = readRangeStarts[i];
		int readEnd = readRangeEnds[i];
		for (int position = readStart; position < readEnd; position ++)
		{
			sumsOfHaplotypeSelectionParameters[position] -= haplotypeSelectionParameterHat;
			sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
		}
		
		int j = matePairIDs[i];
		if (j >= 0)
		{
			haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
			readStart = readRangeStarts[j];
			readEnd = readRangeEnds[j];
			for (int position = readStart; position < readEnd; position ++)
			{
				sumsOfHaplotypeSelectionParameters[position] -= haplotypeSelectionParameterHat;
				sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
			}
		}
	}
	
	public void updateHaplotypeSelectionParameter(int i)
	{
		boolean flagI, flagJ;
		
		int j = matePairIDs[i];
		
		abcd[0] = 0.0;
		abcd[1] = 0.0;
		abcd[2] = 0.0;
		abcd[3] = 0.0;
		
		// Same single-pair step as in the pass loop, but with a lower bound of 1e-20 and without
		// resetting the `applied` flags.
		double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
		flagI = updateABCD(abcd, haplotypeSelectionParameter, i);
		flagJ = updateABCD(abcd, haplotypeSelectionParameter, j);
		
		if (!flagI && !flagJ) return;
		
		double A = abcd[0];
		double B = abcd[1];
		double C = abcd[2];
		double D = abcd[3];
		
		double function_value;
		
		{
			double pointA = 1e-20;
			double pointB = 1.0;
			double pointC = 1.0;
			
			function_value = A / pointA - B / (1 - pointA) - C * pointA + D;
			if (function_value <= 0.0) 
			{
				haplotypeSelectionParameter = pointA;
			}
			else
			{
				function_value = A / pointB - B / (1 - pointB) - C * pointB + D;
				if (function_value >= 0.0) 
				{
					haplotypeSelectionParameter = pointB;
				}
				else
				{
					int repeat = 20;
					for (int kkk = 0; kkk < repeat; kkk ++)
					{
						pointC = 0.5 * (pointA + pointB);
						function_value = A / pointC - B / (1 - pointC) - C * pointC + D;
						if (function_value > 0.0)
						{
							pointA = pointC;
						}
						else if (function_value < 0.0)
						{
							pointB = pointC;
						}
						else
						{
							break;
						}
					}
					haplotypeSelectionParameter = 0.5 * (pointA + pointB);
				}
			}
		}
		
		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		
		if (j >= 0) 
		{
			haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
			applied[j] = true;
		}
		
		if (flagI)
		{
			int readStart = readRangeStarts[i];
			int readEnd = readRangeEnds[i];
			for (int position = readStart; position < readEnd; position ++)
			{
				sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
			}
		}
		
		if (flagJ)
		{
			int readStart = readRangeStarts[j];
			int readEnd = readRangeEnds[j];
			for (int position = readStart; position < readEnd; position ++)
			{
				sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
			}
		}
		
	}
	
	private double[] A;
	private double[] B;
	private double[] C;

	private void initialize(ExtendedPileup[] pileupDataSet)
	{
		// A and B start at zero and change only through `setHaplotypeSelectionValue`.
		this.A = new double[numReads];
		this.B = new double[numReads];
		this.C = new double[numReads];
		
		double A, B, C;
		int readStart, readEnd;
		for (int i = 0; i < numReads; i ++)
		{
			A = B = C = 0.0;
			
			readStart = readRangeStarts[i];
			readEnd = readRangeEnds[i];
			for (int position = readStart; position < readEnd; position ++)
			{
				// C sums the inverse depth over the read's range. For example, covering depths 2
				// and 4 gives 0.75.
				C += 1.0 / pileupDataSet[position].depth();
			}
			
			this.A[i] = A;
			this.B[i] = B;
			this.C[i] = C;
		}
	}
	
	private boolean updateABCD(double[] abcd, double haplotypeSelectionParameter, int i)
	{
		// Returns false for a missing mate or an empty range without changing any sums.
		if (i < 0) return false;
		
		int readStart = readRangeStarts[i];
		int readEnd = readRangeEnds[i];
		int length = readEnd - readStart;
		if (length <= 0) return false;
		
		double A = this.A[i];
		double B = this.B[i];
		double C = this.C[i];
		double D = 0.5 * length;
		
		double[] sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
		for (int position = readStart; position < readEnd; position ++)
		{
			double inverseDepth = 1.0 / depth[position];
			
			// Removes this read's own value, so D reflects only other reads. The caller must add a
			// value back afterwards.
			sumsOfHaplotypeSelectionParameters[position] -= haplotypeSelectionParameter;
			D -= inverseDepth * sumsOfHaplotypeSelectionParameters[position];
		}
		
		abcd[0] += A;
		abcd[1] += B;
		
		// The scale is 0.01 for depth up to 12, 0.001 up to 32, and 0.0001 above. For example,
		// depth 20 multiplies C and D by 4 × 0.001 = 0.004.
		double value = 0.01;
		if (averageDepth <= 5)
		{
			value *= 1.0;
		}
		else if (averageDepth <= 12)
		{
			value *= 1.0;
		}
		else if (averageDepth <= 32)
		{
			value *= 0.1;
		}
		else
		{
			value *= 0.01;
		}
		
		abcd[2] += 4.0 * value * C;
		abcd[3] += 4.0 * value * D;
		
		return true;
	}
}
