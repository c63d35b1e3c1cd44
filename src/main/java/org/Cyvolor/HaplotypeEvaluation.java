/*
 * Scores estimated phasing from a VCF file against true genotypes from a K file and prints the
 * result. execute parses the options, reads both genotype lists and hands them to switchingScore.
 * switchingScore walks the true genotypes in order and moves a single pointer forward through the
 * estimated ones, matching them by position. Each site is classed as a genotype error, a cut
 * between blocks, a switching error or a correct phasing. It prints these counts and a summary of
 * block sizes, and returns the summed per-site error codes.
 */
package org.Cyvolor;

import org.Console.HapMonster;
import org.Selvador.Genotype;
import org.ElveVan.Functions;
import org.VCFUtils.VCFIO;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class HaplotypeEvaluation 
{
	@Option(name = "-b", aliases = "--block", usage = "Consider block information")
	private boolean useBlock = false;

	@Option(name = "-t", aliases = "--threshold", usage = "Threshold for log likelihood ratio")
	private double threshold = 0.0;

	@Argument(index = 0, metaVar = "VCF", required = true, usage = "VCF file*")
	private String vcfFile;
	
	@Argument(index = 1, metaVar = "K", required = true, usage = "True K file*")
	private String kFile;
	
	/**
	 * Upper bound on block IDs: switchingScore allocates an int array of this length (about 200
	 * MB) and exits once an estimated block ID reaches it.
	 */
	private static final int MAX_BLOCK_SIZE = 50000000;
	
	public static void main(String[] args) 
	{
		new HaplotypeEvaluation().execute(args);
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
			HapMonster.printUsage(System.out, HapMonster.commands[3][0], parser);
			return;
		}
		
		HaplotypeEvaluation haplotypeEvaluation = new HaplotypeEvaluation();
		// switchingScore moves its pointer into this array only forward, so both arrays must be
		// sorted by ascending position.
		Genotype[] estimatedGenotypes = VCFIO.readVCF(vcfFile, threshold, useBlock);
		Genotype[] trueGenotypes = VCFIO.readK(kFile);
		
		System.out.println("# of estiamted genotypes: " + estimatedGenotypes.length);
		System.out.println("# of true genotypes: " + trueGenotypes.length);
		
		int value = haplotypeEvaluation.switchingScore(estimatedGenotypes, trueGenotypes);
		System.out.println("Value: " + value);
	}

	public int switchingScore(Genotype[] estimatedGenotypes, Genotype[] trueGenotypes)
	{
		int[] blockSize = new int[MAX_BLOCK_SIZE];
		int errors = 0;

		int p = 0;
		int previousEstimatedGenotypePointer = -1;
		int previousBlockID = -1;
		int previousGenotypeConcordance = 0;
		int previousPosition = 0;
		
		for(int i = 0; i < blockSize.length; i++) blockSize[i] = 0;

		int numValidGenotypeBridge = 0;
		int numSwitchingErrors = 0;
		int numCuttingPenalty = 0;
		int numGenotypeError = 0;
		int numCorrectPhasing = 0;
		int numEvaluatedRelations = 0;
		
		for(Genotype trueGenotype : trueGenotypes)
		{
			int error = 0;
			
			// Once the estimated genotypes run out, each remaining true genotype counts as one
			// genotype error.
			if(p >= estimatedGenotypes.length)
			{
				error = 1;
				errors += error;
				numGenotypeError ++;
				continue;
			}
			
			int position = trueGenotype.getPosition();

			if(estimatedGenotypes[p].getPosition() < position)
			{
				// Skips estimated sites that lie before the true position; p then points at the
				// first estimated site at or after it.
				while((p < estimatedGenotypes.length) && (position > estimatedGenotypes[p].getPosition()))
				{
					p++;
				}
			}
			
			if(p >= estimatedGenotypes.length)
			{
				// No more variants in estimation
				error = 1;
				numGenotypeError ++;
			}
			else
			if(position == estimatedGenotypes[p].getPosition())
			{
				int blockID = estimatedGenotypes[p].getBlockID();
				try {
					if(MAX_BLOCK_SIZE <= blockID)
						throw new Exception("Block ID " + blockID + " exceeds MAX BLOCK SIZE " + MAX_BLOCK_SIZE);
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(-1);
				}
				
				blockSize[blockID] ++;
				// Gives 1 for the same allele order, -1 for swapped order and 0 for a mismatch.
				// For example, estimated {A,G} against true {A,G} gives 1, and against {G,A} gives
				// -1.
				int genotypeConcordance = genotypeConcordance(estimatedGenotypes[p], trueGenotype);
				if(genotypeConcordance == 0)
				{
					error = 1;
					numGenotypeError ++;
				}
				else
				{
					// The comparison is with the last concordant site; genotype errors in between
					// leave that state alone, so a relation can bridge over them.
					if(previousEstimatedGenotypePointer >= 0)
					{
						// Example: sites at 100 (block 5, concordance 1) and 200 (block 5,
						// concordance -1) give a switching error with error code 2; a third site
						// in block 6 then gives a cut penalty.
						if(previousBlockID != blockID)
						{
							error = 1;
							numCuttingPenalty ++;
						}
						else if(previousGenotypeConcordance != genotypeConcordance)
						{
							System.out.println(previousPosition + "\t" + position + "\t" + (position - previousPosition) + "\tSwitching Error");
							numSwitchingErrors ++;
							error = 2;
						}
						else
							numCorrectPhasing ++;
						
						numValidGenotypeBridge ++;
					}

					previousEstimatedGenotypePointer = p;
					previousBlockID = blockID;
					previousGenotypeConcordance = genotypeConcordance;
					previousPosition = position;
					numEvaluatedRelations ++;
				}
			}
			else
			{
				error = 1;
				numGenotypeError ++;
			}
			
			errors += error;
		}
		
		// This sort serves only the block-size summary; all scoring counts are final by this
		// point.
		Functions.quickSort(blockSize, true);
		System.out.println("Stats: no. cor_pha = " + numCorrectPhasing + ", no. gen err = " + numGenotypeError + ", no. cut pen = " + numCuttingPenalty + ", no. swt err = " + numSwitchingErrors + ", no. valid = " + numValidGenotypeBridge + ", # of relations: " + numEvaluatedRelations);
		System.out.println("Precition: " + (double)numCorrectPhasing / (numCorrectPhasing + numSwitchingErrors));
		// Uses the same weights as the per-site error codes: 1 for a genotype error or a cut, 2
		// for a switch.
		System.out.println("Value: " + (numCorrectPhasing * 0 + numGenotypeError + numCuttingPenalty + numSwitchingErrors * 2));
		
		System.out.println("Block size:");
		double average = 0;
		// Mean of the last ten entries of the sorted block-size array.
		for(int i = 1; i <= 10; i++) average += blockSize[blockSize.length - i];
		average *= 0.1;
		
		double variance = 0;
		// Population variance over those ten entries, dividing by 10 rather than 9.
		for(int i = 1; i <= 10; i++) variance += (blockSize[blockSize.length - i] - average) * (blockSize[blockSize.length - i] - average);
		variance *= 0.1;
		double std = Math.sqrt(variance);
		
		System.out.println(average + "\t" + std);
		
		return errors;
	}

	private int genotypeConcordance(Genotype genotype1, Genotype genotype2)
	{
		byte[][] allele1 = genotype1.getAllele();
		byte[][] allele2 = genotype2.getAllele();
		
		if(alleleConcordance(allele1[0], allele2[0]) && alleleConcordance(allele1[1], allele2[1]))
			return 1;
		
		if(alleleConcordance(allele1[1], allele2[0]) && alleleConcordance(allele1[0], allele2[1]))
			return -1;
		
		return 0;
	}
	
	/**
	 * Alleles match only when they have the same length and equal bytes at every index.
	 */
	private boolean alleleConcordance(byte[] allele1, byte[] allele2)
	{
		if(allele1.length != allele2.length)
			return false;
		
		for(int i = 0; i < allele1.length; i++)
		{
			if(allele1[i] != allele2[i])
				return false;
		}
		
		return true;
	}
}
