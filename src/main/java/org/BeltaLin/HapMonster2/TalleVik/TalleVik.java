/*
 * Orders variant sites, one node per pileup with a primary and a secondary allele, so that linked
 * sites come together, then splits them into blocks and assigns reads to them. getSortedNodes sets
 * nodes aside when many reads are clipped near them, links each remaining pair that shares a read
 * or mate pair, and scores every link by phase agreement. It then orders each connected group by a
 * maximum spanning tree. getBlockIDs needs that tree, so it must run after getSortedNodes.
 * Traversals share nodeCache as their stack or queue, and reuse each node's order and node score
 * as visit marks.
 */
package org.BeltaLin.HapMonster2.TalleVik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.BeltaLin.HapMonster2.DataController;
import org.BeltaLin.HapMonster2.HaplotypeCaller;

public class TalleVik {
	/**
	 * Tolerance for the ±5 threshold tests in updateAdjScores, so scores within rounding of a
	 * threshold still count as reaching it.
	 */
	private static final double EPSILON = 1e-9;
	/**
	 * One shared array used as the stack or queue by getBlockIDs, findConnectedNodes, setOrder and
	 * updateAdjScores. Each pushes a node at most once per traversal, so numNodeLimit must be at
	 * least the largest node count passed in.
	 */
	private HeteroNode[] nodeCache;
	/**
	 * Indexed as position minus referenceOffset, so reference[0] is the base at genome position
	 * referenceOffset.
	 */
	private byte[] reference;
	private int referenceOffset;
	
	public TalleVik(int numNodeLimit, byte[] reference, int offset) {
		nodeCache = new HeteroNode[numNodeLimit];
		this.reference = reference;
		this.referenceOffset = offset;
	}
	
	/**
	 * Node IDs are the list indices 0..n-1. Later steps use them as array indices. The nodes come
	 * back permuted into the order chosen by sort, while getOriginalID still gives each node's
	 * list index.
	 */
	public HeteroNode[] getSortedNodes(final List<ExtendedPileup> pileupDataList, int numReads) {
		HeteroNode[] nodes = new HeteroNode[pileupDataList.size()];
		
		int pi = 0;
		for(ExtendedPileup pileup: pileupDataList) {
			nodes[pi] = new HeteroNode(pileup, pi);
			isSkepticalNode(nodes[pi]);
			pi++;
		}

		// Needs the ignore flags set by isSkepticalNode, because ignored nodes are left out of the
		// read map.
		List<NodeAndID>[] graph = constructGraph(nodes, numReads);
		// The largest adjacency size sizes the per-neighbour edge lists in setScores, so
		// setAdjNodes must run first.
		int maxDegree = setAdjNodes(nodes, graph);
		setScores(nodes, graph, maxDegree);
		
		sort(nodes);
		
		// Writes each node's original index back onto its pileup. getReadBlockIDs uses it to look
		// up blockIDs, which getBlockIDs indexes by original ID.
		for(HeteroNode node : nodes)
			node.pileup().setID(node.getOriginalID());
		
		return nodes;
	}
	
	/**
	 * Counts reads that are left-clipped within 5 bases of the site, or right-clipped within 5
	 * when not left-clipped there. If more than 40% of the depth are such reads, the node is
	 * marked ignored. Example: 5 such reads at depth 10 give 0.5, so the node is ignored.
	 */
	private void isSkepticalNode(HeteroNode node) {
		ExtendedPileup pileup = node.pileup();
		int depth = pileup.depth();

		double nearbyClippingRate = 0;
		for(int d = 0; d < depth; d++) {
			if(pileup.hasLeftClip(d) && pileup.getLeftMargin(d) <= 5) {
				nearbyClippingRate += 1;
			} else if(pileup.hasRightClip(d) && pileup.getRightMargin(d) <= 5) {
				nearbyClippingRate += 1;
			}
		}

		// A depth of zero gives NaN here, which fails the comparison, so such a node stays active.
		nearbyClippingRate /= depth;
		if(nearbyClippingRate > 0.4) {
			node.setIgnore();
			return;
		}
	}
	
	/**
	 * Gives each read the block ID it meets most often across the pileups holding it or its mate.
	 * Reads found in no pileup get -1. Example: read 7 appears at sites in blocks 2, 5 and 2, so
	 * it is assigned block 2.
	 */
	public int[] getReadBlockIDs(final List<ExtendedPileup> pileupList, int[] blockIDs, int numReads) {
		int[] readBlockIDs = new int[numReads];
		List<Integer>[] association = new List[numReads];
		for(int i = 0; i < numReads; i++)
			association[i] = null;
		
		int maxID = 0;
		for(int id : blockIDs)
			if(maxID < id)
				maxID = id;
		int[] counter = new int[maxID+1];
		for(int i = 0; i < counter.length; i++)
			counter[i] = 0;
		
		for(ExtendedPileup pileup : pileupList) {
			int depth = pileup.depth();
			// The pileup ID must be a valid index into blockIDs. getSortedNodes sets it to the
			// original node index.
			int blockID = blockIDs[pileup.getID()];
			
			for(int d = 0; d < depth; d++) {
				int ri = pileup.readID(d);
				int mi = pileup.matePairID(d);
				if(association[ri] == null)
					association[ri] = new ArrayList<Integer>();
				association[ri].add(blockID);
				// A read's mate also collects this block, so both ends of a pair vote for the
				// blocks of the sites either one covers.
				if(mi >= 0) {
					if(association[mi] == null)
						association[mi] = new ArrayList<Integer>();
					association[mi].add(blockID);
				}
			}
		}
		
		for(int i = 0; i < numReads; i ++) {
			int maxBlockID = -1;
			if(association[i] != null) {
				int maxCount = 0;
				// First pass tallies the read's block IDs into counter. The second pass picks the
				// largest count and zeroes each entry as it goes, so counter is all zero again for
				// the next read.
				for(int blockID : association[i]) {
					counter[blockID]++;
				}
				for(int blockID : association[i]) {
					// Zeroing at the first occurrence is harmless, because that occurrence already
					// saw the full count. Because the test is strict, ties go to the block listed
					// first: [5, 2] gives 5.
					if(maxCount < counter[blockID]) {
						maxCount = counter[blockID];
						maxBlockID = blockID;
					}
					counter[blockID] = 0;
				}
			}
			if(maxBlockID == -1) {
				readBlockIDs[i] = -1;
			}else{
				readBlockIDs[i] = maxBlockID;
			}
		}
		
		return readBlockIDs;
	}
	
	/**
	 * Pairs a node with a depth index into that node's pileup, not a read ID, so setScores can
	 * fetch that read's allele at the neighbour.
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
	 * Maps each read ID to the active nodes where that read passes skip, each with the read's
	 * depth index there. Reads covering no such node stay null.
	 */
	private List<NodeAndID>[] constructGraph(HeteroNode[] nodes, int numReads) {
		List<NodeAndID>[] graph = new List[numReads];
		for(int i = 0; i < numReads; i ++)
			graph[i] = null;
		
		for(HeteroNode node : nodes) {
			if(node.ignore())
				continue;
			
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();
			for(int d = 0; d < depth; d ++) {
				if(skip(node, d))	continue;
				
				int ri = pileup.readID(d);
				if(graph[ri] == null)
					graph[ri] = new LinkedList<NodeAndID>();
				graph[ri].add(new NodeAndID(node, d));
			}
		}
		return graph;
	}
	
	/**
	 * Builds each active node's neighbour list: nodes reached through its reads or their mates.
	 * Because addNodes inserts in ID order and drops duplicates, the final list is sorted by ID
	 * whatever the pass order. Returns the largest neighbour count.
	 */
	private int setAdjNodes(HeteroNode[] nodes, final List<NodeAndID>[] associationGraph) {
		int maxDegree = 0;
		for(HeteroNode node : nodes) {
			if(node.ignore())
				continue;
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();
			
			for(int d = 0; d < depth; d ++) {
				if(skip(node, d))	continue;
				int mi = pileup.matePairID(d);
				if(mi != -1 && mi > pileup.readID(d))
					addNodes(node, associationGraph[mi]);
			}
			for(int d = 0; d < depth; d ++) {
				if(skip(node, d))	continue;
				int ri = pileup.readID(d);
				addNodes(node, associationGraph[ri]);
			}

			for(int d = 0; d < depth; d ++) {
				if(skip(node, d))	continue;
				int mi = pileup.matePairID(d);
				if(mi != -1 && mi < pileup.readID(d))
					addNodes(node, associationGraph[mi]);
			}

			if(maxDegree < node.getAdjNodes().size())
				maxDegree = node.getAdjNodes().size();
		}
		return maxDegree;
	}
	
	// Inserts each node of the list into the adjacency list, kept sorted by ID and free of duplicates
	private void addNodes(HeteroNode node, final List<NodeAndID> nodeList) {
		if(nodeList == null)
			return;
		for(NodeAndID nodeAndID : nodeList) {
			int j = 0;
			HeteroNode v = nodeAndID.node;
			if(v == node)	continue;

			boolean insert = true;
			for(HeteroNode w : node.getAdjNodes()) {
				if(v.getID() >= w.getID()) {
					if (v.getID() == w.getID()) {
						insert = false;
						break;
					}
					j++;
				} else {
					break;
				}
			}
			if(insert)
				node.getAdjNodes().add(j, v);
		}
	}

	/**
	 * For each active node, gathers the read pairs linking it to each neighbour into the list at
	 * that neighbour's index, then hands the lists to setScore. Pairs come through shared reads
	 * and through mate pairs. The int[2] pairs are recycled through cache, so arrays are not
	 * allocated per node.
	 */
	private void setScores(HeteroNode[] nodes, final List<NodeAndID>[] associationGraph, int maxDegree) {
		int[] indices = new int[nodes.length];
		for(int i = 0; i < nodes.length; i++)
			indices[i] = -1;

		List<int[]>[] edgeLists = new List[maxDegree];
		List<int[]> cache  = new LinkedList<int[]>();
		for(int i = 0; i < edgeLists.length; i++)
			edgeLists[i] = new ArrayList<int[]>();

		for(HeteroNode node : nodes) {
			if(node.ignore())
				continue;
			List<HeteroNode> adjNodes = node.getAdjNodes();

			int j = 0;
			// indices maps a neighbour's ID to its position in this node's adjacency list. -1
			// marks nodes that are not neighbours.
			for(HeteroNode adjNode : adjNodes)
				indices[adjNode.getID()] = j++;
			ExtendedPileup pileup = node.pileup();
			int depth = pileup.depth();

			for(int d = 0; d < depth; d ++) {
				if(skip(node, d))	continue;
				int ri = pileup.readID(d);
				int mi = pileup.matePairID(d);

				// Not null here: constructGraph added this node under read ri for every d that
				// passes skip.
				for(NodeAndID adjNode : associationGraph[ri]) {
					if(adjNode.node == node)
						continue;
					int id = indices[adjNode.node.getID()];
					if(id == -1)
						continue;
					int[] edgeIDs = getElement(cache);
					// Slot 0 is the depth index in this node's pileup. Slot 1 is the depth index
					// in the neighbour's pileup.
					edgeIDs[0] = d;
					edgeIDs[1] = adjNode.id;
					edgeLists[id].add(edgeIDs);
				}

				if(mi != -1 && associationGraph[mi] != null) {
					for(NodeAndID adjNode : associationGraph[mi]) {
						if(adjNode.node == node)
							continue;
						int id = indices[adjNode.node.getID()];
						if(id == -1)
							continue;
						int[] edgeIDs = getElement(cache);
						edgeIDs[0] = d;
						edgeIDs[1] = adjNode.id;
						edgeLists[id].add(edgeIDs);
					}
				}
			}

			setScore(node, edgeLists);
			// Restores the -1 marks so the next node starts from a clean indices array.
			for(HeteroNode adjNode : adjNodes)
				indices[adjNode.pileup().getID()] = -1;

			int degree = adjNodes.size();
			// Only the first degree lists can be filled for this node. Emptying them into cache
			// leaves every list empty for the next node.
			for(int i = 0; i < degree; i ++)
				while(edgeLists[i].size()>0)
					cache.add(edgeLists[i].remove(0));
		}
	}
	
	private int[] getElement(List<int[]> cache) {
		if(cache.size() == 0)
			return new int[2];
		return cache.remove(0);
	}
	
	/**
	 * Edge list i belongs to adjacency entry i, because setScores built indices from the same list
	 * order. Counts the four phase combinations of the two allele pairs, and separately the
	 * reliable ones, then stores one score per neighbour.
	 */
	private void setScore(HeteroNode node, final List<int[]>[] edgeLists) {
		final List<HeteroNode> adjNodes = node.getAdjNodes();
		final ExtendedPileup pileup = node.pileup();

		int i = 0;
		for(HeteroNode adjNode : adjNodes) {
			ExtendedPileup adjPileup = adjNode.pileup();
			int pp = 0, ps = 0, sp = 0, ss = 0;
			int spp = 0, sps = 0, ssp = 0, sss = 0;
			for(int[] ids : edgeLists[i]) {
				int alleleD = pileup.alleleID(ids[0]);
				int alleleE = adjPileup.alleleID(ids[1]);
				boolean reliable = true;
				// only the first base quality of each allele is checked
				byte[] qualities = pileup.baseQualityPhredScores(ids[0]);
				if(qualities.length > 0 && qualities[0] <= 2)
					reliable = false;
				byte[] adjQualities = adjPileup.baseQualityPhredScores(ids[1]);
				if(adjQualities.length > 0 && adjQualities[0] <= 2)
					reliable = false;

				if(alleleD == node.primaryAllele()) {
					if(alleleE == adjNode.primaryAllele()) {
						pp ++;
						spp += reliable ? 1 : 0;
					}else if(alleleE == adjNode.secondaryAllele()) {
						ps ++;
						sps += reliable ? 1 : 0;
					}
				} else if(alleleD == node.secondaryAllele()) {
					if(alleleE == adjNode.primaryAllele()) {
						sp ++;
						ssp += reliable ? 1 : 0;
					}else if(alleleE == adjNode.secondaryAllele()) {
						ss ++;
						sss += reliable ? 1 : 0;
					}
				}
			}
			// The reliable counts come first, and getScore uses them only in the tie case.
			double score = getScore(spp, sss, sps, ssp, pp, ss, ps, sp);
			node.setScore(score, i);
			i++;
		}
	}
	
	/**
	 * Compares cis support (pp+ss) with trans support (ps+sp). Major is the larger sum and minor
	 * the smaller. Smaller and larger are the two counts inside the major sum. A positive score
	 * means a confident phase link; a negative score means conflict or too little evidence.
	 */
	private double getScore(int spp, int sss, int sps, int ssp, int pp, int ss, int ps, int sp) {
		int major = 0, minor = 0, smaller = 0, larger = 0;
		// Equal sums fall to the else branch, giving major == minor.
		if(pp + ss > ps + sp) {
			major = pp + ss;
			minor = ps + sp;
			smaller = pp < ss ? pp : ss;
			larger = pp > ss ? pp : ss;
		}else{
			major = ps + sp;
			minor = pp + ss;
			smaller = ps < sp ? ps : sp;
			larger = ps > sp ? ps : sp;
		}
		
		double score = 0;
		// If either phase has no reliable support, the score is -5.1; otherwise it is
		// -(major+minor+10). Example: no shared reads at all makes every count zero, so the score
		// is -5.1.
		if(major == minor) {
			if(spp + sss == 0 || sps + ssp == 0)
				score = - 5.1;
			else
				score -= major + minor + 10;
		}else{
			final double alpha = 0.1;
			// Positive only when minor is at most a tenth of the weaker major count. Example:
			// pp=8, ss=6, no trans, gives 6 + 2.4 + 10 = 18.4. Example: pp=20, ss=15, ps=1 gives
			// min(15 - 10 + 0.1, 10) = 5.1.
			if(alpha * smaller >= minor ) {
				if(minor == 0) {
					if(smaller > 0)
						score += smaller + 0.3 * larger + 10;
					else
						score += 2 * (1 - 1./major);
				} else {
					score += Math.min(smaller - minor / alpha  + 0.1, 10);
				}
			}
			else{
				// Example: pp=5, ss=5, ps=3 gives smaller=5 and beta=1, and 3 < 5, so the score is
				// -5·(1 - 1/3.5) ≈ -3.57.
				double beta = smaller >= 10 ? 0.9 : 1.0;
				if (minor >= beta * smaller) {
					if (minor == smaller && minor <= 1)
						score -= 5 * (1. - (1. / (minor - alpha * smaller + 1.)));
					else
						score -= Math.min(minor - beta * smaller + 5, 10);
				} else {
					score -= 5 * (1. - (1. / (minor - alpha * smaller + 1.)));
				}
			}
		}

		return score;
	}
	
	/**
	 * Walks the spanning tree from setOrder's pass in sorted node order. Each unassigned active
	 * node starts a new block, and tree neighbours join it when their link passes the tests below.
	 * Indexed by original node ID. Each ignored node gets a block of its own.
	 */
	public int[] getBlockIDs(HeteroNode[] nodes, HaplotypeCaller[] callers, DataController dataController) {
		int maxID = 0;
		for(HeteroNode node : nodes) {
			int id = node.getOriginalID();
			if(maxID < id)
				maxID = id;
		}
		
		HeteroNode[] stack = nodeCache;
		int[] blockIDs = new int[maxID+1];
		int pointer = 0;
		for(int i = 0; i < blockIDs.length; i++)
			blockIDs[i] = -1;
		int blockID = 0;
		for(HeteroNode node : nodes) {
			if(node.ignore()) {
				blockIDs[node.getOriginalID()] = blockID++;
			} else if (blockIDs[node.getOriginalID()] < 0) {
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
						if (blockIDs[id] >= 0)
							continue;
						// A zero or negative tree link is also refused when the neighbour's links
						// average -6 or below. It is refused too when they average -5 or below and
						// one link reaches -10.
						if (score <= 0) {
							double totalScore = 0, minScore = 0;
							int degree = adjNode.getAdjNodes().size();
							for (int j = 0; j < degree; j++) {
								totalScore += adjNode.getScore(j);
								if (minScore > adjNode.getScore(j))
									minScore = adjNode.getScore(j);
							}
							totalScore /= degree;
							if (totalScore <= -6 || (totalScore <= -5 && minScore <= -10))
								continue;
						}

						// Links at -5 or below never join. Links of zero or more must also pass
						// compare. Links strictly between -5 and 0 join on the average test alone.
						if (score <= -5 || (score >= 0 && !compare(currentNode, adjNode,
								callers[currentNode.getOriginalID()], callers[adjNode.getOriginalID()],
								dataController)))
							continue;
						adjNode.setParent(currentNode, score);
						blockIDs[id] = blockID;
						stack[pointer++] = adjNode;
					}
				}
				blockID++;
			}
		}
		
		return blockIDs;
	}
	
	/**
	 * Recounts phase combinations between two sites, over shared reads and mate pairs, without the
	 * quality filter. Returns false only when no read contradicts the majority phase and the two
	 * called genotypes' allele orders imply the opposite phase.
	 */
	private boolean compare(HeteroNode nodeA, HeteroNode nodeB, HaplotypeCaller callerA, HaplotypeCaller callerB,  DataController dataController) {
		ExtendedPileup pileupA = nodeA.pileup();
		ExtendedPileup pileupB = nodeB.pileup();
		int pp = 0, ps = 0, sp = 0, ss = 0;
		
		int e = 0, j = -1;
		for(int d = 0; d < pileupA.depth(); d++) {
			if(skip(nodeA, d))	continue;
			int ri = pileupA.readID(d);
			// The index into B only moves forward, so shared reads are matched only when both
			// pileups list reads in ascending read ID.
			if(j < ri) {
				for(; e < pileupB.depth(); e++) {
					j = pileupB.readID(e);
					if(j>=ri)
						break;
				}
			}
			if(ri == j && !skip(nodeB, e)) {
				int alleleA = pileupA.alleleID(d);
				int alleleB = pileupB.alleleID(e);
				if(alleleA == nodeA.primaryAllele()) {
					if(alleleB == nodeB.primaryAllele())
						pp++;
					else if(alleleB == nodeB.secondaryAllele())
						ps++;
				} else if(alleleA == nodeA.secondaryAllele()) {
					if(alleleB == nodeB.primaryAllele())
						sp++;
					else if(alleleB == nodeB.secondaryAllele())
						ss++;
				}
			}

			int mi = pileupA.matePairID(d);
			// The mate is found by a linear scan of B. The first matching entry is used, or the
			// mate is dropped if skip rejects it.
			if(mi >= 0) {
				for(int f = 0; f < pileupB.depth(); f++)
					if(mi == pileupB.readID(f)) {
						if(skip(nodeB, f))
							break;
						int alleleA = pileupA.alleleID(d);
						int alleleB = pileupB.alleleID(f);
						if(alleleA == nodeA.primaryAllele()) {
							if(alleleB == nodeB.primaryAllele())
								pp++;
							else if(alleleB == nodeB.secondaryAllele())
								ps++;
						} else if(alleleA == nodeA.secondaryAllele()) {
							if(alleleB == nodeB.primaryAllele())
								sp++;
							else if(alleleB == nodeB.secondaryAllele())
								ss++;
						}
						break;
					}
			}
		}
		
		// Any contradicting read makes compare return true without calling genotypes.
		int minor = pp + ss < ps + sp ? pp + ss : ps + sp;
		if(minor > 0)
			return true;
		Genotype genotypeA = callerA.callGenotype(false, false);
		Genotype genotypeB = callerB.callGenotype(false, false);
		// Example: both genotypes ordered (primary, secondary) while reads favour trans (ps+sp >
		// pp+ss) returns false.
		if(genotypeA.getAllele1() == nodeA.primaryAllele() && genotypeA.getAllele2() == nodeA.secondaryAllele()) {
			if(genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()) {
				if(pp + ss < ps + sp)
					return false;
			} else if(genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()) {
				if(pp + ss > ps + sp)
					return false;
			}
		} else if(genotypeA.getAllele2() == nodeA.primaryAllele() && genotypeA.getAllele1() == nodeA.secondaryAllele()) {
			if(genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()) {
				if(pp + ss > ps + sp)
					return false;
			} else if(genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()) {
				if(pp + ss < ps + sp)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Gives every node a final order. Ignored nodes take the next slot alone. Each connected group
	 * gets a run of consecutive slots from setOrder. The array is then permuted so nodes[i] has
	 * order i.
	 */
	private void sort(HeteroNode[] nodes) {
		HeteroNode[] connectedNodes = new HeteroNode[nodes.length];
		double[] scores = new double[nodes.length];
		for(HeteroNode node : nodes)
			node.setOrder(-1);

		int order = 0;
		for(HeteroNode node : nodes) {
			if(node.ignore())
				node.setOrder(order++);
			else if(node.getOrder() < 0) {
				int numNodes = findConnectedNodes(node, connectedNodes);
				updateAdjScores(connectedNodes, numNodes);
				HeteroNode nodeC = findMaximumSpanningTree(connectedNodes, scores, numNodes);
				setOrder(nodeC, connectedNodes, numNodes, order);
				order += numNodes;
			}
		}

		// Cycle sort: each swap puts one node at its final index. This ends only if the orders
		// form a permutation of 0..n-1.
		for(int i = 0; i < nodes.length; i++) {
			int j;
			while((j = nodes[i].getOrder()) != i) {
				HeteroNode swap = nodes[j];
				nodes[j] = nodes[i];
				nodes[i] = swap;
			}
		}
	}
	
	/**
	 * Depth-first collection of one connected group. Order -1 means unseen and -2 means queued.
	 * Marking at push time means each node enters the stack once.
	 */
	private int findConnectedNodes(HeteroNode node, HeteroNode[] connectedNodes) {
		int numNodes = 0;
		HeteroNode[] stack = nodeCache;
		int stackPointer = 0;

		stack[stackPointer++] = node;
		node.setOrder(-2);
		while(stackPointer > 0) {
			stackPointer--;
			HeteroNode currentNode = stack[stackPointer];
			connectedNodes[numNodes++] = currentNode;

			for(HeteroNode adjNode : currentNode.getAdjNodes()) {
				if(adjNode.getOrder() == -1) {
					adjNode.setOrder(-2);
					stack[stackPointer++] = adjNode;
				}
			}
		}
		return numNodes;
	}
	
	/**
	 * Prim-style maximum spanning tree over the group, recording each tree edge with its score on
	 * both ends. Returns a node from the longest run of consecutive positive edges in the order
	 * Prim adds them. For a single node the loop never runs, and that node is returned.
	 */
	private HeteroNode findMaximumSpanningTree(HeteroNode[] connectedNodes, double[] scores, int numNodes) {
		for(int i = 0; i < numNodes; i++) {
			// scores is indexed by node ID, which works because IDs run 0..n-1 from
			// getSortedNodes.
			scores[connectedNodes[i].getID()] = Double.NEGATIVE_INFINITY;
			connectedNodes[i].setOrder(-1);
		}
		HeteroNode nodeA = connectedNodes[0];
		HeteroNode nodeC = null;
		int componentSize = 1;
		int maxComponentSize = 0;

		int j = 0;
		for(int i = 1; i < numNodes; i++) {
			// Order -2 marks tree members. A non-tree node's order holds the connectedNodes index
			// of its best tree parent so far.
			nodeA.setOrder(-2);
			
			int l = 0;
			for(HeteroNode adjNode : nodeA.getAdjNodes()) {
				if(adjNode.getOrder() == -2) {
					l++;
					continue;
				}
				double score = nodeA.getScore(l++);

				if(scores[adjNode.getID()] < score) {
					scores[adjNode.getID()] = score;
					adjNode.setOrder(j);
				} else if(scores[adjNode.getID()] == score && score > 0) {
					int k = adjNode.getOrder();
					if(nodeA.pileup().position() < connectedNodes[k].pileup().position())
						adjNode.setOrder(j);
				}
			}
			j = -1;
			double maxScore = Double.NEGATIVE_INFINITY;
			// Picks the non-tree candidate with the highest score, breaking ties by smaller
			// position.
			for(int k = 0; k < numNodes; k++)
				if(connectedNodes[k].getOrder() >= 0) {
					double score = scores[connectedNodes[k].getID()];
					if(maxScore < score) {
						maxScore = score;
						j = k;
					} else if(maxScore == score && connectedNodes[k].pileup().position() < connectedNodes[j].pileup().position()) {
						j = k;
					}
				}

			nodeA = connectedNodes[j];

			// Reads the parent index before the next iteration overwrites nodeA's order with -2.
			HeteroNode nodeB = connectedNodes[nodeA.getOrder()];
			nodeA.addTreeNode(nodeB);
			nodeB.addTreeNode(nodeA);
			nodeA.addScore(maxScore);
			nodeB.addScore(maxScore);

			// A non-positive edge closes the current positive run. If that run was the longest so
			// far, nodeC becomes the new edge's parent.
			if(maxScore > 0) {
				componentSize++;
			}else {
				if(maxComponentSize < componentSize) {
					maxComponentSize = componentSize;
					nodeC = nodeB;
				}
				componentSize = 1;
			}
		}

		if(maxComponentSize < componentSize) {
			nodeC = nodeA;
		}
		
		return nodeC;
	}
	
	/**
	 * Three passes over the spanning tree. The first finds the leftmost node in the positive
	 * subtree around node. The second sets each node's score to the tree edge through which it was
	 * reached. The third hands out orders from offset in best-first sequence starting at that
	 * leftmost node.
	 */
	private void setOrder(HeteroNode node, HeteroNode[] connectedGraph, int size, int offset) {
		for(int i = 0; i < size; i++)
			connectedGraph[i].setOrder(-1);
		
		HeteroNode[] stack = nodeCache;
		int stackPointer = 0;
		stack[stackPointer++] = node;
		HeteroNode leftMostNode = node;
		
		while(stackPointer > 0) {
			stackPointer--;
			HeteroNode currentNode = stack[stackPointer];
			if(leftMostNode.pileup().position() > currentNode.pileup().position())
				leftMostNode = currentNode;
			// Order 0 marks visited. Only tree edges with non-negative scores are followed, so the
			// leftmost node comes from node's positive subtree.
			currentNode.setOrder(0);
			Iterator<Double> scores = currentNode.getScoresOnTree().iterator();
			for(HeteroNode adjNode : currentNode.getTreeNodes()) {
				if(scores.next() < 0)
					continue;
				if(adjNode.getOrder() == 0)
					continue;
				stack[stackPointer++] = adjNode;
			}
		}
		for(int i = 0; i < size; i++)
			connectedGraph[i].setOrder(-1);
		stackPointer = 0;
		stack[stackPointer++] = leftMostNode;
		
		// Crosses every tree edge, including negative ones, so each node in the group is reached.
		// The root keeps the node score it already had.
		while(stackPointer > 0) {
			stackPointer--;
			HeteroNode currentNode = stack[stackPointer];
			currentNode.setOrder(0);
			Iterator<Double> scores = currentNode.getScoresOnTree().iterator();
			for(HeteroNode adjNode : currentNode.getTreeNodes()) {
				double score = scores.next();
				if(adjNode.getOrder() >= 0)
					continue;
				adjNode.setNodeScore(score);
				stack[stackPointer++] = adjNode;
			}
		}
		
		for(int i = 0; i < size; i++)
			connectedGraph[i].setOrder(-1);
		int order = offset;
		// Highest node score first; on equal scores the larger position comes first.
		PriorityQueue<HeteroNode> priorityQueue = new PriorityQueue<HeteroNode>(size, new Comparator<HeteroNode>() {
			public int compare(HeteroNode node1, HeteroNode node2) {
				if(node1.getNodeScore() > node2.getNodeScore())
					return -1;
				if(node1.getNodeScore() == node2.getNodeScore()) {
					if(node1.pileup().position() > node2.pileup().position())
						return -1;
					if(node1.pileup().position() == node2.pileup().position())
						return 0;
				}
				return 1;
			}
		});
		priorityQueue.add(leftMostNode);

		// Each tree node is queued once, from the neighbour that was ordered first, so exactly
		// size consecutive orders are assigned.
		while(priorityQueue.size() > 0) {
			HeteroNode currentNode = priorityQueue.poll();
			currentNode.setOrder(order++);
			for(HeteroNode adjNode : currentNode.getTreeNodes()) {
				if(adjNode.getOrder() >= 0)
					continue;
				priorityQueue.add(adjNode);
			}
		}

	}

	/**
	 * Debug dump to stderr of tree and adjacency links, walking the tree from the first node at
	 * the given position.
	 */
	public void print(HeteroNode[] nodes, int position) {
		boolean[] visited = new boolean[nodes.length];
		HeteroNode[] stack = new HeteroNode[nodes.length];
		int pointer = 0;
		for(int i = 0; i < visited.length; i++)
			visited[i] = false;
		pointer = 0;
		for(HeteroNode node : nodes)
			if(node.pileup().position() == position) {
				stack[pointer++] = node;
				break;
			}
		System.err.println("For component at "+position);
		while(pointer > 0) {
			pointer--;
			HeteroNode currentNode = stack[pointer];
			int id = currentNode.getID();
			if(visited[id])	continue;
			visited[id] = true;
			ExtendedPileup pileup = currentNode.pileup();
			
			System.err.println("Position: " + pileup.position()+", "+currentNode.getOrder()+", "+pileup.alleleCount(currentNode.primaryAllele())+", "+pileup.alleleCount(currentNode.secondaryAllele()));
			int i = 0;
			for(HeteroNode adjNode : currentNode.getTreeNodes()) {
				System.err.println("T " + i + ": "+adjNode.pileup().position()+", "+adjNode.getNodeScore()+", "+currentNode.getScoresOnTree().get(i));
				i++;
				if(visited[adjNode.getID()])
					continue;
				stack[pointer++] = adjNode;
				
			}
			i = 0;
			for(HeteroNode adjNode : currentNode.getAdjNodes()) {
				System.err.println("A " + i + ": "+adjNode.pileup().position()+", "+currentNode.getScore(i));
				i++;
			}
		}
		// Ends the whole JVM, so this is only for stopping after the dump.
		System.exit(0);
	}
	
	/**
	 * Seeds reads still undecided (parameter within 1e-9 of 0.5) from reads already leaning at the
	 * same site. Each allele's undecided reads are set to 0.55 or 0.45, and the other allele gets
	 * the opposite value.
	 */
	public void initializeReadAssignment(DataController dataController, HeteroNode[] nodes) {
		double devProb = 0.05;
		
		for(HeteroNode node : nodes) {
			if(node.ignore())	continue;
			int primaryBiggerCount = 0, primarySmallerCount = 0;
			int primaryAllele = node.primaryAllele();
			int secondaryAllele = node.secondaryAllele();
			ExtendedPileup pileup = node.pileup();
			for(int d : pileup.allelePointers(primaryAllele)) {
				if(skip(node, d))	continue;
				int id = pileup.readID(d);
				// Values within 1e-9 of 0.5 count as neither side.
				if(dataController.getHaplotypeSelectionParameter(id) > 0.500000001)
					primaryBiggerCount++;
				else if(dataController.getHaplotypeSelectionParameter(id) < 0.499999999)
					primarySmallerCount++;
			}
			int secondaryBiggerCount = 0, secondarySmallerCount = 0;
			for(int d : pileup.allelePointers(secondaryAllele)) {
				if(skip(node, d))	continue;
				int id = pileup.readID(d);
				if(dataController.getHaplotypeSelectionParameter(id) > 0.500000001)
					secondaryBiggerCount++;
				else if(dataController.getHaplotypeSelectionParameter(id) < 0.499999999)
					secondarySmallerCount++;
			}
			
			double primaryProb = 0.5;
			double secondaryProb = 0.5;
			// Primary leans high when its reads lean high at least as much and secondary's do not,
			// with at least one of the two comparisons strict. The next branch is the mirror case.
			if(primaryBiggerCount > primarySmallerCount && secondaryBiggerCount <= secondarySmallerCount ||
			   primaryBiggerCount >= primarySmallerCount && secondaryBiggerCount < secondarySmallerCount) {
				primaryProb += devProb;
				secondaryProb -= devProb;
			}else if(primaryBiggerCount < primarySmallerCount&& secondaryBiggerCount >= secondarySmallerCount||
			   		 primaryBiggerCount <= primarySmallerCount && secondaryBiggerCount > secondarySmallerCount) {
				primaryProb -= devProb;
				secondaryProb += devProb;
			}else if(primaryBiggerCount > primarySmallerCount && secondaryBiggerCount > secondarySmallerCount) {
				if(primaryBiggerCount >= secondaryBiggerCount) {
					primaryProb += devProb;
					secondaryProb -= devProb;
				}else{
					primaryProb -= devProb;
					secondaryProb += devProb;
				}
			}
			else if(primaryBiggerCount < primarySmallerCount && secondaryBiggerCount < secondarySmallerCount) {
				if(primarySmallerCount >= secondarySmallerCount) {
					primaryProb -= devProb;
					secondaryProb += devProb;
				}else{
					primaryProb += devProb;
					secondaryProb -= devProb;
				}
			} else if(primaryBiggerCount > secondaryBiggerCount) {
				primaryProb += devProb;
				secondaryProb -= devProb;
			}else{
				primaryProb -= devProb;
				secondaryProb += devProb;
			}
			
			// Only undecided reads are changed. Reads already leaning keep their value.
			for(int d : pileup.allelePointers(primaryAllele)) {
				if(skip(node, d))	continue;
				int id = pileup.readID(d);
				if(dataController.getHaplotypeSelectionParameter(id) < 0.500000001 && dataController.getHaplotypeSelectionParameter(id) > 0.499999999)
					dataController.updateHaplotypeSelectionParameter(id, primaryProb);
			}
			for(int d : pileup.allelePointers(secondaryAllele)) {
				if(skip(node, d))	continue;
				int id = pileup.readID(d);
				if(dataController.getHaplotypeSelectionParameter(id) < 0.500000001 && dataController.getHaplotypeSelectionParameter(id) > 0.499999999)
					dataController.updateHaplotypeSelectionParameter(id, secondaryProb);
			}
		}
	}
	
	// Reads that are invalid, unmapped-quality or ambiguous around an indel in a repeat are skipped
	private boolean skip(HeteroNode node, int d) {
		ExtendedPileup pileup = node.pileup();
		if(!pileup.validity(d))
			return true;
		if(pileup.MAQ(d) == 0)
			return true;
		
		// At a deletion site, reads carrying a single-base allele are judged ambiguous. That is
		// when they are clipped near the site, or when their aligned extent on one side lies
		// wholly within a single-base reference run.
		if(node.hasDeletion()) {
			int alleleID = pileup.alleleID(d);
			if(pileup.alleleType(alleleID).length==1) {
				int leftMargin = pileup.getLeftMargin(d) + 1;
				int rightMargin = pileup.getRightMargin(d) + 1;
				if(pileup.hasLeftClip(d) && leftMargin <= 25)
					return true;
				if(pileup.hasRightClip(d))
					return true;
				// Any base change within the right margin keeps the read at once. The left side is
				// checked only if the right scan ran off the end of the reference.
				for(int i = pileup.position() - referenceOffset + 1; i < reference.length && rightMargin > 0; i++, rightMargin--) {
					if(reference[i] != reference[i-1]) {
						return false;
					}
				}
				if(rightMargin == 0)
					return true;
				
				for(int i = pileup.position() - referenceOffset - 1; i >= 0 && leftMargin > 0; i--) {
					if(reference[i] != reference[i+1]) {
						return false;
					}
					leftMargin--;
				}
				if(leftMargin == 0)
					return true;
			}
		}
		if(node.hasInsertion()) {
			int alleleID = pileup.alleleID(d);
			if(pileup.hasRightClip(d) && pileup.alleleType(alleleID).length==1)
				return true;
			// At an insertion site, a single-base read is kept when its base differs from the
			// inserted sequence's first base. It is also kept when the reference after the site
			// differs from the inserted bases.
			if(pileup.alleleType(pileup.alleleID(d)).length == 1) {
				byte[] bases = node.getInsertionAllele();
				if(bases[0] != pileup.alleleType(alleleID)[0])
					return false;
				int position = pileup.position() - referenceOffset + 1;
				int p = position;
				int margin = pileup.getRightMargin(d);
				for(int i = 1; i < bases.length && margin> 0; i++, p++, margin--) {
					if(p >= reference.length)
						return false;
					if(bases[i] != reference[p])
						return false;
				}
				// Continues checking that the reference repeats with the period of the inserted
				// bases. If the whole right margin stays in that repeat, the read cannot tell the
				// alleles apart and is skipped.
				int i1 = position;
				for(;p < reference.length && margin>0; p++, i1++, margin--)
					if(reference[i1] != reference[p])
						return false;
				if(margin == 0)	return true;
			}
		}
		return false;
	}
	
	// Propagates strongly negative links so that weak positive edges contradicting them are turned negative
	private void updateAdjScores(HeteroNode[] connectedNodes, int numNodes) {
		for(int i = 0; i < numNodes; i ++) {
			boolean update = false;
			int degree = connectedNodes[i].getAdjNodes().size();
			for(int j = 0; j < degree; j++) {
				double score = connectedNodes[i].getScore(j);
				// Only nodes with a weak positive link (0 to 2) get the propagation pass.
				if(score >= 0 && score <= 2) {
					update = true;
					break;
				}
			}

			double negativeThreshold = -5;
			double positiveThreshold = 5;
			// Breadth-first labelling from node i, which starts at +5. Links of 5 or more carry a
			// node's label. Links of -5 or less from a +5 node give the neighbour that link's
			// score. Labelled nodes are never revisited, so each enters the queue once.
			if(update) {
				HeteroNode[] queue = nodeCache;
				int queueHead = 0, queueTail = 0;
				
				for(int k = 0; k < numNodes; k++)
					connectedNodes[k].setNodeScore(0);
				connectedNodes[i].setNodeScore(positiveThreshold);
				queue[queueTail++] = connectedNodes[i];
				while(queueHead < queueTail) {
					HeteroNode node = queue[queueHead++];
					int k = 0;
					double nodeScore = node.getNodeScore();
					for(HeteroNode adjNode : node.getAdjNodes()) {
						double adjScore = node.getScore(k++);
						if(adjNode.getNodeScore() >= positiveThreshold - EPSILON || adjNode.getNodeScore() <= negativeThreshold + EPSILON)
							continue;
						if(nodeScore < 0) {
							if(adjScore >= positiveThreshold - EPSILON) {
								adjNode.setNodeScore(nodeScore);
								queue[queueTail++] = adjNode;
							}
						}else{
							if(adjScore >= positiveThreshold - EPSILON) {
								adjNode.setNodeScore(positiveThreshold);
								queue[queueTail++] = adjNode;
							}else if(adjScore <= negativeThreshold + EPSILON) {
								adjNode.setNodeScore(adjScore);
								queue[queueTail++] = adjNode;
							}
						}
					}
				}
				// Example: A–B scores 1, A–C 6, C–B -7. C is labelled 5 and B is labelled -7, so
				// A–B becomes -7 on both ends.
				int j = 0;
				for(HeteroNode adjNode : connectedNodes[i].getAdjNodes()) {
					double score = connectedNodes[i].getScore(j);
					if(score >= 0 && score <= 2 && adjNode.getNodeScore() <= negativeThreshold + EPSILON) {
						connectedNodes[i].setScore(adjNode.getNodeScore(), j);
						int k = 0;
						for(HeteroNode v : adjNode.getAdjNodes()) {
							if(v == connectedNodes[i]) {
								adjNode.setScore(adjNode.getNodeScore(), k);
								break;
							}
							k++;
						}
					}
					j++;

				}
			}
		}
		// Clears the labels so they don't carry into setOrder, where the root keeps its node
		// score.
		for(int i = 0; i < numNodes; i++)
			connectedNodes[i].setNodeScore(0);
	}
	
	/**
	 * Cycle sort that puts each node at the index equal to its ID. This needs the IDs to form a
	 * permutation of 0..n-1.
	 */
	public void sortOnID(HeteroNode[] nodes) {
		int j;
		int length = nodes.length;
		for(int i = 0; i < length; i ++)
			while((j = nodes[i].getID()) != i) {
				HeteroNode swap = nodes[j];
				nodes[j] = nodes[i];
				nodes[i] = swap;
			}
	}
}
