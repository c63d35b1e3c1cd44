/*
 * Scores the reads covering one genome position as a node of a Markov random field, for use in
 * haplotype inference. The constructor turns base qualities into per-base error rates, blends
 * mapping quality into a per-read mapping error rate, and stores the log-likelihood of every read
 * under every hypothesized allele. After that, a caller alternates setMessageToMappingError, which
 * turns allele marginals into per-read mapping-error posteriors, with update, which folds those
 * posteriors back into mappingErrorRates. messageFromReadToAlleles then sends mapping-adjusted
 * allele messages. readPotential stays fixed after construction, and reads that fail
 * pileup.validity are skipped throughout.
 */
package org.BeltaLin.HapMonster2;

import java.util.List;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

// This is the reading node in the MRF graph
// Each read connects one read node to a few haplotype nodes
// multiple reads may connect to the same haplotype node
//
// Reading error models implemented here:
//      1. reading error, including gaps
//      2. mapping error
public class ReadNode
{
    private ExtendedPileup pileup; // pileup data
    /**
     * Log-likelihoods indexed [alleleType][read], filled once by updateReadPotential; entries for
     * invalid reads are left at 0.0.
     */
    private double[][] readPotential; // messages to alleles
    private double readSkipRate, wrongInsertionRate; // parameters for reading error models
    /**
     * Compared with allele-type indexes in updateAlleleErrorRates, so it must be an index into the
     * pileup's allele types.
     */
    private int reference; // the ID of reference allele in alleles
    public int position; // the position in the genome
    public int type;

    /**
     * Per read: [0] is the posterior that the read is mismapped and [1] that it is correctly
     * mapped. Entries stay null for invalid reads, so every access checks validity first.
     */
    private double[][] messageToMapping; // the messages between the read node and mapping error nodes
    /**
     * Per read and per base; read indexes it by allele position, so a read's length must cover the
     * compared allele bases.
     */
    private double[][] baseErrorRates; // base error rates
    public ReadNode(ExtendedPileup pileup_, int position_, int reference_, double readSkipRate_, double wrongInsertionRate_, int depth_)
    {
        pileup = pileup_;
        readSkipRate = readSkipRate_;
        wrongInsertionRate = wrongInsertionRate_;
        reference = reference_;
        position = position_;

        // Row count is the number of allele types and column count is the depth, the opposite
        // layout to messageToMapping.
        readPotential = new double[pileup.numAlleleTypes()][pileup.depth()];
        final int newDepth = pileup.depth();

        mappingErrorRates = new double[newDepth];
        baseErrorRates = new double[newDepth][];
        messageToMapping = new double[newDepth][]; //the message from the mapping error
        for (int i = 0; i < newDepth ; ++i)
        {
            if (pileup.validity(i)) //only consider valid nodes
            {
                baseErrorRates[i] = new double[pileup.readLength(i)];
                messageToMapping[i] = new double[2];
                // Uniform start: no evidence yet on whether the read is mismapped.
                messageToMapping[i][0] = messageToMapping[i][1] = 0.5;
            }
        }
        // rates at or below this value are blended towards it
        final double READING_ERROR_BASE_RATE_UPPER_BOUND = 0.005;
        // Example: a decoded quality of 0.001 scales to 0.00075, which is at or below 0.005 and
        // becomes 0.75*0.00075 + 0.25*0.005 = 0.0018125.
        final double ALPHA = 0.75;
        // Create base error rates basic according to base quality
        for (int i = 0; i < newDepth ; ++i) 
            if (pileup.validity(i))
            {
                final int lengthOfRead = pileup.readLength(i);
                final double lowerBound = READING_ERROR_BASE_RATE_UPPER_BOUND;

                for (int j = 0; j < lengthOfRead; ++j) {
                    this.baseErrorRates[i][j] = ALPHA * Utils.decodePhred(pileup.baseQualityPhredScores()[i][j]);
                    if (baseErrorRates[i][j] <= lowerBound) { // had better bound it
                        baseErrorRates[i][j] = ALPHA * baseErrorRates[i][j] + (1.0 - ALPHA) * lowerBound;
                    }
                }
            }
        // P(k,i) = P(m_{k,i} | H) P(r_k |H)
        updateAlleleErrorRates(messageToMapping, pileup);
        updateReadPotential();
    }
    public void reset() // reset the message from mapping error to read
    {
        // Puts the mapping messages back to 0.5/0.5 and recomputes mappingErrorRates, but leaves
        // readPotential unchanged.
        final int newDepth = pileup.depth();
        for (int i = 0; i < newDepth ; ++i) if (pileup.validity(i))
        {
            messageToMapping[i][0] = messageToMapping[i][1] = 0.50;
        }
        updateAlleleErrorRates(messageToMapping, pileup);
    }
    public void update() // iteratively update the graph (when marginal information from up-level is supplied)
    {
        // Only mapping error rates are refreshed here, using the messageToMapping last written by
        // setMessageToMappingError.
        updateAlleleErrorRates(messageToMapping, pileup);
    }
    private void updateAlleleErrorRates(double[][] messageToMapping_, ExtendedPileup pileup_)
    {
        final int newNumAlleleTypes = pileup_.numAlleleTypes();
        for (int k = 0; k < newNumAlleleTypes; ++k)
        {
            // Reads supporting allele type k; a null list means no read carries it.
            final int[] index4Alleles = pileup_.allelePointers(k);
            if (index4Alleles == null) continue;

            final double pValue = pileup_.getPValue(k);

            for (int t: index4Alleles) if (pileup_.validity(t))
            {
                double ALPHA = 5.0;

                // Later checks override earlier ones: a small p-value sets 2.0 even for indel
                // types, and the high-MAQ branch below can raise either to 50.
                if (k >= 4) ALPHA = 1.0; // for allele >= 4, alpha = 1.0
                if (pValue < 1E-5) ALPHA = 2.0;
                 
                // accept with high MAQ code
                final int originalMAQ = pileup_.MAQ(t);
                if (originalMAQ <= 30) 
                {
                    ; // the MAQ is low, just use the P_{I|D} 
                } 
                else
                { // MAQ > 30 
                    if(k < 4) // SNP
                    {
                        // A reference base needs a first base quality of at least 30, while a
                        // non-reference base outside a homopolymer needs more than 30.
                        if( k == this.reference ) // reference code
                        {
                            if( pileup_.baseQualityPhredScores(t)[0] >= 30 ) // to do add sig(p1+p2>p3)
                                ALPHA = 50;
                        }
                        else if( !pileup_.betweenHomopolymers() ) //not homopolymer
                        {
                            if( pileup_.baseQualityPhredScores(t)[0] > 30 )
                                ALPHA = 50;
                        }
                    }

                }
            
                // Weighted average of the value Utils.decodePhred gives for MAQ (weight ALPHA) and
                // the current mismapping posterior (weight 1). Example: ALPHA 5, decoded 0.001 and
                // posterior 0.5 give (0.005+0.5)/6 ≈ 0.084, while ALPHA 50 gives (0.05+0.5)/51 ≈
                // 0.0108.
                mappingErrorRates[t] = ALPHA * Utils.decodePhred(originalMAQ) + messageToMapping_[t][0];
                mappingErrorRates[t] /= ALPHA + 1.0;
            }
        }
    }
    // Updating the potential of reading vector assuming that the input haplotype is true
    private void updateReadPotential()
    {
        final byte[][] rawAlleles = pileup.alleleTypes(); // haplotypes of the original reads
        boolean[] f = pileup.isReadHavingAllele();
        // step is the first allele type with no supporting read, or the count of types if every
        // type has reads.
        int step = pileup.numAlleleTypes();
        for (int i = 0; i < pileup.numAlleleTypes(); ++i)
            if (!f[i]) { step = i; break;}
        for (int i = 0; i < pileup.numAlleleTypes(); ++i)
        {
            // Allele types after step that also have no reads copy row step instead of being
            // recomputed. Row step itself is still computed, because the condition is strictly
            // greater.
            if (!f[i] && (i > step) ) 
            {
                for (int j = 0; j < pileup.depth(); ++j)
                    readPotential[i][j] = readPotential[step][j];
                continue;
            }
            for (int j = 0; j < pileup.depth(); ++j) if (pileup.validity(j))
            {
                // Each read is scored by comparing its own observed allele with hypothesized
                // allele i.
                final int predId = pileup.alleleID(j);
                this.readPotential[i][j] = read(rawAlleles[predId], rawAlleles[i], baseErrorRates[j]);

                if (Double.isNaN(readPotential[i][j]))
                    try {
                        throw new Exception("Not a number in read potential");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Matrix.print(baseErrorRates[j]);
                        // A NaN potential is treated as fatal: the stack trace and the read's
                        // error rates are printed and the process exits.
                        System.exit(-1);
                    }
            } 
        }
    }
    // Given the read, true haplotype, and local base error rate, calculate P( r_i | h_{ j[i] } )
    // rawAllele is the allele observed in the read
    // allele is the hypothesized allele
    private double read(byte[] rawAllele, byte[] allele, double [] baseErrorRates)
    {
        // Returns a natural-log likelihood. The length comparison selects the case: equal lengths
        // mean no indel error, a longer observed allele means a wrong insertion, and a shorter one
        // means a skipped base.
        double re = 0;
        if (allele.length == rawAllele.length)
        {
            for (int i = 0; i < allele.length; ++i)
            {
                if (rawAllele[i] == allele[i])
                    re += Math.log(1.0 - baseErrorRates[i]);
                else
                    re += Math.log(baseErrorRates[i]) - Math.log(3.0);
            }
            re += Math.log(1.0 - readSkipRate); // no indel error
            re += Math.log(1.0 - wrongInsertionRate);
            return re;
        }
        else if (rawAllele.length > allele.length) // insertion
        {
            // Only the first allele.length bases are compared, so the extra inserted bases add no
            // per-base term.
            for (int i = 0; i < allele.length; ++i)
            {
                if (rawAllele[i] == allele[i])
                    re += Math.log(1.0 - baseErrorRates[i]);
                else
                    re += Math.log(baseErrorRates[i]) - Math.log(3.0);
            }
            re += Math.log(1.0 - readSkipRate); // no indel error
            re += Math.log(wrongInsertionRate);
            return re;
        }
        else // deletion
        {
            // Only the bases present in the read are compared against the start of the longer
            // hypothesized allele.
            for (int i = 0; i < rawAllele.length; ++i)
            {
                if (rawAllele[i] == allele[i])
                    re += Math.log(1.0 - baseErrorRates[i]);
                else
                    re += Math.log(baseErrorRates[i]) - Math.log(3.0);
            }
            re += Math.log(readSkipRate); // deletion error
            re += Math.log(1.0 - wrongInsertionRate);
            return re;
        }
    }

    /**
     * Log-likelihood of all reads under an equal mix of allele types i1 and i2. Subtracting log 2
     * per read gives each allele a weight of one half, and invalid reads contribute their zero
     * potentials.
     */
    public double readProb(int i1, int i2)
    {
        double answer = 0.0;
        for (int i = 0; i < pileup.depth(); ++i) {
            answer += Functions.logSumOfExponentials(readPotential[i1][i], readPotential[i2][i]);
            answer -= Math.log(2);
        }
        return answer;
    }

    /**
     * Per-read probability that the read is mismapped; it is written by updateAlleleErrorRates and
     * read by both message methods.
     */
    private double[] mappingErrorRates;
    // Given marginals of alleles, update marginal on mapping error
    public void setMessageToMappingError(double[][] messageToHaplotype)
    {
        final int newDepth = pileup.depth();
        final int newNumAlleleTypes = pileup.numAlleleTypes();
        // A mismapped read is assumed to come from any allele type with equal chance.
        final double newPrior = 1.0 / newNumAlleleTypes;
        for (int j = 0; j < newDepth; ++j) if (pileup.validity(j))
        {
            double containedInDecoyHaplotype = 0.0;
            double containedInHaplotype = 0.0;
            for (int i = 0; i < newNumAlleleTypes; ++i)
            {
                final double prob = Math.exp(readPotential[i][j]);
                containedInDecoyHaplotype += prob;
                containedInHaplotype += messageToHaplotype[j][i] * prob;
            }
            // Example: 2 types, rate 0.1, likelihoods 0.9 and 0.01, and haplotype message [1,0]
            // give decoy 0.1*0.5*0.91 = 0.0455 and haplotype 0.9*0.9 = 0.81, so the mismapping
            // posterior is 0.0455/0.8555 ≈ 0.053.
            containedInDecoyHaplotype *= mappingErrorRates[j] * newPrior;
            containedInHaplotype *= (1.0 - mappingErrorRates[j]);

            // Normalizing makes the two entries sum to one; update() then uses entry [0].
            messageToMapping[j][0] = containedInDecoyHaplotype / (containedInDecoyHaplotype + containedInHaplotype);
            messageToMapping[j][1] = containedInHaplotype / (containedInDecoyHaplotype + containedInHaplotype);
        }
    }
    // Is this read valid?
    public boolean validity(int i)
    {
        return pileup.validity(i);
    }
    // message from read to the alleles
    public void messageFromReadToAlleles(double[][] messageToAlleles)
    {
        int newNumAlleleTypes = pileup.numAlleleTypes();
        for (int i = 0; i < pileup.depth(); ++i)
        {
            // Invalid reads send all-zero log values, so they carry no preference between alleles.
            if (!pileup.validity(i))
            {
                for (int j = 0; j < newNumAlleleTypes; ++j)
                    messageToAlleles[i][j] = 0.0;
            }
            else for (int j = 0; j < newNumAlleleTypes; ++j)
            {
                messageToAlleles[i][j] = readPotential[j][i];
                if (Double.isNaN(messageToAlleles[i][j]))
                    try {
                        throw new Exception("NaN exception in read to haplotypes");
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.err.println(readPotential[j][i]);
                        System.exit(-1);
                    }
            }

            // Converts the log potentials into a normalized distribution before mixing.
            Matrix.sumExpNormalization(messageToAlleles[i], newNumAlleleTypes);
            final double containedInDecoyHaplotype = mappingErrorRates[i] / newNumAlleleTypes;
            for (int j = 0; j < newNumAlleleTypes; ++j) // currently, we use trival model
            {
                // Mixes the read's distribution with a uniform one by the mismapping rate.
                // Example: rate 0.1 and [0.8,0.2] over 2 types give [0.77,0.23].
                messageToAlleles[i][j] *= (1.0 - mappingErrorRates[i]);
                messageToAlleles[i][j] += containedInDecoyHaplotype;
            }
        }
    }
    public double[][] getBaseErrorRate()
    {
        // Returns the internal array itself, so changes made by a caller alter this node's rates.
        return this.baseErrorRates;
    }
    // number of read in the pileup
    public int depth()
    {
        return pileup.depth();
    }
    // number of alleles in the pileup
    public int numAlleleTypes()
    {
        return pileup.numAlleleTypes();
    }
    public ExtendedPileup getPileup()
    {
        return pileup;
    }

    public boolean[] isReadHavingAllele() { return pileup.isReadHavingAllele(); }

    /**
     * Diagnostic dump to standard error listing, for each read, its allele bases, haplotype
     * estimate, marginals, read and mate IDs with their clusters, and the positions linked to each
     * in the graph. Per allele type it then prints the mean estimate of reads above and at or
     * below 0.5, plus their counts.
     */
    public void show(int[] clusters, List<ExtendedPileup>[] graph, double[] haplotypeEstimation, double[][] haplotypeMarginal)
    {
        int[][] counter = new int[pileup.numAlleleTypes()][2];
        double[][] values = new double[pileup.numAlleleTypes()][2];
        for (int i = 0; i < counter.length; ++i)
        {
            counter[i][0] = counter[i][1] = 0;
            values[i][0] = values[i][1] = 0;
        }
        for (int i = 0; i < pileup.depth(); ++i)
        {
            // Invalid reads print as the N placeholder rather than an allele.
            byte[] a = Utils.BYTE_N_ARRAY;
            if (pileup.validity(i)) a = pileup.alleleTypes()[pileup.alleleID(i)];

            System.err.print(i + ":");
            for (int j = 0; j < a.length; ++j)
            {
                System.err.print("\t" + (char)(a[j]));
                if (pileup.validity(i)) 
                    ;
            }
            System.err.print("\t" + haplotypeEstimation[i]);
            System.err.print("\t" + haplotypeMarginal[i][0]);
            System.err.print("\t" + haplotypeMarginal[i][1]);

            if (clusters == null) {
                System.err.println("\t" + pileup.readID(i) + "\t" + pileup.matePairID(i));
            } else {
                System.err.print("\t" + pileup.readID(i) + "\t" + pileup.matePairID(i) + "\t" + clusters[pileup.readID(i)]);
                // A mate ID of -1 means there is no mate, so NA is printed instead of a cluster
                // lookup.
                System.err.println("\t" + ((pileup.matePairID(i) == -1)  ? "NA" : clusters[pileup.matePairID(i)]));
            }
            if (graph != null)
            {
                int ri = pileup.readID(i);
                System.err.print(ri + ":");
                for (ExtendedPileup p: graph[ri])
                    System.err.print(" " + p.position());
                System.err.println();

                ri = pileup.matePairID(i);
                if (ri >= 0)
                {
                    System.err.print(ri + ":");
                    for (ExtendedPileup p: graph[ri])
                        System.err.print(" " + p.position());
                    System.err.println();
                }
            }
            // Splits reads at an estimate of 0.5; reads exactly at 0.5 count on the low side.
            counter[pileup.alleleID(i)][1] += (haplotypeEstimation[i] > 0.50) ? 1 : 0;
            counter[pileup.alleleID(i)][0] += (haplotypeEstimation[i] <= 0.50) ? 1 : 0;
            values[pileup.alleleID(i)][1] += (haplotypeEstimation[i] > 0.50) ? haplotypeEstimation[i] : 0.0;
            values[pileup.alleleID(i)][0] += (haplotypeEstimation[i] <= 0.50) ? haplotypeEstimation[i] : 0.0;
        }
        for (int i = 0; i < counter.length; ++i)
            if (pileup.alleleCount(i) > 0)
            {
                System.err.print(i + "\t");
                for (byte c: pileup.alleleTypes()[i])
                    System.err.print((char)c);
                // Averages are guarded so that a group with no reads prints 0.0 rather than
                // dividing by zero.
                System.err.println("\t" + ((counter[i][1] > 0) ? values[i][1] / counter[i][1] : 0.0) + "\t" + ((counter[i][0] > 0) ? values[i][0] / counter[i][0] : 0.0) + "\t" + counter[i][1] + " / " + pileup.alleleCount(i));

            }

    }
}
