/*
 * Wraps one pileup position as a graph node, reading its primary and secondary alleles at
 * construction and deriving from them the ignore, insertion and deletion flags. Callers fill the
 * adjacency list through getAdjNodes. The per-neighbour score array and opponent-index cache are
 * sized from that list on first use, so edges must be complete before setScore or opponentID is
 * called. A second, separate set of links (tree nodes with their scores, a parent with its score,
 * an order and a node score) is only stored and returned here, through the setters and adders.
 */
package org.BeltaLin.HapMonster4.TalleVik;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.Selvador.ExtendedPileup;

public class HeteroNode {
	
	/**
	 * One score per adjacent node, indexed like adjNodes; stays null until the first setScore
	 * call.
	 */
	private double[] scores;
	/**
	 * Cached answers of opponentID, built once from the adjacency list as it stood at the first
	 * call.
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
	/**
	 * The ID the pileup carried before this node replaced it.
	 */
	private int originalID;
	private int order;
	private boolean hasInsertion;
	private boolean hasDeletion;
	private int primaryAllele;
	private int secondaryAllele;
	
	
	public HeteroNode(ExtendedPileup pileup, int id){
		this.originalID = 0;
		this.order = 0;
		this.pileup = pileup;
		this.id = id;
		// The pileup's old ID is read before setID overwrites it; reversing these two lines would
		// make originalID equal id. A later setID on the node does not touch the pileup.
		originalID = this.pileup.getID();
		this.pileup.setID(id);
		this.adjNodes = new LinkedList<HeteroNode>();
		this.treeNodes = new ArrayList<HeteroNode>();
		this.scoresOnTree = new ArrayList<Double>();
		this.primaryAllele = pileup.primaryAllele();
		this.secondaryAllele = pileup.secondaryAllele();
		this.hasDeletion = false;
		this.hasInsertion = false;
		// A secondary allele of -1 marks a pileup with no second allele; such a node is ignored
		// and both indel flags stay false.
		if(this.secondaryAllele == -1){
			this.ignore = true;
		} else {
			this.ignore = false;
			// An allele longer than one byte counts as an insertion and an empty one as a
			// deletion; for example, primary {A} with secondary {A,T} sets only hasInsertion.
			if(pileup.alleleType(this.primaryAllele).length > 1 || pileup.alleleType(this.secondaryAllele).length > 1){
				this.hasInsertion = true;
			}
			if(pileup.alleleType(this.primaryAllele).length == 0 || pileup.alleleType(this.secondaryAllele).length == 0){
				this.hasDeletion = true;
			}
		}
		this.parent = null;
		this.parentScore = Double.NEGATIVE_INFINITY;
	}
	
	public void setIgnore(){
		this.ignore = true;
	}
	
	public boolean ignore(){
		return this.ignore;
	}
	
	public boolean hasInsertion(){
		return this.hasInsertion;
	}
	
	public boolean hasDeletion(){
		return this.hasDeletion;
	}
	
	public List<HeteroNode> getAdjNodes(){
		return this.adjNodes;
	}
	
	public ExtendedPileup pileup(){
		return this.pileup;
	}
	
	public byte[] primaryAlleleType(){
		return this.pileup.alleleType(this.primaryAllele);
	}
	
	public byte[] secondaryAlleleType(){
		return this.pileup.alleleType(this.secondaryAllele);
	}
	
	public int primaryAllele(){
		return this.primaryAllele;
	}
	
	public int secondaryAllele(){
		return this.secondaryAllele;
	}
	
	/**
	 * Prefers the primary allele when both are longer than one byte, and returns null when neither
	 * is.
	 */
	public byte[] getInsertionAllele(){
		if(this.pileup.alleleType(this.primaryAllele).length > 1){
			return this.pileup.alleleType(this.primaryAllele);
		} else if(this.pileup.alleleType(this.secondaryAllele()).length > 1){
			return this.pileup.alleleType(this.secondaryAllele());
		} else {
			return null;
		}
	}
	
	public int opponentID(int i){
		// the index of this node among the adjacent nodes of its i-th adjacent node
		if (this.opponentIDs == null){
			// Entries are -1 for a neighbour whose own list lacks this node, since indexOf returns
			// -1. The cache is never rebuilt if adjNodes grows afterwards.
			this.opponentIDs = new int[this.adjNodes.size()];
			int j = 0;
			for (HeteroNode adjNode : this.adjNodes) this.opponentIDs[j++] = adjNode.getAdjNodes().indexOf(this);
		}
		return this.opponentIDs[i];
	}
	
	public void setScore(double score, int i){
		if(this.scores == null){
			// The array is sized from the adjacency count at the first call, so i must lie below
			// that count.
			this.scores = new double[this.adjNodes.size()];
		}
		this.scores[i] = score;
	}
	
	public double getScore(int i){
		// Requires an earlier setScore call, because scores is allocated there.
		return this.scores[i];
	}
	
	public int getID(){
		return this.id;
	}
	
	public void setID(int id){
		this.id = id;
	}
	
	public int getOriginalID(){
		return this.originalID;
	}
	
	public void addTreeNode(HeteroNode node){
		this.treeNodes.add(node);
	}
	
	public void addScore(double score){
		this.scoresOnTree.add(score);
	}
	
	public List<Double> getScoresOnTree(){
		return this.scoresOnTree;
	}
	
	public List<HeteroNode> getTreeNodes(){
		return this.treeNodes;
	}
	
	public void setNodeScore(double score){
		this.nodeScore = score;
	}
	
	public double getNodeScore(){
		return this.nodeScore;
	}
	
	public void setOrder(int order){
		this.order = order;
	}
	
	public int getOrder(){
		return this.order;
	}
	
	public void setParent(HeteroNode parent, double score){
		this.parent = parent;
		this.parentScore = score;
	}
	
	public HeteroNode getParent(){
		return this.parent;
	}
	
	public double getParentScore(){
		return this.parentScore;
	}
	
}
