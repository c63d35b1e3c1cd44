/*
 * Groups sequencing reads by the allele pattern they show over an ordered list of pileups, as
 * groundwork for a tree of haplotype chains. setup reorders the pileups, then records for each
 * read (a mate pair is keyed by the smaller of its two IDs) the ordered list of (pileup index, 0
 * for primary / 1 for secondary allele) pairs it covers. Reads are assigned to the pileup where
 * their first pair falls. aggregate then builds a three-way trie per starting pileup, so reads
 * with identical patterns share a leaf and become one Segment. ChainNode keeps per-haploid lists
 * of SegmentIterators that check advances along a segment. getLogLikelihood and
 * setIgnoranceAndDirections fill the shared readIgnorance and readDirections arrays, which
 * setIgnorance copies back into a pileup; all of this needs setup to have run first.
 */
package org.BeltaLin.HapMonster2.TalleVik;

import java.util.ArrayList;
import java.util.List;

import org.Selvador.ExtendedPileup;

public class TalleVik3 {
    /**
     * Child index 2 marks a pileup position that the read does not cover, while alleles use 0 and
     * 1, which is why SequenceNode has three children.
     */
    public static final int ASTERISK = 2;

    // properties
    private Segment[] segments;
    private SegmentNode[] segmentNodes;

    private int[] readDirections;
    private boolean[] readIgnorance;

    /**
     * Trie node: the path from the root holds one value per consecutive pileup position, starting
     * at the segment's first pileup.
     */
    private class SequenceNode {
        SequenceNode parent;
        SequenceNode[] children;
        List<Integer> readIDList;

        /**
         * Holds 0, 1 or ASTERISK, or -1 for the root.
         */
        int value;

        SequenceNode(SequenceNode parent, int value) {
            children = new SequenceNode[3];
            for (int i = 0; i < children.length; i++) {
                children[i] = null;
            }

            readIDList = null;

            this.parent = parent;
            this.value = value;
        }

        /**
         * Children are created lazily, so only patterns that some read shows are allocated.
         */
        SequenceNode child(int i) {
            if (children[i] == null)
                children[i] = new SequenceNode(this, i);

            return children[i];
        }

        List<Integer> readIDList() {
            if (readIDList == null)
                readIDList = new ArrayList<>();

            return readIDList;
        }
    }

    /**
     * segmentNodeIDs and values are parallel arrays in ascending pileup order, with the asterisk
     * positions removed.
     */
    private class Segment {
        List<Integer> readIDList;

        int[] segmentNodeIDs;
        int[] values;

        /**
         * Index in the flat segments array, assigned by getSegments.
         */
        int id;

        Segment(List<Integer> readIDList, int[] segmentNodeIDs, int[] values) {
            this.readIDList = readIDList;
            this.segmentNodeIDs = segmentNodeIDs;
            this.values = values;
        }
    }

    private class SegmentNode {
        List<Segment> segmentList;
        ExtendedPileup pileup;

        SegmentNode(ExtendedPileup pileup) {
            this.pileup = pileup;

            segmentList = new ArrayList<>();
        }
    }

    /**
     * pointer is the position in the segment's arrays of the next pileup still to be matched;
     * check advances it.
     */
    private class SegmentIterator {
        int segmentID;
        int pointer;

        SegmentIterator(int segmentID, int pointer) {
            this.segmentID = segmentID;
            this.pointer = pointer;
        }
    }

    private class ChainNode {
        List<SegmentIterator>[] containedSegments;
        List<SegmentIterator>[] uncheckedSegments;
        ChainNode[] children;
        int segmentNodeID;
        int value;

        ChainNode parent;

        ChainNode(int segmentNodeID, ChainNode parent) {
            this.segmentNodeID = segmentNodeID;

            children = new ChainNode[9];

            this.parent = parent;

            // Both arrays are indexed by haploid 0 or 1; their lists are created on demand or set
            // directly.
            containedSegments = new List[2];
            uncheckedSegments = new List[2];
        }

        void setChild(int i, int segmentNodeID) {
            if (children[i] == null)
                children[i] = new ChainNode(segmentNodeID, this);
        }

        boolean hasChild(int i) {
            return children[i] != null;
        }

        ChainNode child(int i) {
            return children[i];
        }

        List<SegmentIterator> getUncheckedSegments(int haploidID) {
            if (uncheckedSegments[haploidID] == null)
                uncheckedSegments[haploidID] = new ArrayList<>();

            return uncheckedSegments[haploidID];
        }

        List<SegmentIterator> getContainedSegments(int haploidID) {
            if (containedSegments[haploidID] == null)
                containedSegments[haploidID] = new ArrayList<>();

            return containedSegments[haploidID];
        }

        void setContainedSegments(List<SegmentIterator> containedSegments, int haploidID) {
            this.containedSegments[haploidID] = containedSegments;
        }

        void setUncheckedSegments(List<SegmentIterator> uncheckedSegments, int haploidID) {
            this.uncheckedSegments[haploidID] = uncheckedSegments;
        }
    }

    /**
     * orderings[k] gives the target position of the k-th pileup in the list. numSequenceReads must
     * exceed every read and mate ID, because the read arrays are indexed by those IDs.
     */
    public void setup(List<ExtendedPileup> pileupList, int[] orderings, int numSequenceReads) {
        // set pileups according to orderings
        ExtendedPileup[] pileups = getSortedPileups(pileupList, orderings);

        // initialize SegmentNodes
        segmentNodes = getSegmentNodes(pileups, numSequenceReads);
        readDirections = new int[numSequenceReads];
        readIgnorance = new boolean[numSequenceReads];

        // create Segments
        segments = getSegments(segmentNodes);

        // create the root
        ChainNode root = new ChainNode(-1, null);

        // create leaves
        List<ChainNode> leaves = new ArrayList<>();
        leaves.add(root);

        int numLeavesLimit = 10;

        // grow tree one by one
        // start from segmentNodeID = 0
        growChainTree(0, segmentNodes, segments, root, leaves, numLeavesLimit);
    }

    /**
     * Resets every read to direction -1, marks every read in any segment as ignored, and then
     * clears that mark for reads in the leaf's contained segments of haploid 0 and 1. The walk
     * follows length parents upward, so length must not reach the root, whose segmentNodeID of -1
     * is no valid index.
     */
    public void getLogLikelihood(ChainNode leaf, int length) {
        ChainNode chainNode = leaf;

        // initialize readIgnorance && readDirections
        for (int i = 0; i < readDirections.length; i++) {
            readDirections[i] = -1;
            readIgnorance[i] = false;
        }
        for (Segment segment : segments) {
            for (int readID : segment.readIDList)
                readIgnorance[readID] = true;
        }

        for (int i = 0; i <= 1; i++) {
            setIgnoranceAndDirections(leaf.getContainedSegments(i), segments, i);
        }

        // walk up the chain from the leaf
        for (int i = 0; i < length; i++) {
            int segmentNodeID = chainNode.segmentNodeID;
            SegmentNode segmentNode = segmentNodes[segmentNodeID];
            ExtendedPileup pileup = segmentNode.pileup;

            chainNode = chainNode.parent;
        }

    }

    /**
     * The direction code is -1 for unseen, 0 or 1 for the haploid, and -2 when the read shows up
     * under both. For example, a read listed for haploid 0 and then haploid 1 goes from -1 to 0 to
     * -2.
     */
    private void setIgnoranceAndDirections(List<SegmentIterator> segmentIteratorList, Segment[] segments, int direction) {
        for (SegmentIterator segmentIterator : segmentIteratorList) {
            int segmentID = segmentIterator.segmentID;
            Segment segment = segments[segmentID];
            for (int readID : segment.readIDList) {
                readIgnorance[readID] = false;
                // first time
                if (readDirections[readID] == -1)
                    readDirections[readID] = direction;
                // both
                else if (readDirections[readID] != direction)
                    readDirections[readID] = -2;
            }
        }
    }
    /**
     * Uses the same key as getSegmentNodes (the smaller of read and mate ID), so both mates get
     * one shared flag and direction.
     */
    public void setIgnorance(ExtendedPileup pileup) {
        int depth = pileup.depth();
        for (int d = 0; d < depth; d++) {
            int ri = pileup.readID(d);
            int mi = pileup.matePairID(d);
            int id = ri;
            if (mi != -1)
                id = ri < mi ? ri : mi;
            pileup.setIgnorance(id, readIgnorance[id]);
            pileup.setDirection(id, readDirections[id]);
        }
    }

    private SegmentNode[] getSegmentNodes(ExtendedPileup[] pileups, int numSequenceReads) {
        SegmentNode[] segmentNodes = new SegmentNode[pileups.length];

        // map from readID --> List< segmentNodeID, allele (0: primary, 1: secondary) >
        List<int[]>[] segmentNodeLists = new List[numSequenceReads];
        for (int i = 0; i < segmentNodeLists.length; i++)
            segmentNodeLists[i] = null;

        // aggregation
        for (int i = 0; i < pileups.length; i++) {
            ExtendedPileup pileup = pileups[i];
            segmentNodes[i] = new SegmentNode(pileup);

            int primaryAllele = pileup.primaryAllele();
            int secondaryAllele = pileup.secondaryAllele();

            int depth = pileup.depth();
            for (int d = 0; d < depth; d++) {
                int ri = pileup.readID(d);
                int mi = pileup.matePairID(d);
                int readID = ri;
                if (mi != -1)
                    readID = ri < mi ? ri : mi;

                // Reads showing neither the primary nor the secondary allele are not recorded at
                // this pileup.
                if (pileup.alleleID(d) == primaryAllele) {
                    if (segmentNodeLists[readID] == null)
                        segmentNodeLists[readID] = new ArrayList<>();
                    segmentNodeLists[readID].add(new int[]{i, 0});
                } else if (pileup.alleleID(d) == secondaryAllele) {
                    if (segmentNodeLists[readID] == null)
                        segmentNodeLists[readID] = new ArrayList<>();
                    segmentNodeLists[readID].add(new int[]{i, 1});
                }
            }
        }

        List<Integer>[] readIDLists = new List[segmentNodes.length];
        for (int i = 0; i < segmentNodes.length; i++)
            readIDLists[i] = new ArrayList<>();

        for (int i = 0; i < segmentNodeLists.length; i++) {
            if (segmentNodeLists[i] != null) {
                // The first pair holds the lowest pileup index, so each read's segment starts at
                // its first covered pileup.
                int segmentNodeID = segmentNodeLists[i].get(0)[0];
                readIDLists[segmentNodeID].add(i);
            }
        }

        // group the reads starting at each node into segments
        for (int i = 0; i < segmentNodes.length; i++) {
            aggregate(readIDLists[i], i, segmentNodeLists, segmentNodes[i].segmentList);
        }

        return segmentNodes;
    }

    private ExtendedPileup[] getSortedPileups(List<ExtendedPileup> pileupList, int[] orderings) {
        // orderings must be a permutation of 0..n-1 with one entry per list element; otherwise
        // some slots stay null or indexing throws.
        ExtendedPileup[] pileups = new ExtendedPileup[orderings.length];
        int i = 0;
        for (ExtendedPileup pileup : pileupList) {
            int ordering = orderings[i++];
            pileups[ordering] = pileup;
        }
        return pileups;
    }

    private void aggregate(List<Integer> readIDList, int initialSegmentNodeID, List<int[]>[] segmentNodeLists, List<Segment> segmentList) {

        // Builds one trie per starting pileup, so different starts never share leaves.
        SequenceNode root = new SequenceNode(null, -1);

        List<SequenceNode> leaves = new ArrayList<>();
        for (int readID : readIDList) {
            List<int[]> segmentNodeList = segmentNodeLists[readID];
            int segmentNodeID = initialSegmentNodeID;

            SequenceNode node = root;
            for (int[] tuple : segmentNodeList) {
                int currentSegmentNodeID = tuple[0];
                int value = tuple[1];
                // Fills skipped positions with asterisk steps. For example, from start 3, a read
                // with (3,0) and (5,1) follows the path 0, *, 1.
                for (; segmentNodeID < currentSegmentNodeID; segmentNodeID++) {
                    node = node.child(ASTERISK);
                }
                node = node.child(value);
                segmentNodeID++;
            }
            // new leaf
            if (node.readIDList == null || node.readIDList.isEmpty()) {
                leaves.add(node);
            }

            node.readIDList().add(readID);
        }

        for (SequenceNode leaf : leaves) {

            int length = 0;
            int lengthWithoutAsterisk = 0;
            SequenceNode node = leaf;
            while (node != root) {
                if (node.value != ASTERISK)
                    lengthWithoutAsterisk++;
                node = node.parent;
                length++;
            }

            int[] values = new int[lengthWithoutAsterisk];
            int[] segmentNodeIDs = new int[lengthWithoutAsterisk];

            node = leaf;
            int j = lengthWithoutAsterisk - 1;
            // Climbs from the leaf while i counts down, so the pileup index is i plus the start.
            // For path 0, *, 1 from start 3 this gives segmentNodeIDs {3,5} and values {0,1}.
            for (int i = length - 1; i >= 0; i--) {
                if (node.value != ASTERISK) {
                    segmentNodeIDs[j] = i + initialSegmentNodeID;
                    values[j] = node.value;

                    j--;
                }
                node = node.parent;
            }

            Segment segment = new Segment(leaf.readIDList(), segmentNodeIDs, values);
            // The Segment now owns the read list, and the trie drops its reference.
            leaf.readIDList = null;
            segmentList.add(segment);
        }
    }

    private Segment[] getSegments(SegmentNode[] segmentNodes) {
        int numSegments = 0;
        for (SegmentNode segmentNode : segmentNodes) {
            numSegments += segmentNode.segmentList.size();
        }
        // Segments are ordered by starting pileup, then by the order in which their leaves were
        // first reached.
        Segment[] segments = new Segment[numSegments];

        int i = 0;
        for (SegmentNode segmentNode : segmentNodes) {
            for (Segment segment : segmentNode.segmentList) {
                segment.id = i;
                segments[i++] = segment;
            }
        }

        return segments;
    }

    private int growChainTree(int startSegmentNodeID, SegmentNode[] segmentNodes, Segment[] segments, ChainNode root, List<ChainNode> leaves, int numLeavesLimit) {
        return segmentNodes.length;
    }

    private ChainNode getUncheckedChain(ChainNode chainNode, List<SegmentIterator> newContainedSegments, List<SegmentIterator> uncheckedSegments, Segment[] segments) {
        return null;
    }

    private void addUncheckedSegments(ChainNode chainNode, List<SegmentIterator> uncheckedSegments, Segment[] segments) {
    }

    /**
     * Follows the first existing child among indices 0 through ASTERISK at each level and counts
     * the steps; higher child indices are not looked at.
     */
    private int getChainTreeDepth(ChainNode node) {
        int depth = 0;
        while (true) {
            boolean found = false;
            for (int i = 0; i <= ASTERISK; i++) {
                if (node.hasChild(i)) {
                    node = node.child(i);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            depth++;
        }
        return depth;
    }

    private void mergeChainTrees(ChainNode leaf, ChainNode uncheckedChainTree, List<ChainNode> leaves) {

    }

    /**
     * @param id           segmentNodeID
     * @param segmentLists lists receiving the iterator: matched with value 0, matched with value 1, not matched
     * @param segments     all segments
     */
    private void check(SegmentIterator segmentIterator, int id, List<SegmentIterator>[] segmentLists, Segment[] segments) {
        // Requires pointer to be below the segment length and segmentLists to hold three lists.
        // The old pointer is kept so values is read at the matched position after the iterator
        // advances.
        int pointer = segmentIterator.pointer;
        int[] segmentNodeIDs = segments[segmentIterator.segmentID].segmentNodeIDs;
        int[] values = segments[segmentIterator.segmentID].values;
        if (segmentNodeIDs[pointer] == id) {
            segmentIterator.pointer++;
            if (values[pointer] == 0)
                segmentLists[0].add(segmentIterator);
            else
                segmentLists[1].add(segmentIterator);
        } else
            segmentLists[2].add(segmentIterator);
    }
}
