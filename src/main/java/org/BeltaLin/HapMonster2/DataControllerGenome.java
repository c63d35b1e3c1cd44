/*
 * Holds for each mapped read a value u between a tiny floor and 1, starting at 0.5, with mates
 * forced to share it. Per-position sums of u over each read's clipped range must stay in step with
 * the values. updateABCD removes a read's u from those sums, and each update path adds the new u
 * back. Updates solve a/u - b/(1-u) - c*u + d = 0 for a pair, checking the bounds first and then
 * bisecting. A and B change only through setHaplotypeSelectionValue and reset, while C is the sum
 * of inverse depths over the read.
 */
package org.BeltaLin.HapMonster2;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;
import org.ElveVan.Matrix;

public class DataControllerGenome extends DataController{
	/**
	 * Index of each read's mate; a negative value means no mate.
	 */
	private int[] matePairIDs;
	private double[] sumsOfHaplotypeSelectionParameters;
	
	private int[] readRangeStarts;
	private int[] readRangeEnds;
	private int[] depth;
	private double[] haplotypeSelectionParameters;
	private boolean[] applied;
	
	private int numReads;
	
	private int averageDepth;
	
	public int getMatePairID(int readID){
		return matePairIDs[readID];
	}
	public DataControllerGenome(int beginPos, int endPos, ExtendedPileup[] pileupDataSet, ShortRead[] mappedReads, int averageDepth){
		super(mappedReads.length);
		this.averageDepth = averageDepth;
		numReads = mappedReads.length;
		initializeHaplotypeSelection(beginPos, endPos, pileupDataSet, mappedReads);
		this.applied = new boolean[numReads];
	}
	public void setHaplotypeSelectionValue(double[] currentABCD, double[] abcd, int readID){
		// A takes the change at index 1 and B the change at index 0; e.g. current {0.3,0.7} and
		// previous {0.1,0.2} add 0.5 to A and 0.2 to B.
		A[readID] +=  currentABCD[1]-abcd[1];
		B[readID] +=  currentABCD[0]-abcd[0];
	}	
	public double getHaplotypeSelectionParameter(int readID){
		return haplotypeSelectionParameters[readID];
	}
	private void initializeHaplotypeSelection(int beginPos, int endPos, ExtendedPileup[] pileupDataSet, ShortRead[] mappedReads){
		int length = endPos - beginPos; 
		readRangeStarts = new int[mappedReads.length];
		readRangeEnds = new int[mappedReads.length];
		int numReads = mappedReads.length;
		
		haplotypeSelectionParameters = new double[numReads];
		matePairIDs = new int[numReads];
		//go over all reads and clip each read's range to the region
		for(int i=0; i<numReads; i++){
			// Example: region 100–150 and read 90–120 give range 0–20. A read starting past the
			// region can end with start ≥ end, and updateABCD then skips it.
			readRangeStarts[i] = mappedReads[i].begin()-beginPos; 
			readRangeEnds[i] = mappedReads[i].end()-beginPos;
			matePairIDs[i] = mappedReads[i].matePairID();
			if(readRangeStarts[i]<0){
				readRangeStarts[i] = 0;
			}
			if(readRangeEnds[i]>length){
				readRangeEnds[i] = length;
			}
			haplotypeSelectionParameters[i] = 0.5;
		}
		sumsOfHaplotypeSelectionParameters = new double[length];
		depth = new int[length];
		// pileupDataSet needs at least endPos-beginPos entries, indexed from beginPos.
		for(int i=0; i<length; i++){
			depth[i] = pileupDataSet[i].depth();
		}
		setSumsOfHaplotypeSelectionParameters();
		initialize(pileupDataSet);
	}
	@Override
	public void reset(){
		for(int i=0; i<numReads; i++){
			// C is kept; only A, B and u are restored.
			A[i] = B[i] = 0.0;
			haplotypeSelectionParameters[i] = 0.5;
		}
		setSumsOfHaplotypeSelectionParameters();
	}
	private void setSumsOfHaplotypeSelectionParameters(){
		Matrix.zero(sumsOfHaplotypeSelectionParameters);
		for(int i=0; i<numReads; i++){
			double u = haplotypeSelectionParameters[i];
			int readBegin = readRangeStarts[i];
			int readEnd = readRangeEnds[i];
			for(int j=readBegin; j<readEnd; j++){
				sumsOfHaplotypeSelectionParameters[j] += u;
			}
		}
	}
	
	/**
	 * Scratch buffer shared by both update methods and zeroed before each use.
	 */
	private double[] abcd = new double[4];

	private double[] A;
	private double[] B;
	private double[] C;
	public void updateHaplotypeSelectorParameters(int iterationTime){
		boolean[] applied = this.applied;
		int[] matePairIDs = this.matePairIDs;
		double[] sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
		double[] haplotypeSelectionParameters = this.haplotypeSelectionParameters;
		int[] readRangeStarts = this.readRangeStarts;
		int[] readRangeEnds = this.readRangeEnds;
	    for (int n=0; n<iterationTime; n++) {
			// Flags make each mate pair solved once per sweep.
			for(int i=0; i<numReads; i++) applied[i] = false;
			for (int i=0; i<numReads; i++) {
				if(applied[i]==true) continue;
				int j = matePairIDs[i];
				abcd[0] = abcd[1] = abcd[2] = abcd[3] = 0;
				double u = haplotypeSelectionParameters[i];
				boolean updatedI = updateABCD(abcd, u, i); 
				// The mate is passed read i's u, which matches the mate's own value because mates
				// share u.
				boolean updatedJ = updateABCD(abcd, u, j); 
				if(updatedI || updatedJ){
					double a = abcd[0];
					double b = abcd[1];
					double c = abcd[2];
					double d = abcd[3];
					double umin = 1.0E-30;
					double umax = 1.0;
					
					double v=0;

					// v is the gradient at u. At umax = 1, b/(1-u) divides by zero: positive b
					// gives -Infinity and b = 0 gives NaN. Both fail v>=0, so they go to
					// bisection.
					v = a/umin - b/(1.0-umin) - c*umin + d;
					if (v<=0.0) {
						u = umin;
					} else {
						v = a/umax - b/(1.0-umax) - c*umax + d;
						if (v>=0.0) {
							u = umax;
						} else {
							//bisection search for the root of the gradient
							int repeat = 20;
							// 20 halvings narrow the bracket to about 2^-20 (roughly 1e-6).
							for (int k=0; k < repeat; k++) {
								u = 0.5*(umin+umax);
								v = a/u - b/(1.0-u) - c*u + d;
								if (v>0.0) 
									umin = u; 
								else if (v<0.0) 
									umax = u;
								else
									break;
							}
							u = 0.5*(umin+umax);
						}
					}
					haplotypeSelectionParameters[i] = u;
					applied[i] = true;
					if(j>=0){
						haplotypeSelectionParameters[j] = u;
						applied[j] = true;
					}
					// Restores the sums that updateABCD lowered, now with the new u.
					if(updatedI){
						int readBegin = readRangeStarts[i];
						int readEnd = readRangeEnds[i];
						for(int k=readBegin; k<readEnd; k++){
							sumsOfHaplotypeSelectionParameters[k] +=u;
						}
					}
					if(updatedJ){
						int readBegin = readRangeStarts[j];
						int readEnd = readRangeEnds[j];
						for(int k=readBegin; k<readEnd; k++){
							sumsOfHaplotypeSelectionParameters[k] +=u;
						}
					}
				}
			}
		}
	}
	/**
	 * Sets u directly and shifts the sums by u - uh over the read's and its mate's ranges. The
	 * mate's old value is taken to be uh.
	 */
	public void updateHaplotypeSelectionParameter(int readID, double u){
		double uh = haplotypeSelectionParameters[readID];
		haplotypeSelectionParameters[readID] = u;
		
		int readBegin = readRangeStarts[readID];
		int readEnd = readRangeEnds[readID];
		for(int k=readBegin; k<readEnd; k++){
			sumsOfHaplotypeSelectionParameters[k] -=uh;
			sumsOfHaplotypeSelectionParameters[k] +=u;
		}
		
		int matePairID = matePairIDs[readID];
		if(matePairID>=0){
			haplotypeSelectionParameters[matePairID] = u;
			readBegin = readRangeStarts[matePairID];
			readEnd = readRangeEnds[matePairID];
			for(int k=readBegin; k<readEnd; k++){
				sumsOfHaplotypeSelectionParameters[k] -=uh;
				sumsOfHaplotypeSelectionParameters[k] +=u;
			}
		}
	}
	/**
	 * Same solve as one loop step for a single pair, but with a floor of 1e-20.
	 */
	public void updateHaplotypeSelectionParameter(int readID){
		int i = readID;
		int j = matePairIDs[i];
		abcd[0] = abcd[1] = abcd[2] = abcd[3] = 0;
		double u = haplotypeSelectionParameters[i];
		boolean updatedI = updateABCD(abcd, u, i);
		boolean updatedJ = updateABCD(abcd, u, j);
		if(!updatedI && !updatedJ) return;
		
		double a = abcd[0];
		double b = abcd[1];
		double c = abcd[2];
		double d = abcd[3];
		double umin = 1.0E-20;
		double umax = 1.0;
		
		double v=0;

		v = a/umin - b/(1.0-umin) - c*umin + d;
		if (v<=0.0) {
			u = umin;
		} else {
			v = a/umax - b/(1.0-umax) - c*umax + d;
			if (v>=0.0) {
				u = umax;
			} else {
				//bisection search for the root of the gradient
				int repeat = 20;
				for (int k=0; k < repeat; k++) {
					u = 0.5*(umin+umax);
					v = a/u - b/(1.0-u) - c*u + d;
					if (v>0.0) 
						umin = u; 
					else if (v<0.0) 
						umax = u;
					else
						break;
				}
				u = 0.5*(umin+umax);
			}
		}
		haplotypeSelectionParameters[i] = u;
		if(j>=0){
			haplotypeSelectionParameters[j] = u;
			applied[j] = true;
		}
		if(updatedI){
			int readBegin = readRangeStarts[i];
			int readEnd = readRangeEnds[i];
			for(int k=readBegin; k<readEnd; k++){
				sumsOfHaplotypeSelectionParameters[k] +=u;
			}
		}
		if(updatedJ){
			int readBegin = readRangeStarts[j];
			int readEnd = readRangeEnds[j];
			for(int k=readBegin; k<readEnd; k++){
				sumsOfHaplotypeSelectionParameters[k] +=u;
			}
		}
	}
	private void initialize(ExtendedPileup[] pileupDataSet){
		A = new double[numReads];
		B = new double[numReads];
		C = new double[numReads];
		for (int i=0; i<numReads; i++) {
			double a = 0.0;
			double b = 0.0;
			double c = 0.0;
			int readBegin = readRangeStarts[i];
			int readEnd = readRangeEnds[i];
			for(int j=readBegin; j<readEnd; j++){
				// A zero depth anywhere in the range makes C infinite.
				c += 1.0/pileupDataSet[j].depth();
			}
			A[i] = a;
			B[i] = b;
			C[i] = c;
		}
	}
	private boolean updateABCD(double[] abcd, double u, int i) {
		if(i<0) return false;
		int readBegin = readRangeStarts[i];
		int readEnd = readRangeEnds[i];
		int readLength = readEnd-readBegin;
		if(readLength<=0) return false;
		double a = A[i];
		double b = B[i];
		double c = C[i];
		// d is half the read length minus the depth-weighted sum of the other reads' u. Example:
		// length 2, depths 4 and other-sum 1.0 at both positions give 1 - 0.25 - 0.25 = 0.5.
		double d = 0.5*readLength;
		double[] sum = sumsOfHaplotypeSelectionParameters;
		for(int j=readBegin; j<readEnd; j++){
			double w = 1.0/depth[j];
			// Side effect: the read's u is left out of the sums, so the caller must add the new
			// value back.
			sum[j] -= u;// the sum of others without considering the read i
			d -= w*sum[j];
		}
		abcd[0] += a;
		abcd[1] += b;
		// The rate is 0.1 for depth ≤5, 0.01 for ≤12, 0.001 for ≤32 and 0.0001 above; c and d are
		// scaled by four times it, e.g. 0.004 at depth 20.
		double continuousPenaltyRate = 0.01;
		if(averageDepth<=5){
			continuousPenaltyRate = continuousPenaltyRate*10;//for the robustness with low coverage, we use high penalty
		}else if(averageDepth<=12){
			continuousPenaltyRate = continuousPenaltyRate*1;
		}else if(averageDepth<=32){
			continuousPenaltyRate = continuousPenaltyRate*0.1;
		}else{
			continuousPenaltyRate = continuousPenaltyRate*0.01;//when the depth is large, the requirement for the continuity of haplotype can be lower
		}
		
		abcd[2] += 4.0*continuousPenaltyRate*c;
		abcd[3] += 4.0*continuousPenaltyRate*d;
		return true;
	}
	
}
