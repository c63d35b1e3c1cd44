/*
 * Builds a graph that links reads sharing any pileup position, then labels its connected
 * components by depth-first search. generateReadGraph fills one adjacency list per read and a mate
 * table. search then writes component numbers into the caller's blockIDs array in place, and it
 * also treats mate pairs as joined.
 */
package org.BeltaLin.Haplotyper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;

/**
 * 同じPileup位置を共有するRead同士を辺で結んだグラフを生成する。
 * 得られたグラフを深さ優先探索することで連結成分を求め、Readのまとまりを得る。
 * 
 */
public class HaplotypeGraph {

	/**
	 * 各Readに対して、グラフの連結成分IDを返す。
	 * 
	 * @param pileupDataList	Pileupデータのリスト
	 * @param shortReads		Readの配列
	 * @return	Read i の連結成分ID blockIDs[i]
	 */
	public int[] generateReadGraph(List<ExtendedPileup> pileupDataList, ShortRead[] shortReads)
	{
		/* 連結成分ID blockIDs の初期化 */
		int numReads = shortReads.length;
		// Zero marks a read that search has not visited yet; component numbers start at 1.
		int[] blockIDs = new int[numReads];
		List<Integer>[] readGraph = new List[numReads];
		for (int i = 0; i < numReads; ++i) {
			blockIDs[i] = 0;
			readGraph[i] = new ArrayList<>(); // グラフのノードのリストの初期化
		}

		for (ExtendedPileup pileupData : pileupDataList) {
			int depth = pileupData.depth();

			// Every ordered pair at the position is tried, including a read with itself, so a read
			// can list its own ID.
			for (int d1 = 0; d1 < depth; ++d1) {
				int i = pileupData.readID(d1);

				for (int d2 = 0; d2 < depth; ++d2) {
					int j = pileupData.readID(d2);

					/* 最後に追加した辺より大きいIDのみ追加し、重複を避ける */
					int k;
					// An ID is stored only if it exceeds the list's last entry, which keeps each
					// list strictly increasing and skips repeats that arrive in ascending order.
					if (readGraph[i].size() == 0)
						k = -1;
					else
						k = readGraph[i].get(readGraph[i].size() - 1);
					if (k < j)
						readGraph[i].add(j);
				}
			}
		}

		// A mate ID of -1 means the read has no mate; search checks for it before following the
		// link.
		int[] matePairIDs = new int[numReads];
		for (int i = 0; i < numReads; ++i) {
			matePairIDs[i] = shortReads[i].matePairID();
		}

		search(readGraph, matePairIDs, blockIDs);

		return blockIDs;
	}

	/**
	 * Graphから連結成分を見つける
	 * 
	 * @param readGraph	Readの接続情報
	 * @param matePairIDs	ペアリード情報
	 * @param blockIDs		連結成分ID
	 */
	public void search(List<Integer>[] readGraph, int[] matePairIDs, int[] blockIDs)
	{
		/* 深さ優先探索の記録用 */
		int[] nodeStack = new int[blockIDs.length];
		// These three arrays form one explicit stack of node, pending edge iterator and whether
		// the node was reached through its mate; each push marks a new read, so the depth stays
		// below the read count.
		Iterator<Integer>[] edgeStack
		= new Iterator[blockIDs.length];
		boolean[] mateStack = new boolean[blockIDs.length];

		/* 深さ優先探索の開始 */
		int componentID = 1;
		for (int i = 0; i < blockIDs.length; ++i) {
			if (blockIDs[i] == 0) {
				int stackPointer = 0;
				nodeStack[stackPointer] = i;
				edgeStack[stackPointer] = readGraph[i].iterator();
				mateStack[stackPointer] = false;
				blockIDs[i] = componentID;

				while (stackPointer >= 0) {
					int node = nodeStack[stackPointer];
					if (!edgeStack[stackPointer].hasNext()) {
						/* 現在位置のノードに対して、探索すべき辺がない場合 */

						if (mateStack[stackPointer]) {
							stackPointer--;
							continue;
						} /* ペアリードから来たノードでなければ、ペアリードへ進む */

						int nextNode = matePairIDs[node];
						if (nextNode == -1) {stackPointer--;continue;} // ペアリードがない場合
						if (blockIDs[nextNode] == 0) {
							/* ペアリードが未訪問の場合 */
							blockIDs[nextNode] = componentID;
							// The mate takes the finished read's slot instead of being pushed, so
							// its own edges are explored next at the same depth.
							nodeStack[stackPointer] = nextNode;
							edgeStack[stackPointer] = readGraph[nextNode].iterator();
							mateStack[stackPointer] = true;
						} else
							stackPointer--;

					} else {
						/* 辺がまだ残っている場合 */

						int nextNode = edgeStack[stackPointer].next();
						if (blockIDs[nextNode] == 0) {
							/* 未訪問のノードに移動 */

							blockIDs[nextNode] = componentID;
							stackPointer++;
							nodeStack[stackPointer] = nextNode;
							edgeStack[stackPointer] = readGraph[nextNode].iterator();
							mateStack[stackPointer] = false;
						}
					}
				}

				componentID++;
			}
		}
	}
}
