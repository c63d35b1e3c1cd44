/*
 * Merges a series of haplotype units from left to right into one and rewrites the block IDs in
 * each unit's result file into the merged numbering, then writes a single VCF. merge places both
 * units' IDs in one index space and links IDs paired on a shared boundary through a small graph
 * labelled by search. Each component of that graph gets one new ID. merge2 then applies this
 * numbering to the mapping tables and the outer boundary arrays. main relies on the merged unit
 * keeping member tables in file order.
 */
package org.BeltaLin.Haplotyper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.samtools.util.StringUtil;

import org.ElveVan.Functions;
import org.VCFUtils.VCFUtil;

public class HaplotypeUnitMerge {
	/*
	 * 全ユニットをマージ
	 * 
	 */
	public static void main(String[] args)
	{
		/* 引数の読み込み */
		int argCount = 0;
		// Arguments are the output directory holding unit_1.txt to unit_N.txt and result_1.txt to
		// result_N.txt, the unit count N, and the individual name passed to the header writer.
		String outputDir = args[argCount++];
		int numUnits = Integer.parseInt(args[argCount++]);
		String individual = args[argCount++];

		/* 最初のユニットを保持し、次のユニットを順に読み込んでマージする */
		HaplotypeUnit holdUnit = new HaplotypeUnit(outputDir + "/unit_" + 1 + ".txt");
		HaplotypeUnitMerge merger = new HaplotypeUnitMerge();
		for (int i = 2; i <= numUnits; i++)
		{
			System.out.println("unit " + i);
			HaplotypeUnit unit1 = holdUnit;
			HaplotypeUnit unit2 = new HaplotypeUnit(outputDir + "/unit_" + i + ".txt");
			holdUnit = merger.merge(unit1, unit2);
		}

		// 各ユニットの結果のブロックIDをマージ後のIDに置き換える
		List<String> vcfLineList = new ArrayList<String>();
		for (int i = 1; i <= numUnits; i++)
		{
			// Table i - 1 belongs to unit_i because every merge appends the right unit's tables
			// after the left's; with one unit it is the identity table.
			int[] idReflection = holdUnit.idMaps()[i - 1];

			try {

				BufferedReader bufferedReader = new BufferedReader(new FileReader(outputDir + "/result_" + i + ".txt"));

				String line;
				while ((line = bufferedReader.readLine()) != null) {

					String[] questions = line.split("\t");
					String[] informations = questions[8].split(":");
					int BL = -1;
					for (int j = 0; j < informations.length; j++)
						if (informations[j].compareTo("BL") == 0)
						{
							BL = j;
							break;
						}

					/* If FORMAT has no BlockID, it will be made */
					if (BL == -1) {
						// Lines lacking BL get the key appended and -1 added to each sample
						// column.
						questions[8] += ":BL";
						for (int j = 9; j < questions.length; j++)
							questions[j] += ":-1";

					} else
					{
						/* 数値の変換 */
						for (int j = 9; j < questions.length; j++)
						{
							String[] items = questions[j].split(":");
							int blockID = Integer.parseInt(items[BL]);
							// The stored value is an original ID of unit i and is replaced by its
							// merged ID.
							if (blockID != -1) {
								items[BL] = String.valueOf(idReflection[blockID]);
							}
							questions[j] = StringUtil.join(":", items);
						}
					}

					vcfLineList.add(StringUtil.join("\t", questions));
				}

				bufferedReader.close();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}

		/*
		 * print
		 */
		try {
			// write result
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(outputDir + "/result.vcf"));

			/* Output Header */
			VCFUtil.printHeader(bufferedWriter, individual);
			bufferedWriter.newLine();

			/* Output result */
			for (String vcfLine : vcfLineList)
			{
				bufferedWriter.write(vcfLine);
				bufferedWriter.newLine();
			}

			bufferedWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * 境界のReadをソートし、左右のユニットの境界Readからグラフを構築して、連結成分ごとにIDをまとめてマージする
	 * 
	 * @param leftUnit	左側のユニット
	 * @param rightUnit	右側のユニット
	 * @return	leftUnit と rightUnit をマージしたユニット
	 */
	public HaplotypeUnit merge(HaplotypeUnit leftUnit, HaplotypeUnit rightUnit)
	{
		/* Prepare */

		// Sort by position of Left part
		int[] rightTerminals = leftUnit.rightTerminalReads();
		int[] tmp = new int[rightTerminals.length];
		for (int i = 0; i < rightTerminals.length; i++)
			tmp[i] = rightTerminals[i];
		// The sort's results are used below as 1-based positions into the unsorted terminal
		// arrays.
		int[] rightS = Functions.quickSort(tmp, true);
		// Sort by position of Right part
		int[] leftTerminals = rightUnit.leftTerminalReads();
		tmp = new int[leftTerminals.length];
		for (int i = 0; i < leftTerminals.length; i++)
			tmp[i] = leftTerminals[i];
		int[] leftS = Functions.quickSort(tmp, true);

		// 左ユニットのID、続けて右ユニットのIDに対する新しいID（未割り当ては -1）
		int[] blockIDs = new int[leftUnit.numIDs() + rightUnit.numIDs()];
		for (int i = 0; i < blockIDs.length; i++)
			blockIDs[i] = -1;

		// 左ユニットの右端と右ユニットの左端が同じ領域の場合のみ、境界Readで接続する
		int[] componentIDs = null;
		// Without a matching region, componentIDs stays null and the numbering loop only takes its
		// -1 branch, so left IDs keep 0..L-1 and right IDs become L..L+R-1.
		if (leftUnit.rightBegin() == rightUnit.leftBegin() && leftUnit.rightEnd() == rightUnit.leftEnd())
		{
			System.out.println("range: " + leftUnit.rightBegin() + ", " + rightUnit.leftBegin() + ", " + leftUnit.rightEnd() + ", " + rightUnit.leftEnd());
			// The two arrays are paired by position, so differing lengths end the program.
			if (rightTerminals.length != leftTerminals.length) {
				System.out.println("Error: " + rightTerminals.length + ", " + leftTerminals.length);
				System.exit(-1);
			}
			// 境界に現れるIDにグラフのノード番号を割り当てる
			int ID = 0;
			List<Integer> nodes = new ArrayList<>();
			for (int I : rightS) {
				int i = rightTerminals[I - 1];
				if (blockIDs[i] == -1) {
					blockIDs[i] = ID++;
					nodes.add(i);
				}
			}
			int bias = leftUnit.numIDs();
			for (int I : leftS) {
				int i = leftTerminals[I - 1] + bias;
				if (blockIDs[i] == -1) {
					blockIDs[i] = ID++;
					nodes.add(i);
				}
			}
			List<Integer> edges[] = new List[nodes.size()];
			for (int i = 0; i < edges.length; i++)
				edges[i] = new ArrayList<>();
			for (int I : rightS) {
				I--;
				int i = blockIDs[leftTerminals[I] + bias];
				int ii = blockIDs[rightTerminals[I]];
				int k;
				if (edges[i].size() == 0)k = -1;
				else k = edges[i].get(edges[i].size() - 1);
				if (k < ii)edges[i].add(ii);
			}
			for (int I : leftS) {
				I--;
				int i = blockIDs[leftTerminals[I] + bias];
				int ii = blockIDs[rightTerminals[I]];
				int k;
				if (edges[ii].size() == 0)k = -1;
				else k = edges[ii].get(edges[ii].size() - 1);
				if (k < i)edges[ii].add(i);
			}
			componentIDs = search(edges);
			// 連結成分番号を負の値で一時的に記録する
			int ii = 0;
			// Boundary IDs become -c - 2 for component c, which is at most -3 and so never clashes
			// with -1, and the array is reused to map each component to a new ID. Every node has
			// an edge, so each component holds two or more nodes and c stays in bounds. Example:
			// with five left IDs, left IDs 4, 2 each paired with right ID 0 give nodes for IDs 2,
			// 4 and index 5, all in component 1 and stored as -3.
			for (int i : nodes)
				blockIDs[i] = -componentIDs[ii++] - 2;
			for (int i = 0; i < componentIDs.length; i++)
				componentIDs[i] = -1;
		}
		int blockNum = 0;
		// New IDs follow index order: an unlinked ID takes the next number, and a component takes
		// one at its first member. Continuing the example with two right IDs, indices 0 to 6
		// become 0, 1, 2, 3, 2, 2, 4 and blockNum is 5.
		for (int i = 0; i < blockIDs.length; i++) {
			if (blockIDs[i] == -1)
				blockIDs[i] = blockNum++;
			else {
				int j = -blockIDs[i] - 2;
				if (componentIDs[j] == -1)componentIDs[j] = blockNum++;
				blockIDs[i] = componentIDs[j];
			}
		}
		return merge2(leftUnit, rightUnit, blockIDs, blockNum);
	}

	public HaplotypeUnit merge2(HaplotypeUnit leftUnit, HaplotypeUnit rightUnit, int[] blockIDs, int blockNum)
	{
		// The outer boundary arrays and every input mapping table are rewritten in place, with
		// right entries offset by the left ID count, so the inputs share these arrays with the
		// result.
		int[] leftTerminal = leftUnit.leftTerminalReads();
		int[] rightTerminal = rightUnit.rightTerminalReads();
		for (int i = 0; i < leftTerminal.length; i++) {
			int j = leftTerminal[i];
			leftTerminal[i] = blockIDs[j];
		}
		int bias = leftUnit.numIDs();
		for (int i = 0; i < rightTerminal.length; i++) {
			int j = rightTerminal[i] + bias;
			rightTerminal[i] = blockIDs[j];
		}
		/* 各ユニットのIDの対応を新しいIDに置き換える */
		int[] unitID = concatenateArray(leftUnit.unitID(), rightUnit.unitID());
		int[][] idMaps = new int[unitID.length][];
		int n = 0;
		for (int[] idMap : leftUnit.idMaps()) {
			for (int i = 0; i < idMap.length; i++) {
				int j = idMap[i];
				idMap[i] = blockIDs[j];
			}
			idMaps[n++] = idMap;
		}
		for (int[] idMap : rightUnit.idMaps()) {
			for (int i = 0; i < idMap.length; i++) {
				int j = idMap[i] + bias;
				idMap[i] = blockIDs[j];
			}
			idMaps[n++] = idMap;
		}
		return new HaplotypeUnit(unitID, idMaps, blockNum, leftTerminal, rightTerminal, leftUnit.leftBegin(), leftUnit.leftEnd(), rightUnit.rightBegin(), rightUnit.rightEnd());
	}

	/**
	 * Iterative depth-first search in which nodes get component numbers from 1 and zero means
	 * unvisited; each push marks a new node, so the stack fits the node count.
	 */
	public int[] search(List<Integer>[] edges)
	{
		int numNodes = edges.length;
		int[] componentIDs = new int[numNodes];
		for (int i = 0; i < numNodes; ++i)
			componentIDs[i] = 0;
		Iterator<Integer>[] edgeStack = new Iterator[numNodes];
		int componentID = 1;
		for (int i = 0; i < numNodes; ++i) {
			if (componentIDs[i] == 0) {
				int stackPointer = 0;
				edgeStack[stackPointer] = edges[i].iterator();
				componentIDs[i] = componentID;
				while (stackPointer >= 0) {
					if (!edgeStack[stackPointer].hasNext()) {
						stackPointer--;
					} else {
						int nextNode = edgeStack[stackPointer].next();
						if (componentIDs[nextNode] == 0) {
							componentIDs[nextNode] = componentID;
							stackPointer++;
							edgeStack[stackPointer] = edges[nextNode].iterator();
						}
					}
				}
				componentID++;
			}
		}
		return componentIDs;
	}

	/**
	 * Copies n1 then n2 into a new array, keeping the member units in left-to-right order.
	 */
	public int[] concatenateArray(int[] n1, int[] n2) {
		int[] nn = new int[n1.length + n2.length];
		int i = 0;
		for (int n : n1) {
			nn[i++] = n;
		}
		for (int n : n2) {
			nn[i++] = n;
		}
		return nn;
	}

}
