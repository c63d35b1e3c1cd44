/*
 * Saves and loads a haplotype unit as a four-line tab-separated text file: an ID count, the left
 * terminal read IDs, the right terminal read IDs, and the four boundary positions. The array
 * constructor wraps data already in memory, write serialises it, and the file constructor rebuilds
 * a single unit whose ID map is the identity. Any I/O or parse error prints the stack trace and
 * ends the process with status -1.
 */
package org.Selvador;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class HaplotypeUnit {
	private int numIDs;
	private int[] unitID;
	/**
	 * One ID map per entry of unitID; write scans idMaps only for indices below unitID.length.
	 */
	private int[][] idMaps;
	private int[] leftTerminalReads;
	private int[] rightTerminalReads;
	private int leftBegin;
	private int leftEnd;
	private int rightBegin;
	private int rightEnd;

	/**
	 * Stores the given arrays by reference, so later changes by the caller show through this unit.
	 */
	public HaplotypeUnit(final int[] unitID, int[][] idMaps, final int numIDs,
			final int[] leftTerminalReads, final int[] rightTerminalReads,
			int leftBegin, int leftEnd, int rightBegin, int rightEnd) {
		this.unitID = unitID;
		this.idMaps = idMaps;
		this.numIDs = numIDs;
		this.leftTerminalReads = leftTerminalReads;
		this.rightTerminalReads = rightTerminalReads;
		this.leftBegin = leftBegin;
		this.leftEnd = leftEnd;
		this.rightBegin = rightBegin;
		this.rightEnd = rightEnd;
	}

	public void write(final String file) {
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(
					file));

			// Get max ID
			int maxID = -1;
			for (int i = 0; i < unitID.length; i++) {
				for (int id : idMaps[i]) {
					if (maxID < id)
						maxID = id;
				}
			}
			maxID++;

			bufferedWriter.write(String.valueOf(maxID));
			bufferedWriter.newLine();

			// Writes tab-separated values with no trailing tab. An empty array leaves an empty
			// line, which the file constructor reads back as a zero-length array.
			for (int i = 0; i < leftTerminalReads.length; i++) {
				bufferedWriter.write(String.valueOf(leftTerminalReads[i]));
				if (i < leftTerminalReads.length - 1)
					bufferedWriter.write("\t");
			}
			bufferedWriter.newLine();
			for (int i = 0; i < rightTerminalReads.length; i++) {
				bufferedWriter.write(String.valueOf(rightTerminalReads[i]));
				if (i < rightTerminalReads.length - 1)
					bufferedWriter.write("\t");
			}
			bufferedWriter.newLine();

			// The fourth line always holds exactly four fields, which the file constructor reads
			// by position.
			bufferedWriter.write(leftBegin + "\t" + leftEnd + "\t"
					+ rightBegin + "\t" + rightEnd);
			bufferedWriter.newLine();
			bufferedWriter.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Rebuilds a one-element unit from a file made by write. The first line becomes numIDs, and
	 * idMaps[0] maps each ID i to itself for i from 0 to numIDs - 1.
	 */
	public HaplotypeUnit(final String file, int unitID) {
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(
					file));

			this.unitID = new int[1];
			this.unitID[0] = unitID;

			numIDs = Integer.parseInt(bufferedReader.readLine());

			idMaps = new int[1][];
			idMaps[0] = new int[numIDs];
			for (int i = 0; i < numIDs; i++)
				idMaps[0][i] = i;

			String[] idString = null;
			String line = bufferedReader.readLine();
			// An empty line would split into one empty string and fail to parse, so it is turned
			// into a zero-length array instead.
			if (line.length() > 0) {
				idString = line.split("\t");
				leftTerminalReads = new int[idString.length];
			} else
				leftTerminalReads = new int[0];
			for (int i = 0; i < leftTerminalReads.length; i++) {
				leftTerminalReads[i] = Integer.parseInt(idString[i]);
			}
			line = bufferedReader.readLine();
			if (line.length() > 0) {
				idString = line.split("\t");
				rightTerminalReads = new int[idString.length];
			} else
				rightTerminalReads = new int[0];
			for (int i = 0; i < rightTerminalReads.length; i++) {
				rightTerminalReads[i] = Integer.parseInt(idString[i]);
			}

			// Reads leftBegin, leftEnd, rightBegin and rightEnd in that order; fewer than four
			// fields throws and ends the process.
			String[] positionString = bufferedReader.readLine().split("\t");
			leftBegin = Integer.parseInt(positionString[0]);
			leftEnd = Integer.parseInt(positionString[1]);
			rightBegin = Integer.parseInt(positionString[2]);
			rightEnd = Integer.parseInt(positionString[3]);

			bufferedReader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
	}

	public int[] leftTerminalReads() {
		return leftTerminalReads;
	}

	public int[] rightTerminalReads() {
		return rightTerminalReads;
	}

	public int[] unitID() {
		return unitID;
	}

	public int numIDs() {
		return numIDs;
	}

	public int[][] idMaps() {
		return idMaps;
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
