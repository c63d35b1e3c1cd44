/*
 * Runs loopy belief propagation at one pileup position over a factor graph that links per-read
 * allele messages, an ordered genotype (a pair of allele types), a zygosity variable (index 0 for
 * diagonal, homozygous pairs and 1 for off-diagonal pairs) and one two-state haplotype selector
 * per read. initialize must run first: it sets per-allele p-values on the pileup, sizes every
 * array by read depth and allele-type count, and builds the ReadNode and AlleleFrequencyNode.
 * Per-read selection parameters are loaded from a DataController by read ID through
 * setHaplotypeSelector, and selector marginals are written back through getHaplotypeSelector. Each
 * beliefPropagation call updates all messages in a fixed order, and callGenotype, getZygosity,
 * filter and distance read the state left by the last call.
 */
package org.BeltaLin.HapMonster2;

import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

public class HaplotypeCaller {

    private int position;
    /**
     * Passed to both the ReadNode and the AlleleFrequencyNode that initialize builds.
     */
    private int averageDepth;
    public boolean debugFlag = false;


    private AlleleFrequencyNode alleleFrequencyNode;

    private ReadNode readNode;

    /**
     * One row per read, holding the homozygous (0) and heterozygous (1) weights that read sends to
     * zygosity; marginalOfZygosity multiplies all rows together.
     */
    private double[][] messagesFromHaplotypeSelectorToZygosity;
    private double[] messageFromGenotypeToZygosity;
    private double[] logMarginalOfZygosity;

    private double[][] messagesFromZygosityToHaplotypeSelector;
    /**
     * Per read, how well the read's allele messages fit selector state 0 (read carries the first
     * allele of the pair) versus state 1 (the second allele).
     */
    private double[][] messagesFromAllelesToHaplotypeSelector;
    private double[][] messagesFromReadToAlleles;

    /**
     * Square matrix over ordered allele pairs (i, j); (i, j) and (j, i) are separate entries, and
     * callGenotype treats both as candidates.
     */
    private double[][] messageFromHaplotypesToGenotype;
    private double[][] messageFromPriorAndZygosityToGenotype;
    private double[][] messagesFromGenotypeToAlleles;
    /**
     * Per-read weight of selector state 1 under a heterozygous genotype; state 0 gets one minus
     * it, and 0.5 is the neutral value.
     */
    private double[] haplotypeSelectionParameters;
    private double[][] marginalsOfHaplotypeSelectors;
    /**
     * Selector marginals from the previous beliefPropagation pass, copied just before the new ones
     * are written.
     */
    private double[][] marginalsOfHaplotypeSelectorsHat;
    /**
     * Scratch matrix that holds the genotype belief product during
     * messagesFromGenotypeToAllelesAndSelector.
     */
    private double[][] cache;

    public int getPosition() {
        return position;
    }

    public HaplotypeCaller(int position, int averageDepth) {
        this.position = position;
        this.averageDepth = averageDepth;
    }

    /**
     * Sizes the arrays from the pileup's depth and allele-type count; it also creates a new
     * AlleleFrequencyNode, so one node never carries over between initialize calls.
     */
    private void allocateMemory(ExtendedPileup pileupReads) {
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
        cache = new double[numAlleleTypes][numAlleleTypes];
    }

    /**
     * Sets the pileup p-values before building the ReadNode, so they are already in place when the
     * ReadNode receives the pileup. All two-state messages start uniform at 0.5 and the selector
     * marginals start at zero.
     */
    public void initialize(ExtendedPileup pileupRead, double referencePrior, byte reference) {

        // Fixed rates passed to the ReadNode for skipped reads and wrong insertions.
        double readSkipRate = 0.001;
        double wrongInsertionRate = 0.001;

        findUnreliableReads(pileupRead, reference);
        allocateMemory(pileupRead);
        readNode = new ReadNode(pileupRead, position, Utils.baseChar2int(reference), readSkipRate, wrongInsertionRate, averageDepth);
        alleleFrequencyNode.initialize(pileupRead, reference, referencePrior);
        int depth = pileupRead.depth();

        // Replaces the array made in allocateMemory.
        marginalsOfHaplotypeSelectors = new double[depth][2];
        for(double[] values : marginalsOfHaplotypeSelectors) {
            values[1] = 0.0;
            values[0] = 0.0;
        }
        messagesFromAllelesToHaplotypeSelector = new double[depth][2];

        messagesFromZygosityToHaplotypeSelector = new double[depth][2];
        for(double[] values : messagesFromZygosityToHaplotypeSelector) {
            values[1] = 0.5;
            values[0] = 0.5;
        }

        messagesFromHaplotypeSelectorToZygosity = new double[depth][2];
        for(double[] values : messagesFromHaplotypeSelectorToZygosity) {
            values[1] = 0.5;
            values[0] = 0.5;
        }

        // The local name points to the field's array, so these writes reset the field itself.
        double[] messageFromGenotypeToZygosity = this.messageFromGenotypeToZygosity;
        messageFromGenotypeToZygosity[1] = 0.5;
        messageFromGenotypeToZygosity[0] = 0.5;
    }

    //sets a p-value per allele type from the binomial CDF of its read count
    private void findUnreliableReads(ExtendedPileup pileupData, byte reference) {
        // For the first five allele types, each non-reference type whose count is small (below a
        // quarter of depth, a single read, or below 0.4 of depth at depth 10 or less) gets
        // exp(Functions.logBinomialCDF(depth, count, 0.5)) as its p-value, and any other type gets
        // 1.0. For example, depth 8 and count 3 is small because 3 < 3.2 and depth <= 10, while
        // depth 20 and count 6 is not.
        int refID = Utils.baseChar2int(reference);
        boolean isValid = true;
        for(int i = 0; i < 5; i++) {
            // logP restarts at zero for each type, so a type that is not flagged ends with exp(0)
            // = 1.0 even after isValid has turned false for an earlier type.
            double logP = 0.0;
            if(i == refID) {
                // This block increments minorCount at most once, so it stays below 2 and the
                // reference type always receives p-value 1.0.
                int minorCount = 0;
                {
                    int d = pileupData.depth();
                    int k = pileupData.alleleCount(i);
                    if(k > 0) {
                        double logQ = Functions.logBinomialCDF(d, k, 0.5);
                        if(logQ < Math.log(0.5)) {
                            minorCount++;
                        }
                    }
                }
                if(minorCount < 2) {
                    pileupData.setPValue(i, 1.0);
                }
            } else {
                int d = pileupData.depth();
                int k = pileupData.alleleCount(i);
                if(k > 0) {
                    double logQ = Functions.logBinomialCDF(d, k, 0.5);
                    if(k < 0.25*d
                            || k == 1
                            || (k < 0.4*d && d <= 10)) {
                        logP += logQ;
                        isValid = false;
                    } else {
                        pileupData.setPValue(i, 1.0);
                    }
                }
                double p = Math.exp(logP);
                if(isValid) {
                    pileupData.setPValue(i, 1.0);
                } else {
                    pileupData.setPValue(i, p);
                }
            }
        }

        // Allele types from index 5 upward are pooled: their counts are summed, the same
        // small-count test is applied once, and the resulting p-value is shared by every one of
        // them. With five or fewer types, both loops below are skipped.
        double logP = 0.0;
        int d = pileupData.depth();
        int k = 0;
        for(int i = 5; i < pileupData.numAlleleTypes(); i++) {
            k += pileupData.alleleCount(i);
        }
        if(k > 0) {
            double logQ = Functions.logBinomialCDF(d, k, 0.5);
            if(k < 0.25*d
                    || k == 1
                    || (k < 0.4*d && d <= 10)) {
                logP += logQ;
            }
        }
        double p = Math.exp(logP);
        for(int i = 5; i < pileupData.numAlleleTypes(); i++) {
            pileupData.setPValue(i, p);
        }
    }

    /**
     * A homozygous genotype splits evenly between the two selector states, and a heterozygous one
     * splits by the read's parameter h. For example, zygosity (0.2, 0.8) and h = 0.9 give 0.18 and
     * 0.82. The result depends only on zygosity and h, not on any message coming from the read.
     */
    private void messagesFromZygosityToHaplotypeSelector(ReadNode readNode, double[] haplotypeSelectionParameters, double[] messageFromGenotypeToZygosity, double[][] messageToHaplotypeSelector) {
        int depth = readNode.depth();        //sample size
        double zygosity0 = messageFromGenotypeToZygosity[0];
        double zygosity1 = messageFromGenotypeToZygosity[1];
        for(int d = 0; d < depth; d++) {
            double value0 = zygosity1*(1.0-haplotypeSelectionParameters[d]) + zygosity0*0.5;
            double value1 = zygosity1*haplotypeSelectionParameters[d] + zygosity0*0.5;
            messageToHaplotypeSelector[d][0] = value0/(value0+value1);
            messageToHaplotypeSelector[d][1] = value1/(value0+value1);
        }
    }

    /**
     * The homozygous branch always sends a flat 0.5, and the heterozygous branch sends the allele
     * fit averaged by h. For example, incoming (0.3, 0.7) with h = 0.8 gives value1 = 0.62, which
     * normalises to about (0.446, 0.554).
     */
    private void messageFromHaplotypeSelectorToZygosity(ReadNode readNode, double[][] messageFromHaplotypesTofHaplotypeSelector, double[] haplotypeSelectionParameter, double[][] messagesToZygosity) {
        int depth = readNode.depth();        //sample size
        for(int d = 0; d < depth; d++) {
            double value0 = 0.5;
            double value1 = 0.0;
            value1 += messageFromHaplotypesTofHaplotypeSelector[d][0]*(1.0-haplotypeSelectionParameter[d]);
            value1 += messageFromHaplotypesTofHaplotypeSelector[d][1]*haplotypeSelectionParameter[d];
            messagesToZygosity[d][0] = value0/(value0+value1);
            messagesToZygosity[d][1] = value1/(value0+value1);
        }
    }

    /**
     * Multiplies the prior and read-likelihood matrices entry by entry, then adds diagonal pairs
     * into the homozygous weight and every off-diagonal pair, in both orders, into the
     * heterozygous weight before normalising.
     */
    private void messageFromGenotypeToZygosity(ReadNode readNode, double[][] messageToGenotypeFromPrior, double[][] messageToGenotypeFromReads, double[] messageToZygosity) {
        double value0 = 0.0;
        double value1 = 0.0;
        int numAlleleTypes = readNode.numAlleleTypes();
        for(int i = 0; i < numAlleleTypes; i++) {
            for(int j = 0; j < numAlleleTypes; j++) {
                double value = messageToGenotypeFromReads[i][j];
                value *= messageToGenotypeFromPrior[i][j];
                if(j == i) {
                    value0 += value;
                } else {
                    value1 += value;
                }
            }
        }
        messageToZygosity[0] = value0/(value0+value1);
        messageToZygosity[1] = value1/(value0+value1);
    }

    /**
     * Works in log space because the product over many reads would underflow. The result is left
     * unnormalised, and a zero message makes the sum negative infinity.
     */
    private void marginalOfZygosity(double[][] messagesFromHaplotypeSelectorToZygosity, double[] messageFromGenotypeToZygosity, double[] logMarginalOfZygosity) {
        double logZygosity0 = Math.log(messageFromGenotypeToZygosity[0]);		//in log
        double logZygosity1 = Math.log(messageFromGenotypeToZygosity[1]);
        for(double[] messageFromHaplotypeSelectorToZygosity : messagesFromHaplotypeSelectorToZygosity) {
            logZygosity0 += Math.log(messageFromHaplotypeSelectorToZygosity[0]);
            logZygosity1 += Math.log(messageFromHaplotypeSelectorToZygosity[1]);
        }
        logMarginalOfZygosity[0] = logZygosity0;
        logMarginalOfZygosity[1] = logZygosity1;
    }

    /**
     * Puts the selector messages back to uniform and the marginals back to zero. It leaves the
     * genotype-to-zygosity message, the previous marginals and the selection parameters unchanged.
     */
    public void reset() {
        for(double[] values : messagesFromZygosityToHaplotypeSelector) {
            values[1] = 0.5;
            values[0] = 0.5;
        }
        for(double[] values : messagesFromHaplotypeSelectorToZygosity) {
            values[1] = 0.5;
            values[0] = 0.5;
        }
        for(double[] values : marginalsOfHaplotypeSelectors) {
            values[1] = 0.0;
            values[0] = 0.0;
        }
        readNode.reset();
    }

    /**
     * Stored only so the failure dump in messagesFromGenotypeToAllelesAndSelector can print the
     * step.
     */
    private int step = -1;
    public void beliefPropagation(int loop, int step) {
        this.step = step;
        readNode.messageFromReadToAlleles(messagesFromReadToAlleles);
        // On step 0, the genotype message is built from the selector messages as they stand
        // (0.5/0.5 after initialize or reset) before they are refreshed from zygosity. Later steps
        // refresh them first, using the current zygosity and h.
        if(step == 0) {
            messageFromAllelesToGenotype(readNode, messagesFromReadToAlleles, messagesFromZygosityToHaplotypeSelector, messageFromHaplotypesToGenotype);
            messageFromGenotypeToZygosity(readNode, alleleFrequencyNode.genotypeFrequencies(), messageFromHaplotypesToGenotype, messageFromGenotypeToZygosity);
            messagesFromZygosityToHaplotypeSelector(readNode, haplotypeSelectionParameters, messageFromGenotypeToZygosity, messagesFromZygosityToHaplotypeSelector);
        } else {
            messagesFromZygosityToHaplotypeSelector(readNode, haplotypeSelectionParameters, messageFromGenotypeToZygosity, messagesFromZygosityToHaplotypeSelector);
            messageFromAllelesToGenotype(readNode, messagesFromReadToAlleles, messagesFromZygosityToHaplotypeSelector, messageFromHaplotypesToGenotype);
            messageFromGenotypeToZygosity(readNode, alleleFrequencyNode.genotypeFrequencies(), messageFromHaplotypesToGenotype, messageFromGenotypeToZygosity);
            messagesFromZygosityToHaplotypeSelector(readNode, haplotypeSelectionParameters, messageFromGenotypeToZygosity, messagesFromZygosityToHaplotypeSelector);
        }
        // The genotype side is updated before the messages back to alleles and selectors, and the
        // zygosity marginal is computed last because it combines both.
        messageFromGenotypeToReads(readNode, alleleFrequencyNode.genotypeFrequencies(), messagesFromHaplotypeSelectorToZygosity, messageFromPriorAndZygosityToGenotype);
        messagesFromGenotypeToAllelesAndSelector(readNode, messageFromPriorAndZygosityToGenotype, messageFromHaplotypesToGenotype, messagesFromReadToAlleles, messagesFromZygosityToHaplotypeSelector, messagesFromGenotypeToAlleles, messagesFromAllelesToHaplotypeSelector);
        messageFromHaplotypeSelectorToZygosity(readNode, messagesFromAllelesToHaplotypeSelector, haplotypeSelectionParameters, messagesFromHaplotypeSelectorToZygosity);
        marginalOfZygosity(messagesFromHaplotypeSelectorToZygosity, messageFromGenotypeToZygosity, logMarginalOfZygosity);

        for(int d = 0; d < readNode.depth(); d++) {		//iteration over depth
            // Subtracting read d's own log message from the full log marginal leaves the zygosity
            // belief formed without that read. The two logistic forms below then normalise the
            // pair without exponentiating large log values.
            double logZygosity0 = logMarginalOfZygosity[0] - Math.log(messagesFromHaplotypeSelectorToZygosity[d][0]);
            double logZygosity1 = logMarginalOfZygosity[1] - Math.log(messagesFromHaplotypeSelectorToZygosity[d][1]);
            double zygosity0 = 1.0/(1.0+Math.exp(logZygosity1-logZygosity0));
            double zygosity1 = 1.0/(1.0+Math.exp(logZygosity0-logZygosity1));
            // The homozygous branch adds zygosity0 to the denominator but to neither state, so the
            // two marginals sum to less than one. For example, messages (0.4, 0.6), zygosity (0.3,
            // 0.7) and h = 0.5 give (0.14/0.65, 0.21/0.65), which is about (0.215, 0.323).
            double value0 = messagesFromAllelesToHaplotypeSelector[d][0]*zygosity1*(1.0-haplotypeSelectionParameters[d]);
            double value1 = messagesFromAllelesToHaplotypeSelector[d][1]*zygosity1*haplotypeSelectionParameters[d];
            marginalsOfHaplotypeSelectorsHat[d][0] = marginalsOfHaplotypeSelectors[d][0];
            marginalsOfHaplotypeSelectorsHat[d][1] = marginalsOfHaplotypeSelectors[d][1];
            marginalsOfHaplotypeSelectors[d][0] = value0/(value0+value1+zygosity0);
            marginalsOfHaplotypeSelectors[d][1] = value1/(value0+value1+zygosity0);
        }
        // Hands this pass's per-read allele messages back to the ReadNode.
        readNode.setMessageToMappingError(messagesFromGenotypeToAlleles);
    }

    /**
     * Returns the heterozygous probability as a logistic of the log-marginal difference. For
     * example, log marginals (-10, -8) give 1/(1+e^-2), about 0.881.
     */
    public double getZygosity() {
        double logZygosity0 = logMarginalOfZygosity[0];
        double logZygosity1 = logMarginalOfZygosity[1];
        return 1.0/(1.0+Math.exp(logZygosity0-logZygosity1));
    }

    /**
     * Log of the two genotype messages at one ordered pair. Each matrix is normalised on its own,
     * so the sum is comparable across pairs but is not a normalised log posterior.
     */
    public double getMarginalLikelihood(int allele0, int allele1) {
        double value = Math.log(messageFromPriorAndZygosityToGenotype[allele0][allele1]) + Math.log(messageFromHaplotypesToGenotype[allele0][allele1]);
        return value;
    }

    //pre-filtering procedure
    public boolean filter(int allele0, int allele1, double threshold) {
        // Counts allele0 reads with h above 0.3 and allele1 reads with h at most 0.7, each as a
        // fraction of that allele's count. The lower-fraction side is then judged against the
        // threshold, and the higher side only when its allele is rare under the depth-dependent
        // alpha. For example, at depth 15 (alpha 0.20), with both allele0 reads at h 0.9 and 1 of
        // 13 allele1 reads at h <= 0.7, threshold 0.5 gives true because 2 < 3.
        ExtendedPileup pileupData = readNode.getPileup();

        double distance0 = 0.0;
        double distance1 = 0.0;
        int depth = readNode.depth();
        for(int d = 0; d < depth; d++) {
            int id = pileupData.alleleID(d);
            if(id == allele0) {
                distance0 += haplotypeSelectionParameters[d] > 0.3 ? 1.0 : 0.0;
            }
            if(id == allele1) {
                distance1 += haplotypeSelectionParameters[d] <= 0.7 ? 1.0 : 0.0;
            }
        }

        int alleleCount0 = pileupData.alleleCount(allele0);
        int alleleCount1 = pileupData.alleleCount(allele1);
        // A zero count leaves the fraction at its raw count and avoids dividing by zero.
        if(alleleCount0 > 0) distance0 /= alleleCount0;
        if(alleleCount1 > 0) distance1 /= alleleCount1;

        double alpha = 0.01;
        if(depth > 20) alpha = 0.25;
        else if(depth > 10) alpha = 0.20;

        if(distance0 > distance1) {	//id0 -> minor
            if(distance1 > threshold) {
                return true;
            } else if(distance0 > threshold
                    && alleleCount0 < alpha*depth) {
                return true;
            }
        } else {	//id1 -> minor
            if(distance0 > threshold) {
                return true;
            } else if(distance1 > threshold
                    && alleleCount1 < alpha*depth) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same counting as filter with a 0.5 cut on both sides; returns the larger of the two
     * fractions.
     */
    public double distance(int allele0, int allele1) {
        ExtendedPileup pileupData = readNode.getPileup();

        double distance0 = 0.0;
        double distance1 = 0.0;
        int depth = readNode.depth();
        for(int d = 0; d < depth; d++) {
            int id = pileupData.alleleID(d);
            if(id == allele0) {
                distance0 += haplotypeSelectionParameters[d] > 0.5 ? 1.0 : 0.0;
            }
            if(id == allele1) {
                distance1 += haplotypeSelectionParameters[d] <= 0.5 ? 1.0 : 0.0;
            }
        }

        int alleleCount0 = pileupData.alleleCount(allele0);
        int alleleCount1 = pileupData.alleleCount(allele1);
        if(alleleCount0 > 0) distance0 /= alleleCount0;
        if(alleleCount1 > 0) distance1 /= alleleCount1;
        return distance0 > distance1 ? distance0 : distance1;
    }

    /**
     * Computes exactly what distance computes.
     */
    public double discordance(int allele0, int allele1) {
        ExtendedPileup pileupData = readNode.getPileup();

        double distance0 = 0.0;
        double distance1 = 0.0;
        int depth = readNode.depth();
        for(int d = 0; d < depth; d++) {
            int id = pileupData.alleleID(d);
            if(id == allele0) {
                distance0 += haplotypeSelectionParameters[d] > 0.5 ? 1.0 : 0.0;
            }
            if(id == allele1) {
                distance1 += haplotypeSelectionParameters[d] <= 0.5 ? 1.0 : 0.0;
            }
        }

        int alleleCount0 = pileupData.alleleCount(allele0);
        int alleleCount1 = pileupData.alleleCount(allele1);
        if(alleleCount0 > 0) distance0 /= alleleCount0;
        if(alleleCount1 > 0) distance1 /= alleleCount1;
        return distance0 > distance1 ? distance0 : distance1;
    }

    public void printReadData(int[] ids) {
        printReadData(ids, null);
    }
    /**
     * Prints the ReadNode's per-read view with the current parameters and marginals, then the
     * heterozygous probability.
     */
    public void printReadData(int[] ids, List<ExtendedPileup>[] associationGraph) {
        readNode.show(ids, associationGraph, haplotypeSelectionParameters, marginalsOfHaplotypeSelectors);
        System.err.println("Zygosity");
        System.err.println(getZygosity());
    }

    /**
     * Prints the unnormalised genotype belief row by row, one tab-separated line per first allele.
     */
    public void debug() {
        int numAlleleTypes = readNode.numAlleleTypes();
        for(int i = 0; i < numAlleleTypes; i++) {
            for(int j = 0; j < numAlleleTypes; j++) {
                double prob =	messageFromPriorAndZygosityToGenotype[i][j]
                        *	messageFromHaplotypesToGenotype[i][j];
                System.err.print(prob + "\t");
            }
            System.err.println();
        }
    }
    /**
     * The printReadData flag only prints a header line.
     */
    public Genotype callGenotype(boolean printReadData, boolean printHaplotypeSelection) {
        if(printReadData) {
            System.err.println("Reads");
        }
        if(printHaplotypeSelection) {
            printHaplotypeSelection();
        }
        // Picks the ordered pair with the largest belief product, scanning row by row. The strict
        // comparison keeps the first pair on ties, and if every product is zero the call is (0,
        // 0).
        double maxProb = 0.0;
        int numAlleleTypes = readNode.numAlleleTypes();
        int iHat = 0;
        int jHat = 0;
        for(int i = 0; i < numAlleleTypes; i++) {
            for(int j = 0; j < numAlleleTypes; j++) {
                double prob = messageFromPriorAndZygosityToGenotype[i][j];
                prob *= messageFromHaplotypesToGenotype[i][j];
                if(maxProb < prob) {
                    maxProb = prob;
                    iHat = i;
                    jHat = j;
                }
            }
        }
        Genotype genotype = new Genotype();
        genotype.setAllele(iHat, jHat, readNode.getPileup().alleleType(iHat), readNode.getPileup().alleleType(jHat));
        return genotype;
    }

    /**
     * Log belief of the homozygous reference genotype, after mapping the reference base to its
     * allele type.
     */
    public double referenceValue(byte reference) {
        int referenceAllele = Utils.reference2AlleleType(reference);
        return getMarginalLikelihood(referenceAllele, referenceAllele);
    }

    /**
     * Prints, for each read index: h, read ID and both selector marginals.
     */
    private void printHaplotypeSelection() {
        System.err.println("Haplotype selection:");
        for(int i = 0; i < readNode.depth(); i++) {
            System.err.print(i + ": " + haplotypeSelectionParameters[i]+ ", " + readNode.getPileup().readID(i));
            System.err.println(", " + marginalsOfHaplotypeSelectors[i][0] + ", " + marginalsOfHaplotypeSelectors[i][1]);
        }
    }

    /**
     * Sums the log zygosity messages of every read, then gives each diagonal pair the homozygous
     * total plus its log prior and each off-diagonal pair the heterozygous total plus its log
     * prior. Callers later take Math.log of it or multiply it as a probability.
     */
    private void messageFromGenotypeToReads(ReadNode readNode, double[][] messageFromPrior, double[][] messageFromZygosity, double[][] messageFromGenotypeToReads) {
        double logZygosity0 = 0.0;
        double logZygosity1 = 0.0;
        int numAlleleTypes = readNode.numAlleleTypes();
        int depth = readNode.depth();
        for(int d = 0; d < depth; d++) {
            logZygosity0 += Math.log(messageFromZygosity[d][0]);
            logZygosity1 += Math.log(messageFromZygosity[d][1]);
        }
        for(int i = 0; i < numAlleleTypes; i++) {
            for(int j = 0; j < numAlleleTypes; j++) {
                double value = Math.log(messageFromPrior[i][j]);
                if(j == i) {
                    messageFromGenotypeToReads[i][j] = logZygosity0 + value;
                } else {
                    messageFromGenotypeToReads[i][j] = logZygosity1 + value;
                }
            }
        }
        Matrix.normalizeExp(messageFromGenotypeToReads, numAlleleTypes, numAlleleTypes);
    }

    /**
     * The cache holds the full genotype belief. For each read, dividing an entry by the read's own
     * term from messageFromAllelesToGenotype, selector0*r[i] + selector1*r[j], removes that read's
     * contribution. The remainder is summed over the partner allele, with the read placed in the
     * first slot (message0) or the second slot (message1).
     */
    private void messagesFromGenotypeToAllelesAndSelector(ReadNode readNode, double[][] messageToGenotypeFromInside, double[][] messageToGenotypeFromOutside, double[][] messagesFromReadToAllele, double[][] messagesFromHaplotypeSelector, double[][] messagesToAllele, double[][] messagesToHaplotypeSelector) {
        int numAlleleTypes = readNode.numAlleleTypes();
        for(int i = 0; i < numAlleleTypes; i++) {
            for(int j = 0; j < numAlleleTypes; j++) {
                cache[i][j] = messageToGenotypeFromInside[i][j]*messageToGenotypeFromOutside[i][j];
            }
        }
        int depth = readNode.depth();
        for(int d = 0; d < depth; d++) {
            double selector0 = messagesFromHaplotypeSelector[d][0];
            double selector1 = messagesFromHaplotypeSelector[d][1];
            boolean flag = false;
            double value0 = 0.0;
            double value1 = 0.0;
            double[] messageFromReadToAllele = messagesFromReadToAllele[d];
            for(int i = 0; i < numAlleleTypes; i++) {
                double value = 0.0;
                double test0 = 0.0;
                double test1 = 0.0;
                for(int j = 0; j < numAlleleTypes; j++) {
                    double message0 = cache[i][j]/(selector0*messageFromReadToAllele[i]+selector1*messageFromReadToAllele[j]);
                    double message1 = cache[j][i]/(selector0*messageFromReadToAllele[j]+selector1*messageFromReadToAllele[i]);
                    value += selector0*message0 + selector1*message1;
                    test0 += message0;
                    test1 += message1;
                }
                messagesToAllele[d][i] = value;
                // Weighting by the read's allele message gives the evidence for the read sitting
                // in the first slot (value0) or the second slot (value1).
                value0 += messagesFromReadToAllele[d][i]*test0;
                value1 += messagesFromReadToAllele[d][i]*test1;

                if(value > 0.0) {
                    flag = true;
                }
                // A NaN message, or a read whose message is zero for every allele, dumps the
                // inputs and ends the JVM through System.exit.
                if(Double.isNaN(value)) {
                    try {
                        throw new Exception("Innvalid value: "+value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Matrix.print(messagesToAllele[d]);
                        System.err.println(selector0);
                        System.err.println(selector1);
                        System.exit(-1);
                    }
                }
            }

            if(!flag) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("Position: " + position);
                    System.err.println("Message to genotype from inside");
                    Matrix.print(messageToGenotypeFromInside);
                    System.err.println("Message to genotype from outside");
                    Matrix.print(messageToGenotypeFromOutside);
                    System.err.println("Message to haplotype from inside");
                    Matrix.print(messagesToAllele[d]);
                    System.err.println("0: "+selector0+", 1: "+selector1);
                    Matrix.print(messagesFromReadToAllele[d]);
                    System.err.println("step "+step);
                    Matrix.print(cache);
                    System.exit(-1);
                }
            }
            Matrix.normalize(messagesToAllele[d], numAlleleTypes);
            messagesToHaplotypeSelector[d][0] = value0/(value0+value1);
            messagesToHaplotypeSelector[d][1] = value1/(value0+value1);
        }
    }

    /**
     * Computes the log of the product over reads of (s0*a_i + s1*a_j) for each ordered pair.
     */
    private void messageFromAllelesToGenotype(ReadNode readNode, double[][] messagesFromAlleles, double[][] messageFromHaplotypeSelector, double[][] messageToGenotype) {
        int depth = readNode.depth();
        int numAlleleTypes = readNode.numAlleleTypes();
        // Index of the first allele type whose isReadHavingAllele entry is false; it stays at
        // numAlleleTypes when none is false, and then nothing is copied.
        int missingI = numAlleleTypes;
        boolean[] isMissingAlleles = readNode.isReadHavingAllele();
        for(int i = 0; i < numAlleleTypes; i++) {
            if(!isMissingAlleles[i]) {
                missingI = i;
                break;
            }
        }
        for(int i = 0; i < numAlleleTypes; i++) {
            // Every later type with a false entry copies row or column missingI instead of
            // evaluating the sum. This works because that row, and the column entry within the
            // current row, always lie at lower indices and are filled first.
            if(!isMissingAlleles[i] & i > missingI) {
                for(int j = 0; j < numAlleleTypes; j++) {
                    messageToGenotype[i][j] = messageToGenotype[missingI][j];
                }
            } else {
                for(int j = 0; j < numAlleleTypes; j++) {
                    if(!isMissingAlleles[j] & j > missingI) {
                        messageToGenotype[i][j] = messageToGenotype[i][missingI];
                    } else {
                        double value = 0.0;
                        for(int d = 0; d < depth; d++) {
                            value += Math.log( messageFromHaplotypeSelector[d][0]*messagesFromAlleles[d][i]
                                    +messageFromHaplotypeSelector[d][1]*messagesFromAlleles[d][j]);
                        }
                        messageToGenotype[i][j] = value;
                        if(Double.isNaN(value)) {
                            try {
                                throw new Exception("NaN Exception");
                            } catch (Exception e) {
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
        Matrix.sumExpNormalization(messageToGenotype, numAlleleTypes, numAlleleTypes);
    }

    /**
     * Sends both the current and previous selector marginals of each valid read to the controller,
     * keyed by read ID.
     */
    public void getHaplotypeSelector(DataController dataController) {
        int depth = readNode.depth();
        for(int d = 0; d < depth; d++) {
            if(readNode.validity(d)) {
                dataController.setHaplotypeSelectionValue(marginalsOfHaplotypeSelectors[d], marginalsOfHaplotypeSelectorsHat[d], readNode.getPileup().readID(d));
            }
        }
    }

    /**
     * Returns the live array, which the next beliefPropagation pass overwrites.
     */
    public double[][] getMarginalsOfHaplotypeSelector() {
        return marginalsOfHaplotypeSelectors;
    }

    public double[][] getMarginalsOfHaplotypeSelectorHat() {
        return marginalsOfHaplotypeSelectorsHat;
    }
    public void update() {
        readNode.update();
    }

    /**
     * Must run before beliefPropagation; otherwise h keeps the zeros from allocateMemory. Invalid
     * reads get the neutral 0.5, which makes their zygosity-to-selector message uniform.
     */
    public void setHaplotypeSelector(DataController dataController) {
        int depth = readNode.depth();
        for(int d = 0; d < depth; d++) {
            if(!readNode.validity(d)) {
                haplotypeSelectionParameters[d] = 0.5;
            } else {
                haplotypeSelectionParameters[d] = dataController.getHaplotypeSelectionParameter(readNode.getPileup().readID(d));
            }
        }
    }

    public AlleleFrequencyNode alleleFrequencyNode() {
        return alleleFrequencyNode;
    }



    public void printLog(double[][] values) {
        for(double[] valuePair : values) {
            printLog(valuePair);
        }
    }
    public ReadNode getReadNode() {
        return readNode;
    }


    /**
     * Turns log values into normalised probabilities after shifting by the maximum so that exp
     * cannot overflow. For example, (0, ln 3) prints 0.25 0.75; if every value is negative
     * infinity, NaN is printed.
     */
    public void printLog(double[] values) {
        double maxValue = Double.NEGATIVE_INFINITY;
        for(double value : values) {
            if(maxValue < value) {
                maxValue = value;
            }
        }
        double norm = 0.0;
        for(double value : values) {
            norm += Math.exp(value-maxValue);
        }
        for(double value : values) {
            System.err.print(Math.exp(value-maxValue)/norm + " ");
        }
        System.err.println();
    }
}
