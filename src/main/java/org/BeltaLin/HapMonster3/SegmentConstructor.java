/*
 * Groups reads into segments, one per distinct pattern of primary or secondary alleles across a
 * list of pileups. `setSegments` must run first: it threads each read through a trie rooted at its
 * first informative pileup, with skip nodes for pileups it does not cover. Reads ending on the
 * same leaf share a segment. The getters then number the segments and their positions, one
 * "factor" per position, so that `getMapGtoF` and `getMapFtoS` use matching factor ids.
 */
package org.BeltaLin.HapMonster3;

import java.util.ArrayList;
import java.util.List;

import org.Selvador.ExtendedPileup;

public class SegmentConstructor {
  private class SegmentNode{
    SegmentNode parent;

    SegmentNode[] children;
    /**
     * A value node's id is its parent's id plus one, so its parent's id is the pileup index the
     * value belongs to.
     */
    int value; // -1: root, 0: primary allele, 1: secondary allele, 2: pileup skipped
    int id;

    List<Integer> readIDList;

    SegmentNode(SegmentNode parent, int id, int value){
      this.parent = parent;
      this.id = id;
      this.value = value;

      children = new SegmentNode[3];
      children[0] = children[1] = children[2] = null;
    }

  }

  private class Segment{
    // pileup ids, aligned with values
    int[] segmentNodeIDs;
    // 0: primary allele, 1: secondary allele
    int[] values;

    List<Integer> readIDList;

    Segment (List<Integer> readIDList, int[] segmentNodeIDs, int[] values){
      this.readIDList = readIDList;
      this.segmentNodeIDs = segmentNodeIDs;
      this.values = values;
    }
  }

  private Segment[] segments;
  private int numPileups;

  public void setSegments(List<ExtendedPileup> pileups, int numReads){
    List<int[]>[] pileupInfoLists = getPileupInfoLists(pileups, numReads);
    // SegmentNodes with value -1 are just roots
    SegmentNode[] roots = new SegmentNode[pileups.size()];
    for (int i = 0; i < roots.length; ++i) roots[i] = new SegmentNode(null, i, -1);

    // record the leaves to get Segments
    List<SegmentNode> leaves = new ArrayList<SegmentNode>();

    // For a read seen at pileup 0 as primary and at 2 as secondary, the path is root 0, child[0]
    // with id 1, skip child[2] with id 2, then child[1] with id 3.
    for (int i = 0; i < numReads; ++i){
      List<int[]> pileupInfoList = pileupInfoLists[i];
      if (pileupInfoList == null) continue;
      pileupInfoLists[i] = null;
      boolean isHead = true;

      SegmentNode node = null;

      while(pileupInfoList.size() > 0){
        int[] tuple = pileupInfoList.remove(0);
        int id = tuple[0];
        int value = tuple[1];

        if (isHead) {
          node = roots[id];
          isHead = false;
        }
        else {
          // The skip nodes advance `node.id` until it equals `id`, so reads with the same pattern
          // share the same nodes.
          for (int j = node.id; j < id; ++j) {
            if (node.children[2] == null)
              node.children[2] = new SegmentNode(node, j + 1, 2);

            node = node.children[2];
          }
        }

        if (node.children[value] == null)
          node.children[value] = new SegmentNode(node, id + 1 , value);

        node = node.children[value];
      }

      if (node.readIDList == null){
        node.readIDList = new ArrayList<Integer>();
        leaves.add(node);
      }

      node.readIDList.add(i);
    }

    segments = getSegmentsFromLeaves(leaves);
    pileupInfoLists = null;
    numPileups = pileups.size();
  }

  private List<int[]>[] getPileupInfoLists(List<ExtendedPileup> pileups, int numReads){
    List<int[]>[] pileupInfoLists = new List[numReads];
    for (int i = 0; i < numReads; ++i) pileupInfoLists[i] = null;

    int pileupID = 0;
    for(ExtendedPileup pileup : pileups){
      int depth = pileup.depth();
      int primaryAllele = pileup.primaryAllele();
      int secondaryAllele = pileup.secondaryAllele();

      for (int d = 0; d < depth; ++d){
        int fragmentID = pileup.fragmentID(d);
        int allele = pileup.alleleID(d);

        // Only reads carrying the primary or secondary allele count; all others are left out.
        if (allele != primaryAllele && allele != secondaryAllele) continue;

        if(pileupInfoLists[fragmentID] == null)
          pileupInfoLists[fragmentID] = new ArrayList<int[]>();
        else{
          int size = pileupInfoLists[fragmentID].size();
          int[] tuple = pileupInfoLists[fragmentID].get(size - 1);
          // Each fragment keeps at most one entry per pileup, the first seen, and entries stay in
          // increasing pileup order.
          if (tuple[0] < pileupID);
          else continue;
        }
        pileupInfoLists[fragmentID].add(new int[]{pileupID, (allele == primaryAllele)? 0: 1});
      }
      ++pileupID;
    }

    return pileupInfoLists;
  }

  private Segment[] getSegmentsFromLeaves(List<SegmentNode> leaves){

    Segment[] segments = new Segment[leaves.size()];

    int i = 0;
    for (SegmentNode leaf : leaves){
      int length = 0, j;
      SegmentNode node = leaf;
      // The first pass counts value nodes to size the arrays; the second fills them from the leaf
      // upward, from the end.
      while(node.value >= 0){
        if (node.value == 0 || node.value == 1) ++ length;
        node = node.parent;
      }

      int[] ids = new int[length];
      int[] values = new int[length];

      j = length - 1;

      node = leaf;
      while(node.value >= 0){
        if (node.value == 0 || node.value == 1){
          values[j] = node.value;
          ids[j] = node.parent.id;

          --j;
        }
        node = node.parent;
      }

      Segment segment = new Segment(leaf.readIDList, ids, values);
      segments[i ++] = segment;

      leaf.readIDList = null;
    }

    return segments;
  }

  public int[] getSegmentIDs(int numReads){
    int[] segmentIDs = new int[numReads];
    // Reads with no informative allele keep -1.
    for (int i = 0; i < numReads; ++i) segmentIDs[i] = -1;

    for (int i = 0; i < segments.length; ++i)
      for (int readID : segments[i].readIDList)
        segmentIDs[readID] = i;

    return segmentIDs;
  }

  public List<Integer>[] getReadIDListOnSegments(){
    List<Integer>[] readIDLists = new List[segments.length];
    for (int i = 0; i < segments.length; ++i)
      readIDLists[i] = segments[i].readIDList;

    return readIDLists;
  }

  public int numSegments(){
    return segments.length;
  }

  public int[][] getMapGtoF(){
    List<Integer>[] mapGtoFList = new List[numPileups];
    for (int i = 0; i < numPileups; ++i)
      mapGtoFList[i] = new ArrayList<Integer>();

    // Factor ids are given out segment by segment, then position by position, in the same order
    // `getMapFtoS` uses.
    int fID = 0;
    for (int i = 0; i < segments.length; ++i)
      for (int j : segments[i].segmentNodeIDs){
        mapGtoFList[j].add(fID);
        ++fID;
      }

    int[][] mapGtoF = new int[numPileups][];
    for (int i = 0; i < mapGtoF.length; ++i) {
      int[] ids = new int[mapGtoFList[i].size()];
      int j = 0;
      for (int fID1 : mapGtoFList[i]) ids[j++] = fID1;
      mapGtoF[i] = ids;
    }

    return mapGtoF;
  }

  public int[][] getMapFtoS(){
    int numFactors = 0;
    for (Segment segment : segments) numFactors += segment.segmentNodeIDs.length;

    int[][] mapFtoS = new int[numFactors][];
    int fID = 0;
    for (int i = 0; i < segments.length; ++i)
      for (int value : segments[i].values) mapFtoS[fID ++] = new int[]{i, value};


    return mapFtoS;
  }
}
