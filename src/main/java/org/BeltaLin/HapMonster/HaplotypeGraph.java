package org.BeltaLin.HapMonster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;

/**
 * Groups reads into blocks linked by shared pileups with non-zero mapping quality and by mate
 * pairs.
 */
public class HaplotypeGraph {
	/**
	 * This creates a graph based on the connected nodes in the pile up data.
	 * 
	 * @param pileupDataList
	 * @param shortReads
	 * @return for each read, the pileups in which it has a non-zero mapping quality
	 */
	public List<ExtendedPileup>[] associationGraph(List<ExtendedPileup> pileupDataList, ShortRead[] shortReads) {
		int numReads = shortReads.length;
		
		@SuppressWarnings("unchecked")
		List<ExtendedPileup>[] associationGraph = new List[numReads];
		
		for (int i = 0; i < numReads; ++ i)
			associationGraph[i] = new ArrayList<ExtendedPileup>();
		
		for (ExtendedPileup pileupData : pileupDataList) {
			int depth = pileupData.depth();
			for (int d = 0; d < depth; ++ d) {
				if (pileupData.MAQ(d) == 0) continue;
				
				int i = pileupData.readID(d);
				// A read listed twice in one pileup adds that pileup twice. Read IDs must be below
				// shortReads.length.
				associationGraph[i].add(pileupData);
			}
		}
		
		return associationGraph;
	}
	
	/**
	 * This creates a graph based on the connected nodes in the pile up data.
	 * 
	 * @param pileupDataList
	 * @param shortReads
	 * @return the block ID of each read
	 */
	public int[] generateReadGraph(List<ExtendedPileup> pileupDataList, ShortRead[] shortReads) {
		int numReads = shortReads.length;
		
		int[] blockIDs = new int[numReads];
		
		@SuppressWarnings("unchecked")
		List<Integer>[] readGraph = new List[numReads];
		
		for (int i = 0; i < numReads; ++ i) {
			blockIDs[i] = 0;
			readGraph[i] = new ArrayList<Integer>();
		}
		
		for (ExtendedPileup pileupData : pileupDataList) {
			int depth = pileupData.depth();
			for (int d = 0; d < depth; ++ d) {
				if (pileupData.MAQ(d) == 0) continue;
				
				int i = pileupData.readID(d);
				for (int e = 0; e < depth; ++ e) {
					if (pileupData.MAQ(e) == 0) continue;
					
					int j = pileupData.readID(e);
					// Keeps each adjacency list strictly ascending: an ID not above the last one
					// added is dropped, so repeats vanish only when IDs arrive in ascending order.
					// A read also lists itself, which search skips as already labelled.
					int k = (readGraph[i].size() == 0) ? (-1) : (readGraph[i].get(readGraph[i].size() - 1)); // last item
					if (k < j)
						readGraph[i].add(j);
				}
			}
		}
		
		int[] matePairIDs = new int[numReads];
		for (int i = 0; i < numReads; ++ i)
			matePairIDs[i] = shortReads[i].matePairID();
		
		search(readGraph, matePairIDs, blockIDs);
		
		return blockIDs;
	}
	
	/**
	 * This creates a graph based on the connected nodes in the pile up data,
	 * skipping reads whose haplotype selection parameter is close to 0.5.
	 * 
	 * @param pileupDataList
	 * @param shortReads
	 * @param dataController
	 * @return the block ID of each read
	 */
	public int[] generateReadGraph(List<ExtendedPileup> pileupDataList, ShortRead[] shortReads, DataController dataController) {
		int numReads = shortReads.length;
		
		int[] blockIDs = new int[numReads];
		
		@SuppressWarnings("unchecked")
		List<Integer>[] readGraph = new List[numReads];
		
		for (int i = 0; i < numReads; ++ i) {
			blockIDs[i] = 0;
			readGraph[i] = new ArrayList<Integer>();
		}
		
		for (ExtendedPileup pileupData : pileupDataList) {
			int depth = pileupData.depth();
			for (int d = 0; d < depth; ++ d) {
				if (pileupData.MAQ(d) == 0) continue;
				
				int i = pileupData.readID(d);
				
				// Reads with a parameter in (0.25, 0.75) are left out at both ends: 0.3 is
				// skipped, while 0.25 and 0.8 are kept.
				if (Math.abs(dataController.getHaplotypeSelectionParameter(i) - 0.5) < 0.25) continue;
				
				for (int e = 0; e < depth; ++ e) {
					if (pileupData.MAQ(e) == 0) continue;
					
					int j = pileupData.readID(e);
					
					if (Math.abs(dataController.getHaplotypeSelectionParameter(j) - 0.5) < 0.25) continue;
					
					int k = (readGraph[i].size() == 0) ? (-1) : (readGraph[i].get(readGraph[i].size() - 1)); // last item
					if (k < j)
						readGraph[i].add(j);
				}
			}
		}
		
		int[] matePairIDs = new int[numReads];
		for (int i = 0; i < numReads; ++ i)
			matePairIDs[i] = shortReads[i].matePairID();
		
		search(readGraph, matePairIDs, blockIDs);
		
		return blockIDs;
	}
	
	/**
	 * This creates a graph based on the connected nodes in the pile up data of the callers.
	 * 
	 * @param callers
	 * @param shortReads
	 * @return the block ID of each read
	 */
	public int[] generateReadGraphBasedOnCaller(List<HaplotypeCaller> callers, ShortRead[] shortReads) {
		int numReads = shortReads.length;
		
		int[] blockIDs = new int[numReads];
		
		@SuppressWarnings("unchecked")
		List<Integer>[] readGraph = new List[numReads];
		
		for (int i = 0; i < numReads; ++ i) {
			blockIDs[i] = 0;
			readGraph[i] = new ArrayList<Integer>();
		}
		
		for (HaplotypeCaller caller : callers) {
			ExtendedPileup pileupData = caller.getReadNode().getPileup();
			
			int depth = pileupData.depth();
			for (int d = 0; d < depth; ++ d) {
				int i = pileupData.readID(d);
				
				if (pileupData.MAQ(d) == 0) continue;
				
				for (int e = 0; e < depth; ++ e) {
					if (pileupData.MAQ(e) == 0) continue;
					
					int j = pileupData.readID(e);
					int k = (readGraph[i].size() == 0) ? (-1) : (readGraph[i].get(readGraph[i].size() - 1)); // last item
					if (k < j)
						readGraph[i].add(j);
				}
			}
		}
		
		int[] matePairIDs = new int[numReads];
		for (int i = 0; i < numReads; ++ i)
			matePairIDs[i] = shortReads[i].matePairID();
		
		search(readGraph, matePairIDs, blockIDs);
		
		return blockIDs;
	}
	
	/**
	 * Search along the read graph, following mate pairs, and assign a component ID to each unvisited read.
	 * @param readGraph
	 * @param matePairIDs
	 * @param blockIDs
	 */
	public void search(List<Integer>[] readGraph, int[] matePairIDs, int[] blockIDs) {
		// Depth-first search with explicit stacks. Each frame holds a newly labelled read, so the
		// stacks never need more than blockIDs.length slots.
		int[] nodeStack = new int[blockIDs.length];
		@SuppressWarnings("unchecked")
		Iterator<Integer>[] edgeStack = new Iterator[blockIDs.length];
		boolean[] mateStack = new boolean[blockIDs.length];
		
		int componentID = 1;
		for (int i = 0; i < blockIDs.length; ++ i) {
			// A non-zero entry counts as already labelled, so blockIDs must be all zero on entry.
			// Components are numbered upward from 1.
			if (blockIDs[i] != 0) 
				continue;
			
			int stackPointer = 0;
			
			nodeStack[stackPointer] = i;
			edgeStack[stackPointer] = readGraph[i].iterator();
			mateStack[stackPointer] = false;
			blockIDs[i] = componentID;
			
			while (stackPointer >= 0) {
				int node = nodeStack[stackPointer];
				if (!edgeStack[stackPointer].hasNext()) {
					// A frame entered through a mate does not follow that read's mate, which is
					// the read just finished.
					if (mateStack[stackPointer])
						-- stackPointer; 
					else {
						// Mate IDs must be -1 or a valid read index. The mate replaces the
						// finished frame rather than being pushed.
						int nextNode = matePairIDs[node];
						if (nextNode == -1) 
							-- stackPointer;
						else if (blockIDs[nextNode] == 0) {
							blockIDs[nextNode] = componentID;
							nodeStack[stackPointer] = nextNode;
							edgeStack[stackPointer] = readGraph[nextNode].iterator();
							mateStack[stackPointer] = true;
						} else 
							-- stackPointer; 
					}
				} else {
					int nextNode = edgeStack[stackPointer].next();
					
					if (blockIDs[nextNode] == 0) {
						blockIDs[nextNode] = componentID;
						
						++ stackPointer;
						
						nodeStack[stackPointer] = nextNode;
						edgeStack[stackPointer] = readGraph[nextNode].iterator();
						mateStack[stackPointer] = false;
					}
				}
			}
			
			++ componentID;
		}
	}
}
