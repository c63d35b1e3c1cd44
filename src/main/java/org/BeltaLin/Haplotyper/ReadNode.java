/*
 * Models the reads stacked at one position as a node: each read gets a per-base error rate from
 * its base qualities and a mapping error rate from its mapping quality. From these the node
 * builds, for every allele type, a log-likelihood of each read. The constructor fills the error
 * rates before that likelihood table, and no later call rebuilds the table.
 * setMessageToMappingError followed by update() changes only the mapping error rates.
 * messageFromReadToHaplotypes turns the table into per-read distributions over allele types, and
 * the marginal-likelihood methods and getQ score allele pairs from it; simpleMarginalLikelihood
 * first counts alleles across the neighbouring nodes it is given.
 */
package org.BeltaLin.Haplotyper;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

public class ReadNode {
	/**
	 * Read by the private readProb to choose which neighbouring nodes' depths to test (0 uses
	 * readNodes[1] and [2], any other value uses readNodes[0]), and by other nodes in the two-copy
	 * case. The constructor never sets it, so it stays 0 until assigned from outside.
	 */
	public int type;
	public int position;
	/**
	 * Allele index treated as the reference: reads of other alleles get their low base error rates
	 * raised, and reads of this allele need only base quality 30, not over 30, for the high
	 * mapping weight.
	 */
	private int reference;
	private ExtendedPileup pileupData;
	private double readSkipRate;
	private double wrongInsertionRate;
	/**
	 * Log-likelihood of each read under each allele type, indexed [allele][read]. Entries of
	 * invalid reads stay 0, so such reads add exactly 0 to readProb(a, b), since log((1 + 1) / 2)
	 * = 0.
	 */
	private double[][] readPotential;
	/**
	 * Per-read mapping error probability, a weighted mix of the decoded MAQ and messageToMapping;
	 * it stays 0 for invalid reads.
	 */
	private double[] mappingErrorRates;
	/**
	 * Two-way message per valid read; index 0 is the weight given to a mapping error and is the
	 * only entry fed back into mappingErrorRates. It starts at 0.5/0.5 and is null for invalid
	 * reads.
	 */
	private double[][] messageToMapping;
	/**
	 * Per-read, per-base error probability, sized to each valid read's length and null for invalid
	 * reads.
	 */
	private double[][] baseErrorRates;
	/**
	 * Allele counts summed over the nodes passed to simpleMarginalLikelihood; the private readProb
	 * reads it, so it must be filled first.
	 */
	private int[] totalAlleleCount;
	
	public ReadNode(ExtendedPileup pileupdData, int position, int reference, double readSkipRate, double wrongInsertionRate, int averageDepth){
		this.pileupData = pileupdData;
		this.readSkipRate = readSkipRate;
		this.wrongInsertionRate = wrongInsertionRate;
		this.reference = reference;
		this.position = position;
		readPotential = new double[pileupdData.numAlleleTypes()][pileupdData.depth()];
		int depth = pileupdData.depth();
		mappingErrorRates = new double[depth];
		baseErrorRates = new double[depth][];
		messageToMapping = new double[depth][];
		// Invalid reads get no arrays at all, so every later loop must skip them by validity.
		for(int d = 0; d < depth; d++) if(pileupdData.validity(d)){
			baseErrorRates[d] = new double[pileupdData.readLength(d)];
			messageToMapping[d] = new double[2];
			messageToMapping[d][1] = messageToMapping[d][0] = 0.5;			
		}
		
		for(int d = 0; d < depth; d++) if(pileupdData.validity(d)){
			int readLength = pileupdData.readLength(d);
			// For non-reference reads, a base whose error is at or below this floor is pulled a
			// quarter of the way toward it. For example, a decoded 0.001 gives 0.00075, then
			// 0.00075*0.75 + 0.005*0.25 = 0.0018125 at an average depth of 12 or more.
			double rate = (averageDepth < 12) ? 0.01 : 0.005;
			for(int i = 0; i < readLength; i++){
				baseErrorRates[d][i] = 0.75*Utils.decodePhred(pileupdData.baseQualityPhredScores()[d][i]);
				if(pileupdData.alleleID(d) != reference && baseErrorRates[d][i] <= rate) {
					double ratio = 0.75;
					baseErrorRates[d][i] = baseErrorRates[d][i]*ratio + rate*(1-ratio);
				}
			}
		}
		
		// Mapping errors start from the initial 0.5 message; read potentials need the base error
		// rates filled above.
		updateAlleleErrorRates(messageToMapping, pileupdData);
		updateReadPotential();
	}

	
	/**
	 * Recomputes mapping error rates from messageToMapping as last set by
	 * setMessageToMappingError; read potentials are not recomputed.
	 */
	public void update(){
		updateAlleleErrorRates(messageToMapping, pileupData);
	}

	/**
	 * Reaches reads through each allele type's pointer list rather than by depth index, so a read
	 * is updated once per list that holds it.
	 */
	private void updateAlleleErrorRates(double[][] messageToMapping, ExtendedPileup pileupData) {
		int numAlleleTypes = pileupData.numAlleleTypes();
		for(int i = 0; i < numAlleleTypes; i++){
			int [] pointers = pileupData.allelePointers(i); 
			if(pointers == null) continue;
			pileupData.getPValue(i);
			for(int j : pointers){
				if(!pileupData.validity(j)) continue;
				// Weight of the MAQ term against the message: 10 for types 0-3 and 1 for types 4
				// and above, overridden to 50 for a single-base read with MAQ over 30 and a high
				// enough base quality. For example, alpha 10, decoded MAQ 0.001 and message 0.5
				// give (0.01 + 0.5) / 11 ≈ 0.0464.
				double alpha = 10; 
				if(i>=4) alpha = 1;
				int MAQ = pileupData.MAQ(j);
				if(MAQ > 30 && pileupData.baseQualityPhredScores(j).length == 1 && (pileupData.baseQualityPhredScores(j)[0] > 30 || (pileupData.baseQualityPhredScores(j)[0] >= 30 && i == reference) )) alpha = 50;
				mappingErrorRates[j] = alpha*Utils.decodePhred(MAQ) + messageToMapping[j][0];
				mappingErrorRates[j] /= (alpha + 1.0);
			}
		}
	}
	
	/**
	 * Scores read d's own allele sequence against allele type i with that read's per-base error
	 * rates.
	 */
	private void updateReadPotential(){
		byte[][] alleles = pileupData.alleleTypes();
		boolean[] isMissing = pileupData.isReadHavingAllele();
		// missingI becomes the first allele type whose isReadHavingAllele flag is false, or
		// numAlleleTypes if none is.
		int missingI = pileupData.numAlleleTypes();
		for(int i = 0; i < pileupData.numAlleleTypes(); i++){
			if(isMissing[i]) continue;
			missingI = i;
			break;
		}
		
		for(int i = 0; i < pileupData.numAlleleTypes(); i++) {
			// Rows are computed for flagged types and for types up to missingI. Every later
			// unflagged type copies row missingI, so all unflagged types share the first one's
			// likelihoods.
			if(isMissing[i] || i<=missingI){ // we need to add potential from missing reads.
				for(int d = 0; d < pileupData.depth(); d++){
					if(pileupData.validity(d)){
						int readID = pileupData.alleleID(d);
						readPotential[i][d] = read(alleles[readID], alleles[i], baseErrorRates[d]);
						// A NaN likelihood prints the read's base error rates and ends the
						// process.
						if(Double.isNaN(readPotential[i][d])) {
							try { throw new Exception("Not a number in read potential"); } 
							catch (Exception e) {e.printStackTrace(); Matrix.print(baseErrorRates[d]); System.exit(-1);}
						}
					}
				}
			} else{ // otherwise the potential is exactly equal to the missing potential
				for(int d = 0; d < pileupData.depth(); d++){
					readPotential[i][d] = readPotential[missingI][d];
				}
			}
		}
	}
	
	/**
	 * Log posterior of the unordered pair (allele1, allele2) among all unordered pairs i <= j of
	 * this node's allele types, with equal weight per pair. Each read is scored as the mean of its
	 * two allele likelihoods. The counts gathered from readNodes can switch rare-allele reads to a
	 * 0.1 error rate.
	 */
	public double simpleMarginalLikelihood(int allele1, int allele2, int referenceAllele, int averageDepth, ReadNode [] readNodes, boolean debug){
		if(pileupData.depth() == 0){ // for inner nodes that are not connected to any reads
			// For n allele types this returns log(2 / (n(n - 1))); for example, n = 5 gives
			// log(0.1).
			return Math.log(2) - Math.log(pileupData.numAlleleTypes()) - Math.log(pileupData.numAlleleTypes()-1);
		}

		// calculate total allele count
		// in order to do so, for each allele, we will find all matches across each node and sum the depth.
		// this will be used later to decide if rare allele should be recounted later.
		
		totalAlleleCount = new int[pileupData.numAlleleTypes()];
		for(int i=0; i < pileupData.numAlleleTypes(); i++){
			int counter = 0;
			// Types 0-5 are matched by index across nodes. Higher types are matched by comparing
			// sequences with each node's types from index 5 up, counting only the first match per
			// node.
			if(i <= 5){ // this makes sense for ACGT-N, but what about indels	
				for(ReadNode readNode : readNodes) counter += readNode.getPileupData().alleleCount(i); // so here choose by position match.
			} else {
				byte[] bases = pileupData.alleleTypes()[i]; // this is O(V)  so we better hope this is small
				for(ReadNode readNode: readNodes){
					for(int j = 5; j < readNode.getPileupData().numAlleleTypes(); j++){
						if(Utils.compareReads(bases, readNode.getPileupData().alleleTypes()[j])){
							counter += readNode.getPileupData().alleleCount(j); // so here choose by sequence match.
							break;
						}
					}
				}	
			}
			totalAlleleCount[i] = counter;
		}	
		
		int totalDepth = 0;
		for(ReadNode readNode: readNodes) totalDepth += readNode.getPileupData().depth();
		
		// nominator
		double logDenomProb = 0;
		for(int d = 0; d < pileupData.depth(); d++){
			// Reads with a negative allele ID add nothing; readProb would otherwise index
			// totalAlleleCount with them.
			if(pileupData.alleleID(d) < 0) continue;
			double logProb1 = readProb(allele1, referenceAllele, d, pileupData.MAQ(d), totalDepth, readNodes); 
			double logProb2 = readProb(allele2, referenceAllele, d, pileupData.MAQ(d), totalDepth, readNodes); 
			logDenomProb += Functions.logSumOfExponentials(logProb1, logProb2) - Math.log(2); 
		}
		
		// denominator
		double norm = Double.NEGATIVE_INFINITY;
		// Sums over all n(n+1)/2 unordered pairs, homozygous ones included, re-scoring every read
		// for each pair.
		for(int i = 0; i < pileupData.numAlleleTypes(); i++){
			for(int j = i; j < pileupData.numAlleleTypes(); j++){
				double logProb = 0;
				for(int d = 0; d < pileupData.depth(); d++){
					if(pileupData.alleleID(d) < 0) continue;
					double logProbI = readProb(i, referenceAllele, d, pileupData.MAQ(d), totalDepth, readNodes); 
					double logProbJ = readProb(j, referenceAllele, d, pileupData.MAQ(d), totalDepth, readNodes); 
					logProb += Functions.logSumOfExponentials(logProbI, logProbJ) - Math.log(2); 
				}					
				norm = Functions.logSumOfExponentials(norm, logProb);
			}
		}
		return logDenomProb - norm;	
	}
	
	/**
	 * Each read adds log of the mean of its two allele likelihoods. No alleleID check is made
	 * here, but invalid reads add 0.
	 */
	public double readProb(int allele1, int allele2){
		double logProb = 0;
		for(int d = 0; d < pileupData.depth(); d++){
			logProb += Functions.logSumOfExponentials(readPotential[allele1][d], readPotential[allele2][d]);
			logProb -= Math.log(2);
		}
		return logProb;
	}
	
	/**
	 * Log share of reference/reference among up to five pairs built from the reference and the two
	 * alleles. For example, allele1 = allele2 = reference leaves norm equal to the numerator and
	 * returns 0.
	 */
	public double getMarginalLikelihood(int allele1, int allele2, int referenceAllele){
		if(pileupData.depth() == 0){
			// With no reads the result is -log 3 when the pair is homozygous or holds the
			// reference, else -log 5.
			if(allele1 == allele2 || allele1 == referenceAllele || allele2 == referenceAllele){
				return -Math.log(3);
			}
			else return -Math.log(5);
		}
		double logDenomProb = readProb(referenceAllele, referenceAllele); 

		double norm = readProb(referenceAllele, referenceAllele);
		if(allele1 != referenceAllele){
			norm = Functions.logSumOfExponentials(norm, readProb(allele1, referenceAllele));
			norm = Functions.logSumOfExponentials(norm, readProb(allele1, allele1));
		}
		if(allele2 != referenceAllele){
			norm = Functions.logSumOfExponentials(norm, readProb(allele2, referenceAllele));
			if(allele2 != allele1) 
				norm = Functions.logSumOfExponentials(norm, readProb(allele2, allele2));
		}
		return logDenomProb - norm;
	}
	
	/**
	 * Compares the ten unordered pairs of allele types 0-3 and returns (1 - e^(second - best)) /
	 * (1 - e^(worst - best)). A tie for best makes secondBest equal best and returns 0. This needs
	 * at least four allele types.
	 */
	public double getQ(){
		double best = Double.NEGATIVE_INFINITY;
		double secondBest = Double.NEGATIVE_INFINITY;
		double worst = Double.POSITIVE_INFINITY;
		for(int i = 0; i < 4; i++){
			for(int j = i; j < 4; j++){
				double value = readProb(i, j);
				if(best < value){
					secondBest = best;
					best = value;
				} else if(secondBest < value){
					secondBest = value;
				}
				if(worst > value) worst = value;
			}
		}
		return (1 - Math.exp(secondBest-best))/(1-Math.exp(worst-best));
		
	}
	
	/**
	 * Log share of reference/reference against the single pair (allele1, allele2); passing the
	 * reference twice gives log(1/2).
	 */
	public double getMarginalLikelihood3(int allele1, int allele2, int referenceAllele){
		if(pileupData.depth() == 0){
			return  -Math.log(2);
		}
		return  readProb(referenceAllele, referenceAllele) - Functions.logSumOfExponentials(readProb(allele1, allele2), readProb(referenceAllele, referenceAllele));
	}

	
	/**
	 * Uses the same candidate set as getMarginalLikelihood, but the numerator is the (allele1,
	 * allele2) pair itself rather than reference/reference.
	 */
	public double getMarginalLikelihood2(int allele1, int allele2, int referenceAllele){
		if(pileupData.depth() == 0){
			if(allele1 == allele2 || allele1 == referenceAllele || allele2 == referenceAllele){
				return -Math.log(3);
			}
			else return -Math.log(5);
		}
		double logDenomProb = readProb(allele1, allele2); 

		double norm = readProb(referenceAllele, referenceAllele);
		if(allele1 != referenceAllele){
			norm = Functions.logSumOfExponentials(norm, readProb(allele1, referenceAllele));
			norm = Functions.logSumOfExponentials(norm, readProb(allele1, allele1));
		}
		if(allele2 != referenceAllele){
			norm = Functions.logSumOfExponentials(norm, readProb(allele2, referenceAllele));
			if(allele2 != allele1) 
				norm = Functions.logSumOfExponentials(norm, readProb(allele2, allele2));
		}
		return logDenomProb - norm;
	}
	
	/**
	 * Normally returns the stored readPotential. A read whose allele differs from refID and
	 * appears once or twice across the nodes is rescored at a flat 0.1 error rate when summed log
	 * terms from Functions fall below a threshold.
	 */
	private double readProb(int alleleID, int refID, int d, int MAQ, int totalDepth, ReadNode [] readNodes){
		int readID = pileupData.alleleID(d);
		double readPotential = this.readPotential[alleleID][d];
		double baseErrorRate = 0.01;
		byte bq = 0;
		if(pileupData.baseQualityPhredScores(d).length >= 1) bq = pileupData.baseQualityPhredScores(d)[0];
		else bq = 10;
		boolean flag =false;
		
		// if a read with rare allele matches to only a single allele (or pair in het case) then we conclude a deletion event, otherwise we will decide that a mutation event in parent or previous generation has occured.
		
		if(readID != refID){ // only a read not matching the reference can indicate a mutation.
			int k = pileupData.alleleCount(readID);
			int n = pileupData.depth();
			// One copy overall, so the threshold is log(1e-3); type 0 needs at least three entries
			// in readNodes.
			if(totalAlleleCount[readID] == 1){ // if mutation happened then the rate of having a same mutation twice is minimal.
				if(type == 0){ // check whether both of the other alleles have same depth together with depth of this allele. At the end there is an obvious mutation. 
					if(Math.max(Functions.logBinomialCDF(readNodes[1].depth(), 0, 0.5), Functions.logBinomialCDF(readNodes[2].depth(), 0, 0.5)) + Functions.logBinomialCDF(n, k, 0.5) < Math.log(1e-3)) {
						baseErrorRate = 0.1;
						flag = true;
					}
				} else {
					if(Functions.logBinomialCDF(n, k, 0.5) + Math.max(-Math.log(2), Functions.logBinomialCDF(readNodes[0].depth(), 0, 0.5)) < Math.log(1e-3)){
						baseErrorRate = 0.1; flag  = true;
					}
				}
			} else if(totalAlleleCount[readID] == 2){
				// Two copies with one here: each node holding the allele adds logBin of its count,
				// a type-0 node without it adds at least -log 4, and other nodes without it add
				// nothing. A sum below log(1/4) flags the read.
				if(k == 1) { // if there are 2 alleles in position if some of the individuals have only one of the alleles, then chance is 0.25-0.5-0.25
					double logProb = 0;
					for(ReadNode readNode:readNodes){
						int l = readNode.getPileupData().alleleCount(readID);
						if(l > 0) logProb += Functions.logBin(readNode.depth(), l, 0.5);
						else if(readNode.type==0) logProb += Math.max(-Math.log(4), Functions.logBin(readNode.depth(), 0, 0.5));
					}
					if(logProb < Math.log(1/4.0)){
						baseErrorRate = 0.1; flag  = true;
					}
				} else {
					// Two copies, but k here is not 1: same tests as the one-copy case, against
					// log(0.25).
					if(type == 0) { // check whether both of the other alleles have same depth together with depth of this allele. At the end there is an obvious mutation. 
						if(Math.max(Functions.logBinomialCDF(readNodes[1].depth(), 0, 0.5), Functions.logBinomialCDF(readNodes[2].depth(), 0, 0.5)) + Functions.logBinomialCDF(n, k, 0.5) < Math.log(0.25)){
							baseErrorRate = 0.1;
							flag = true;
						}
					} else {
						if(Functions.logBinomialCDF(n, k, 0.5) + Math.max(-Math.log(2), Functions.logBinomialCDF(readNodes[0].depth(), 0, 0.5)) < Math.log(0.25)){
							baseErrorRate = 0.1; flag  = true;
						}
					}
				}
			}
		}
		// The rescored value uses one error rate for every base, not the read's own per-base
		// rates.
		if(flag) readPotential = read(pileupData.alleleTypes()[readID], pileupData.alleleTypes()[alleleID], baseErrorRate);
		return readPotential;
	}
	
	/**
	 * A match adds log(1 - e) and a mismatch adds log(e / 3), compared over the shorter length;
	 * the length relation then adds skip and insertion terms. For example, one matching base at e
	 * = 0.1 with equal lengths gives log 0.9 + log(1 - skip) + log(1 - insertion).
	 */
	private double read(byte[] read, byte[] g, double baseErrorRate){
		if(g.length == read.length){ // no skip
			double value = 0;
			for(int i = 0; i < g.length; i++){
				if(read[i] == g[i]) value += Math.log(1 - baseErrorRate);
				else value += Math.log(baseErrorRate) - Math.log(3);
			}
			value += Math.log(1-readSkipRate) + Math.log(1-wrongInsertionRate); 
			return value;
		} else if(read.length > g.length){ // read has indel and its not captured. 
			double value = 0;
			for(int i = 0; i < g.length; i++){
				if(read[i] == g[i]) value += Math.log(1 - baseErrorRate);
				else value += Math.log(baseErrorRate) - Math.log(3);
			}
			value += Math.log(1-readSkipRate) + Math.log(wrongInsertionRate); 
			return value;
		} else{ // captured
			double value = 0;
			for(int i = 0; i < read.length; i++){
				if(read[i] == g[i]) value += Math.log(1 - baseErrorRate);
				else value += Math.log(baseErrorRate) - Math.log(3);
			}
			value += Math.log(readSkipRate) + Math.log(1-wrongInsertionRate); 
			return value;
		}
	}
	
	/**
	 * Same scoring as the overload above, but with per-base error rates, so the rates must cover
	 * the compared length.
	 */
	private double read(byte[] read, byte[] g, double[] baseErrorRates){
		if(g.length == read.length){ // no skip
			double value = 0;
			for(int i = 0; i < g.length; i++){
				if(read[i] == g[i]) value += Math.log(1 - baseErrorRates[i]);
				else value += Math.log(baseErrorRates[i]) - Math.log(3);
			}
			value += Math.log(1-readSkipRate) + Math.log(1-wrongInsertionRate); 
			return value;
		} else if(read.length > g.length){ // read has indel and its not captured.
			double value = 0;
			for(int i = 0; i < g.length; i++){
				if(read[i] == g[i]) value += Math.log(1 - baseErrorRates[i]);
				else value += Math.log(baseErrorRates[i]) - Math.log(3);
			}
			value += Math.log(1-readSkipRate) + Math.log(wrongInsertionRate); 
			return value;
		} else{ // captured
			double value = 0;
			for(int i = 0; i < read.length; i++){
				if(read[i] == g[i]) value += Math.log(1 - baseErrorRates[i]);
				else value += Math.log(baseErrorRates[i]) - Math.log(3);
			}
			value += Math.log(readSkipRate) + Math.log(1-wrongInsertionRate); 
			return value;
		}
	}
	
	/**
	 * Weighs a mapping error (mappingErrorRates times an even 1/numAlleleTypes share of the summed
	 * likelihoods) against a correct mapping (1 - rate times likelihoods weighted by
	 * messageToHaplotype[d]). For example, rate 0.1, likelihoods 0.9 and 0.1, and message (1, 0)
	 * give 0.05 against 0.81, so index 0 becomes about 0.058.
	 */
	public void setMessageToMappingError(double[][] messageToHaplotype){
		int depth = pileupData.depth();
		int numAlleleTypes = pileupData.numAlleleTypes();
		double value0, value1;
		double inverseNumAlleleTypes = 1.0/numAlleleTypes;
		for(int d = 0; d < depth; d++){
			if(!pileupData.validity(d)) continue;
			value0 = 0; value1 = 0;
			for(int j = 0; j < numAlleleTypes; j++) {
				double expReadPotential = Math.exp(readPotential[j][d]);
				value0 += expReadPotential;
				value1 += messageToHaplotype[d][j] * expReadPotential;
			}	
			value0 *= mappingErrorRates[d]*inverseNumAlleleTypes;
			value1 *= 1 - mappingErrorRates[d];
			messageToMapping[d][0] = value0/(value0 + value1);
			messageToMapping[d][1] = value1/(value0 + value1);
		}
	}
	
	public boolean validity(int d){ return pileupData.validity(d); }

	/**
	 * Fills one row per read in the caller's array: the likelihood column passed through
	 * Matrix.sumExpNormalization, then scaled by 1 - mapping error and raised by an even
	 * mapping-error share. Invalid reads start from zeros and have a mapping error of 0.
	 */
	public void messageFromReadToHaplotypes(double[][] messageToHaplotypes){
		int numAlleleTypes = pileupData.numAlleleTypes();
		for(int d = 0; d < pileupData.depth(); d++){
			if(!pileupData.validity(d)){
				for(int i = 0; i < numAlleleTypes; i++) messageToHaplotypes[d][i] = 0;
			} else {
				for(int i = 0; i < numAlleleTypes; i++) {
					messageToHaplotypes[d][i] =readPotential[i][d];
					if(Double.isNaN(messageToHaplotypes[d][i])) {
						try { throw new Exception("NaN exception in read to haplotypes"); } 
						catch (Exception e) { e.printStackTrace(); System.err.println(readPotential[i][d]); System.exit(-1); }
					}
				}
			}
			Matrix.sumExpNormalization(messageToHaplotypes[d], numAlleleTypes);
			double backgroundProb = mappingErrorRates[d]/numAlleleTypes;
			for(int i = 0; i < numAlleleTypes; i++){
				messageToHaplotypes[d][i] *= (1-mappingErrorRates[d]);
				messageToHaplotypes[d][i] += backgroundProb;
			}
		}
	}
	
	/**
	 * Returns the internal array itself, so writes to it change this node's error rates.
	 */
	public double[][] getBaseErrorRate(){
		return baseErrorRates;
	}
	
	public int depth() {return pileupData.depth();}
	public int numAlleleTypes() { return pileupData.numAlleleTypes(); }
	public ExtendedPileup getPileupData(){ return pileupData;} 
	/**
	 * isSimple is ignored.
	 */
	public void show(int[] ids, boolean isSimple){ show(ids); }
	public boolean[] isReadHavingAllele(){return pileupData.isReadHavingAllele();}

	
	/**
	 * Prints each read to standard error: its bases (an N array for invalid reads); for valid
	 * reads, each base's mapQ and base quality with 1 - error; then read and mate IDs and, if ids
	 * is given, ids indexed by read ID.
	 */
	public void show(int[] ids){
		for(int d = 0; d < pileupData.depth(); d++){
			byte [] allele = Utils.BYTE_N_ARRAY;
			if(pileupData.validity(d)) allele = pileupData.alleleTypes()[pileupData.alleleID(d)];
			System.err.print(d + ":");
			for(int i = 0; i< allele.length; i++){
				System.err.print("\t"+((char)allele[i]));
				if(pileupData.validity(d)) System.err.print("("+pileupData.mapQ()[d] + " -> " + (1-mappingErrorRates[d])+", "+pileupData.baseQualityPhredScores()[d][i]+ " -> " + (1-baseErrorRates[d][i]) + ")");
			}
			if(ids == null) System.err.println("\t" + pileupData.readID(d) + "\t" + pileupData.matePairID(d));
			else System.err.println("\t" + pileupData.readID(d) + "\t" + pileupData.matePairID(d)+ "\t" + ids[pileupData.readID(d)]);
		}
		
	}
	

}
