/*
 * Models one pileup position as a node that links each read's observed allele to the candidate
 * alleles, with a mapping-error variable for each read and an optional "ignore" variable. The
 * constructor derives per-base error rates from base qualities, blends each read's mapping-error
 * rate with its mapping quality, and caches every read's log-likelihood under each allele in
 * readPotential. During message passing, messageFromReadToAlleles turns those potentials into
 * per-read allele messages, mixed with a uniform background by the error probability.
 * setMessageToMappingError sends allele beliefs back as error messages, which update() and reset()
 * fold into mappingErrorRates. The ignore slots stay null until activateMessageOnIgnore is called
 * for a read.
 */
package org.BeltaLin.HapMonster3;

import java.util.List;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

public class ReadNode {

    private ExtendedPileup pileup;
    /**
     * Per read, the combined message arriving at the ignore variable; while it is null the ignore
     * variable leaves the mapping message at the plain error prior.
     */
    private double[][] messagesFromIgnoresAndMainModelToIgnore;
    private double[][] messagesFromMappingToIgnore;
    /**
     * Per read, [0] error and [1] correct weights sent from the ignore variable to the mapping
     * variable, rewritten on each messageFromReadToAlleles call.
     */
    private double[][] messagesFromIgnoreToMapping;
    private double readSkipRate;
    private double wrongInsertionRate;
    /**
     * Indexed [allele][read]: log-likelihood of the read's observed allele given each candidate
     * allele, computed once in the constructor.
     */
    private double[][] readPotential;
    /**
     * Per read, the current probability that the read is mis-mapped; starts at zero and is blended
     * with the mapping-quality prior on each updateAlleleErrorRates call.
     */
    private double[] mappingErrorRates;
    private double[][] baseErrorRates;

    /**
     * Per read, [0] error and [1] correct weights sent from the alleles to the mapping variable;
     * both start at 0.5.
     */
    private double[][] messagesFromAlleleToMapping;

    public int type, position;
    private int reference;

    /**
     * Assuming the reads are aligned to the reference of correct length
     * corresponding to ref.
     */
    public ReadNode(ExtendedPileup pileup, int position, int ref, double readSkipRateArg, double insertionRateArg, int averageDepth) {

        this.pileup=pileup;

        this.readSkipRate = readSkipRateArg;
        this.wrongInsertionRate = insertionRateArg;
        this.reference = ref;
        this.position = position;
        readPotential = new double[pileup.numAlleleTypes()][pileup.depth()];

        int depth = pileup.depth();
        mappingErrorRates = new double[depth];
        baseErrorRates = new double[depth][];
        messagesFromAlleleToMapping = new double[depth][];
        messagesFromIgnoreToMapping = new double[depth][];
        messagesFromMappingToIgnore = new double[depth][];
        messagesFromIgnoresAndMainModelToIgnore = new double[depth][];

        for(int d = 0 ; d < depth ; d++) {
            if(pileup.validity(d)) {
                // Invalid reads keep null rows in every per-read array, so each later loop over
                // reads must test validity first.
                baseErrorRates[d] = new double[pileup.readLength(d)];
                messagesFromAlleleToMapping[d] = new double[]{0.5, 0.5};
                messagesFromIgnoreToMapping[d] = new double[]{0.5, 0.5};
                messagesFromMappingToIgnore[d] = null;
                messagesFromIgnoresAndMainModelToIgnore[d] = null;
            }
        }

        for(int d = 0 ; d < depth ; d++)
            if(pileup.validity(d)) {    //Invalid reads are skipped
                int readLength=pileup.readLength(d);
                double rate=0.005;     //Error rates at or below this are pulled toward it
                for(int i = 0 ; i < readLength ; i++) {
                    // The decoded error is scaled by 0.75, and small rates are then pulled toward
                    // 0.005. Example: a decoded 0.004 becomes 0.003, which is at most 0.005, so it
                    // turns into 0.003*0.75+0.005*0.25=0.0035; rates above 0.005 keep only the
                    // 0.75 scaling.
                    baseErrorRates[d][i] = 0.75*Utils.decodePhred(pileup.baseQualityPhredScores()[d][i]);
                    if(baseErrorRates[d][i]<= rate) {
                        double ratio=0.75;
                        baseErrorRates[d][i] = baseErrorRates[d][i]*ratio + rate*(1.-ratio);
                    }
                }
            }

        // With all messages at 0.5 and the rates still zero, this first blend leaves each rate at
        // alpha*prior/(alpha+1).
        updateAlleleErrorRates(messagesFromAlleleToMapping, mappingErrorRates, pileup);   //This is decided by the reads alone and no message in
        // Needs baseErrorRates filled above, since read() scores each base with them.
        updateReadPotential();
    }

    /**
     * Puts each valid read's allele-to-mapping messages back at 0.5/0.5 and blends again;
     * mappingErrorRates are not zeroed, so the blend starts from their current values.
     */
    public void reset() {
        int depth = pileup.depth();
        for(int d=0 ; d < depth ; d++) {
            if(pileup.validity(d)) {
                double[] messages = messagesFromAlleleToMapping[d];
                //[0->error]
                messagesFromAlleleToMapping[d][1] = 0.5;
                // messages is the same array as messagesFromAlleleToMapping[d], so both entries
                // end at 0.5.
                messages[0] = 0.5;
            }
        }
        updateAlleleErrorRates(messagesFromAlleleToMapping, mappingErrorRates, pileup);
    }

    /**
     * Each call folds the latest allele-to-mapping messages into mappingErrorRates once more, so
     * repeated calls move the rates step by step.
     */
    public void update() {
        updateAlleleErrorRates(messagesFromAlleleToMapping, mappingErrorRates, pileup);
    }

    public double[] getMessagesFromMappingToIgnore(int d) {
        return this.messagesFromMappingToIgnore[d];
    }

    /**
     * The mapping slot becomes non-null so setMessageToMappingError passes it to its helper, and
     * the incoming message [1,0] gives value0=e and value1=1-e in messagesFromIgnoreToMapping, the
     * same as the plain prior.
     */
    public void activateMessageOnIgnore(int d){
        messagesFromMappingToIgnore[d]=new double[]{0.5, 0.5};  //So that messages will be accepted from mapping to ignore
        messagesFromIgnoresAndMainModelToIgnore[d]=new double[]{1., 0.};  //[0->no effect]
    }

    public void updateMessagesFromOutsideToIgnore(double[][] messagesFromIgnoresToIgnore, double[][] messagesFromHaplotypeSelectorAndZygosityToIgnore) {
        for(int i=0 ; i < messagesFromIgnoresToIgnore.length ; i++) {
            if(messagesFromIgnoresToIgnore[i]==null) {

            }
        }
    }

    /**
     * For each read listed under each allele, sets the rate to (alpha*prior +
     * posterior)/(alpha+1), where prior is the decoded mapping quality and posterior is the error
     * probability given the current message; alpha weights the mapping quality against the current
     * estimate.
     */
    private void updateAlleleErrorRates(double[][] messagesFromAlleleToMapping, double[] mappingErrorRates, ExtendedPileup pileup) {
        double alpha; //Weight of the mapping-quality prior against the current estimate

        int numAlleleTypes= pileup.numAlleleTypes();

        for(int i=0 ; i < numAlleleTypes ; i++) {
            int[] pointers= pileup.allelePointers(i);
            if(pointers==null)
                continue;
            double pValue= pileup.getPValue(i);
            for(int j : pointers) {
                if(!pileup.validity(j))     //Skip invalid reads
                    continue;
                // alpha is 5 by default, 1 for alleles at index 4 and up, 2 when the p-value is
                // significant (overriding both), and 50 when the conditions below hold, overriding
                // all.
                alpha=5.;
                if(i>=4) {//Extended allele
                    alpha = 1.;
                }
                if(pValue< 1.0E-5) {    //Statistically significant
                    alpha = 2.;
                }
                int MAQ;
                // MAQ is assigned before the && test, so it holds the read's mapping quality even
                // when the branch is skipped and is used in the blend below. The reference allele
                // needs a first base quality of at least 30; other alleles need above 30 and must
                // not be between homopolymers.
                if((MAQ=pileup.MAQ(j))>30 && i < 4) {   //Mapped with high accuracy and a single-base allele
                    if(i==reference) {  //If it is ref allele
                        if(pileup.baseQualityPhredScores(j)[0]>=30) {
                            alpha=50.;
                        }
                    }
                    else if(!pileup.betweenHomopolymers()) {      //if not in case of hompolymer
                        if(pileup.baseQualityPhredScores(j)[0]>30)
                            alpha=50.;
                    }
                }
                //messagesFromAlleleToMapping[0->Phred]
                double norm= messagesFromAlleleToMapping[j][0]*mappingErrorRates[j] + messagesFromAlleleToMapping[j][1]*(1.- mappingErrorRates[j]);
                // Example: rate 0 and messages 0.5/0.5 give norm 0.5 and posterior 0; with alpha 5
                // and a decoded prior of 0.01 the rate becomes 0.05/6 ≈ 0.0083.
                mappingErrorRates[j]= alpha*Utils.decodePhred(MAQ) + messagesFromAlleleToMapping[j][0]*mappingErrorRates[j]/norm;
                mappingErrorRates[j]/= alpha+1;
            }
        }
    }

    /**
     * Scores each valid read's own allele, looked up via alleleID, against each candidate allele.
     */
    private void updateReadPotential() {
        byte[][] alleles = pileup.alleleTypes();
        boolean isMissing[]= pileup.isReadHavingAllele();
        // missingI ends at the first allele whose isReadHavingAllele flag is false, or at
        // numAlleleTypes if there is none.
        int missingI=pileup.numAlleleTypes();
        for(int i=0 ; i < pileup.numAlleleTypes() ; i++) {
            if(!isMissing[i]) {
                missingI=i;
                break;
            }
        }
        for(int i = 0 ; i < pileup.numAlleleTypes() ; i++) {
            // Each later allele with a false flag copies that first row instead of calling read().
            // Alleles with a true flag, and the first false one, are computed directly.
            if(!isMissing[i]&& i>missingI) {  //Reuse the potentials computed for the first such allele
                for(int d=0 ; d < pileup.depth() ; d++) {
                    readPotential[i][d]= readPotential[missingI][d];
                }
            }else {
                for(int d = 0 ; d < pileup.depth() ; d++) {
                    if(!pileup.validity(d))    //Skip invalid reads
                        continue;
                    int readID= pileup.alleleID(d);
                    readPotential[i][d] = read(alleles[readID], alleles[i], baseErrorRates[d]);
                    // A NaN potential would spread through every later normalization, so the run
                    // prints the read's base error rates and exits.
                    if(Double.isNaN(readPotential[i][d])) {
                        try {
                            throw new Exception("Not a number in read potential");
                        }catch (Exception e) {
                            e.printStackTrace();
                            Matrix.print(baseErrorRates[d]);
                            System.exit(-1);
                        }
                    }

                }
            }

        }
    }

    /**
     * Log-likelihood of the pileup under a pair of alleles: each read adds
     * log(0.5*exp(a)+0.5*exp(b)) of its two potentials. Example: a=b adds exactly a.
     */
    public double readProb(int allele1, int allele2) {
        double logProb=0.;
        for(int d=0 ; d < pileup.depth() ; d++) {
            logProb+= Functions.logSumOfExponentials(readPotential[allele1][d], readPotential[allele2][d]);
            logProb-=Math.log(2.);
        }
        return logProb;
    }

    //Log-likelihood of a read allele given an allele, comparing the overlapping bases and penalizing a length difference
    private double read(byte[] read, byte[] g, double[] baseErrorRates) {
        // Example: read ACG against allele ACT with per-base error 0.01 scores
        // 2*log(0.99)+log(0.01)-log(3), plus log(1-readSkipRate)+log(1-wrongInsertionRate) because
        // the lengths match.
        if(g.length== read.length) {
            double value=0.;
            for(int i = 0 ; i < g.length ; i++) {
                if(read[i]== g[i]) {
                    value+=Math.log(1.-baseErrorRates[i]);
                }else {
                    value+=Math.log(baseErrorRates[i])- Math.log(3.);   //Whatever the real bases, if there is a sequencing error, each base has equal probability
                }
            }
            return value+Math.log(1.-readSkipRate)+Math.log(1.-wrongInsertionRate);
        }else if(read.length> g.length) {
            double value=0.;
            for(int i = 0 ; i < g.length ; i++) {
                if(read[i]== g[i]) {
                    value+=Math.log(1.-baseErrorRates[i]);
                }else {
                    value+=Math.log(baseErrorRates[i])- Math.log(3.);   //Whatever the real bases, if there is a sequencing error, each base has equal probability
                }
            }
            return value+Math.log(1.-readSkipRate)+Math.log(wrongInsertionRate);
        }else {
            double value=0.;
            for(int i = 0 ; i < read.length ; i++) {
                if(read[i]== g[i]) {
                    value+=Math.log(1.-baseErrorRates[i]);
                }else{
                    value+=Math.log(baseErrorRates[i])- Math.log(3.);   //Whatever the real bases, if there is a sequencing error, each base has equal probability
                }
            }
            return value+Math.log(readSkipRate)+Math.log(1.-wrongInsertionRate);
        }
    }

    /**
     * For each valid read, weighs the error case (likelihood averaged uniformly over alleles)
     * against the correct case (likelihoods weighted by messagesToAllele[d]) and stores the
     * normalized pair.
     */
    public void setMessageToMappingError(double[][] messagesToAllele) {
        int depth=pileup.depth();
        int numAlleleTypes= pileup.numAlleleTypes();
        double inverseNumAlleleTypes=1./numAlleleTypes;
        for(int d=0 ; d < depth ; d++) {
            if(!pileup.validity(d))
                continue;
            double value0=0., value1=0.;
            for(int j = 0 ; j < numAlleleTypes ; j++) {
                double expReadPotential= Math.exp(readPotential[j][d]);
                value0+=expReadPotential;
                value1+= messagesToAllele[d][j]*expReadPotential;
            }
            // Example: two alleles with exp potentials 0.8 and 0.2 and messages 0.9/0.1 give
            // value0=0.5 and value1=0.74, so the error weight is 0.5/1.24 ≈ 0.403.
            value0*=inverseNumAlleleTypes;
            //[0->error]
            messagesFromAlleleToMapping[d][0]= value0/(value0+value1);
            messagesFromAlleleToMapping[d][1]= value1/(value0+value1);

            // The helper acts only when messagesFromMappingToIgnore[d] is non-null, which holds
            // only after activateMessageOnIgnore(d).
            messagesFromMappingToIgnore(messagesFromAlleleToMapping[d], mappingErrorRates[d], messagesFromMappingToIgnore[d]);
        }
    }

    private void messagesFromMappingToIgnore(double[] messagesFromAlleleToMapping, double mappingErrorRate, double[] messagesFromMappingToIgnore) {
        if(messagesFromMappingToIgnore!=null) {   //Null if not intended to send messages to ignore
            double value0=0., value1=0.;   //[0->error]
            value0+=messagesFromAlleleToMapping[0]*mappingErrorRate;
            value0+=messagesFromAlleleToMapping[1]*(1.- mappingErrorRate);
            value1+=messagesFromAlleleToMapping[0];
        }
    }

    public boolean validity(int d) {
        return pileup.validity(d);
    }

    /**
     * Builds, for each read, a distribution over alleles: the normalized potentials scaled by the
     * correct-mapping weight, plus a uniform 1/numAlleleTypes share scaled by the error weight, so
     * a likely mis-mapped read spreads evenly.
     */
    public void messageFromReadToAlleles(double[][] messagesToAllele) {
        int numAlleleTypes=pileup.numAlleleTypes();

        for(int d = 0 ; d < pileup.depth() ; d++) {
            // Invalid reads get equal zero log-potentials for every allele before normalization,
            // so no allele is favoured.
            if(!pileup.validity(d)) {
                for(int i=0 ; i < numAlleleTypes ; i++) {
                    messagesToAllele[d][i]=0.;
                }
                Matrix.sumExpNormalization(messagesToAllele[d], numAlleleTypes);
            }else {
                // The ignore-to-mapping message is refreshed first because its [0] and [1] are the
                // mixing weights used below.
                messagesFromIgnoreToMapping(messagesFromIgnoresAndMainModelToIgnore[d], mappingErrorRates[d], messagesFromIgnoreToMapping[d]);
                //[0=>error]
                for(int i=0 ; i < numAlleleTypes ; i++) {
                    messagesToAllele[d][i]=readPotential[i][d];
                    if(Double.isNaN(messagesToAllele[d][i])) {
                        try{
                            throw new Exception("NaN exception in read to haplotypes");
                        }catch(Exception e) {
                            e.printStackTrace();
                            System.err.println(readPotential[i][d]);
                            System.exit(-1);
                        }
                    }
                }
                Matrix.sumExpNormalization(messagesToAllele[d], numAlleleTypes);
                double backgroundProb=1./numAlleleTypes;
                // Example: four alleles, error weight 0.1 and normalized [0.7,0.1,0.1,0.1] become
                // 0.9*0.7+0.1*0.25=0.655 and 0.115 each, which still sum to 1.
                for(int i = 0 ; i < numAlleleTypes ; i++) {
                    messagesToAllele[d][i]*=messagesFromIgnoreToMapping[d][1];
                    messagesToAllele[d][i]+= messagesFromIgnoreToMapping[d][0]*backgroundProb;
                }
            }
        }
    }

    private void messagesFromIgnoreToMapping(double[] messagesToIgnore, double mappingErrorRate, double[] messagesFromIgnoreToMapping) {
        //messagesFromIgnoreToMapping[0->error]
        if(messagesToIgnore==null) {//Null means messages to ignore not activated
            messagesFromIgnoreToMapping[0]=mappingErrorRate; //[0:error]
            messagesFromIgnoreToMapping[1]=1-mappingErrorRate;
        }else {
            // The error weight is e*m[0]+m[1] and the correct weight is (1-e)*m[0], both
            // normalized; m[1] pushes the read toward error.
            double value0=mappingErrorRate* messagesToIgnore[0]+messagesToIgnore[1];    //[0:error]
            double value1=(1.-mappingErrorRate)*messagesToIgnore[0];
            messagesFromIgnoreToMapping[0]=value0/(value0+value1); //[0:error]
            messagesFromIgnoreToMapping[1]=value1/(value0+value1);
        }
    }
    //<editor-fold defaultstate="collapsed" desc="Redirects">
    public double[][] getBaseErrorRate() {
        return baseErrorRates;
    }

    public int depth() {
        return pileup.depth();
    }

    public int numAlleleTypes() {
        return pileup.numAlleleTypes();
    }
    //</editor-fold>

    public ExtendedPileup getPileup() {
        return pileup;
    }

    public boolean[] isReadHavingAllele() {
        return pileup.isReadHavingAllele();
    }

    /**
     * For debug.
     */
    public void show(int[] ids, List<ExtendedPileup>[] associationGraph, double[] haplotypeParameter, double[][] haplotypeMarginal) {
        // For each allele, column 1 counts and sums the haplotypeParameter values above 0.5, and
        // column 0 counts and sums those at or below 0.5.
        int[][] counter = new int[pileup.numAlleleTypes()][2]; //[0: haplotype1; 1: haplotype2]
        double[][] values = new double[pileup.numAlleleTypes()][2];
        for(int i = 0; i < counter.length; i++) {
            counter[i][1] = counter[i][0] = 0;
            values[i][1] = values[i][0] = 0;
        }
        for(int d = 0; d < pileup.depth(); d++) {
            // Invalid reads print the placeholder allele instead of a lookup.
            byte[] allele = Utils.BYTE_N_ARRAY;
            if(pileup.validity(d)) {
                allele = pileup.alleleTypes()[pileup.alleleID(d)];
            }
            System.err.print(d + ":");
            for(int i = 0; i < allele.length; i++) {
                System.err.print("\t" + (char) allele[i]);
            }
            System.err.print("\t" + haplotypeParameter[d] + "\t" + haplotypeMarginal[d][0] + "\t" + haplotypeMarginal[d][1]);
            // When ids is given, the read and its mate are also printed through ids; a mate ID of
            // -1 prints NA.
            if(ids == null) {
                System.err.println("\t" + pileup.readID(d) + "\t" + pileup.matePairID(d));
            } else {
                System.err.print("\t" + pileup.readID(d) + "\t" + pileup.matePairID(d) + "\t" + ids[pileup.readID(d)]);
                System.err.println("\t" + (pileup.matePairID(d) == -1 ? "NA" : ids[pileup.matePairID(d)]));
            }
            // Lists the positions of the pileups linked to the read, then those linked to its mate
            // when the mate ID is non-negative.
            if(associationGraph != null) {
                int ri = pileup.readID(d);
                System.err.print(ri + ":");
                for(ExtendedPileup pileup : associationGraph[ri]) {
                    System.err.print(" " + pileup.position());
                }
                System.err.println();
                int mi = pileup.matePairID(d);
                if(mi >= 0) {
                    System.err.print(mi + ":");
                    for(ExtendedPileup pileup : associationGraph[mi]) {
                        System.err.print(" " + pileup.position());
                    }
                    System.err.println();
                }
            }
            counter[pileup.alleleID(d)][1] += haplotypeParameter[d] > 0.5 ? 1 : 0;
            counter[pileup.alleleID(d)][0] += haplotypeParameter[d] <= 0.5 ? 1 : 0;
            values[pileup.alleleID(d)][1] += haplotypeParameter[d] > 0.5 ? haplotypeParameter[d] : 0;
            values[pileup.alleleID(d)][0] += haplotypeParameter[d] <= 0.5 ? haplotypeParameter[d] : 0;
        }
        for(int i = 0; i < counter.length; i++) {
            if(pileup.alleleCount(i) > 0) {
                System.err.print(i + "\t");
                for(byte c : pileup.alleleTypes()[i]) {
                    System.err.print((char) c);
                }
                // Prints, for each allele seen at least once, the mean parameter among reads above
                // 0.5, the mean among the rest (0 for an empty group), and the above-0.5 count
                // over the allele's total count.
                System.err.println("\t" + ((counter[i][1] > 0) ? (values[i][1] / counter[i][1]) : (0)) + "\t" + ((counter[i][0] > 0) ? (values[i][0] / counter[i][0]) : (0)) + "\t" + counter[i][1] + " / " + pileup.alleleCount(i));
            }
        }
    }
}
