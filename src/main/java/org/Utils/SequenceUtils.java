/*
 * Scans a reference byte array for the next 'N' or non-'N' byte between start and end, clamping
 * end to the array length and returning it when nothing is found.
 */
package org.Utils;

public class SequenceUtils {
	private static final int CHECK_BLOCK_SIZE = 1000;
	
	/**
	 * Example: start 0 and end 10 over "ACNNG" clamp end to 5 and return 2.
	 */
	public static int findNextN(int start, int end, byte[]referenceSequence) {
		if (end >= referenceSequence.length) {
			end = referenceSequence.length;
		}
		
		for (int i = start; i < end; i++) {
			if (referenceSequence[i] == 'N') {
				return i;
			}
		}
		return end;
	}

	public static int findNextNonN(int start, int end, byte[]referenceSequence) {
		if (end >= referenceSequence.length) {
			end = referenceSequence.length;
		}
		
		for (int i = start; i < end; i++) {
			if (referenceSequence[i] != 'N') {
				return i;
			}
		}
		return end;
	}
}
