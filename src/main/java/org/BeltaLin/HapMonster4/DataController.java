/*
 * Abstract base that keeps one flag per read and declares the per-read haplotype selection
 * parameter operations that a subclass provides. `setReadFlag` marks a read and its mate together,
 * using the subclass's `getMatePairID`.
 */
package org.BeltaLin.HapMonster4;

public abstract class DataController
{
	private boolean[] readFlags;
	
	public DataController(int numReads)
	{
		readFlags = new boolean[numReads];
		initializeReadFlags();
	}
	
	public void initializeReadFlags()
	{
		for (int i = 0; i < readFlags.length; i ++)
		{
			readFlags[i] = false;
		}
	}
	
	public void setReadFlag(int id)
	{
		readFlags[id] = true;
		int matePairID = this.getMatePairID(id);
		// A negative mate ID means the read has no mate, so only the read itself is flagged.
		if (matePairID >= 0) readFlags[matePairID] = true;
	}
	
	public boolean getReadFlag(int id)
	{
		return readFlags[id];
	}
	
	/**
	 * Fixed rates; no setter exists in this class.
	 */
	private double readSkipRate = 0.001;
	private double wrongInsertionRate = 0.001;
	
	public double getReadSkipRate()
	{
		return readSkipRate;
	}
	
	public double getWrongInsertionRate() {
		return wrongInsertionRate;
	}
	
	public abstract void reset();
	
	public abstract void setHaplotypeSelectionValue(double[] currentValues, double[] previousValues, int readID);
	
	public abstract double getHaplotypeSelectionParameter(int readID);
	
	public abstract void updateHaplotypeSelectorParameters(int numIterations);
	
	public abstract void updateHaplotypeSelectionParameter(int id);
	
	public abstract void updateHaplotypeSelectionParameter(int id, double value);
	
	
	public abstract int getMatePairID(int id);
}
