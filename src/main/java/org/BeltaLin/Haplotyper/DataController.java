/*
 * Abstract base that fixes the read skip and wrong insertion rates at 1e-3 and declares the
 * per-read haplotype selection parameter operations that subclasses must supply.
 */
package org.BeltaLin.Haplotyper;

public abstract class DataController {

	private double readSkipRate;
	private double wrongInsertionRate;
	
	public DataController(){
		this.readSkipRate = 1e-3;
		this.wrongInsertionRate = 1e-3;
	}
	
	public double getReadSkipRate(){
		return this.readSkipRate;
	}
	
	public double getWrongInsertionRate(){
		return this.wrongInsertionRate;
	}
	
	public abstract void setHaplotypeSelectionValue(double[] currentValues, double[] previousValues, int rid);
	public abstract double getHaplotypeSelectionParameter(int rid);
	public abstract void updateHaplotypeSelectorParameters();
	public abstract void updateHaplotypeSelectionParameter(int rid);
	public abstract void updateHaplotypeSelectionParameter(int rid, double parameterHat, double parameter);
	
}
