package org.BeltaLin.HapMonster2;

/**
 * an abstract class that can store different data structures for different types of inplementation
 * 
 *
 */
public abstract class DataController {
	/**
	 * per-read flags; setting a read's flag also sets its mate pair's flag
	 */ 
	private boolean[] readFlags;
	/**
	 * Flags start false; initializeReadFlags clears them again.
	 */
	public DataController(int numberOfReads){
		readFlags = new boolean[numberOfReads];
		initializeReadFlags();		
	}
	public void initializeReadFlags(){
		for(int i=0; i<readFlags.length; i++){
			readFlags[i] = false;
		}
	}
	/**
	 * A negative mate ID means the read has no mate, so only this read is flagged.
	 */
	public void setReadFlag(int i){
		readFlags[i] = true;		
		int j = getMatePairID(i);
		if(j<0) return;
		else readFlags[j] = true;
	}
	public boolean getReadFlag(int i){
		return readFlags[i];
	}
	/**
	 * the read failure rate
	 */
	private double readSkipRate = 0.001;
	private double wrongInsertionRate = 0.001;
	
	public double getReadSkipRate(){
		return readSkipRate;
	}
	public double getWrongInsertionRate(){
		return wrongInsertionRate;
	}
	public abstract void reset();
	public abstract void setHaplotypeSelectionValue(double[] currentABCD, double[] previousABCD, int readID);
	
	/**
	 * 
	 * @param readID
	 * @return the possibility that the read is implemented by the hidden haplotype
	 */
	public abstract double getHaplotypeSelectionParameter(int readID);
	/**
	 * update the possibility parameters associated with the uncertainty of allele
	 * @param iterationTime
	 */
	public abstract void updateHaplotypeSelectorParameters(int iterationTime);
	public abstract void updateHaplotypeSelectionParameter(int readID);
	public abstract void updateHaplotypeSelectionParameter(int readID, double u);
	/**
	 * A negative return means no mate; setReadFlag and the subclasses rely on this.
	 */
	public abstract int getMatePairID(int readID);
}
