/*
 * Keeps one boolean flag per read and sets a read's mate together with it. It exposes two fixed
 * rates and declares abstract hooks through which subclasses estimate a selection parameter per
 * read. The constructor sizes and clears the flags.
 */
package org.BeltaLin.HapMonster3;

public abstract class DataController
{
	public DataController(int numReads)
	{
		this.readFlags = new boolean[numReads];
		
		initializeReadFlags();
	}
	
	public void initializeReadFlags()
	{
		for (int i = 0; i < this.readFlags.length; i++)
		{
			this.readFlags[i] = false;
		}
	}
	
	/**
	 * Marking a read also marks its mate. A negative mate ID means the read has no mate.
	 */
	public void setReadFlag(int id)
	{
		this.readFlags[id] = true;
		
		int matePairID = getMatePairID(id);
		
		if (matePairID >= 0)
		{
			this.readFlags[matePairID] = true;
		}
	}

	public boolean getReadFlag(int id)
	{
		return this.readFlags[id];
	}

	/**
	 * Field initializers run before the constructor body, so both rates are already set when the
	 * subclass constructor runs.
	 */
	private double readSkipRate = 0.001;
	
	public double getReadSkipRate()
	{
		return this.readSkipRate;
	}
	
	private double wrongInsertionRate = 0.001;
	
	public double getWrongInsertionRate()
	{
		return this.wrongInsertionRate;
	}

	public abstract int getMatePairID(int id);
	
	public abstract void reset();

	/**
	 * A subclass accumulates the change between the previous and current values into per-read
	 * terms.
	 */
	public abstract void setHaplotypeSelectionValue(double[] currentValue, double[] previousValue, int readID);
	
	public abstract double getHaplotypeSelectionParameter(int readID);
	
	public abstract void updateHaplotypeSelectorParameters(int parameterSearchRepeat);

	public abstract void updateHaplotypeSelectionParameter(int readID);

	public abstract void updateHaplotypeSelectionParameter(int readID, double parameterValue);


	private boolean[] readFlags;
}
