/*
 * Merges a series of numbered haplotype unit files into one unit and rewrites their VCF records
 * with unified block IDs. execute loads each PREFIX<i>.unt in order and folds it into the running
 * result with merge. merge links blocks across a shared boundary by scoring paired terminal values
 * on a bipartite graph of Node and Edge objects, then derives an ID map and a phase-direction map
 * for the new subunit. Afterwards each unit's VCF is reread, its BL field remapped and its GT
 * flipped where the direction map says so. All records are written under one header, followed by
 * the merged unit file.
 */
package org.Cyvolor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.util.StringUtil;

import org.Console.HapMonster;
import org.Selvador.HaplotypeUnit2;
import org.Utils.ResourceManager;
import org.VCFUtils.VCFUtil;
import org.apache.commons.io.FilenameUtils;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class HaplotypeUnitMerge2 {
	/**
	 * Sample name passed to VCFUtil.printHeader for the output header; defaults to "SAMPLE".
	 */
	@Option(name = "-s", aliases = "--sample-name", required = false, usage = "sample name")
	private String sampleName = "SAMPLE";

	@Argument(index = 0, metaVar = "PREFIX", required = true, usage = "Unit file prefix")
	private String unitFilePrefix;
	/**
	 * Index of the last unit to merge; units are read from 1 up to this value inclusive, so
	 * PREFIX<i>.unt and PREFIX<i>.vcf must exist for each of them.
	 */
	@Argument(index = 1, metaVar = "INT", required = true, usage = "Unit file prefix")
	private int    numUnits;
	@Argument(
	        index = 2,
	        metaVar = "OUTPUT",
	        required = true,
	        usage = "Output VCF file") private String outputVCFFile;

	public static void main(String[] args) {
		new HaplotypeUnitMerge2().execute(args);
	}

	/**
	 * Optional; when left null, execute skips all memory and timing updates.
	 */
	private ResourceManager resourceManager = null;
	public void setResourceManager(ResourceManager computationalResource) {
		resourceManager = computationalResource;
	}

	public void execute(String[] args) {
		final CmdLineParser parser = new CmdLineParser(this);
		try {
			parser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println(e.getMessage());
			HapMonster.printUsage(
			        System.out,
			        HapMonster.commands[2][0],
			        parser);
			return;
		}
		// The command-line path always starts at unit 1, which the VCF loop relies on when it
		// picks subunit maps by i - 1.
		execute(sampleName,
		        unitFilePrefix,
		        outputVCFFile,
		        1,
		        numUnits);
	}

	/**
	 * Vertex of the boundary graph for one distinct read ID on one side. id is its index in
	 * leftNodes or rightNodes, and originalID is the value from the terminal read array, later
	 * used as an index into ID and direction maps. Only left nodes hold edges. After pruning, a
	 * right node's nodes list holds its single best left node and score holds that edge's score.
	 */
	private class Node {
		int         id;
		int         originalID;
		List<Edge>  edges;
		List<Node>  nodes;
		double      score;

		Node(int originalID, int id) {
			this.originalID = originalID;
			this.id         = id;
			this.edges      = new ArrayList<Edge>();
		}
	}

	/**
	 * Link between one left and one right node; values gets one (left value, right value) pair per
	 * terminal position where both sides carry these reads.
	 */
	private class Edge {
		Node         leftNode;
		Node         rightNode;
		List<double[]> values;

		Edge(Node leftNode, Node rightNode) {
			this.leftNode   = leftNode;
			this.rightNode  = rightNode;
			this.values     = new ArrayList<double[]>();
		}
	}

	public HaplotypeUnit2 merge(
			HaplotypeUnit2 leftUnit,
			HaplotypeUnit2 rightUnit) {
		// The left unit's right boundary and the right unit's left boundary are paired position by
		// position, so both arrays must describe the same terminal positions.
		int[] leftTerminalReads = leftUnit.rightTerminalReads();
		int[] rightTerminalReads = rightUnit.leftTerminalReads();

		//
		// check if the two units share the same boundary region
		// if not, do simple merge
		//
		if (leftUnit.rightBegin() != rightUnit.leftBegin()
				|| leftUnit.rightEnd()!= rightUnit.leftEnd()) {
			return simpleMerge(leftUnit, rightUnit);
		}

		//
		//  the terminal reads of both units must match in number
		//  otherwise report the ranges and stop
		//
		if (rightTerminalReads.length != leftTerminalReads.length) {
			System.err.println(
			        "range: "
			                + leftUnit.rightBegin() + ", " + rightUnit.leftBegin() + ", "
			                + leftUnit.rightEnd() + ", " + rightUnit.leftEnd());
			System.err.println(
			        "Error: "
			                + rightTerminalReads.length + ", " + leftTerminalReads.length);
			// A mismatch ends the JVM with status -1; the position-wise pairing below depends on
			// equal lengths.
			System.exit(-1);
		}

		double[] leftTerminalReadValues = leftUnit.rightTerminalValues();
		double[] rightTerminalReadValues = rightUnit.leftTerminalValues();
		// These map each terminal position to a node index on its side, or to -1 where that
		// position has no read.
		int[] leftIndices = new int[leftTerminalReads.length];
		int[] rightIndices = new int[rightTerminalReads.length];
		Map<Integer, Node> nodeMap = new HashMap<Integer, Node>();
		List<Node> nodes = new ArrayList<Node>();

		//
		// map reads in the left unit to nodes in a bipartite graph
		//
		for (int i = 0; i < leftTerminalReads.length; i++) {
			int originalID = leftTerminalReads[i];
			if (originalID == -1) {
				leftIndices[i] = -1;
				continue;
			}

			// Repeated IDs reuse one node, so node ids stay dense from 0. Example: reads [4, -1,
			// 4, 7] give node 0 for read 4 and node 1 for read 7, and indices [0, -1, 0, 1].
			Node node = nodeMap.get(originalID);
			if (node == null) {
				node = new Node(originalID, nodes.size());
				nodeMap.put(originalID, node);
				nodes.add(node);
			}

			leftIndices[i] = node.id;
		}
		Node[] leftNodes = nodes.toArray(new Node[0]);
		// Clearing the map and list lets the right side number its own nodes from 0.
		nodeMap.clear();
		nodes.clear();

		//
		// map reads in the right unit to nodes in a bipartite graph
		//
		for (int i = 0; i < rightTerminalReads.length; i++) {
			int originalID = rightTerminalReads[i];
			if (originalID == -1) {
				rightIndices[i] = -1;
				continue;
			}

			Node node = nodeMap.get(originalID);
			if (node == null) {
				node = new Node(originalID, nodes.size());
				nodeMap.put(originalID, node);
				nodes.add(node);
			}

			rightIndices[i] = node.id;
		}
		Node[] rightNodes = nodes.toArray(new Node[0]);
		nodeMap.clear();
		nodes.clear();

		//
		// add weighted edges between left and right nodes
		//
		addEdges(
		        leftTerminalReadValues,
		        leftIndices,
		        rightTerminalReadValues,
		        rightIndices,
		        leftNodes,
		        rightNodes);

		//
		// prune out unreliable edges and keep, for each right node,
		// the left node with the strongest edge
		//
		pruneUnreliableEdges(leftNodes);

		//
		// setup renaming maps
		int leftMaxID = leftUnit.maxID();
		int rightMaxID = rightUnit.maxID();
		// Only the last subunit of the left unit borders the right unit, so its maps resolve
		// matched right reads; unmatched right IDs are numbered from leftMaxID + 1.
		int[][] idMaps = leftUnit.idMaps();
		int numSubunits = idMaps.length;
		int[] idMap = getIDMap(rightNodes,
		        idMaps[numSubunits - 1],
		        rightMaxID,
		        leftMaxID + 1);
		// Matched IDs come from the left map and fresh ones start above leftMaxID, so the merged
		// maximum is the largest of leftMaxID and any value in idMap.
		int maxID = leftMaxID;
		for (int id : idMap) {
			if (maxID < id) {
				maxID = id;
			}
		}
		boolean[] directionMaps[] =leftUnit.directionMaps();
		boolean[] directionMap =
		        getDirectionMap(rightNodes, directionMaps[numSubunits - 1], rightMaxID);

		//
		// return unified unit
		//
		return getHaplotypeUnit(
		        leftUnit,
		        rightUnit,
		        idMap,
		        directionMap,
		        maxID);
	}

	/**
	 * Appends idMap and directionMap as the new last subunit after the left unit's subunits, and
	 * takes the outer boundary (left side of leftUnit, right side of rightUnit) for the result.
	 * Each slot of the arrays returned by leftUnit is set to null once moved, so those arrays
	 * should not be read again.
	 */
	private HaplotypeUnit2 getHaplotypeUnit(
	 HaplotypeUnit2 leftUnit,
	 HaplotypeUnit2 rightUnit,
	 int[] idMap,
	 boolean[] directionMap,
	 int maxID
	        ) {       int[][] leftIDMaps = leftUnit.idMaps();
	        int numSubunits = leftIDMaps.length;
	        int[][] idMaps = new int[numSubunits + 1][];
	        for(int i=0; i<numSubunits; i++) {
	        	idMaps[i] = leftIDMaps[i];
	        	leftIDMaps[i] = null;
	        }
	        idMaps[numSubunits] = idMap;
	        boolean[][] leftDirectionMaps = leftUnit.directionMaps();
	        boolean[][] directionMaps = new boolean[numSubunits + 1][];
	        for(int i=0; i<numSubunits; i++) {
	        	directionMaps[i] = leftDirectionMaps[i];
	        	leftDirectionMaps[i] = null;
	        }
	        directionMaps[numSubunits] = directionMap;
	        return new HaplotypeUnit2(
	                null,
	                idMaps,
	                directionMaps,
	                maxID,
	                leftUnit.leftTerminalReads(),
	                rightUnit.rightTerminalReads(),
	                leftUnit.leftTerminalValues(),
	                rightUnit.rightTerminalValues(),
	                leftUnit.leftBegin(),
	                leftUnit.leftEnd(),
	                rightUnit.rightBegin(),
	                rightUnit.rightEnd());
	}

	/**
	 * Used when the boundaries differ and no reads can be matched. Every entry of the right unit's
	 * first ID map is renumbered consecutively above the left maximum, and its direction map is
	 * kept as is. Example: a left maxID of 7 and a right map of length 3 give IDs 8, 9, 10 and a
	 * new maxID of 10. The right map array is overwritten in place.
	 */
	private HaplotypeUnit2 simpleMerge(
			HaplotypeUnit2 leftUnit,
			HaplotypeUnit2 rightUnit) {
		int maxID = leftUnit.maxID();
		int[][] leftIDMaps = leftUnit.idMaps();
		int numSubunits = leftIDMaps.length;
		int[][] idMaps = new int[numSubunits + 1][];
		for (int i = 0; i < numSubunits; i++) {
			idMaps[i] = leftIDMaps[i];
			leftIDMaps[i] = null;
		}
		// Only subunit 0 of the right unit is used, which is all a unit freshly loaded from a .unt
		// file is expected to have here.
		int[] rightIDMap = rightUnit.idMaps()[0];
		for (int i = 0; i < rightIDMap.length; i++) {
			++maxID;
			rightIDMap[i] = maxID;
		}
		idMaps[numSubunits] = rightIDMap;

		boolean[][] leftDirectionMaps = leftUnit.directionMaps();
		boolean[][] directionMaps = new boolean[numSubunits + 1][];
		for (int i = 0; i < numSubunits; i++) {
			directionMaps[i] = leftDirectionMaps[i];
			leftDirectionMaps[i] = null;
		}
		boolean[] rightDirectionMap = rightUnit.directionMaps()[0];
		directionMaps[numSubunits] = rightDirectionMap;
		return new HaplotypeUnit2(
		        null,
		        idMaps,
		        directionMaps,
		        maxID,
		        leftUnit.leftTerminalReads(),
		        rightUnit.rightTerminalReads(),
		        leftUnit.leftTerminalValues(),
		        rightUnit.rightTerminalValues(),
		        leftUnit.leftBegin(),
		        leftUnit.leftEnd(),
		        rightUnit.rightBegin(),
		        rightUnit.rightEnd());
	}

	/**
	 * Walks the terminal positions in step. Each position where both sides have a read adds its
	 * value pair to the single edge between those two nodes, and the edge is created on first use.
	 * Looping to leftValues.length assumes both value arrays and both index arrays share that
	 * length.
	 */
	private void addEdges(
	        double[] leftValues,
	        int[] leftIndices,
	        double[] rightValues,
	        int[] rightIndices,
	        Node leftNodes[],
	        Node rightNodes[]) {
		for (int i = 0; i < leftValues.length; i++) {
			int li = leftIndices[i];
			int ri = rightIndices[i];
			if (li == -1 || ri == -1) {
				continue;
			}

			double valuePair[] = new double[2];

			valuePair[0] = leftValues[i];
			valuePair[1] = rightValues[i];

			Edge targetEdge = null;
			// Linear search over the left node's edges keeps at most one edge per left/right pair.
			for (Edge edge : leftNodes[li].edges) {
				if (edge.rightNode.id == ri) {
					targetEdge = edge;
					break;
				}
			}

			if (targetEdge == null) {
				targetEdge = new Edge(leftNodes[li], rightNodes[ri]);
				leftNodes[li].edges.add(targetEdge);
			}

			targetEdge.values.add(valuePair);
		}
	}

	/**
	 * Keeps only edges whose score magnitude is at least 10. Each right node retains the left node
	 * with the largest magnitude, and on a tie the edge seen first stays. Edge and value lists are
	 * released as they are visited, so the graph cannot be scored again afterwards.
	 */
	private void pruneUnreliableEdges(Node[] leftNodes) {
		double threshold = 10;
		for (Node leftNode : leftNodes) {
			for (Edge edge : leftNode.edges) {

				double score = score(edge.values);
				if (Math.abs(score) < threshold) {
					continue;
				}

				if (leftNode.nodes == null) {
					leftNode.nodes = new ArrayList<Node>();
				}

				Node rightNode = edge.rightNode;
				if (rightNode.nodes == null) {
					rightNode.nodes = new ArrayList<Node>();
					rightNode.score = score;
					rightNode.nodes.add(leftNode);
					leftNode.nodes.add(rightNode);
				} else if (Math.abs(rightNode.score) < Math.abs(score)) {
					rightNode.score = score;
					rightNode.nodes.clear();
					rightNode.nodes.add(leftNode);
					leftNode.nodes.add(rightNode);
				}

				edge.values.clear();
				edge.values = null;
			}

			leftNode.edges.clear();
			leftNode.edges = null;
		}
	}

	/**
	 * Builds a map over right-unit IDs 0..maxID. Matched IDs take the merged ID of their chosen
	 * left read, and every remaining slot gets the next free ID starting at offset. Example: maxID
	 * 3 and offset 8, with right read 1 matched to a left read whose map entry is 5, give [8, 5,
	 * 9, 10].
	 */
	private int[] getIDMap(
	        Node[] rightNodes,
	        int[] leftIDMap,
	        int maxID,
	        int offset) {
		int[] idMap = new int[maxID + 1];
		for (int i = 0; i < idMap.length; i++) {
			idMap[i] = -1;
		}

		for (Node rightNode : rightNodes) {
			if (rightNode.nodes == null) {
				continue;
			}
			Node leftNode = rightNode.nodes.get(0);
			idMap[rightNode.originalID] = leftIDMap[leftNode.originalID];
		}

		int id = offset;
		for (int i = 0; i < idMap.length; i++) {
			if (idMap[i] == -1) {
				idMap[i] = id++;
			}
		}

		return idMap;
	}

	/**
	 * Right IDs default to true. A matched ID inherits its left partner's direction when the edge
	 * score is positive, and the opposite direction when it is negative. Pruning keeps only scores
	 * of magnitude 10 or more, so the > 5 test just separates the sign.
	 */
	private boolean[] getDirectionMap(Node[] rightNodes,
	        boolean[] leftDirectionMap,
	        int rightMaxID) {
		boolean[] directionMap = new boolean[rightMaxID + 1];
		for (int i = 0; i < directionMap.length; i++) {
			directionMap[i] = true;
		}

		for (Node rightNode : rightNodes) {
			if (rightNode.nodes == null) {
				continue;
			}

			Node leftNode = rightNode.nodes.get(0);

			boolean leftDirection = leftDirectionMap[leftNode.originalID];
			if (rightNode.score > 5) {
				directionMap[rightNode.originalID] = leftDirection;
			} else {
				directionMap[rightNode.originalID] = !leftDirection;
			}
		}
		return directionMap;
	}

	// positive score: same phase, negative score: opposite phase, 0: ambiguous
	private double score(List<double[]> values) {
		// Each value is bucketed as low (below 0.25), high (above 0.75) or neutral. c00 and c11
		// count agreeing pairs, c01 and c10 count disagreeing ones, and cn counts any pair with a
		// neutral side.
		int c00 = 0;
		int c01 = 0;
		int c10 = 0;
		int c11 = 0;
		int cn  = 0;

		double margin = 0.25;
		for (double[] valuePair : values) {
			if (valuePair[0] < 0.5 - margin) {
				if (valuePair[1] < 0.5 - margin) {
					++c00;
				} else if (valuePair[1] > 0.5 + margin) {
					++c01;
				} else {
					++cn;
				}
			} else if (valuePair[0] > 0.5 + margin) {
				if (valuePair[1] < 0.5 - margin) {
					++c10;
				} else if (valuePair[1] > 0.5 + margin) {
					++c11;
				} else {
					++cn;
				}
			} else {
				++cn;
			}
		}

		int    c     = values.size();
		double alpha = 0.1;
		double score = 0;

		// More than 10% neutral pairs makes the edge ambiguous. Otherwise the majority orientation
		// wins only if the minority count is at most a tenth of the smaller of its two majority
		// classes; the score is then the majority count, negative for opposite phase. Example: 6
		// pairs (0.1, 0.1) plus 6 pairs (0.9, 0.9) score 12, while adding one (0.1, 0.9) pair
		// gives 0 because 0.1 * 6 < 1.
		if (cn > c * alpha) {
			score = 0;
		} else if (c00 + c11 > c01 + c10) {
			int smaller = c00 > c11 ? c11: c00;
			if (alpha * smaller < c01 + c10) {
				score = 0;
			} else {
				score = (c00 + c11);
			}
		} else {
			int smaller = c01 > c10 ? c10: c01;
			if (alpha * smaller < c00 + c11) {
				score = 0;
			} else {
				score = -(c01 + c10);
			}
		}
		return score;
	}

	/**
	 * Folds units unitStart..unitEnd left to right with merge, rewrites every unit's VCF records,
	 * then writes the combined VCF and the merged unit file beside it.
	 */
	public void execute(String sampleName, String inputFilePrefix, String outputVCFFile, int unitStart, int unitEnd) {
	System.err.println("Mering step is starting...");
	 long startTime = System.currentTimeMillis();

	        HaplotypeUnit2 haplotypeUnit =
	                new HaplotypeUnit2(inputFilePrefix + unitStart + ".unt", unitStart);

	        // Each merge appends one subunit, so after the loop the subunits follow the order in
	        // which units were loaded.
	        for(int i=unitStart+1; i<=unitEnd; i++) {
	                HaplotypeUnit2 leftHaplotypeUnit = haplotypeUnit;
	                HaplotypeUnit2 rightHaplotypeUnit =
	                        new HaplotypeUnit2(inputFilePrefix + i + ".unt", i);
	                haplotypeUnit = merge(leftHaplotypeUnit, rightHaplotypeUnit);
	        }
	        if(resourceManager != null) {
	        	resourceManager.updateMemoryUsage();
	        }

	        // Records from all units are buffered in memory in unit order, because the single
	        // header must be written before any of them.
	        List<String> stringList = new ArrayList<String>();
	        for(int i=unitStart; i<=unitEnd; i++) {
	                // Subunit i - 1 holds the maps for unit file i when unitStart is 1, as in the
	                // command-line path.
	                int[] idMap = haplotypeUnit.idMaps()[i-1];
	                boolean[] directionMap = haplotypeUnit.directionMaps()[i-1];

	                try{
	                        BufferedReader bufferedReader =
	                                new BufferedReader(
	                                        new FileReader(inputFilePrefix + i + ".vcf"));
	                        String line;
	                        while((line = bufferedReader.readLine()) != null) {
	                                // Everything up to and including the #CHROM line is dropped;
	                                // the output gets a fresh header from VCFUtil.printHeader.
	                                if(line.matches("^#CHROM.*")) {
	                                        break;
	                                }
	                        }

	                        while((line = bufferedReader.readLine()) != null) {
	                                String[]   entries = line.split("\t");
	                                // Column 8 is the FORMAT field, and columns from 9 on hold
	                                // per-sample values in the same colon-separated order.
	                                String[]   format = entries[8].split(":");
	                                int BL = find("BL", format);
	                                int GT = find("GT", format);
	                                // Records without a BL tag get one with the value -1 for every
	                                // sample, which the block remapping leaves untouched.
	                                if(BL == -1) {
	                                        entries[8] = entries[8] + ":BL";
	                                        for(int j=9; j<entries.length; j++) {
	                                                entries[j] = entries[j] + ":-1";
	                                        }
	                                } else {
	                                        for(int j=9; j<entries.length; j++) {
	                                                String[] individualResults = entries[j].split(":");
	                                                // A block ID of -1 is kept and its genotype is not
	                                                // swapped. Other IDs are replaced by their merged
	                                                // ID, and the genotype's alleles are reversed when
	                                                // the direction map entry is false.
	                                                int blockID = Integer.parseInt(individualResults[BL]);
	                                                if(blockID != -1) {
	                                                        individualResults[BL] = String.valueOf(idMap[blockID]);
	                                                        if(GT != -1 && !directionMap[blockID]) {
	                                                                individualResults[GT] = swap(individualResults[GT]);
	                                                        }
	                                                }
	                                                entries[j] = StringUtil.join(":", individualResults);
	                                        }
	                                }
	                                stringList.add(StringUtil.join("\t", entries));
	                        }
	                        bufferedReader.close();
	                } catch (IOException e) {
	                        System.err.println(e.getMessage());
	                        System.exit(-1);
	                }
	        }

	        try{
	                BufferedWriter bufferedWriter =
	                        new BufferedWriter(
	                                new FileWriter(outputVCFFile));
	                VCFUtil.printHeader(bufferedWriter, sampleName);
	                for(String string: stringList) {
	                        bufferedWriter.write(string);
	                        bufferedWriter.newLine();
	                }
	                bufferedWriter.close();
	                System.err.println("Variant call results are written in " + outputVCFFile);
	        } catch (IOException e) {
	                System.err.println(e.getMessage());
	                System.exit(-1);
	        }

	        // The merged unit is saved beside the VCF with its extension replaced, so out.vcf
	        // gives out.unt.
	        haplotypeUnit.write(FilenameUtils.removeExtension(outputVCFFile) + ".unt");
	        if(resourceManager != null) {
	        	resourceManager.addElapsedTime(System.currentTimeMillis() - startTime);
	        	resourceManager.updateMemoryUsage();
	        }
	}

	/**
	 * Returns the index of the first FORMAT key equal to tag, or -1 if none matches.
	 */
	private int find(String tag, String[] format) {
		for(int i=0; i<format.length; i++) {
			if(format[i].compareTo(tag) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Reverses the two alleles of a genotype and keeps its separator: 0/1 becomes 1/0, and 0|1
	 * becomes 1|0.
	 */
	private String swap(String genotype) {
		if(genotype.matches("[0-9]+/[0-9]+")) {
			String[]     alleles = genotype.split("/");
			return alleles[1] + "/" + alleles[0];
		} else {
			String[]     alleles = genotype.split("\\|");
			return alleles[1] + "|" + alleles[0];
		}
	}
}
