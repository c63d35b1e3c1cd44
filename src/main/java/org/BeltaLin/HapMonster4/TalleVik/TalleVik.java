package org.BeltaLin.HapMonster4.TalleVik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.ElveVan.Functions;
import org.BeltaLin.HapMonster4.DataController;
import org.BeltaLin.HapMonster4.HaplotypeCaller;

/* 
 * This class 
 *   1. takes a set of ExtendedPileup classes (sorted in the position order), and constructs a HeteroNode for each ExtendedPileup class -- getSortedNodes()
 *   2. identifies blocks of connected nodes and returns blockIDs of each node -- getBlockIDs()
 *   3. computes block IDs of each read -- getReadBlockIDs()
 *   4. initializes the read assignment probabilities of reads that are not yet assigned to a haplotype -- initializeReadAssignment()
 *   5. to test the construction heterozygous graph nodes, print some connected components -- print()
 */

public class TalleVik {
    // Tolerance for comparing scores with thresholds
    private static final double EPSILON = 1.0e-9;
    
    // Cache used as a stack or a queue in graph searches
    private HeteroNode[] nodeCache;
    private byte[] reference;
    private int referenceOffset;
    // Rate used for score thresholds
    private static final double RATE = 0.10;

    // Construction: numNodeLimit is the maximum number of pileup positions that this program can store. referenceOffset is the global offset of the reference
    public TalleVik(int numNodeLimit, byte[] reference, int offset) {
	// nodeCache is the stack or queue for getBlockIDs, findConnectedNodes, setOrder and
	// updateAdjScores, so those calls must not overlap. numNodeLimit must be at least the largest
	// number of nodes one search can push.
	nodeCache = new HeteroNode[numNodeLimit];
	this.reference = reference;
	this.referenceOffset = offset;
    }

    // Returns an array of sorted heterozygous evidence nodes. numReads is the number of read IDs
    public HeteroNode[] getSortedNodes(List<ExtendedPileup> pileupDataList, int numReads) {
	HeteroNode[] nodes = new HeteroNode[pileupDataList.size()];

	// Construct nodes
	int index = 0;
	for (ExtendedPileup pileup : pileupDataList) {
	    nodes[index] = new HeteroNode(pileup, index);
	    isSkepticalNode(nodes[index]);
	    index++;
	}

	// Construct the "read IDs to nodes" association graph
	List<NodeAndID>[] graph = constructGraph(nodes, numReads);

	// Construct adjacency list of each node and get the maximum degree
	int maxDegree = setAdjNodes(nodes, graph);

	// Set the scores on each edge
	setScores(nodes, graph, maxDegree);

	// Partition nodes into blocks and sort each block based on their positions
	sort(nodes);

	// Set original IDs
	for (HeteroNode node : nodes)
	    node.pileup().setID(node.getOriginalID());

	// Return
	return nodes;
    }

    // Determines if the node is skeptical. If many reads are clipped near this position, then we ignore this node
    private void isSkepticalNode(HeteroNode node) {
	ExtendedPileup pileup = node.pileup();
	int depth = pileup.depth();

	// Compute the rate of clipped reads with the margin length no more than (clipLengthCutoff)
	int clipLengthCutoff = 5;
	// A read clipped on both sides counts once. Example: depth 10 with 5 reads clipped within 5
	// bases gives 0.5, so the node is ignored. At depth 0 this is 0/0 = NaN, the test below is
	// false, and the node is kept.
	double nearbyClippingRate = 0;
	for (int d = 0; d < depth; d++)
	    if (pileup.hasLeftClip(d) && pileup.getLeftMargin(d) <= clipLengthCutoff) nearbyClippingRate += 1.0;
	    else if (pileup.hasRightClip(d) && pileup.getRightMargin(d) <= clipLengthCutoff) nearbyClippingRate += 1.0;
	nearbyClippingRate /= depth;

	// If more than 40% of reads are clipped, then we flag this node to be skepticalSNP (ignore)
	if (nearbyClippingRate > 0.40) {
	    node.setIgnore();
	}
    }

    // Computes the block ID of each read. If a read maps multiple blocks, we assign the dominant block of the read
    public int[] getReadBlockIDs(List<ExtendedPileup> pileupList, int[] blockIDs, int numReads) {
	int[] readBlockIDs = new int[numReads];
	
	// For each read, we store associated blocks
	List<Integer>[] association = new List[numReads];
	// A null entry marks a read that covers no node; it ends up with block -1.
	for (int i = 0; i < numReads; i++) association[i] = null;
	
	// Count the number of blocks over all nodes
	int maxID = 0;
	for (int id : blockIDs) if (maxID < id) maxID = id;
	int[] counter = new int[maxID+1];
	for (int i = 0; i < counter.length; i++) counter[i] = 0;

	// For each node
	for (ExtendedPileup pileup : pileupList) {
	    // For each read
	    int depth = pileup.depth();
	    int blockID = blockIDs[pileup.getID()];
	    for (int d = 0; d < depth; d++) {
		int ri = pileup.readID(d);
		int mi = pileup.matePairID(d);

		// We store the read-and-node association, and also its mate-pair
		if (association[ri] == null) association[ri] = new ArrayList<Integer>();
		// Duplicates stay in the list and count as extra votes. A mate gets the same vote as its
		// read.
		association[ri].add(blockID);
		if (mi >= 0) {
		    if (association[mi] == null) association[mi] = new ArrayList<Integer>();
		    association[mi].add(blockID);
		}
	    }
	}

	// For each read
	for (int i = 0; i < numReads; i++) {
	    // Assign the dominant block ID
	    int maxBlockID = -1;
	    
	    // If a read maps multiple blocks 
	    if (association[i] != null) { // association[i] == null if this read is not covered by any Ranseq evidence
		// counter is shared scratch. Each entry is reset to 0 after its first visit, so the next
		// read starts clean. Ties go to the block met first in the list.
		for (int blockID : association[i]) counter[blockID]++;
		int maxCount = 0;
		for (int blockID : association[i]) {
		    if (maxCount < counter[blockID]) {
			maxCount = counter[blockID];
			maxBlockID = blockID;
		    }
		    counter[blockID] = 0;
		}
	    }
	    
	    // Set dominant block ID
	    if (maxBlockID == -1) 
		readBlockIDs[i] = -1;
	    else 
		readBlockIDs[i] = maxBlockID;
	}

	return readBlockIDs;
    }

    //////////////////////////////////////////
    ////// Construct adjacency lists /////////
    //////////////////////////////////////////
    // For the construction of adjacency lists. We do not need this class in other place
    private class NodeAndID {
	HeteroNode node; // node that the read covers
	int id; // index of the read in the pileup of the node

	NodeAndID(HeteroNode node, int id) {
	    this.node = node;
	    this.id = id;
	}
    }

    // Construct the "read IDs to nodes" association graph. To construct the adjacency list of each node, we first construct this graph
    private List<NodeAndID>[] constructGraph(HeteroNode[] nodes, int numReads) {
	// Entry per read ID: the nodes it covers, with its index in each pileup, in node construction
	// order. The entry is null for a read that covers no kept node.
	List<NodeAndID>[] graph = new List[numReads];
	for (int i = 0; i < numReads; i++) graph[i] = null;

	for (HeteroNode node : nodes) {
	    if (node.ignore()) {} // this node is skepticalSNP, then we ignore this node
	    else {
		// Check the node
		ExtendedPileup pileup = node.pileup();
		int depth = pileup.depth();

		// Traverse ExtendedPileup classes. For each read, we create a list of NodeAndID objects
		for (int d = 0; d < depth; d++) {
		    // Skip invalid data
		    if (skip(node, d)) continue;

		    // Store the ID association, that is, we associate a read ID to this node
		    int ri = pileup.readID(d);
		    if (graph[ri] == null) graph[ri] = new LinkedList<NodeAndID>();
		    graph[ri].add(new NodeAndID(node, d));
		}
	    }
	}

	return graph;
    }

    // Update the adjacency list of each node and get the maximum degree. Neighbor nodes are kept in the order of their IDs
    private int setAdjNodes(HeteroNode[] nodes, List<NodeAndID>[] associationGraph) {
	// addNodes keeps each list sorted by ID and without duplicates, so the three passes give the
	// same list in any order. Ignored nodes get no list, and the read lists never contain them.
	int maxDegree = 0;

	// for every node
	for (HeteroNode node : nodes) {
	    if (node.ignore()) {} // this node is skepticalSNP, then we ignore this node
	    else {
		// Check the node
		ExtendedPileup pileup = node.pileup();
		int depth = pileup.depth();

		// Set adjacency lists first for mate pairs whose read ID is larger than the read ID
		for (int d = 0; d < depth; d++) {
		    if (skip(node, d)) continue;
		    int mi = pileup.matePairID(d);
		    if (mi == -1) continue;
		    if (mi <= pileup.readID(d)) continue;
		    
		    // associationGraph[mi] may be null; addNodes returns on null.
		    addNodes(node, associationGraph[mi]);
		}

		// Set adjacency lists of nodes who have reads in LinkedList sorted in the genomic order
		for (int d = 0; d < depth; d++) {
		    if (skip(node, d)) continue;
		    int ri = pileup.readID(d);
		    addNodes(node, associationGraph[ri]);
		}

		// Set adjacency lists for mate pairs whose read ID is smaller than the read ID
		for (int d = 0; d < depth; d++) {
		    if (skip(node, d)) continue;
		    int mi = pileup.matePairID(d);
		    if (mi == -1) continue;
		    if (mi >= pileup.readID(d)) continue;
		    
		    addNodes(node, associationGraph[mi]);
		}

		// Update maximum degree
		if (maxDegree < node.getAdjNodes().size()) maxDegree = node.getAdjNodes().size();
	    }
	}

	return maxDegree;
    }

    // A method for inserting neighbor nodes into the adjacency list sorted by node IDs
    private void addNodes(HeteroNode node, List<NodeAndID> nodeList) {
	// There are no nodes associated with this read
	if (nodeList == null) return;

	// For each neighbor node
	for (NodeAndID nodeAndID : nodeList) {
	    HeteroNode v = nodeAndID.node;
	    // A read never links a node to itself.
	    if (v == node) continue; // skip self-loops

	    // Find the correct position to insert the neighbor node
	    int j = 0;
	    boolean added = false;
	    for (HeteroNode w : node.getAdjNodes()) {
		if (v.getID() < w.getID()) {
		    break;
		} else if (v.getID() == w.getID()) { // already been added
		    added = true;
		    break;
		} else j++;
	    }
	    if (!added) node.getAdjNodes().add(j, v);
	}
    }

    /////////////////////////////////
    ////// Edge score settings //////
    /////////////////////////////////
    // Compute scores on each edge
    private void setScores(HeteroNode[] nodes, List<NodeAndID>[] associationGraph, int maxDegree) {
	// inverse array from node IDs to indices in the adjacency list
	int[] indices = new int[nodes.length];
	// Maps a neighbor's ID to its slot in the current node's adjacency list, or -1. It is reset
	// after each node.
	for (int i = 0; i < nodes.length; i++) indices[i] = -1;

	// Cache lists
	List<int[]>[] edgeLists = new List[maxDegree];
	// Recycled int[2] pairs, so each node's pairs don't allocate new arrays.
	List<int[]> cache = new LinkedList<int[]>();
	for (int i = 0; i < edgeLists.length; i++) edgeLists[i] = new ArrayList<int[]>();
	
	// for every node, 
	for (HeteroNode node : nodes) {
	    // this node is skepticalSNP, then we ignore this node
	    if (node.ignore()) {} 
	    else {
		List<HeteroNode> adjNodes = node.getAdjNodes();
		
		// set the inverse array
		int j = 0;
		for (HeteroNode adjNode : adjNodes) indices[adjNode.getID()] = j++;
		
		// Check the node
		ExtendedPileup pileup = node.pileup();
		int depth = pileup.depth();
		
		// for every read
		for (int d = 0; d < depth; d++) {
		    // skip unreliable reads (invalid, zero mapping quality, clipped reads around indels)
		    if (skip(node, d)) continue; 
		    
		    // skip(node, d) passed here as in constructGraph, so graph[ri] exists and contains
		    // this node.
		    int ri = pileup.readID(d);
		    int mi = pileup.matePairID(d);
		    
		    // for every external ranseq evidence node
		    for (NodeAndID adjNode : associationGraph[ri]) { 
			if (adjNode.node == node) continue; // skip self-loops

			// We check the inverse array for a quick access
			int id = indices[adjNode.node.getID()];
			if (id == -1) continue;

			// We add a pair through this read
			int[] edgeIDs = getElement(cache);
			// Slot 0 is the index in this node's pileup and slot 1 the index in the neighbor's.
			// setScore reads them in that order.
			edgeIDs[0] = d;
			edgeIDs[1] = adjNode.id;
			edgeLists[id].add(edgeIDs);
		    }
		    
		    // for every mate of external ranseq evidence node 
		    if (mi == -1 || associationGraph[mi] == null) continue; // no mates, then skip this
		    for (NodeAndID adjNode : associationGraph[mi]) { // we have mate IDs adjacent to this node
			if (adjNode.node == node) continue; // skip self-loops
			
			// We check the inverse array for a quick access
			int id = indices[adjNode.node.getID()];
			if (id == -1) continue;
			    
			// We add a pair through mate pair
			int[] edgeIDs = getElement(cache);
			edgeIDs[0] = d;
			edgeIDs[1] = adjNode.id;
			edgeLists[id].add(edgeIDs);
		    }
		}
		
		// Once we accumulated internal and external reads, then we compute edge scores
		setScore(node, edgeLists);
		
		// Initialize inverse array
		for (HeteroNode adjNode : adjNodes) indices[adjNode.pileup().getID()] = -1;
		// Emptying the lists back into the cache leaves every slot empty for the next node.
		int degree = adjNodes.size();
		for (int i = 0; i < degree; i++) {
		    while (edgeLists[i].size() > 0) cache.add(edgeLists[i].remove(0));
		}
	    }
	}
    }

    // pick a cache element
    private int[] getElement(List<int[]> cache) {
	// An empty cache yields a fresh pair.
	if (cache.size() == 0) return new int[2];
	else return cache.remove(0);
    }

    // set/update pairwise score of two nodes
    private void setScore(HeteroNode node, List<int[]>[] edgeLists) {
	List<HeteroNode> adjNodes = node.getAdjNodes();
	ExtendedPileup pileup = node.pileup(); // original haplotype
	// i walks edgeLists and the score slots in adjacency order, matching the slots set in indices.
	int i = 0;
	
	// check each edge
	for (HeteroNode adjNode : adjNodes) {
	    ExtendedPileup adjPileup = adjNode.pileup(); // external haplotype
	    
	    // the number of allele pairs seen in this edge
	    int pp = 0; // normal reads
	    int ps = 0; // mixed reads
	    int sp = 0; // mixed reads
	    int ss = 0; // strange reads
	    int spp = 0; // reliable normal reads
	    int sps = 0; // reliable mixed reads
	    int ssp = 0; // reliable mixed reads
	    int sss = 0; // reliable strange reads
	    
	    // examine all connecting read pairs through an edge (node and adjNode)
	    for (int[] ids : edgeLists[i]) {
		// Alleles other than primary and secondary add to no count.
		int alleleD = pileup.alleleID(ids[0]);
		int alleleE = adjPileup.alleleID(ids[1]);

		// check the read quality (only the first base quality is examined)
		boolean reliable = true;
		// The loop stops after the first quality either way. An empty quality array leaves the
		// read counted as reliable.
		for (byte q : pileup.baseQualityPhredScores(ids[0])) { if (q <= 2) reliable = false; break; }
		for (byte q : adjPileup.baseQualityPhredScores(ids[1])) { if (q <= 2) reliable = false; break; }
		
		// we count the number of read pairs with the given relation
		if (alleleD == node.primaryAllele()) { 
		    if (alleleE == adjNode.primaryAllele()) { pp++; spp += reliable == true ? 1 : 0; }
		    else if (alleleE == adjNode.secondaryAllele()) { ps++; sps += reliable == true ? 1 : 0; }
		} else if (alleleD == node.secondaryAllele()) {
		    if (alleleE == adjNode.primaryAllele()) { sp++; ssp += reliable == true ? 1 : 0; }
		    else if (alleleE == adjNode.secondaryAllele()) { ss++; sss += reliable == true ? 1 : 0; }
		}
	    }
	    
	    // compute the score
	    double score = getScore(spp, sss, sps, ssp, pp, ss, ps, sp);
	    
	    // update edge score of this node
	    node.setScore(score, i);
	    
	    // next edge
	    i++;
	}
    }

    // compute a score using the number of relevant pairs
    private double getScore(int spp, int sss, int sps, int ssp, int pp, int ss, int ps, int sp) {
	// major assgined haplotypes
	int major = 0;
	int minor = 0;
	int smaller = 0;
	int larger = 0;
	// On a tie the discordant side (ps + sp) becomes major. smaller and larger are the two counts
	// that make up major.
	if (pp + ss > ps + sp) {
	    major = pp + ss;
	    minor = ps + sp;
	    smaller = pp < ss ? pp : ss;
	    larger = pp > ss ? pp : ss;
	} else {
	    major = ps + sp;
	    minor = pp + ss;
	    smaller = ps < sp ? ps : sp;
	    larger = ps > sp ? ps : sp;
	}
	
	// compute score
	double score = 0;
	if (major == minor) {
	    // Equal concordant and discordant counts give no phase: -5.1 if either side has no
	    // reliable pair, else -(10 + major + minor). With no usable pairs at all, every count is 0
	    // and the edge scores -5.1. Example: one pair of each kind with reliable pairs on both
	    // sides gives -14.
	    if (spp + sss == 0 || sps + ssp == 0) score = -5.1;
	    else {
		score -= (10 + major + minor);
	    }
	} else {
	    // The first threshold for admitting a haplotype block
	    double alpha = RATE;
	    // Here minor is at most 10% of smaller. Example: pp=20, ss=15, ps=1, sp=0 gives major 35,
	    // minor 1, smaller 15, and score min(15 - 1/0.1 + 0.1, 10) = 5.1.
	    if (alpha * smaller >= minor) {
		// Outside the tie branch major is strictly above minor, so major is at least 1 here and
		// 1.0 / major cannot divide by zero. Example: pp=4, ss=3 gives 3 + 0.3*4 + 10 = 14.2;
		// pp=5, ss=0 gives 2*(1 - 1/5) = 1.6.
		if (minor == 0) {
		    if (smaller > 0) score += smaller + 0.3 * larger + 10.0;
		    else score += 2.00 * (1 - 1.00 / major);
		} else {
		    score += Math.min(smaller - minor / alpha + 0.1, 10.00);
		}
	    } else { 
		double beta = smaller >= 10 ? 0.90 : 1.00; // beta is globally higher than alpha
		// A minor count near or above smaller is penalised by up to 10. Example: smaller 10, minor
		// 12 gives beta 0.9 and score -min(12 - 9 + 5, 10) = -8.
		if (minor >= beta * smaller) {
		    // If we have two frequent values in the region
		    if (minor == smaller && minor <= 1) score -= 5.00 * (1 - 1.0 / (minor - alpha * smaller + 1));
		    else score -= Math.min(minor - beta * smaller + 5.00, 10.00);
		} else {
		    // Between the two thresholds the penalty stays inside (-5, 0). Example: smaller 10,
		    // minor 5 gives -5*(1 - 1/(5 - 1 + 1)) = -4.
		    score -= 5.00 * (1 - 1.0 / (minor - alpha * smaller + 1));
		}
	    }
	}
	
	// return score
	return score;
    }

    /////////////////////////////////////////
    ////// Partition into haplotypes ////////
    /////////////////////////////////////////
    // Output array: blockIDs. blockIDs are ordered in the increasing order of block origins 
    // The last input, callers, is used to remove edges that are inconsistent with the called genotypes
    public int[] getBlockIDs(HeteroNode[] nodes, HaplotypeCaller[] callers) {
	// get the maximum original ID of the nodes
	int maxID = 0;
	for (HeteroNode node : nodes) {
	    int id = node.getOriginalID();
	    if (maxID < id) maxID = id;
	}
	
	// Create data structures for identifying haplotype blocks
	HeteroNode[] stack = nodeCache; // a cache for the depth-first search
	// Indexed by original ID, like callers below. Every node's original ID must fit, and both
	// arrays must cover it.
	int[] blockIDs = new int[maxID + 1];
	int pointer = 0; 

	// Initialize the blockID array
	for (int i = 0; i < blockIDs.length; i++) blockIDs[i] = -1;

	// Find connected components and identifies haplotype blocks
	int blockID = 0;
	for (HeteroNode node : nodes) {
	    // ignore skepticalSNP
	    if (node.ignore()) {
		// Each ignored node gets a block of its own, drawn from the same counter as the connected
		// blocks.
		blockIDs[node.getOriginalID()] = blockID++;
	    } 
	    else if (blockIDs[node.getOriginalID()] >= 0) {} // already been assigned
	    else {
		// Finds a new block
		pointer = 0;
		stack[pointer++] = node;
		blockIDs[node.getOriginalID()] = blockID;
		
		// Depth-first search
		while (pointer > 0) {
		    // Check the top element on the stack 
		    pointer--;
		    node = stack[pointer];
		    
		    // Transit the connectivity graph
		    int i = 0; // index in the adjacency list of this node
		    for (HeteroNode adjNode : node.getTreeNodes()) {
			// get an interaction score between the two adjacent nodes
			double score = node.getScoresOnTree().get(i++);
			    
			// Check if we have visited this node
			int id = adjNode.getOriginalID(); 
			if (blockIDs[id] >= 0) continue;

			// Score checks that do not change the traversal
			if (score <= -Functions.logBinomialCDF(10, 2, RATE)) {
			    double meanScore = 0.00;
			    double minScore = 0.00;
			    int degree = adjNode.getAdjNodes().size();
			    for (int j = 0; j < degree; j++) {
				meanScore += adjNode.getScore(j);
				if (minScore > adjNode.getScore(j)) minScore = adjNode.getScore(j);
			    }
			    meanScore /= degree;
			    if (meanScore <= -Functions.logBinomialCDF(10, 2, RATE)) {}
			    if (meanScore <= -Functions.logBinomialCDF(10, 1, RATE) && minScore <= -Functions.logBinomialCDF(10, 4, RATE)) {}
			}
			if (score <= -Functions.logBinomialCDF(10, 3, RATE)) {}

			// Remove chimera edges that are likely to cause the problems to our algorithm
			if (compare(node, adjNode, callers[node.getOriginalID()], callers[adjNode.getOriginalID()]) == false) continue;

			// Push this node
			adjNode.setParent(node, score); // set parent node
			// The block is marked before the node is pushed, so each node enters the stack once.
			// Only compare() can split a tree edge here; edges with negative scores still join the
			// block.
			blockIDs[id] = blockID;
			stack[pointer++] = adjNode;
		    }
		}

		// Add block ID
		blockID++;
	    }
	}
	
	// Return blockIDs
	return blockIDs;
    }

    // check relevant read pairs to remove chimera connections
    private boolean compare(HeteroNode nodeA, HeteroNode nodeB, HaplotypeCaller callerA, HaplotypeCaller callerB) {
	// Get ExtendedPileup classes
	ExtendedPileup pileupA = nodeA.pileup();
	ExtendedPileup pileupB = nodeB.pileup();

	// Count the number of read pairs with defined relations
	int pp = 0; // normal
	int ps = 0; // mixed
	int sp = 0; // mixed
	int ss = 0; // strange

	// Check pairwise relations
	int e = 0; // read index on pileup B
	int j = -1; // read ID on B
	for (int d = 0; d < pileupA.depth(); d++) {
	    // Skip
	    if (skip(nodeA, d)) continue;
	    
	    // Check current read pair
	    int ri = pileupA.readID(d);
	    int dB = -1;
	    // The merge walk expects the reads of both pileups to ascend by read ID. e and j carry
	    // over between reads of A, and a read of B above ri is kept for later reads.
	    if (j < ri) {
		// Check reads at the same position
		while (e < pileupB.depth()) {
		    j = pileupB.readID(e);
		    if (j >= ri) break; // we have a read pair at this position
		    e++;
		}
		if (j == ri) dB = e;
	    }

	    // Check mates
	    if (dB == -1) {
		// The mate is searched linearly, so it needs no ordering.
		int mi = pileupA.matePairID(d);
		if (mi >= 0) {
		    // Check mates at the same position
		    for (int f = 0; f < pileupB.depth(); f++) {
			if (mi == pileupB.readID(f)) {
			    dB = f;
			    break;
			}
		    }
		}
	    }

	    // check the relation
	    if (dB == -1) continue; // this read does not have a read pair
	    // The partner read on B must pass the same filters as the read on A.
	    if (skip(nodeB, dB)) continue;
	    int alleleA = pileupA.alleleID(d);
	    int alleleB = pileupB.alleleID(dB);
	    
	    // we count the number of read pairs with the given relation
	    if (alleleA == nodeA.primaryAllele()) {
		if (alleleB == nodeB.primaryAllele()) pp++;
		else if (alleleB == nodeB.secondaryAllele()) ps++;
	    } else if (alleleA == nodeA.secondaryAllele()) {
		if (alleleB == nodeB.primaryAllele()) sp++;
		else if (alleleB == nodeB.secondaryAllele()) ss++;
	    }
	}
	
	// Get predicted genotypes
	Genotype genotypeA = callerA.callGenotype(false, false);
	Genotype genotypeB = callerB.callGenotype(false, false);
	double rate = 0.75;
	// When both genotypes list the alleles in primary/secondary order (or both reversed), at least
	// 75% of the pairs must be concordant (pp + ss). When only one is reversed, at least 75% must
	// be discordant. Example: pp=6, ss=1, ps=2, sp=1 with matching orders gives 7/10 = 0.7 and the
	// edge is dropped.
	if (genotypeA.getAllele1() == nodeA.primaryAllele() && genotypeA.getAllele2() == nodeA.secondaryAllele()) {
	    if (genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()) {
		// With no linking pairs this is 0/0 = NaN. NaN < rate is false, so the edge is kept.
		if ((pp + ss) / (double)(pp + ss + ps + sp) < rate) return false;
	    } else if (genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()) {
		if ((ps + sp) / (double)(pp + ss + ps + sp) < rate) return false;
	    }
	} else if (genotypeA.getAllele2() == nodeA.primaryAllele() && genotypeA.getAllele1() == nodeA.secondaryAllele()) {
	    if (genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()) {
		if ((ps + sp) / (double)(pp + ss + ps + sp) < rate) return false;
	    } else if (genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()) {
		if ((pp + ss) / (double)(pp + ss + ps + sp) < rate) return false;
	    }
	}

	// Genotypes whose alleles match neither order leave the edge in place.
	return true;
    }

    //////////////////////////////////////////
    ////// Sort the nodes spatially //////////
    //////////////////////////////////////////
    // For examining possible genotypes, connected nodes should be aligned in their genomic locations
    private void sort(HeteroNode[] nodes) {
	// Arrays for storing connected nodes and scores
	HeteroNode[] connectedNodes = new HeteroNode[nodes.length];
	double[] scores = new double[nodes.length];

	// Initialize the order list, the list of pairs. This distinguishes visited nodes and unvisited nodes
	for (HeteroNode node : nodes) node.setOrder(-1); // -1 particularly refers this node has not been visisted
	int order = 0; // new order
	
	// For every node
	for (HeteroNode rootNode : nodes) {
	    if (rootNode.ignore()) {
		// Ignored nodes have no adjacency, since constructGraph never lists them, so each one
		// forms a component of its own.
		rootNode.setOrder(order++);
	    } else if (rootNode.getOrder() >= 0) {
		continue;
	    } else {
		// Traverse the adj lists and list up connected nodes from the node
		int numNodes = findConnectedNodes(rootNode, connectedNodes);

		// A method to exclude minor connections
		updateAdjScores(connectedNodes, numNodes);

		// Find the maximum spanning tree of this connected component using the Prim's algorithm
		rootNode = findMaximumSpanningTree(connectedNodes, scores, numNodes);

		// Set order to this flow-chart and update the order number
		setOrder(rootNode, connectedNodes, numNodes, order);
		// setOrder hands out offset..offset+numNodes-1, one value per node of the component.
		order += numNodes;
	    }
	}

	// Rearrange the nodes by their orders
	for (int i = 0; i < nodes.length; i++) {
	    int j;
	    // Cycle swap into place. This needs the orders to be exactly 0..length-1 with no repeats,
	    // or the loop never ends. Ignored nodes take one slot each, and each component takes
	    // numNodes consecutive slots.
	    while ((j = nodes[i].getOrder()) != i) {
		HeteroNode swap = nodes[j];
		nodes[j] = nodes[i];
		nodes[i] = swap;
	    }
	}
    }

    // A method for exhaustive search of a connected component
    private int findConnectedNodes(HeteroNode node, HeteroNode[] connectedNodes) {
	int numNodes = 0;
	
	// List up all the nodes
	HeteroNode[] stack = nodeCache; // depth-first search
	int stackPointer = 0;
	stack[stackPointer++] = node;
	node.setOrder(-2);  // visited a root node
	while (stackPointer > 0) {
	    // Check correlations between this current node and its neighbors
	    stackPointer--;
	    node = stack[stackPointer];
	    
	    // Add this node to the array
	    connectedNodes[numNodes++] = node;
	    
	    // Traverse ajd list of this node
	    for (HeteroNode adjNode : node.getAdjNodes()) {
		if (adjNode.getOrder() == -1) { // connected
		    // Flag this node
		    adjNode.setOrder(-2); // visited an internal node
		    
		    // Add this node to the search stack
		    stack[stackPointer++] = adjNode;
		}
	    }
	}

	// Return the number of connected nodes
	return numNodes;
    }
    
    // Invoke the Prim's algorithm and organize a maximum spanning tree. The method returns a center node in the tree
    private HeteroNode findMaximumSpanningTree(HeteroNode[] connectedNodes, double[] scores, int numNodes) {
	// Set arrays. These two array do not have to be normalized
	for (int i = 0; i < numNodes; i++) {
	    // Orders are reused here: -1 means not yet reached, -2 means in the tree, and a value of 0
	    // or more means a halo node, holding the index in connectedNodes of the tree node that
	    // offers its best edge.
	    scores[connectedNodes[i].getID()] = Double.NEGATIVE_INFINITY; // arbitrary, smaller than any nodes
	    connectedNodes[i].setOrder(-1); // use this as the indicator of registration
	}
	
	// Add root node to the algorithm
	HeteroNode nodeA = connectedNodes[0];
	HeteroNode nodeC = null; // center node of a connected component

	// To compute the component center, we compute the center of each connected block
	int componentSize = 1;
	// With a single node the loop does not run, and the final check makes connectedNodes[0] the
	// center.
	int maxComponentSize = 0; 
	
	// Iteration for the Prim's algorithm
	int j = 0; // index of the current crown node (nodeA) in connectedNodes
	for (int i = 1; i < numNodes; i++) {
	    // Set visited flag
	    nodeA.setOrder(-2); // -2 indicates a node that has been visited once

	    // Traverse edges of the node
	    int l = 0; // index of the node B 
	    for (HeteroNode nodeB : nodeA.getAdjNodes()) {
		// We need only the registered nodes. Also, we do not need neighbors of a visited node
		if (nodeB.getOrder() == -2) { l++; continue; }
		
		// Compute the tree score on this edge
		double score = nodeA.getScore(l++);

		// If the new one has a larger score, then update the boundary score
		if (scores[nodeB.getID()] < score) {
		    // Update the edge score for this node in the haloes
		    scores[nodeB.getID()] = score;
		    
		    // Store this edge
		    nodeB.setOrder(j);
		} else if (scores[nodeB.getID()] == score && score > 0) {
		    // If we have the same scores on two adjacent edges, then we choose one that has a smaller position conjointed to nodeB
		    int k = nodeB.getOrder();
		    // On equal positive scores, attach the halo node to the tree node at the smaller
		    // position.
		    if (nodeA.pileup().position() < connectedNodes[k].pileup().position()) nodeB.setOrder(j);
		}
	    }
	    
	    // Find a safe edge. We find an edge in [haloes, crown] that provides the maximum score
	    j = -1; // next neighbor position for haloes to have the maximum score
	    double maxScore = Double.NEGATIVE_INFINITY; // maximum score
	    for (int k = 0; k < numNodes; k++) {
		// If we have been registered
		if (connectedNodes[k].getOrder() >= 0) {
		    // We get the score on this halo node
		    double score = scores[connectedNodes[k].getID()];

		    // We need to determine the safe edge (crown node and haloes node) that has the maximum score
		    if (maxScore < score) {
			maxScore = score;
			j = k; // the next edge has halo node N ID = j, crown node N ID = nodeA.order
		    } else if (maxScore == score) {
			if (connectedNodes[k].pileup().position() < connectedNodes[j].pileup().position()) j = k; // choose smaller position
		    }
		}
	    }
	    
	    // Update crown node
	    nodeA = connectedNodes[j];

	    // Update the current spanning tree
	    HeteroNode nodeB = connectedNodes[nodeA.getOrder()];
	    // Tree neighbors and their scores are appended in parallel at both ends, so index k of
	    // getTreeNodes() matches index k of getScoresOnTree().
	    nodeA.addTreeNode(nodeB);
	    nodeB.addTreeNode(nodeA);
	    nodeA.addScore(maxScore);
	    nodeB.addScore(maxScore);

	    // Add this node to the current split component
	    if (maxScore > 0) componentSize++;
	    else {
		// If we have a large connected block, then we replace the center node
		if (maxComponentSize < componentSize) {
		    maxComponentSize = componentSize;
		    nodeC = nodeB;
		}
		componentSize = 1;
	    }
	}

	// Since we have only part of the whole component here (and one-tail), we have the temporal center. We regard this the real center
	if (maxComponentSize < componentSize) nodeC = nodeA;

	// Return a center node
	return nodeC;
    }

    // Set the appropriate order to this tree component
    private void setOrder(HeteroNode node, HeteroNode[] connectedGraph, int size, int offset) {
	// Initialize
	for (int i = 0; i < size; i++) connectedGraph[i].setOrder(-1);
	
	// Traverse the tree through non-negative edges to find the left most node
	HeteroNode[] stack = nodeCache;
	int stackPointer = 0;
	stack[stackPointer++] = node;
	// The first pass follows only non-negative tree edges from the center to find the leftmost
	// position. The second pass runs over all tree edges from that node and stores each edge score
	// as the child's node score.
	HeteroNode leftMostNode = node;
	
	// We do not add visited nodes to avoid cycles
	while (stackPointer > 0) {
	    // Check correlations between this current node and its neighbors
	    stackPointer--;
	    node = stack[stackPointer];

	    // Update the left most node
	    if (leftMostNode.pileup().position() > node.pileup().position()) leftMostNode = node;

	    // Flag this node
	    node.setOrder(0);
	    
	    // Traverse ajd list of this node
	    Iterator<Double> scores = node.getScoresOnTree().iterator();
	    for (HeteroNode adjNode : node.getTreeNodes()) {
		// We do not traverse spanning tree below a weak score < 0
		if (scores.next() < 0) continue;

		// Add this node to the search stack
		if (adjNode.getOrder() != 0) stack[stackPointer++] = adjNode;
	    }
	}
	
	// Set flow on the flow chart
	for (int i = 0; i < size; i++) connectedGraph[i].setOrder(-1); // N.B. change flags

	// Set the initial node
	stackPointer = 0;
	stack[stackPointer++] = leftMostNode;
	
	// Depth-first search
	while (stackPointer > 0) {
	    // Pop
	    stackPointer--;
	    node = stack[stackPointer];
	    // Order 0 marks a node as visited in the first two passes. Orders are reset to -1 between
	    // passes.
	    node.setOrder(0);

	    // Traverse ajd list of this node
	    Iterator<Double> scores = node.getScoresOnTree().iterator();
	    for (HeteroNode adjNode : node.getTreeNodes()) {
		// obtain and set heterozygoty scores between two pairs
		double score = scores.next();
		// List up only non-visited node with a proper score
		if (adjNode.getOrder() >= 0) continue;
		// Set node score
		adjNode.setNodeScore(score);

		// Add
		stack[stackPointer++] = adjNode;
	    }
	}

	// Re-Initialize
	for (int i = 0; i < size; i++) connectedGraph[i].setOrder(-1);

	// Normalize nodeIDs using PQueue for the breadth-first search
	int order = offset;

	// Create PQueue for the breadth-first search
	PriorityQueue<HeteroNode> priorityQueue = new PriorityQueue<HeteroNode>(size, 
		new Comparator<HeteroNode> () {
		    // Higher node score first; on equal scores the larger position comes first. Expansion
		    // therefore follows the strongest tree edges.
		    public int compare(HeteroNode node1, HeteroNode node2) {
			if (node1.getNodeScore() > node2.getNodeScore()) return -1;
			else if (node1.getNodeScore() == node2.getNodeScore()) {
			    // For equal node scores, the node with the larger position comes first
			    if (node1.pileup().position() > node2.pileup().position()) return -1;
			    else if (node1.pileup().position() == node2.pileup().position()) return 0;
			    else return 1;
			}
			else return 1;
		    }
		}
	    );

	// Add left most node
	priorityQueue.add(leftMostNode);

	// Set order number while traversing adjacency list of each adjacent node
	while (priorityQueue.size() > 0) {
	    // Get the node with the highest node score
	    node = priorityQueue.poll();
	    // Orders start at offset and grow by one per node polled.
	    node.setOrder(order++);
	    
	    // Traverse ajd list of this node
	    for (HeteroNode adjNode : node.getTreeNodes()) {
		// List up only non-visited node with a proper score
		if (adjNode.getOrder() >= 0) continue;

		// Add
		priorityQueue.add(adjNode);
	    }
	}
    }

    // Test
    public void print(HeteroNode[] nodes, int position) {
	// Data structure for depth-first search
	boolean[] visited = new boolean[nodes.length];
	HeteroNode[] stack = new HeteroNode[nodes.length];
	int pointer = 0;
	
	// Initialize visited array
	for (int i = 0; i < visited.length; i++) visited[i] = false;
	
	// Initialize the search tree
	pointer = 0;
	for (HeteroNode node : nodes) {
	    // Only the first node at this position starts the search. With no match, only the header
	    // line is printed.
	    if (node.pileup().position() == position) {
		stack[pointer++] = node;
		break;
	    }
	}
	System.err.println("For component at " + position);
	
	// depth-first search
	while (pointer > 0) {
	    // Check the top element on the stack 
	    pointer--;
	    HeteroNode node = stack[pointer];
	    
	    // Check the visited flag and set it
	    int id = node.getID();
	    if (visited[id]) continue;
	    else visited[id] = true;

	    // Output node information
	    ExtendedPileup peakPileup = node.pileup();
	    System.err.println("Position: " + peakPileup.position() + 
		    ", " + node.getOrder() + 
		    ", " + peakPileup.alleleCount(node.primaryAllele()) +
		    ", " + peakPileup.alleleCount(node.secondaryAllele()));
	    
	    // Transit the connectivity graph
	    int i = 0;
	    for (HeteroNode adjNode : node.getTreeNodes()) {
		System.err.println("T " + i + ": " + adjNode.pileup().position() + 
			", " + adjNode.getNodeScore() + 
			", " + node.getScoresOnTree().get(i));
		
		// Increase index
		i++;
		
		// Push this neighbor node
		if (visited[adjNode.getID()]) continue;
		else stack[pointer++] = adjNode;
	    }
	    i = 0;
	    for (HeteroNode adjNode : node.getAdjNodes()) {
		System.err.println("A " + i + ": " + adjNode.pileup().position() + 
			", " + node.getScore(i));
		
		// Increase index
		i++;
	    }
	}
	// Ends the whole process after one component.
	System.exit(0);
    }

    // Initialize read assignment of quasi-neutral reads for each allele
    public void initializeReadAssignment(DataController dataController, HeteroNode[] nodes) {
	// intermediate initialization
	double devProb = 0.05;

	// initialize all the parameters of the quasi-neutral reads
	for (HeteroNode node : nodes) {
	    if (node.ignore()) continue;
	    // will set read assignment probablities to this node
	    ExtendedPileup pileup = node.pileup();
	    
	    // count the number of strongly assigned reads
	    int primaryBiggerCount = 0;
	    int primarySmallerCount = 0;
	    int primaryAllele = pileup.primaryAllele();
	    int secondaryAllele = pileup.secondaryAllele();
	    for (int d : pileup.allelePointers(primaryAllele)) {
		if (skip(node, d)) continue;
		int id = pileup.readID(d);
		if (dataController.getHaplotypeSelectionParameter(id) > 0.500000001) primaryBiggerCount++;
		else if (dataController.getHaplotypeSelectionParameter(id) < 0.499999999) primarySmallerCount++;
	    }
	    
	    // count the number of strongly assigned reads
	    int secondaryBiggerCount = 0;
	    int secondarySmallerCount = 0;
	    for (int d : pileup.allelePointers(secondaryAllele)) {
		if (skip(node, d)) continue;
		int id = pileup.readID(d);
		if (dataController.getHaplotypeSelectionParameter(id) > 0.500000001) secondaryBiggerCount++;
		else if (dataController.getHaplotypeSelectionParameter(id) < 0.499999999) secondarySmallerCount++;
	    }
	    
	    // Set reliability values to le supporting reads
	    double primaryProb = 0.50;
	    double secondaryProb = 0.50;
	    // The allele whose reads lean above 0.5 gets 0.55 and the other 0.45. Example: primary 3
	    // above and 1 below, secondary 0 above and 2 below, gives primary 0.55. With no assigned
	    // reads at all, the last branch gives primary 0.45 and secondary 0.55.
	    if (primaryBiggerCount > primarySmallerCount && secondaryBiggerCount <= secondarySmallerCount) {
		primaryProb += devProb;
		secondaryProb -= devProb;
	    } else if (primaryBiggerCount < primarySmallerCount && secondaryBiggerCount >= secondarySmallerCount) {
		primaryProb -= devProb;
		secondaryProb += devProb;
	    } else if (primaryBiggerCount >= primarySmallerCount && secondaryBiggerCount < secondarySmallerCount) {
		primaryProb += devProb;
		secondaryProb -= devProb;
	    } else if (primaryBiggerCount <= primarySmallerCount && secondaryBiggerCount > secondarySmallerCount) {
		primaryProb -= devProb;
		secondaryProb += devProb;
	    } else if (primaryBiggerCount > primarySmallerCount && secondaryBiggerCount > secondarySmallerCount) {
		if (primaryBiggerCount >= secondaryBiggerCount) {
		    primaryProb += devProb;
		    secondaryProb -= devProb;
		} else {
		    primaryProb -= devProb;
		    secondaryProb += devProb;
		}
	    } else if (primaryBiggerCount < primarySmallerCount && secondaryBiggerCount < secondarySmallerCount) {
		if (primarySmallerCount >= secondarySmallerCount) {
		    primaryProb -= devProb;
		    secondaryProb += devProb;
		} else {
		    primaryProb += devProb;
		    secondaryProb -= devProb;
		}
	    } else if (primaryBiggerCount > secondaryBiggerCount) {
		// for the case when the bigger and smaller counts are equal for each allele
		primaryProb += devProb;
		secondaryProb -= devProb;
	    } else { // primaryBiggerCount <= secondaryBiggerCount
		primaryProb -= devProb;
		secondaryProb += devProb;
	    }
	    
	    // Read assignment
	    // visits only the reads coming from the primary allele
	    for (int d : pileup.allelePointers(primaryAllele)) {
		if (skip(node, d)) continue;
		int id = pileup.readID(d);
		// Check if this read is already assigned
		if (dataController.getHaplotypeSelectionParameter(id) < 0.500000001 && dataController.getHaplotypeSelectionParameter(id) > 0.499999999) 
		    dataController.updateHaplotypeSelectionParameter(id, primaryProb); // set prior parameter
	    }
	    
	    // visits only the reads coming from the secondary allele
	    for (int d : pileup.allelePointers(secondaryAllele)) {
		if (skip(node, d)) continue;
		int id = pileup.readID(d);
		// Check if this read is already assigned
		if (dataController.getHaplotypeSelectionParameter(id) < 0.500000001 && dataController.getHaplotypeSelectionParameter(id) > 0.499999999) 
		    dataController.updateHaplotypeSelectionParameter(id, secondaryProb); // set prior parameter
	    }
	}
    }

    // Skip check for reading
    private boolean skip(HeteroNode node, int d) {
        // Check the node
        ExtendedPileup pileup = node.pileup();
        if (pileup.validity(d) == false) return true;

        // Skip because we have reads with quality 0. This read can come from a multi-mapping exon that comes from another location
        if (pileup.MAQ(d) == 0) return true;

        // If we have an insertion or deletion, then we skip clipped reads. Most of clipped reads are mapping error which come from other places
        if (node.hasDeletion()) {
            // Remove left clips (that look like deletions) and reads with large margins overlap with the central cluster
            int alleleID = pileup.alleleID(d);
            // An allele of length 1 is taken as reference support. The margins get +1, so
            // leftMargin <= 25 means a raw left margin of at most 24.
            if (pileup.alleleType(alleleID).length == 1) { // this read supports the reference allele
                int leftMargin = pileup.getLeftMargin(d) + 1;
                int rightMargin = pileup.getRightMargin(d) + 1;
                if (pileup.hasLeftClip(d) && leftMargin <= 25) return true; // parameter
                if (pileup.hasRightClip(d)) return true;

                // Check if we have rightMargin only in a duplicated region
                for (int i = pileup.position() - referenceOffset + 1; i < reference.length && rightMargin > 0; i++, rightMargin--) {
                    if (reference[i] == reference[i - 1]) continue;
                    else return false;
                } if (rightMargin == 0) return true;
                // Check if we have leftMargin only in a duplicated region
                for (int i = pileup.position() - referenceOffset - 1; i >= 0 && leftMargin > 0; i--, leftMargin--) {
                    if (reference[i] == reference[i + 1]) continue;
                    else return false;
                } if (leftMargin == 0) return true;
            }
        } if (node.hasInsertion()) {
            int alleleID = pileup.alleleID(d);
            if (pileup.hasRightClip(d) && pileup.alleleType(alleleID).length == 1) return true;
            if (pileup.alleleType(pileup.alleleID(d)).length == 1) {
                // We check if this read can have an insertion at this locus
                byte[] bases = node.getInsertionAllele();
                if (bases[0] != pileup.alleleType(alleleID)[0]) return false; // the read does not match the first base of the insertion allele
                int position = pileup.position() - referenceOffset + 1;
                int p = position; // start with the right neighbor of the insertion allele
                int margin = pileup.getRightMargin(d);
                // Match the rest of the insertion against the reference after this position, then
                // check that the reference keeps repeating with period bases.length - 1. If the
                // right margin is used up inside that repeat, the read is skipped. A mismatch or
                // running past the reference end keeps it. Example: bases ACA and reference CACAC
                // after the position with margin 4 use up the margin and skip the read.
                for (int i = 1; i < bases.length && margin > 0; p++, i++, margin--) {
                    if (p >= reference.length) return false; // over-run read
                    if (bases[i] != reference[p]) return false; // mismatch read
                }
                for (int i = position; p < reference.length && margin > 0; i++, p++, margin--) {
                    if (reference[i] != reference[p]) return false;
                } if (margin == 0) return true;
            }
        }

        return false;
    }

    // Check peripheral connectivities and re-initialize nodeScore
    private void updateAdjScores(HeteroNode[] connectedNodes, int numNodes) { 
	// For each node
	for (int i = 0; i < numNodes; i++) {
	    // If there are no weak adjacent scores, then we skip re-computation
	    boolean update = false;
	    int degree = connectedNodes[i].getAdjNodes().size();
	    for (int j = 0; j < degree; j++) {
		double score = connectedNodes[i].getScore(j);
		if (score < 0) {}
		else if (score <= 2) {
		    // Only nodes with a weak non-negative edge (0 to 2) start a search.
		    update = true;
		    break;
		}
	    }
	    
	    // Some threshold
	    double negativeThreshold = -5.00;
	    double positiveThreshold = 5.00;
	    
	    // Update if we can
	    if (update == true) {
		// Data structure for breadth-first search
		HeteroNode[] queue = nodeCache;
		int queueHead = 0;
		int queueTail = 0;
		
		// Get nodeScores for the support of a node score
		for (int k = 0; k < numNodes; k++) connectedNodes[k].setNodeScore(0);
		// Breadth-first spread from this node. Strong positive edges (>= 5) carry the current sign
		// on; from a positive node, a strong negative edge (<= -5) passes its own score. A node is
		// enqueued only when its score reaches a threshold and is never revisited, so the queue
		// holds at most numNodes entries.
		connectedNodes[i].setNodeScore(5.00);
		queue[queueTail++] = connectedNodes[i];

		int l;
		while (queueHead < queueTail) {
		    // visit the next node
		    HeteroNode node = queue[queueHead++];
		    
		    // Traverse graph
		    l = 0;
		    double nodeScore = node.getNodeScore();
		    for (HeteroNode adjNode : node.getAdjNodes()) {
			// Get an adjacent score
			double adjScore = node.getScore(l++);
			
			// Skip nodes whose node score has already reached a threshold
			if (adjNode.getNodeScore() >= positiveThreshold - EPSILON || adjNode.getNodeScore() <= negativeThreshold + EPSILON) continue;
			
			// Update a nodeScore that has not visited
			if (nodeScore < 0) {
			    if (adjScore >= positiveThreshold - EPSILON) {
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
		
		// Impute unresolved pairs using nodeScores
		l = 0;
		for (HeteroNode adjNode : connectedNodes[i].getAdjNodes()) {
		    double score = connectedNodes[i].getScore(l);
		    if (score < 0) {} 
		    else if (score <= 2) {
			// A weak edge to a node with strong negative support takes that negative score on both
			// ends. Example: A-B 1.5, A-C 8, C-B -7 gives C 5, then B -7, so A-B becomes -7. Later
			// nodes search over the changed scores.
			if (adjNode.getNodeScore() <= negativeThreshold + EPSILON) { // +EPSILON for detecting double precision erros
			    // We modify score on a weak edge if the negative support was strong
			    connectedNodes[i].setScore(adjNode.getNodeScore(), l);

			    // We have to find the corresponding score on neighbor node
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
		    
		    // Next edge
		    l++;
		}
	    }
	}
	
	// Flush all the temporal scores 
	for (int i = 0; i < numNodes; i++) connectedNodes[i].setNodeScore(0.00);
    }

    // Re-order node IDs in the order list
    public void sortOnID(HeteroNode[] nodes) {
	// number of nodes
	int length = nodes.length;

	// Place each node at the index of its ID
	for (int i = 0; i < length; i++) {
	    int j;
	    // Same cycle swap as in sort(): the IDs must be a permutation of 0..length-1, or this
	    // never ends.
	    while ((j = nodes[i].getID()) != i) {
		HeteroNode swap = nodes[j];
		nodes[j] = nodes[i];
		nodes[i] = swap;
	    }
	}
    }
}
