/*
 * Fits one haplotype selection value in [0,1] per read, with mates sharing one value, by
 * coordinate descent. Each read's span is clamped to the region, and a per-position sum of the
 * values of all covering reads is kept. updateABCD takes a read's value out of those sums and
 * gathers the coefficients of a one-dimensional gradient. Bisection then finds the root, and the
 * new value is added back. A and B build up from deltas passed to setHaplotypeSelectionValue, C is
 * fixed from inverse depths, and reset restarts every value at 0.5.
 */
package org.BeltaLin.HapMonster;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;
import org.ElveVan.Matrix;

public class DataControllerGenome extends DataController {

	private	int averageDepth;
	
	public DataControllerGenome(int referenceSeqBegin, int referenceSeqEnd,
			ExtendedPileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth) {

		super(shortReads.length);

		this.averageDepth = averageDepth;
		
		numReads = shortReads.length;

		initializeHaplotypeSelection(referenceSeqBegin, referenceSeqEnd, pileupDataSet, shortReads);
		
		// Allocated after initialization; nothing in initializeHaplotypeSelection reads it, but
		// the update methods do.
		applied = new boolean[numReads];
	}

	private int numReads;
	private int[] matePairIDs;

	/**
	 * ********************************************************************
	 * implementation of DataController's abstract methods
	 * ********************************************************************
	 */
	public int getMatePairID(int readID) {

		return matePairIDs[readID];
	}

	// delta = current value - previous value
	public void setHaplotypeSelectionValue(double[] currentValues, double[] previousValues, int readID) {

		// Adds only the change since the previous call, so A and B hold running totals; A follows
		// element 1 and B element 0. Example: previous {0.2, 0.7} and current {0.3, 0.5} change A
		// by -0.2 and B by +0.1.
		A[readID] += currentValues[1] - previousValues[1];
		B[readID] += currentValues[0] - previousValues[0];
		
	}
	
	public double getHaplotypeSelectionParameter(int readID) {

		return haplotypeSelectionParameters[readID];
	}

	/**
	 * ********************************************************************
	 * implementation of haplotype selection model parameter computation
	 * ********************************************************************
	 */
	private boolean[] applied;
	private double[] haplotypeSelectionParameters;
	private int[] readRangeStarts; 		// inclusive, starting point relative to the region begin
	private int[] readRangeEnds;			// exclusive, ending point relative to the region begin
	/**
	 * Per-position total of the values of covering reads; updateABCD subtracts a read's value for
	 * the duration of a solve, and the caller must add the new value back.
	 */
	private double[] sumsOfHaplotypeSelectionParameters;
	private int[] depth;					// depth

	private void initializeHaplotypeSelection(int referenceSeqBegin,  int referenceSeqEnd, 
				ExtendedPileup[] pileupData, ShortRead[] readData) {
	
		int referenceSeqLength = referenceSeqEnd - referenceSeqBegin;

		readRangeStarts = new int[readData.length];
		readRangeEnds = new int[readData.length];

		numReads = readData.length;
		haplotypeSelectionParameters = new double[numReads];
		matePairIDs = new int[numReads];
		
		for (int i = 0; i < numReads; i++)
		{
			// Offsets are clamped into [0, referenceSeqLength]. A read lying wholly before or
			// after the region ends up with end <= start, so the range loops never run and
			// updateABCD returns false for it.
			readRangeStarts[i] = readData[i].begin() - referenceSeqBegin;
			readRangeEnds[i] = readData[i].end() - referenceSeqBegin;
			matePairIDs[i] = readData[i].matePairID();
			
			if(readRangeStarts[i]<0)				
				readRangeStarts[i]=0;
			
			if(readRangeEnds[i]>referenceSeqLength)
				readRangeEnds[i] = referenceSeqLength;
			
			haplotypeSelectionParameters[i] = 0.5;
		}
		
		sumsOfHaplotypeSelectionParameters = new double[referenceSeqLength];
		depth = new int[referenceSeqLength];
		
		// pileupData is indexed by offset from referenceSeqBegin and must hold at least
		// referenceSeqLength entries.
		for (int i=0; i<referenceSeqLength; i++)
			depth[i] = pileupData[i].depth();
		
		setSumsOfHaplotypeSelectionParameters();
		
		initialize(pileupData);
	}
	
	public void reset() {
		
		for (int i=0; i<numReads; i++) {
			
			// C is kept because it depends only on read spans and depths.
			A[i] = B[i] = 0;
			haplotypeSelectionParameters[i] = 0.5; 
		}
		
		setSumsOfHaplotypeSelectionParameters();
	}
	
	//	per-position sum of the selection parameters of all reads covering the position
	private void setSumsOfHaplotypeSelectionParameters() {
		
		//	clear
		Matrix.zero(sumsOfHaplotypeSelectionParameters);

		// Every position in [start, end) gains the read's value; with all values at 0.5, a
		// position covered by 6 reads sums to 3.0.
		for (int i=0; i<numReads; i++) {
			
			double theta = haplotypeSelectionParameters[i];
			
			int start = readRangeStarts[i];
			int end = readRangeEnds[i];
			
			for (int j=start; j<end; j++)				
				sumsOfHaplotypeSelectionParameters[j] += theta;
		}
	}
	
	/**
	 * Scratch coefficients reused by both solvers and zeroed before each solve.
	 */
	private	double[] abcd = new double[4]; 
	private double[] A, B, C;

	public void updateHaplotypeSelectorParameters(int repeat) {

		//	Represent variables for readability.
		boolean[] applied = this.applied;

		int[] matePairIDs = this.matePairIDs;
		double[] sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
		double[] haplotypeSelectionParameters = this.haplotypeSelectionParameters;
		
		int[] readRangeStarts = this.readRangeStarts;
		int[] readRangeEnds = this.readRangeEnds;
		
		//	Coordinate descent over reads (mate pairs share one parameter),
		//	each coordinate solved by bisection on the gradient.
		for (int t=0; t<repeat; t++)
		{
			//	clear updated bit.
			
			for(int i=0;i<numReads;i++) {
				// Cleared on each sweep so that each read or mate pair is solved once per sweep;
				// marking the mate below keeps a pair from being solved twice.
				applied[i]=false;
			}
			
			for (int i=0; i<numReads; i++)
			{
				if (!applied[i])
				{
					int j = matePairIDs[i];
					
					abcd[0] = abcd[1] = abcd[2] = abcd[3] = 0; 
					
					double theta = haplotypeSelectionParameters[i];	//	current theta
					
					// Each call subtracts theta from the sums over its own span and adds into
					// abcd, so a pair's coefficients are summed; the mate gets read i's theta
					// because mates hold the same value.
					boolean bRead = updateABCD(abcd, theta, i);
					boolean bMate = updateABCD(abcd, theta, j);
					
					if (bRead || bMate)
					{
						double A = abcd[0];
						double B = abcd[1];
						double C = abcd[2];
						double D = abcd[3];
						
						// Solves f(x) = A/x - B/(1-x) - C*x + D = 0. With nonnegative A, B and C,
						// f falls as x grows, so a non-positive f at the left end pins theta
						// there, and a non-negative f at 1 pins it at 1.
						double x0 = 1e-30, x1 = 1.0;
						
						double r0 = A / x0 - B / (1.0 - x0) - C * x0 + D;
						
						if (r0 <= 0.0)
							theta = x0;
						else
						{
							double r1 = A / x1 - B / (1.0 - x1) - C * x1 + D;
							
							if (r1 >= 0.0)
								theta = x1;
							else {
								//	Bisect to find zero.
								int numIterations = 20;
								// Twenty halvings shrink the interval from about 1 to about 1e-6.
								// Example: with A=B=1 and C=D=0, the first midpoint 0.5 gives r =
								// 2 - 2 = 0, the loop breaks, and theta is 0.5.
								for (int k=0; k<numIterations; k++)
								{
									double x = 0.5 * (x0 + x1);	//	midpoint
									
									double r = A / x - B / (1.0 - x) - C * x + D;
									
									if (r > 0.0)
										x0 = x;
									
									else if (r < 0.0)
										x1 = x;

									else
										break;
								}
								
								theta = 0.5 * (x0 + x1);
							}
						}
						
						
						//	update of every variables
						haplotypeSelectionParameters[i] = theta;
						applied[i] = true;
						
						if (j >= 0) {
							haplotypeSelectionParameters[j] = theta;
							applied[j] = true;
						}
						
						// Adds the new value back where updateABCD removed the old one; when bRead
						// is false nothing was removed and nothing is added, so the sums keep
						// matching the covering reads' values.
						if (bRead) {
							int start = readRangeStarts[i];
							int end = readRangeEnds[i];
							
							for (int k=start; k<end; k++)
								sumsOfHaplotypeSelectionParameters[k] += theta;							
						}
						
						if (bMate) {
							int start = readRangeStarts[j];
							int end = readRangeEnds[j];
							
							for (int k=start; k<end; k++)
								sumsOfHaplotypeSelectionParameters[k] += theta;
						}
					}					
				}
			}
		}
	}

	
	public void updateHaplotypeSelectionParameter(int i, double theta){
		

		// The mate's span is also corrected using read i's old value, so this relies on the mate
		// holding the same value as read i beforehand.
		double thetaOld = haplotypeSelectionParameters[i];
		
		haplotypeSelectionParameters[i] = theta;
	
		int start = readRangeStarts[i];
		int end = readRangeEnds[i];
		
		for (int k=start; k<end; k++) {
			
			sumsOfHaplotypeSelectionParameters[k] -= thetaOld;
			sumsOfHaplotypeSelectionParameters[k] += theta;
		}
		
		
		int j = matePairIDs[i];
		if (j >= 0) {
			
			haplotypeSelectionParameters[j] = theta;
			
			start = readRangeStarts[j];
			end = readRangeEnds[j];
			
			for (int k=start; k<end; k++)
			{
				sumsOfHaplotypeSelectionParameters[k] -= thetaOld;				
				sumsOfHaplotypeSelectionParameters[k] += theta;
			}
		}
	}
	
	//	Only update haplotype selector parameter
	public void updateHaplotypeSelectionParameter(int i) {

		// Same solve as one step of updateHaplotypeSelectorParameters but with 1e-20 as the left
		// end; only the mate, not read i, is marked in applied.
		int j = matePairIDs[i];
		abcd[0] = abcd[1] = abcd[2] = abcd[3] = 0;
		
		double theta = haplotypeSelectionParameters[i];	//	current theta (hat)
		
		boolean bRead = updateABCD(abcd, theta, i);
		boolean bMate = updateABCD(abcd, theta, j);

		if (bRead || bMate)
		{
			double A = abcd[0];
			double B = abcd[1];
			double C = abcd[2];
			double D = abcd[3];
			
			double x0 = 1e-20, x1 = 1.0;
			
			//	left boundary : (theta low)
			double r0 = A / x0 - B / (1.0 - x0) - C * x0 + D;
			
			if (r0 <= 0.0)
				theta = x0;
			else
			{
				// right boundary : (theta high)
				double r1 = A / x1 - B / (1.0 - x1) - C * x1 + D;
				
				if (r1 >= 0.0)
					theta = x1;
				else {
					//	Bisect to find zero.
					int numIterations = 20;
					for (int k=0; k<numIterations; k++)
					{
						double x = 0.5 * (x0 + x1);
						
						double r = A / x - B / (1.0 - x) - C * x + D;
						
						if (r > 0.0)
							x0 = x;
						
						else if (r < 0.0)
							x1 = x;

						else
							break;
					}
					theta = 0.5 * (x0 + x1);
				}
			}
			
			
			//	update of every variables
			haplotypeSelectionParameters[i] = theta;
			
			
			if (j >= 0) {
				haplotypeSelectionParameters[j] = theta;
				applied[j] = true;
			}
			
			if (bRead) {
				int start = readRangeStarts[i];
				int end = readRangeEnds[i];
				
				for (int k=start; k<end; k++)
					sumsOfHaplotypeSelectionParameters[k] += theta;							
			}
			
			if (bMate) {
				int start = readRangeStarts[j];
				int end = readRangeEnds[j];
				
				for (int k=start; k<end; k++)
					sumsOfHaplotypeSelectionParameters[k] += theta;
			}
		}
	}	
	
	
	//	A and B start at zero; C is the sum of inverse depths over each read's range
	private void initialize(ExtendedPileup[] pileupData) {
		
		// a and b start at zero; C[i] sums 1/depth over the read's span, so depths 2 and 4 give
		// 0.75.
		A = new double[numReads]; 
		B = new double[numReads];
		C = new double[numReads];
		
		for (int i=0; i<numReads; i++)
		{
			double a = 0, b = 0, c = 0;
			
			int start = readRangeStarts[i];
			int end = readRangeEnds[i];
			
			for (int j=start; j<end; j++)
				c += 1.0 / pileupData[j].depth();
			
			A[i] = a;
			B[i] = b;
			C[i] = c;
		}	
	}
	
	// returns whether update succeeded
	private boolean updateABCD(double[] abcd, double theta, int readID) {
		
		//	if none, fails.
		if (readID < 0)
			return false;

		// Negative ids mean no mate; both that case and an empty span return false and leave abcd
		// and the sums untouched.
		int start = readRangeStarts[readID];
		int end = readRangeEnds[readID];

		int length = end - start;
		if(length<=0)
			return false;

		double a = A[readID];	// a, no change
		double b = B[readID];	// b, no change
		double c = C[readID];	// c
		
		// integral constant
		double d = 0.5 * length;
		
		double[] sums = sumsOfHaplotypeSelectionParameters;
		
		// range of reading
		for (int i=start; i<end; i++)
		{
			double ratio = 1.0 / depth[i];
			
			// Leaves only the other reads' values in the sums; d starts at half the span length
			// and loses each position's remaining sum weighted by inverse depth.
			sums[i] -= theta;	//	less one in sum
			
			d -= ratio * sums[i];	// d is the integral constant
		}
		
		// sum the values of a, b, c, d
		abcd[0] += a;
		abcd[1] += b;
		
		// Scaled by average depth: up to 5 gives 0.1, up to 12 gives 0.01, up to 32 gives 0.001,
		// and above that 1e-4; at depth 20, c and d are multiplied by 4e-3.
		double errorProbability = 1e-2;

		if (averageDepth<=5) {
			errorProbability *= 1e+1;
		}
		else if(averageDepth<=12) {
			errorProbability *= 1e+0;
		}
		else if(averageDepth<=32) {
			errorProbability *= 1e-1;
		}
		else {
			errorProbability *= 1e-2;
		}

		abcd[2] += 4 * errorProbability * c;
		abcd[3] += 4 * errorProbability * d;
		
		return true;
	}

}
