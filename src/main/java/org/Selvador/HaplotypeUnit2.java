/*
 * Saves and loads a haplotype unit that also carries per-read direction flags and a double value
 * for each terminal read. write maps each terminal read through the first ID map (left) or the
 * last ID map (right) before writing it. The file constructor therefore rebuilds a single unit
 * with identity ID maps and all directions set to true. The file has six lines: maxID, left reads,
 * left values, right reads, right values, and the four positions. I/O errors print the stack trace
 * and exit with -1.
 */
package org.Selvador;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class HaplotypeUnit2 {
	private int numIDs;
	private int[] unitID;
	private int[][] idMaps;
	private boolean[][] directions;
	/**
	 * Indices into idMaps[0]; -1 marks a slot that has no read.
	 */
	private int[] leftTerminalReads;// consistent with idmap
	/**
	 * Indices into the last entry of idMaps; -1 marks a slot that has no read.
	 */
	private int[] rightTerminalReads;// consistent with idmap
	private double[] leftTerminalValues;
	private double[] rightTerminalValues;
	private int leftBegin;
	private int leftEnd;
	private int rightBegin;
	private int rightEnd;
	/**
	 * Highest ID in use; numIDs is always maxID + 1.
	 */
	private int maxID;

	/**
	 * Keeps every array by reference and derives numIDs from maxID. For maxID 9, numIDs is 10.
	 */
	public HaplotypeUnit2(final int[] unitID, int[][] idMaps,
			boolean[][] directions, int maxID, final int[] leftTerminalReads,
			final int[] rightTerminalReads, final double[] leftTerminalValues,
			final double[] rightTerminalValues, int leftBegin, int leftEnd,
			int rightBegin, int rightEnd) {
		this.unitID = unitID;
		this.idMaps = idMaps;
		this.directions = directions;
		this.maxID = maxID;
		this.numIDs = maxID + 1;
		this.leftTerminalReads = leftTerminalReads;
		this.rightTerminalReads = rightTerminalReads;
		this.leftTerminalValues = leftTerminalValues;
		this.rightTerminalValues = rightTerminalValues;
		this.leftBegin = leftBegin;
		this.leftEnd = leftEnd;
		this.rightBegin = rightBegin;
		this.rightEnd = rightEnd;
	}

	public void write(final String file) {

		try {
			BufferedWriter bufferedWriter = null;
			try {
				bufferedWriter = new BufferedWriter(new FileWriter(file));

				// Unlike HaplotypeUnit, the highest ID itself is written rather than the count;
				// the file constructor adds 1 to get numIDs.
				bufferedWriter.write(String.valueOf(maxID));
				bufferedWriter.newLine();

				// Turns left terminal indices into IDs through the first map. With idMap {4,7,2}
				// and reads {2,-1}, the line written is "2\t-1" mapped to "2\t-1"→ values 2 and -1
				// become 2 and -1 only when the map is identity; here they become 2 → idMap[2] = 2
				// and -1 stays -1.
				int[] tmp = new int[leftTerminalReads.length];
				if (leftTerminalReads.length >= 0) {
					int[] idMap = idMaps[0];
					for (int i = 0; i < tmp.length; i++) {
						int li = leftTerminalReads[i];
						tmp[i] = (li == -1) ? -1 : idMap[li];
					}
				}
				// Each value line follows its reads line, so a read and its value share the same
				// column.
				writeValues(tmp, bufferedWriter);
				writeValues(leftTerminalValues, bufferedWriter);

				// Right terminal reads go through the last map, because they belong to the unit's
				// rightmost member.
				tmp = new int[rightTerminalReads.length];
				if (rightTerminalReads.length >= 0) {
					int[] idMap = idMaps[idMaps.length - 1];
					for (int i = 0; i < tmp.length; i++) {
						int ri = rightTerminalReads[i];
						tmp[i] = (ri == -1) ? -1 : idMap[ri];
					}
				}
				writeValues(tmp, bufferedWriter);
				writeValues(rightTerminalValues, bufferedWriter);

				bufferedWriter.write(leftBegin + "\t" + leftEnd + "\t"
						+ rightBegin + "\t" + rightEnd);
				bufferedWriter.newLine();
				bufferedWriter.close();

			} finally {
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Because write already mapped the terminal reads, an identity map and all-true directions
	 * match the IDs read from the file. The value arrays are not checked against the read arrays
	 * for equal length.
	 */
	public HaplotypeUnit2(final String file, int unitID) {
		BufferedReader bufferedReader = null;
		try {
			try {
				bufferedReader = new BufferedReader(new FileReader(file));

				this.unitID = new int[1];
				this.unitID[0] = unitID;

				maxID = Integer.parseInt(bufferedReader.readLine());
				numIDs = maxID + 1;
				// Both arrays have a single row, so idMaps[0] and idMaps[idMaps.length - 1] are
				// the same map after loading.
				idMaps = new int[1][numIDs];
				directions = new boolean[1][numIDs];
				for (int i = 0; i < numIDs; i++) {
					idMaps[0][i] = i;
					directions[0][i] = true;
				}

				// Set terminal reads ID
				leftTerminalReads = loadIntValues(bufferedReader.readLine());
				leftTerminalValues = loadDoubleValues(bufferedReader.readLine());
				rightTerminalReads = loadIntValues(bufferedReader.readLine());
				rightTerminalValues = loadDoubleValues(bufferedReader.readLine());
				int[] positions = loadIntValues(bufferedReader.readLine());

				leftBegin = positions[0];
				leftEnd = positions[1];
				rightBegin = positions[2];
				rightEnd = positions[3];
			} finally {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Joins values with tabs and ends the line; an empty array gives a blank line.
	 */
	private void writeValues(int[] values, BufferedWriter bufferedWriter)
			throws IOException {
		for (int i = 0; i < values.length; i++) {
			bufferedWriter.write(String.valueOf(values[i]));
			if (i < values.length - 1)
				bufferedWriter.write("\t");
		}
		bufferedWriter.newLine();
	}

	/**
	 * Same layout as the int version; each double is written with String.valueOf, which
	 * Double.parseDouble reads back.
	 */
	private void writeValues(double[] values, BufferedWriter bufferedWriter)
			throws IOException {
		for (int i = 0; i < values.length; i++) {
			bufferedWriter.write(String.valueOf(values[i]));
			if (i < values.length - 1)
				bufferedWriter.write("\t");
		}
		bufferedWriter.newLine();
	}

	/**
	 * Reverses writeValues: a blank line gives a zero-length array, otherwise each tab field must
	 * be an integer or parseInt throws. A null line (end of file) throws on line.length().
	 */
	private int[] loadIntValues(String line) {
		String[] strings = null;
		int[] values = null;
		if (line.length() > 0) {
			strings = line.split("\t");
			values = new int[strings.length];
		} else
			values = new int[0];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(strings[i]);
		}
		return values;
	}

	/**
	 * Same as loadIntValues, but parses each field with Double.parseDouble.
	 */
	private double[] loadDoubleValues(String line) {
		String[] strings = null;
		double[] values = null;
		if (line.length() > 0) {
			strings = line.split("\t");
			values = new double[strings.length];
		} else
			values = new double[0];
		for (int i = 0; i < values.length; i++) {
			values[i] = Double.parseDouble(strings[i]);
		}
		return values;
	}

	public int[] leftTerminalReads() {
		return leftTerminalReads;
	}

	public int[] rightTerminalReads() {
		return rightTerminalReads;
	}

	public double[] leftTerminalValues() {
		return leftTerminalValues;
	}

	public double[] rightTerminalValues() {
		return rightTerminalValues;
	}

	public int[] unitID() {
		return unitID;
	}

	public int numIDs() {
		return numIDs;
	}

	public int maxID() {
		return maxID;
	}

	public int[][] idMaps() {
		return idMaps;
	}

	public boolean[][] directionMaps() {
		return directions;
	}

	public int leftBegin() {
		return leftBegin;
	}

	public int leftEnd() {
		return leftEnd;
	}

	public int rightBegin() {
		return rightBegin;
	}

	public int rightEnd() {
		return rightEnd;
	}
}
