/*
 * Groups reads into blocks using pileups in which the reads appear together with nonzero MAQ.
 * Three builders make per-read neighbour lists, from a pileup list, from a pileup list filtered by
 * selection values, or from the pileups of callers' read nodes. Each builder then hands the lists
 * to search, which labels reads reached through these lists or through mate links with a shared
 * block number starting at 1. associationGraph instead lists, for each read, the pileups
 * containing it.
 */
package org.BeltaLin.HapMonster3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;

public class HaplotypeGraph {

	/**
	 * A read is added once per pileup in which it has nonzero MAQ; reads never seen keep empty
	 * lists.
	 */
	public List<ExtendedPileup>[] associationGraph(List<ExtendedPileup> pileupDataList, ShortRead[] shortReads) {
		int i;
		
		int numReads = shortReads.length;
		
		List<ExtendedPileup>[] associationGraph = new List[numReads];
		for(i=0; i<numReads; i++) associationGraph[i] = new ArrayList<ExtendedPileup>();
		
		for(ExtendedPileup pileupData:pileupDataList) {
			
			int depth = pileupData.depth();

			for(int d=0; d<depth; d++) {
				if(pileupData.MAQ(d) == 0) continue;
				i = pileupData.readID(d);
				
				associationGraph[i].add(pileupData);
			}
		}
		
		return associationGraph;
	}
	
	public int[] generateReadGraph(List<ExtendedPileup> pileupDataList, ShortRead[] shortReads) {
		int i;
		
		int numReads = shortReads.length;
		
		int[] blockIDs = new int[numReads];
		List<Integer>[] readGraph = new List[numReads];
		for(i=0; i<numReads; i++) {
			blockIDs[i] = 0;
			readGraph[i] = new ArrayList<Integer>();
		}
		
		for(ExtendedPileup pileupData:pileupDataList) {
			
			int depth = pileupData.depth();
			
			for(int d=0; d<depth; d++) {
				if(pileupData.MAQ(d) == 0) continue;

				i = pileupData.readID(d);
				
				for(int e=0; e<depth; e ++) {
					if(pileupData.MAQ(e) == 0) continue;
					
					int j = pileupData.readID(e);
					// An id is appended only when it exceeds the last entry, so each list stays
					// strictly increasing and ids repeated across pileups are not duplicated. The
					// read itself can be included, and an id below the last entry is not added.
					int k = readGraph[i].size() == 0? -1 : readGraph[i].get(readGraph[i].size()-1);
					
					if(k < j) readGraph[i].add(j);
				}
			}
		}
		
		int[] matePairIDs = new int[numReads];
		
		// Mate ids let search join paired reads into one block.
		for(i=0; i<numReads; i++) matePairIDs[i] = shortReads[i].matePairID();
		
		search(readGraph, matePairIDs, blockIDs);
		
		return blockIDs;
	}
	
	/**
	 * Reads whose value lies within 0.25 of 0.5 are left out on both ends of an edge: 0.6 is
	 * skipped, while 0.8, 0.2 and exactly 0.75 are kept.
	 */
	public int[] generateReadGraph(List<ExtendedPileup> pileupDataList, ShortRead[] shortReads, DataController dataController) {
		int i;
		
		int numReads = shortReads.length;
		
		int[] blockIDs = new int[numReads];
		List<Integer>[] readGraph = new List[numReads];
		for(i=0; i<numReads; i++) {
			blockIDs[i] = 0;
			readGraph[i] = new ArrayList<Integer>();
		}
		
		for(ExtendedPileup pileupData:pileupDataList) {
			
			int depth = pileupData.depth();
			
			for(int d=0; d<depth; d++) {
				if(pileupData.MAQ(d) == 0) continue;

				i = pileupData.readID(d);
				
				if(Math.abs(dataController.getHaplotypeSelectionParameter(i) - 0.5) < 0.25) continue;
				
				for(int e=0; e<depth; e ++) {
					if(pileupData.MAQ(e) == 0) continue;
					
					int j = pileupData.readID(e);
					
					if(Math.abs(dataController.getHaplotypeSelectionParameter(j) - 0.5) < 0.25) continue;
					int k = readGraph[i].size() == 0? -1 : readGraph[i].get(readGraph[i].size()-1);
					
					if(k < j) readGraph[i].add(j);
				}
			}
		}
		
		int[] matePairIDs = new int[numReads];
		
		for(i=0; i<numReads; i++) matePairIDs[i] = shortReads[i].matePairID();
		
		search(readGraph, matePairIDs, blockIDs);
		
		return blockIDs;
	}
	
	/**
	 * Uses the pileup of each caller's read node, with MAQ filtering only.
	 */
	public int[] generateReadGraphBasedOnCaller(List<HaplotypeCaller> callers, ShortRead[] shortReads) {
		
		int i;
		
		int numReads = shortReads.length;
		
		int[] blockIDs = new int[numReads];
		List<Integer>[] readGraph = new List[numReads];
		for(i=0; i < numReads; i++) {
			blockIDs[i] = 0;
			readGraph[i] = new ArrayList<Integer>();
		}
		
		for(HaplotypeCaller caller:callers) {
			ExtendedPileup pileupData = caller.getReadNode().getPileup();
			
			int depth = pileupData.depth();
			
			for(int d=0; d<depth; d++) {
				i = pileupData.readID(d);
				
				if(pileupData.MAQ(d) == 0) continue;
				
				for(int e=0; e<depth; e ++) {
					if(pileupData.MAQ(e) == 0) continue;

					
					int j = pileupData.readID(e);
					int k = readGraph[i].size() == 0? -1 : readGraph[i].get(readGraph[i].size()-1);
					
					if(k < j) readGraph[i].add(j);
				}
			}
		}
		
		int[] matePairIDs = new int[numReads];

		for(i=0; i<numReads; i++) matePairIDs[i] = shortReads[i].matePairID();
		
		search(readGraph, matePairIDs, blockIDs);
		
		return blockIDs;
	}
	
	/**
	 * An iterative depth-first search in which nonzero entries of blockIDs count as visited.
	 */
	public void search(List<Integer>[] readGraph, int[] matePairIDs, int[] blockIDs) {
		
		int stackPointer, node, nextNode;
		// A size of n is enough, because a frame is pushed only for a read labelled at that
		// moment, so no read is pushed twice.
		int[] nodeStack = new int[blockIDs.length];
		boolean[] mateStack = new boolean[blockIDs.length];
		int componentID = 1;
		
		@SuppressWarnings("unchecked")
		Iterator<Integer>[] edgeStack = new Iterator[blockIDs.length];
		
		for(int i=0; i<blockIDs.length; i++) {
			if(blockIDs[i] != 0) continue;
			
			stackPointer = 0;
			
			nodeStack[stackPointer] = i;
			edgeStack[stackPointer] = readGraph[i].iterator();
			mateStack[stackPointer] = false;
			
			blockIDs[i] = componentID;
			while(stackPointer >= 0) {
				node = nodeStack[stackPointer];

				// When the edges run out, the frame is replaced by the read's mate instead of
				// popped. mateStack stops the mate's own mate from being followed, and that frame
				// is popped once the mate's edges are done.
				if(!edgeStack[stackPointer].hasNext()) {					
					if(mateStack[stackPointer] == true){
						stackPointer--;
						continue;
					}
					
					// continue the traversal from the mate of this read
					nextNode = matePairIDs[node];
					
					// -1 marks a read with no mate.
					if(nextNode == -1) { stackPointer--;continue; }
					if(blockIDs[nextNode] == 0) {
						blockIDs[nextNode] = componentID;
						nodeStack[stackPointer] = nextNode;
						edgeStack[stackPointer] = readGraph[nextNode].iterator();
						mateStack[stackPointer] = true;
						continue;
					} else {
						stackPointer--;
						continue;
					}
				}
				
				nextNode = edgeStack[stackPointer].next();
				
				// Labelling before pushing keeps a read from being entered again through another
				// list.
				if(blockIDs[nextNode] == 0) {
					blockIDs[nextNode] = componentID;
					stackPointer ++;
					nodeStack[stackPointer] = nextNode;
					edgeStack[stackPointer] = readGraph[nextNode].iterator();
					mateStack[stackPointer] = false;
				}
			}
			// Each new start read opens the next block number.
			componentID ++;
		}
	}
}
