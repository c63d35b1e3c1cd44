/*
 * Scores the genotype at one sequenced position by loopy belief propagation. Each read chooses one
 * of the two haplotypes through a per-read selector, a zygosity variable weighs homozygous against
 * heterozygous, and an allele-frequency prior plus log-domain messages from linked positions feed
 * the genotype factor. A caller constructs the object, calls initialize, wires links with
 * setFormerMessage/setNextMessage and the count increments, and loads selector parameters with
 * setHaplotypeSelector. It then hands in neighbour messages with
 * setMessageFromFormerState/NextState, runs beliefPropagation, and reads results through
 * callGenotype, getZygosity or getMarginalLikelihood. Link messages pass between objects as shared
 * array references, and selector marginals go back out to a DataController through
 * getHaplotypeSelector.
 */
package org.BeltaLin.HapMonster4;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

/**
 * <p>Haplotype model with inter-linkages in log domain</p>
 *
 */
public class HaplotypeCallerLog {
	//properties about locus
	private int position;
	/**
	 * Average read depth, handed to both ReadNode and AlleleFrequencyNode when they are built; it
	 * is not otherwise used here.
	 */
	private int averageDepth;
	
	public boolean debugFlag = false;
	
	/**
	 * When true, beliefPropagation zeroes both selector marginals of every read after computing
	 * them, so getHaplotypeSelector then reports zero for both haplotypes.
	 */
	public boolean flip = false;
	
	private long[] elapsedTimes;
	
	/**
	 * Number of former links wired so far. Every loop over former-link arrays uses it as its
	 * bound, so slots 0 to formerCount-1 must all be filled by setFormerMessage and
	 * setMessageFromFormerState before beliefPropagation, and it must not exceed numInterLink.
	 */
	private int formerCount;
	private int nextCount;
	
	public HaplotypeCallerLog[] formerHaplotypeCaller;
	public HaplotypeCallerLog[] nextHaplotypeCaller;
	
	public int[] formerOrder;
	public int[] nextOrder;
	
	public int[] formerID;
	public int[] nextID;

	//node
	private AlleleFrequencyNode alleleFrequencyNode;
	private ReadNode readNode;

	//message
	private double[][] messagesFromHaplotypeSelectorToZygosity;
	/**
	 * Normalized message to zygosity: index 0 is the summed weight of homozygous genotypes
	 * (diagonal cells, i == j) and index 1 that of heterozygous ones.
	 */
	private double[] messageFromGenotypeToZygosity;
	/**
	 * Unnormalized log marginal of zygosity with the same index meaning; getZygosity turns it into
	 * a probability.
	 */
	private double[] logMarginalOfZygosity;
	private double[][] messagesFromZygosityToHaplotypeSelector;
	private double[][] messagesFromAllelesToHaplotypeSelector;
	/**
	 * Per read and per allele type, the read's evidence for each allele; the ReadNode refills it
	 * once per beliefPropagation call, before the inner loop.
	 */
	private double[][] messagesFromReadToAlleles;
	/**
	 * Genotype matrix built from all reads' allele messages, indexed [first haplotype
	 * allele][second]; later code takes Math.log of it, so it is held on the linear scale.
	 */
	private double[][] messageFromHaplotypesToGenotype;
	/**
	 * Genotype matrix combining the allele-frequency prior, the link messages and the zygosity
	 * weight, normalized by Matrix.normalize; same indexing as the matrix above.
	 */
	private double[][] messageFromPriorAndZygosityToGenotype;
	private double[][] messagesFromGenotypeToAlleles;

	//parameter
	private double[] haplotypeSelectionParameters;
	/**
	 * Selector marginals per read: [0] and [1] hold the heterozygous mass with the read on the
	 * first or second haplotype, and the remainder up to one is the homozygous mass; the Hat copy
	 * keeps the values from before the latest beliefPropagation.
	 */
	private double[][] marginalsOfHaplotypeSelectors;
	private double[][] marginalsOfHaplotypeSelectorsHat;
	
	/**
	 * Link messages in log domain, each [2][numAlleleTypes], with row 0 for the first haplotype
	 * and row 1 for the second. The intermediate arrays are the neighbours' raw messages,
	 * messageFrom* are those mapped through the inter table onto this position's alleles, and
	 * messageTo* are what this object writes for the neighbours.
	 */
	private double[][][] intermediateMessageFromFormerState;
	private double[][][] messageFromFormerState;
	private double[][][] messageToFormerState;
	
	private double[][][] messageFromNextState;
	private double[][][] intermediateMessageFromNextState;
	private double[][][] messageToNextState;
	
	/**
	 * Log-domain link tables per link slot, indexed [neighbour allele][this allele]; null marks a
	 * slot that has not been wired.
	 */
	private double[][][] formerInterTable;
	private double[][][] nextInterTable;
	
	public int getPosition() {
		return(position);
	}
	
	public void setElapsedTimes(long[] elapsedTimes) {
		this.elapsedTimes = elapsedTimes;
	}
	
	/**
	 * numInterLink fixes how many link slots allocateMemory creates in each direction, so it has
	 * to be set here before initialize runs.
	 */
	public HaplotypeCallerLog(int position,int averageDepth, int numInterLink) {
		this.position = position;
    this.averageDepth = averageDepth;
		
		this.numInterLink = numInterLink;
		
		formerCount = 0;
		nextCount = 0;
	}
	
	/**
	 * Sizes every per-read array by pileup depth and every genotype matrix by the allele-type
	 * count; it also creates the AlleleFrequencyNode, which initialize uses right after this call.
	 */
	private void allocateMemory(ExtendedPileup pileupReads) {
		//memory for messages
		messageFromGenotypeToZygosity = new double[2];
		int numAlleleTypes = pileupReads.numAlleleTypes();
		int depth = pileupReads.depth();
		messagesFromHaplotypeSelectorToZygosity = new double[depth][2];
		messagesFromReadToAlleles = new double[depth][numAlleleTypes];
		messageFromHaplotypesToGenotype = new double[numAlleleTypes][numAlleleTypes];
		haplotypeSelectionParameters = new double[depth];
		marginalsOfHaplotypeSelectors = new double[depth][2];
		marginalsOfHaplotypeSelectorsHat = new double[depth][2];
		messageFromPriorAndZygosityToGenotype = new double[numAlleleTypes][numAlleleTypes];
		alleleFrequencyNode = new AlleleFrequencyNode(averageDepth);
		messagesFromGenotypeToAlleles = new double[depth][numAlleleTypes];
		
		logMarginalOfZygosity = new double[2];
		
		//memory for message passing from other nodes
		formerHaplotypeCaller = new HaplotypeCallerLog[numInterLink];
		nextHaplotypeCaller = new HaplotypeCallerLog[numInterLink];
		formerOrder = new int[numInterLink];
		nextOrder = new int[numInterLink];
		formerID = new int[numInterLink];
		nextID = new int[numInterLink];
		for(int i = 0; i < numInterLink; i++) {
			formerHaplotypeCaller[i] = null;
			nextHaplotypeCaller[i] = null;
		}
	}
	
	/**
	 * Scratch buffers shared by all instances for log-sum-exp; arrayForSum holds one entry per
	 * allele type, so a position must not have more than 100 allele types.
	 */
	private static double[] arrayForSum = new double[100];
	private static double[][] matrixForSum = new double[100][100];
	
	private int numInterLink;
	
	/**
	 * Reserve memory and initialize data
	 * @param pileupRead Sequence data for read piles
	 * @param reference Reference base at the position of read pileups
	 */
	public void initialize(ExtendedPileup pileupRead, byte reference) {
		double readSkipRate = 1.0e-3;
		double wrongInsertionRate = 1.0e-3;
		
		// Runs first so the pileup carries its p-values before the ReadNode is built from it;
		// allocateMemory must come next because it creates the AlleleFrequencyNode initialized
		// below.
		findUnreliableReads(pileupRead, reference);
	
		//initialize nodes
		allocateMemory(pileupRead);
		readNode = new ReadNode(pileupRead, position,Utils.baseChar2int(reference), readSkipRate, wrongInsertionRate, averageDepth);
		alleleFrequencyNode.initialize(pileupRead, reference, 1.35);
		
		int depth = pileupRead.depth();
		
		//initialize messagess
		marginalsOfHaplotypeSelectors = new double[depth][2];
		for(double[] valuePair:marginalsOfHaplotypeSelectors) {
			valuePair[1] = 0.0;
			valuePair[0] = 0.0;
		}
		
		messagesFromAllelesToHaplotypeSelector = new double[depth][2];
		messagesFromZygosityToHaplotypeSelector = new double[depth][2];		
		// Selector and zygosity messages start uniform at 0.5 each; reset restores the same
		// values.
		for(double[] valuePair:messagesFromZygosityToHaplotypeSelector) {
			valuePair[1] = 0.5;
			valuePair[0] = 0.5;
		}
		
		messagesFromHaplotypeSelectorToZygosity = new double[depth][2];
		for(double[] valuePair:messagesFromHaplotypeSelectorToZygosity) {
			valuePair[1] = 0.5;
			valuePair[0] = 0.5;
		}
		messageFromGenotypeToZygosity[1] = messageFromGenotypeToZygosity[0] = 0.5;
		
		// Link slots start empty; setFormerMessage/setNextMessage fill the tables and outgoing
		// arrays per link order, and setMessageFromFormerState/NextState fill the intermediate
		// ones.
		messageFromFormerState = new double[numInterLink][][];
		intermediateMessageFromFormerState = new double[numInterLink][][];
		
		messageFromNextState = new double[numInterLink][][];
		intermediateMessageFromNextState = new double[numInterLink][][];
		
		messageToFormerState = new double[numInterLink][][];
		messageToNextState = new double[numInterLink][][];
		
		formerInterTable = new double[numInterLink][][];
		nextInterTable = new double[numInterLink][][];
		
		for(int i = 0; i < numInterLink; i++) {
			formerInterTable[i] = null;
			nextInterTable[i] = null;
		}
	}
	
	public void incrementFormerCount() {
		formerCount++;
	}
	
	public void incrementNextCount() {
		nextCount++;
	}
	
	public int getFormerCount() {
		return(formerCount);
	}
	
	public int getNextCount() {
		return(nextCount);
	}
	
	/**
	 * Wires former link slot order. It stores the slot's log table and allocates the outgoing and
	 * incoming messages at log 0, a factor of 1 for every allele. The returned array is the same
	 * object that updateMessageToFormerState later rewrites, so the caller can hand it to the
	 * neighbour as a live reference. It reads readNode, so initialize must have run first.
	 */
	public double[][] setFormerMessage(double[][] interTable,int order) {
		formerInterTable[order] = interTable;
		
		int numAlleleTypes = readNode.numAlleleTypes();
		messageToFormerState[order] = new double[2][numAlleleTypes];
		
		messageFromFormerState[order] = new double[2][numAlleleTypes];
		
		for(int i = 0; i < numAlleleTypes; i++) {
			messageToFormerState[order][0][i] = 0.0;
			messageToFormerState[order][1][i] = 0.0;
		}
		
		return(messageToFormerState[order]);
	}
	
	/**
	 * Mirror of setFormerMessage for next links, with updateMessageToNextState rewriting the
	 * returned array.
	 */
	public double[][] setNextMessage(double[][] interTable,int order) {
		nextInterTable[order] = interTable;
		
		int numAlleleTypes = readNode.numAlleleTypes();
		messageToNextState[order] = new double[2][numAlleleTypes];
		
		messageFromNextState[order] = new double[2][numAlleleTypes];
				
		for(int i = 0; i < numAlleleTypes; i++) {
			messageToNextState[order][0][i] = 0.0;
			messageToNextState[order][1][i] = 0.0;
		}
		
		return(messageToNextState[order]);
	}
	
	/**
	 * Stores only the reference; the mapping through the inter table happens at the start of
	 * beliefPropagation, so later writes to this array are picked up on the next call.
	 */
	public void setMessageFromFormerState(double[][] messageFromFormerState, int order) {
		intermediateMessageFromFormerState[order] = messageFromFormerState;
	}
	
	public void setMessageFromNextState(double[][] messageFromNextState,int order) {
		intermediateMessageFromNextState[order] = messageFromNextState;
	}
	
	/**
	 * For next link order, builds the log message by summing out the other haplotype from the
	 * genotype log score. That score is the log of both genotype matrices plus every former-link
	 * message and every next-link message except the one from this same link, so the neighbour
	 * does not get its own message echoed back. Row 0 sums over the second allele j for each first
	 * allele i, and row 1 sums over i for each j.
	 */
	public void updateMessageToNextState(int order) {
		int numAlleleTypes = readNode.numAlleleTypes();
		
		for(int i = 0; i < numAlleleTypes; i++) {
			for(int j = 0; j < numAlleleTypes; j++) {
				double value = 0.0;
				value+=Math.log(messageFromHaplotypesToGenotype[i][j]);
				value+=Math.log(messageFromPriorAndZygosityToGenotype[i][j]);
				
				for(int k = 0; k < formerCount; k++) {
					value+=messageFromFormerState[k][0][i];
					value+=messageFromFormerState[k][1][j];
				}
				
				for(int k = 0; k < nextCount; k++) {
					if(k == order) {
						continue;
					}
					
					value+=messageFromNextState[k][0][i];
					value+=messageFromNextState[k][1][j];
				}
				
				arrayForSum[j]=value;
			}
			
			// Log-sum-exp over the row gives the log of the summed linear scores for first allele
			// i.
			messageToNextState[order][0][i] = Functions.logSumOfExponentials(arrayForSum, numAlleleTypes);
		}
				
		for(int j = 0; j < numAlleleTypes; j++) {
			for(int i = 0; i < numAlleleTypes; i++) {
				double value = 0.0;
				value+=Math.log(messageFromHaplotypesToGenotype[i][j]);
				value+=Math.log(messageFromPriorAndZygosityToGenotype[i][j]);
				
				for(int k = 0; k < formerCount; k++) {
					value+=messageFromFormerState[k][0][i];
					value+=messageFromFormerState[k][1][j];
				}
				
				for(int k = 0; k < nextCount; k++) {
					if(k == order) {
						continue;
					}
					
					value+=messageFromNextState[k][0][i];
					value+=messageFromNextState[k][1][j];
				}
				
				arrayForSum[i] = value;
			}
			
			messageToNextState[order][1][j] = Functions.logSumOfExponentials(arrayForSum, numAlleleTypes);
		}
	}
	
	/**
	 * Same computation as updateMessageToNextState, except that the excluded message is former
	 * link order and every next-link message is included.
	 */
	public void updateMessageToFormerState(int order) {
		int numAlleleTypes = readNode.numAlleleTypes();
		
		for(int i = 0; i < numAlleleTypes; i++) {
			for(int j = 0; j < numAlleleTypes; j++) {
				double value = 0.0;
				value+=Math.log(messageFromHaplotypesToGenotype[i][j]);
				value+=Math.log(messageFromPriorAndZygosityToGenotype[i][j]);
				
				for(int k = 0; k < formerCount; k++) {
					if(k == order) {
						continue;
					}
					
					value+=messageFromFormerState[k][0][i];
					value+=messageFromFormerState[k][1][j];
				}

				for(int k = 0; k < nextCount; k++) {
					value+=messageFromNextState[k][0][i];
					value+=messageFromNextState[k][1][j];
				}
				 
				arrayForSum[j]=value;
			}
			
			messageToFormerState[order][0][i] = Functions.logSumOfExponentials(arrayForSum, numAlleleTypes);
		}
		
		for(int j = 0; j < numAlleleTypes; j++) {
			for(int i = 0; i < numAlleleTypes; i++) {
				double value = 0.0;
				value+=Math.log(messageFromHaplotypesToGenotype[i][j]);
				value+=Math.log(messageFromPriorAndZygosityToGenotype[i][j]);
				
				for(int k = 0; k < formerCount; k++) {
					if(k == order) {
						continue;
					}
					
					value+=messageFromFormerState[k][0][i];
					value+=messageFromFormerState[k][1][j];
				}
				
				for(int k = 0; k < nextCount; k++) {
					value+=messageFromNextState[k][0][i];
					value+=messageFromNextState[k][1][j];
				}

				arrayForSum[i] = value;
			}
			
			messageToFormerState[order][1][j] = Functions.logSumOfExponentials(arrayForSum, numAlleleTypes);
		}
	}
	
	/**
	 * Maps a neighbour's message onto this position's alleles: message[r][i] = log of the sum over
	 * neighbour alleles j of exp(intermediate[r][j] + interTable[j][i]). For example, two
	 * neighbour alleles at log 0.5 each and a table column of log 0.9 and log 0.1 give log(0.45 +
	 * 0.05) = log 0.5. The neighbour's allele count can differ from this one's and is taken from
	 * the intermediate row length.
	 */
	public void updateMessageFromState(double[][] intermediateMessage, double[][] interTable,double[][] message) {
		int numAlleleTypes = readNode.numAlleleTypes();
		int numFormerAlleleTypes = intermediateMessage[0].length;
		
		for(int i = 0; i < numAlleleTypes; i++) {
			for(int j = 0; j < numFormerAlleleTypes; j++) {
				arrayForSum[j] = intermediateMessage[0][j]+interTable[j][i];
			}			
			message[0][i] = Functions.logSumOfExponentials(arrayForSum, numFormerAlleleTypes);
			
			for(int j = 0; j < numFormerAlleleTypes; j++) {
				arrayForSum[j] = intermediateMessage[1][j]+interTable[j][i];
			}
			message[1][i] = Functions.logSumOfExponentials(arrayForSum, numFormerAlleleTypes);
		}
	}
	
	/**
	 * Identify false reads
	 * @param pileupData Sequencing data for read pileups
	 * @param reference Reference base at the position of read pileups
	 */
	private void findUnreliableReads(ExtendedPileup pileupData,byte reference) {
		// Sets a p-value per allele type on the pileup. An allele with reads is treated as a
		// minority signal when it has under a quarter of the depth, exactly one read, or under 40
		// percent of a depth of at most 10. Such an allele gets exp of Functions.logBinomialCDF(d,
		// k, 0.5), and every other allele gets 1.0.
		int refID = Utils.baseChar2int(reference);
		
		boolean isValid = true;
		// Allele types 0 to 4 are tested one by one; all types from 5 up are pooled further below.
		for(int i = 0; i < 5; i++) {
			double logP = 0.0;
			
			// For the reference allele minorCount can only reach 1, so the test below always
			// passes and the reference always gets p-value 1.0.
			if(i == refID) {
				int minorCount = 0;
				int d = pileupData.depth();
				int k = pileupData.alleleCount(i);
				
				if(k > 0) {
					double logQ = Functions.logBinomialCDF(d, k, 0.5);
					
					if(logQ < Math.log(0.5)) {
						minorCount++;
					}
				}
				if(minorCount < 2) {
					pileupData.setPValue(i, 1.0);
				}
			}
			else {
				int d = pileupData.depth();
				int k = pileupData.alleleCount(i);
				
				if(k > 0) {
					double logQ = Functions.logBinomialCDF(d, k, 0.5);
					// Example: depth 20 with 3 reads of this allele gives 3 < 5, a minority; depth
					// 8 with 3 reads gives 3 < 3.2 with depth at most 10, also a minority.
					if((k < 0.25*d) || (k == 1) || ((k < 0.4*d) && (d <= 10))) {
						logP+=logQ;
						isValid = false;
					}
					else {
						pileupData.setPValue(i, 1.0);
					}
				}
				
				// isValid is not reset inside the loop, but an allele that met no minority test
				// still has logP = 0 and gets exp(0) = 1.0, the same value as the valid branch.
				double p = Math.exp(logP);
				
				if(isValid) {
					pileupData.setPValue(i,1.0);
				}
				else {
					pileupData.setPValue(i, p);
				}
				
			}
		}
		
		// All allele types from index 5 up share one p-value, computed from their combined read
		// count with the same minority rule.
		double logP = 0.0;
		int d = pileupData.depth();
		int k = 0;
		for(int i = 5; i < pileupData.numAlleleTypes(); i++) {
			k+=pileupData.alleleCount(i);
		}
		
		if(k > 0) {
			double logQ = Functions.logBinomialCDF(d, k, 0.5);
			if((k < 0.25*d) || (k == 1) || ((k < 0.4*d) && (d <= 10))) {
				logP+=logQ;
			}
		}
		
		double p = Math.exp(logP);
		
		for(int i = 5; i < pileupData.numAlleleTypes(); i++) {
			pileupData.setPValue(i, p);
		}
	}
	
	//Message propagation functions
	
	private void messagesFromZygosityToHaplotypeSelector(ReadNode readNode, double[] haplotypeSelectionParameters, double[] messageFromGenotypeToZygosity, double[][] messageToHaplotypeSelector) {
		// Per read, a homozygous genotype leaves the haplotype choice at 0.5/0.5 and a
		// heterozygous one splits it as 1 - h and h. Example: zygosity 0.2/0.8 with h = 0.9 gives
		// 0.8·0.1 + 0.1 = 0.18 and 0.72 + 0.1 = 0.82. A read with h = 0.5 always gets 0.5/0.5.
		int depth=readNode.depth();
		double zygosity0 = messageFromGenotypeToZygosity[0];
		double zygosity1 = messageFromGenotypeToZygosity[1];
		
		for(int d = 0; d < depth; d++) {
			double value0 = (zygosity1*(1.0-haplotypeSelectionParameters[d]))+(zygosity0*0.5);
			double value1 = (zygosity1*haplotypeSelectionParameters[d])+(zygosity0*0.5);
			
			messageToHaplotypeSelector[d][0] = value0/(value0+value1);
			messageToHaplotypeSelector[d][1] = value1/(value0+value1);
		}		
	}
	
	/**
	 * Per read, the homozygous likelihood is fixed at 0.5, and the heterozygous likelihood is the
	 * allele-side selector message weighted by 1 - h and h; the pair is then normalized.
	 */
	private void messageFromHaplotypeSelectorToZygosity(ReadNode readNode, double[][] messageFromHaplotypesTofHaplotypeSelector, double[] haplotypeSelectionParameter, double[][] messagesToZygosity) {
		int depth = readNode.depth();
	
		for(int d = 0; d < depth; d++) {
			double value0 = 0.5;
			double value1 = 0.0;
			
			value1+=messageFromHaplotypesTofHaplotypeSelector[d][0]*(1.0-haplotypeSelectionParameter[d]);
			value1+=messageFromHaplotypesTofHaplotypeSelector[d][1]*haplotypeSelectionParameter[d];
			
			messagesToZygosity[d][0] = value0/(value0+value1);
			messagesToZygosity[d][1] = value1/(value0+value1);
		}
	}
	
	/**
	 * Sums exp of the full genotype log score, the two matrices plus all link messages, separately
	 * over diagonal (homozygous) and off-diagonal (heterozygous) cells, then normalizes the two
	 * sums.
	 */
	private void messageFromGenotypeToZygosity(ReadNode readNode, double[][] messageToGenotypeFromPrior, 
							double[][][] messageFromFormerState, double[][][] messageFromNextState, 
							double[][] messageToGenotypeFromReads, double[] messageToZygosity) {
		double value0 = 0.0;
		double value1 = 0.0;
		
		int numAlleleTypes = readNode.numAlleleTypes();
		
		for(int i = 0; i < numAlleleTypes; i++) {
			for(int j = 0; j < numAlleleTypes; j++) {				
				double value = Math.log(messageToGenotypeFromReads[i][j]);
				value+=Math.log(messageToGenotypeFromPrior[i][j]);
				
				for(int k = 0; k < formerCount; k++) {
					value+=messageFromFormerState[k][0][i];
					value+=messageFromFormerState[k][1][j];
				}
				
				for(int k = 0; k < nextCount; k++) {
					value+=messageFromNextState[k][0][i];
					value+=messageFromNextState[k][1][j];
				}
				
				if(j == i) {
					value0+=Math.exp(value);
				}
				else {
					value1+=Math.exp(value);
				}
			}
		}
		
		messageToZygosity[0] = value0/(value0+value1);
		messageToZygosity[1] = value1/(value0+value1);
	}
	
	/**
	 * Log product of the genotype's zygosity message and every read's selector-to-zygosity
	 * message, left unnormalized; beliefPropagation subtracts one read's term from it to get that
	 * read's cavity belief.
	 */
	private void marginalOfZygosity(double[][] messagesFromHaplotypeSelectorToZygosity, double[] messageFromGenotypeToZygosity,double[] logMarginalOfZygosity) {
		double logZygosity0 = Math.log(messageFromGenotypeToZygosity[0]);
		double logZygosity1 = Math.log(messageFromGenotypeToZygosity[1]);
		
		for(double[] messageFromHaplotypeSelectorToZygosity:messagesFromHaplotypeSelectorToZygosity) {
			logZygosity0+=Math.log(messageFromHaplotypeSelectorToZygosity[0]);
			logZygosity1+=Math.log(messageFromHaplotypeSelectorToZygosity[1]);
		}
			
		logMarginalOfZygosity[0] = logZygosity0;
		logMarginalOfZygosity[1] = logZygosity1;
	}
	
	/**
	 * Restores the three selector-related arrays to their initialize values; genotype, link and
	 * genotype-to-zygosity messages are left as they are.
	 */
	public void reset() {
		for(double[] valuePair:messagesFromZygosityToHaplotypeSelector) {
			valuePair[1] = 0.5;
			valuePair[0] = 0.5;
		}
		
		for(double[] valuePair:messagesFromHaplotypeSelectorToZygosity) {
			valuePair[1] = 0.5;
			valuePair[0] = 0.5;
		}
		
		for(double[] valuePair:marginalsOfHaplotypeSelectors) {
			valuePair[1] = 0.0;
			valuePair[0] = 0.0;
		}
	}
	
	/**
	 * Neighbour messages are mapped and read evidence is fetched once. The inner loop then refines
	 * genotype, zygosity and selector messages loop times. Only afterwards are the selector
	 * marginals and outgoing link messages computed, since both depend on the final genotype
	 * matrices.
	 */
	public void beliefPropagation(int loop, int step) {
		if(debugFlag) {
			System.err.println("Step: "+step);
			printReadData(null);
		}

		// Uses the intermediate arrays as they stand at this moment, so the neighbours' messages
		// must already be set for every counted slot.
		for(int i = 0; i < formerCount; i++) {
			updateMessageFromState(intermediateMessageFromFormerState[i], formerInterTable[i],messageFromFormerState[i]);
		}
		
		for(int i = 0; i < nextCount; i++) {
			updateMessageFromState(intermediateMessageFromNextState[i], nextInterTable[i],messageFromNextState[i]);
		}
		
		readNode.messageFromReadToAlleles(messagesFromReadToAlleles);

		for(int i = 0; i < loop; i++) {
			/******************for read node******************/
			messageFromAllelesToGenotype(readNode, messagesFromReadToAlleles, messagesFromZygosityToHaplotypeSelector, messageFromHaplotypesToGenotype);
			messageFromGenotypeToZygosity(readNode, alleleFrequencyNode.genotypeFrequencies(), 
									   messageFromFormerState, messageFromNextState, 
									   messageFromHaplotypesToGenotype, messageFromGenotypeToZygosity);
			messagesFromZygosityToHaplotypeSelector(readNode,haplotypeSelectionParameters, 
									   messageFromGenotypeToZygosity, messagesFromZygosityToHaplotypeSelector);
			messageFromGenotypeToReads(readNode, alleleFrequencyNode.genotypeFrequencies(), 
									   messageFromFormerState, messageFromNextState, messagesFromHaplotypeSelectorToZygosity, 
									   messageFromPriorAndZygosityToGenotype);
			messagesFromGenotypeToAllelesAndSelector(readNode, messageFromPriorAndZygosityToGenotype, messageFromHaplotypesToGenotype, 
												    messagesFromReadToAlleles, 
												    messagesFromZygosityToHaplotypeSelector, messagesFromGenotypeToAlleles, 
												    messagesFromAllelesToHaplotypeSelector);
			messageFromHaplotypeSelectorToZygosity(readNode,messagesFromAllelesToHaplotypeSelector, 
									   haplotypeSelectionParameters,messagesFromHaplotypeSelectorToZygosity); 
		}
		
		marginalOfZygosity(messagesFromHaplotypeSelectorToZygosity, 
			     messageFromGenotypeToZygosity,logMarginalOfZygosity);
		// For each read, the read's own selector message is removed from the zygosity marginal,
		// leaving the belief from everything else, which a logistic function then turns into two
		// probabilities.
		for(int d = 0; d < readNode.depth(); d++) {
			double logZygosity0 = logMarginalOfZygosity[0]-Math.log(messagesFromHaplotypeSelectorToZygosity[d][0]);
			double logZygosity1 = logMarginalOfZygosity[1]-Math.log(messagesFromHaplotypeSelectorToZygosity[d][1]);
			
			double zygosity0 = 1.0/(1.0+Math.exp(logZygosity1-logZygosity0));
			double zygosity1 = 1.0/(1.0+Math.exp(logZygosity0-logZygosity1));
			
			// Three-way split: heterozygous with the read on the first haplotype (value0),
			// heterozygous with it on the second (value1), and homozygous (zygosity0). Dividing by
			// their sum makes the stored [0] and [1] fractions whose remainder is the homozygous
			// share; e.g. 0.1, 0.3 and 0.6 store 0.1 and 0.3.
			double value0 = messagesFromAllelesToHaplotypeSelector[d][0]*zygosity1*(1.0-haplotypeSelectionParameters[d]);
			double value1 = messagesFromAllelesToHaplotypeSelector[d][1]*zygosity1*haplotypeSelectionParameters[d];
			
			//previous marginal of current node
			marginalsOfHaplotypeSelectorsHat[d][0]= marginalsOfHaplotypeSelectors[d][0];
			marginalsOfHaplotypeSelectorsHat[d][1]= marginalsOfHaplotypeSelectors[d][1];
			
			//new marginal of current node
			marginalsOfHaplotypeSelectors[d][0] = value0/(value0+value1+zygosity0);

			marginalsOfHaplotypeSelectors[d][1] = value1/(value0+value1+zygosity0);
			
			
			if(flip) {
				marginalsOfHaplotypeSelectors[d][0] = 0.0;
				marginalsOfHaplotypeSelectors[d][1] = 0.0;
			}
		}
		
		/*
		 * Message to re-mapping error node
		 */
		readNode.setMessageToMappingError(messagesFromGenotypeToAlleles);
		
		//Messages to linked former and next states
		for(int i = 0; i < formerCount; i++) {
			updateMessageToFormerState(i);
		}
		
		for(int i = 0; i < nextCount; i++) {
			updateMessageToNextState(i);
		}
	}

	//Final posterior distribution
	public double getZygosity() {
		// Heterozygous probability exp(l1)/(exp(l0)+exp(l1)) written in logistic form; equal logs
		// give 0.5.
		double logZygosity0 = logMarginalOfZygosity[0];
		double logZygosity1 = logMarginalOfZygosity[1];
		return(1.0/(1.0+Math.exp(logZygosity0-logZygosity1)));
	}

	/**
	 * Unnormalized log score of genotype (allele1, allele2), the same sum used in the link updates
	 * with every link message included; values compare meaningfully only within one position.
	 */
	public double getMarginalLikelihood(int allele1,int allele2) {
		double value = Math.log(messageFromPriorAndZygosityToGenotype[allele1][allele2])+Math.log(messageFromHaplotypesToGenotype[allele1][allele2]);
		
		for(int i = 0; i < formerCount; i++) {
			value += messageFromFormerState[i][0][allele1];
			value += messageFromFormerState[i][1][allele2];
		}
		
		for(int i = 0; i < nextCount; i++) {
			value += messageFromNextState[i][0][allele1];
			value += messageFromNextState[i][1][allele2];
		}
		
		return(value);
	}

	/**
	 * Fraction of allele1 reads with h > 0.5 and fraction of allele2 reads with h ≤ 0.5, returning
	 * the larger one. For example, 3 of 4 allele1 reads and 1 of 5 allele2 reads give max(0.75,
	 * 0.2) = 0.75. An allele with no reads keeps 0.
	 */
	public double distance(int allele1, int allele2) {
		ExtendedPileup pileupData = readNode.getPileup();
		double distance1 = 0.0;
		double distance2 = 0.0;
		
		int depth = readNode.depth();
		for(int d = 0; d < depth; d++) {
			int id = pileupData.alleleID(d);
			
			if(id == allele1) {
				distance1+= (haplotypeSelectionParameters[d] > 0.5)?1.0:0.0;
			}
			
			if(id == allele2) {
				distance2+= (haplotypeSelectionParameters[d] <= 0.5)?1.0:0.0;
			}
		}
		
		int alleleCount1 = pileupData.alleleCount(allele1);
		int alleleCount2 = pileupData.alleleCount(allele2);
	
		
		if(alleleCount1 > 0) {
			distance1 = distance1/alleleCount1;
		}
		
		if(alleleCount2 > 0) {
			distance2 = distance2/alleleCount2;
		}

		return((distance1 > distance2)?distance1:distance2);
	}
	
	// called by beliefPropogation()
	public void printReadData(int[] ids) {
		// count is the number of wired link tables across both directions.
		System.err.println("Reads: "+flip);
		readNode.show(ids,null,haplotypeSelectionParameters,marginalsOfHaplotypeSelectors);
		
		int count = 0;
		for(int i = 0; i < numInterLink; i++) {
			if(formerInterTable[i] != null) {
				count++;
			}
			
			if(nextInterTable[i] != null) {
				count++;
			}
		}
		
		System.err.println(count);
		
		System.err.println("Zygosity");
		System.err.println(messageFromGenotypeToZygosity[1]);
	}
	
	/**
	 * Prints the linear-scale product of both genotype matrices per cell, without link messages.
	 */
	public void debug() {
		int numAlleleTypes = readNode.numAlleleTypes();
		for(int i = 0; i < numAlleleTypes; i++) {
			for(int j = 0; j < numAlleleTypes; j++) {
				double prob = messageFromPriorAndZygosityToGenotype[i][j]*messageFromHaplotypesToGenotype[i][j];
				System.err.print(prob+"\t");
			}
			System.err.println();
		}
	}
	
	//Finds the genotype with the maximum posterior
	public Genotype callGenotype(boolean printReadData, boolean printHaplotypeSelection,byte reference) {
		// The printReadData flag only prints a header line.
		if(printReadData) {
			System.err.println("Reads");
		}
		
		if(printHaplotypeSelection) {
			printHaplotypeSelection();
		}

		// Picks the genotype cell with the largest product of both matrices and exp of all link
		// messages. Because maxProb starts at 0 and the comparison is strict, all-zero products
		// return (0, 0), and ties keep the earliest cell in row-major order.
		double maxProb = 0.0;
		int numAlleleTypes = readNode.numAlleleTypes();
		int iHat = 0;
		int jHat = 0;
		
		for(int i = 0; i < numAlleleTypes; i++) {
			for(int j = 0; j < numAlleleTypes; j++) {
				double prob = messageFromPriorAndZygosityToGenotype[i][j];
				prob*=messageFromHaplotypesToGenotype[i][j];
				
				for(int k = 0; k < formerCount; k++) {
					prob*=Math.exp(messageFromFormerState[k][0][i]);
					prob*=Math.exp(messageFromFormerState[k][1][j]);
				}
				
				for(int k = 0; k < nextCount; k++) {
					prob*=Math.exp(messageFromNextState[k][0][i]);
					prob*=Math.exp(messageFromNextState[k][1][j]);
				}
				
				if(maxProb < prob) {
					maxProb = prob;
					iHat = i;
					jHat = j;
				}
			}
		}
		
		Genotype genotype = new Genotype();
		genotype.setAllele(iHat,jHat,readNode.getPileup().alleleType(iHat),readNode.getPileup().alleleType(jHat));
		
		return(genotype);
	}
	
	/**
	 * Log score of the homozygous reference genotype, taken from getMarginalLikelihood.
	 */
	public double referenceValue(byte reference) {
		int referenceAllele = Utils.reference2AlleleType(reference);
		return(getMarginalLikelihood(referenceAllele, referenceAllele));
	}
	
	/**
	 * One line per read: index, h, read ID and both selector marginals.
	 */
	private void printHaplotypeSelection() {
		System.err.println("Haplotype selection:");
		for(int i = 0; i < readNode.depth(); i++) {
			System.err.print(i+": "+haplotypeSelectionParameters[i]+", "+readNode.getPileup().readID(i));
			System.err.println(", "+marginalsOfHaplotypeSelectors[i][0]+", "+marginalsOfHaplotypeSelectors[i][1]);
		}
	}
	
	//Products of all messages to genotype
	private void messageFromGenotypeToReads(ReadNode readNode, double[][] messageFromPrior, 
							double[][][] messageFromFormerState, double[][][] messageFromNextState, 
							double[][] messageFromZygosity, 
							double[][] messageFromGenotypeToReads) {
		int numAlleleTypes = readNode.numAlleleTypes();
		double logZygosity0 = 0.0;
		double logZygosity1 = 0.0;
		int depth = readNode.depth();
		
		for(int d = 0; d < depth; d++) {
			logZygosity0+=Math.log(messageFromZygosity[d][0]);
			logZygosity1+=Math.log(messageFromZygosity[d][1]);
		}
		
		// epsilon keeps both zygosity weights above zero, so zygosity alone cannot make a genotype
		// cell exactly 0 before the later Math.log. If homozygous evaluates to 1.0, heterozygous
		// becomes 1e-5/1.00002.
		double epsilon = 1.0e-5;
		double zygosity0 = 1.0/(1.0+Math.exp(logZygosity1-logZygosity0))+epsilon;
		double zygosity1 = 1.0/(1.0+Math.exp(logZygosity0-logZygosity1))+epsilon;
		
		double norm = zygosity0+zygosity1;
		zygosity0 = zygosity0/norm;
		zygosity1 = zygosity1/norm;
		
		// Each cell is prior × exp of all link messages, scaled by the homozygous weight on the
		// diagonal and the heterozygous weight elsewhere.
		for(int i = 0; i < numAlleleTypes; i++) {
			for(int j = 0; j < numAlleleTypes; j++) {
				double value = messageFromPrior[i][j];
								
				for(int k = 0; k < formerCount; k++) {
					value*=Math.exp(messageFromFormerState[k][0][i]+messageFromFormerState[k][1][j]);
				}
				
				for(int k = 0; k < nextCount; k++) {
					value*=Math.exp(messageFromNextState[k][0][i]+messageFromNextState[k][1][j]);
				}
				
				if(j == i) {
					messageFromGenotypeToReads[i][j] = zygosity0*value;
				}
				else {
					messageFromGenotypeToReads[i][j] = zygosity1*value;
				}

			}
		}
		Matrix.normalize(messageFromGenotypeToReads,numAlleleTypes,numAlleleTypes);
	}
	
	private void messagesFromGenotypeToAllelesAndSelector(ReadNode readNode, double[][] messageToGenotypeFromInside, 
							double[][] messageToGenotypeFromOutside, 
							double[][] messagesFromReadToHaplotype,double[][] messagesFromHaplotypeSelector, 
							double[][] messagesToHaplotype, double[][] messagesToHaplotypeSelector) {
		// For read d and allele i, message0 is the weight of genotype (i, j) with this read's own
		// factor s0·r[i] + s1·r[j] divided back out, so the read does not see its own evidence.
		// message1 does the same with i as the second haplotype. The allele message mixes the two
		// by the selector weights, and the selector message weights each sum by the read's
		// evidence for i.
		int depth = readNode.depth();
		int numAlleleTypes = readNode.numAlleleTypes();
		
		for(int d = 0; d < depth; d++) {
			double selector0 = messagesFromHaplotypeSelector[d][0];
			double selector1 = messagesFromHaplotypeSelector[d][1];
			
			boolean flag = false;
			
			double value0 = 0.0;
			double value1 = 0.0;
			
			for(int i = 0; i < numAlleleTypes; i++) {
				double value = 0.0;
				
				double message0Sum = 0.0;
				double message1Sum = 0.0;
				
				for(int j = 0; j < numAlleleTypes; j++) {
					double message0 = (messageToGenotypeFromInside[i][j]*messageToGenotypeFromOutside[i][j])/
									  (selector0*messagesFromReadToHaplotype[d][i]+selector1*messagesFromReadToHaplotype[d][j]);
					double message1 = (messageToGenotypeFromInside[j][i]*messageToGenotypeFromOutside[j][i])/
					  				( selector0*messagesFromReadToHaplotype[d][j]+selector1*messagesFromReadToHaplotype[d][i]);
					
					value+=selector0*message0;
					value+=selector1*message1;
					
					message0Sum+=message0;
					message1Sum+=message1;
				}
				
				messagesToHaplotype[d][i] = value;
				
				value0+=messagesFromReadToHaplotype[d][i]*message0Sum;
				value1+=messagesFromReadToHaplotype[d][i]*message1Sum;
				
				// flag records whether any allele got a positive message; if none did, the
				// matrices are printed and the process exits, as it also does on NaN.
				if(value > 0.0) {
					flag = true;
				}
				else if(Double.isNaN(value)) {
					try{
						throw (new Exception("Innvalid value: "+value));	
					}
					catch(Exception e) {
						e.printStackTrace();
						Matrix.print(messagesToHaplotype[d]);
						System.err.println(selector0);
						System.err.println(selector1);
						System.exit(-1);
					}
				}
			}
			
			if(!flag) {
				try {
					throw(new Exception());
				}
				catch(Exception e) {
					e.printStackTrace();
					
					System.err.println("Position: "+position);
					System.err.println("Message to genotype from inside");
					Matrix.print(messageToGenotypeFromInside);
					System.err.println("Message to genotype from outside");					
					Matrix.print(messageToGenotypeFromOutside);
					System.err.println("Message to haplotype from inside");					
					Matrix.print(messagesToHaplotype[d]);
					System.err.println("0: "+selector0+", 1: "+selector1);
					System.exit(-1);
				}
			}
			
			// The allele message is normalized over alleles, and the selector message is
			// normalized to sum to 1.
			Matrix.normalize(messagesToHaplotype[d],numAlleleTypes);
																		
			messagesToHaplotypeSelector[d][0] = value0/(value0+value1);
			messagesToHaplotypeSelector[d][1] = value1/(value0+value1);
		}
	}
	
	/**
	 * Log-likelihood of each genotype (i, j), computed as the sum over reads of log(s·r[i] + (1 -
	 * s)·r[j]), where s is the read's weight on the first haplotype.
	 */
	private void messageFromAllelesToGenotype(ReadNode readNode, double[][] messagesFromAlleles, double[][] messageFromHaplotypeSelector, double[][] messageToGenotype) {
		int depth = readNode.depth();
		int numAlleleTypes = readNode.numAlleleTypes();
		
		// missingI is the first index whose isReadHavingAllele flag is false, or numAlleleTypes if
		// there is none. Any later index with a false flag copies its row or column from missingI
		// instead of recomputing it. The row and column of missingI are filled first because
		// missingI has the lower index.
		int missingI = numAlleleTypes;
		boolean[] isMissingAlleles = readNode.isReadHavingAllele();
		for(int i = 0; i < numAlleleTypes; i++) {
			if(!isMissingAlleles[i]) {
				missingI = i; 
				break;
			}
		}
		
		for(int i = 0; i < numAlleleTypes; i++) {
			if((!isMissingAlleles[i]) & (i > missingI)) {
				for(int j = 0; j < numAlleleTypes; j++) {
					messageToGenotype[i][j] = messageToGenotype[missingI][j];
				}
			}
			else {
				for(int j = 0; j < numAlleleTypes; j++) {
					if((!isMissingAlleles[j]) & (j > missingI)) {
						messageToGenotype[i][j] = messageToGenotype[i][missingI];
					}
					else {
						double value = 0.0;
						
						for(int d = 0; d < depth; d++) {
							double s = messageFromHaplotypeSelector[d][0];
							
							value+=Math.log(s*messagesFromAlleles[d][i]+
										    (1.0-s)*messagesFromAlleles[d][j]);
						}
						
						messageToGenotype[i][j] = value;
						
						if(Double.isNaN(value)) {
							try{
								throw(new Exception("NaN Exception"));
							}
							catch(Exception e) {
								e.printStackTrace();
								System.err.println("Message to selector");
								Matrix.print(messageFromHaplotypeSelector);
								System.err.println("Message to haplotypes");
								Matrix.print(messagesFromAlleles);
								System.exit(-1);
							}
						}
					}
				}
			}
		}
		
		// After this call the matrix is read elsewhere through Math.log and multiplied as weights,
		// so it is used as a linear-scale matrix.
		Matrix.sumExpNormalization(messageToGenotype,numAlleleTypes, numAlleleTypes);
	}

	/**
	 * Set haplotype parameters to outside node objects
	 */
	public void getHaplotypeSelector(DataController dataController) {
		// Pushes the current and previous marginals of each read flagged valid to the
		// DataController under its read ID; invalid reads are skipped.
		int depth = readNode.depth();
		for(int d = 0; d < depth; d++) {
			if(readNode.validity(d)) {
				dataController.setHaplotypeSelectionValue(marginalsOfHaplotypeSelectors[d], marginalsOfHaplotypeSelectorsHat[d],readNode.getPileup().readID(d));
			}
		}
	}
	
	/**
	 * Returns the live array, not a copy.
	 */
	public double[][] getMarginalsOfHaplotypeSelector() {
		return(marginalsOfHaplotypeSelectors);
	}
	
	/**
	 * update nodes for iterative computation
	 */
	public void update() {
		readNode.update();
	}
	
	/**
	 * Invalid reads get h = 0.5, which makes their zygosity-to-selector message 0.5/0.5 whatever
	 * the zygosity.
	 */
	public void setHaplotypeSelector(DataController dataController) {
		int depth = readNode.depth();
		for(int d = 0; d < depth; d++) {
			if(!readNode.validity(d)) {
				haplotypeSelectionParameters[d] = 0.5;
			}
			else {
				haplotypeSelectionParameters[d] = dataController.getHaplotypeSelectionParameter(readNode.getPileup().readID(d));
			}
		}
	}
	
	public AlleleFrequencyNode alleleFrequencyNode() {
		return(alleleFrequencyNode);
	}

	public void printLog(double[][] values) {
		for(double[] valuePair:values) {
			printLog(valuePair);
		}
	}
	
	public ReadNode getReadNode() {
		return(readNode);
	}
	
	/**
	 * Prints a log vector as probabilities; subtracting the maximum before exp keeps it from
	 * overflowing. For example, [0, log 3] prints 0.25 0.75.
	 */
	public void printLog(double[] values) {
		double maxValue = Double.NEGATIVE_INFINITY;
		for(double value:values) {
			if(maxValue < value) {
				maxValue = value;
			}
		}
		
		double norm = 0.0;
		for(double value:values) {
			norm+=Math.exp(value-maxValue);
		}
		
		for(double value:values) {
			System.err.print((Math.exp(value-maxValue)/norm)+" ");
		}
		
		System.err.println();
	}
}
