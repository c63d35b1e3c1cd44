/*
 * Phases candidate variant sites. Each ExtendedPileup becomes a HeteroNode, and nodes covered by a
 * common read or read pair become adjacent. Each edge is scored by how the two sites' primary and
 * secondary alleles co-occur on those reads: positive when one pairing dominates, negative when
 * the reads conflict. getSortedNodes and getLinkageMethod run the same pipeline: flag heavily
 * clipped sites, index usable reads by read ID, build sorted adjacency lists, score edges, then
 * reorder each connected component along a maximum spanning tree. getBlockIDs cuts that tree into
 * blocks, getReadBlockIDs gives each read a block, and initializeReadAssignment seeds per-read
 * haplotype parameters in a DataController. nodeCache is one scratch stack or queue shared by
 * several traversals, and during sorting a node's order field doubles as a visit marker (-1
 * unseen, -2 queued or in the tree).
 */
package org.BeltaLin.HapMonster2.TalleVik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.BeltaLin.HapMonster2.DataController;
import org.BeltaLin.HapMonster2.HaplotypeCaller;

// This is the class for defining linkage of data in the pileup, and assign haplotypes from the linkage
public class TalleVik2{

    private class HaplotypeGraphNode{
        ExtendedPileup pileup;
        Set<Integer> readIDSet;
        HaplotypeGraphNode parent;
        HaplotypeGraphNode primaryChild;
        HaplotypeGraphNode secondaryChild;
        HaplotypeGraphNode(ExtendedPileup pileup, HaplotypeGraphNode parent){
            this.pileup = pileup;
            this.parent = parent;
            this.primaryChild = null;
            this.secondaryChild = null;
            this.readIDSet = new HashSet<Integer>();
        }
    }

    /**
     * Node of a prefix tree built by register. Depth k stands for the k-th site of the local
     * pileup list, and each edge value says what a read pair shows there: 0 the primary allele, 1
     * any other allele, 2 site not covered. Leaves collect read IDs and receive id values 0, 1, 2
     * and so on in creation order, while internal nodes keep id -1. aggregation1 rewrites
     * numMatches each time it enters a node.
     */
    private class BasicNode{
        BasicNode parent;
        BasicNode primaryChild;
        BasicNode secondaryChild;
        BasicNode asteriskChild;
        Set<Integer> readIDSet;
        int value;
        int id;
        int numMatches = 0;
        BasicNode(BasicNode parent, int value){
            this.primaryChild = null;
            this.secondaryChild = null;
            this.asteriskChild = null;
            this.readIDSet = null;
            this.parent = parent;
            this.value = value;
            this.id = -1;
        }
        /**
         * Children are created on first request, so register can descend with one call per site
         * and allocates only branches that some read takes.
         */
        BasicNode primaryChild(){
            if(this.primaryChild == null)
                this.primaryChild = new BasicNode(this,0);
            return this.primaryChild;
        }
        BasicNode secondaryChild(){
            if(this.secondaryChild == null)
                this.secondaryChild = new BasicNode(this,1);
            return this.secondaryChild;
        }
        BasicNode asteriskChild(){
            if(this.asteriskChild == null)
                this.asteriskChild = new BasicNode(this,2);
            return this.asteriskChild;
        }
        /**
         * The set is allocated only when a read ends at this node, so internal nodes carry no
         * empty sets.
         */
        Set<Integer> readIDSet(){
            if(this.readIDSet == null)
                this.readIDSet = new HashSet<Integer>();
            return this.readIDSet;
        }
    }

    /**
     * Pairs the actual read ID, which may be the mate's, with a pileup it appears in.
     * getHaplotypeGraph files these under the smaller ID of the pair, so register can look up the
     * right read's allele at each site.
     */
    private class ReadPileupEntry{
        int readID;
        ExtendedPileup pileup;
        ReadPileupEntry(int readID, ExtendedPileup pileup){
            this.readID = readID;
            this.pileup = pileup;
        }
    }

    /**
     * Tolerance for comparing doubles: haplotype parameters against 0.5 in
     * initializeReadAssignment and edge scores against the ±5 thresholds in updateAdjScores.
     */
    private static final double EPSILON = 0.000000001;

    /**
     * Scratch array reused as a stack or queue by getBlockIDs, findConnectedNodes, setOrder and
     * updateAdjScores. Its length, numNodeLimit from the constructor, must be at least the number
     * of entries any of those traversals pushes.
     */
    private HeteroNode[] nodeCache;
    /**
     * Reference bases around the region. skip indexes them as position - referenceOffset, so
     * reference[0] is the base at referenceOffset.
     */
    private byte[] reference;
    private int referenceOffset;
    /**
     * Per-read entry lists filled by getHaplotypeGraph, indexed by the smaller ID of each read
     * pair; the array length bounds the read IDs it can hold.
     */
    private List<ReadPileupEntry>[] readPileupLists = null;
    private int[] nodeIDs = null;

    /**
     * numNodeLimit sizes nodeCache; reference and referenceOffset are read only by skip.
     */
    public TalleVik2(int numNodeLimit, byte[] reference, int referenceOffset){
        this.nodeCache = new HeteroNode[numNodeLimit];
        this.reference = reference;
        this.referenceOffset = referenceOffset;
    }

    /**
     * Builds one node per pileup with ID equal to its list index, scores the read-linkage graph
     * and returns the nodes reordered by sort. Afterwards each pileup's ID is set to its node's
     * original ID, and getReadBlockIDs later uses that ID to index block IDs.
     */
    public HeteroNode[] getSortedNodes(List<ExtendedPileup> pileupDataList, int numReads){
        HeteroNode[] nodes = new HeteroNode[pileupDataList.size()];
        int pi=0;
        for(ExtendedPileup pileup: pileupDataList){
            nodes[pi] = new HeteroNode(pileup, pi);
            // The clipping check runs first so that ignored sites are left out of the read graph,
            // the adjacency lists and the edge scores.
            this.isSkepticalNode(nodes[pi]);
            pi++;
        }
        List<NodeAndID>[] graph = constructGraph(nodes, numReads);
        int maxDegree = setAdjNodes(nodes, graph);
        setScores(nodes, graph, maxDegree);
        sort(nodes);
        for(HeteroNode node: nodes)
            node.pileup().setID(node.getOriginalID());
        return nodes;
    }

    /**
     * Collects the pileups with start <= position < end into a local list and groups their reads
     * by pair. Each pair's allele pattern across those sites is then inserted into a prefix tree
     * of BasicNodes by register. The early break at end relies on pileupList being ordered by
     * position. Each distinct pattern ends at its own leaf, and getSequences turns the leaves back
     * into value arrays that aggregation1 walks against the tree.
     */
    public void getHaplotypeGraph(List<ExtendedPileup> pileupList, int start, int end){
        // Starting the minimum at the array length and the maximum at -1 lets the first read ID
        // seen set both bounds. If no read falls in the range, the register loop runs zero times.
        int minReadID = this.readPileupLists.length;
        int maxReadID = -1;
        List<ExtendedPileup> localPileupList = new ArrayList<ExtendedPileup>();
        for(ExtendedPileup pileup: pileupList){
            if(pileup.position() < start)
                continue;
            if(pileup.position() >= end)
                break;
            localPileupList.add(pileup);
            for(int ri: pileup.readIDs()){
                int mi = pileup.matePairID(ri);
                // Both mates map to the smaller ID. Read 7 with mate 3 and read 3 with mate 7 both
                // give 3, and a read without a mate (mate ID -1) keeps its own ID, so a pair
                // shares one list and one tree path.
                int id = (mi >= 0 && mi < ri)? mi: ri;
                if(minReadID > id)
                    minReadID = id;
                if(maxReadID < id)
                    maxReadID = id;
                if(this.readPileupLists[id] == null)
                    this.readPileupLists[id] = new ArrayList<ReadPileupEntry>();
                // Entries are appended in pileup order, so each list is sorted by position;
                // register depends on this when it advances its iterator in step with
                // localPileupList.
                this.readPileupLists[id].add(new ReadPileupEntry(ri, pileup));
            }
        }

        // The root sits above the first site and has value -1. Once all reads are registered,
        // every leaf lies exactly localPileupList.size() levels below it.
        BasicNode root = new BasicNode(null, -1);
        List<BasicNode> leaves = new ArrayList<BasicNode>();
        for(int id=minReadID; id<=maxReadID; id++){
            register(root, leaves, this.readPileupLists[id], localPileupList);
        }

        // Row i of sequences describes the leaf whose id is i, because register numbers leaves in
        // the order it adds them to the list.
        int[][] sequences = getSequences(leaves, localPileupList.size());
        List<Integer>[] connectedNodeList = new List[sequences.length];
        List<Integer>[] agreementNodeList = new List[sequences.length];
        for(int i=0; i<sequences.length; i++){
            connectedNodeList[i] = new ArrayList<Integer>();
            agreementNodeList[i] = new ArrayList<Integer>();
            aggregation1(connectedNodeList[i], agreementNodeList[i], root, i, sequences[i]);
        }
        for(int i=0; i<sequences.length; i++){
            connectedNodeList[i] = new ArrayList<Integer>();
            agreementNodeList[i] = new ArrayList<Integer>();
            aggregation1(connectedNodeList[i], agreementNodeList[i], root, i, sequences[i]);
        }
    }

    /**
     * Rebuilds each leaf's path by following parent links upward length times, filling the array
     * from the end. Example: a leaf reached by primary, then not covered, then another allele
     * yields [0, 2, 1]. Every leaf lies at depth length, so the walk stops just below the root.
     */
    private int[][] getSequences(List<BasicNode> leaves, int length){
        int[][] sequences = new int[leaves.size()][];
        int i=0;
        for(BasicNode node: leaves){
            int[] sequence = new int[length];
            for(int j=length-1; j>=0; j--){
                sequence[j] = node.value;
                node = node.parent;
            }
            sequences[i++] = sequence;
        }
        return sequences;
    }
    /**
     * Walks the prefix tree depth first from the root, comparing it level by level with the
     * sequence of leaf id. d is the current depth and p the next child slot to try at the current
     * node (0 primary, 1 secondary, 2 asterisk). numMatches is carried from parent to child and
     * counts the levels where both the sequence value and the branch taken are 0 or 1. Every other
     * leaf reached is sorted into connectedNodes or agreementNodes by that count.
     */
    private void aggregation1(List<Integer> connectedNodes, List<Integer> agreementNodes, BasicNode root, int id, int[] sequence){
        int length = sequence.length;
        BasicNode node = root;
        // Number of sites the sequence actually covers; a leaf's numMatches is compared against
        // this count.
        int numNonAsterisk=0;
        for(int i: sequence)
            if(i != 2)
                numNonAsterisk++;
        int d=0;
        int p=0;
        while(true){
            // At depth length the node is a leaf, and the sequence's own leaf is passed over.
            // Other leaves go to connectedNodes when they share at least one covered branch and to
            // agreementNodes when numMatches is 0.
            if(d == length){
                if(node.id != id){
                    if(node.numMatches > 0){
                        if(node.numMatches <= numNonAsterisk)
                            connectedNodes.add(node.id);
                    }
                    else
                        agreementNodes.add(node.id);
                }
                p = node.id+1;
                node = node.parent;
                d--;
                continue;
            }
            int value = sequence[d];
            BasicNode child = null;
            switch(value){
                case 0:
                    switch(p){
                        case 0: child = node.primaryChild; break;
                        case 2: child = node.asteriskChild; break;
                    }
                    break;
                case 1:
                    switch(p){
                        case 0:
                        case 1: child = node.secondaryChild;
                        case 2: child = node.asteriskChild;
                    }
                    child = node.secondaryChild;
                    break;
                case 2:
                    switch(p){
                        case 0: child = node.primaryChild;
                        case 1: child = node.secondaryChild;
                        case 2: child = node.asteriskChild;
                    }
                    child = node.secondaryChild;
                    break;
            }
            if(child == null){
                if(p>=2){
                    if(d == 0)
                        return;
                    p = node.id+1;
                    node = node.parent;
                    d--;
                }
                else
                    p++;
                continue;
            }
            // The count is copied from the parent and stored on the child, so a node's numMatches
            // reflects the path by which the walk most recently entered it.
            int numMatches = node.numMatches;
            if(p<=1 && value<=1)
                numMatches++;
            p = 0;
            node = child;
            node.numMatches = numMatches;
            d++;
        }
    }
    private void aggregate(){}

    /**
     * Adds one read pair's pattern to the tree. At each local site in order, it descends to the
     * primary child when the entry's read carries the site's primary allele, to the secondary
     * child for any other allele, and to the asterisk child when no entry is at that position.
     * Example: sites at 100, 150 and 200, with the pair showing the primary allele at 100 and
     * another allele at 200, give the path 0, 2, 1. Pairs with identical patterns end at the same
     * leaf.
     */
    private void register(BasicNode root, List<BasicNode> leaves, List<ReadPileupEntry> list, List<ExtendedPileup> localPileupList){
        Iterator<ReadPileupEntry> iterator = list.iterator();
        // The list is taken as non-empty and ordered by position, so one iterator can advance in
        // step with the site loop.
        ReadPileupEntry entry = iterator.next();
        BasicNode node = root;
        for(ExtendedPileup pileup: localPileupList){
            if(pileup.position() == entry.pileup.position()){
                if(pileup.primaryAllele() == pileup.alleleID(entry.readID))
                    node = node.primaryChild();
                else
                    node = node.secondaryChild();
                // After the last entry the iterator stays on it. With distinct site positions,
                // every remaining site then falls through to the asterisk branch.
                if(iterator.hasNext())
                    entry = iterator.next();
                continue;
            }
            node = node.asteriskChild();
        }
        // The read ID recorded is that of the last entry consumed, which for a pair may be the
        // mate's ID.
        node.readIDSet().add(entry.readID);
        // Only the first read to end at a leaf registers it, so each leaf appears once in leaves
        // and its id equals its index there.
        if(node.readIDSet().size() == 1){
            node.id = leaves.size();
            leaves.add(node);
        }
    }

    /**
     * Runs the same steps and returns the same result as getSortedNodes.
     */
    public HeteroNode[] getLinkageMethod(List<ExtendedPileup> pileupDataList, int numReads){
        HeteroNode[] nodes = new HeteroNode[pileupDataList.size()];
        int pi=0;
        for(ExtendedPileup pileup: pileupDataList){
            nodes[pi] = new HeteroNode(pileup, pi);
            this.isSkepticalNode(nodes[pi]);
            pi++;
        }

        /* Construct association graph: for each read, the list of nodes it covers */
        List<NodeAndID>[] graph = constructGraph(nodes, numReads);

        /* Set adjacency list of each node */
        int maxDegree = setAdjNodes(nodes, graph);

        /* Set the scores along edges of the graph */
        setScores(nodes, graph, maxDegree);

        /* Sort nodes */
        sort(nodes);
        for(HeteroNode node: nodes)
            node.pileup().setID(node.getOriginalID());

        return nodes;
    }

    /**
     * Marks a node as ignored when more than 40% of its reads are clipped within 5 bases of the
     * site. A read counts once even if it is clipped on both sides. Example: depth 10 with 5 such
     * reads gives 0.5 and the node is ignored, while 4 reads give 0.4, which is not above the
     * limit. With depth 0 the rate is 0/0, which is NaN; the comparison is then false and the node
     * is kept.
     */
    private void isSkepticalNode(HeteroNode node){
        ExtendedPileup pileup = node.pileup();
        int depth = pileup.depth();
        double nearbyClippingRate = 0d;
        for(int d=0; d<depth; d++){
            if(pileup.hasLeftClip(d) && pileup.getLeftMargin(d) <= 5){
                nearbyClippingRate += 1d;
            }
            else if(pileup.hasRightClip(d) && pileup.getRightMargin(d) <= 5){
                nearbyClippingRate += 1d;
            }
        }
        nearbyClippingRate /= depth;
        if(nearbyClippingRate > 0.4){
            node.setIgnore();
            return;
        }
    }

    /**
     * Gives each read the block ID seen most often among the sites covering it or its mate; reads
     * never seen get -1. blockIDs is indexed by pileup.getID(), so the pileups must carry the IDs
     * that getSortedNodes sets. On a tie, the block that first reaches the maximum in the read's
     * association list wins. Example: the list [4, 1, 1, 4] counts 4 and 1 twice each and returns
     * 4.
     */
    public int[] getReadBlockIDs(List<ExtendedPileup> pileupList, int[] blockIDs, int numReads){
        int[] readBlockIDs = new int[numReads];

        List<Integer>[] association = new List[numReads];
        for(int i=0; i<numReads; i++)
            association[i] = null;
        int maxID=0;
        for(int id: blockIDs)
            if(maxID < id)
                maxID = id;
        // One counter slot per block ID up to the largest value in blockIDs.
        int[] counter = new int[maxID+1];
        for(int i=0; i<counter.length; i++)
            counter[i] = 0;
        for(ExtendedPileup pileup: pileupList){
            int depth = pileup.depth();
            int blockID = blockIDs[pileup.getID()];
            for(int d=0; d<depth; d++){
                int ri = pileup.readID(d);
                int mi = pileup.matePairID(d);
                if(association[ri] == null)
                    association[ri] = new ArrayList<Integer>();
                association[ri].add(blockID);
                // A site covered by a read also counts toward its mate, so both reads of a pair
                // see the union of their sites.
                if(mi >= 0){
                    if(association[mi] == null)
                        association[mi] = new ArrayList<Integer>();
                    association[mi].add(blockID);
                }
            }
        }
        for(int i=0; i<numReads; i++){
            int maxBlockID=-1;
            if(association[i] != null){
                for(int blockID: association[i]){
                    counter[blockID]++;
                }
                int maxCount = 0;
                for(int blockID: association[i]){
                    if(maxCount < counter[blockID]){
                        maxCount = counter[blockID];
                        maxBlockID = blockID;
                    }
                    // Zeroing within the same pass means later copies of an already checked block
                    // read 0 and cannot win. It also leaves the array clean for the next read
                    // without a separate reset.
                    counter[blockID] = 0;
                }
            }
            if(maxBlockID == -1)
                readBlockIDs[i] = -1;
            else
                readBlockIDs[i] = maxBlockID;
        }
        return readBlockIDs;
    }

    /**
     * Links a node to one read in it. id is that read's depth index in the node's pileup, used
     * later to fetch the read's allele there.
     */
    private class NodeAndID{
        HeteroNode node;
        int id;
        NodeAndID(HeteroNode node, int id){
            this.node = node;
            this.id = id;
        }
    }

    /**
     * For every read ID, lists the non-ignored nodes where that read passes skip, in the order the
     * nodes are given. Reads with no usable coverage keep a null list, which addNodes and the mate
     * lookup in setScores check before use.
     */
    private List<NodeAndID>[] constructGraph(HeteroNode[] nodes, int numReads){
        List<NodeAndID>[] graph = new List[numReads];
        for(int i=0; i<numReads; i++)
            graph[i] = null;
        for(HeteroNode node: nodes){
            if(node.ignore())
                continue;
            ExtendedPileup pileup = node.pileup();
            int depth = pileup.depth();
            for(int d=0; d<depth; d++){
                if(this.skip(node, d))
                    continue;
                int ri = pileup.readID(d);
                if(graph[ri] == null)
                    graph[ri] = new LinkedList<NodeAndID>();
                graph[ri].add(new NodeAndID(node, d));
            }
        }
        return graph;
    }

    /**
     * Fills each non-ignored node's adjacency list with every other node that shares a usable read
     * with it, directly or through that read's mate, and returns the largest list size. addNodes
     * keeps each list sorted by getID without duplicates, so the final lists do not depend on the
     * order of the three passes.
     */
    private int setAdjNodes(HeteroNode[] nodes, List<NodeAndID>[] associationGraph){
        int maxDegree = 0;
        for(HeteroNode node: nodes){
            if(node.ignore())
                continue;
            ExtendedPileup pileup = node.pileup();
            int depth = pileup.depth();
            /* Add nodes on mate pairs whose ID is larger than the read ID */
            for(int d=0; d<depth; d++){
                if(this.skip(node, d))
                    continue;
                int mi = pileup.matePairID(d);
                // Only reads that pass skip at this node are followed. The mate's list holds only
                // nodes where the mate itself passed skip in constructGraph.
                if(mi != -1 && mi > pileup.readID(d))
                    addNodes(node, associationGraph[mi]);
            }
            /* Add nodes sharing the same read */
            for(int d=0; d<depth; d++){
                if(this.skip(node, d))
                    continue;
                int ri = pileup.readID(d);
                addNodes(node, associationGraph[ri]);
            }
            /* Add nodes on mate pairs whose ID is smaller than the read ID */
            for(int d=0; d<depth; d++){
                if(this.skip(node, d))
                    continue;
                int mi = pileup.matePairID(d);
                if(mi != -1 && mi < pileup.readID(d))
                    addNodes(node, associationGraph[mi]);
            }
            if(maxDegree < node.getAdjNodes().size())
                maxDegree = node.getAdjNodes().size();
        }
        return maxDegree;
    }

    /**
     * Inserts each node of the list into node's adjacency list at its place by getID, skipping
     * node itself and IDs already present. Example: with list IDs [2, 5, 9] and v of ID 7, j
     * counts past 2 and 5, the loop stops at 9, and v is inserted at index 2; a v with ID 5 is
     * dropped.
     */
    private void addNodes(HeteroNode node, List<NodeAndID> nodeList){
        if(nodeList == null)
            return;
        for(NodeAndID nodeAndID: nodeList){
            int j=0;
            HeteroNode v = nodeAndID.node;
            if(v == node)
                continue;
            // insert v into the adjacency list kept sorted by ID, skipping duplicates
            Iterator<HeteroNode> iterator = node.getAdjNodes().iterator();
            while(true){
                if(iterator.hasNext()){
                    HeteroNode w = iterator.next();
                    if(v.getID() >= w.getID()){
                        if(v.getID() == w.getID())
                            break;
                        j++;
                        continue;
                    }
                }
                // The list changes only just before the break, so the iterator is not used after
                // the insertion. The same step appends at the end when hasNext is false.
                node.getAdjNodes().add(j, v);
                break;
            }
        }
    }

    /**
     * For each non-ignored node, gathers per neighbor the pairs (depth index here, depth index in
     * the neighbor) of reads linking the two sites, through the same read or its mate. setScore
     * then turns each bucket into an edge score. The int[2] pairs are recycled through cache from
     * one node to the next.
     */
    private void setScores(HeteroNode[] nodes, List<NodeAndID>[] associationGraph, int maxDegree){
        // -1 marks IDs outside the current node's adjacency list. Entries are set for each node
        // and cleared again after its scoring.
        int[] indices = new int[nodes.length];
        for(int i=0; i<nodes.length; i++)
            indices[i] = -1;

        // maxDegree buckets are enough because no adjacency list is longer; a given node uses only
        // its first degree buckets.
        List<int[]>[] edgeLists = new List[maxDegree];
        List<int[]> cache = new LinkedList<int[]>();
        for(int i=0; i<edgeLists.length; i++)
            edgeLists[i] = new ArrayList<int[]>();

        for(HeteroNode node: nodes){
            if(node.ignore())
                continue;
            List<HeteroNode> adjNodes = node.getAdjNodes();
            int j = 0;
            // Positions follow the adjacency order, so bucket j collects reads for the j-th
            // neighbor and setScore stores score j for that same neighbor.
            for(HeteroNode adjNode: adjNodes)
                indices[adjNode.getID()] = j++;
            ExtendedPileup pileup = node.pileup();
            int depth = pileup.depth();
            for(int d=0; d<depth; d++){
                if(this.skip(node, d))
                    continue;
                int ri = pileup.readID(d);
                int mi = pileup.matePairID(d);
                // This list is never null. constructGraph added this node under ri for the same
                // depth index d, since skip returned false for it there as well.
                for(NodeAndID adjNode: associationGraph[ri]){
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
                // Pairs from the mate cover the neighbor site through the mate, and adjNode.id is
                // then the mate's depth index in the neighbor pileup.
                if(mi != -1 && associationGraph[mi] != null){
                    for(NodeAndID adjNode: associationGraph[mi]){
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
            for(HeteroNode adjNode: adjNodes)
                indices[adjNode.pileup().getID()] = -1;
            int degree = adjNodes.size();
            // Emptying the buckets into cache resets them for the next node and keeps their arrays
            // for reuse by getElement.
            for(int i=0; i<degree; i++){
                while(edgeLists[i].size() > 0)
                    cache.add(edgeLists[i].remove(0));
            }
        }
    }

    /**
     * Returns a recycled pair when one is available. Callers overwrite both fields, so leftover
     * values do not matter.
     */
    private int[] getElement(List<int[]> cache){
        if(cache.size() == 0)
            return new int[2];
        return cache.remove(0);
    }

    /**
     * For each neighbor, builds a 2x2 table of allele pairings from that neighbor's bucket. pp,
     * ps, sp and ss count reads with primary or secondary here and primary or secondary there. The
     * s-prefixed copies count only reads whose base quality is above 2 at both sites. Reads
     * showing neither allele at either site are not counted.
     */
    private void setScore(HeteroNode node, List<int[]>[] edgeLists){
        List<HeteroNode> adjNodes = node.getAdjNodes();
        ExtendedPileup pileup = node.pileup();
        int i = 0;
        for(HeteroNode adjNode: adjNodes){
            ExtendedPileup adjPileup = adjNode.pileup();
            int pp=0, ps=0, sp=0, ss=0, spp=0, sps=0, ssp=0, sss=0;
            for(int[] ids: edgeLists[i]){
                int alleleD = pileup.alleleID(ids[0]);
                int alleleE = adjPileup.alleleID(ids[1]);
                boolean reliable = true;
                // only the first base quality is checked
                byte[] qualities = pileup.baseQualityPhredScores(ids[0]);
                // A quality value of 2 or lower marks the pairing unreliable; an empty quality
                // array leaves it reliable.
                if(qualities.length > 0 && qualities[0] <= 2)
                    reliable = false;
                qualities = adjPileup.baseQualityPhredScores(ids[1]);
                if(qualities.length > 0 && qualities[0] <= 2)
                    reliable = false;
                if(alleleD == node.primaryAllele()){
                    if(alleleE == adjNode.primaryAllele()){
                        pp++;
                        spp += (reliable)?1:0;
                    }
                    else if(alleleE == adjNode.secondaryAllele()){
                        ps++;
                        sps += (reliable)?1:0;
                    }
                }
                else if(alleleD == node.secondaryAllele()){
                    if(alleleE == adjNode.primaryAllele()){
                        sp++;
                        ssp += (reliable)?1:0;
                    }
                    else if(alleleE == adjNode.secondaryAllele()){
                        ss++;
                        sss += (reliable)?1:0;
                    }
                }
            }

            double score = this.getScore(spp, sss, sps, ssp, pp, ss, ps, sp);
            node.setScore(score, i++);
        }
    }

    /* A function for calculating the score */
    private double getScore(int spp, int sss, int sps, int ssp, int pp, int ss, int ps, int sp){
        // major is the total of the dominant phase (pp+ss or ps+sp) and minor the other total.
        // smaller and larger are the two counts inside the dominant phase. When major and minor
        // are equal, the else branch runs, so ps+sp becomes major.
        int major=0, minor=0, smaller=0, larger=0;
        if(pp+ss > ps+sp){
            major=pp+ss; minor=ps+sp;
            smaller = ((pp < ss)? pp: ss);
            larger = ((pp > ss)? pp: ss);
        }
        else{
            major = ps+sp; minor = pp+ss;
            smaller = ((ps < sp)? ps: sp);
            larger = ((ps > sp)? ps: sp);
        }
        double score = 0d;
        // Equal support for both phases. The penalty grows with coverage when both sides have
        // reliable reads. Example: pp=ss=ps=sp=3 with reliable reads on both sides gives -(10+6+6)
        // = -22.
        if(major == minor){
            // An edge with no counted reads at all also lands here with every count 0 and gets
            // -5.1.
            if(spp+sss == 0 || sps+ssp == 0)
                score = -5.1;
            else
                score -= 10 + major + minor;
        }
        else{
            double alpha = 0.1d;
            // Minor support of at most a tenth of the weaker count of the dominant phase is
            // treated as agreement.
            if(alpha*smaller >= minor){
                if(minor == 0){
                    // No conflict and both cells of the dominant phase filled. Example: pp=8, ss=6
                    // gives 6 + 0.3*8 + 10 = 18.4.
                    if(smaller > 0){
                        score += smaller + 0.3*larger + 10;
                    }
                    else{
                        // Only one cell has reads, so the score stays below 2. Example: pp=5 alone
                        // gives 2*(1-1/5) = 1.6, and weak scores like this are the ones
                        // updateAdjScores may replace.
                        score += 2*(1.0 - 1.0/(double)major);
                    }
                }
                else{
                    // Some conflict, but still within a tenth: the score drops by ten per
                    // conflicting read and is capped at 10. Example: pp=ss=20, ps=1 gives
                    // min(20-10+0.1, 10) = 10.
                    score += Math.min(smaller - minor/alpha + 0.1, 10);
                }
            }
            else{
                // Conflict above a tenth. Once smaller reaches 10, beta lowers the bar at which
                // minor counts as reaching smaller.
                double beta = (smaller >= 10)? 0.9d: 1.0d;
                // When the conflict reaches the weaker count, the penalty is usually at least 5.
                // Example: pp=5, ss=1, ps=2, sp=1 gives -min(3-1+5, 10) = -7.
                if(minor >= beta*smaller){
                    // Example: pp=3, ss=1, ps=1 gives minor = smaller = 1 and a milder
                    // -5*(1-1/1.9), about -2.37.
                    if(minor == smaller && minor <= 1){
                        score -= 5*(1.0 - 1.0/(minor-alpha*smaller+1.0));
                    }
                    else
                        score -= Math.min(minor-beta*smaller+5, 10);
                }
                else{
                    // Conflict between a tenth and the whole weaker count gives a penalty below 5.
                    // Example: pp=ss=4, ps=2 gives -5*(1-1/2.6), about -3.08.
                    score -= 5*(1.0 - 1.0/(minor-alpha*smaller+1.0));
                }
            }
        }
        return score;
    }

    /**
     * Splits the sorted nodes into blocks with a depth-first walk along each node's tree edges,
     * where getTreeNodes and getScoresOnTree line up by index. Each ignored node gets a block of
     * its own. Every other unassigned node starts a new block that grows through accepted tree
     * edges, and setParent records each link. The result is indexed by original ID, and IDs not
     * among the nodes keep -1.
     */
    public int[] getBlockIDs(HeteroNode[] nodes, HaplotypeCaller[] callers, DataController dataController){
        int maxID = 0;
        for(HeteroNode node: nodes){
            int id = node.getOriginalID();
            if(maxID < id)
                maxID = id;
        }
        // Each node is marked in blockIDs before it is pushed and never pushed again, so the stack
        // holds at most one block's nodes.
        HeteroNode[] stack = this.nodeCache;
        int[] blockIDs = new int[maxID+1];
        int pointer = 0;
        for(int i=0; i<blockIDs.length; i++)
            blockIDs[i] = -1;
        int blockID=0;
        for(HeteroNode node: nodes){
            if(node.ignore()){
                blockIDs[node.getOriginalID()] = blockID++;
                continue;
            }
            if(blockIDs[node.getOriginalID()] >= 0)
                continue;
            pointer = 0;
            stack[pointer++] = node;
            blockIDs[node.getOriginalID()] = blockID;
            while(pointer > 0){
                pointer--;
                node = stack[pointer];
                int i=0;
                for(HeteroNode adjNode: node.getTreeNodes()){
                    double score = node.getScoresOnTree().get(i++);
                    int id = adjNode.getOriginalID();
                    if(blockIDs[id] >= 0)
                        continue;
                    // A non-positive edge is also dropped when the neighbor's own edges are poor:
                    // mean at most -6, or mean at most -5 with some edge at or below -10. Example:
                    // scores [-12, 0] average -6 and the edge is refused. [-7, -5, -4] average
                    // about -5.33 with minimum -7, and the edge passes.
                    if(score <= 0){
                        double totalScore = 0d;
                        double minScore = 0d;
                        int degree = adjNode.getAdjNodes().size();
                        for(int j=0; j<degree; j++){
                            totalScore += adjNode.getScore(j);
                            if(minScore > adjNode.getScore(j))
                                minScore = adjNode.getScore(j);
                        }
                        totalScore /= degree;
                        if(totalScore <= -6 || (totalScore <= -5 && minScore <= -10))
                            continue;
                    }
                    if(score <= -5)
                        continue;
                    else{
                        // Non-negative edges must also pass compare, so a score of exactly 0 faces
                        // both checks.
                        if(score >= 0){
                            if(!compare(node, adjNode, callers[node.getOriginalID()], callers[adjNode.getOriginalID()], dataController))
                                continue;
                        }
                    }
                    // The neighbor gets its parent and edge score before it joins the block and
                    // the stack.
                    adjNode.setParent(node, score);
                    blockIDs[id] = blockID;
                    stack[pointer++] = adjNode;
                }
            }
            blockID++;
        }
        return blockIDs;
    }

    /**
     * Decides whether two tree-adjacent sites may be joined. It counts the four allele pairings
     * from reads that both pileups share and from reads whose mate covers nodeB, leaving out reads
     * that skip rejects. Any read on the minority phase makes it return true. Otherwise the
     * genotype calls decide, and the result is true whenever either call's alleles are not exactly
     * the node's primary and secondary in some order.
     */
    private boolean compare(HeteroNode nodeA, HeteroNode nodeB,
                            HaplotypeCaller callerA, HaplotypeCaller callerB,
                            DataController dataController){
        ExtendedPileup pileupA = nodeA.pileup();
        ExtendedPileup pileupB = nodeB.pileup();
        int pp=0, ps=0, sp=0, ss=0, e=0, j=-1;
        for(int d=0; d<pileupA.depth(); d++){
            if(this.skip(nodeA, d))
                continue;
            int ri = pileupA.readID(d);
            // Merge-style walk: e and j persist across reads, and e only moves forward until
            // pileupB's read ID reaches ri. Matches are therefore found only when both pileups
            // list reads in increasing ID order. If e runs past the end, j stays below ri, and the
            // check below fails before skip is called with that index.
            if(j < ri){
                for(; e<pileupB.depth(); e++){
                    j = pileupB.readID(e);
                    if(j >= ri)
                        break;
                }
            }
            if(ri == j && !this.skip(nodeB, e)){
                int alleleA = pileupA.alleleID(d);
                int alleleB = pileupB.alleleID(e);
                if(alleleA == nodeA.primaryAllele()){
                    if(alleleB == nodeB.primaryAllele()){
                        pp++;
                    }
                    else if(alleleB == nodeB.secondaryAllele()){
                        ps++;
                    }
                }
                else if(alleleA == nodeA.secondaryAllele()){
                    if(alleleB == nodeB.primaryAllele()){
                        sp++;
                    }
                    else if(alleleB == nodeB.secondaryAllele()){
                        ss++;
                    }
                }
            }
            // The mate is found by a linear scan of pileupB. A mate that skip rejects ends the
            // scan without being counted.
            int mi = pileupA.matePairID(d);
            if(mi >= 0){
                for(int f=0; f<pileupB.depth(); f++){
                    if(mi == pileupB.readID(f)){
                        if(this.skip(nodeB, f))
                            break;
                        int alleleA = pileupA.alleleID(d);
                        int alleleB = pileupB.alleleID(f);
                        if(alleleA == nodeA.primaryAllele()){
                            if(alleleB == nodeB.primaryAllele()){
                                pp++;
                            }
                            else if(alleleB == nodeB.secondaryAllele()){
                                ps++;
                            }
                        }
                        else if(alleleA == nodeA.secondaryAllele()){
                            if(alleleB == nodeB.primaryAllele()){
                                sp++;
                            }
                            else if(alleleB == nodeB.secondaryAllele()){
                                ss++;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // minor is the smaller phase total. Example: pp=4, ss=3, ps=1 gives 1, and the link is
        // accepted at once.
        int minor = ((pp+ss < ps+sp)? pp+ss: ps+sp);
        if(minor > 0)
            return true;
        Genotype genotypeA = callerA.callGenotype(false, false);
        Genotype genotypeB = callerB.callGenotype(false, false);

        // With no conflicting read, the genotype calls set the expected phase. When both calls
        // list their alleles in the same order as the nodes' primary and secondary, ps+sp must not
        // exceed pp+ss. When the orders differ, pp+ss must not exceed ps+sp. Equal totals pass in
        // both cases.
        if(genotypeA.getAllele1() == nodeA.primaryAllele() && genotypeA.getAllele2() == nodeA.secondaryAllele()){
            if(genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()){
                if(pp+ss < ps+sp)
                    return false;
                return true;
            }
            else if(genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()){
                if(pp+ss > ps+sp)
                    return false;
                return true;
            }
        }
        else if(genotypeA.getAllele2() == nodeA.primaryAllele() && genotypeA.getAllele1() == nodeA.secondaryAllele()){
            if(genotypeB.getAllele1() == nodeB.primaryAllele() && genotypeB.getAllele2() == nodeB.secondaryAllele()){
                if(pp+ss > ps+sp)
                    return false;
                return true;
            }
            else if(genotypeB.getAllele2() == nodeB.primaryAllele() && genotypeB.getAllele1() == nodeB.secondaryAllele()){
                if(pp+ss < ps+sp)
                    return false;
                return true;
            }
        }
        return true;
    }

    /* Orders nodes so that each connected component follows its maximum spanning tree */
    private void sort(HeteroNode[] nodes){
        // connectedNodes is reused for every component; scores is indexed by node ID inside
        // findMaximumSpanningTree.
        HeteroNode[] connectedNodes = new HeteroNode[nodes.length];
        double[] scores = new double[nodes.length];
        // Every order starts at -1, so placed nodes (order >= 0) can be told apart from unplaced
        // ones.
        for(HeteroNode node: nodes)
            node.setOrder(-1);
        int order = 0;
        // Nodes are visited in array order. An ignored node takes the next single slot, and every
        // other unplaced node starts a component that receives the next numNodes consecutive
        // orders.
        for(HeteroNode node: nodes){
            if(node.ignore()){
                node.setOrder(order++);
                continue;
            }
            if(node.getOrder() >= 0)
                continue;
            int numNodes = findConnectedNodes(node, connectedNodes);
            // Weak edges are adjusted before the tree is built, so the tree sees the replaced
            // scores.
            this.updateAdjScores(connectedNodes, numNodes);
            HeteroNode nodeC = findMaximumSpanningTree(connectedNodes, scores, numNodes);
            setOrder(nodeC, connectedNodes, numNodes, order);
            order += numNodes;
        }
        // Each swap sends one node to the index named by its order, so the loop relies on the
        // orders forming a permutation of 0..n-1.
        for(int i=0; i<nodes.length; i++){
            int j;
            while((j = nodes[i].getOrder()) != i)
            {
                HeteroNode swap = nodes[j];
                nodes[j] = nodes[i];
                nodes[i] = swap;
            }
        }
    }

    /**
     * Collects one component depth first over adjacency lists, starting from node, which becomes
     * connectedNodes[0]. Nodes are marked -2 when pushed, so each enters the stack once. Only
     * nodes still at -1 are taken, which leaves out nodes already placed.
     */
    private int findConnectedNodes(HeteroNode node, HeteroNode[] connectedNodes){
        int numNodes = 0;
        HeteroNode[] stack = this.nodeCache;
        int stackPointer = 0;
        stack[stackPointer++] = node;
        node.setOrder(-2);

        while(stackPointer > 0){
            stackPointer--;
            HeteroNode currentNode = stack[stackPointer];
            connectedNodes[numNodes++] = currentNode;
            for(HeteroNode adjNode: currentNode.getAdjNodes()){
                if(adjNode.getOrder() == -1){
                    adjNode.setOrder(-2);
                    stack[stackPointer++] = adjNode;
                }
            }
        }
        return numNodes;
    }

    /**
     * Prim's algorithm over one component. scores[id] holds the best edge seen from the tree to
     * each outside node, and that node's order holds the index in connectedNodes of the tree node
     * offering it. Each round adds one node and records the edge on both ends with its score,
     * giving numNodes-1 tree edges. componentSize counts additions since the last non-positive
     * edge. When a longer run ends, nodeC becomes that edge's tree endpoint; a run still open at
     * the end makes the last added node nodeC, which for a single node is connectedNodes[0].
     */
    private HeteroNode findMaximumSpanningTree(HeteroNode[] connectedNodes, double[] scores, int numNodes){
        for(int i=0; i<numNodes; i++){
            // findConnectedNodes left these nodes at -2, so they go back to -1 before the tree
            // marks its own members.
            scores[connectedNodes[i].getID()] = Double.NEGATIVE_INFINITY;
            connectedNodes[i].setOrder(-1);
        }
        HeteroNode nodeA = connectedNodes[0];
        HeteroNode nodeC = null;
        int componentSize = 1;
        int maxComponentSize = 0;
        int j=0;
        for(int i=1; i<numNodes; i++){
            // The partner index kept in nodeA's order was already read when nodeA was chosen, so
            // overwriting it here loses nothing.
            nodeA.setOrder(-2); // Mark as added to the tree
            int l=0;
            for(HeteroNode adjNode: nodeA.getAdjNodes()){
                if(adjNode.getOrder() == -2){
                    l++;
                    continue;
                }
                double score = nodeA.getScore(l++);
                // A strictly better edge always wins. An equal positive edge moves to the current
                // tree node only if that node lies at a smaller position than the one recorded.
                if(scores[adjNode.getID()] < score){
                    scores[adjNode.getID()] = score;
                    adjNode.setOrder(j);
                }
                else if(scores[adjNode.getID()] == score && score > 0){
                    int k = adjNode.getOrder();
                    if(nodeA.pileup().position() < connectedNodes[k].pileup().position())
                        adjNode.setOrder(j);
                }
            }
            // The next node is the outside node with the best recorded edge, with ties going to
            // the smaller position. j then serves as the new nodeA's index for the next round's
            // setOrder(j).
            j=-1;
            double maxScore = Double.NEGATIVE_INFINITY;
            for(int k=0; k<numNodes; k++){
                if(connectedNodes[k].getOrder() >= 0){
                    double score = scores[connectedNodes[k].getID()];
                    if(maxScore < score){
                        maxScore = score;
                        j = k;
                    }
                    else if(maxScore == score && connectedNodes[k].pileup().position() < connectedNodes[j].pileup().position()){
                        j = k;
                    }
                }
            }
            nodeA = connectedNodes[j];
            HeteroNode nodeB = connectedNodes[nodeA.getOrder()]; // Tree node giving the best edge
            nodeA.addTreeNode(nodeB);
            nodeB.addTreeNode(nodeA);
            nodeA.addScore(maxScore);
            nodeB.addScore(maxScore);
            if(maxScore > 0){
                componentSize++;
            }
            else{
                if(maxComponentSize < componentSize){
                    maxComponentSize = componentSize;
                    nodeC = nodeB;
                }
                componentSize = 1;
            }
        }
        if(maxComponentSize < componentSize)
            nodeC = nodeA;
        return nodeC;
    }

    // Sets order via best-first search over the tree from the left-most node
    private void setOrder(HeteroNode node, HeteroNode[] connectedGraph, int size, int offset){
        // Pass one: starting from node, follow only tree edges scored 0 or more to find the
        // left-most node of that linked part, using order 0 as a visited mark.
        for(int i=0; i<size; i++)
            connectedGraph[i].setOrder(-1);

        HeteroNode[] stack = this.nodeCache;
        int stackPointer = 0;
        stack[stackPointer++] = node;

        HeteroNode leftMostNode = node;
        while(stackPointer > 0){
            stackPointer--;
            HeteroNode currentNode = stack[stackPointer];
            if(leftMostNode.pileup().position() > currentNode.pileup().position())
                leftMostNode = currentNode;

            currentNode.setOrder(0);
            Iterator<Double> scores = currentNode.getScoresOnTree().iterator();
            for(HeteroNode adjNode: currentNode.getTreeNodes()){
                double score = scores.next();
                if(score >= 0 && adjNode.getOrder() != 0)
                    stack[stackPointer++] = adjNode;
            }
        }

        for(int i=0; i<size; i++)
            connectedGraph[i].setOrder(-1);

        stackPointer = 0;
        // Pass two: a walk over all tree edges from the left-most node stores on each other node
        // the score of the tree edge that reached it. The start node keeps its nodeScore, which
        // updateAdjScores leaves at 0.
        stack[stackPointer++] = leftMostNode;
        while(stackPointer > 0){
            stackPointer--;
            HeteroNode currentNode = stack[stackPointer];

            currentNode.setOrder(0);

            Iterator<Double> scores = currentNode.getScoresOnTree().iterator();
            for(HeteroNode adjNode: currentNode.getTreeNodes()){
                double score = scores.next();
                if(adjNode.getOrder() < 0){
                    adjNode.setNodeScore(score);
                    stack[stackPointer++] = adjNode;
                }
            }
        }

        for(int i=0; i<size; i++)
            connectedGraph[i].setOrder(-1);

        int order = offset;
        // Pass three: best-first order from the left-most node. The comparator puts higher
        // nodeScore first and, at equal scores, the larger position first, so strongly linked
        // neighbors are placed before weakly linked ones.
        PriorityQueue<HeteroNode> priorityQueue = new PriorityQueue<HeteroNode>(size, new Comparator<HeteroNode>(){
            public int compare(HeteroNode node1, HeteroNode node2){
                if(node1.getNodeScore() > node2.getNodeScore())
                    return -1;
                if(node1.getNodeScore() == node2.getNodeScore()){
                    if(node1.pileup().position() > node2.pileup().position())
                        return -1;
                    if(node1.pileup().position() == node2.pileup().position())
                        return 0;
                }
                return 1;
            }
        });
        priorityQueue.add(leftMostNode);
        while(priorityQueue.size() > 0){
            HeteroNode currentNode = priorityQueue.poll();
            currentNode.setOrder(order++);
            for(HeteroNode adjNode: currentNode.getTreeNodes()){
                // In a tree every node but the start is reached from one partner only, so each
                // node enters the queue once and gets one order counting up from offset.
                if(adjNode.getOrder() < 0)
                    priorityQueue.add(adjNode);
            }
        }
    }

    /* The following is a function for printing the tree (for debugging purpose) */
    public void print(HeteroNode[] nodes, int position){
        // Prints to standard error a depth-first dump of the tree around the first node at the
        // given position, listing tree partners (T) and adjacency scores (A). visited is indexed
        // by node ID, so IDs must be below nodes.length.
        boolean[] visited = new boolean[nodes.length];
        HeteroNode[] stack = new HeteroNode[nodes.length];
        int pointer=0;
        for(int i=0; i<visited.length; i++)
            visited[i] = false;
        pointer = 0;
        for(HeteroNode node: nodes){
            if(node.pileup().position() == position){
                stack[pointer++] = node;
                break;
            }
        }
        System.err.println("For component at " + position);
        while(pointer > 0){
            pointer--;
            HeteroNode node = stack[pointer];
            int id = node.getID();
            if(visited[id])
                continue;
            visited[id] = true;
            ExtendedPileup pileup = node.pileup();
            System.err.println("Position: " + pileup.position() + ", "
                    + node.getOrder() + ", "
                    + pileup.alleleCount(node.primaryAllele()) + ", "
                    + pileup.alleleCount(node.secondaryAllele()));
            int i=0;
            for(HeteroNode adjNode: node.getTreeNodes()){
                System.err.println("T "+i+": " + adjNode.pileup().position() + ", " + adjNode.getNodeScore() + ", " + node.getScoresOnTree().get(i));
                i++;
                if(visited[adjNode.getID()])
                    continue;
                stack[pointer++] = adjNode;
            }
            i=0;
            for(HeteroNode adjNode: node.getAdjNodes()){
                System.err.println("A "+i+": " + adjNode.pileup().position() + ", " + node.getScore(i));
                i++;
            }
        }
        // Ends the whole process once the dump is printed.
        System.exit(0);
    }

    /**
     * Seeds per-read haplotype parameters site by site. Reads whose parameter already leans above
     * or below 0.5 by more than EPSILON vote on which allele goes with the upper side. Then only
     * the undecided reads at this site are set to 0.55 or 0.45 by allele. Updates take effect at
     * once, so reads set at earlier nodes vote at later ones, and the result depends on node
     * order.
     */
    public void initializeReadAssignment(DataController dataController, HeteroNode[] nodes){
        double devProb = 0.05d;

        for(HeteroNode node: nodes){
            if(node.ignore())
                continue;
            int primaryBiggerCount = 0;
            int primarySmallerCount = 0;
            int primaryAllele = node.primaryAllele();
            int secondaryAllele = node.secondaryAllele();
            ExtendedPileup pileup = node.pileup();
            for(int d: pileup.allelePointers(primaryAllele)){
                if(this.skip(node, d))
                    continue;
                int id = pileup.readID(d);
                if(dataController.getHaplotypeSelectionParameter(id) > 0.5 + EPSILON)
                    primaryBiggerCount++;
                else if(dataController.getHaplotypeSelectionParameter(id) < 0.5 - EPSILON)
                    primarySmallerCount++;
            }
            int secondaryBiggerCount = 0;
            int secondarySmallerCount = 0;
            for(int d: pileup.allelePointers(secondaryAllele)){
                if(this.skip(node, d))
                    continue;
                int id = pileup.readID(d);
                if(dataController.getHaplotypeSelectionParameter(id) > 0.5 + EPSILON)
                    secondaryBiggerCount++;
                else if(dataController.getHaplotypeSelectionParameter(id) < 0.5 - EPSILON)
                    secondarySmallerCount++;
            }

            double primaryProb = 0.5;
            double secondaryProb = 0.5;
            // Primary reads lean up while secondary reads do not, or secondary reads lean down
            // while primary reads do not, so primary moves toward 0.55. Example: primary 3 up and
            // 0 down, secondary 0 up and 2 down.
            if(((primaryBiggerCount > primarySmallerCount) && (secondaryBiggerCount <= secondarySmallerCount))
                    || ((primaryBiggerCount >= primarySmallerCount) && (secondaryBiggerCount < secondarySmallerCount))){
                primaryProb += devProb;
                secondaryProb -= devProb;
            }
            else if(((primaryBiggerCount < primarySmallerCount) && (secondaryBiggerCount >= secondarySmallerCount))
                    || ((primaryBiggerCount <= primarySmallerCount) && (secondaryBiggerCount > secondarySmallerCount))){
                primaryProb -= devProb;
                secondaryProb += devProb;
            }
            else if((primaryBiggerCount > primarySmallerCount) && (secondaryBiggerCount > secondarySmallerCount)){
                // Both alleles lean up: the one with more up-leaning reads takes 0.55, and primary
                // wins a tie.
                if(primaryBiggerCount >= secondaryBiggerCount){
                    primaryProb += devProb;
                    secondaryProb -= devProb;
                }
                else{
                    primaryProb -= devProb;
                    secondaryProb += devProb;
                }
            }
            else if((primaryBiggerCount < primarySmallerCount) && (secondaryBiggerCount < secondarySmallerCount)){
                // Both alleles lean down: the one with more down-leaning reads takes 0.45, and
                // primary takes it on a tie.
                if(primarySmallerCount >= secondarySmallerCount){
                    primaryProb -= devProb;
                    secondaryProb += devProb;
                }
                else{
                    primaryProb += devProb;
                    secondaryProb -= devProb;
                }
            }
            else if(primaryBiggerCount > secondaryBiggerCount){
                // Remaining cases: more up-leaning reads on primary sends it up, otherwise primary
                // goes down. With all counts 0, primary gets 0.45 and secondary 0.55.
                primaryProb += devProb;
                secondaryProb -= devProb;
            }
            else{
                primaryProb -= devProb;
                secondaryProb += devProb;
            }
            for(int d: pileup.allelePointers(primaryAllele)){
                if(this.skip(node, d))
                    continue;
                int id = pileup.readID(d);
                // Only reads still within EPSILON of 0.5 are written, so values set earlier are
                // not overwritten here.
                if(dataController.getHaplotypeSelectionParameter(id) < 0.5 + EPSILON
                        && dataController.getHaplotypeSelectionParameter(id) > 0.5 - EPSILON){
                    dataController.updateHaplotypeSelectionParameter(id, primaryProb);
                }
            }
            for(int d: pileup.allelePointers(secondaryAllele)){
                if(this.skip(node, d))
                    continue;
                int id = pileup.readID(d);
                if(dataController.getHaplotypeSelectionParameter(id) < 0.5 + EPSILON
                        && dataController.getHaplotypeSelectionParameter(id) > 0.5 - EPSILON){
                    dataController.updateHaplotypeSelectionParameter(id, secondaryProb);
                }
            }
        }
    }

    /**
     * Returns true for reads not to be used at this site. These are invalid entries, reads with
     * mapping quality 0, and, at indel sites, reads showing a single-base allele whose alignment
     * near the site is clipped or lies in repeated reference sequence.
     */
    private boolean skip(HeteroNode node, int d){
        ExtendedPileup pileup = node.pileup();
        if(!pileup.validity(d))
            return true;
        if(pileup.MAQ(d) == 0)
            return true;
        if(node.hasDeletion()){
            int alleleID = pileup.alleleID(d);
            // At a deletion site, a read with a single-base allele is dropped when it is clipped
            // on the left within 25 bases or clipped on the right at all. It is also dropped when
            // its bases on one side, out to its margin, lie in a run of reference bases equal to
            // the site's base.
            if(pileup.alleleType(alleleID).length == 1){
                int leftMargin = pileup.getLeftMargin(d)+1;
                int rightMargin = pileup.getRightMargin(d)+1;
                if(pileup.hasLeftClip(d) && leftMargin <= 25)
                    return true;
                if(pileup.hasRightClip(d))
                    return true;
                // rightMargin is the number of read bases right of the site plus one, and each
                // following reference base is compared with the one before it. Example: with
                // reference A A A A C starting at the site and right margin 2, three equal
                // comparisons use up rightMargin 3 and the read is skipped. With right margin 4,
                // the C breaks the run and the read is kept.
                int i=pileup.position()-referenceOffset+1;
                while(i<this.reference.length && rightMargin > 0){
                    if(this.reference[i] != this.reference[i-1])
                        return false;
                    i++;
                    rightMargin--;
                }
                if(rightMargin == 0) // right part lies entirely within a homopolymer run
                    return true;
                // Reached only when the reference ends before the right margin is used up; the
                // same run test then goes leftward.
                i=pileup.position()-referenceOffset-1;
                while(i>=0 && leftMargin > 0){
                    if(this.reference[i] != this.reference[i+1])
                        return false;
                    i--;
                    leftMargin--;
                }
                if(leftMargin == 0)
                    return true;
            }
        }
        // At an insertion site, a read with a single-base allele is dropped when it is clipped on
        // the right. It is also dropped when its bases out to the right margin match the inserted
        // bases followed by reference repeating from the site.
        if(node.hasInsertion()){
            int alleleID = pileup.alleleID(d);
            if(pileup.hasRightClip(d) && pileup.alleleType(alleleID).length == 1)
                return true;
            if(pileup.alleleType(pileup.alleleID(d)).length == 1){
                byte[] bases = node.getInsertionAllele();
                // A read whose base differs from the first inserted base is kept.
                if(bases[0] != pileup.alleleType(alleleID)[0]) {
                    return false;
                }
                // check whether the right part of the read is explained by the inserted bases followed by the repeat
                int position = pileup.position()-referenceOffset+1;
                // Example: inserted bases [x, y] and right margin 3. y must equal
                // reference[position], then reference[position+1] and reference[position+2] must
                // repeat reference[position] and reference[position+1]. When all of them match,
                // the margin reaches 0 and the read is skipped; any mismatch or reaching the
                // reference end keeps it.
                int p = position;
                int margin = pileup.getRightMargin(d);
                int i=1;
                while(i < bases.length && margin > 0) {
                    if(p >= this.reference.length)
                        return false;
                    if(bases[i] != this.reference[p])
                        return false;
                    i++; p++; margin--;
                }
                int i1=position;
                while(p < this.reference.length && margin > 0){
                    if(this.reference[i1] != this.reference[p])
                        return false;
                    i1++; p++; margin--;
                }
                if(margin==0) // i.e., all bases within the margin fit
                    return true;
            }
        }
        return false;
    }

    /**
     * For each node with a weak edge (score 0 to 2), runs a breadth-first pass over its component.
     * The pass spreads a +5 mark through strong positive edges (>= 5) and a negative mark through
     * strong negative edges (<= -5). Each weak edge whose neighbor ends up marked negative is then
     * replaced by that negative score on both ends. Example: A-B at 1.5, A-C at 8 and C-B at -9
     * give C +5 and B -9, so A-B becomes -9. Later nodes see the changes made for earlier ones.
     */
    private void updateAdjScores(HeteroNode[] connectedNodes, int numNodes){
        // For edges with a weak positive score, propagate strong links and replace the score if the link is contradicted
        for(int i=0; i<numNodes; i++){
            boolean update = false;
            int degree = connectedNodes[i].getAdjNodes().size();
            for(int j=0; j<degree; j++){
                double score = connectedNodes[i].getScore(j);
                if(score >= 0 && score <= 2){
                    update = true;
                    break;
                }
            }
            double negativeThreshold = -5d;
            double positiveThreshold = 5d;
            if(update){
                // Every enqueue sets a mark at or beyond ±5, and marked nodes are passed over, so
                // each node is enqueued at most once and the queue needs no more than numNodes
                // slots.
                HeteroNode[] queue = this.nodeCache;
                int queueHead=0, queueTail=0;
                for(int k=0; k<numNodes; k++){
                    connectedNodes[k].setNodeScore(0);
                }
                connectedNodes[i].setNodeScore(5);
                queue[queueTail++] = connectedNodes[i];
                while(queueHead<queueTail){
                    HeteroNode node = queue[queueHead++];
                    int k=0;
                    double nodeScore = node.getNodeScore();
                    for(HeteroNode adjNode: node.getAdjNodes()){
                        double adjScore = node.getScore(k++);
                        if(adjNode.getNodeScore() >= positiveThreshold - EPSILON || adjNode.getNodeScore() <= negativeThreshold + EPSILON)
                            continue;
                        // From a negative node, only strong positive edges pass the mark on,
                        // copying the negative value; strong negative edges from such a node are
                        // not followed.
                        if(nodeScore < 0){
                            if(adjScore >= positiveThreshold-EPSILON){
                                adjNode.setNodeScore(nodeScore);
                                queue[queueTail++] = adjNode;
                            }
                        }
                        else{
                            if(adjScore >= positiveThreshold-EPSILON){
                                adjNode.setNodeScore(positiveThreshold);
                                queue[queueTail++] = adjNode;
                            }
                            else if(adjScore <= negativeThreshold+EPSILON){
                                adjNode.setNodeScore(adjScore);
                                queue[queueTail++] = adjNode;
                            }
                        }
                    }
                }
                int j=0;
                for(HeteroNode adjNode: connectedNodes[i].getAdjNodes()){
                    double score = connectedNodes[i].getScore(j);
                    if(score >= 0 && score <= 2){
                        if(adjNode.getNodeScore() <= negativeThreshold+EPSILON){
                            connectedNodes[i].setScore(adjNode.getNodeScore(), j);
                            int k = 0;
                            // Scores are stored per position in each adjacency list, so the
                            // position of connectedNodes[i] in the neighbor's list is found by
                            // scanning it.
                            for(HeteroNode v: adjNode.getAdjNodes()){
                                if(v == connectedNodes[i]){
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
        }
        // All marks go back to 0 so that setOrder starts from a known nodeScore.
        for(int i=0; i<numNodes; i++)
            connectedNodes[i].setNodeScore(0);
    }

    /**
     * Cycle-sorts the array so each node ends at the index equal to its getID. The loop ends only
     * if the IDs form a permutation of 0..n-1.
     */
    public void sortOnID(HeteroNode[] nodes){
        int length = nodes.length;
        for(int i=0; i<length; i++){
            int j;
            while((j = nodes[i].getID()) != i){
                HeteroNode swap = nodes[j];
                nodes[j] = nodes[i];
                nodes[i] = swap;
            }
        }
    }

}
