/*
 * Combines per-unit haplotype results into one VCF file. The first unit is loaded, and each
 * following unit is folded into the running result with merge. Where two units share an identical
 * boundary range, merge links the blocks that share terminal reads and gives both units one joint
 * set of block IDs. merge2 then builds the combined unit. Only after every merge is done are the
 * per-unit VCF files read back: each BL value is rewritten through the accumulated idMaps, and all
 * lines are written under a single header.
 */
package org.Cyvolor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.samtools.util.StringUtil;

import org.Console.HapMonster;
import org.Selvador.HaplotypeUnit;
import org.ElveVan.Functions;
import org.Utils.ResourceManager;
import org.VCFUtils.VCFUtil;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class HaplotypeUnitMerge
{
	@Option(name = "-s", aliases = "--sample-name", required = false, usage = "sample name")
	private String sampleName = "SAMPLE";
	
	@Argument(index = 0, metaVar = "PREFIX", required = true, usage = "Unit file prefix")
	private String unitFilePrefix;
	
	@Argument(index = 1, metaVar = "INT", required = true, usage = "Unit file prefix")
	private int numUnits;
	
	@Argument(index = 2, metaVar = "OUTPUT", required = true, usage = "Output VCF file")
	private String outputVCFFile;

	public static void main(String[] args) 
	{
		new HaplotypeUnitMerge().execute(args);
	}
	
	/**
	 * Optional; when it is null, no memory or time accounting is done.
	 */
	private ResourceManager resourceManager = null;
	
	public void setResourceManager(ResourceManager computationalResource)
	{
		resourceManager = computationalResource;
	}
	
	public void execute(String[] args)
	{
		CmdLineParser parser = new CmdLineParser(this);

		try 
		{
			parser.parseArgument(args);
		} 
		catch (CmdLineException e) 
		{
			System.out.println(e.getMessage());
			HapMonster.printUsage(System.out, HapMonster.commands[2][0], parser);
			return;
		}
		
		// Units are numbered 1 to numUnits. For example, prefix "out_" with 3 units reads
		// out_1.unt to out_3.unt and out_1.vcf to out_3.vcf.
		execute(sampleName, unitFilePrefix, outputVCFFile, 1, numUnits);
	}
	
	public void execute(String sampleName, String inputFilePrefix, String outputVCFFile, int unitStart, int unitEnd)
	{
		System.err.println("Mering step is starting...");
		
		long startTime = System.currentTimeMillis();
		
		HaplotypeUnit haplotypeUnit = new HaplotypeUnit(inputFilePrefix + unitStart + ".unt", unitStart);
		
		for(int i = unitStart + 1; i <= unitEnd; i++)
		{
			HaplotypeUnit leftHaplotypeUnit = haplotypeUnit;
			HaplotypeUnit rightHaplotypeUnit = new HaplotypeUnit(inputFilePrefix + i + ".unt", i);
			haplotypeUnit = merge(leftHaplotypeUnit, rightHaplotypeUnit);
		}
		
		if(resourceManager != null) 
			resourceManager.updateMemoryUsage();
		
		List<String> stringList = new ArrayList<String>();
		
		// The VCF files are read only after all merges, because idMaps holds final IDs only once
		// the last unit has been folded in.
		for(int i = unitStart; i <= unitEnd; i++)
		{
			try
			{
				BufferedReader bufferedReader = new BufferedReader(new FileReader(inputFilePrefix + i + ".vcf"));
				String line;
				
				while ((line = bufferedReader.readLine()) != null) 
				{
					// Skips every header line up to and including the #CHROM column line; all
					// lines after it are treated as records.
					if(line.matches("^#CHROM.*"))
						break;
				}				
				
				while ((line = bufferedReader.readLine()) != null) 
				{
					String[] entries = line.split("\t");
					// Column 8 is FORMAT and columns from 9 onward are samples; the BL key's
					// position in FORMAT gives the field index in each sample.
					String[] format = entries[8].split(":");
					int BL = -1;
					
					for(int j = 0; j < format.length; j++)
					{
						if(format[j].compareTo("BL") == 0)
						{
							BL = j;
							break;
						}
					}
					
					if(BL == -1)
					{
						// A record without BL gets the key added, and every sample gets -1,
						// meaning no block.
						entries[8] += ":BL";

						for(int j = 9; j < entries.length; j++)
							entries[j] += ":-1";
					}
					else
					{
						for(int j = 9; j < entries.length; j++)
						{
							String[] individualResults = entries[j].split(":");
							
							int blockID = Integer.parseInt(individualResults[BL]);
							
							if(blockID != -1)
							{
								// Row i - unitStart matches unit i because merge2 concatenates
								// idMaps in unit order.
								individualResults[BL] = String.valueOf(haplotypeUnit.idMaps()[i - unitStart][blockID]);
							}
							
							entries[j] = StringUtil.join(":", individualResults);
						}
					}

					stringList.add(StringUtil.join("\t", entries));
				}
				
				bufferedReader.close();
			}
			catch(IOException e)
			{
				System.err.println(e.getMessage());
				System.exit(-1);
			}
		}
		
		try 
		{
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(outputVCFFile));
			VCFUtil.printHeader(bufferedWriter, sampleName);
			
			for(String string : stringList)
			{
				bufferedWriter.write(string);
				bufferedWriter.newLine();
			}
			
			bufferedWriter.close();
			System.err.println("Variant call results are written in " + outputVCFFile);
		}
		catch(IOException e)
		{
			System.err.println(e.getMessage());
			System.exit(-1);
		}
		
		if(resourceManager != null) 
		{
			resourceManager.addElapsedTime(System.currentTimeMillis() - startTime);
			resourceManager.updateMemoryUsage();
		}
	}

	/**
	 * merge haplotype unit
	 * @param leftUnit: left haplotype unit
	 * @param rightUnit: right haplotype unit
	 * @return: merged haplotype unit
	 */
	public HaplotypeUnit merge(HaplotypeUnit leftUnit, HaplotypeUnit rightUnit)
	{
		int[] rightTerminalReads = leftUnit.rightTerminalReads();
		int[] tmp = new int[rightTerminalReads.length];
		
		for(int i = 0; i < rightTerminalReads.length; i++) tmp[i] = rightTerminalReads[i];
		
		// The returned index arrays are used as 1-based read positions, hence the i-1 below.
		int[] rightSortedIndex = Functions.quickSort(tmp, true);
		
		int[] leftTerminalReads = rightUnit.leftTerminalReads();
		tmp = new int[leftTerminalReads.length];

		for(int i = 0; i < leftTerminalReads.length; i++) tmp[i] = leftTerminalReads[i];
		
		int[] leftSortedIndex = Functions.quickSort(tmp, true);
		
		// Indices 0..left.numIDs()-1 hold the left unit's IDs, and the right unit's IDs follow
		// them, shifted by left.numIDs(). An entry of -1 means not yet assigned.
		int[] idMapping = new int[leftUnit.numIDs() + rightUnit.numIDs()];
		
		for(int i = 0; i < idMapping.length; i++)
			idMapping[i] = -1;
		
		int[] blockIDs = null;
		
		if((leftUnit.rightBegin() == rightUnit.leftBegin()) && (leftUnit.rightEnd() == rightUnit.leftEnd()))
		{
			// Both terminal arrays are indexed by the same read IDs, so their lengths must agree
			// for a read to be looked up in both.
			if(rightTerminalReads.length != leftTerminalReads.length)
			{
				System.err.println("range: " + leftUnit.rightBegin() + ", " + rightUnit.leftBegin() + ", " + leftUnit.rightEnd() + ", " + rightUnit.leftEnd());
				System.err.println("Error: " + rightTerminalReads.length + ", " + leftTerminalReads.length);
				System.exit(-1);
			}
			
			int count = 0;
			List<Integer> nodeList = new ArrayList<Integer>();
			
			for(int i : rightSortedIndex)
			{
				int j = rightTerminalReads[i-1];
				
				if(j != -1 && idMapping[j] == -1)
				{
					idMapping[j] = count++;
					nodeList.add(j);
				}
			}
			
			int offset = leftUnit.numIDs();
			
			for(int i : leftSortedIndex)
			{
				int j = leftTerminalReads[i-1] + offset;
				
				if(leftTerminalReads[i-1] != -1 && idMapping[j] == -1)
				{
					idMapping[j] = count++;
					nodeList.add(j);
				}
			}
			
			// Nodes are the boundary blocks numbered above. The first loop adds edges from
			// right-unit blocks to left-unit blocks, and the second loop adds the reverse edges.
			List<Integer>[] readGraph = new List[nodeList.size()];
			
			for(int i = 0; i < readGraph.length; i++)
				readGraph[i] = new ArrayList<Integer>();
			
			int readID, leftNode, rightNode, lastNode;
			
			for(int ID : rightSortedIndex)
			{
				readID = ID - 1;
				if(leftTerminalReads[readID] == -1 || rightTerminalReads[readID] == -1) continue; // a read in no block links nothing
				leftNode = idMapping[leftTerminalReads[readID] + offset];
				rightNode = idMapping[rightTerminalReads[readID]];
				lastNode = readGraph[leftNode].size() == 0? -1 : readGraph[leftNode].get(readGraph[leftNode].size() - 1);
				
				// An edge is appended only when it is larger than the last one, so each adjacency
				// list stays strictly increasing and drops repeats.
				if(lastNode < rightNode)
				{
					readGraph[leftNode].add(rightNode);
				}
			}
			
			for(int ID : leftSortedIndex)
			{
				readID = ID - 1;
				if(leftTerminalReads[readID] == -1 || rightTerminalReads[readID] == -1) continue; // a read in no block links nothing
				leftNode = idMapping[leftTerminalReads[readID] + offset];
				rightNode = idMapping[rightTerminalReads[readID]];
				lastNode = readGraph[rightNode].size() == 0? -1 : readGraph[rightNode].get(readGraph[rightNode].size() - 1);
				
				if(lastNode < leftNode)
				{
					readGraph[rightNode].add(leftNode);
				}
			}

			blockIDs = search(readGraph);
			
			count = 0;
			
			for(int i : nodeList)
				idMapping[i] = - blockIDs[count++] - 1; // component IDs start at 1
			
			// blockIDs is reused as a table from component to new ID; -1 marks a component that
			// has not yet been given a number.
			for(int i = 0; i < blockIDs.length; i++)
				blockIDs[i] = -1;
		}
		
		int count = 0;
		
		// New IDs are handed out in order of the combined index. Example: left IDs 0 and 1 with
		// right IDs 0 and 1 (offset 2), where a read links left 1 with right 0. Indices 0,1,2,3
		// then map to 0,1,1,2, and count becomes 3. When the boundaries differ, every entry is
		// still -1, so each ID simply gets its own new number.
		for(int i = 0; i < idMapping.length; i++)
		{
			if(idMapping[i] == -1)
			{
				idMapping[i] = count++;
			}
			else
			{
				int j = -idMapping[i] - 2;
				
				if(blockIDs[j] == -1)
					blockIDs[j] = count++;
				
				idMapping[i] = blockIDs[j];
			}
		}
		
		return merge2(leftUnit, rightUnit, idMapping, count);
	}
	
	/**
	 * merge haplotype unit with ID mapping information
	 * @param leftUnit: left haplotype unit
	 * @param rightUnit: right haplotype unit
	 * @param idRemapper: ID mapping information
	 * @param numIDs: number of mapped ID
	 * @return: merged haplotype unit
	 */
	public HaplotypeUnit merge2(HaplotypeUnit leftUnit, HaplotypeUnit rightUnit, int[] idRemapper, int numIDs)
	{
		// Only the outer edges of the merged unit are kept: the left unit's left terminal reads
		// and the right unit's right terminal reads, both renumbered. The returned arrays are
		// overwritten.
		int[] leftTerminalReads = leftUnit.leftTerminalReads();
		int[] rightTerminalReads = rightUnit.rightTerminalReads();
		
		for(int i = 0; i < leftTerminalReads.length; i++)
		{
			int j = leftTerminalReads[i];
			leftTerminalReads[i] = (j == -1)? -1 : idRemapper[j];
		}
		
		int offset = leftUnit.numIDs();
		
		for(int i = 0; i < rightTerminalReads.length; i++)
		{
			int j = rightTerminalReads[i] + offset;
			rightTerminalReads[i] = (rightTerminalReads[i] == -1)? -1 : idRemapper[j];
		}
		
		int[] unitID = concatenateArray(leftUnit.unitID(), rightUnit.unitID());
		// One row per original unit, left rows first; execute relies on this order when it indexes
		// by unit.
		int[][] newIDMap = new int[unitID.length][];
		
		int count = 0;
		for(int[] idMap : leftUnit.idMaps())
		{
			for(int i = 0; i < idMap.length; i++)
			{
				int j = idRemapper[idMap[i]];
				idMap[i] = j;
			}
			
			newIDMap[count++] = idMap;
		}
		
		for(int[] idMap : rightUnit.idMaps())
		{
			for(int i = 0; i < idMap.length; i++)
			{
				int j = idRemapper[idMap[i] + offset];
				idMap[i] = j;
			}
			
			newIDMap[count++] = idMap;
		}
		
		return new HaplotypeUnit(unitID, newIDMap, numIDs, leftTerminalReads, rightTerminalReads, leftUnit.leftBegin(), leftUnit.leftEnd(), rightUnit.rightBegin(), rightUnit.rightEnd());
	
	}
	
	/**
	 * An iterative depth-first search with a stack of edge iterators. Nodes left at 0 are
	 * unlabeled; each new start gets the next component ID, counting from 1. A node is pushed at
	 * most once, so the stack never holds more than numNodes entries.
	 */
	public int[] search(List<Integer>[] readGraph)
	{
		int numNodes = readGraph.length;
		int[] componentIDs = new int[numNodes];
		
		for(int i = 0; i < numNodes; i++)
			componentIDs[i] = 0;
		
		@SuppressWarnings("unchecked")
		Iterator<Integer>[] edgeStack = new Iterator[numNodes];
		
		int componentID = 1;
		
		for(int i = 0; i < numNodes; i++)
		{
			if(componentIDs[i] == 0)
			{
				int stackPointer = 0;
				edgeStack[stackPointer] = readGraph[i].iterator();
				componentIDs[i] = componentID;
				
				while(stackPointer >= 0)
				{
					if(edgeStack[stackPointer].hasNext())
					{
						int nextNode = edgeStack[stackPointer].next();
						
						// A node that already has a label keeps the first component ID it was
						// given.
						if(componentIDs[nextNode] == 0)
						{
							componentIDs[nextNode] = componentID;
							edgeStack[++stackPointer] = readGraph[nextNode].iterator();
						}
					}
					else
					{
						stackPointer --;
					}
				}
				
				componentID ++;
			}
		}
		
		return componentIDs;
	}

	/**
	 * Copies array1 followed by array2 into a new array of their combined length.
	 */
	public int[] concatenateArray(int[] array1, int[] array2)
	{
		int[] array = new int[array1.length + array2.length];
		
		int i = 0;
		
		for(int k : array1) array[i++] = k;
		for(int k : array2) array[i++] = k;
		
		return array;
	}
}
