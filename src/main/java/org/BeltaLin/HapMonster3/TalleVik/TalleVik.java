/*
 * Links heterozygous sites (nodes) that share a read or a mate pair, and scores each link by how
 * often the shared reads show the cis pairing (primary with primary, secondary with secondary)
 * against the trans pairing. Prim's algorithm then builds a maximum spanning tree for each
 * connected component. getSortedNodes runs this whole build and returns the nodes permuted into
 * tree order. getBlockIDs must come after it, because it walks the tree links that build creates
 * and cuts weak or genotype-inconsistent links into separate blocks. getReadBlockIDs turns those
 * block IDs into one block per read, and initializeReadAssignment nudges reads whose haplotype
 * parameter is still about 0.5. A node's order field doubles as a visit marker during traversals,
 * and one node array serves as their shared stack.
 */
package org.BeltaLin.HapMonster3.TalleVik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.BeltaLin.HapMonster3.DataController;
import org.BeltaLin.HapMonster3.HaplotypeCaller;

/**
 * Class for constructing a graph of pileup entries from HapMonster3 model.
 * Vertices and edges of the graph correspond to pileup entries, which 
 * represent heterozygous variants, and reads combining with them, respectively.
 * Each vertex has a list of adjacent vertices, and a score for each of them
 * based on the agreement/disagreement of the phasings the shared reads imply.
 * A maximum spanning tree is built using Prim's algorithm for each connected
 * component of the graph.
 * The graph is used for initializing read assignments and for segregating
 * variants into blocks.
 */
public class TalleVik {

	private static final double EPSILON = 0.000000001;
	/**
	 * Cache used as stack or queue for graph traversals.
	 */
	private HeteroNode[] nodeCache;
	
	/**
	 * Reference genome bases for detecting problematic indels.
	 */
	private byte[] reference;
	/**
	 * Offset for indexing the reference array.
	 */
	private int referenceOffset;
	
	/**
	 * Tolerance alpha in getScore: a minority phasing count up to RATE times the smaller count of
	 * the majority phasing still scores positive. For example, with a smaller count of 15, a
	 * minority of 1 passes because 1.5 >= 1.
	 */
	private static final double RATE = 0.1;
	
	/**
	 * Constructs a graph which can contain up to specified number of nodes.
	 * @param numNodeLimit
	 * @param reference reference bases
	 * @param offset reference sequence offset
	 */
	public TalleVik(int numNodeLimit, byte[] reference, int offset) {
		// Shared stack for getBlockIDs, findConnectedNodes and setOrder, so those calls cannot
		// overlap on one instance. Its length must be at least the number of nodes a traversal can
		// push, which for getBlockIDs is the whole node array.
		nodeCache = new HeteroNode[numNodeLimit];
		this.reference = reference;
		this.referenceOffset = offset;
	}
	
	/**
	 * Constructs a graph from input pileup data.
	 * @param pileupDataList pileup entries which are heterozygous sites
	 * @param numReads
	 * @return array of graph nodes, sorted by their order on the spanning trees
	 */
	public HeteroNode[] getSortedNodes(List<ExtendedPileup> pileupDataList, int numReads) {
		// Each node's ID is its index in the input list. setScores and findMaximumSpanningTree
		// index arrays of this length by that ID.
		HeteroNode[] nodes = new HeteroNode[pileupDataList.size()];
		int pi = 0;
		for (ExtendedPileup pileup : pileupDataList) {
			nodes[pi] = new HeteroNode(pileup, pi);
			// May flag the node as ignored. Ignored nodes get no reads in constructGraph, so they
			// end up with no neighbours and no tree links.
			isSkepticalNode(nodes[pi]);
			pi++;
		}
		//construct graph
		List<NodeAndID>[] graph = constructGraph(nodes, numReads);
		// Adjacency lists must be complete before scoring, because setScore stores each score at
		// its neighbour's position in the list. maxDegree sizes the per-neighbour buffers in
		// setScores.
		int maxDegree = this.setAdjNodes(nodes, graph);
		//score the edges of the nodes
		this.setScores(nodes, graph, maxDegree);
		//build spanning trees and sort nodes by their order on them
		sort(nodes);
		for (HeteroNode node : nodes) {
			// getBlockIDs indexes blocks by original ID, and getReadBlockIDs looks up blockIDs
			// with pileup.getID(), so the two agree only after this write.
			node.pileup().setID(node.getOriginalID());
		}
		return nodes;
	}
	
	/**
	 * Flags the node as ignored when more than 40% of its reads are clipped within 5 bases of the
	 * site. Example: depth 10 with 5 such reads gives 0.5 > 0.4, so the node is ignored. A read
	 * clipped on both sides counts once because the right clip is checked only in the else branch.
	 */
	private void isSkepticalNode(HeteroNode node) {
		ExtendedPileup pu = node.pileup();
		int depth = pu.depth();
		double nearbyClippingRate = 0.0;
		for (int d = 0; d < depth; d++) {
			if (pu.hasLeftClip(d) && pu.getLeftMargin(d) <= 5) {
				nearbyClippingRate++;
			} else if (pu.hasRightClip(d) && pu.getRightMargin(d) <= 5) {
				nearbyClippingRate++;
			}
		}
		// With depth 0 this is 0.0/0 = NaN, and NaN > 0.4 is false, so an empty pileup is never
		// flagged.
		nearbyClippingRate /= depth;
		if (nearbyClippingRate > 0.4) {
			node.setIgnore();
		}
	}
	
	/**
	 * Assigns read IDs to blocks of the most supporting graph vertices.
	 * @param pileupDataList
	 * @param blockIDs
	 * @param numReads
	 * @return
	 */
	public int[] getReadBlockIDs(List<ExtendedPileup> pileupDataList, int[] blockIDs, int numReads) {
		// Returns one block ID per read index, or -1 when neither the read nor its mate appears in
		// any listed pileup. blockIDs is indexed by pileup.getID().
		int[] readBlockIDs = new int[numReads];
		@SuppressWarnings("unchecked")
		List<Integer>[] association = (List<Integer>[]) new List[numReads];
		for (int i = 0; i < numReads; i++) {
			association[i] = null;
		}
		int maxID = 0;
		for (int id : blockIDs) {
			if (maxID < id) {
				maxID = id;
			}
		}
		// One counter per block ID, all zero between reads so each read's tally starts clean.
		int[] counter = new int[maxID + 1];
		for (int i = 0; i < counter.length; i++) {
			counter[i] = 0;
		}
		for (ExtendedPileup pileup : pileupDataList) {
			int depth = pileup.depth();
			int blockID = blockIDs[pileup.getID()];
			for (int d = 0; d < depth; d++) {
				int ri = pileup.readID(d);
				int mi = pileup.matePairID(d);
				if (association[ri] == null) {
					association[ri] = new ArrayList<Integer>();
				}
				// A read's mate also receives this site's block, so each read votes with both its
				// own sites and its mate's sites.
				association[ri].add(blockID);
				if (mi >= 0) {
					if (association[mi] == null) {
						association[mi] = new ArrayList<Integer>();
					}
					association[mi].add(blockID);
				}
			}
		}
		
		// Majority vote per read. Example: association [3, 5, 3] counts block 3 twice and block 5
		// once, so the read gets block 3. On a tie, the block whose first occurrence comes
		// earliest in the list wins, because only a strictly larger count replaces the current
		// best.
		for (int i = 0; i < numReads; i++) {
			int maxBlockID = -1;
			if (association[i] != null) {
				for (int blockID : association[i]) {
					counter[blockID]++;
				}
				int maxCount = 0;
				for (int blockID : association[i]) {
					if (maxCount < counter[blockID]) {
						maxCount = counter[blockID];
						maxBlockID = blockID;
					}
					// Zeroing here means a block's full count is compared only at its first
					// occurrence; later duplicates see 0. It also leaves the counter array clean
					// for the next read.
					counter[blockID] = 0;
				}
			}
			if (maxBlockID == -1) {
				readBlockIDs[i] = -1;
			} else {
				readBlockIDs[i] = maxBlockID;
			}
		}
		return readBlockIDs;
	}
	
	/**
	 * Pairs a node with the depth index at which a given read appears in that node's pileup.
	 */
	private class NodeAndID {
		HeteroNode node;
		int id;
		NodeAndID(HeteroNode node, int id) {
			this.node = node;
			this.id = id;
		}
	}
	
	/**
	 * Inverted index from read ID to every usable (node, depth index) pair holding that read.
	 * Ignored nodes and reads rejected by skip are left out. Lists follow the node array order,
	 * and reads at no usable site stay null.
	 */
	private List<NodeAndID>[] constructGraph(HeteroNode[] nodes, int numReads) {
		@SuppressWarnings("unchecked")
		List<NodeAndID>[] graph = (List<NodeAndID>[]) new List[numReads]; //for each read, list of nodes which include the read
		for (int i = 0; i < numReads; i++) {
			graph[i] = null;
		}
		for (HeteroNode node : nodes) {
			if (node.ignore()) continue;
		
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();
			for (int d = 0; d < depth; d++) {
				if (skip(node, d) == true) continue; //checks for given read and node pair
				int ri = pileup.readID(d);
				if (graph[ri] == null) {
					graph[ri] = new LinkedList<NodeAndID>();
				}
				graph[ri].add(new NodeAndID(node, d));
			}
		}
		return graph;
	}
	
	/**
	 * Makes two non-ignored nodes adjacent when a usable read at one node is present at the other,
	 * or its mate is. The three passes cover mates with higher IDs, the read itself, and mates
	 * with lower IDs. addNodes keeps the list sorted by ID without duplicates, so the final list
	 * does not depend on pass order. Returns the largest list size.
	 */
	private int setAdjNodes(HeteroNode[] nodes, List<NodeAndID>[] associationGraph) {
		int maxDegree = 0;
		for (HeteroNode node : nodes) {
			if (node.ignore()) continue;
			
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();
			for (int d = 0; d < depth; d++) {
				if (skip(node, d)) continue;
				int mi = pileup.matePairID(d);
				if (mi == -1) continue;
				if (mi <= pileup.readID(d)) continue;
				addNodes(node, associationGraph[mi]);
			}
			for (int d = 0; d < depth; d++) {
				if (skip(node, d)) continue;
				int ri = pileup.readID(d);
				addNodes(node, associationGraph[ri]);
			}
			for (int d = 0; d < depth; d++) {
				if (skip(node, d)) continue;
				int mi = pileup.matePairID(d);
				if (mi == -1) continue;
				if (mi >= pileup.readID(d)) continue;
				addNodes(node, associationGraph[mi]);
			}
			if (maxDegree < node.getAdjNodes().size()) {
				maxDegree = node.getAdjNodes().size();
			}
		}
		return maxDegree;
	}
	
	private void addNodes(HeteroNode node, List<NodeAndID> nodeList) {
		if (nodeList == null) {
			return;
		}
		for (NodeAndID nodeAndID : nodeList) {
			HeteroNode v = nodeAndID.node;
			if (v == node) continue;
			
			//insert v into the adjacent list kept sorted by ID, unless already present
			int j = 0;
			// Example: adjacent IDs [2, 5, 9] and v with ID 7. j counts 2 and 5, stops at 9, and v
			// is inserted at index 2, giving [2, 5, 7, 9]. An equal ID breaks out without
			// inserting.
			Iterator<HeteroNode> i = node.getAdjNodes().iterator();
			while (true) {
				if (i.hasNext()) {
					HeteroNode w = i.next();
					if (v.getID() >= w.getID()) {
						if (v.getID() == w.getID()) {
							break;
						}
						j++;
						continue;
					}
				}
				node.getAdjNodes().add(j, v);
				break;
			}
		}
	}
	
	/**
	 * For each node, gathers per neighbour every pair of depth indices (one at this node, one at
	 * the neighbour) that come from the same read or from the read's mate. It hands these pairs to
	 * setScore, then clears indices and the buffers before moving to the next node.
	 */
	private void setScores(HeteroNode[] nodes, List<NodeAndID>[] associationGraph, int maxDegree) {
		int[] indices = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			indices[i] = -1; //-1 for not involved
		}
		@SuppressWarnings("unchecked")
		List<int[]>[] edgeLists = (List<int[]>[]) new List[maxDegree]; //2 length arrays: depth index on current node and on adjacent node
		List<int[]> cache = new LinkedList<int[]>();
		for (int i = 0; i < edgeLists.length; i++) {
			edgeLists[i] = new ArrayList<int[]>();
		}
		
		for (HeteroNode node : nodes) {
			if (node.ignore()) continue;
			
			List<HeteroNode> adjNodes = node.getAdjNodes();
			int j = 0;
			for (HeteroNode adjNode : adjNodes) {
				// Maps a neighbour's ID to its adjacency position so edge pairs land in the
				// matching buffer. Non-neighbours stay -1.
				indices[adjNode.getID()] = j++;
			}
			
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();
			for (int d = 0; d < depth; d++) {
				if (skip(node, d)) continue;
				int ri = pileup.readID(d);
				int mi = pileup.matePairID(d);
				// Never null here: this node passed skip for depth d, so constructGraph put (node,
				// d) into this read's list.
				for (NodeAndID adjNode : associationGraph[ri]) {
					if (adjNode.node == node) continue;
					int id = indices[adjNode.node.getID()];
					if (id == -1) continue;
					// Reuses int[2] arrays returned to the cache by earlier nodes and allocates
					// only when the cache is empty.
					int[] edgeIDs = getElement(cache);
					edgeIDs[0] = d;
					edgeIDs[1] = adjNode.id;
					edgeLists[id].add(edgeIDs);
				}
				if (mi == -1 || associationGraph[mi] == null) {
					continue;
				}
				for (NodeAndID adjNode : associationGraph[mi]) {
					if (adjNode.node == node) continue;
					int id = indices[adjNode.node.getID()];
					if (id == -1) continue;
					int[] edgeIDs = getElement(cache);
					edgeIDs[0] = d;
					edgeIDs[1] = adjNode.id;
					edgeLists[id].add(edgeIDs);
				}
			}
			
			setScore(node, edgeLists); //set the score of each adjacent node of the current node
			for (HeteroNode adjNode : adjNodes) {
				// Clears by the pileup's ID, which must still equal the node ID at this point, or
				// stale positions would survive into the next node.
				indices[adjNode.pileup().getID()] = -1; //reset index
			}
			int degree = adjNodes.size();
			for (int i = 0; i < degree; i++) {
				// Only the first degree buffers can have been filled for this node, so only those
				// are emptied back into the cache.
				while (edgeLists[i].size() > 0) {
					cache.add(edgeLists[i].remove(0));
				}
			}
		}
	}
	
	private int[] getElement(List<int[]> cache) {
		if (cache.size() == 0) {
			return new int[2];
		}
		return cache.remove(0);
	}
	
	/**
	 * For the i-th neighbour, counts shared reads by allele pairing: pp, ps, sp and ss name this
	 * node's allele followed by the neighbour's. The score is stored at adjacency position i.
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
			int spp = 0;
			int sps = 0;
			int ssp = 0;
			int sss = 0;
			for (int[] ids : edgeLists[i]) {
				//get allele of the current position base
				int alleleD = pileup.alleleID(ids[0]);
				int alleleE = adjPileup.alleleID(ids[1]);
				//tells if phred score for the current position allele is bad 
				boolean reliable = true;
				
				//check phred score of the first base
				byte[] qualitiesD = pileup.baseQualityPhredScores(ids[0]);
				if (qualitiesD.length > 0 && qualitiesD[0] <= 2) {
					//it is highly likely to be an erroneous sequence
					reliable = false;
				}
				byte[] qualitiesE = adjPileup.baseQualityPhredScores(ids[1]);
				if (qualitiesE.length > 0 && qualitiesE[0] <= 2) {
					//it is highly likely to be an erroneous sequence
					reliable = false;
				}
				// Alleles that are neither the node's primary nor its secondary allele add to no
				// count.
				if (alleleD == node.primaryAllele()) {
					if (alleleE == adjNode.primaryAllele()) {
						pp++;
						spp += reliable ? 1 : 0;
					} else if (alleleE == adjNode.secondaryAllele()) {
						ps++;
						sps += reliable ? 1 : 0;
					}
				} else if (alleleD == node.secondaryAllele()) {
					if (alleleE == adjNode.primaryAllele()) {
						sp++;
						ssp += reliable ? 1 : 0;
					} else if (alleleE == adjNode.secondaryAllele()) {
						ss++;
						sss += reliable ? 1 : 0;
					}
				}
			}
			
			
			//set the score of the adjacent node
			double score = getScore(spp, sss, sps, ssp, pp, ss, ps, sp);
			node.setScore(score, i);
			i++;
		}
	}
	
	/**
	 * Chooses the majority phasing, cis (pp+ss) or trans (ps+sp); a tie goes to the else branch.
	 * Example: pp=8, ss=6, ps=sp=0 gives major 14, minor 0, smaller 6, and a score of 10+14=24.
	 * Example: pp=3, ss=3, ps=2, sp=2 gives major 6, minor 4, smaller 3; since 0.3 < 4 and 4 >= 3,
	 * the score is -min(4-3+5, 10) = -6.
	 */
	private double getScore(int spp, int sss, int sps, int ssp, int pp, int ss, int ps, int sp) {
		int major = 0;
		int minor = 0;
		int smaller = 0;
		int larger = 0;
		if ((pp + ss) > (ps + sp)) {
			//minor phasing is ps or sp
			major = pp + ss;
			minor = ps + sp;
			smaller = (pp < ss ? pp : ss);
			larger = (pp > ss ? pp : ss);
		} else { //minor is either pp or ss
			major = ps + sp;
			minor = pp + ss;
			smaller = (ps < sp ? ps : sp);
			larger = (ps > sp ? ps : sp);
		}
		//score is positive if minor is small compared to the smaller count of the major phasing,
		//negative with higher penalty as minor gets closer to it
		double score = 0;
		
		// Equal support for both phasings always scores at most -10.
		if (major == minor) {
			score -= (10 + major + minor); //high penalty
		} else {
			final double alpha = RATE;
			// Example: pp=20, ss=15, ps=1, sp=0 gives smaller 15 and minor 1. Since 1.5 >= 1, the
			// score is min(15 - 10 + 0.1, 10) = 5.1. When minor is 0 and smaller is 0 (only one
			// allele pairing seen), major is above 0 here, so pp=5 alone gives 2*(1-1/5) = 1.6.
			if (alpha * smaller >= minor) {
				if (minor == 0) {
					if (smaller > 0) {
						score += 10 + major; 
					} else {
						score += 2 * (1 - 1.0 / major);
					}
				} else {
					score += Math.min((smaller - minor / alpha + alpha), 10.0);
				}
			} else {
				final double beta = 1.0;
				// Example: pp=10, ss=4, ps=2, sp=0 gives minor 2, smaller 4, and a score of -5*(1
				// - 1/(2 - 0.4 + 1)), about -3.08. Penalties in this branch stay above -5, while
				// the next branch gives at least 5 and at most 10.
				if (minor < beta * smaller) {
					score -= 5 * (1 - 1.0 / (minor - alpha * smaller + 1));
				} else {
					score -= Math.min((minor - beta * smaller + 0 + (double) 5), 10.0);
				}
			}
		}
		return score;
	}
	
	/**
	 * Depth-first walk along tree links in the given node order. Each root that is not yet
	 * assigned opens a new block, and neighbours join it unless the link is cut. Returns block IDs
	 * indexed by original ID; callers is indexed the same way. Joining a block also sets the
	 * neighbour's parent and link score.
	 */
	public int[] getBlockIDs(HeteroNode[] nodes, HaplotypeCaller[] callers, DataController dataController) {
		int maxID = 0;
		for (HeteroNode node : nodes) {
			int id = node.getOriginalID();
			if (maxID < id) {
				maxID = id;
			}
		}
		// Each node is pushed at most once, because its block is set before the push, so the
		// shared stack needs room for all nodes.
		HeteroNode[] stack = nodeCache;

		int[] blockIDs = new int[maxID + 1];
		int pointer = 0;
		for (int i = 0; i < blockIDs.length; i++) {
			blockIDs[i] = -1; //-1 for not set
		}
		int blockID = 0;
		for (HeteroNode node : nodes) {
			if (node.ignore()) {
				// An ignored node has no tree links and forms a block of its own.
				blockIDs[node.getOriginalID()] = blockID++;
				continue;
			}
			
			if (blockIDs[node.getOriginalID()] >= 0) continue;

			pointer = 0;
			stack[pointer++] = node;
			blockIDs[node.getOriginalID()] = blockID;
			while (pointer > 0) {
				pointer--;
				HeteroNode currentNode = stack[pointer];
				int i = 0;
				for (HeteroNode adjNode : currentNode.getTreeNodes()) {
					double score = currentNode.getScoresOnTree().get(i++);
					int id = adjNode.getOriginalID();
					if (blockIDs[id] >= 0) {continue;}
					// A non-positive link is cut when the neighbour is poor overall: a mean
					// adjacency score of -6 or less, or a mean of -5 or less together with some
					// score of -10 or less. Example: scores [-4, -8] give mean -6, so the link is
					// cut.
					if (score <= 0) {
						//cut bad quality trees
						double meanScore = 0;
						// Starting at 0 means minScore is never above 0.
						double minScore = 0;
						int degree = adjNode.getAdjNodes().size();
						for (int j = 0; j < degree; j++) {
							meanScore += adjNode.getScore(j);
							if (minScore > adjNode.getScore(j)) {
								minScore = adjNode.getScore(j);
							}
						}
						meanScore /= degree;
						if ((meanScore <= -6) || (meanScore <= -5 && minScore <= -10)) {
							continue;
						}
					}
					if (score <= -5) {
						continue;
					}
					// Even a good link is cut when the read pairings disagree with the called
					// genotypes.
					if (compare(currentNode, adjNode, callers[currentNode.getOriginalID()], callers[adjNode.getOriginalID()], dataController) == false) {
						continue;
					}
					//set node parent
					adjNode.setParent(currentNode, score);
					//set in the same block
					blockIDs[id] = blockID;
					stack[pointer++] = adjNode;
				}
			}
			blockID++;
		}
		return blockIDs;
	}
	
	/**
	 * Counts allele pairings over reads shared by both sites, directly or through the mate.
	 * Returns false only when both genotypes match the nodes' primary and secondary alleles in
	 * some order and the pairing those orders imply has under 60% of the counted reads. Otherwise
	 * it returns true.
	 */
	private boolean compare(HeteroNode nodeA, HeteroNode nodeB, HaplotypeCaller callerA, HaplotypeCaller callerB, DataController dataController) {
		ExtendedPileup pileupA = nodeA.pileup();
		ExtendedPileup pileupB = nodeB.pileup();		
		int pp = 0, ps = 0;
		int sp = 0, ss = 0;
		int e = 0;
		int j = -1;
		for (int d = 0; d < pileupA.depth(); d++) {
			if (skip(nodeA, d)) continue;
			int ri = pileupA.readID(d);
			int dB = -1;
			// Merge walk: e only moves forward, so read ri is found in B only when both pileups
			// list read IDs in ascending order along depth.
			if (j < ri) {
				for (; e < pileupB.depth(); e++) {
					j = pileupB.readID(e);
					if (j < ri) {
						continue;
					}
					if (j == ri) {
						dB = e;
					}
					break;
				}
			}
			if (dB == -1) {
				// Fallback linear scan for the mate of read d in pileup B.
				int mi = pileupA.matePairID(d);
				if (mi >= 0) {
					for (int f = 0; f < pileupB.depth(); f++) {
						if (mi == pileupB.readID(f)) {
							dB = f;
							break;
						}
					}
				}
			}
			if (dB == -1 || skip(nodeB, dB)) continue;
			//now d, dB are pointing same source
			int alleleA = pileupA.alleleID(d);
			int alleleB = pileupB.alleleID(dB);
			if (alleleA == nodeA.primaryAllele()) {
				if (alleleB == nodeB.primaryAllele()) {
					pp++;
				} else if (alleleB == nodeB.secondaryAllele()) {
					ps++;
				}
			} else if (alleleA == nodeA.secondaryAllele()) {
				if (alleleB == nodeB.primaryAllele()) {
					sp++;
				} else if (alleleB == nodeB.secondaryAllele()) {
					ss++;
				}
			}
		}
		// Equal orderings on both sites require cis support (pp+ss); opposite orderings require
		// trans support (ps+sp).
		Genotype genotypeA = callerA.callGenotype(false, false);
		Genotype genotypeB = callerB.callGenotype(false, false);
		
		final double rate = 0.6;
		if (genotypeA.getAllele1() == nodeA.primaryAllele() && genotypeA.getAllele2() == nodeA.secondaryAllele()) {
			if (genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()) {
				// If no shared read was counted, the ratio is 0/0 = NaN, NaN < rate is false, and
				// the link is kept.
				if ((double) (pp + ss) / (pp + ss + ps + sp) < rate) {
					return false;
				}
			} else if (genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()) {
				if ((double) (ps + sp) / (pp + ss + ps + sp) < rate) {
					return false;
				}
			}
		} else if (genotypeA.getAllele2() == nodeA.primaryAllele() && genotypeA.getAllele1() == nodeA.secondaryAllele()) {
			if (genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()) {
				if ((double) (ps + sp) / (pp + ss + ps + sp) < rate) {
					return false;
				}
			} else if (genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()) {
				if ((double) (pp + ss) / (pp + ss + ps + sp) < rate) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Orders nodes component by component: each unvisited, non-ignored node seeds a component,
	 * which gets a spanning tree and a contiguous run of orders starting at the current offset.
	 * Each ignored node takes the next single order. The array is then permuted in place so each
	 * node sits at its order.
	 */
	private void sort(HeteroNode[] nodes) {
        HeteroNode[] connectedNodes = new HeteroNode[nodes.length];
        double[] scores = new double[nodes.length];
        for (HeteroNode node : nodes) {
                node.setOrder(-1);
        }
        int order = 0;
        for (HeteroNode node : nodes) {
			if (node.ignore()) {
				node.setOrder(order++);
				continue;
			}
			// Already placed in an earlier component.
			if (node.getOrder() >= 0) continue;
			int numNodes = findConnectedNodes(node, connectedNodes); //find connected component
            HeteroNode nodeC = findMaximumSpanningTree(connectedNodes, scores, numNodes); //find maximum spanning tree
            setOrder(nodeC, connectedNodes, numNodes, order); //order the nodes within the connected component along the tree
            order += numNodes;
        }
        int i, j;
		// Cycle-swapping puts each node at index getOrder(). This requires the orders to be
		// exactly 0 to n-1, or the loop would not end.
		for (i = 0; i < nodes.length; i++) {
			while ((j = nodes[i].getOrder()) != i) {
				HeteroNode swap = nodes[j];
			    nodes[j] = nodes[i];
			    nodes[i] = swap;
			}
		}
	}
	
	/**
	 * Depth-first search over adjacency from node. It collects the component into connectedNodes
	 * and returns its size. Order -1 means unvisited, and -2 marks a node as already pushed so it
	 * is pushed only once.
	 */
	private int findConnectedNodes(HeteroNode node, HeteroNode[] connectedNodes) {
		int numNodes = 0;
        HeteroNode[] stack = nodeCache;
        int stackPointer = 0;
        stack[stackPointer++] = node;
        node.setOrder(-2);
        while (stackPointer > 0) {
        	stackPointer--;
        	HeteroNode currentNode = stack[stackPointer];
			connectedNodes[numNodes++] = currentNode;
			for (HeteroNode adjNode : currentNode.getAdjNodes()) {
				if (adjNode.getOrder() != -1) {
					continue;
				}
				adjNode.setOrder(-2);
				stack[stackPointer++] = adjNode;
			}
        }

        return numNodes;
    }
    
    /**
     * Prim's algorithm. Order -2 marks a node as already in the tree. A candidate's order holds
     * the connectedNodes index of its best parent, and scores[id] holds its best link score so
     * far. Each added node is linked both ways with that score. Returns a node from the longest
     * run of consecutive additions with positive scores, or the single node when the component has
     * one node.
     */
    private HeteroNode findMaximumSpanningTree(HeteroNode[] connectedNodes, double[] scores, int numNodes) {
            for (int i = 0; i < numNodes; i++) {
                    // Needs scores to be as long as the largest node ID plus 1; it is sized by the
                    // full node count.
                    scores[connectedNodes[i].getID()] = Double.NEGATIVE_INFINITY; //ID means id of pileup matrix
                    connectedNodes[i].setOrder(-1); //reset
            }
            HeteroNode nodeA = connectedNodes[0];
            HeteroNode nodeC = null;
            int componentSize = 1;
            int maxComponentSize = 0;
            int j = 0; //index of the node last added to the tree
            for (int i = 1; i < numNodes; i++) { //find spanning tree with prim algorithm
 				//nodeA is a node on tree. update candidates among adjacent nodes of nodeA
            	nodeA.setOrder(-2); //nodeA is not candidate anymore
                int l = 0;
                for (HeteroNode adjNode : nodeA.getAdjNodes()) {
                        // l advances even for skipped neighbours, so getScore(l) reads the score
                        // at that neighbour's adjacency position.
                        if (adjNode.getOrder() == -2) {l++; continue;}
                        double score = nodeA.getScore(l++);
                        if (scores[adjNode.getID()] < score) {
                                scores[adjNode.getID()] = score;
                                // The first finite score always beats the -infinity start, so
                                // every neighbour reached becomes a candidate.
                                adjNode.setOrder(j); //previous adjacent
                        } else if (scores[adjNode.getID()] == score && score > 0) {
                                //judgement on position vs the already set parent
                                int k = adjNode.getOrder();
                                // On an equal positive score, the parent with the smaller genomic
                                // position wins.
                                if (nodeA.pileup().position() < connectedNodes[k].pileup().position()) {
                                        adjNode.setOrder(j); //new parent
                                }
                        }
                }
                //find the candidate with the maximum score as the next node on the spanning tree
                j = -1;
                double maxScore = Double.NEGATIVE_INFINITY;
                // Picks the candidate with the highest score. Ties go to the smaller position.
                for (int k = 0; k < numNodes; k++) {
                        if (connectedNodes[k].getOrder() < 0) continue; //not candidate
                        double score = scores[connectedNodes[k].getID()]; 
                        if (maxScore < score) {
                                maxScore = score;
                                j = k; //update pointer
                        } else if (maxScore == score) {
                                //judgement on position
                                if (connectedNodes[k].pileup().position() < connectedNodes[j].pileup().position()) {
                                        j = k;
                                }
                        }
                }
                nodeA = connectedNodes[j];
                // The candidate's order still holds its parent's index, which is read here before
                // any later step changes it.
                HeteroNode nodeB = connectedNodes[nodeA.getOrder()];
                nodeA.addTreeNode(nodeB);
                nodeB.addTreeNode(nodeA);
                nodeA.addScore(maxScore);
                nodeB.addScore(maxScore);
                // Example: scores 3, 2, -1, 4 give runs of 3 nodes and then 2 nodes. The first
                // non-positive score records nodeC as the parent of that link.
                if (maxScore > 0) {
                    componentSize++;
                } else {
                    if (maxComponentSize < componentSize) {
                        maxComponentSize = componentSize;
                        nodeC = nodeB; //node of the largest positively connected part so far
                    }
                    componentSize = 1;
                }
            }
            // Covers a final run that is longer than every earlier one.
            if (maxComponentSize < componentSize) {
                nodeC = nodeA;
            }
            return nodeC;
    }
	
	/**
	 * Sets node orders within the given block according to scores calculated on the maximum spanning tree for the block. 
	 * @param node
	 * @param connectedGraph
	 * @param size
	 * @param offset
	 */
	private void setOrder(HeteroNode node, HeteroNode[] connectedGraph, int size, int offset) {
        //find the leftmost node reachable from node through non-negative tree edges
        for (int i = 0; i < size; i++) {
                // Order 0 serves as the visited mark in the two walks below, and -1 as unvisited.
                connectedGraph[i].setOrder(-1);
        }

        // Only links with non-negative scores are followed here, so the leftmost node lies in the
        // part of the tree reachable from node through such links.
        HeteroNode[] stack = nodeCache;
        int stackPointer = 0;
        stack[stackPointer++] = node;
        HeteroNode leftMostNode = node;
        
        //find leftmost
        while (stackPointer > 0) {
                stackPointer--;
                HeteroNode currentNode = stack[stackPointer];
                if (leftMostNode.pileup().position() > currentNode.pileup().position()) {
                        leftMostNode = currentNode;
                }
                currentNode.setOrder(0); //will not be updated
                Iterator<Double> scores = currentNode.getScoresOnTree().iterator();
				for (HeteroNode adjNode : currentNode.getTreeNodes()) {
                        if (scores.next() < 0) continue;
                        if (adjNode.getOrder() == 0) continue;
                        stack[stackPointer++] = adjNode;
                }
        }

        for (int i = 0; i < size; i++) {
                connectedGraph[i].setOrder(-1);
        }
        
        stackPointer = 0;
        stack[stackPointer++] = leftMostNode;
        while (stackPointer > 0) {
                stackPointer--;
                HeteroNode currentNode = stack[stackPointer];
                // Every tree link is followed from the leftmost node. Each node's nodeScore
                // becomes the score of the link it was reached through; the leftmost node's own
                // nodeScore is not set.
                currentNode.setOrder(0); //will not be updated
                Iterator<Double> scores = currentNode.getScoresOnTree().iterator();
				for (HeteroNode adjNode : currentNode.getTreeNodes()) {
                        double score = scores.next();
                        if (adjNode.getOrder() >= 0) continue;
                        adjNode.setNodeScore(score);
                        stack[stackPointer++] = adjNode;
                }
        }
        
        for (int i = 0; i < size; i++) {
                connectedGraph[i].setOrder(-1);
        }
        
        int order = offset;
        // Higher nodeScore comes out first; on equal scores, the larger position comes first. This
        // gives a best-link-first expansion from the leftmost node, and each node polled takes the
        // next order from the offset.
        PriorityQueue<HeteroNode> priorityQueue = new PriorityQueue<HeteroNode>(size, new Comparator<HeteroNode>() {
			public int compare(HeteroNode node1, HeteroNode node2) {
        		if (node1.getNodeScore() > node2.getNodeScore()) return -1;
				if (node1.getNodeScore() == node2.getNodeScore()) {
					if (node1.pileup().position() > node2.pileup().position()) return -1;
					if (node1.pileup().position() == node2.pileup().position()) return 0;
				}
				return 1;
        	}
        });
        
        // In a tree, each node is reached only through its parent, so it is queued once.
        priorityQueue.add(leftMostNode);
		while (priorityQueue.size() > 0) {
			HeteroNode currentNode = priorityQueue.poll();
			currentNode.setOrder(order++);
			
            for (HeteroNode adjNode : currentNode.getTreeNodes()) {
				if (adjNode.getOrder() >= 0) {continue;}
                priorityQueue.add(adjNode);
            }
		}
	}
	
	/**
	 * Prints the tree and adjacency around the first node at the given position to standard error,
	 * then calls System.exit(0), which ends the whole JVM.
	 */
	public void print(HeteroNode[] nodes, int position) { //debug
		boolean[] visited = new boolean[nodes.length];
		HeteroNode[] stack = new HeteroNode[nodes.length];
		int pointer = 0;
		for (int i = 0; i < visited.length; i++) {
			visited[i] = false;
		}
		pointer = 0;
		for (HeteroNode node : nodes) {
			if (node.pileup().position() == position) {
				stack[pointer++] = node;
				break;
			}
		}
		System.err.println("For component at " + position);
		while (pointer > 0) {
			pointer--;
			HeteroNode currentNode = stack[pointer];
			int id = currentNode.getID();
			if (visited[id]) {continue;}
			visited[id] = true;
			
			ExtendedPileup pileup = currentNode.pileup();
			System.err.println("Position: " + pileup.position() + ", " + currentNode.getOrder() + ", " + pileup.alleleCount(currentNode.primaryAllele()) + ", " + pileup.alleleCount(currentNode.secondaryAllele()));
			int i = 0;
			for (HeteroNode adjNode : currentNode.getTreeNodes()) {
				System.err.println("T " + (i++) + ": " + adjNode.pileup().position() + ", " + adjNode.getNodeScore() + ", " + currentNode.getScoresOnTree().get(i - 1));
				if (visited[adjNode.getID()]) continue;
				stack[pointer++] = adjNode;
			}
			i = 0;
			for (HeteroNode adjNode : currentNode.getAdjNodes()) {
				System.err.println("A " + (i++) + ": " + adjNode.pileup().position() + ", " + currentNode.getScore(i - 1));
			}
		}
		System.exit(0);
	}
	
	/**
	 * For each non-ignored node, in array order, reads whose haplotype parameter is within 1e-9 of
	 * 0.5 get 0.55 or 0.45 depending on their allele. The direction is chosen by how the already
	 * leaning reads split. Updates made at one node change the tallies at later nodes, so array
	 * order matters.
	 */
	public void initializeReadAssignment(DataController dataController, HeteroNode[] nodes) {
		final double devProb = 0.05;
		for (HeteroNode node : nodes) {
			if (node.ignore()) continue;
			
			ExtendedPileup pileup = node.pileup();
			int primaryBiggerCount = 0;
			int primarySmallerCount = 0;
			int primaryAllele = pileup.primaryAllele();
			int secondaryAllele = pileup.secondaryAllele();
			for (int d : pileup.allelePointers(primaryAllele)) {
				if (skip(node, d)) continue;
				int id = pileup.readID(d);
				// Leaning reads are those above 0.500000001 or below 0.499999999; reads in between
				// count toward neither tally.
				if (dataController.getHaplotypeSelectionParameter(id) > 0.500000001) {
					primaryBiggerCount++;
				} else if (dataController.getHaplotypeSelectionParameter(id) < 0.499999999) {
					primarySmallerCount++;
				}
			}
			int secondaryBiggerCount = 0;
			int secondarySmallerCount = 0;
			for (int d : pileup.allelePointers(secondaryAllele)) {
				if (skip(node, d)) continue;
				int id = pileup.readID(d);
				if (dataController.getHaplotypeSelectionParameter(id) > 0.500000001) {
					secondaryBiggerCount++;
				} else if (dataController.getHaplotypeSelectionParameter(id) < 0.499999999) {
					secondarySmallerCount++;
				}
			}
			
			double primaryProb = 0.5;
			double secondaryProb = 0.5;
			// Primary reads lean high while secondary reads do not, with at least one of the two
			// comparisons strict. Example: primary 3 high and 1 low, secondary 0 high and 2 low,
			// so primary reads get 0.55 and secondary reads 0.45.
			if ((primaryBiggerCount > primarySmallerCount && secondaryBiggerCount <= secondarySmallerCount) || (primaryBiggerCount >= primarySmallerCount && secondaryBiggerCount < secondarySmallerCount)) {
				primaryProb += devProb;
				secondaryProb -= devProb;
			} else if ((primaryBiggerCount < primarySmallerCount && secondaryBiggerCount >= secondarySmallerCount) || (primaryBiggerCount <= primarySmallerCount && secondaryBiggerCount > secondarySmallerCount)) {
				primaryProb -= devProb;
				secondaryProb += devProb;
			} else {
				// Mixed or tied cases compare the cis-consistent total with the opposite total,
				// and ties favour the primary allele. Example: 2 high and 1 low for both alleles
				// gives 2+1 >= 1+2, so primary reads get 0.55. With all counts at zero, primary
				// also gets 0.55.
				if (primaryBiggerCount + secondarySmallerCount >= primarySmallerCount + secondaryBiggerCount) {
					primaryProb += devProb;
					secondaryProb -= devProb;
				} else if (primaryBiggerCount + secondarySmallerCount < primarySmallerCount + secondaryBiggerCount) {
					primaryProb -= devProb;
					secondaryProb += devProb;
				}
			}
			for (int d : pileup.allelePointers(primaryAllele)) {
				if (skip(node, d)) continue;
				int id = pileup.readID(d);
				// Only reads still at about 0.5 are changed; reads that already lean keep their
				// value.
				if (dataController.getHaplotypeSelectionParameter(id) < 0.500000001 && dataController.getHaplotypeSelectionParameter(id) > 0.499999999) {
					dataController.updateHaplotypeSelectionParameter(id, primaryProb);
				}
			}
			for (int d : pileup.allelePointers(secondaryAllele)) {
				if (skip(node, d)) continue;
				int id = pileup.readID(d);
				if (dataController.getHaplotypeSelectionParameter(id) < 0.500000001 && dataController.getHaplotypeSelectionParameter(id) > 0.499999999) {
					dataController.updateHaplotypeSelectionParameter(id, secondaryProb);
				}
			}
		}
	}
	
	/**
	 * Returns true when read d should not be used at this node. That is the case for an invalid
	 * read, mapping quality 0, or (at indel sites) a single-base read whose clip or end falls
	 * where the indel cannot be told apart from the reference.
	 */
	private boolean skip(HeteroNode node, int d) {
		ExtendedPileup pileup = node.pileup();
		if (pileup.validity(d) == false) return true;
		if (pileup.MAQ(d) == 0) return true; //low MAQ skip
		// At a deletion site, a read carrying a single-base allele is rejected for a left clip
		// within 25 bases or for any right clip.
		if (node.hasDeletion()) {
			int alleleID = pileup.alleleID(d);
			if (pileup.alleleType(alleleID).length == 1) {
				int leftMargin = pileup.getLeftMargin(d) + 1;
				int rightMargin = pileup.getRightMargin(d) + 1;
				if (pileup.hasLeftClip(d) && leftMargin <= 25) {
					return true;
				}
				if (pileup.hasRightClip(d)) {
					return true;
				}
				
				// The site's reference index is position minus the offset. Example: index 100 with
				// rightMargin 2 compares reference[101..103] with each previous base; if all are
				// equal, the run covers the read's right end and the read is skipped. Any change
				// of base keeps the read.
				int i = pileup.position() - referenceOffset + 1;
				for (; i < reference.length && rightMargin > 0; i++, rightMargin--) {
					if (reference[i] != reference[i - 1]) {
						return false;
					}
				}
				if (rightMargin == 0) {
					return true;
				}
				// Reached only when the reference ended before the right margin was covered. The
				// same identical-base test then runs leftward over leftMargin bases; if the
				// reference start is reached first, control falls through to the insertion check.
				i = pileup.position() - referenceOffset - 1;
				for (; i >= 0 && leftMargin > 0; i--, leftMargin--) {
					if (reference[i] != reference[i + 1]) {
						return false;
					}
				}
				if (leftMargin == 0) {
					return true;
				}
			}
		}
		if (node.hasInsertion()) {
			int alleleID = pileup.alleleID(d);
			if (pileup.hasRightClip(d) && pileup.alleleType(alleleID).length == 1) {
				return true;
			}
			if (pileup.alleleType(pileup.alleleID(d)).length == 1) {
				// Example with q the site index, 3 inserted bases and right margin 5: the first
				// loop compares inserted bases 1 and 2 with reference[q+1] and reference[q+2]. The
				// second loop compares reference[q+1..q+3] with reference[q+3..q+5]. If every
				// comparison matches until the margin is used up, the read is skipped.
				byte[] bases = node.getInsertionAllele();
				if (bases[0] == pileup.alleleType(alleleID)[0]) {
					int position = pileup.position() - referenceOffset + 1;
					int p = position;
					int margin = pileup.getRightMargin(d);
					int i = 1;
					for (; i < bases.length && margin > 0; i++) {
						if (p >= reference.length) {
							return false;
						}
						if (bases[i] != reference[p]) {
							return false;
						}
						p++;
						margin--;
					}
					i = position;
					// Checks that the reference repeats with a period equal to the number of
					// inserted bases already matched. Running off the reference end leaves margin
					// above 0 and keeps the read.
					for (; p < reference.length && margin > 0; i++, p++, margin--) {
						if (reference[i] != reference[p]) {
							return false;
						}
					}
					if (margin == 0) {
						return true;
					}
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	///not used
	private void updateAdjScores(HeteroNode[] connectedNodes, int numNodes) { //calculates the scores again
			for (int i = 0; i < numNodes; i++) {
				boolean update = false;
				int degree = connectedNodes[i].getAdjNodes().size();
				for (int j = 0; j < degree; j++) {
					double score = connectedNodes[i].getScore(j);
					if (score >= 0 && score <= 2) {
						update = true;
						break;
					}
				}
				
				final double negativeThreshold = -5.0;
				final double positiveThreshold = 5.0;
				
				if (update == false) continue;
				
				HeteroNode[] queue = nodeCache;
				int queueHead = 0;
				int queueTail = 0;
				
				for (int k = 0; k < numNodes; k++) {
					connectedNodes[k].setNodeScore(0);
				}
				
				connectedNodes[i].setNodeScore(5); //the start point of broadcasting
				queue[queueTail++] = connectedNodes[i];
				while (queueHead < queueTail) {
					HeteroNode node = queue[queueHead++];
					int k = 0;
					
					double nodeScore = node.getNodeScore();
					for (HeteroNode adjNode : node.getAdjNodes()) {
						double adjScore = node.getScore(k++);
						if (adjNode.getNodeScore() >= positiveThreshold - EPSILON || adjNode.getNodeScore() <= negativeThreshold + EPSILON) {
							continue;
						}
						//determine next threshold
						if (nodeScore < 0) { //1st case further negative
							if (adjScore >= positiveThreshold - EPSILON) {
								//propagate the negativeness
								adjNode.setNodeScore(nodeScore);
								queue[queueTail++] = adjNode;
							}
						} else {
							if (adjScore >= positiveThreshold - EPSILON) {
								adjNode.setNodeScore(positiveThreshold);
								queue[queueTail++] = adjNode;
							} else if (adjScore <= negativeThreshold + EPSILON) {
								adjNode.setNodeScore(adjScore);
								queue[queueTail++] = adjNode;
							}
						}
					}
				}
				//reset weak positive scores towards nodes found to be negative
				int j = 0;
				for (HeteroNode adjNode : connectedNodes[i].getAdjNodes()) {
					double score = connectedNodes[i].getScore(j);
					if (score >= 0 && score <= 2) {
						if (adjNode.getNodeScore() <= negativeThreshold + EPSILON) {
							connectedNodes[i].setScore(adjNode.getNodeScore(), j);
							int k = 0;
							for (HeteroNode v : adjNode.getAdjNodes()) {
								if (v == connectedNodes[i]) {
									adjNode.setScore(adjNode.getNodeScore(), k);
									break;
								}
								k++;
							}
						}
					}
					j++;
				}
			}
			for (int i = 0; i < numNodes; i++) {
				connectedNodes[i].setNodeScore(0);
			}
	}
	
	/**
	 * Cycle-swaps each node to index getID(). This requires the IDs to be exactly 0 to n-1.
	 */
	public void sortOnID(HeteroNode[] nodes) {
        int length = nodes.length;
		int i, j;
		for (i = 0; i < length; i++) {
			while ((j = nodes[i].getID()) != i) {
				HeteroNode swap = nodes[j];
			    nodes[j] = nodes[i];
			    nodes[i] = swap;
			}
		}
	}
}
