/*
 * Calls the genotype at one pileup position by belief propagation over a graph that links each
 * read's allele messages, a two-state haplotype selector per read, an ordered allele-pair genotype
 * and a homozygous/heterozygous zygosity variable. Reads can also be switched into an
 * ignore/direction sub-graph, which is coupled to log marginals that the caller passes in. A
 * caller is built with its position, given data by initialize, optionally has reads activated and
 * selection parameters loaded from a DataController, and then runs beliefPropagation sweeps. All
 * messages live in per-instance arrays indexed [read][state] or [allele][allele]; ReadNode2
 * supplies per-read allele messages and AlleleFrequencyNode the genotype prior. After the sweeps,
 * callGenotype, getZygosity, filter and the distance measures read the genotype messages and
 * selection parameters, and getHaplotypeSelector hands per-read evidence back to the
 * DataController.
 */
package org.BeltaLin.HapMonster3;

import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

public class HaplotypeCaller {
	
	/**
	 * Pileup coordinate this caller handles; it is read back through getPosition, passed to
	 * ReadNode2 and printed in diagnostics.
	 */
	private int position;

	public int getPosition() {
		return position;
	}
	/**
	 * Passed unchanged to AlleleFrequencyNode and ReadNode2 when they are built.
	 */
	private int averageDepth;

	public boolean debugFlag = false;

	public HaplotypeCaller(int position, int averageDepth) {
		this.position = position;
		this.averageDepth = averageDepth;
	}

	/**
	 * Sizes every message array from the pileup's depth (one row per read) and allele-type count
	 * (one row and column per allele). It also builds a fresh AlleleFrequencyNode, so it must run
	 * before alleleFrequencyNode.initialize.
	 */
	private void allocateMemory(ExtendedPileup pileupReads) {
		messageFromGenotypeToZygosity = new double[2];
		
		int numAlleleTypes = pileupReads.numAlleleTypes();
		int depth = pileupReads.depth();
		
		messagesFromHaplotypeSelectorAndIgnoreToZygosity = new double[depth][2];
		
		messagesFromReadToAlleles = new double[depth][numAlleleTypes];
		messageFromHaplotypesToGenotype = new double[numAlleleTypes][numAlleleTypes];		
		
		
		haplotypeSelectionParameters = new double[depth];		
		
		evidencesOfHaplotypeSelectors = new double[depth][2];
		evidencesOfHaplotypeSelectorsHat = new double[depth][2];
		
		messageFromPriorAndZygosityToGenotype = new double[numAlleleTypes][numAlleleTypes];
		
		alleleFrequencyNode = new AlleleFrequencyNode(averageDepth);
		
		messagesFromGenotypeToAlleles = new double[depth][numAlleleTypes];
		
		logMarginalOfZygosity = new double[2];

		// Rows of the ignore and direction arrays start null, and a null row marks a read not yet
		// passed to activateMessageOnDirectionsAndIgnores; several message methods branch on that
		// null.
		logMessagesFromIgnoresToIgnore = new double[depth][];
		
		messagesFromHaplotypeSelectorAndZygosityToIgnore = new double[depth][];
		
		messagesFromIgnoresAndMappingToIgnore = new double[depth][];
		
		messagesFromIgnoreToIgnores = new double[depth][];
		
		messagesFromIgnoreToIgnoresOld = new double[depth][];
		
		messagesFromDirectionsToDirection = new double[depth][];
		
		messagesFromDirectionToDirections = new double[depth][];
		
		messagesFromDirectionToDirectionsOld = new double[depth][];
		
		for (int d = 0; d < depth; ++d){
			logMessagesFromIgnoresToIgnore[d] = null;
			messagesFromIgnoreToIgnores[d] = null; 
			messagesFromIgnoreToIgnoresOld[d] = null;
			messagesFromDirectionsToDirection[d] = null;
			
			messagesFromDirectionToDirections[d] = null;
			messagesFromDirectionToDirectionsOld[d] = null;
			messagesFromHaplotypeSelectorAndZygosityToIgnore[d] = null;
			messagesFromIgnoresAndMappingToIgnore[d] = null;
		}
		
		cache = new double[numAlleleTypes][numAlleleTypes];
	}
	
	/**
	 * Log beliefs of zygosity state 0 (homozygous, i == j) and state 1 (heterozygous), filled by
	 * marginalOfZygosity each sweep and read by getZygosity. They are unnormalized, and only their
	 * difference matters.
	 */
	private double[] logMarginalOfZygosity;

	/**
	 * Writes a p-value per allele type into the pileup: 1 for well-supported alleles and exp of
	 * Functions.logBinomialCDF(d, k, 0.5) for thinly supported ones. A non-reference base with
	 * count k at depth d is flagged when k < 0.25d, k == 1, or k < 0.4d with d <= 10. For example,
	 * d = 10, k = 3 is flagged by the last rule, while d = 20, k = 6 is not, since 6 >= 5 and d >
	 * 10.
	 */
	private void findUnreliableReads(ExtendedPileup pileupData, byte reference){
		int refID = Utils.baseChar2int(reference);
		boolean isValid = true;
		for (int i = 0; i < 5; ++i){
			double logP = 0;
			if (i == refID){
				// minorCount starts at zero and can rise at most once here, so the test below
				// always holds: a reference index in 0 to 4 always gets p-value 1.
				int minorCount = 0;
				int d = pileupData.depth();
				int k = pileupData.alleleCount(i);
				if (k > 0){
					double logQ = Functions.logBinomialCDF(d, k, 0.5);
					if (logQ < Math.log(0.5)){
						++minorCount;
					}
				}
				if (minorCount < 2)
					pileupData.setPValue( i, 1 );
			} else{
				int d = pileupData.depth();
				int k = pileupData.alleleCount(i);
				if (k > 0){
					double logQ = Functions.logBinomialCDF(d, k, 0.5);
					if (k < 0.25 * d || k == 1 || (k < 0.4 * d && d <= 10)){
						logP += logQ;
						isValid = false;
					} else
						pileupData.setPValue( i, 1 );
				}
				// isValid carries across iterations, but each allele's result is the same either
				// way. An unflagged allele keeps logP = 0, so p = exp(0) = 1, and a flagged one
				// gets exp(logQ).
				double p = Math.exp(logP);
				if (isValid)
					pileupData.setPValue( i, 1 );
				else
					pileupData.setPValue( i, p );
			}
		}

		// alleles beyond the five bases are pooled into one count
		double logP = 0;
		int d = pileupData.depth();
		int k = 0;
		// Counts of every allele index from 5 upwards are summed, so all such alleles share one
		// flag test and one p-value. With no such index, the loops below write nothing.
		for (int i = 5; i < pileupData.numAlleleTypes(); ++i){
			k += pileupData.alleleCount(i);
		}
		if (k > 0){
			double logQ = Functions.logBinomialCDF(d, k, 0.5);
			if (k < 0.25 * d || k == 1 || (k < 0.4 * d && d <= 10)){
				logP += logQ;
			}
		}
		double p = Math.exp(logP);
		for (int i = 5; i < pileupData.numAlleleTypes(); ++i){
			pileupData.setPValue( i, p );
		}
	}
	
	/**
	 * Prepares the graph for one pileup. P-values are written into the pileup before ReadNode2 and
	 * the allele-frequency node receive it, and alleleFrequencyNode, created by allocateMemory, is
	 * then initialized with the reference prior. Per-read selector and zygosity messages start at
	 * 0.5 and selector evidence at 0. The two rates are fixed here and only passed to ReadNode2.
	 */
	public void initialize(ExtendedPileup pileupRead, double referencePrior, byte reference){ 
		double readSkipRate = 1e-3;
		double wrongInsertionRate = 1e-3;
		
		findUnreliableReads(pileupRead, reference);

		allocateMemory(pileupRead);

		
		readNode = new ReadNode2(pileupRead, position, Utils.baseChar2int(reference), readSkipRate, wrongInsertionRate, averageDepth);
		
		alleleFrequencyNode.initialize(pileupRead, reference, referencePrior);
		
		int depth = pileupRead.depth();
		evidencesOfHaplotypeSelectors = new double[depth][2];
		for (double values[] : evidencesOfHaplotypeSelectors){
			values[1] = 0;
			values[0] = 0;
		}
		
		messagesFromAllelesToHaplotypeSelector = new double[depth][2];
		
		messagesFromZygosityToHaplotypeSelector = new double[depth][2];
		for (double values[] : messagesFromZygosityToHaplotypeSelector){
			values[1] = 0.5;
			values[0] = 0.5;
		}
		
		messagesFromHaplotypeSelectorAndIgnoreToZygosity = new double[depth][2];
		for (double values[] : messagesFromHaplotypeSelectorAndIgnoreToZygosity){
			values[1] = 0.5;
			values[0] = 0.5;
		}
		
		// Uniform start for the genotype-to-zygosity message, which sweeps with step other than 0
		// read before recomputing it.
		messageFromGenotypeToZygosity[1] = 0.5;
		messageFromGenotypeToZygosity[0] = 0.5;
	}
	
	/**
	 * Lazily gives read d uniform ignore and direction messages (log 0,0 or 0.5,0.5). The null
	 * check makes repeat calls no-ops, and because all eight rows are created together, any
	 * non-null row marks the read active. An active read sends a flat 0.5/0.5 to zygosity, is
	 * skipped by messagesFromZygosityToHaplotypeSelector, and gets its selector message from the
	 * direction and ignore messages instead.
	 */
	public void activateMessageOnDirectionsAndIgnores(int d){
		if (logMessagesFromIgnoresToIgnore[d] == null){
			logMessagesFromIgnoresToIgnore[d] = new double[]{0,0};

			messagesFromIgnoresAndMappingToIgnore[d] = new double[]{0.5,0.5};

			messagesFromIgnoreToIgnores[d] = new double[]{0.5,0.5};

			messagesFromIgnoreToIgnoresOld[d] = new double[]{0.5,0.5};
			
			messagesFromDirectionsToDirection[d] = new double[]{0,0};

			messagesFromDirectionToDirections[d] = new double[]{0.5,0.5};

			messagesFromDirectionToDirectionsOld[d] = new double[]{0.5,0.5};
			
			messagesFromHaplotypeSelectorAndZygosityToIgnore[d] = new double[]{0.5, 0.5};
		}
	}
	
	/**
	 * Stores, in log space, the caller-supplied log marginal of read d's ignore variable with this
	 * caller's own outgoing message divided out, so the read is not fed back its own evidence.
	 * Read d must already be active, or its row is null.
	 */
	public void setMessageFromIgnoresToIgnore(double logMarginalOfIgnore[], int d){
		logMessagesFromIgnoresToIgnore[d][0] = logMarginalOfIgnore[0] - Math.log(messagesFromIgnoreToIgnores[d][0]);
		logMessagesFromIgnoresToIgnore[d][1] = logMarginalOfIgnore[1] - Math.log(messagesFromIgnoreToIgnores[d][1]);
	}
	
	/**
	 * Same cavity step for the direction variable. Here the two log values go through
	 * Functions.logToNorm into messagesFromDirectionsToDirection[d], the linear message that the
	 * selector and ignore updates multiply.
	 */
	public void setMessageFromDirectionsToDirection(double logMarginalOfDirection[], int d){
		double messageToDirection0 = logMarginalOfDirection[0] - Math.log(messagesFromDirectionToDirections[d][0]);
		double messageToDirection1 = logMarginalOfDirection[1] - Math.log(messagesFromDirectionToDirections[d][1]);
		
		Functions.logToNorm(messageToDirection0, messageToDirection1, messagesFromDirectionsToDirection[d]);
	}
	
	/**
	 * Swaps this read's previous ignore message for its current one inside the caller's running
	 * log marginal, then records the current one as previous, so a second call without a new
	 * message changes nothing. Example: old 0.5 and new 0.8 on state 0 add log(0.8) - log(0.5) ≈
	 * 0.47 to logMarginalOfIgnore[0].
	 */
	public void updateMarginalOfIgnore(double logMarginalOfIgnore[], int d){
		logMarginalOfIgnore[0] -= Math.log(messagesFromIgnoreToIgnoresOld[d][0]); //exclude the old message
		logMarginalOfIgnore[1] -= Math.log(messagesFromIgnoreToIgnoresOld[d][1]); //exclude the old message
		
		logMarginalOfIgnore[0] += Math.log(messagesFromIgnoreToIgnores[d][0]);
		logMarginalOfIgnore[1] += Math.log(messagesFromIgnoreToIgnores[d][1]);
		
		messagesFromIgnoreToIgnoresOld[d][0] = messagesFromIgnoreToIgnores[d][0];
		messagesFromIgnoreToIgnoresOld[d][1] = messagesFromIgnoreToIgnores[d][1];
	}

	/**
	 * Same bookkeeping for the direction variable, using the messages written by
	 * messageFromHaplotypeSelectorAndIgnoreToDirection.
	 */
	public void updateMarginalOfDirection(double logMarginalOfDirection[], int d){
		logMarginalOfDirection[0] -= Math.log(messagesFromDirectionToDirectionsOld[d][0]); //exclude the old message
		logMarginalOfDirection[1] -= Math.log(messagesFromDirectionToDirectionsOld[d][1]); //exclude the old message
		
		logMarginalOfDirection[0] += Math.log(messagesFromDirectionToDirections[d][0]);
		logMarginalOfDirection[1] += Math.log(messagesFromDirectionToDirections[d][1]);
		
		messagesFromDirectionToDirectionsOld[d][0] = messagesFromDirectionToDirections[d][0];
		messagesFromDirectionToDirectionsOld[d][1] = messagesFromDirectionToDirections[d][1];
	}
	
	/**
	 * Normalized genotype-to-zygosity message: index 0 sums the diagonal (homozygous) genotype
	 * cells and index 1 the off-diagonal cells.
	 */
	private double[] messageFromGenotypeToZygosity ;
	/**
	 * Per-read message to zygosity, [read][state]; active reads hold a flat 0.5/0.5.
	 */
	private double [] [] messagesFromHaplotypeSelectorAndIgnoreToZygosity ;

	/**
	 * Per-read message into the selector. It is written by the zygosity path for inactive reads
	 * and by the direction/ignore path for active reads, so each read gets exactly one of the two.
	 */
	private double [] [] messagesFromZygosityToHaplotypeSelector;
	/**
	 * Per-read message from the allele side into the selector: state 0 means the read matches the
	 * genotype's first allele i, state 1 its second allele j.
	 */
	private double [] [] messagesFromAllelesToHaplotypeSelector ;

	/**
	 * [read][allele] messages from ReadNode2, refreshed at the start of every sweep.
	 */
	private double [] [] messagesFromReadToAlleles ;
	/**
	 * [read][allele] messages back to ReadNode2 with the read's own factor removed, handed over
	 * through setMessageToMappingError.
	 */
	private double [] [] messagesFromGenotypeToAlleles ; 
	
	/**
	 * Ordered-pair genotype message from all reads: i is the allele reached through selector state
	 * 0, and j through state 1.
	 */
	private double [] [] messageFromHaplotypesToGenotype ; 

	/**
	 * Genotype message from the prior and the reads' zygosity messages. Its product with
	 * messageFromHaplotypesToGenotype is the genotype belief that callGenotype maximizes.
	 */
	private double [] [] messageFromPriorAndZygosityToGenotype;

	/**
	 * Per-read weight θ of selector state 1, set by setHaplotypeSelector (0.5 for reads ReadNode2
	 * marks invalid); it stays zero until that call.
	 */
	private double [] haplotypeSelectionParameters ;

	private ReadNode2 readNode ;
	private AlleleFrequencyNode alleleFrequencyNode;
	
	/**
	 * Per-read selector evidence from the latest sweep; each pair sums to the read's heterozygous
	 * probability excluding itself. The Hat array keeps the previous sweep's values.
	 */
	private double [] [] evidencesOfHaplotypeSelectors;
	private double [] [] evidencesOfHaplotypeSelectorsHat;


	/**
	 * Message into read d's ignore variable: state 0 carries the selector and direction evidence,
	 * state 1 a flat 0.5.
	 */
	private double [] [] messagesFromHaplotypeSelectorAndZygosityToIgnore;
	/**
	 * Linear form of logMessagesFromIgnoresToIgnore, refreshed first in each sweep.
	 */
	private double [] [] messagesFromIgnoresAndMappingToIgnore ;
	private double [] [] logMessagesFromIgnoresToIgnore;
	/**
	 * Current outgoing ignore message, and below it the copy last folded into the caller's
	 * marginal by updateMarginalOfIgnore.
	 */
	private double [] [] messagesFromIgnoreToIgnores;
	private double [] [] messagesFromIgnoreToIgnoresOld;



	/**
	 * Direction-side counterparts of the ignore arrays above: the incoming linear message, the
	 * current outgoing one, and the copy already folded into the caller's marginal.
	 */
	private double [] [] messagesFromDirectionsToDirection;
	private double [] [] messagesFromDirectionToDirections;
	private double [] [] messagesFromDirectionToDirectionsOld;


	/**
	 * Returns selector and zygosity messages to uniform and evidence to zero, and resets
	 * ReadNode2. Activated ignore/direction rows, genotype messages and selection parameters are
	 * left as they are.
	 */
	public void reset(){
		for (double values[] : messagesFromZygosityToHaplotypeSelector){
			values[1] = 0.5;
			values[0] = 0.5;
		}
		for (double values[] : messagesFromHaplotypeSelectorAndIgnoreToZygosity){
			values[1] = 0.5;
			values[0] = 0.5;
		}
		for (double values[] : evidencesOfHaplotypeSelectors){
			values[1] = 0;
			values[0] = 0;
		}
		readNode.reset();
	}
	
	/**
	 * Step number of the running sweep, kept only for the diagnostic dump in
	 * messagesFromGenotypeToAllelesAndSelector.
	 */
	private int step = -1;
	
	/**
	 * Runs one sweep: ignore messages are refreshed first, then ReadNode2's allele messages. Step
	 * 0 goes genotype, zygosity, selector. Later steps first rebuild selector messages from the
	 * previous sweep's zygosity message, then run the same chain and rebuild the selector messages
	 * again. The sweep ends with return messages to genotype, alleles, selector, zygosity, ignore
	 * and direction, then per-read evidence.
	 */
	public void beliefPropagation(int loop, int step){
		this.step = step;
		
		updateMessageFromIgnoresAndMappingToIgnore(logMessagesFromIgnoresToIgnore, messagesFromIgnoresAndMappingToIgnore);
		
		readNode.messageFromReadToAlleles(messagesFromReadToAlleles);
		
		if (step == 0) {
			//Use the genotype frequency evaluated before. 
			messageFromAllelesToGenotype(readNode, messagesFromReadToAlleles, messagesFromZygosityToHaplotypeSelector, messageFromHaplotypesToGenotype);
			messageFromGenotypeToZygosity(readNode, alleleFrequencyNode.genotypeFrequencies(), messageFromHaplotypesToGenotype, messageFromGenotypeToZygosity);
			messagesFromZygosityToHaplotypeSelector(readNode, haplotypeSelectionParameters, messageFromGenotypeToZygosity, messagesFromHaplotypeSelectorAndIgnoreToZygosity, 
					messagesFromIgnoresAndMappingToIgnore, messagesFromZygosityToHaplotypeSelector);
			
			messagesFromDirectionAndIgnoreToHaplotypeSelector(readNode, messagesFromDirectionsToDirection, 
					messagesFromIgnoresAndMappingToIgnore,
					messagesFromZygosityToHaplotypeSelector);
			
		} else {
			messagesFromZygosityToHaplotypeSelector(readNode, haplotypeSelectionParameters, messageFromGenotypeToZygosity, messagesFromHaplotypeSelectorAndIgnoreToZygosity, 
					messagesFromIgnoresAndMappingToIgnore, messagesFromZygosityToHaplotypeSelector);
			
			messagesFromDirectionAndIgnoreToHaplotypeSelector(readNode, messagesFromDirectionsToDirection, 
					messagesFromIgnoresAndMappingToIgnore,
					messagesFromZygosityToHaplotypeSelector);
			
			messageFromAllelesToGenotype(readNode, messagesFromReadToAlleles, messagesFromZygosityToHaplotypeSelector, messageFromHaplotypesToGenotype);
			messageFromGenotypeToZygosity(readNode, alleleFrequencyNode.genotypeFrequencies(), messageFromHaplotypesToGenotype, messageFromGenotypeToZygosity);
			messagesFromZygosityToHaplotypeSelector(readNode, haplotypeSelectionParameters, messageFromGenotypeToZygosity, messagesFromHaplotypeSelectorAndIgnoreToZygosity, 
					messagesFromIgnoresAndMappingToIgnore, messagesFromZygosityToHaplotypeSelector);
			
			messagesFromDirectionAndIgnoreToHaplotypeSelector(readNode, messagesFromDirectionsToDirection, 
					messagesFromIgnoresAndMappingToIgnore,
					messagesFromZygosityToHaplotypeSelector);
			
		}	

		// Uses the per-read zygosity messages from the previous sweep, or the initial 0.5s,
		// because they are recomputed only afterwards.
		messageFromGenotypeToReads(readNode, alleleFrequencyNode.genotypeFrequencies(), messagesFromHaplotypeSelectorAndIgnoreToZygosity, messageFromPriorAndZygosityToGenotype);
		
		// Needs both genotype messages current: their product, divided per read by that read's own
		// factor, gives the messages to alleles and selector.
		messagesFromGenotypeToAllelesAndSelector(readNode, messageFromPriorAndZygosityToGenotype, messageFromHaplotypesToGenotype,
				messagesFromReadToAlleles, messagesFromZygosityToHaplotypeSelector, messagesFromGenotypeToAlleles, messagesFromAllelesToHaplotypeSelector);
		
		messageFromHaplotypeSelectorAndIgnoreToZygosity(readNode, messagesFromAllelesToHaplotypeSelector, haplotypeSelectionParameters, messagesFromIgnoresAndMappingToIgnore,
				messagesFromHaplotypeSelectorAndIgnoreToZygosity);

		messageFromHaplotypeSelectorAndDirectionToIgnore(readNode, messagesFromAllelesToHaplotypeSelector, messagesFromDirectionsToDirection, messagesFromHaplotypeSelectorAndZygosityToIgnore);

		messageFromHaplotypeSelectorAndIgnoreToDirection(readNode, messagesFromAllelesToHaplotypeSelector, messagesFromIgnoresAndMappingToIgnore, messagesFromDirectionToDirections);

		// Sums the log genotype-to-zygosity message and every read's log message; the loop below
		// subtracts each read's own term back out.
		marginalOfZygosity(messagesFromHaplotypeSelectorAndIgnoreToZygosity, messageFromGenotypeToZygosity, logMarginalOfZygosity);

		// Combines each read's heterozygous probability without its own message with the
		// selector's posterior. Example: cavity logs of log 0.4 and log 0.6 give
		// messageToZygosity1 = 1/(1 + 0.4/0.6) = 0.6. With allele messages (0.9, 0.1) and θ = 0.2,
		// value0 = 0.72 and value1 = 0.02, so the evidence is about (0.584, 0.016).
		for (int d = 0; d < readNode.depth(); ++d){
			double logMarginalOfZygosity0 = logMarginalOfZygosity[0] - Math.log(messagesFromHaplotypeSelectorAndIgnoreToZygosity[d][0]);
			double logMarginalOfZygosity1 = logMarginalOfZygosity[1] - Math.log(messagesFromHaplotypeSelectorAndIgnoreToZygosity[d][1]);

			double messageToZygosity1 = 1.0/(1+Math.exp(logMarginalOfZygosity0 - logMarginalOfZygosity1));
			double value0 = messagesFromAllelesToHaplotypeSelector[d][0] * (1.0 - haplotypeSelectionParameters[d]);
			double value1 = messagesFromAllelesToHaplotypeSelector[d][1] * (haplotypeSelectionParameters[d]);

			// save the messages first. 
			evidencesOfHaplotypeSelectorsHat[d][0] = evidencesOfHaplotypeSelectors[d][0];
			evidencesOfHaplotypeSelectorsHat[d][1] = evidencesOfHaplotypeSelectors[d][1];

			// Both branches set the same evidence. Active reads also normalize their ignore
			// message into messagesFromIgnoreToIgnores for the next updateMarginalOfIgnore.
			if (messagesFromIgnoreToIgnores[d] == null){
				evidencesOfHaplotypeSelectors[d][0] = messageToZygosity1 * value0 / (value0+value1);
				evidencesOfHaplotypeSelectors[d][1] = messageToZygosity1 * value1 / (value0+value1);

			} else {
				evidencesOfHaplotypeSelectors[d][0] = messageToZygosity1 * value0 / (value0+value1);
				evidencesOfHaplotypeSelectors[d][1] = messageToZygosity1 * value1 / (value0+value1);

				double messageToIgnore0 = messagesFromHaplotypeSelectorAndZygosityToIgnore[d][0];
				double messageToIgnore1 = messagesFromHaplotypeSelectorAndZygosityToIgnore[d][1];

				messagesFromIgnoreToIgnores[d][0] = messageToIgnore0/(messageToIgnore0 + messageToIgnore1); // Messages from ignores 0.5 and 0.5 ignored
				messagesFromIgnoreToIgnores[d][1] = messageToIgnore1/(messageToIgnore0 + messageToIgnore1);
			}
		}
		
		// Hands the messages to alleles to ReadNode2 last, after all of them were rewritten in
		// this sweep.
		readNode.setMessageToMappingError(messagesFromGenotypeToAlleles);
	}
	
	/**
	 * Probability of the heterozygous state as a logistic of the log-marginal difference; for
	 * example, logs of 0.25 and 0.75 give 1/(1 + 1/3) = 0.75. The flat messages of active reads
	 * add the same constant to both logs and cancel.
	 */
	public double getZygosity(){
		double logMarginalOfZygosity0 = logMarginalOfZygosity[0];
		double logMarginalOfZygosity1 = logMarginalOfZygosity[1];
		
		return 1.0/(1 + Math.exp(logMarginalOfZygosity0 - logMarginalOfZygosity1));
	}
	
	/**
	 * Log of the unnormalized genotype belief for the ordered pair (allele1, allele2). Both
	 * matrices are filled by beliefPropagation, so call this after a sweep.
	 */
	public double getMarginalLikelihood(int allele1, int allele2){
		double value = Math.log(messageFromPriorAndZygosityToGenotype[allele1][allele2]) +
				       Math.log(messageFromHaplotypesToGenotype[allele1][allele2]);
		return value;
	}

	/**
	 * Takes the fraction of allele1 reads with θ above 0.3 and of allele2 reads with θ at most
	 * 0.7. Returns true when the smaller fraction exceeds threshold, or when only the larger does
	 * and that allele's count is below alpha times depth. Example: depth 30 gives alpha 0.25, so
	 * allele1 with 5 reads, fractions 0.8 against 0.1 and threshold 0.5 is filtered since 5 < 7.5;
	 * at depth 8, alpha is 0.01 and it is kept.
	 */
	public boolean filter(int allele1, int allele2, double threshold){
		double distance1 = 0;
		double distance2 = 0;
		
		ExtendedPileup pileupData = readNode.getPileup();
		
		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			int id = pileupData.alleleID(d);
			if (id == allele1)
				distance1 += (haplotypeSelectionParameters[d] > 0.3 ? 1 : 0);
			if (id == allele2)
				distance2 += (haplotypeSelectionParameters[d] <= 0.7 ? 1.0 : 0);
		}
		int alleleCount1 = pileupData.alleleCount(allele1);
		int alleleCount2 = pileupData.alleleCount(allele2);
		
		// A zero count leaves the sum at 0 instead of dividing by zero.
		if (alleleCount1 > 0)
			distance1 /= alleleCount1;
		
		if (alleleCount2 > 0)
			distance2 /= alleleCount2;
		
		double alpha = 0.01;
		
		if (depth > 20)
			alpha = 0.25;
		else if (depth > 10)
			alpha = 0.2;
		
		// Ties fall to the else branch, which tests allele1's fraction first.
		if  (distance1 > distance2){
			if ( distance2 > threshold)
				return true;
			else if (distance1 > threshold ){
				if (alleleCount1 < alpha * depth){
					return true;
				}
			} 
		} else {
			if (distance1 > threshold)
				return true;
			else if (distance2 > threshold ){
				if (alleleCount2 < alpha * depth){
					return true;
				}
			} 
		}
		return false;
	}

	/**
	 * Larger of two fractions at a 0.5 cutoff: allele1 reads with θ > 0.5, which lean to selector
	 * state 1 (the genotype's second allele), and allele2 reads with θ <= 0.5. Example: 3 of
	 * allele1's 4 reads above and 1 of allele2's 5 reads at or below give max(0.75, 0.2) = 0.75.
	 */
	public double distance(int allele1, int allele2){
		double distance1 = 0;
		double distance2 = 0;

		ExtendedPileup pileupData = readNode.getPileup();

		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			int id = pileupData.alleleID(d);
			if (id == allele1)
				distance1 += (haplotypeSelectionParameters[d] > 0.5 ? 1 : 0);
			if (id == allele2)
				distance2 += (haplotypeSelectionParameters[d] <= 0.5 ? 1.0 : 0);
		}
		int alleleCount1 = pileupData.alleleCount(allele1);
		int alleleCount2 = pileupData.alleleCount(allele2);
		
		if (alleleCount1 > 0)
			distance1 /= alleleCount1;
		
		if (alleleCount2 > 0)
			distance2 /= alleleCount2;
		
		return distance1 > distance2 ? distance1 : distance2;
	}
	
	/**
	 * Computes exactly what distance computes, with the same 0.5 cutoffs.
	 */
	public double discordance(int allele1, int allele2){
		double distance1 = 0;
		double distance2 = 0;

		ExtendedPileup pileupData = readNode.getPileup();

		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			int id = pileupData.alleleID(d);
			if (id == allele1)
				distance1 += (haplotypeSelectionParameters[d] > 0.5 ? 1 : 0);
			if (id == allele2)
				distance2 += (haplotypeSelectionParameters[d] <= 0.5 ? 1.0 : 0);
		}
		int alleleCount1 = pileupData.alleleCount(allele1);
		int alleleCount2 = pileupData.alleleCount(allele2);
		
		if (alleleCount1 > 0)
			distance1 /= alleleCount1;
		
		if (alleleCount2 > 0)
			distance2 /= alleleCount2;
		
		return distance1 > distance2 ? distance1 : distance2;
	}

	public void printReadData(int[] ids){
		printReadData(ids, null);
	}
	
	/**
	 * Prints per-read details through ReadNode2, then the heterozygous probability, to standard
	 * error.
	 */
	public void printReadData(int[] ids, List<ExtendedPileup>[] associationGraph){
		readNode.show(ids, associationGraph, haplotypeSelectionParameters, evidencesOfHaplotypeSelectors);
		System.err.println("Zygosity");
		System.err.println(getZygosity());
	}

	/**
	 * Prints the unnormalized genotype belief matrix, one row per first allele.
	 */
	public void debug() {
		int numAlleleTypes = readNode.numAlleleTypes();
		for (int i = 0; i < numAlleleTypes;++i){
			for (int j = 0; j < numAlleleTypes; ++j){
				double prob = messageFromPriorAndZygosityToGenotype[i][j]*messageFromHaplotypesToGenotype[i][j];
				System.err.print(prob+"\t");
			}
			System.err.println();
		}
	}

	/**
	 * Picks the ordered pair with the largest product of the two genotype messages, scanning
	 * row-major so the first maximum wins. Because maxProb starts at 0, an all-zero matrix yields
	 * (0, 0). printReadData only prints a header line here.
	 */
	public Genotype callGenotype(boolean printReadData, boolean printHaplotypeSelection){
		if (printReadData)
			System.err.println ("Reads");
		if (printHaplotypeSelection)
			printHaplotypeSelection();
		double maxProb = 0;

		int numAlleleTypes = readNode.numAlleleTypes();
		int iHat = 0;
		int jHat = 0;
		for (int i = 0; i < numAlleleTypes; ++i){
			for (int j = 0; j < numAlleleTypes; ++j){
				double prob = messageFromPriorAndZygosityToGenotype[i][j];
				prob *= messageFromHaplotypesToGenotype[i][j];
				if (maxProb < prob){
					maxProb = prob;
					iHat = i;
					jHat = j;
				}
			}
		}
		Genotype genotype = new Genotype();
		// iHat came through selector state 0 and jHat through state 1; their pileup allele types
		// are stored alongside.
		genotype.setAllele(iHat, jHat, readNode.getPileup().alleleType(iHat), readNode.getPileup().alleleType(jHat));
		return genotype;
	}

	/**
	 * Log belief of the homozygous reference genotype, with the base mapped through
	 * Utils.reference2AlleleType.
	 */
	public double referenceValue(byte reference) {
		int referenceAllele = Utils.reference2AlleleType(reference);
		return getMarginalLikelihood(referenceAllele, referenceAllele);
	}

	/**
	 * One line per read: index, θ, read ID and both evidence values.
	 */
	private void printHaplotypeSelection() {
		System.err.println("Haplotype selection:");
		for (int i = 0; i < readNode.depth(); ++i){
			System.err.print(i + ": " + haplotypeSelectionParameters[i] + ", " + readNode.getPileup().readID(i));
			System.err.println(", " +evidencesOfHaplotypeSelectors[i][0]+", "+evidencesOfHaplotypeSelectors[i][1]);
		}
	}




	///////////////////////////Message Passing Methods////////////////////////////

	private void messageFromGenotypeToReads(ReadNode2 readNode, double[][] messageFromPrior, 
			double[][] messageFromZygosity, double [][] messageFromGenotypeToReads){

		// Each read's log zygosity messages are summed per state; every diagonal cell adds the
		// state-0 total to its log prior and every other cell the state-1 total. Example: two
		// reads each sending (0.4, 0.6) scale diagonal cells by 0.16 and off-diagonal cells by
		// 0.36. Matrix.normalizeExp then rescales the log matrix, which later code multiplies and
		// divides as linear values.
		double logZygosity0 = 0;
		double logZygosity1 = 0;

		int numAlleleTypes = readNode.numAlleleTypes();
		int depth = readNode.depth();
		
		for (int d = 0; d < depth; ++d){
			logZygosity0 += Math.log(messageFromZygosity[d][0]);
			logZygosity1 += Math.log(messageFromZygosity[d][1]);
		}

		for (int i = 0; i < numAlleleTypes; ++i){
			for (int j = 0; j < numAlleleTypes; ++j){
				double value = Math.log(messageFromPrior[i][j]);
				if (j == i){
					messageFromGenotypeToReads [i][j] = logZygosity0 + value;
				} else {
					messageFromGenotypeToReads [i][j] = logZygosity1 + value;
				}
					
			}
		}
		Matrix.normalizeExp(messageFromGenotypeToReads, numAlleleTypes, numAlleleTypes);


	}
	
	/**
	 * Scratch genotype matrix reused by messagesFromGenotypeToAllelesAndSelector and sized per
	 * pileup by allocateMemory.
	 */
	private double [][] cache;
	
	/**
	 * For each read, divides the full genotype belief by that read's own factor s0·r[i] + s1·r[j],
	 * giving a belief without the read, then sums it two ways: as the message to allele i, and as
	 * selector evidence value0 = Σ cavity[i][j]·r[i] and value1 = Σ cavity[j][i]·r[i]. The
	 * division matches the factors multiplied in messageFromAllelesToGenotype, so both must keep
	 * the same form.
	 */
	private void messagesFromGenotypeToAllelesAndSelector(ReadNode2 readNode, double [][] messageToGenotypeFromInside, 
			double [][] messageToGenotypeFromOutside, 
			double messagesFromReadToAllele[][],
			double messagesFromHaplotypeSelector[][],
			double[][] messagesToAllele, double [][] messagesToHaplotypeSelector)
	{
		int numAlleleTypes = readNode.numAlleleTypes();
		// The product of the two genotype messages is the same for every read, so it is computed
		// once into cache.
		for (int i = 0; i < numAlleleTypes; ++i){
			for (int j = 0; j < numAlleleTypes; ++j){
				//Put multiplication out of the sum;
				cache[i][j] = messageToGenotypeFromInside[i][j] * messageToGenotypeFromOutside[i][j];
			}
		}

		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			double selector0 = messagesFromHaplotypeSelector[d][0];
			double selector1 = messagesFromHaplotypeSelector[d][1];

			boolean flag = false;

			double value0 = 0;
			double value1 = 0;
			double[] messageFromReadToAllele = messagesFromReadToAllele[d];
			for (int i = 0; i < numAlleleTypes; ++i){
				double value = 0;
				double message0Sum = 0;
				double message1Sum = 0;
				for (int j = 0; j < numAlleleTypes; ++j){

					//Put multiplication out of the sum;
					double message0 = cache[i][j];
					// Removes read d's own factor for genotype (i, j), where the read sits on the
					// first haplotype.
					message0 /= selector0 * messageFromReadToAllele[i] + selector1 * messageFromReadToAllele[j];

					// Same for genotype (j, i), where allele i sits on the second haplotype.
					double message1 = cache[j][i];
					message1 /= selector0 * messageFromReadToAllele[j] + selector1 * messageFromReadToAllele[i];

					value += selector0 * message0 + selector1 * message1;
					message0Sum += message0;
					message1Sum += message1;
				}

				//Put multiplication out of the sum;
				value = selector0 * message0Sum + selector1 * message1Sum;
				messagesToAllele[d][i] = value;
				value0 += messageFromReadToAllele[i] * message0Sum;
				value1 += messageFromReadToAllele[i] * message1Sum;

				if (value > 0)
					flag = true;
				if (Double.isNaN(value)){
					try {
						throw new Exception("Innvalid value: " + value);
					} catch (Exception e) {
						e.printStackTrace();
						Matrix.print(messagesToAllele[d]);
						System.err.println(selector0);
						System.err.println(selector1);

						System.exit(-1);
					}
				}
			}
			// A read whose messages to every allele are zero, or a NaN above, prints its inputs
			// and stops the program through System.exit(-1).
			if (!flag){
				try {
					throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("Position: " + position);
					System.err.println("Message to genotype from inside");
					Matrix.print(messageToGenotypeFromInside);
					System.err.println("Message to genotype from outside");
					Matrix.print(messageToGenotypeFromOutside);
					System.err.println ("Message to haplotype from inside");
					Matrix.print(messagesToAllele[d]);
					
					System.err.println("0: " + selector0 + ", 1: " + selector1);
					Matrix.print(messagesFromReadToAllele[d]);
					
					System.err.println("step " + step);
					
					Matrix.print(cache);
					
					System.exit(-1);
				}
			}
			Matrix.normalize(messagesToAllele[d], numAlleleTypes);

			// The selector message is normalized by hand here, apart from the allele message
			// above.
			messagesToHaplotypeSelector[d][0] = value0/(value0 + value1);
			messagesToHaplotypeSelector[d][1] = value1/(value0 + value1);
		}
		
	}
	
	private void messageFromHaplotypeSelectorAndIgnoreToZygosity(ReadNode2 readNode, 
			double [][] messageFromHaplotypesToHaplotypeSelector,
			double [] haplotypeSelectionParameter, 
			double[][] messagesToIgnore, 
			double[][] messagesToZygosity){

		// For inactive reads, homozygous gets a flat 0.5 and heterozygous the selector message
		// weighted by (1 - θ, θ). Example: message (0.9, 0.1) and θ = 0.2 give value1 = 0.74,
		// normalized to (0.403, 0.597). Active reads send (0.5, 0.5), which leaves zygosity
		// untouched.
		int depth = readNode.depth();
		
		for (int d = 0; d < depth; ++d){
			double value0 = 0;
			double value1 = 0;
			if (messagesToIgnore[d] == null){
				double[] messageFromHaplotypeToHaplotypeSelector = messageFromHaplotypesToHaplotypeSelector[d];
				
				value0 += 0.5;
				value1 += messageFromHaplotypeToHaplotypeSelector[0] * (1.0 - haplotypeSelectionParameter[d]);
				value1 += messageFromHaplotypeToHaplotypeSelector[1] * haplotypeSelectionParameter[d];
			} else {
				value0 += 0.5;
				value1 += 0.5;
			}
			
			messagesToZygosity[d][0] = value0/(value0 + value1);
			messagesToZygosity[d][1] = value1/(value0 + value1);
		}
	}
	
	private void messageFromHaplotypeSelectorAndDirectionToIgnore(ReadNode2 readNode, 
			double [][] messageFromHaplotypesToHaplotypeSelector,
			double [][] messagesFromDirectionsToDirection,
			double[][] messagesToIgnore){
		
		// For active reads, ignore state 0 gets the direction message dotted with the selector
		// message, and state 1 a flat 0.5. Example: direction (1, 0) and selector (0.9, 0.1) give
		// 0.9 against 0.5, normalized to (0.643, 0.357); a uniform direction gives 0.5 and a flat
		// message.
		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			double[] messageToIgnore = messagesToIgnore[d];
			if (messageToIgnore != null){
				double[] messageFromDirectionsToDirection = messagesFromDirectionsToDirection[d];
				double[] messageFromHaplotypeToHaplotypeSelector = messageFromHaplotypesToHaplotypeSelector[d];
				
				double value0 = 0;
				value0 += messageFromDirectionsToDirection[0] * messageFromHaplotypeToHaplotypeSelector[0];
				value0 += messageFromDirectionsToDirection[1] * messageFromHaplotypeToHaplotypeSelector[1];
				
				double value1 = 0.5;
				
				messageToIgnore[0] = value0/(value0+value1);
				messageToIgnore[1] = value1/(value0+value1);
			}
		}
	}
	
	private void messageFromHaplotypeSelectorAndIgnoreToDirection(ReadNode2 readNode, 
			double [][] messageFromHaplotypesToHaplotypeSelector,
			double [][] messagesFromIgnoresToIgnore,
			double[][] messagesToDirection){
		
		// For active reads, each direction state gets the matching selector entry weighted by
		// ignore state 0, plus 0.5 weighted by state 1. Example: selector (0.9, 0.1) and ignore
		// (0.8, 0.2) give 0.82 and 0.18.
		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			double[] messageToDirection = messagesToDirection[d];
			if (messageToDirection != null){
				double[] messageFromIgnoresToIgnore = messagesFromIgnoresToIgnore[d];
				double[] messageFromHaplotypeToHaplotypeSelector = messageFromHaplotypesToHaplotypeSelector[d];
				
				double value0 = messageFromHaplotypeToHaplotypeSelector[0] * messageFromIgnoresToIgnore[0] + 0.5 * messageFromIgnoresToIgnore[1] ;
				
				double value1 = messageFromHaplotypeToHaplotypeSelector[1] * messageFromIgnoresToIgnore[0]+ 0.5 * messageFromIgnoresToIgnore[1]; 
				
				messageToDirection[0] = value0/(value0+value1);
				messageToDirection[1] = value1/(value0+value1);
			}
		}
	}
	
	private void messagesFromDirectionAndIgnoreToHaplotypeSelector(ReadNode2 readNode, 
			double[][] messagesFromDirectionsToDirection,
			double [][] messagesFromIgnoresToIgnore,
			double [][] messagesToHaplotypeSelector){
		// Mirrors the direction update with selector and direction swapped. It overwrites the
		// selector message only for active reads, so inactive reads keep the values from
		// messagesFromZygosityToHaplotypeSelector.
		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			double[] messageFromDirectionsToDirection = messagesFromDirectionsToDirection[d];
			if (messageFromDirectionsToDirection != null){
				double[] messageFromIgnoresToIgnore = messagesFromIgnoresToIgnore[d];
				double[] messageToHaplotypeSelector = messagesToHaplotypeSelector[d];
				
				double value0 = messageFromDirectionsToDirection[0] * messageFromIgnoresToIgnore[0] + 0.5 * messageFromIgnoresToIgnore[1] ;
				
				double value1 =  messageFromDirectionsToDirection[1] * messageFromIgnoresToIgnore[0] + 0.5 * messageFromIgnoresToIgnore[1];
				
				messageToHaplotypeSelector[0] = value0/(value0+value1);
				messageToHaplotypeSelector[1] = value1/(value0+value1);
			}
		}
	}

	private void messageFromGenotypeToZygosity(ReadNode2 readNode, double [][] messageToGenotypeFromPrior,
			double [][] messageToGenotypeFromReads, double [] messageToZygosity){
		// Sums the products of the read-based and prior genotype messages over the diagonal for
		// homozygous and over the other cells for heterozygous, then normalizes. Example with two
		// alleles: diagonal products 0.3 and 0.1 and off-diagonal 0.25 each give (0.4, 0.5),
		// normalized to (0.444, 0.556).
		double value0 = 0;
		double value1 = 0;

		int numAlleleTypes = readNode.numAlleleTypes();
		for (int i = 0; i < numAlleleTypes; ++i){
			for (int j = 0; j < numAlleleTypes; ++j){
				double value = messageToGenotypeFromReads[i][j];
				value *= messageToGenotypeFromPrior[i][j];			

				if (j == i){
					value0 += value;
				} else {
					value1 += value;
				}	
			}
		}
		messageToZygosity[0] = value0 /(value0+ value1);
		messageToZygosity[1] = value1 /(value0+ value1);

	}

	private void marginalOfZygosity(double [][]messagesFromHaplotypeSelectorToZygosityAndIgnore, 
			double[] messageFromGenotypeToZygosity,
			double[] logMarginalOfZygosity){
		// Adds every read's log message, including the flat ones from active reads, to the log
		// genotype-to-zygosity message.
		double logZygosity0 = Math.log(messageFromGenotypeToZygosity[0]);
		double logZygosity1 = Math.log(messageFromGenotypeToZygosity[1]);
		for (double[] messageFromHaplotypeSelectorToZygosityAndIgnore : messagesFromHaplotypeSelectorToZygosityAndIgnore){
			logZygosity0 += Math.log(messageFromHaplotypeSelectorToZygosityAndIgnore[0]);
			logZygosity1 += Math.log(messageFromHaplotypeSelectorToZygosityAndIgnore[1]);
		}
		logMarginalOfZygosity[0] = logZygosity0;
		logMarginalOfZygosity[1] = logZygosity1;
	}
	private void messagesFromZygosityToHaplotypeSelector(ReadNode2 readNode, 
			double[] haplotypeSelectionParameters,
			double[] messageFromGenotypeToZygosity, 
			double[][] messagesFromHaplotypeSelectorToZygosity,
			double[][] messagesToIgnore,
			double [][] messageToHaplotypeSelector){

		// Builds the same total as marginalOfZygosity. Then, for each inactive read, it removes
		// the read's own term and turns the two logs into probabilities with a logistic.
		// Homozygous adds 0.5 to both selector states and heterozygous adds (1 - θ, θ). Example:
		// cavity (0.4, 0.6) and θ = 0.2 give (0.68, 0.32).
		double logMarginalOfZygosity0 = Math.log(messageFromGenotypeToZygosity[0]);
		double logMarginalOfZygosity1 = Math.log(messageFromGenotypeToZygosity[1]);
		for (double[] messageToZygosity : messagesFromHaplotypeSelectorToZygosity){
			logMarginalOfZygosity0 += Math.log(messageToZygosity[0]);
			logMarginalOfZygosity1 += Math.log(messageToZygosity[1]);
		}
		
		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			if (messagesToIgnore[d] == null){
				double logMessageToZygosity0 = logMarginalOfZygosity0 - Math.log(messagesFromHaplotypeSelectorToZygosity[d][0]);
				double logMessageToZygosity1 = logMarginalOfZygosity1 - Math.log(messagesFromHaplotypeSelectorToZygosity[d][1]);

				double messageToZygosity0 = 1.0/(1 + Math.exp(logMessageToZygosity1 - logMessageToZygosity0));
				double messageToZygosity1 = 1.0/(1 + Math.exp(logMessageToZygosity0 - logMessageToZygosity1));

				double value0 = messageToZygosity0 * 0.5 + messageToZygosity1 * (1.0 - haplotypeSelectionParameters[d]);
				double value1 = messageToZygosity0 * 0.5 + messageToZygosity1 * (haplotypeSelectionParameters[d]);

				messageToHaplotypeSelector[d][0] = value0/(value0 + value1);
				messageToHaplotypeSelector[d][1] = value1/(value0 + value1);
			}
		}
	}



	public ReadNode2 getReadNode() {
		return readNode;
	}
	
	
	/**
	 * Hands the current and previous evidence of each read that ReadNode2 marks valid to the
	 * DataController, keyed by read ID; invalid reads are skipped.
	 */
	public void getHaplotypeSelector(DataController dataController) {
		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			if (readNode.validity(d))
				dataController.setHaplotypeSelectionValue(evidencesOfHaplotypeSelectors[d], evidencesOfHaplotypeSelectorsHat[d], 
						readNode.getPileup().readID(d));
		}
	}



	/**
	 * Returns the field itself, so later sweeps change what the caller holds; the same holds for
	 * the Hat getter below.
	 */
	public double[][] getMarginalsOfHaplotypeSelector() {
		return evidencesOfHaplotypeSelectors;
	}
	
	public double[][] getMarginalsOfHaplotypeSelectorHat() {
		return evidencesOfHaplotypeSelectorsHat;
	}

	
	/**
	 * Delegates to ReadNode2 and changes nothing in this class.
	 */
	public void update() {
		readNode.update();
	}

    /**
     * Converts each active read's log cavity ignore message into the linear message used this
     * sweep. It runs first in beliefPropagation, so the selector updates see the values last set
     * through setMessageFromIgnoresToIgnore.
     */
    private void updateMessageFromIgnoresAndMappingToIgnore(double[][] logMessagesFromIgnoresToIgnore, 
    		double[][] messagesFromIgnoresAndMappingToIgnore){
    	for (int i = 0; i < logMessagesFromIgnoresToIgnore.length; ++i){
    		if (logMessagesFromIgnoresToIgnore[i] != null){
        		double value0 = logMessagesFromIgnoresToIgnore[i][0];
        		double value1 = logMessagesFromIgnoresToIgnore[i][1];
        		Functions.logToNorm(value0, value1, messagesFromIgnoresAndMappingToIgnore[i]);
        	}
        }
    }
    
    private void messageFromAllelesToGenotype(ReadNode2 readNode, double[][] messagesFromAlleles, 
    		double[][] messageFromHaplotypeSelector, double [][] messageToGenotype){
    	
    	// Fills the [i][j] log-likelihood of all reads under the ordered genotype (i, j): each
    	// read adds log(s0·r[i] + s1·r[j]), where s0 and s1 are its selector message.
    	// Matrix.sumExpNormalization then rescales the result. Example: selector (0.5, 0.5) with
    	// r[i] = 0.9 and r[j] = 0.1 adds log 0.5.
    	int depth = readNode.depth();
    	int numAlleleTypes = readNode.numAlleleTypes();
    	// missingI ends at the first index whose isReadHavingAllele flag is false, or stays at
    	// numAlleleTypes when none is, in which case no cell is copied.
    	int missingI = numAlleleTypes;
    	boolean[] isMissingAlleles = readNode.isReadHavingAllele();
    	for (int i = 0; i < numAlleleTypes; ++i){
    		if ( !isMissingAlleles[i]){
    			missingI = i;
    			break;
    		}
    	}
    	
    	// rows and columns of alleles absent from the reads copy the first absent allele's values
    	for (int i = 0; i < numAlleleTypes; ++i){
    		// Copies depend on the row-major order: row missingI, and column missingI within each
    		// row, come before any copied row or column, so they are already filled.
    		if (! isMissingAlleles[i] & i > missingI){
    			for (int j = 0; j < numAlleleTypes; ++j){
    				messageToGenotype[i][j] = messageToGenotype[missingI][j];
    			}
    		} else {
    			for (int j = 0; j < numAlleleTypes; ++j){
    				if (! isMissingAlleles[j] & j > missingI) {
    					messageToGenotype[i][j] = messageToGenotype[i][missingI];
    				} else {
        				double value = 0;
                    	for (int d = 0; d < depth; ++d){
                    		value += Math.log(messageFromHaplotypeSelector[d][0] * messagesFromAlleles[d][i] + 
                    				messageFromHaplotypeSelector[d][1] * messagesFromAlleles[d][j]);
                    	}                	
                    	messageToGenotype[i][j] = value;
                    	// A NaN value prints both message arrays and stops the program through
                    	// System.exit(-1).
                    	if (Double.isNaN(value)){
            				try {
            					throw new Exception("NaN Exception");
            				} catch (Exception e) {
            					e.printStackTrace();
            					System.err.println ("Message to selector");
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

    	Matrix.sumExpNormalization(messageToGenotype, numAlleleTypes, numAlleleTypes);
    }

	/**
	 * Loads θ for each read from the DataController by read ID. Reads that ReadNode2 marks invalid
	 * get 0.5, which makes the heterozygous term (1 - θ, θ) equal for both selector states.
	 */
	public void setHaplotypeSelector(DataController dataController) {
		int depth = readNode.depth();
		for (int d = 0; d < depth; ++d){
			if (!readNode.validity(d)){
				haplotypeSelectionParameters[d] = 0.5;
			} else{
				haplotypeSelectionParameters[d] = dataController.getHaplotypeSelectionParameter(readNode.getPileup().readID(d));
			}
		}
	}

	public AlleleFrequencyNode alleleFrequencyNode() {
		return alleleFrequencyNode;
	}
	
	/**
	 * Prints each row as probabilities through the single-array overload.
	 */
	public void printLog(double values[][]){
		for (double[] valuePair : values){
			printLog(valuePair);
		}
	}
	
	/**
	 * Softmax of log values, with the maximum subtracted before exp to avoid overflow. Example:
	 * values 0 and log 3 print 0.25 and 0.75.
	 */
	public void printLog(double values[]){
		double maxValue = Double.NEGATIVE_INFINITY;
		for (double value : values){
			if (maxValue < value)
				maxValue = value;
		}
		double norm = 0;
		for (double value : values){
			norm += Math.exp(value - maxValue);
		}
		
		for (double value : values){
			System.err.print(Math.exp(value - maxValue)/norm + " ");
		}
		System.err.println();
	}
}
