package org.TalleVik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.BeltaLin.HapMonster.DataController;
import org.BeltaLin.HapMonster.HaplotypeCaller;

/**
 *  This class constructs the graph with pileup nodes to find linked pileup components 
 */
public class TalleVik {
	/*
	 * Tolerance used when comparing scores against the thresholds.
	 */
	private static final double EPSILON = 1e-9;
	
	/*
	 * A cache for the nodes.
	 */
	private HeteroNode[] nodeCache = null;
	
	/*
	 * Target reference sequences.
	 */
	private byte[] reference = null;
	private int referenceOffset = -1;
	
	/**
	 * nodeCache is reused as the stack or queue in getBlockIDs, findConnectedNodes,
	 * updateAdjScores and setOrder. numNodeLimit must be at least the node count of any call, and
	 * these calls cannot overlap.
	 */
	public TalleVik(int numNodeLimit, byte[] reference, int offset) {
		nodeCache = new HeteroNode[numNodeLimit];
		this.reference = reference;
		this.referenceOffset = offset;
	}
	
	/**
	 * Given a set of pile-up data group, this method generates a list to relate each pileup data with randomly ordered id.
	 * @param pileupDataList is the list containing a group of extended pileup data.
	 * @return the permutation of pileup nodes for partitioning in the alignment matrix.
	 */
	public HeteroNode[] getSortedNodes(List<ExtendedPileup> pileupDataList, int numReads) {
		// generate the pileup nodes and set skepticism.
		HeteroNode[] nodes = new HeteroNode[pileupDataList.size()];
		// IDs start as array indices. sort(), setScores and sortOnID index arrays by getID, so IDs
		// must stay within 0..n-1.
		int pi = 0;
		for (ExtendedPileup pileup : pileupDataList) {
			nodes[pi] = new HeteroNode(pileup, pi);
			// This must run before constructGraph, because ignored nodes are left out of the
			// graph, adjacency, scores and trees.
			isSkepticalNode(nodes[pi]);
			pi ++;
		}
				
		// Construct associative graph on variants.
		List<NodeAndID>[] graph = constructGraph(nodes, numReads);
		      	
		// set the adjacent nodes.
		int maxDegree = setAdjNodes(nodes, graph);
		
		// set the scores.
		setScores(nodes, graph, maxDegree);
	    	
		// sort the nodes
		sort(nodes);
		
		// set the id back to the nodes
		for (HeteroNode node : nodes) node.pileup().setID(node.getOriginalID());
		
		// return
		return nodes;
	}
	
	// set skeptical nodes: ignore the node if more than 40% of its reads are clipped within 5 bases of it.
	private void isSkepticalNode(HeteroNode node) {
		ExtendedPileup pileup = node.pileup();
		int depth = pileup.depth();
		double nearbyClippingRate = 0d;
		int d;
		for (d = 0; d < depth; d ++) {
			// else-if counts a read once even when both ends are clipped nearby.
			if (pileup.hasLeftClip(d) && pileup.getLeftMargin(d) <= 5) nearbyClippingRate ++;
			else if (pileup.hasRightClip(d) && pileup.getRightMargin(d) <= 5) nearbyClippingRate ++;
		}
		// A depth of 0 gives NaN, which never exceeds 0.4, so an empty pileup is kept.
		nearbyClippingRate /= depth;
		// Example: with depth 10, five nearby clips (0.5) ignore the node, while four (0.4) do
		// not.
		if (nearbyClippingRate > 0.4) {
			node.setIgnore(); 
			return;
		}
	}
	
	/**
	 * Given a pileup node list and pre-computed block id for each node, this method generates an array to indicate
	 * which block ID each read is most often associated with (-1 if none).
	 */
	public int[] getReadBlockIDs(List<ExtendedPileup> pileupList, int[] blockIDs, int numReads) {
		int[] readBlockIDs = new int[numReads];
		@SuppressWarnings("unchecked")
		List<Integer>[] association = new List[numReads];
		int i;
		for (i = 0; i < numReads; i ++) association[i] = null;
		int maxID = 0;
		for (int id : blockIDs) if (maxID < id) maxID = id;
		int[] counter = new int[maxID + 1];
		for (i = 0; i < counter.length; i ++) counter[i] = 0;
		
		// collect the block IDs associated with each read and its mate.
		for (ExtendedPileup pileup : pileupList) {
			int depth = pileup.depth();
			// blockIDs is indexed by pileup.getID(), so every ID must be within blockIDs.length.
			int blockID = blockIDs[pileup.getID()];
			int d;
			for (d = 0; d < depth; d ++) {
				int ri = pileup.readID(d);
				int mi = pileup.matePairID(d);
				if (association[ri] == null) association[ri] = new ArrayList<Integer>();
				association[ri].add(blockID);
				if (mi >= 0) {
					if (association[mi] == null) association[mi] = new ArrayList<Integer>();
					association[mi].add(blockID);
				}
			}
		}
		for (i = 0; i < numReads; i ++) {
			int maxBlockID = -1;
			if (association[i] != null) {
				// count the block ID
				for (int blockID : association[i]) counter[blockID] += 1;
				int maxCount = 0;
				// Zeroing inside this loop is safe, because the first occurrence of each distinct
				// ID already sees its full count. Ties keep the first block reaching the maximum.
				// Example: [3, 2, 2] gives 2.
				for (int blockID : association[i]) {
					if (maxCount < counter[blockID]) {
						maxCount = counter[blockID];
						maxBlockID = blockID;
					}
					counter[blockID] = 0; // initialize
				}
			}
			if (maxBlockID == -1) readBlockIDs[i] = -1;
			else readBlockIDs[i] = maxBlockID;
		}
		return readBlockIDs;
	}
	
	/*
	 * Put the pileup nodes back in the order of their IDs.
	 */
	public void sortOnID(HeteroNode[] nodes) {
		// In-place cycle sort. The IDs must be exactly 0..length-1 with no repeats, or this loops
		// forever or indexes out of range.
		int i = 0, j = 0;
		int length = nodes.length;
		for (i = 0; i < length; i ++) {
			while ((j = nodes[i].getID()) != i) {
				HeteroNode swap = nodes[j];
				nodes[j] = nodes[i]; nodes[i] = swap;
			}
		}
	}

	/**
	 * Construct graph based on the read ID to each position mapping.
	 * @param nodes is the list of node. The array is ordered to the way the reads are sorted.
	 * @return the association graph that relate read with the position.
	 */
	private List<NodeAndID>[] constructGraph(HeteroNode[] nodes, int numReads) {
		// Indexed by read ID, with null for reads that have no usable position. Each list follows
		// node order.
		List<NodeAndID>[] graph = new List[numReads];
		int i;
		for (i = 0; i < numReads; i ++) graph[i] = null;
		for (HeteroNode node : nodes) {
			// skip ignored nodes.
			if (node.ignore()) continue;
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();
			for (i = 0; i < depth; i ++) {
				// The same filter must be used in setAdjNodes and setScores. setScores relies on
				// every unskipped read having a non-null list here.
				if (skip(node, i)) continue;
				int ri = pileup.readID(i);
				if (graph[ri] == null) graph[ri] = new LinkedList<NodeAndID>();
				graph[ri].add(new NodeAndID(node, i));
			}
		}
		return graph;
	}
	
	/*
	 * A class for helping us to know which pileup list a read is associated with.
	 */
	private class NodeAndID {
		/**
		 * id is the depth index of the read within node's pileup.
		 */
		NodeAndID(HeteroNode node, int id) {
			this.node = node;
			this.id = id;
		}
		HeteroNode node;
		int id;
	}
	
	/*
	 * Set the adjacent nodes.
	 */
	private int setAdjNodes(HeteroNode[] nodes, List<NodeAndID>[] associationGraph) {
		int maxDegree = 0;
		for (HeteroNode node : nodes) {
			// skip ignored nodes.
			if (node.ignore()) continue;
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();
			int i;
			for (i = 0; i < depth; i ++) {
				if (skip(node, i)) continue;
				int mi = pileup.matePairID(i);
				// Mates with a larger ID than the read. addNodes keeps the list sorted, so the
				// pass order does not change its contents.
				if (mi == -1 || mi <= pileup.readID(i)) continue;
				addNodes(node, associationGraph[mi]);
			}
			for (i = 0; i < depth; i ++) {
				if (skip(node, i)) continue;
				int ri = pileup.readID(i);
				addNodes(node, associationGraph[ri]);
			}
			for (i = 0; i < depth; i ++) {
				if (skip(node, i)) continue;
				int mi = pileup.matePairID(i);
				if (mi == -1 || mi >= pileup.readID(i)) continue;
				addNodes(node, associationGraph[mi]);
			}
			// maxDegree sizes the per-neighbour edge lists in setScores.
			if (maxDegree < node.getAdjNodes().size()) maxDegree = node.getAdjNodes().size();
		}
		return maxDegree;
	}
	
	/*
	 * Add a set of nodes to a given node, keeping the adjacent list sorted by ID. If the node is already in the set, then ignore it.
	 * @param node is the node whose adjacent list is extended.
	 * @param nodeList is the list of nodes that should be included.
	 */
	private void addNodes(HeteroNode node, List<NodeAndID> nodeList) {
		if (nodeList == null) return;
	
		for (NodeAndID nodeAndID : nodeList) {
			int j = 0;
			HeteroNode v = nodeAndID.node;
			if (v == node) continue;
			boolean known = false;
			for (HeteroNode w : node.getAdjNodes()) {
				// j counts entries with a smaller ID. Example: with [1, 4, 7], v = 5 is inserted
				// at 2, and a second 4 is dropped.
				if (v.getID() >= w.getID()) {
					if (v.getID() == w.getID()) {
						known = true;
						break;
					}
					j += 1;
					continue;
				}
				break;
			}
			// insert at the sorted position unless it is already there.
			if (!known) node.getAdjNodes().add(j, v);
		}
	}

	/*
	 * Set the scores.
	 */
	private void setScores(HeteroNode[] nodes, List<NodeAndID>[] associationGraph, int maxDegree) {
		int[] indices = new int[nodes.length];
		int i;
		for (i = 0; i < nodes.length; i ++) indices[i] = -1;
		// edgeLists[k] collects (depth in this node, depth in neighbour k) pairs that share a read
		// or its mate.
		@SuppressWarnings("unchecked")
		List<int[]>[] edgeLists = new List[maxDegree];
		// Recycled int[2] pairs, so each node reuses the arrays of the previous one.
		List<int[]> cache = new LinkedList<int[]>();
		for (i = 0; i < edgeLists.length; i ++) edgeLists[i] = new ArrayList<int[]>();
		
		// set scores.
		for (HeteroNode node : nodes) {
			// skip ignore node.
			if (node.ignore()) continue;
			
			// set indices
			List<HeteroNode> adjNodes = node.getAdjNodes();
			int j = 0;
			// Maps neighbour ID to its position in this node's adjacency list. It is -1 for other
			// nodes.
			for (HeteroNode adjNode : adjNodes) indices[adjNode.getID()] = j ++;
			
			// scanning edges
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();
			int d;
			for (d = 0; d < depth; d ++) {
				if (skip(node, d)) continue;
				int ri = pileup.readID(d);
				int mi = pileup.matePairID(d);
				for (NodeAndID adjNode : associationGraph[ri]) {
					if (adjNode.node == node) continue;
					int id = indices[adjNode.node.getID()];
					if (id == -1) continue;
					int[] edgeIDs = getElement(cache);
					edgeIDs[0] = d; edgeIDs[1] = adjNode.id;
					edgeLists[id].add(edgeIDs);
				}
				// The mate's list may be null if none of its positions passed the filter.
				if (mi != -1 && associationGraph[mi] != null) {
					for (NodeAndID adjNode : associationGraph[mi]) {
						if (adjNode.node == node) continue;
						int id = indices[adjNode.node.getID()];
						if (id == -1) continue;
						int[] edgeIDs = getElement(cache);
						edgeIDs[0] = d; edgeIDs[1] = adjNode.id;
						edgeLists[id].add(edgeIDs);
					}
				}
			}
			// set scores
			setScore(node, edgeLists);
			
			// reset indices
			for (HeteroNode adjNode : adjNodes) indices[adjNode.pileup().getID()] = -1;
			
			// re-set
			int degree = adjNodes.size();
			// Only the first degree lists were used. Their pairs go back to the pool.
			for (i = 0; i < degree; i ++) {
				while (edgeLists[i].size() > 0) cache.add(edgeLists[i].remove(0));
			}
		}	
	}
	
	/*
	 * Return the element from cache if the cache have, or allocate it dynamically.
	 */
	private int[] getElement(List<int[]> cache) {
		if (cache.size() == 0) return (new int[2]);
		else return (cache.remove(0));
	}
	
	/*
	 * Provide set of edges, i.e., set of combination of reads. If the read is mate-pair, then treat as the same.
	 * The list contains the edge coordinate. For example, if the instance, edges like (2, 4), (3, 5), (6, 7), 
	 * then indices a, b, c represents (2, 3, 6), (4, 5, 7). 
	 * @param node is the node we want to add score.
	 * @param edgeLists contains the set of edges for each component
	 */
	private void setScore(HeteroNode node, List<int[]>[] edgeLists) {
		List<HeteroNode> adjNodes = node.getAdjNodes();
		ExtendedPileup pileup = node.pileup();
		int i = 0;
		for (HeteroNode adjNode : adjNodes) {
			ExtendedPileup adjPileup = adjNode.pileup();
			int pp = 0;
			int ps = 0;
			int sp = 0;
			int ss = 0;
			// counts restricted to reliable base qualities
			int spp = 0;
			int sps = 0;
			int ssp = 0;
			int sss = 0;
			for (int[] ids : edgeLists[i]) {
				int alleleD = pileup.alleleID(ids[0]);
				int alleleE = adjPileup.alleleID(ids[1]);
				boolean reliable = true;
				// only the first base quality of each allele is checked
				byte[] qualities = pileup.baseQualityPhredScores(ids[0]);
				// A pair is reliable only if neither side's first quality is 2 or below.
				if (qualities.length > 0 && qualities[0] <= 2) reliable = false;
				byte[] adjQualities = adjPileup.baseQualityPhredScores(ids[1]);
				if (adjQualities.length > 0 && adjQualities[0] <= 2) reliable = false;
				// Alleles other than primary and secondary count toward nothing.
				if (alleleD == node.primaryAllele()) {
					if (alleleE == adjNode.primaryAllele()) {
						pp ++;
						spp += reliable ? 1 : 0;
					}
					else if (alleleE == adjNode.secondaryAllele()) {
						ps ++;
						sps += reliable ? 1 : 0;
					}
				}
				else if (alleleD == node.secondaryAllele()) {
					if (alleleE == adjNode.primaryAllele()) {
						sp ++;
						ssp += reliable ? 1 : 0;
					}
					else if (alleleE == adjNode.secondaryAllele()) {
						ss ++;
						sss += reliable ? 1 : 0;
					}
				}
			}
			// Reliable counts come first, matching getScore's parameter order.
			double score = getScore(spp, sss, sps, ssp, pp, ss, ps, sp);
			node.setScore(score, i ++);
		}
	}
	
	/*
	 * Get theoretical score.
	 */
	private double getScore(int spp, int sss, int sps, int ssp, int pp, int ss, int ps, int sp) {
		int major = 0;
		int minor = 0;
		int smaller = 0;
		int larger = 0;
		// major is the larger of the cis (pp+ss) and trans (ps+sp) counts. smaller and larger are
		// the two cells inside that pattern. A tie falls to the else branch, but major == minor
		// catches it.
		if (pp + ss > ps + sp) {
			major = pp + ss; minor = ps + sp;
			smaller = pp < ss ? pp : ss;
			larger = pp > ss ? pp : ss;
		}
		else {
			major = ps + sp; minor = pp + ss;
			smaller = ps < sp ? ps : sp;
			larger = ps > sp ? ps : sp;
		}
		double score = 0;
		// Equal support both ways, including no shared reads at all, scores -5.1 when one pattern
		// lacks reliable reads. Otherwise it scores -(10 + total). For example, 2+1 against 3+0,
		// all reliable, gives -16.
		if (major == minor) {
			if (spp + sss == 0 || sps + ssp == 0) {
				score = -5.1;
			} 
			else score -= 10 + (double)(major + minor);
		}
		else {
			double alpha = 0.1;
			// Minority at most a tenth of the smaller count. For example, smaller 20 and minor 2
			// gives min(20 - 20 + 0.1, 10) = 0.1, and smaller 30 and minor 2 is capped at 10.
			if (alpha * smaller >= minor) {
				if (minor == 0) {
					// A clean split with both patterns present scores above 10. For example, pp 4
					// and ss 3 gives 3 + 1.2 + 10 = 14.2. One-sided support scores in [0, 2):
					// major 5 gives 1.6, and major 1 gives 0.
					if (smaller > 0) score += (double)smaller + 0.3 * larger + 10;
					else score += 2 * (1 - 1 / (double)major);
				}
				else score += Math.min(smaller - (double)minor / alpha + 0.1, 10);
			}
			else {
				// We more strict on this, if there is too less reads support compared to the second majority reads.
				double beta = (smaller >= 10) ? 0.9 : 1.0; 
				
				// Minority evidence at least beta times the smaller count is penalised linearly,
				// capped at -10. For example, smaller 10 and minor 9 gives -(9 - 9 + 5) = -5, and
				// smaller 3 and minor 3 gives -5.
				if (minor >= beta * (double)smaller) {
					// return partial points if there is very little evidences
					if (minor == smaller && minor <= 1) score -= 5 * (1 - 1 / (double)(minor - alpha * smaller + 1));
					else score -= Math.min((double)minor - beta * smaller + 5, 10);
				}
				else {
					// Weaker minority evidence gives a penalty in (-5, 0). For example, smaller 10
					// and minor 3 gives -5 * (1 - 1/3) = -3.33.
					score -= 5 * (1 - 1 / (double)(minor - alpha * smaller + 1));
				}
			}
		}
		return score;
	}
	
	/**
	 * Alternative method to get the components of nodes.
	 */
	public int[] getBlockIDs(HeteroNode[] nodes, HaplotypeCaller[] callers, DataController dataController) {
		int maxID = 0;
		for (HeteroNode node : nodes) {
			int id = node.getOriginalID();
			if (maxID < id) maxID = id;
		}
		HeteroNode[] stack = nodeCache;
		int[] blockIDs = new int[maxID + 1];
		int pointer = 0;
		int i;
		for (i = 0; i < blockIDs.length; i ++) blockIDs[i] = -1;
		int blockID = 0;
		for (HeteroNode node : nodes) {
			// set this node uniquely, as we would like to get profile for this region.
			if (node.ignore()) blockIDs[node.getOriginalID()] = blockID ++;
			else if (blockIDs[node.getOriginalID()] < 0) {
				pointer = 0;
				stack[pointer ++] = node; 
				blockIDs[node.getOriginalID()] = blockID;
				while (pointer > 0) {
					pointer --;
					HeteroNode currentNode = stack[pointer];
					i = 0;
					for (HeteroNode adjNode : currentNode.getTreeNodes()) {
						double score = currentNode.getScoresOnTree().get(i ++);
						int id = adjNode.getOriginalID();
						if (blockIDs[id] >= 0) continue;
						// we do not go through the -0.? one. But we add if the final has > 0
						if (score <= 0) {
							// If final is not good enough to split or all scores in the final set is too bad to split.
							double totalScore = 0;
							double minScore = 0d;
							int degree = adjNode.getAdjNodes().size();
							for (int j = 0; j < degree; j ++) {
								totalScore += adjNode.getScore(j);
								if (minScore > adjNode.getScore(j)) minScore = adjNode.getScore(j);
							}
							// A non-positive tree edge is still followed unless the neighbour's
							// average score is -6 or below, or the average is -5 or below with
							// some score at -10 or below. Edges at -5 or below are then never
							// followed, and edges at 0 or above also need compare().
							totalScore /= degree;
							// These are also too bad to be split, then don't split
							if (totalScore <= -6) continue;
							if (totalScore <= -5 && minScore <= -10) continue;
						}
						// don't split if the compared result is not good enough. 
						if (score <= -5 || 
								(score >= 0 && !compare(currentNode, adjNode, callers[currentNode.getOriginalID()], 
												callers[adjNode.getOriginalID()], dataController))) {
							continue;
						}
						// The blockIDs check above ensures each node is pushed at most once,
						// within nodeCache.
						adjNode.setParent(currentNode, score);
						blockIDs[id] = blockID;
						stack[pointer ++] = adjNode;
					}
				}
				blockID ++;
			}
		}
		return (blockIDs);
	}
	
	/*
	 * Compare a pair of nodes by using in-class vote.
	 */
	private boolean compare(HeteroNode nodeA, HeteroNode nodeB, 
			HaplotypeCaller callerA, HaplotypeCaller callerB, DataController dataController) {
		ExtendedPileup pileupA = nodeA.pileup();
		ExtendedPileup pileupB = nodeB.pileup();
		int pp = 0; // init as E_1 E_2
		int ps = 0; // init as E_1 ~E_2
		int sp = 0; // init as ~E_1 E_2
		int ss = 0; // init as ~E_1 ~E_2
		int e = 0;
		int j = -1;
		for (int d = 0; d < pileupA.depth(); d ++) {
			if (skip(nodeA, d)) continue;
			int ri = pileupA.readID(d);
			// This merge walk assumes both pileups list reads in increasing read ID. e only moves
			// forward.
			if (j < ri) 
				for ( ; e < pileupB.depth(); e ++) {
					j = pileupB.readID(e);
					if (j >= ri) break;
				}
			if (ri == j && !skip(nodeB, e)) {
				int alleleA = pileupA.alleleID(d);
				int alleleB = pileupB.alleleID(e);
				if (alleleA == nodeA.primaryAllele()) {
					if (alleleB == nodeB.primaryAllele()) pp ++;
					else if (alleleB == nodeB.secondaryAllele()) ps ++;
				}
				else if (alleleA == nodeA.secondaryAllele()) {
					if (alleleB == nodeB.primaryAllele()) sp ++;
					else if (alleleB == nodeB.secondaryAllele()) ss ++;
				}
			}
			int mi = pileupA.matePairID(d);
			if (mi >= 0) {
				for (int f = 0; f < pileupB.depth(); f ++) {
					if (mi == pileupB.readID(f)) {
						if (skip(nodeB, f)) break;
						int alleleA = pileupA.alleleID(d);
						int alleleB = pileupB.alleleID(f);
						if (alleleA == nodeA.primaryAllele()) {
							if (alleleB == nodeB.primaryAllele()) {
								pp ++;
								break;
							}
							else if (alleleB == nodeB.secondaryAllele()) ps ++;
							break;
						}
						else if (alleleA == nodeA.secondaryAllele()) {
							if (alleleB == nodeB.primaryAllele()) {
								sp ++;
								break;
							}
							else if (alleleB == nodeB.secondaryAllele()) ss ++;
							break;
						}
						break;
					}
				}
			}
		}
		// Any read supporting the minority pattern accepts the link without consulting genotypes.
		int minor = (pp + ss < ps + sp) ? (pp + ss) : (ps + sp); 
		if (minor > 0) return true;
		// Returns false only when both genotypes match their nodes' allele pairs and the read
		// majority contradicts the phase they imply. Ties and non-matching genotypes return true.
		Genotype genotypeA = callerA.callGenotype(false, false);
		Genotype genotypeB = callerB.callGenotype(false, false);
		if (genotypeA.getAllele1() == nodeA.primaryAllele() && genotypeA.getAllele2() == nodeA.secondaryAllele()) {
			if (genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()) {
				if (pp + ss < ps + sp) return false;
			}
			else if (genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()) {
				if (pp + ss > ps + sp) return false;
			} 
		}
		else if (genotypeA.getAllele2() == nodeA.primaryAllele() && genotypeA.getAllele1() == nodeA.secondaryAllele()) {
			if (genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()) {
				if (pp + ss > ps + sp) return false;
			}
			else if (genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()) {
				if (pp + ss < ps + sp) return false;
			} 
		}
		return true;
	}
	
	/*
	 * Sort the given array of nodes
	 */
	private void sort(HeteroNode[] nodes) {
		HeteroNode[] connectedNodes = new HeteroNode[nodes.length]; 
		double[] scores = new double[nodes.length];
		// -1 means unvisited and -2 means in the component being built. Values of 0 or more are
		// final orders.
		for (HeteroNode node : nodes) node.setOrder(-1);
		int order = 0;
		for (HeteroNode node : nodes) {
			// for ignore node, just set order.
			if (node.ignore()) {
				node.setOrder(order ++);
			}
			else if (node.getOrder() < 0) {
				// find conneced pileup nodes (by DFS). This also set order to -2 if the node necessary turn to the -1 state.
				int numNodes = findConnectedNodes(node, connectedNodes);

				// update the parent for pileup nodes in connectedNodes, if any. (Just go once).
				updateAdjScores(connectedNodes, numNodes);
				
				// find maximum spanning tree and the mid point for follow-up sort.
				HeteroNode nodeC = findMaximumSpanningTree(connectedNodes, scores, numNodes);
				
				// set order based on the tree.
				setOrder(nodeC, connectedNodes, numNodes, order);
				// setOrder assigns orders from order up to order + numNodes - 1.
				order += numNodes;
			}
		}
		int i, j;
		// Every order is unique in 0..n-1: one slot per ignored node and a consecutive block per
		// component.
		for (i = 0; i < nodes.length; i ++) {
			while ((j = nodes[i].getOrder()) != i) {
				HeteroNode swap = nodes[j];
				nodes[j] = nodes[i]; nodes[i] = swap;
			}
		}
	}
		
	
	private int findConnectedNodes(HeteroNode node, HeteroNode[] connectedNodes) {
		int numNodes = 0;
		HeteroNode[] stack = nodeCache;
		int stackPointer = 0;
		stack[stackPointer ++] = node;
		// Marking on push keeps each node on the stack once. Ignored nodes are never adjacent, so
		// they are never reached.
		node.setOrder(-2);
		while (stackPointer > 0) {
			stackPointer --;
			HeteroNode currentNode = stack[stackPointer];
			connectedNodes[numNodes ++] = currentNode;
			for (HeteroNode adjNode : currentNode.getAdjNodes()) {
				if (adjNode.getOrder() != -1) continue;
				adjNode.setOrder(-2);
				stack[stackPointer ++] = adjNode;
			}
		}
		return numNodes;
	}
	
	
	/*
	 * Update the adjacent scores. The rule is here.
	 * First traverse the graph and detect the adjacent score of a node involve the score in [0, 2].
	 * If so, update the adjacent score with min-max. 
	 * 
	 */
	private void updateAdjScores(HeteroNode[] connectedNodes, int numNodes) {
		int i;
		for (i = 0; i < numNodes; i ++) {
			boolean update = false;
			int degree = connectedNodes[i].getAdjNodes().size();
			for (int j = 0; j < degree; j ++) {
				double score = connectedNodes[i].getScore(j);
				if (score >= 0 && score <= 2) {
					update = true;
					break;
				}
			}
			// BFS traversal
			double negativeThreshold = -5d;
			double positiveThreshold = 5d;
			if (update) {
				HeteroNode[] queue = nodeCache;
				int queueHead = 0; int queueTail = 0;
				
				// set score, propagate in min-max manner.
				for (int k = 0; k < numNodes; k ++) connectedNodes[k].setNodeScore(0);
				connectedNodes[i].setNodeScore(5d);
				queue[queueTail ++] = connectedNodes[i];
				while (queueHead < queueTail) {
					HeteroNode node = queue[queueHead ++];
					int k = 0;
					double nodeScore = node.getNodeScore();
					for (HeteroNode adjNode : node.getAdjNodes()) {
						double adjScore = node.getScore(k ++);
						// A node whose nodeScore has reached +5 or -5 or beyond is never updated
						// again. So each node is enqueued at most once, and the queue never
						// exceeds numNodes.
						if (adjNode.getNodeScore() >= positiveThreshold - EPSILON || 
							adjNode.getNodeScore() <= negativeThreshold + EPSILON) continue;
						// From a negative node, only strong positive links pass the negative value
						// on. Weak and negative links stop it.
						if (nodeScore < 0) {
							if (adjScore >= positiveThreshold - EPSILON) {
								adjNode.setNodeScore(nodeScore);
								queue[queueTail ++] = adjNode;
							}
							continue;
						}
						if (adjScore >= positiveThreshold - EPSILON) {
							adjNode.setNodeScore(positiveThreshold);
							queue[queueTail ++] = adjNode;
						}
						else if (adjScore <= negativeThreshold + EPSILON) {
							adjNode.setNodeScore(adjScore);
							queue[queueTail ++] = adjNode;
						}
					}
				}
				// set score
				int j = 0;
				// Example: A-B has score 1, A-C has -7 and C-B has 6. BFS from A gives C = -7 and
				// then B = -7, so A-B becomes -7 on both sides.
				for (HeteroNode adjNode : connectedNodes[i].getAdjNodes()) {
					double score = connectedNodes[i].getScore(j);
					if (score >= 0 && score <= 2 && adjNode.getNodeScore() <= negativeThreshold + EPSILON) {
						connectedNodes[i].setScore(adjNode.getNodeScore(), j);
						int k = 0;
						for (HeteroNode v : adjNode.getAdjNodes()) {
							if (v == connectedNodes[i]) {
								adjNode.setScore(adjNode.getNodeScore(), k);
								break;
							}
							k += 1;
						}
					}
					j += 1;
				}
			}
		}
		// setOrder and getBlockIDs read nodeScore later, so it is cleared here.
		for (i = 0; i < numNodes; i ++) connectedNodes[i].setNodeScore(0);
	}
	
	/*
	 * For a set of connected pileup nodes, this method first finds the maximum spanning tree based on the scores on the edges.
	 * We just pick one end the other end node on the graph, say LeftNode, RightNode, and set orders on this nodes, then the
	 * order will be set automatically. For other middle nodes, let's sort them.
	 */
	private HeteroNode findMaximumSpanningTree(HeteroNode[] connectedNodes, double[] scores, int numNodes) {
		int i;
		/* Spanning Tree algorithm */
		for (i = 0; i < numNodes; i ++) {
			scores[connectedNodes[i].getID()] = Double.NEGATIVE_INFINITY;
			connectedNodes[i].setOrder(-1);
		}
		HeteroNode nodeA = connectedNodes[0];
		HeteroNode nodeC = null;
		int componentSize = 1;
		int maxComponentSize = 0;
		int j = 0;
		for (i = 1; i < numNodes; i ++) {
			// j is nodeA's index in connectedNodes. It is 0 in the first round, matching
			// connectedNodes[0].
			nodeA.setOrder(-2); // avoid to add the connected thing
			int l = 0;
			for (HeteroNode adjNode : nodeA.getAdjNodes()) {
				if (adjNode.getOrder() == -2) {
					l += 1;
					continue;
				}
				double score = nodeA.getScore(l ++);
				// Prim step. scores[id] holds the best edge into the tree so far, and order holds
				// the connectedNodes index of the tree node giving it. -2 marks nodes already in
				// the tree.
				if (scores[adjNode.getID()] < score) {
					scores[adjNode.getID()] = score;
					adjNode.setOrder(j);
				}
				else if (scores[adjNode.getID()] == score && score > 0) {
					// On an equal positive score, attach to the tree node at the smaller position.
					int k = adjNode.getOrder();
					if (nodeA.pileup().position() < connectedNodes[k].pileup().position()) {
						adjNode.setOrder(j);
					}
				}
			}
			// Greedy updates.
			j = -1;
			double maxScore = Double.NEGATIVE_INFINITY;
			for (int k = 0; k < numNodes; k ++) {
				if (connectedNodes[k].getOrder() >= 0) {
					double score = scores[connectedNodes[k].getID()];
					if (maxScore < score) {
						maxScore = score;
						j = k;
					}
					else if (maxScore == score && connectedNodes[k].pileup().position() < connectedNodes[j].pileup().position()) {
						j = k;
					}
				}
			}
			nodeA = connectedNodes[j];
			// nodeA still holds its parent index here. It is only set to -2 at the start of the
			// next round.
			HeteroNode nodeB = connectedNodes[nodeA.getOrder()];
			nodeA.addTreeNode(nodeB);
			nodeB.addTreeNode(nodeA);
			nodeA.addScore(maxScore);
			nodeB.addScore(maxScore);
			
			// Here decide to split the tree at the lowest node (nodeB).
			if (maxScore > 0) {
				// Counts consecutive positive additions. A non-positive edge ends the run, and the
				// tree-side end of the longest run so far becomes nodeC.
				componentSize ++;
			}
			else {
				if (maxComponentSize < componentSize) {
					maxComponentSize = componentSize;
					nodeC = nodeB;
				}
				componentSize = 1;
			}
		}
		// With one node the loop never runs, and connectedNodes[0] is returned.
		if (maxComponentSize < componentSize) nodeC = nodeA;
		return nodeC;
	}
	
	/*
	 * For nodes that were previously connected, now we set the order for these nodes.
	 * Priority is assigned based on the node score. If the node score is identical, then larger position first.
	 * This method needs to solve two linear spanning trees problem, we first decide where to start.
	 */
	private void setOrder(HeteroNode node, HeteroNode[] connectedGraph, int size, int offset) {
		int i;
		for (i = 0; i < size; i ++) connectedGraph[i].setOrder(-1);
		HeteroNode[] stack = nodeCache;
		int stackPointer = 0;
		stack[stackPointer ++] = node;
		HeteroNode leftMostNode = node;
		while (stackPointer > 0) {
			stackPointer --;
			HeteroNode currentNode = stack[stackPointer];
			// The start is the smallest-position node reachable from node through non-negative
			// tree edges.
			if (leftMostNode.pileup().position() > currentNode.pileup().position()) leftMostNode = currentNode;
			currentNode.setOrder(0);
			Iterator<Double> scores = currentNode.getScoresOnTree().iterator();
			for (HeteroNode adjNode : currentNode.getTreeNodes()) {
				if (scores.next().doubleValue() < 0) continue;
				if (adjNode.getOrder() == 0) continue;
				stack[stackPointer ++] = adjNode;
			}
		}
		for (i = 0; i < size; i ++) connectedGraph[i].setOrder(-1);
		stackPointer = 0;
		stack[stackPointer ++] = leftMostNode;
		while (stackPointer > 0) {
			stackPointer --;
			HeteroNode currentNode = stack[stackPointer];
			currentNode.setOrder(0);
			Iterator<Double> scores = currentNode.getScoresOnTree().iterator();
			for (HeteroNode adjNode : currentNode.getTreeNodes()) {
				double score = scores.next().doubleValue();
				if (adjNode.getOrder() >= 0) continue;
				// Each node's nodeScore becomes the score of the tree edge to its parent, with
				// leftMostNode as root.
				adjNode.setNodeScore(score);
				stack[stackPointer ++] = adjNode;
			}
		}
		for (i = 0; i < size; i ++) connectedGraph[i].setOrder(-1);
		int order = offset;
		PriorityQueue<HeteroNode> priorityQueue = new PriorityQueue<HeteroNode>(size, new Comparator<HeteroNode>(){
			public int compare(HeteroNode node1, HeteroNode node2) {
				if (node1.getNodeScore() > node2.getNodeScore()) return -1;
				else if (node1.getNodeScore() == node2.getNodeScore()) {
					if (node1.pileup().position() > node2.pileup().position()) return -1;
					else if (node1.pileup().position() == node2.pileup().position()) ;
					else return 1;
				}
				else return 1;
				return 0;
			}
		});
		// Because of the comparator, the walk grows along the strongest tree edges first,
		// assigning consecutive orders from offset.
		priorityQueue.add(leftMostNode);
		while (priorityQueue.size() > 0) {
			HeteroNode currentNode = priorityQueue.poll();
			currentNode.setOrder(order ++);
			for (HeteroNode adjNode : currentNode.getTreeNodes()) {
				if (adjNode.getOrder() >= 0) continue;
				priorityQueue.add(adjNode);
			}
		}
	}
	
	/*
	 * For debug
	 */
	public void print(HeteroNode[] nodes, int position) {
		boolean[] visited = new boolean[nodes.length];
		HeteroNode[] stack = new HeteroNode [nodes.length];
		int pointer = 0;
		for (int i = 0; i < visited.length; i ++) visited[i] = false;
		pointer = 0;
		for (HeteroNode node : nodes) {
			if (node.pileup().position() == position) {
				stack[pointer ++] = node;
				break;
			}
		}
		System.err.println("For component at " + position);
		while (pointer > 0) {
			pointer --;
			HeteroNode currentNode = stack[pointer];
			int id = currentNode.getID();
			if (visited[id]) continue;
			visited[id] = true;
			ExtendedPileup pileup = currentNode.pileup();
			System.err.println("Position: " + pileup.position() + ", " + currentNode.getOrder() + ", " + pileup.alleleCount(currentNode.primaryAllele()) + ", " + pileup.alleleCount(currentNode.secondaryAllele()));
			int i = 0;
			for (HeteroNode adjNode : currentNode.getTreeNodes()) {
				System.err.println("T " + i + ": " + adjNode.pileup().position() + ", " + adjNode.getNodeScore() + ", " +  currentNode.getScoresOnTree().get(i));
				i += 1;
				if (visited[adjNode.getID()]) continue;
				stack[pointer ++] = adjNode;
			}
			i = 0;
			for (HeteroNode adjNode : currentNode.getAdjNodes()) {
				System.err.println("A " + i + ": " + adjNode.pileup().position() + ", " + currentNode.getScore(i));
				i += 1;
			}
			
		}
		// This stops the JVM after printing one component.
		System.exit(0);
	}
	
	/*
	 * Initialize read assignment probability.
	 */
	public void initializeReadAssignment(DataController dataController, HeteroNode[] nodes) {
		/*
		 * For reads consisted on the same pileup, generate the group (cluster of cliques). So that for these still undecided reads
		 * we shift the read-assignment probability to 0.55 or 0.45.
		 */
		double devProb = 0.05;
		for (HeteroNode node : nodes) {
			if (node.ignore()) continue;
			int primaryBiggerCount = 0;
			int primarySmallerCount = 0;
			int primaryAllele = node.primaryAllele();
			int secondaryAllele = node.secondaryAllele();
			ExtendedPileup pileup = node.pileup();
			for (int d : pileup.allelePointers(primaryAllele)) {
				if (skip(node, d)) continue;
				int id = pileup.readID(d);
				if (dataController.getHaplotypeSelectionParameter(id) > (0.5 + EPSILON)) primaryBiggerCount += 1;
				else if (dataController.getHaplotypeSelectionParameter(id) < (0.5 - EPSILON)) primarySmallerCount += 1;
			}
			int secondaryBiggerCount = 0;
			int secondarySmallerCount = 0;
			for (int d : pileup.allelePointers(secondaryAllele)) {
				if (skip(node, d)) continue;
				int id = pileup.readID(d);
				if (dataController.getHaplotypeSelectionParameter(id) > (0.5 + EPSILON)) secondaryBiggerCount += 1;
				else if (dataController.getHaplotypeSelectionParameter(id) < (0.5 - EPSILON)) secondarySmallerCount += 1;
			}
			// Reads still at 0.5 on the primary allele get 0.55 or 0.45, and reads on the
			// secondary allele get the opposite. Example: primary 3 above and 1 below, secondary 0
			// above and 2 below, gives primary 0.55.
			double primaryProb = 0.5;
			double secondaryProb = 0.5;
			// update probability priority with components
			if ((primaryBiggerCount > primarySmallerCount && secondaryBiggerCount <= secondarySmallerCount)
					|| (primaryBiggerCount >= primarySmallerCount && secondaryBiggerCount < secondarySmallerCount)) {
				primaryProb += devProb;
				secondaryProb -= devProb;
			}
			else if ((primaryBiggerCount < primarySmallerCount && secondaryBiggerCount >= secondarySmallerCount)
						|| (primaryBiggerCount <= primarySmallerCount && secondaryBiggerCount > secondarySmallerCount)) {
				primaryProb -= devProb;
				secondaryProb += devProb;
			}
			else if (primaryBiggerCount > primarySmallerCount && secondaryBiggerCount > secondarySmallerCount) {
				if (primaryBiggerCount >= secondaryBiggerCount) {
					primaryProb += devProb;
					secondaryProb -= devProb;
				}
				else {
					primaryProb -= devProb;
					secondaryProb += devProb;
				}
			} 
			else if (primaryBiggerCount < primarySmallerCount && secondaryBiggerCount < secondarySmallerCount) {
				if (primarySmallerCount >= secondarySmallerCount) {
					primaryProb -= devProb;
					secondaryProb += devProb;
				}
				else {
					primaryProb += devProb;
					secondaryProb -= devProb;
				}
 			}
			else if (primaryBiggerCount > secondaryBiggerCount) {
				primaryProb += devProb;
				secondaryProb -= devProb;
			}
			else {
				// This branch also takes the case where nothing is above or below 0.5, which gives
				// primary 0.45.
				primaryProb -= devProb;
				secondaryProb += devProb;
			}
			for (int d : pileup.allelePointers(primaryAllele)) {
				if (skip(node, d)) continue;
				int id = pileup.readID(d);
				// Only reads within EPSILON of 0.5 are changed. Values already set are kept.
				if (dataController.getHaplotypeSelectionParameter(id) < (0.5 + EPSILON) && 
						dataController.getHaplotypeSelectionParameter(id) > (0.5 - EPSILON)) 
					dataController.updateHaplotypeSelectionParameter(id, primaryProb);
			}
			for (int d : pileup.allelePointers(secondaryAllele)) {
				if (skip(node, d)) continue;
				int id = pileup.readID(d);
				if (dataController.getHaplotypeSelectionParameter(id) < (0.5 + EPSILON) && 
						dataController.getHaplotypeSelectionParameter(id) > (0.5 - EPSILON)) 
					dataController.updateHaplotypeSelectionParameter(id, secondaryProb);
			}
		}
	}
	
	/*
	 * A filter for the graph
	 */
	private boolean skip(HeteroNode node, int d) {
		ExtendedPileup pileup = node.pileup();
		if (!pileup.validity(d)) return true;
		if (pileup.MAQ(d) == 0) return true;
		if (node.hasDeletion()) {
			int alleleID = pileup.alleleID(d);
			if (pileup.alleleType(alleleID).length == 1) {
				// Margins are counted including the base itself. The reference index of the pileup
				// position is position - referenceOffset.
				int leftMargin = pileup.getLeftMargin(d) + 1;
				int rightMargin = pileup.getRightMargin(d) + 1;
				// Single-base-allele reads on a deletion are skipped if left-clipped within 25
				// bases or right-clipped anywhere.
				if (pileup.hasLeftClip(d)) {
					if (leftMargin <= 25) return true;
				}
				if (pileup.hasRightClip(d)) return true;
				// The read is kept at the first change in the reference. It is skipped only if the
				// reference stays a single repeated base over its whole right, or failing that
				// left, margin.
				for (int i = pileup.position() - referenceOffset + 1; i < reference.length && rightMargin > 0; i ++, rightMargin --) {
					if (reference[i] != reference[i - 1]) return false;
				}
				if (rightMargin == 0) return true;
				for (int i = pileup.position() - referenceOffset - 1; i >= 0 && leftMargin > 0; i --, leftMargin --) {
					if (reference[i] != reference[i + 1]) return false;
				}
				if (leftMargin == 0) return true;
			}
		}  
		if (node.hasInsertion()) {
			int alleleID = pileup.alleleID(d);
			// On an insertion node, right-clipped single-base-allele reads are skipped.
			if (pileup.hasRightClip(d) && pileup.alleleType(alleleID).length == 1) return true; // force to only insertion side
			if (pileup.alleleType(pileup.alleleID(d)).length == 1) {
				// check the validity by doing a local alignment.
				byte[] bases = node.getInsertionAllele();
				if (bases[0] != pileup.alleleType(alleleID)[0]) return false;
				int position = pileup.position() - referenceOffset + 1;
				int margin = pileup.getRightMargin(d);
				int i; 
				int p = position;
				// Bases after the first must match the reference within the right margin. Any
				// mismatch keeps the read.
				for (i = 1; i < bases.length && margin > 0; i ++, p ++, margin --) {
					if (p >= reference.length) return false;
					else if (bases[i] != reference[p]) return false;
				}
				// The reference must keep repeating with the insertion's period for the rest of
				// the margin.
				while (p < reference.length && margin > 0) {
					if (reference[position] != reference[p]) return false;
					p ++; position ++; margin --;
				}
				// A read whose whole margin fits both the reference and the inserted bases is
				// skipped.
				if (margin == 0) return true;
			}
		}
		return false;
	}

}
