/*
 * Represents one pileup position as a factor node that links reads to alleles in a
 * haplotype-assembly graphical model. The constructor turns base qualities into per-base error
 * rates, blends mapping quality with the current mismapping message into a per-read mapping error
 * rate, and computes once the log-likelihood of every read under every allele. The caller then
 * alternates: setMessageToMappingError stores a two-state mismapping message per read, update()
 * folds it into the mapping error rates, and messageFromReadToAlleles fills a caller-owned array
 * with per-read allele messages. readProb scores an allele pair from the same likelihoods, and
 * show prints per-read and per-allele diagnostics to standard error.
 */
package org.BeltaLin.HapMonster4;

import java.util.List;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

/**
 * This class represent the mapping factor nodes in the graphical model for 
 * haplotype assembly.
 * <p/>
 * This class uses (and does not change) information given by other nodes to
 * compute messages from here and update alleles. The messages from other nodes
 * are represented by 2 dimensional arrays (and stored as self variables): 
 * messageToMapping.
 * <p/>
 * The messages from this node to other nodes are returned to caller and stored
 * in the caller itself.
 *
 */
public class ReadNode {
    public int type;
    public int position;
    /**
     * Allele index of the reference, compared with allele indices when choosing the weight given
     * to mapping quality.
     */
    private int reference;
    private ExtendedPileup pileup;
    /**
     * Only used by read(): the skip rate is charged when a read is shorter than the allele, the
     * insertion rate when it is longer.
     */
    private double readSkipRate, wrongInsertionRate;

    /**
     * Log-likelihoods of each read given each allele, indexed by allele and
     * read.
     */
    private double[][] readPotential;
    /**
     * Per-read probability of mismapping; entries of invalid reads and of reads not listed under
     * any allele stay 0.
     */
    private double[] mappingErrorRates;
    /**
     * Per read, index 0 holds the mismapping weight and index 1 the correct-mapping weight; rows
     * of invalid reads are null, so every access is guarded by validity.
     */
    private double[][] messageToMapping;
    /**
     * Per read and base position; rows of invalid reads are null.
     */
    private double[][] baseErrorRates;

    /**
     * Builds the node for a pileup and initializes the messages, error rates
     * and read potentials.
     */
    public ReadNode(ExtendedPileup pileupData, int position, int reference, double readSkipRate, double wrongInsertionRate, int averageDepth) {
        this.pileup = pileupData;
        this.readSkipRate = readSkipRate;
        this.wrongInsertionRate = wrongInsertionRate;
        this.reference = reference;
        this.position = position;

        // Invalid reads still get a column here; it stays 0 because only valid reads are filled in
        // below.
        readPotential = new double[pileupData.numAlleleTypes()][pileupData.depth()];

        int depth = pileupData.depth();

        mappingErrorRates = new double[depth];

        baseErrorRates = new double[depth][];

        messageToMapping = new double[depth][];

        // Initializations
        for (int d = 0; d < depth; d++) {
            if (pileupData.validity(d)) {
                baseErrorRates[d] = new double[pileupData.readLength(d)];
                messageToMapping[d] = new double[2];
                messageToMapping[d][0] = messageToMapping[d][1] = 0.5;
            }
        }

        /**
         * Initialize the error rates using base quality
         */
        for (int d = 0; d < depth; d++) {
            if (pileup.validity(d)) {
                int readLength = pileup.readLength(d);
                double rate = 0.005;

                for (int i = 0; i < readLength; i++) {
                    // The decoded quality is scaled by 0.75 before being stored as the base error
                    // rate.
                    baseErrorRates[d][i] = 0.75 * Utils.decodePhred(pileup.baseQualityPhredScores()[d][i]);
                    // Pull very small error rates towards the floor rate
                    if (baseErrorRates[d][i] <= rate) {
                        // Rates at or below the floor move a quarter of the way toward it, e.g.
                        // 0.001 becomes 0.75*0.001 + 0.25*0.005 = 0.002, so they stay at or below
                        // 0.005 but never reach log(0) in read().
                        baseErrorRates[d][i] = 0.75 * baseErrorRates[d][i] + 0.25 * rate;
                    }
                }
            }
        }

        // Must follow the base-rate loop because updateReadPotential reads baseErrorRates; the 0.5
        // messages make the first mapping error rates half prior.
        updateAlleleErrorRates(messageToMapping, pileup);
        updateReadPotential();
    }

    /**
     * Reset the messages to mapping to 0.5 each and recompute the mapping
     * error rates.
     */
    public void reset() {
        int depth = pileup.depth();

        for (int d = 0; d < depth; d++) {
            if (pileup.validity(d)) {
                // Only the messages are reset; readPotential keeps the values computed in the
                // constructor.
                messageToMapping[d][0] = messageToMapping[d][1] = 0.5;
            }
        }

        updateAlleleErrorRates(messageToMapping, pileup);
    }

    /**
     * Use current message to mapping to update the error rates.
     */
    public void update() {
        updateAlleleErrorRates(messageToMapping, pileup);
    }

    /**
     * Update the mapping error rate based on the messages to mapping, the
     * mapping qualities and the quality of SNV calls.
     */
    private void updateAlleleErrorRates(double[][] messageToMapping, ExtendedPileup pileupData) {
        int numAlleleTypes = pileupData.numAlleleTypes();

        double pValue, alpha;
        int[] pointers;
        int MAQ;
        for (int i = 0; i < numAlleleTypes; i++) {
            pointers = pileupData.allelePointers(i);

            if (pointers != null) {
                //Determine alpha
                pValue = pileupData.getPValue(i);
                // Only reads listed under some allele get a mapping error rate; each read is
                // assumed to appear under one allele, since a later allele would overwrite it.
                for (int j : pointers) {
                    if (pileupData.validity(j)) {

                        alpha = 5.0;
                        // Choice of alpha: 5 by default, 1 for allele indices 4 and above, 2
                        // whenever the allele p-value is below 1e-5, and 50 for high-MAQ reads of
                        // the first four alleles whose first base quality passes the check below.
                        if (i >= 4) {
                            alpha = 1.0;
                        }
                        if (pValue < 1e-5) {
                            alpha = 2.0;
                        }

                        MAQ = pileupData.MAQ(j);
                        if (MAQ > 30 && i < 4) {
                            if (i == reference) {
                                if (pileupData.baseQualityPhredScores(j)[0] >= 30) {
                                    alpha = 50.0;
                                }
                            } else {
                                // A non-reference allele also needs the site not to lie between
                                // homopolymers and a strictly higher first-base quality than the
                                // reference case.
                                if (!pileupData.betweenHomopolymers()) {
                                    if (pileupData.baseQualityPhredScores(j)[0] > 30) {
                                        alpha = 50.0;
                                    }
                                }
                            }
                        }

                        // Weighted average of the mapping-quality error and the current mismapping
                        // message: with a decoded MAQ of 0.01, message 0.5 and alpha 5 the rate is
                        // (0.05 + 0.5) / 6, about 0.092; larger alpha trusts MAQ more.
                        mappingErrorRates[j] = alpha * Utils.decodePhred(MAQ) + messageToMapping[j][0];
                        mappingErrorRates[j] /= (alpha + 1);
                    }
                }
            }
        }
    }

    /**
     * This method calculates the read potential, e.g. P(obs | geneotype) for
     * each allele.
     */
    private void updateReadPotential() {
        //Alleles not carried by any read, after the first such allele, reuse the read potentials of that first allele

        byte[][] alleles = pileup.alleleTypes();
        // Holds the isReadHavingAllele flags; the search below stops at the first allele whose
        // flag is false.
        boolean[] isMissing = pileup.isReadHavingAllele();

        // If every flag is true, missingI stays past the last allele and every allele is computed
        // directly.
        int missingI = pileup.numAlleleTypes();
        for (int i = 0; i < pileup.numAlleleTypes(); i++) {
            if (!isMissing[i]) {
                missingI = i;
                break;
            }
        }

        for (int i = 0; i < pileup.numAlleleTypes(); i++) {
            if (!isMissing[i] && i > missingI) {
                for (int d = 0; d < pileup.depth(); d++) {
                    // Reuse is valid because a flagged allele's row depends on no read carrying it
                    // only through the comparison in read(), so later such rows repeat the first
                    // one.
                    readPotential[i][d] = readPotential[missingI][d];
                }
            } else {
                for (int d = 0; d < pileup.depth(); d++) {

                    if (pileup.validity(d)) {
                        // The read's own sequence is the allele it was assigned, compared with the
                        // candidate allele i.
                        int readID = pileup.alleleID(d);
                        readPotential[i][d] = read(alleles[readID], alleles[i],
                                baseErrorRates[d]);
                        // A NaN likelihood would poison every message, so the process prints the
                        // base rates and exits.
                        if (Double.isNaN(readPotential[i][d])) {
                            try {
                                throw new Exception("Not a number in read potential");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Matrix.print(baseErrorRates[d]);
                                System.exit(-1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The read probability without considering hidden variables.
     */
    public double readProb(int allele1, int allele2) {
        double logProb = 0;
        for (int d = 0; d < pileup.depth(); d++) {

            // Subtracting log 2 per read averages the two likelihoods, giving the log-likelihood
            // of all reads under an equal mix of the two alleles; invalid reads have 0 in both
            // rows.
            logProb += Functions.logSumOfExponentials(
                    readPotential[allele1][d],
                    readPotential[allele2][d]);
            logProb -= Math.log(2);
        }


        return logProb;
    }

    /**
     * The following function specifies how to calculate the read probilities.
     * It is <i>decoupled</i> from the rest of the code. This makes it easy to
     * allow other alternative definitions easily.
     *
     * @param read
     * @param g
     * @param baseErrorRates
     * @return
     */
    private double read(byte[] read, byte[] g, double[] baseErrorRates) {
        if (g.length == read.length) {
            double value = 0;
            for (int i = 0; i < g.length; i++) {
                // Matching bases cost log(1 - e); a mismatch costs log(e / 3), spreading the error
                // over the three other bases.
                if (read[i] == g[i]) {
                    value += Math.log(1 - baseErrorRates[i]);
                } else {
                    value += Math.log(baseErrorRates[i]) - Math.log(3);
                }
            }
            // For read "AC" against allele "AG" with e = 0.01 at each base, the value is log 0.99
            // + log(0.01 / 3) + log(1 - skip) + log(1 - insertion).
            return value + Math.log(1 - readSkipRate) + Math.log(1 - wrongInsertionRate);
        } else if (read.length > g.length) {
            double value = 0;
            for (int i = 0; i < g.length; i++) {
                if (read[i] == g[i]) {
                    value += Math.log(1 - baseErrorRates[i]);
                } else {
                    value += Math.log(baseErrorRates[i]) - Math.log(3);
                }
            }
            return value + Math.log(1 - readSkipRate) + Math.log(wrongInsertionRate);
        } else {
            double value = 0;
            for (int i = 0; i < read.length; i++) {
                if (read[i] == g[i]) {
                    value += Math.log(1 - baseErrorRates[i]);
                } else {
                    value += Math.log(baseErrorRates[i]) - Math.log(3);
                }
            }
            return value + Math.log(readSkipRate) + Math.log(1 - wrongInsertionRate);
        }
    }

    /**
     * Recomputes each valid read's mismapping message from the caller's per-read allele weights
     * messageToHaplotype[d][j].
     */
    public void setMessageToMappingError(double[][] messageToHaplotype) {
        int depth = pileup.depth();
        int numAlleles = pileup.numAlleleTypes();
        double value0, value1;

        double inverseNumAlleles = 1.0 / numAlleles;

        for (int d = 0; d < depth; d++) {

            if (pileup.validity(d)) {
                value0 = value1 = 0;
                for (int j = 0; j < numAlleles; j++) {
                    double expReadPotential = Math.exp(readPotential[j][d]);
                    value0 += expReadPotential;
                    value1 += messageToHaplotype[d][j] * expReadPotential;
                }

                // Mismapped branch: the mapping error rate times the plain average likelihood over
                // alleles; correct branch: one minus the rate times the weighted likelihood.
                value0 *= mappingErrorRates[d] * inverseNumAlleles;
                value1 *= (1 - mappingErrorRates[d]);

                // Normalized pair; e.g. likelihoods 0.9 and 0.1, weights 1 and 0, rate 0.1 give
                // 0.05 and 0.81, so message 0 is about 0.058.
                messageToMapping[d][0] = value0 / (value0 + value1);
                messageToMapping[d][1] = value1 / (value0 + value1);
            }
        }

    }

    public boolean validity(int d) {
        return pileup.validity(d);
    }

    /**
     * Set the messages to each of the alleles. Note: invalid reads give the
     * same probability to every allele.
     *
     * @param messageToAlleles
     */
    public void messageFromReadToAlleles(double[][] messageToAlleles) {

        int numAlleles = pileup.numAlleleTypes();

        for (int d = 0; d < pileup.depth(); d++) {

            // Zero log-likelihoods for an invalid read give every allele the same value after
            // normalization.
            if (!pileup.validity(d)) {
                for (int i = 0; i < numAlleles; i++) {
                    messageToAlleles[d][i] = 0;
                }
            } else {

                for (int i = 0; i < numAlleles; i++) {
                    messageToAlleles[d][i] = readPotential[i][d];
                    if (Double.isNaN(messageToAlleles[d][i])) {
                        try {
                            throw new Exception("NaN exception in read to haplotypes");
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.err.println(readPotential[i][d]);
                            System.exit(-1);
                        }
                    }
                }

            }
            // Turns the log-likelihood row into probabilities before mixing in the mismapping
            // share.
            Matrix.sumExpNormalization(messageToAlleles[d], numAlleles);

            // Invalid reads have a 0 mapping error rate, so their uniform row passes through
            // unchanged.
            double backgroundProb = mappingErrorRates[d] / numAlleles;

            for (int i = 0; i < numAlleles; i++) {
                // Mixes with a uniform background: with two alleles, probabilities 0.8 and 0.2 and
                // rate 0.1 give 0.77 and 0.23.
                messageToAlleles[d][i] *= (1.0d - mappingErrorRates[d]);
                messageToAlleles[d][i] += backgroundProb;
            }
        }
    }

    /**
     * Get the internal representation of the base error rates.
     *
     * @return
     */
    public double[][] getBaseErrorRate() {
        // Returns the live array, so caller edits change later lookups, but readPotential was
        // already computed in the constructor and is not refreshed.
        return this.baseErrorRates;
    }

    public int depth() {
        return pileup.depth();
    }

    /**
     * Get the number of allele types.
     *
     * @return
     */
    public int numAlleleTypes() {
        return this.pileup.numAlleleTypes();
    }

    public ExtendedPileup getPileup() {
        return pileup;
    }

    public boolean[] isReadHavingAllele() {
        return this.pileup.isReadHavingAllele();
    }

    /**
     * haplotypeParameter and haplotypeMarginal are indexed by read position d; ids and
     * associationGraph are indexed by read ID and may be null to skip those columns.
     */
    public void show(int ids[], List<ExtendedPileup>[] associationGraph, double[] haplotypeParameter, double[][] haplotypeMarginal) {
        int[][] counter = new int[this.pileup.numAlleleTypes()][2];
        double[][] values = new double[this.pileup.numAlleleTypes()][2];
        for (int i = 0; i < counter.length; i++) {
            counter[i][0] = counter[i][1] = 0;
            values[i][0] = values[i][1] = 0;
        }

        byte[] allele;
        for (int d = 0; d < this.pileup.depth(); d++) {
            // Invalid reads print the N placeholder instead of an allele.
            allele = Utils.BYTE_N_ARRAY;
            if (this.pileup.validity(d)) {
                allele = this.pileup.alleleTypes()[this.pileup.alleleID(d)];
            }
            System.err.print(d + ":");
            for (int i = 0; i < allele.length; i++) {
                System.err.print("\t" + (char) allele[i]);
            }
            System.err.print("\t" + haplotypeParameter[d] + "\t" + haplotypeMarginal[d][0] + "\t" + haplotypeMarginal[d][1]);


            if (ids == null) {
                System.err.println("\t" + this.pileup.readID(d) + "\t" + this.pileup.matePairID(d));
            } else {
                System.err.print("\t" + this.pileup.readID(d) + "\t" + this.pileup.matePairID(d) + "\t" + ids[this.pileup.readID(d)]);
                // A mate ID of -1 prints NA instead of indexing ids.
                System.err.println("\t" + ((this.pileup.matePairID(d) == -1) ? "NA" : ids[this.pileup.matePairID(d)]));
            }
            if (associationGraph != null) {
                int ri = this.pileup.readID(d);
                System.err.print(ri + ":");
                // The loop variable shadows the field pileup, so position() here belongs to each
                // associated pileup.
                for (ExtendedPileup pileup : associationGraph[ri]) {
                    System.err.print(" " + pileup.position());
                }
                System.err.println();
                int mi = this.pileup.matePairID(d);
                if (mi >= 0) {
                    System.err.print(mi + ":");
                    for (ExtendedPileup pileup : associationGraph[mi]) {
                        System.err.print(" " + pileup.position());
                    }
                    System.err.println();
                }
            }

            // Splits reads of each allele at 0.5 on haplotypeParameter, counting them and summing
            // the parameter so the averages below can be formed.
            counter[this.pileup.alleleID(d)][1] += (haplotypeParameter[d] > .5) ? 1 : 0;
            counter[this.pileup.alleleID(d)][0] += (haplotypeParameter[d] <= .5) ? 1 : 0;
            values[this.pileup.alleleID(d)][1] += (haplotypeParameter[d] > .5) ? (haplotypeParameter[d]) : 0;
            values[this.pileup.alleleID(d)][0] += (haplotypeParameter[d] <= .5) ? (haplotypeParameter[d]) : 0;
        }
        for (int i = 0; i < counter.length; i++) {
            // Only alleles observed at least once are reported, each with its mean parameter above
            // and at or below 0.5 and the share of reads above 0.5.
            if (this.pileup.alleleCount(i) > 0) {
                System.err.print(i + "\t");
                for (byte c : this.pileup.alleleTypes()[i]) {
                    System.err.print((char) c);
                }
                System.err.println("\t" + ((counter[i][1] > 0) ? (values[i][1] / counter[i][1]) : 0.0) + "\t" + ((counter[i][0] > 0) ? (values[i][0] / counter[i][0]) : 0.0) + "\t" + counter[i][1] + " / " + this.pileup.alleleCount(i));
            }
        }
    }
}
