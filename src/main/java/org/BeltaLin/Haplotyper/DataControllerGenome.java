/*
 * Keeps one haplotype selection parameter per read, starting at 0.5, and per-position sums of the
 * parameters of reads covering each position of the window [begin, end). Each read has three
 * coefficients. A and B start at zero and move only through setHaplotypeSelectionValue; C is the
 * sum of 1/depth over the positions the read covers. These, with a D term from the other reads,
 * define a derivative a/x - b/(1-x) - c·x + d that is solved for x by endpoint checks or
 * bisection. Mate reads share one value. Every solve first removes the read's old value from the
 * position sums through updateABCD, then adds the new value back, which keeps the sums matching
 * the parameters.
 */
package org.BeltaLin.Haplotyper;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;
import org.ElveVan.Matrix;

public class DataControllerGenome extends DataController {

	private int averageDepth;
	private int[] matePairIDs;
	// The following values are used for fast calculation of haplotype selector parameters.
	private double[] sumsOfHaplotypeSelectionParameters;
	private int[][] readRanges;
	private int[] depth;
	// The haplotype selector parameters.
	private double[] haplotypeSelectionParameters;
	
	/**
	 * pileupDataSet is indexed by window-relative position, so it needs at least end - begin
	 * entries.
	 */
	public DataControllerGenome(int begin, int end, ExtendedPileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth){
		super();
		this.averageDepth = averageDepth;
		initializeHaplotypeSelection(begin, end, pileupDataSet, shortReads);
		// These arrays are sized from readRanges, so they must come after
		// initializeHaplotypeSelection creates it.
		this.indexes = new int[this.readRanges.length];
		this.applied = new boolean[this.readRanges.length];
	}
	
	@Override
	public void setHaplotypeSelectionValue(double[] currentValues, double[] previousValues, int rid){
		
		// Adds the change in element 1 to A and in element 0 to B; for example, current {0.2,0.7}
		// and previous {0.1,0.4} give A += 0.3 and B += 0.1.
		this.coefficientA[rid] += currentValues[1] - previousValues[1];
		this.coefficientB[rid] += currentValues[0] - previousValues[0];
		
	}
	
	@Override
	public double getHaplotypeSelectionParameter(int rid){
		return this.haplotypeSelectionParameters[rid];
	}

	private void initializeHaplotypeSelection(int begin, int end, ExtendedPileup[] pileupData, ShortRead[] readData){
		
		int length = end - begin;
		this.readRanges = new int[readData.length][2];
		
		int numReads = readData.length;
		this.haplotypeSelectionParameters = new double[numReads];
		this.matePairIDs = new int[numReads];
		
		for(int i=0; i<numReads; i++){
			// Reads are shifted by begin and clipped to [0, length]. For example, with begin 100
			// and end 200, a read at 90–150 gets [0,50). A read fully outside the window ends with
			// end ≤ start, and every loop over its range is then empty.
			this.readRanges[i][0] = readData[i].begin() - begin;
			this.readRanges[i][1] = readData[i].end() - begin;
			this.matePairIDs[i] = readData[i].matePairID();
			if(this.readRanges[i][0] < 0){
				this.readRanges[i][0] = 0;
			}
			if(this.readRanges[i][1] > length){
				this.readRanges[i][1] = length;
			}
			this.haplotypeSelectionParameters[i] = 0.5;
		}
		
		this.sumsOfHaplotypeSelectionParameters = new double[length];
		this.depth = new int[length];

		for(int i=0; i<length; i++){
			this.depth[i] = pileupData[i].depth();
		}

		setSumsOfHaplotypeSelectionParameters();
		initialize(pileupData);
		
	}

	private void setSumsOfHaplotypeSelectionParameters(){
		
		// Rebuilds every position sum from scratch out of the current parameters.
		Matrix.zero(this.sumsOfHaplotypeSelectionParameters);
		
		for(int i=0; i<this.readRanges.length; i++){
			
			double haplotypeSelectionParameter = this.haplotypeSelectionParameters[i];
			int readStart = this.readRanges[i][0];
			int readEnd = this.readRanges[i][1];
			
			for(int position=readStart; position<readEnd; position++){

				this.sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;

			}
			
		}
		
	}
	
	/**
	 * Scratch space for the a, b, c and d terms, shared by both solve methods and cleared before
	 * each use.
	 */
	private double[] abcd = new double[4];
	private double[] coefficientA;
	private double[] coefficientB;
	private double[] coefficientC;
	
	@Override
	public void updateHaplotypeSelectorParameters(){

		int[] indexes = this.indexes;
		boolean[] applied = this.applied;
		int[] matePairIDs = this.matePairIDs;
		double[] sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
		double[] haplotypeSelectionParameters = this.haplotypeSelectionParameters;
		int[][] readRanges = this.readRanges;
		for(int i=0; i<indexes.length; i++){
			indexes[i] = i;
		}

		// Ten sweeps over all reads. Within a sweep, applied stops a mate from being solved again
		// after its pair was updated.
		int repeats2 = 10;

		boolean flagI_star;
		boolean flagJ_star;

		for(int l=0; l<repeats2; l++){

			for(int i=0; i<indexes.length; i++){
				applied[i] = false;
			}

			for(int i : indexes){

				if(!applied[i]){

					int j = matePairIDs[i];

					abcd[0] = 0.0;
					abcd[1] = 0.0;
					abcd[2] = 0.0;
					abcd[3] = 0.0;
					
					double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
						
					flagI_star = updateABCD(abcd, haplotypeSelectionParameter, i);
						
					flagJ_star = updateABCD(abcd, haplotypeSelectionParameter, j);
						
					if(flagI_star || flagJ_star){

						final double aTerm = abcd[0];
						final double bTerm = abcd[1];
						final double cTerm = abcd[2];
						final double dTerm = abcd[3];
						double pointA = 1e-20;
						double pointB = 1.0;

						// The lower end 1e-20 is taken when the derivative there is non-positive,
						// and 1.0 when it is non-negative at 1.0. Otherwise 20 halvings keep the
						// sign change between pointA and pointB, leaving an interval near 1e-6
						// wide whose midpoint is used.
						if(aTerm/pointA - bTerm/(1.0-pointA) - cTerm*pointA + dTerm <= 0.0){

							haplotypeSelectionParameter = pointA;

						}
						else if(aTerm/pointB - bTerm/(1.0-pointB) - cTerm*pointB + dTerm >= 0.0){

							haplotypeSelectionParameter = pointB;

						} else{

							// Bisection on the gradient.
							final int repeat = 20;
							double pointC;
							double gradient;

							for(int k=0; k<repeat; k++){

								pointC = 0.5*(pointA+pointB);
								gradient = aTerm/pointC - bTerm/(1.0-pointC) - cTerm*pointC + dTerm;

								if(gradient > 0.0){
									pointA = pointC;
								} else if(gradient < 0.0){
									pointB = pointC;
								} else{
									break;
								}

							}

							haplotypeSelectionParameter = 0.5*(pointA+pointB);

						}
						
						// Both mates receive the same value and are marked done for this sweep.
						haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
						applied[i] = true;
						if(j >= 0){
							haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
							applied[j] = true;
						}

						// Adds the new value back over each range that updateABCD emptied,
						// restoring the sums.
						if(flagI_star){
							int readStart = readRanges[i][0];
							int readEnd = readRanges[i][1];

							for(int position=readStart; position<readEnd; position++){

								sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;

							}
						}

						if(flagJ_star){
							int readStart = readRanges[j][0];
							int readEnd = readRanges[j][1];

							for(int position=readStart; position<readEnd; position++){

								sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;

							}
						}

					}

				}

			}

		}

	}
	
	@Override
	public void updateHaplotypeSelectionParameter(int rid, double parameterHat, double parameter){
		
		// Assumes the sums currently hold parameterHat for this read and its mate; each covered
		// position swaps parameterHat for parameter.
		this.haplotypeSelectionParameters[rid] = parameter;

		int readStart = this.readRanges[rid][0];
		int readEnd = this.readRanges[rid][1];

		for(int position=readStart; position<readEnd; position++){

			this.sumsOfHaplotypeSelectionParameters[position] -= parameterHat;
			this.sumsOfHaplotypeSelectionParameters[position] += parameter;

		}

		int j = this.matePairIDs[rid];
		
		if(j >= 0){
			this.haplotypeSelectionParameters[j] = parameter;

			readStart = this.readRanges[j][0];
			readEnd = this.readRanges[j][1];

			for(int position=readStart; position<readEnd; position++){

				this.sumsOfHaplotypeSelectionParameters[position] -= parameterHat;
				this.sumsOfHaplotypeSelectionParameters[position] += parameter;

			}
		}
		
	}
	
	@Override
	public void updateHaplotypeSelectionParameter(int i){
		
		// Unlike the sweep, this marks only the mate as applied, not read i.
		int j = this.matePairIDs[i];
		
		abcd[0] = 0.0;
		abcd[1] = 0.0;
		abcd[2] = 0.0;
		abcd[3] = 0.0;
			
		double haplotypeSelectionParameter = this.haplotypeSelectionParameters[i];
			
		boolean flagI_star = updateABCD(abcd, haplotypeSelectionParameter, i);
			
		boolean flagJ_star = updateABCD(abcd, haplotypeSelectionParameter, j);
			
		// When neither read has a nonempty range, nothing was subtracted, so there is nothing to
		// solve or restore.
		if(!flagI_star && !flagJ_star){
			return;
		}
		final double aTerm = abcd[0];
		final double bTerm = abcd[1];
		final double cTerm = abcd[2];
		final double dTerm = abcd[3];
		double pointA = 1e-20;
		double pointB = 1.0;

		if(aTerm/pointA - bTerm/(1.0-pointA) - cTerm*pointA + dTerm <= 0.0){

			haplotypeSelectionParameter = pointA;

		}
		else if(aTerm/pointB - bTerm/(1.0-pointB) - cTerm*pointB + dTerm >= 0.0){

			haplotypeSelectionParameter = pointB;

		} else{

			// Bisection on the gradient.
			final int repeat = 20;
			double pointC;
			double gradient;

			for(int k=0; k<repeat; k++){

				pointC = 0.5*(pointA+pointB);
				gradient = aTerm/pointC - bTerm/(1.0-pointC) - cTerm*pointC + dTerm;

				if(gradient > 0.0){
					pointA = pointC;
				} else if(gradient < 0.0){
					pointB = pointC;
				} else{
					break;
				}

			}

			haplotypeSelectionParameter = 0.5*(pointA+pointB);

		}

		this.haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		
		if(j >= 0){
			this.haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
			this.applied[j] = true;
		}
		
		if(flagI_star){
			int readStart = this.readRanges[i][0];
			int readEnd = this.readRanges[i][1];

			for(int position=readStart; position<readEnd; position++){

				this.sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;

			}
		}
		
		if(flagJ_star){
			int readStart = this.readRanges[j][0];
			int readEnd = this.readRanges[j][1];

			for(int position=readStart; position<readEnd; position++){

				this.sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;

			}
		}
		
	}
	
	private void initialize(ExtendedPileup[] pileupDataSet){

		int numReads = this.readRanges.length;
		this.coefficientA = new double[numReads];
		this.coefficientB = new double[numReads];
		this.coefficientC = new double[numReads];

		int readStart;
		int readEnd;

		for(int i=0; i<numReads; i++){

			double coefficientA = 0.0;
			double coefficientB = 0.0;
			double coefficientC = 0.0;

			readStart = this.readRanges[i][0];
			readEnd = this.readRanges[i][1];
			for(int position=readStart; position<readEnd; position++){

				// C adds 1/depth at each covered position; for example, depths 10 and 20 give C =
				// 0.15.
				coefficientC += 1.0/pileupDataSet[position].depth();  

			}

			this.coefficientA[i] = coefficientA;
			this.coefficientB[i] = coefficientB;
			this.coefficientC[i] = coefficientC;
			
		}

	}
	
	private boolean[] applied;
	private int[] indexes;
	
	// Removes the read's current parameter from the position sums and accumulates its coefficients.
	private boolean updateABCD(double[] abcd, double haplotypeSelectionParameter, int i){
			
			// A negative index, as used for a read without a mate, contributes nothing and
			// subtracts nothing.
			if(i < 0){
				return false;
			}
			
			int readStart = this.readRanges[i][0];
			int readEnd = this.readRanges[i][1];
			int readLength = readEnd - readStart;
			
			if(readLength <= 0){
				return false;
			}
			
			double coefficientA = this.coefficientA[i];
			double coefficientB = this.coefficientB[i];
			double coefficientC = this.coefficientC[i];
			// D starts at half the read length and loses each position's remaining sum divided by
			// its depth. For example, two positions at depth 10 with remaining sums 3 and 4 give 1
			// - 0.3 - 0.4 = 0.3.
			double coefficientD = 0.5*readLength;
			double[] sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
			for(int position=readStart; position<readEnd; position++){

				double N = 1.0/this.depth[position];
				sumsOfHaplotypeSelectionParameters[position] -= haplotypeSelectionParameter;

				coefficientD -= N*sumsOfHaplotypeSelectionParameters[position];

			}

			abcd[0] += coefficientA;
			abcd[1] += coefficientB;
			// The parameter D of \Psi_{\text{soft-marginal}}
			double buffer = 0.01;
			if(this.averageDepth <= 5){
				buffer *= 10.0;
			} else if(this.averageDepth <= 12){
				buffer *= 1.0;
			} else{
				buffer *= 0.1;
			}
			abcd[2] += 4.0*buffer*coefficientC;
			abcd[3] += 4.0*buffer*coefficientD;

			return true;
			
	}
	
}
