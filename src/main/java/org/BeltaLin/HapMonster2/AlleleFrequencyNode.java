/*
 * Builds per-site allele and genotype frequency priors from one pileup. initialize counts valid
 * reads per allele type, giving low-quality minority bases little weight. It then calls
 * initializeParameters, which adds a pseudo-count equal to averageDepth, either all on the
 * reference allele or spread evenly when the reference type is negative, and normalizes. It then
 * fills and normalizes a genotype matrix. initialize must run before the accessors, which
 * otherwise return null.
 */
package org.BeltaLin.HapMonster2;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Matrix;
import org.Utils.Utils;

/**
 * The node that model the frequency distributions features of genome.
 * 
 *
 */
public class AlleleFrequencyNode {
	private double[] alleleFrequencies;
	/**
	 * allele frequencies purely inferred from reads information
	 */
	private double[] alleleFrequenciesFromRead;
	private double[][] genotypeFrequencies;
	private double referencePrior = 1.35;
	/**
	 * the depth of the data set
	 */
	private int averageDepth;
	private int readSampleSize;
	
	public AlleleFrequencyNode(int depth){
		averageDepth = depth;
	}
	public void initialize(ExtendedPileup pileupData, byte referenceBase, double referencePrior){
		int numberOfDifferentAlleleTypes = pileupData.numAlleleTypes();
		alleleFrequenciesFromRead = new double[numberOfDifferentAlleleTypes];
		Matrix.zero(alleleFrequenciesFromRead);
		double[] count = new double[numberOfDifferentAlleleTypes];
		for(int i=0; i<numberOfDifferentAlleleTypes; i++){
			count[i] = 0;
		}
		int depth = pileupData.depth();
		for(int d=0; d<depth; d++){
			if(pileupData.validity(d)==false){
				continue;
			}
			byte[] baseQualityScore = pileupData.baseQualityPhredScores(d);
			double weight = 1.0;
			int id = pileupData.alleleID(d);
			// A read counts only 0.01 when its first quality score is at most 10 and its allele is
			// not carried by every read; e.g. two allele-1 reads at quality 8 add 0.02 to
			// count[1].
			if(baseQualityScore.length>0 && baseQualityScore[0] <=10 && pileupData.alleleCount(id)<depth){
				weight = 0.01;
			}
			count[id] += weight;	
		}
		for(int i=0; i<numberOfDifferentAlleleTypes; i++){
			alleleFrequenciesFromRead[i] += count[i];
			// The int compound assignment casts each sum back to int, so fractional weights are
			// truncated per allele type.
			readSampleSize += count[i];
		}
		alleleFrequencies = new double[numberOfDifferentAlleleTypes];
		genotypeFrequencies = new double[numberOfDifferentAlleleTypes][numberOfDifferentAlleleTypes];
		int referenceAlleleType = Utils.reference2AlleleType(referenceBase);
		this.referencePrior = referencePrior;
		initializeParameters(referenceAlleleType,pileupData);
	}
	private void initializeParameters(int referenceAlleleType, ExtendedPileup pileupData){
		double averageDepth = this.averageDepth;
		double norm=0;
		if(referenceAlleleType >= 0){
			for(int i=0; i<alleleFrequencies.length; i++){
				alleleFrequencies[i] = alleleFrequenciesFromRead[i];
				if(i == referenceAlleleType){
					// Example: reference type 0, read counts [8,2,0,0], averageDepth 10 gives
					// [18,2,0,0], then after normalization by 20, [0.9,0.1,0,0].
					alleleFrequencies[i] += averageDepth;
				}
				norm += alleleFrequencies[i];
			}	
		}else{
			// Without a reference type each allele gets averageDepth/length added, e.g. depth 10
			// over 5 types adds 2 to each.
			double freq = 1.0/ alleleFrequencies.length;
			for(int i=0; i<alleleFrequencies.length; i++){
				alleleFrequencies[i] = alleleFrequenciesFromRead[i] + averageDepth*freq;
				norm += alleleFrequencies[i];
			}
		}
		if(norm>0){
			//normalization
			for(int i=0; i<alleleFrequencies.length; i++){
				alleleFrequencies[i] = alleleFrequencies[i]/norm;
			}
		}

		//for genotype frequencies
		Matrix.zero(genotypeFrequencies);
		if(referenceAlleleType >=0){
			for(int i=0; i<alleleFrequencies.length; i++){
				for(int j=0; j<alleleFrequencies.length; j++){
					// Background value for every pair, overwritten below only for pairs involving
					// the reference and homozygous entries.
					genotypeFrequencies[i][j] = 1.0E-6; //pseudo numebr for indicating that Aa is very different from Ab
				}
			}
			for(int i=0; i<alleleFrequencies.length; i++){
				int j = referenceAlleleType;
				if(i==4){
					genotypeFrequencies[i][j] = 0.001;
					genotypeFrequencies[j][i] = 0.001;
					genotypeFrequencies[i][i] = 0.001;
				}else if(i>4){
					genotypeFrequencies[i][j] = 0.001/2;
					genotypeFrequencies[j][i] = 0.001/2;
					genotypeFrequencies[i][i] = 0.001/2;
				}else{
					genotypeFrequencies[i][j] = 0.01;
					genotypeFrequencies[j][i] = 0.01;
					genotypeFrequencies[i][i] = 0.01;
					// Shrinks with depth above 5: depth 7 gives 0.12/e^2, about 0.0162; depth 5 or
					// less gives 0.12.
					double buffer = (0.12)/Math.exp(averageDepth>5?averageDepth-5:0);
					if(i!=j){
						// Non-reference alleles with a pileup p-value below 0.005 or an allele
						// ratio of at most 0.2 get no extra weight.
						if(pileupData.getPValue(i)<0.005 || pileupData.alleleRatio(i)<=0.2){
							buffer = 0;
						}
					}
					if(i==j){
						// The reference homozygote gets the referencePrior passed to initialize,
						// which replaces the 1.35 default.
						genotypeFrequencies[j][j] +=  referencePrior;
					}else{
						genotypeFrequencies[i][j] += buffer;
						genotypeFrequencies[j][i] += buffer;
						genotypeFrequencies[i][i] += buffer;
					}
				}	
			}
		}else{
			// With no reference type the matrix is the outer product of the normalized allele
			// frequencies.
			for(int i=0; i<alleleFrequencies.length; i++){
				for(int j=0; j<alleleFrequencies.length; j++){
					genotypeFrequencies[i][j] += alleleFrequencies[i]*alleleFrequencies[j];
				}
			}
		}
		norm = 0;
		for(int i=0; i<alleleFrequencies.length; i++){
			for(int j=0; j<alleleFrequencies.length; j++){
				norm += genotypeFrequencies[i][j];
			}
		}
		// After this the matrix sums to 1 when any entry was positive.
		if(norm>0){
			//normalization
			for(int i=0; i<alleleFrequencies.length; i++){
				for(int j=0; j<alleleFrequencies.length; j++){
					genotypeFrequencies[i][j] = genotypeFrequencies[i][j]/norm;
				}
			}
		}
	}
	
	
	/**
	 * Returns the internal array, so callers share and can change it.
	 */
	public double[][] genotypeFrequencies(){
		return this.genotypeFrequencies;
	}
	public double[] alleleFrequencies(){
		return this.alleleFrequencies;
	}
	public int readSampleSize(){
		return readSampleSize;
	}
}
