/*
 * Calls a diploid genotype at one position by loopy belief propagation over a factor graph in
 * which reads feed haplotypes, haplotype selectors, a zygosity node and a genotype node. The
 * expected call order is: construct, initialize with the pileup and reference base,
 * setHaplotypeSelector to load per-read selection parameters, then beliefPropagation. After that,
 * callGenotype, getZygosity, getMarginalLikelihood and getHaplotypeSelector read the results. All
 * messages live in fields sized once per pileup and overwritten in place on each pass. reset
 * restores the uniform starting messages so the graph can be run again.
 */
package org.BeltaLin.Haplotyper;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

public class HaplotypeCaller {
	/**
	 * Passed to the ReadNode and printed in the diagnostic dump when no haplotype message is
	 * positive.
	 */
	private int position;
	/**
	 * Passed to both the ReadNode and the AlleleFrequencyNode constructors.
	 */
	private int averageDepth;
	private long[] elapsedTimes;
	/****** Node ******/
	private AlleleFrequencyNode alleleFrequencyNode;
	private ReadNode readNode;


	/**** Message and marginal for node arroworks ****/
	// read->haplotype->haplotype selector->zygosity->genotype

	private double[][] messagesFromHaplotypeSelectorToZygosity;
	/**
	 * Index 0 sums the diagonal (homozygous) genotype entries and index 1 the off-diagonal
	 * (heterozygous) ones. Every zygosity pair in this class uses that convention.
	 */
	private double[] messageFromGenotypeToZygosity;
	/**
	 * Unnormalized log values; getZygosity turns them into a heterozygous probability.
	 */
	private double[] logMarginalOfZygosity;

	/**
	 * One row of length 2 per read. Index 0 means the read is drawn from the first allele of the
	 * genotype pair (i, j), and index 1 from the second.
	 */
	private double[][] messagesFromZygosityToHaplotypeSelector;

	private double[][] messagesFromHaplotypeToHaplotypeSelector;

	/**
	 * Filled once at the start of beliefPropagation by the ReadNode and held fixed through all
	 * loop iterations.
	 */
	private double[][] messagesFromReadToHaplotype;

	/**
	 * numAlleleTypes × numAlleleTypes table of read evidence for each ordered allele pair, built
	 * in log space and then normalized.
	 */
	private double[][] messageFromHaplotypesToGenotype;
	/**
	 * Prior genotype frequencies weighted by the zygosity belief from the reads, normalized over
	 * the whole table.
	 */
	private double[][] messageFromPriorAndZygosityToGenotype;

	private double[][] messagesFromGenotypeToHaplotype;

	/**
	 * One value per read, in [0, 1] when it comes from DataController. It stays at 0 after
	 * allocation until setHaplotypeSelector runs.
	 */
	private double[] haplotypeSelectionParameters;
	private double[][] marginalsOfHaplotypeSelectors;
	/**
	 * Holds the selector marginals of the previous beliefPropagation call, so DataController
	 * receives both old and new values.
	 */
	private double[][] marginalsOfHaplotypeSelectorsHat;
	
	/**** Getter & Setter ****/
	public int getPosition(){
		return position;
	}

	public void setElapsedTimes(long[] elapsedTimes) {
		this.elapsedTimes = elapsedTimes;
	}

	public HaplotypeCaller(int position, int averageDepth){
		this.position = position;
		this.averageDepth = averageDepth;
	}

	/**
	 * Sizes every message by the pileup depth (rows) and allele-type count (columns). It must run
	 * before anything touches alleleFrequencyNode, because that node is created here.
	 */
	private void allocateMemory(ExtendedPileup pileupReads){
		// Allocate reusable memory for haplotype caller
		messageFromGenotypeToZygosity = new double[2];

		int numAlleleTypes = pileupReads.numAlleleTypes();
		int depth = pileupReads.depth();

		messagesFromHaplotypeSelectorToZygosity = new double[depth][2];

		messagesFromReadToHaplotype = new double[depth][numAlleleTypes];

		messageFromHaplotypesToGenotype = new double[numAlleleTypes][numAlleleTypes];

		haplotypeSelectionParameters = new double[depth];
		marginalsOfHaplotypeSelectors = new double[depth][2];
		marginalsOfHaplotypeSelectorsHat = new double[depth][2];

		messageFromPriorAndZygosityToGenotype = new double[numAlleleTypes][numAlleleTypes];

		// This memory will be allocated in allele frequency node
		alleleFrequencyNode = new AlleleFrequencyNode(averageDepth);

		// This should not be here
		messagesFromGenotypeToHaplotype = new double[depth][numAlleleTypes];

		logMarginalOfZygosity = new double[2];

	}
	
	/**
	 * findUnreliableReads runs first, so the p-values are already set on the pileup when the
	 * ReadNode and the allele-frequency node are built from it.
	 */
	public void initialize(ExtendedPileup pileupRead, byte reference){
		double readSkipRate = 0.001;
		double wrongInsertionRate = 0.001;
		
		findUnreliableReads(pileupRead, reference);

		// Allocate memory for haplotype caller
		allocateMemory(pileupRead);
		// Construct read Node
		readNode = new ReadNode(pileupRead, position,
				Utils.baseChar2int(reference), readSkipRate, wrongInsertionRate, averageDepth);
		alleleFrequencyNode.initialize(pileupRead, reference);

		/*** Messages between each node ****/
		// Read->Haplotypes->Genotype
		// initialize both to uniform distribution
		int depth = pileupRead.depth();
		// Replaces the array from allocateMemory with a fresh zero-filled one of the same shape.
		marginalsOfHaplotypeSelectors = new double[depth][2];
		for (double[] values : marginalsOfHaplotypeSelectors){
			values[1] = 0.0;
			values[0] = 0.0;
		}

		// Left at zero; messagesFromGenotypeToHaplotypeAndSelector writes it on every loop before
		// it is read.
		messagesFromHaplotypeToHaplotypeSelector = new double[depth][2];

		messagesFromZygosityToHaplotypeSelector = new double[depth][2];
		for (double[] values : messagesFromZygosityToHaplotypeSelector){
			values[1] = 0.5;
			values[0] = 0.5;
		}

		messagesFromHaplotypeSelectorToZygosity = new double[depth][2];
		for (double[] values : messagesFromHaplotypeSelectorToZygosity){
			values[1] = 0.5;
			values[0] = 0.5;
		}


		messageFromGenotypeToZygosity[1] = 0.5;
		messageFromGenotypeToZygosity[0] = 0.5;
	}

	/**
	 * Sets a p-value on each allele of the pileup. Weakly supported non-reference alleles get the
	 * probability from Functions.logBinomialCDF(depth, count, 0.5); all others get 1.0.
	 */
	private void findUnreliableReads(ExtendedPileup pileupData, byte reference){
		int refID = Utils.baseChar2int(reference);

		// Once false it stays false for later alleles. Because logP restarts at 0 for each allele,
		// any allele that is not low-support still ends with exp(0) = 1.0.
		boolean isValid = true;
		// Singleton
		for (int i=0;i<5;++i) {			
			double logP = 0;
			// The reference base always receives p-value 1.0, since minorCount can reach at most 1
			// here.
			if (i == refID){
				int minorCount = 0;
				int d = pileupData.depth();
				int k = pileupData.alleleCount(i);
				if (k > 0){
					double logQ = Functions.logBinomialCDF(d, k, 0.5);
					if (logQ < Math.log(0.5)){
						minorCount++;
					}
				}
				if (minorCount < 2){
					pileupData.setPValue(i, 1.0);
				}
			} else {
				int d = pileupData.depth();
				int k = pileupData.alleleCount(i);
				if (k > 0){
					double logQ = Functions.logBinomialCDF(d, k, 0.5);
					// Low support means under a quarter of the depth, a single read, or under 40%
					// at depth 10 or less. For example, d=20, k=3 is low support (3 < 5), while
					// d=8, k=4 is not (4 ≥ 3.2).
					if (k < (0.25*d) || k == 1 || (k < (0.4*d) && d <= 10)){
						logP += logQ;
						isValid = false;
					} else {
						pileupData.setPValue(i, 1.0);
					}
				}
				double p = Math.exp(logP);				
				if (isValid){
					pileupData.setPValue(i, 1.0);
				} else {
					
					pileupData.setPValue(i, p);
				}
				
			}
		}
		// Alleles beyond the four bases and deletion share one p-value
		double logP = 0.0;
		int d = pileupData.depth();
		int k = 0;
		// Counts for every allele type from index 5 upward are pooled, and the same low-support
		// test is applied to the total.
		for (int i=5;i<pileupData.numAlleleTypes();++i) {
			k += pileupData.alleleCount(i);
		}

		if (k > 0){
			double logQ = Functions.logBinomialCDF(d, k, 0.5);
			if (k<(0.25*d) || k == 1 ||  (k < (0.4*d) && d <= 10)){
				logP += logQ;
			}
		}
		
		double p = Math.exp(logP);

		for (int i=5;i<pileupData.numAlleleTypes();++i) {
			pileupData.setPValue(i, p);
		}
	}

	/**
	 * Under heterozygosity the selector follows the read's parameter h; under homozygosity it is
	 * 0.5 either way. With z=[0.2,0.8] and h=0.9 this gives value0=0.18 and value1=0.82.
	 */
	private void messagesFromZygosityToHaplotypeSelector(ReadNode readNode,
			double[] haplotypeSelectionParameters,
			double[] messageFromGenotypeToZygosity,
			double[][] messageToHaplotypeSelector){
		int depth = readNode.depth();
		double zygosity0 = messageFromGenotypeToZygosity[0];
		double zygosity1 = messageFromGenotypeToZygosity[1];

		for (int d=0;d<depth;++d){
			// Set zygosity belief
			double value0 = 
					zygosity1*(1-haplotypeSelectionParameters[d]) + zygosity0*0.5;
			double value1 = 
					zygosity1* haplotypeSelectionParameters[d]+ zygosity0*0.5;
			messageToHaplotypeSelector[d][0] = value0/(value0+value1);
			messageToHaplotypeSelector[d][1] = value1/(value0+value1);
		}

	}

	/**
	 * The homozygous weight is fixed at 0.5 because, with both selector states equally likely, it
	 * equals 0.5·(m0+m1), and the incoming selector message is normalized to sum to 1.
	 */
	private void messageFromHaplotypeSelectorToZygosity(ReadNode readNode, 
			double[][] messageFromHaplotypesTofHaplotypeSelector,
			double[] haplotypeSelectionParameter,
			double[][] messagesToZygosity){
		int depth = readNode.depth();
		for (int d=0;d<depth;++d){
			double value0 =0.5;
			double value1 = 0.0;
			// Set zygosity belief
			value1 += messageFromHaplotypesTofHaplotypeSelector[d][0]*(1-haplotypeSelectionParameter[d]);
			value1 += messageFromHaplotypesTofHaplotypeSelector[d][1]*haplotypeSelectionParameter[d];
			// Example: m=[0.3,0.7], h=0.9 gives value1=0.66, so the message is ≈[0.431, 0.569].
			messagesToZygosity[d][0] = value0/(value0+value1);
			messagesToZygosity[d][1] = value1/(value0+value1);
		}


	}

	/**
	 * Multiplies the read-derived genotype table by the prior element-wise, then splits the total
	 * mass into its diagonal and off-diagonal parts.
	 */
	private void messageFromGenotypeToZygosity(ReadNode readNode,
			double[][] messageToGenotypeFromPrior,
			double[][] messageToGenotypeFromReads,
			double[] messageToZygosity){
		//Prior, choose same to zygous allele
		double value0 = 0.0;
		double value1 = 0.0;
		int numAlleleTypes = readNode.numAlleleTypes();
		for (int i=0;i<numAlleleTypes;++i){
			for (int j=0;j<numAlleleTypes;++j){
				if (j == i){
					value0 += messageToGenotypeFromReads[i][j]*messageToGenotypeFromPrior[i][j];
				} else {
					value1 += messageToGenotypeFromReads[i][j]*messageToGenotypeFromPrior[i][j];
				}
			}
		}
		messageToZygosity[0] = value0/(value0+value1);
		messageToZygosity[1] = value1/(value0+value1);
	}


	/**
	 * Adds the genotype's log message to the log message of every read's selector. A zero message
	 * turns the sum into negative infinity.
	 */
	private void marginalOfZygosity(double[][] messagesFromHaplotypeSelectorToZygosity,
			double[] messageFromGenotypeToZygosity, 
			double[] logMarginalOfZygosity){
		double logZygosity0 = Math.log(messageFromGenotypeToZygosity[0]);
		double logZygosity1 = Math.log(messageFromGenotypeToZygosity[1]);
		for (double[] messageFromHaplotypeSelectorToZygosity : messagesFromHaplotypeSelectorToZygosity){
			logZygosity0 += Math.log(messageFromHaplotypeSelectorToZygosity[0]);
			logZygosity1 += Math.log(messageFromHaplotypeSelectorToZygosity[1]);
		}
		logMarginalOfZygosity[0] = logZygosity0;
		logMarginalOfZygosity[1] = logZygosity1;
	}

	/**
	 * Leaves messageFromGenotypeToZygosity and haplotypeSelectionParameters untouched. It needs
	 * initialize to have allocated the arrays.
	 */
	public void reset(){
		// initialize both to uniform distribution
		for (double[] values : messagesFromZygosityToHaplotypeSelector){
			values[1] = 0.5;
			values[0] = 0.5;
		}

		for (double[] values : messagesFromHaplotypeSelectorToZygosity){
			values[1] = 0.5;
			values[0] = 0.5;
		}

		for (double[] values : marginalsOfHaplotypeSelectors){
			values[1] = 0.0;
			values[0] = 0.0;
		}
	}

	/**
	 * The zygosity weight comes only from the selector messages, not from the genotype's own
	 * zygosity message. The diagonal of the prior is scaled by the homozygous weight and the
	 * off-diagonal by the heterozygous weight.
	 */
	private void messageFromGenotypeToReads(ReadNode readNode, 
			double[][] messageFromPrior,
			double[][] messageFromZygosity,
			double[][] messageFromGenotypeToReads){
		int numAlleleTypes = readNode.numAlleleTypes();
		double logZygosity0 = 0.0;
		double logZygosity1 = 0.0;
		int depth = readNode.depth();
		for (int d=0; d<depth; ++d){
			logZygosity0 += Math.log(messageFromZygosity[d][0]);
			logZygosity1 += Math.log(messageFromZygosity[d][1]);
		}

		// For example, log1−log0 = 2 gives z0 ≈ 0.119. If the difference is large enough that exp
		// overflows to infinity, z0 becomes 0 and epsilon keeps it positive before renormalizing.
		double zygosity0 = 1.0/(1.0+Math.exp(logZygosity1-logZygosity0)) + epsilon;
		double zygosity1 = 1.0/(1.0+Math.exp(logZygosity0-logZygosity1)) + epsilon;
		double norm = zygosity0+zygosity1;

		zygosity0 /= norm;
		zygosity1 /= norm;

		for (int i=0; i<numAlleleTypes;++i){
			for (int j=0; j<numAlleleTypes;++j){
				if (j == i){
					messageFromGenotypeToReads[i][j] = zygosity0*messageFromPrior[i][j];
				} else {
					messageFromGenotypeToReads[i][j] = zygosity1*messageFromPrior[i][j];
				}
			}
		}

		Matrix.normalize(messageFromGenotypeToReads, numAlleleTypes, numAlleleTypes);
	}

	private double epsilon = 1.0e-8; // for zygosity prior do not become 0/1


	/**
	 * For each read, builds a message over alleles for the haplotype and a two-state message for
	 * the selector. Both come from the product of the two genotype tables, divided by this read's
	 * own pair factor.
	 */
	private void messagesFromGenotypeToHaplotypeAndSelector(ReadNode readNode,
			double[][] messageToGenotypeFromInside,
			double[][] messageToGenotypeFromOutside,
			double[][] messagesFromReadToHaplotype,
			double[][] messagesFromHaplotypeSelector,
			double[][] messagesToHaplotype,
			double[][] messagesToHaplotypeSelector){
		int depth = readNode.depth();
		int numAlleleTypes = readNode.numAlleleTypes();
		for (int d=0;d<depth;++d){
			double selector0 = messagesFromHaplotypeSelector[d][0];
			double selector1 = messagesFromHaplotypeSelector[d][1];
			boolean flag = false;
			double value0 = 0.0;
			double value1 = 0.0;
			for (int i=0; i<numAlleleTypes; ++i){
				double value = 0.0;
				double message0Sum = 0.0;
				double message1Sum = 0.0;
				for (int j=0; j<numAlleleTypes;++j){
					// The denominator has the same form as the per-read factor multiplied into
					// messageFromHaplotypesToGenotype, with allele i in the first slot.
					double message0 = messageToGenotypeFromInside[i][j]*messageToGenotypeFromOutside[i][j]/(selector0*messagesFromReadToHaplotype[d][i]+selector1*messagesFromReadToHaplotype[d][j]);// This should be calculated first
					// Same quantity with allele i in the second slot of the pair, using the
					// transposed table entries.
					double message1 = messageToGenotypeFromInside[j][i]*messageToGenotypeFromOutside[j][i]/(selector0*messagesFromReadToHaplotype[d][j]+selector1*messagesFromReadToHaplotype[d][i]);
					value += selector0*message0;
					value += selector1*message1;
					message0Sum += message0;
					message1Sum += message1;
				}
				messagesToHaplotype[d][i] = value;

				// Weighting the per-allele sums by this read's haplotype likelihoods gives the
				// unnormalized selector evidence for the first and second slot.
				value0 += messagesFromReadToHaplotype[d][i]*message0Sum;
				value1 += messagesFromReadToHaplotype[d][i]*message1Sum;
				// Tracks whether any allele got positive mass. If none did, the normalization
				// below could not be done, so the state is dumped and the JVM exits.
				if (value > 0){
					flag = true;
				}
				// A NaN message prints diagnostics and ends the process with status -1.
				if (Double.isNaN(value)){
					try{
						throw new Exception("Innvalid value: "+value);
					} catch (Exception e){
						e.printStackTrace();
						Matrix.print(messagesToHaplotype[d]);
						System.err.println(selector0);
						System.err.println(selector1);
						System.exit(-1);
					}
				}
			}
			if (!flag){
				try{
					throw new Exception();
				} catch(Exception e){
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
			// Each read's haplotype message is normalized, and the selector message is scaled so
			// its two entries sum to 1.
			Matrix.normalize(messagesToHaplotype[d],numAlleleTypes);
			messagesToHaplotypeSelector[d][0] = value0/(value0+value1);
			messagesToHaplotypeSelector[d][1] = value1/(value0+value1);
		}
	}

	/**
	 * 	Messages from haplotypes to genotype, accumulated in log space over all reads
	 * 	and normalized by sum-exp.
	 * @param readNode	read node
	 * @param messagesFromHaplotype	messages from reads to haplotypes
	 * @param messageFromHaplotypeSelector	messages from haplotype selectors
	 * @param messageToGenotype		messages sent to genotype
	 */
	private void messageFromHaplotypesToGenotype(ReadNode readNode,
			double[][] messagesFromHaplotype,
			double[][] messageFromHaplotypeSelector,
			double[][] messageToGenotype){
		
		int depth = readNode.depth();
		int numAlleleTypes = readNode.numAlleleTypes();
		// Stays equal to numAlleleTypes when every flag is true, so no row or column is copied.
		int missingI = numAlleleTypes;

		boolean[] isMissingAlleles = readNode.isReadHavingAllele();

		// Finds the first allele index whose flag is false.
		for (int i=0; i < numAlleleTypes;++i){
			if (!isMissingAlleles[i]){
				missingI = i;
				break;
			} 
		}

		// Alleles absent from all reads after the first absent one reuse its values
		for (int i=0; i < numAlleleTypes;++i){
			// The ascending loop order matters: row missingI and column missingI are always
			// computed before any later row or column copies them. For example, with flags false
			// at 3 and 5, row 5 copies row 3, and column 5 in every other row copies column 3.
			if (!isMissingAlleles[i] & (i>missingI)){
				for (int j=0; j < numAlleleTypes;++j){
					messageToGenotype[i][j] = messageToGenotype[missingI][j];
				}
			} else {
				for (int j=0; j< numAlleleTypes;++j){
					if (!isMissingAlleles[j] &  (j>missingI)){
						messageToGenotype[i][j] = messageToGenotype[i][missingI];
					} else {
						double value = 0.0;
						for (int d=0;d<depth;++d) {
							// Only the selector's first state s is read, and 1−s stands in for the
							// second. Each read adds log(s·r_i + (1−s)·r_j).
							double s = messageFromHaplotypeSelector[d][0];
							value += Math.log(s*messagesFromHaplotype[d][i]
									+ (1 - s)*messagesFromHaplotype[d][j]);
						}
						messageToGenotype[i][j] = value;
						if (Double.isNaN(value)){
							try {
								throw new Exception("NaN Exception");
							} catch (Exception e){
								e.printStackTrace();
								System.err.println("Message to selector");
								Matrix.print(messageFromHaplotypeSelector);
								System.err.println("Message to haplotypes");
								Matrix.print(messagesFromHaplotype);
								System.exit(-1);
							}
						}
					}
				}
			}
		}
		Matrix.sumExpNormalization(messageToGenotype, numAlleleTypes, numAlleleTypes);
	}


	/**
	 * Each iteration runs six message updates in a fixed order, and each update reads arrays
	 * written earlier in the same pass. With loop = 0, only the final marginal step runs, on the
	 * initial messages.
	 */
	public void beliefPropagation(int loop){
		readNode.messageFromReadToHaplotypes(messagesFromReadToHaplotype);

		for (int i=0;i<loop;i++){
			/************* Haplotype selector Zygosity Loop ****************/
			/* Collect messages from haplotype to genotype */
			messageFromHaplotypesToGenotype(readNode,
					messagesFromReadToHaplotype,
					messagesFromZygosityToHaplotypeSelector,
					messageFromHaplotypesToGenotype);
			/* Collect messages from genotype to Zygosity */
			messageFromGenotypeToZygosity(readNode,
					alleleFrequencyNode.genotypeFrequencies(),
					messageFromHaplotypesToGenotype,
					messageFromGenotypeToZygosity);
			/* Collect messages from Zygosity to Haplotype Selector */
			messagesFromZygosityToHaplotypeSelector(readNode,
					haplotypeSelectionParameters,
					messageFromGenotypeToZygosity,
					messagesFromZygosityToHaplotypeSelector);

			/************* Loop: genotype<-> haplotype<->Error and finally mapping error ****************/
			/* Collect from genotype to reads */
			messageFromGenotypeToReads(readNode,
					alleleFrequencyNode.genotypeFrequencies(),
					messagesFromHaplotypeSelectorToZygosity,
					messageFromPriorAndZygosityToGenotype);
			/* Collect messages from genotype to haplotype and selectors */
			messagesFromGenotypeToHaplotypeAndSelector(readNode,
					messageFromPriorAndZygosityToGenotype,
					messageFromHaplotypesToGenotype,
					messagesFromReadToHaplotype,
					messagesFromZygosityToHaplotypeSelector,
					messagesFromGenotypeToHaplotype,
					messagesFromHaplotypeToHaplotypeSelector);
			
			/* Collect messages from haplotype selector to zygosity */
			messageFromHaplotypeSelectorToZygosity(readNode,
					messagesFromHaplotypeToHaplotypeSelector,
					haplotypeSelectionParameters,
					messagesFromHaplotypeSelectorToZygosity);

		}
		/********** Zygosity *************/
		marginalOfZygosity(messagesFromHaplotypeSelectorToZygosity,
				messageFromGenotypeToZygosity,
				logMarginalOfZygosity);

		// For each read, its own selector message is removed from the zygosity log marginal, and
		// the remainder is turned into a homozygous/heterozygous pair with a logistic function.
		for (int d=0;d<readNode.depth();++d){
			double logZygosity0 = 
					logMarginalOfZygosity[0]
							- Math.log(messagesFromHaplotypeSelectorToZygosity[d][0]);
			double logZygosity1 =
					logMarginalOfZygosity[1]
							- Math.log(messagesFromHaplotypeSelectorToZygosity[d][1]);
			double zygosity0 = 1/(1+Math.exp(logZygosity1-logZygosity0));
			double zygosity1 = 1/(1+Math.exp(logZygosity0-logZygosity1));

			// Calculate the message from zygosity to haplotype selector and marginalise
			double value0 = 
					messagesFromHaplotypeToHaplotypeSelector[d][0]*
					zygosity1*(1-haplotypeSelectionParameters[d]);
			double value1 = 
					messagesFromHaplotypeToHaplotypeSelector[d][1]*
					zygosity1*haplotypeSelectionParameters[d];
			// The previous marginals are saved before they are overwritten, for
			// getHaplotypeSelector.
			marginalsOfHaplotypeSelectorsHat[d][0] = marginalsOfHaplotypeSelectors[d][0];
			marginalsOfHaplotypeSelectorsHat[d][1] = marginalsOfHaplotypeSelectors[d][1];
			
			// The homozygous weight zygosity0 sits only in the denominator, so the two stored
			// entries sum to less than 1. For example, z=[0.5,0.5], h=0.8 and m=[0.4,0.6] give
			// ≈[0.051, 0.308].
			marginalsOfHaplotypeSelectors[d][0] = value0/(value0+value1+zygosity0);
			marginalsOfHaplotypeSelectors[d][1] = value1/(value0+value1+zygosity0); 
		}
		
		// After the loops, the ReadNode receives the final genotype-to-haplotype messages.
		readNode.setMessageToMappingError(messagesFromGenotypeToHaplotype);	
	}

	/**
	 * Probability of the heterozygous state. For example, log values −10 and −12 give 1/(1+e²) ≈
	 * 0.119.
	 */
	public double getZygosity(){
        double logZygosity0 = logMarginalOfZygosity[0];
        double logZygosity1 = logMarginalOfZygosity[1];
        return 1.0/(1.0 + Math.exp(logZygosity0 - logZygosity1));
	}

	/**
	 *	Calculate marginalposterior for 2 allelic types
	 */
	public double getMarginalLikelihood(int allele1, int allele2){
		// Log of the product of the two genotype tables for the ordered pair. It is only
		// meaningful after beliefPropagation has filled both tables.
		return Math.log(messageFromPriorAndZygosityToGenotype[allele1][allele2]) 
				+ Math.log(messageFromHaplotypesToGenotype[allele1][allele2]);
	}

	/**
	 * The last value printed is the heterozygous entry of the genotype-to-zygosity message.
	 */
	public void printReadData(int[] ids){
		boolean simpleMode = true;
		System.err.println("Reads");
		readNode.show(ids, simpleMode);
		printHaplotypeSelection();
		System.err.println("Zygosity");
		System.err.println(messageFromGenotypeToZygosity[1]);
	}
	/**
	 * The printReadData flag only prints a header line.
	 */
	public Genotype callGenotype(boolean printReadData, boolean printHaplotypeSelection, byte reference) {
		
		if (printReadData) {
			System.err.println("Reads");
		} 
		if (printHaplotypeSelection){
			printHaplotypeSelection();
		}

		// Starting from 0 with a strict comparison means ties keep the first pair in row-major
		// order. If no product is positive, the call falls back to the pair (0, 0).
		double maxProb = 0.0;
		int numAlleleTypes = readNode.numAlleleTypes();
		int iHat = 0;
		int jHat = 0;
		for (int i = 0; i < numAlleleTypes; ++i) {
			for (int j = 0; j < numAlleleTypes; ++j) {
				double prob = messageFromPriorAndZygosityToGenotype[i][j]
						* messageFromHaplotypesToGenotype[i][j];
				if (maxProb < prob) {
					maxProb = prob;
					iHat = i;
					jHat = j;
				}
			}
		}

		// Stores both the internal allele indices and the pileup's allele types for those indices.
		Genotype genotype = new Genotype();
		genotype.setAllele(iHat, jHat, 
				readNode.getPileupData().alleleType(iHat),
				readNode.getPileupData().alleleType(jHat)
				);

		return genotype;
	}
	/**
	 * Log marginal likelihood of the homozygous-reference genotype.
	 */
	public double referenceValue(byte reference){
		int referenceAllele = Utils.reference2AlleleType(reference);
		return getMarginalLikelihood(referenceAllele, referenceAllele);
	}

	/**
	 * One line per read: selection parameter, read id, then both selector marginals.
	 */
	private void printHaplotypeSelection(){
		System.err.println("Haplotype selection:");
		for (int i=0;i<readNode.depth();++i){
			System.err.print(i+": "+haplotypeSelectionParameters[i]+", "+readNode.getPileupData().readID(i));
			System.err.println(", "+marginalsOfHaplotypeSelectors[i][0]+", "+marginalsOfHaplotypeSelectors[i][1]);
		}
	}
	/**
	 * Only reads that the ReadNode marks valid are reported, keyed by read id, with current and
	 * previous marginals.
	 */
	public void getHaplotypeSelector(DataController dataController){
		int depth = readNode.depth();
		for (int d=0;d<depth;++d) {
			if (readNode.validity(d)){
				dataController.setHaplotypeSelectionValue(
						marginalsOfHaplotypeSelectors[d],
						marginalsOfHaplotypeSelectorsHat[d],
						readNode.getPileupData().readID(d));
			}
		}
	}

	/**
	 * Returns the field's own array, whose rows are overwritten by the next beliefPropagation or
	 * reset.
	 */
	public double[][] getMarginalsOfHaplotypeSelector(){
		return marginalsOfHaplotypeSelectors;
	}
	/**
	 * Delegates entirely to the ReadNode.
	 */
	public void update(){
		readNode.update();
	}

	/** 
	 * Implement message to haplotype selector 
	 */
	public void setHaplotypeSelector(DataController dataController){
		// Must run after initialize and before beliefPropagation. Invalid reads get 0.5, which
		// makes both selector states equal under heterozygosity. Valid reads take DataController's
		// value for their read id.
		int depth = readNode.depth();
		for (int d=0;d<depth;++d) {
		if (!readNode.validity(d)){
			haplotypeSelectionParameters[d] = 0.5;
		} else {
			haplotypeSelectionParameters[d] = dataController.getHaplotypeSelectionParameter(readNode.getPileupData().readID(d));
		}
		}
	}

	public AlleleFrequencyNode alleleFrequencyNode(){
		return alleleFrequencyNode;
	}
	/**
	 * Prints each row as its own normalized distribution.
	 */
	public void printLog(double[][] values){
		for (double[] valuePair : values){
			printLog(valuePair);
		}
	}
	
	public ReadNode getReadNode() {
		return readNode;
	}

	/**
	 * Treats the values as logs and prints their normalized probabilities. Subtracting the maximum
	 * first keeps exp from overflowing. For example, [0, ln 3] prints 0.25 and 0.75.
	 */
	public void printLog(double[] values){
		double maxValue = Double.NEGATIVE_INFINITY;
		for (double value : values){
			if (maxValue < value) maxValue = value;
		}
		double norm = 0.0;
		for (double value : values){
			norm += Math.exp(value-maxValue);
		}
		for (double value : values){
			System.err.print((Math.exp(value-maxValue)/norm)+" ");
		}
		System.err.println();
	}
}
