/*
 * Wraps one ExtendedPileup as a graph node. On construction it records the pileup's primary and
 * secondary allele IDs, gives the pileup this node's id while keeping its earlier ID, and sets the
 * ignore and insertion/deletion flags from the alleles. The per-edge scores and opponent indices
 * are positions in adjNodes, so the adjacency list must be complete before setScore or opponentID
 * is first called; both arrays are sized once from it. The tree-child list, tree scores, node
 * score, order and parent link are slots filled by later steps that walk these nodes.
 */
package org.BeltaLin.HapMonster2.TalleVik;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.Selvador.ExtendedPileup;

public class HeteroNode {
    /**
     * scores[i] belongs to the edge to adjNodes.get(i); the array is created at the first setScore
     * call.
     */
    private double[] scores;	// recording the scores for the links to the adjacent nodes
    /**
     * opponentIDs[i] is this node's index in the adjacency list of its i-th neighbour, cached on
     * the first opponentID call.
     */
    private int[] opponentIDs;

    private List<HeteroNode> adjNodes;
    private List<HeteroNode> treeNodes;
    private List<Double> scoresOnTree;
    private double nodeScore;

    private ExtendedPileup pileup;
    private boolean ignore;

    private HeteroNode parent;
    private double parentScore;

    private int id;


    // save a copy of the original ID
    private int originalID = 0;
    private int order = 0;
    private boolean hasInsertion;
    private boolean hasDeletion;

    // store the primary allele ID and secondary allele ID.
    private int primaryAllele;
    private int secondaryAllele;

    // this step doesn't include setting primaryAllele and secondaryAllele to ExtendedPileup.
    public HeteroNode(ExtendedPileup pileup, int id) {
        this.pileup = pileup;
        this.id = id;
        originalID = this.pileup.getID();
        // Side effect: the shared pileup now reports this node's id, and originalID keeps the
        // value it had before.
        this.pileup.setID(id);
        adjNodes = new LinkedList<>();
        treeNodes = new ArrayList<>();
        scoresOnTree = new ArrayList<>();

        primaryAllele = pileup.primaryAllele();
        secondaryAllele = pileup.secondaryAllele();

        hasDeletion = false;
        hasInsertion = false;

        // A secondary allele of -1 marks the node ignored and leaves both indel flags false.
        if (secondaryAllele == -1) ignore = true;
        else {
            ignore = false;
            // An allele longer than one byte counts as an insertion and an empty one as a
            // deletion; for example, primary length 1 with secondary length 3 sets only
            // hasInsertion.
            if (pileup.alleleType(primaryAllele).length > 1 || pileup.alleleType(secondaryAllele).length > 1) hasInsertion = true;
            if (pileup.alleleType(primaryAllele).length == 0 || pileup.alleleType(secondaryAllele).length == 0) hasDeletion = true;
        }

        parent = null;
        // Negative infinity stands as the parent score until setParent is called.
        parentScore = Double.NEGATIVE_INFINITY;
    }

    public void setIgnore() {
        ignore = true;
    }

    public boolean ignore() {
        return ignore;
    }

    public boolean hasInsertion() {
        return hasInsertion;
    }

    public boolean hasDeletion() {
        return hasDeletion;
    }

    public List<HeteroNode> getAdjNodes() {
        return adjNodes;
    }

    public ExtendedPileup pileup() {
        return pileup;
    }

    public byte[] primaryAlleleType() {
        return pileup.alleleType(primaryAllele);
    }

    public byte[] secondaryAlleleType() {
        return pileup.alleleType(secondaryAllele);
    }

    public int primaryAllele() {
        return primaryAllele;
    }

    public int secondaryAllele() {
        return secondaryAllele;
    }

    public byte[] getInsertionAllele() {
        // The primary allele is tested first, so it wins when both alleles are longer than one
        // byte; null means neither is.
        if (pileup.alleleType(primaryAllele).length > 1) return pileup.alleleType(primaryAllele);
        else if (pileup.alleleType(secondaryAllele).length > 1) return pileup.alleleType(secondaryAllele);
        else return null;
    }

    public int opponentID(int i) {
        // the index of this node among the adjacent nodes of its i-th adjacent node
        if (opponentIDs == null) {
            // Computed once, so later changes to adjNodes are not reflected; indexOf yields -1 for
            // a neighbour whose list does not contain this node.
            opponentIDs = new int[adjNodes.size()];
            int j = 0;
            for (HeteroNode adjNode : adjNodes) opponentIDs[j++] = adjNode.getAdjNodes().indexOf(this);
        }
        return opponentIDs[i];
    }

    public void setScore(double score, int i) {
        // The length is fixed at the first call, so i must stay below the adjacency size at that
        // moment.
        if (scores == null) scores = new double[adjNodes.size()];
        scores[i] = score;
    }

    public double getScore(int i) {
        // Requires at least one earlier setScore call, or scores is still null.
        return scores[i];
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getOriginalID() {
        return originalID;
    }

    public void addTreeNode(HeteroNode node) {
        treeNodes.add(node);
    }

    public void addScore(double score) {
        scoresOnTree.add(score);
    }

    public List<Double> getScoresOnTree() {
        return scoresOnTree;
    }

    public List<HeteroNode> getTreeNodes() {
        return treeNodes;
    }

    public void setNodeScore(double score) {
        nodeScore = score;
    }

    public double getNodeScore() {
        return nodeScore;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public void setParent(HeteroNode parent, double score) {
        this.parent = parent;
        parentScore = score;
    }

    public HeteroNode getParent() {
        return parent;
    }

    public double getParentScore() {
        return parentScore;
    }
}
