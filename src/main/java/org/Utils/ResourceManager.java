/*
 * Accumulates elapsed time and tracks peak heap use for reporting: callers add times with
 * addElapsedTime, sample memory with updateMemoryUsage, and print through a given PrintStream.
 */
package org.Utils;

import java.io.PrintStream;

public class ResourceManager {
    private long elapsedTime;
    /**
     * Three extra timers; elapsedTimes() returns this array itself, so callers fill it in
     * directly.
     */
    private long[] elapsedTimes = new long[3];
    private long memoryUsage;

    public ResourceManager() {
	    resetResourceRecord();
    }
    
    public void resetResourceRecord() {
    	elapsedTime = 0;
    	memoryUsage = 0;
    	for (int i = 0; i < elapsedTimes.length; i++) {
		    elapsedTimes[i] = 0;
	    }
    }

    public void printCurrentResource(PrintStream printStream) {
    	// Time is printed as the sum times 0.001 and memory as bytes over 2^30, e.g. 1610612736
    	// bytes prints 1.50.
    	printStream.println("Elapsed time: " + String.format("%.2f", elapsedTime * 0.001) + " [s]" + ", memory usage: " + String.format("%.2f", memoryUsage / 1073741824.0) + " [GB]");
    }
    
    public void updateMemoryUsage() {
    	long currentMemoryUsage = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    	// Keeps the largest used heap seen, so memoryUsage is a peak rather than a current value.
    	if (memoryUsage < currentMemoryUsage) {
		    memoryUsage = currentMemoryUsage;
	    }
    }
    
    public void addElapsedTime(long elapsedTime) {
    	this.elapsedTime += elapsedTime;
    }
    
    public void printElapsedTime(PrintStream printStream) {
    	printStream.println("Elapsed time: " + String.format("%.2f", elapsedTime * 0.001) + " [s]");
	    for (int i = 0; i < elapsedTimes.length; i++) {
	    	printStream.println("Elapsed time " + i + ": " + String.format("%.2f", elapsedTimes[i] * 0.001) + " [s]");
	    }
    }
    
    public void printMemoryUsage(PrintStream printStream) {
    	printStream.println("Memory usage: " + String.format("%.2f", memoryUsage / 1073741824.0) + " [GB]");
    }
	
	public long[] elapsedTimes() {
  	  return elapsedTimes;
	}
}
