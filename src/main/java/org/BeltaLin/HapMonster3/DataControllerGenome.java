/*
 * Estimates a selection parameter in (0,1] for each read in the window [begin,end), starting every
 * read at 0.5. Mates share one value. A per-position array keeps the sum of the parameters of all
 * reads that cover each position. Each update removes the read's own value from that sum, gathers
 * coefficients in updateABCD, finds the stationary point of A/p − B/(1−p) − C'p + d' by bisection,
 * and adds the new value back. A and B come from setHaplotypeSelectionValue, and C comes from
 * inverse depths set up at construction.
 */
package org.BeltaLin.HapMonster3;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;
import org.ElveVan.Matrix;

public class DataControllerGenome extends DataController
{
	private int averageDepth;
	
	private int numReads;
	
	private int[] matePairIDs;
	
	/**
	 * Invariant: each entry equals the sum of the parameters of the reads whose clamped range
	 * covers that window position.
	 */
	private double[] sumsOfHaplotypeSelectionParameters;

	/**
	 * Start of each read's range relative to begin, clamped to [0,length]. The end is exclusive.
	 */
	private int[] readRangeStarts;

	private int[] readRangeEnds;
	
	private int[] depth;
	
	/**
	 * Marks the reads already handled in the current pass of updateHaplotypeSelectorParameters.
	 */
	private boolean[] applied;
	
	private double[] haplotypeSelectionParameters;
	

	public DataControllerGenome(int begin, int end, ExtendedPileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth)
	{
		super(shortReads.length);
		
		this.averageDepth = averageDepth;
		
		this.numReads = shortReads.length;
		
		initializeHaplotypeSelection(begin, end, pileupDataSet, shortReads);
		
		this.applied = new boolean[this.numReads];
	}
	
	@Override
	public int getMatePairID(int id)
	{
		return matePairIDs[id];
	}
	
	public void setHaplotypeSelectionValue(double[] currentValue, double[] previousValue, int readID)
	{
		// A gathers the change in element 1 and B the change in element 0. With previous {0.2,0.3}
		// and current {0.1,0.6}, A gains 0.3 and B gains −0.1.
		this.A[readID] += currentValue[1] - previousValue[1];
		this.B[readID] += currentValue[0] - previousValue[0];
	}
	
	public double getHaplotypeSelectionParameter(int readID)
	{
		return this.haplotypeSelectionParameters[readID];
	}
	
	private void initializeHaplotypeSelection(int begin, int end, ExtendedPileup[] pileupData, ShortRead[] readData)
	{
		// pileupData must hold at least this many entries, indexed from begin.
		int length = end - begin;
		
		this.readRangeStarts = new int[readData.length];
		this.readRangeEnds = new int[readData.length];
		
		int numReads = readData.length;
		
		this.haplotypeSelectionParameters = new double[numReads];
		this.matePairIDs = new int[numReads];
		
		for (int i = 0; i < numReads; i++)
		{
			this.readRangeStarts[i] = readData[i].begin() - begin;
			this.readRangeEnds[i] = readData[i].end() - begin;
			
			this.matePairIDs[i] = readData[i].matePairID();
			
			// Reads that stick out of the window are cut back to it, so a read lying wholly
			// outside has a range of length zero and updates skip it.
			if (this.readRangeStarts[i] < 0)
			{
				this.readRangeStarts[i] = 0;
			}
			
			if (this.readRangeEnds[i] > length)
			{
				this.readRangeEnds[i] = length;
			}
			
			this.haplotypeSelectionParameters[i] = 0.5;
		}
		
		this.sumsOfHaplotypeSelectionParameters = new double[length];
		this.depth = new int[length];

		for (int i = 0; i < length; i++)
		{
			depth[i] = pileupData[i].depth();
		}
		
		// The sums are built from the initial 0.5 values before the A, B and C coefficients are
		// created.
		setSumsOfHaplotypeSelectionParameters();
		
		initialize(pileupData);
	}
	
	public void reset()
	{
		for (int i = 0; i < numReads; i++)
		{	
			// Only A, B and the parameters are reset. C depends only on depth and is kept.
			this.B[i] = this.A[i] = 0;
			
			this.haplotypeSelectionParameters[i] = 0.5;
		}

		setSumsOfHaplotypeSelectionParameters();
	}
	
	
	private void setSumsOfHaplotypeSelectionParameters()
	{	
		Matrix.zero(this.sumsOfHaplotypeSelectionParameters);
		
		for (int i = 0; i < this.numReads; i++)
		{
			double haplotypeSelectionParameter = this.haplotypeSelectionParameters[i];
			
			int readStart = readRangeStarts[i];
			int readEnd = readRangeEnds[i];
			
			for (int position = readStart; position < readEnd; position++)
			{	
				this.sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
			}
		}
	}
	
	/**
	 * Scratch buffer holding the accumulated A, B, C and d, overwritten on each update.
	 */
	private double[] abcd = new double[4];
	private double[] A;
	private double[] B;
	/**
	 * For each read, the sum of 1/depth over the positions it covers.
	 */
	private double[] C;
	
	public void updateHaplotypeSelectorParameters(int numIterations)
	{
		// Twenty halvings shrink the search interval from 1 to about 2^−20 ≈ 9.5e−7.
		int repeat = 20;
		
		boolean[] applied = this.applied;
		
		int[] matePairIDs = this.matePairIDs;

		double[] sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
		
		double[] haplotypeSelectionParameters = this.haplotypeSelectionParameters;
		
		int[] readRangeStarts = this.readRangeStarts;
		int[] readRangeEnds = this.readRangeEnds;
		
		for (int l = 0; l < numIterations; l++)
		{
			// Flags are cleared at the start of each pass, so every read or mate pair is solved
			// once per pass.
			for (int i = 0; i < this.numReads; i++)
			{
				applied[i] = false;
			}
			
			for (int i = 0; i < this.numReads; i++)
			{
				if (applied[i] == true)
				{
					continue;
				}
				
				int j = matePairIDs[i];
				
				// The coefficients of a read and its mate are summed into one shared equation.
				abcd[0] = abcd[1] = abcd[2] = abcd[3] = 0;
				
				double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
				
				boolean flagI = updateABCD(abcd, haplotypeSelectionParameter, i);
				boolean flagJ = updateABCD(abcd, haplotypeSelectionParameter, j);

				// A read with no covered range and no covered mate keeps its value, and its sums
				// stay untouched because updateABCD returned before changing them.
				if (flagI == false && flagJ == false)
				{
					continue;
				}
				
				double A = abcd[0];
				double B = abcd[1];
				double C = abcd[2];
				double d = abcd[3];
				
				// Bisection on the gradient A/p - B/(1-p) - C*p + d within (pointA, pointB)
				double pointA = 0.000000000000000000000000000001;
				double pointB = 1.0;
				
				// If the gradient is already non-positive just above zero, the near-zero endpoint
				// is taken. At p = 1, a positive B makes the B/(1−p) term −Infinity, so the second
				// test fails and bisection runs instead.
				if (A / pointA - B / (1.0 - pointA) - C * pointA + d <= 0.0)
				{
					haplotypeSelectionParameter = pointA;
				}
				else if (A / pointB - B / (1.0 - pointB) - C * pointB + d >= 0.0)
				{	
					haplotypeSelectionParameter = pointB;
				}
				else
				{
					for (int k = 0; k < repeat; k++)
					{
						double pointC = 0.5 * (pointA + pointB);
						
						double gradient = A / pointC - B / (1.0 - pointC) - C * pointC + d;

						if (gradient > 0.0)
						{
							pointA = pointC;
						}
						else if (gradient < 0.0)
						{
							pointB = pointC;
						}
						else
						{
							break;
						}
					}
					
					// The midpoint of the final bracket is the estimate.
					haplotypeSelectionParameter = 0.5 * (pointA + pointB);
				}
				
				haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
				applied[i] = true;
				
				// The mate takes the same value and is marked, so this pass skips it.
				if (j >= 0)
				{
					haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
					applied[j] = true;
				}
				
				// This adds back the value that updateABCD subtracted, now with the new estimate,
				// which restores the invariant on the sums.
				if (flagI == true)
				{
					int readStart = readRangeStarts[i];
					int readEnd = readRangeEnds[i];

					for (int position = readStart; position < readEnd; position++)
					{	
						sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
					}
				}
				
				if (flagJ == true)
				{
					int readStart = readRangeStarts[j];
					int readEnd = readRangeEnds[j];

					for (int position = readStart; position < readEnd; position++)
					{	
						sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
					}
				}
			}
		}
	}
	
	/**
	 * Sets a value directly and swaps the read's old value for the new one in the sums over its
	 * range and its mate's range.
	 */
	public void updateHaplotypeSelectionParameter(int i, double haplotypeSelectionParameter)
	{
		double haplotypeSelectionParameterHat = haplotypeSelectionParameters[i];
		
		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		
		int readStart = readRangeStarts[i];
		int readEnd = readRangeEnds[i];
		
		for (int position = readStart; position < readEnd; position++)
		{	
			sumsOfHaplotypeSelectionParameters[position] -= haplotypeSelectionParameterHat;
			sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
		}

		int j = this.matePairIDs[i];
		
		if (j >= 0)
		{
			haplotypeSelectionParameters[j] = haplotypeSelectionParameter;

			readStart = readRangeStarts[j];
			readEnd = readRangeEnds[j];

			for (int position = readStart; position < readEnd; position++)
			{	
				sumsOfHaplotypeSelectionParameters[position] -= haplotypeSelectionParameterHat;
				sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
			}
		}
	}
	
	/**
	 * Solves the same equation as one step of the pass loop, for a single read and its mate.
	 */
	public void updateHaplotypeSelectionParameter(int i)
	{
		int j = this.matePairIDs[i];
		
		abcd[0] = abcd[1] = abcd[2] = abcd[3] = 0.0;
		
		double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
		
		boolean flagI = updateABCD(this.abcd, haplotypeSelectionParameter, i);
		boolean flagJ = updateABCD(this.abcd, haplotypeSelectionParameter, j);

		if (flagI == false && flagJ == false)
		{
			return;
		}
		
		double A = abcd[0];
		double B = abcd[1];
		double C = abcd[2];
		double d = abcd[3];
		
		// Bisection on the gradient A/p - B/(1-p) - C*p + d within (pointA, pointB)
		double pointA = 0.00000000000000000001;
		double pointB = 1;
		
		// Uses the same endpoint tests as the pass loop, with a slightly larger lower bound.
		if (A / pointA - B / (1.0 - pointA) - C * pointA + d <= 0.0)
		{
			haplotypeSelectionParameter = pointA;
		}
		else if (A / pointB - B / (1.0 - pointB) - C * pointB + d >= 0.0)
		{	
			haplotypeSelectionParameter = pointB;
		}
		else
		{
			double pointC;
			int repeat = 20;
			
			for (int k = 0; k < repeat; k++)
			{
				pointC = 0.5 * (pointA + pointB);
				
				double gradient = A / pointC - B / (1.0 - pointC) - C * pointC + d;

				if (gradient > 0)
				{
					pointA = pointC;
				}
				else if (gradient < 0)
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
		
		// Only the mate is marked as applied here.
		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		
		if (j >= 0)
		{
			haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
			applied[j] = true;
		}
		
		if (flagI == true)
		{
			int readStart = readRangeStarts[i];
			int readEnd = readRangeEnds[i];

			for (int position = readStart; position < readEnd; position++)
			{	
				sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
			}
		}
		
		if (flagJ == true)
		{
			int readStart = readRangeStarts[j];
			int readEnd = readRangeEnds[j];

			for (int position = readStart; position < readEnd; position++)
			{	
				sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
			}
		}
	}
	
	/**
	 * A and B start at zero. A read covering three positions with depths 2, 4 and 4 gets C = 1.0.
	 */
	private void initialize(ExtendedPileup[] pileupDataSet)
	{		
		this.A = new double[numReads];
		this.B = new double[numReads];
		this.C = new double[numReads];

		for (int i = 0; i < numReads; i++)
		{
			double A = 0;
			double B = 0;
			double C = 0;
			
			int readStart = readRangeStarts[i];
			int readEnd = readRangeEnds[i];
			
			for (int position = readStart; position < readEnd; position++)
			{
				C += 1.0 / pileupDataSet[position].depth();
			}
			
			this.A[i] = A;
			this.B[i] = B;
			this.C[i] = C;
		}
	}
	
	/**
	 * Returns false for a missing mate or an empty range, leaving the sums unchanged. Otherwise it
	 * removes this read's value from every covered sum and adds its terms to abcd.
	 */
	private boolean updateABCD(double[] abcd, double haplotypeSelectionParameter, int i)
	{
		if (i < 0)
		{
			return false;
		}
		
		int readStart = readRangeStarts[i];
		int readEnd = readRangeEnds[i];
		
		int readLength = readEnd - readStart;
		
		if (readLength <= 0)
		{
			return false;
		}
		
		double A = this.A[i];
		double B = this.B[i];
		double C = this.C[i];

		// d starts at half the read length and loses each position's sum of the other reads'
		// parameters, scaled by 1/depth.
		double d = 0.5 * readLength;
		
		double[] sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
		
		for (int position = readStart; position < readEnd; position++)
		{
			double inverseDepth = 1.0 / depth[position];
			
			sumsOfHaplotypeSelectionParameters[position] -= haplotypeSelectionParameter;
			
			d -= inverseDepth * sumsOfHaplotypeSelectionParameters[position];
		}
		
		abcd[0] += A;
		
		abcd[1] += B;
		
		// The weight shrinks as average depth grows: 0.1 at depth 5 or less, 0.01 up to 12, 0.001
		// up to 32, and 0.0001 above that.
		double inverseReadLength = 0.01;
		
		int averageDepth = this.averageDepth;
		
		if (averageDepth <= 5)
		{
			inverseReadLength *= 10;
		}
		else if (averageDepth <= 12)
		{
			inverseReadLength *= 1;
		}
		else if (averageDepth <= 32)
		{
			inverseReadLength *= 0.1;
		}
		else 
		{
			inverseReadLength *= 0.01;
		}

		// C and d share the factor 4 × weight. For example, at depth 20 both are scaled by 0.004.
		abcd[2] += 4.0 * inverseReadLength * C;
		
		abcd[3] += 4.0 * inverseReadLength * d;
		
		return true;
	}
}
