/*
 * Holds the ID mapping state of one or more merged haplotype units, with a table for each member
 * unit from its original block IDs to the current IDs. It also keeps the boundary IDs and boundary
 * ranges used to join it with a neighbour. A single unit is loaded from a five-line text file with
 * an identity table, and merging builds new instances from given arrays. write dumps one mapping
 * line per member unit.
 */
package org.BeltaLin.Haplotyper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * ハプロタイプのブロックIDを管理する単位（ユニット）。
 *
 */
public class HaplotypeUnit {

	/**
	 * 自身が含むユニットのID
	 */
	private int[] unitID;

	/**
	 * 自身のユニットのID数
	 */
	private int numIDs;

	/**
	 * idMaps[i]: unitID[i] のユニットにおける元のIDから現在のIDへの対応
	 */
	private int[][] idMaps;

	/**
	 * ユニットマージ時に隣接ユニットと接続するための、左端・右端のリードのID
	 */
	private int[] leftTerminalReads;
	/**
	 * Entries are used as IDs of this unit (below numIDs) during merging, and one unit's right
	 * array is paired position by position with the next unit's left array.
	 */
	private int[] rightTerminalReads;

	/**
	 * 左端・右端の領域の始まりと終わりの位置
	 */
	private int leftBegin;
	private int leftEnd;
	private int rightBegin;
	private int rightEnd;

	/**
	 * Stores the given arrays themselves without copying, so later changes through the caller show
	 * up in this unit.
	 */
	public HaplotypeUnit(int[] unitID, int[][] idMaps, int numIDs, int[] leftTerminalReads,
			int[] rightTerminalReads,
			int leftBegin, int leftEnd, int rightBegin, int rightEnd)
	{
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

	/**
	 * ユニットIDごとのIDの対応をファイルに書き込む
	 * 
	 * @param file ファイル名
	 */
	public void write(String file)
	{
		// Each member unit gives one line: its unit ID, a colon, then tab-separated current IDs
		// indexed by original ID; any exception prints a trace and exits the JVM with status -1.
		try {
			// write result
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));

			/* Output ID Map */
			for (int i = 0; i < unitID.length; ++i) {
				bufferedWriter.write(unitID[i] + ":");
				for (int j = 0; j < idMaps[i].length; ++j)
					bufferedWriter.write("\t" + idMaps[i][j]);
				bufferedWriter.write("\n");
			}

			bufferedWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * ユニットファイルを読み込んでHaplotypeUnitを生成する
	 * 1: ユニットID 2: ID数 3: leftTerminal 4: rightTerminal
	 * 5: leftBegin leftEnd rightBegin rightEnd
	 * 
	 * @param file
	 *        　ユニットファイル
	 */
	public HaplotypeUnit(String file)
	{
		try {

			BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
			// A unit read from a file has exactly one member whose table maps every ID to itself,
			// for example numIDs 3 gives 0, 1, 2.
			unitID = new int[1];
			unitID[0] = Integer.parseInt(bufferedReader.readLine());
			numIDs = Integer.parseInt(bufferedReader.readLine());
			idMaps = new int[1][];
			idMaps[0] = new int[numIDs];
			for (int j = 0; j < numIDs; j++)
			{
				idMaps[0][j] = j;
			}
			String[] idString = null;
			String line;
			line = bufferedReader.readLine();
			// An empty line yields an empty terminal array; a missing line makes readLine return
			// null, and the exception that follows exits the program.
			if (line.length() > 0)
			{
				idString = line.split("\t");
				leftTerminalReads = new int[idString.length];
			} else
				leftTerminalReads = new int[0];
			for (int j = 0; j < leftTerminalReads.length; j++)
			{
				leftTerminalReads[j] = Integer.parseInt(idString[j]);
			}
			line = bufferedReader.readLine();
			if (line.length() > 0)
			{
				idString = line.split("\t");
				rightTerminalReads = new int[idString.length];
			} else
				rightTerminalReads = new int[0];
			for (int j = 0; j < rightTerminalReads.length; j++)
			{
				rightTerminalReads[j] = Integer.parseInt(idString[j]);
			}
			String[] positionString = bufferedReader.readLine().split("\t");
			leftBegin = Integer.parseInt(positionString[0]);
			leftEnd = Integer.parseInt(positionString[1]);
			rightBegin = Integer.parseInt(positionString[2]);
			rightEnd = Integer.parseInt(positionString[3]);

			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Getters return the stored arrays, not copies; the merge code rewrites terminal and mapping
	 * arrays in place through them.
	 */
	public int[] leftTerminalReads() {return leftTerminalReads;}

	public int[] rightTerminalReads() {return rightTerminalReads;}

	public int[] unitID() {return unitID;}

	public int numIDs() {return numIDs;}

	public int[][] idMaps() {return idMaps;}

	public int leftBegin() {return leftBegin;}

	public int leftEnd() {return leftEnd;}

	public int rightBegin() {return rightBegin;}

	public int rightEnd() {return rightEnd;}

}
