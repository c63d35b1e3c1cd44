package org.BeltaLin.HapMonster;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Matrix;
import org.Utils.Utils;

/**     @class AlleleFrequencyNode.java       @brief Utilities to provide genotype prior frequency.    */


public class AlleleFrequencyNode {

	private double[] alleleFrequencies;			/**< Allele distribution.		*/
	private double[] alleleFrequenciesFromRead;	/**< Allele distribution computed from read information.		*/
	private	double[][] genotypeFrequencies;		/**< Genotype distribution.		*/
	/**
	 * Overwritten by every initialize call.
	 */
	private double referencePrior = 1.35;
	
	private int averageDepth;
	private int readSampleSize;
	
	public AlleleFrequencyNode(int averageDepth) {
		this.averageDepth = averageDepth;
	}
	
	/**     @fn initialize(ExtendedPileup pileupData, byte reference, double referencePrior)       @brief Initialize the allele and genotype distributions. 
	 * @param pileupData aligned pileup data of a given location
	 * @param reference base in reference sequence of this location
	 * @param referencePrior prior weight added to the homozygous reference genotype         */
	public void initialize(ExtendedPileup pileupData, byte reference,double referencePrior) {
		
		int numAlleleTypes = pileupData.numAlleleTypes();
		alleleFrequenciesFromRead = new double[numAlleleTypes];
		Matrix.zero(alleleFrequenciesFromRead);
		
		double[] count = new double[numAlleleTypes];
		for (int i = 0; i < numAlleleTypes; i++)
			count[i] = 0.0;
		
		int depth = pileupData.depth();
		
		for (int d=0; d<depth; d++) {
			if (pileupData.validity(d)) {
				
				byte[] baseQualityScore = pileupData.baseQualityPhredScores(d);
				
				double weight = 1;
				
				int id = pileupData.alleleID(d);
				
				//	low quality bases of a non-unanimous allele contribute almost nothing
				if(baseQualityScore.length > 0 && baseQualityScore[0]<=10) {
				
					// A low-quality base counts 0.01 only when its allele is not on every read at
					// this position. A unanimous allele keeps full weight. Only the first quality
					// score is checked, and an empty score array keeps weight 1.
					if(pileupData.alleleCount(id)<depth) {
						weight = 0.01;
					
					}
				}
				
				count[id] += weight;
			}
		}
		
		for (int i=0; i<numAlleleTypes; i++) {
			alleleFrequenciesFromRead[i]+=count[i];
			// This is a compound assignment to an int, so the sum is truncated after each addition
			// and a 0.01 weight adds nothing. The value is not reset, so it keeps growing across
			// initialize calls.
			readSampleSize += count[i];
		}
		
		alleleFrequencies = new double[numAlleleTypes];
		genotypeFrequencies = new double[numAlleleTypes][numAlleleTypes];
		int referenceAlleleType = Utils.reference2AlleleType(reference);
		
		this.referencePrior = referencePrior;
		
		initializeParameters(referenceAlleleType, pileupData);
	}
	

	
	/**     @fn initializeParameters(int referenceAlleleType, ExtendedPileup pileupData)       @brief Assign an initial value for every entries in the allele/genotype frequency arrays, 
	 * such that these arrays can be used as the initial point of EM algorithm.       @param referenceAlleleType Allele type of the reference sequence at this 
	 * location       @param pileupData aligned pileup data of this location         */
	private void initializeParameters(int referenceAlleleType, ExtendedPileup pileupData) {
		
		//	allele frequency
		double averageDepth = this.averageDepth;
		double norm = 0.0;
		
		// The reference allele gets averageDepth pseudo counts. Example: read counts {ref 8, alt
		// 2} with averageDepth 10 give {18, 2}, normalized to {0.9, 0.1}.
		if (referenceAlleleType >= 0) {
			for (int i=0; i<alleleFrequencies.length; i++)
			{
				alleleFrequencies[i] = alleleFrequenciesFromRead[i];
				if (i == referenceAlleleType)
					alleleFrequencies[i] += averageDepth;
				norm += alleleFrequencies[i];
			}	
		}
		else {
			// With no reference type, averageDepth is split evenly. Example: 4 types and depth 20
			// add 5 to each.
			double freq = 1.0 / alleleFrequencies.length;	//	uniform share of the pseudo counts
			for (int i=0; i<alleleFrequencies.length; i++)
			{
				alleleFrequencies[i] = alleleFrequenciesFromRead[i] + averageDepth * freq;
				norm += alleleFrequencies[i];
			}
		}
		// The norm is zero only with no counted reads and averageDepth 0, and then the frequencies
		// stay all zero.
		if (norm > 0.0)
		{
			for (int i=0; i<alleleFrequencies.length; i++)
				alleleFrequencies[i] /= norm;
		}
		
		//	genotype distribution in terms of allele frequency
		Matrix.zero(genotypeFrequencies);
		
		if (referenceAlleleType >= 0) {
			
			//	small baseline for every genotype
			for(int i=0;i<alleleFrequencies.length;i++)
				for(int j=0;j<alleleFrequencies.length;j++)
					genotypeFrequencies[i][j] = 1e-6;
			
			//	genotypes pairing each allele with the reference allele
			for(int i=0;i<alleleFrequencies.length;i++) {
				
				int j = referenceAlleleType;
				// Types from index 4 up get smaller fixed weights, and only types below 4 receive
				// the depth buffer. If the reference type is 4 or above, referencePrior is never
				// added.
				if( i==4) {
					genotypeFrequencies[i][j] = 1e-3;
					genotypeFrequencies[j][i] = 1e-3;
					genotypeFrequencies[i][i] = 1e-3;
					
				}
				else if( i>4) {
					genotypeFrequencies[i][j] = 5e-4;
					genotypeFrequencies[j][i] = 5e-4;
					genotypeFrequencies[i][i] = 5e-4;
					
				}
				else {
					
					// These assignments replace the 1e-6 baseline on the reference row and column.
					genotypeFrequencies[i][j] = 0.01;
					genotypeFrequencies[j][i] = 0.01;
					genotypeFrequencies[i][i] = 0.01;
					// Example: averageDepth 5 or less gives 0.12, and 7 gives 0.12/e^2, about
					// 0.016.
					double buffer = 1.2e-1/Math.exp((averageDepth>5)?(averageDepth-5):0);
					if(i!=j && (pileupData.getPValue(i)<0.005 || pileupData.alleleRatio(i)<=0.2))	// turn off buffer for a bad p-value or a low allele ratio
						buffer = 0;
					
					if(i==j) {
						// Only the homozygous reference cell gets referencePrior, added on top of
						// its 0.01.
						genotypeFrequencies[j][j] += referencePrior;
					}
					else{
						genotypeFrequencies[i][j] += buffer;
						genotypeFrequencies[j][i] += buffer;
						genotypeFrequencies[i][i] += buffer;
					}
				}					
			}
			
		}
		else {
			// Outer product of the allele frequencies, which already sums to 1 before the
			// normalization below.
			for (int i=0; i<alleleFrequencies.length; i++)
				for (int j=0; j<alleleFrequencies.length; j++)
					genotypeFrequencies[i][j] += alleleFrequencies[i] * alleleFrequencies[j];
		}
		
		norm = 0.0;
		for (int i=0; i<alleleFrequencies.length; i++)
			for (int j=0; j<alleleFrequencies.length; j++)
				norm += genotypeFrequencies[i][j];
				
				
		if (norm > 0.0)
		{
			for (int i=0; i<alleleFrequencies.length; i++)
				for (int j=0; j<alleleFrequencies.length; j++)
					genotypeFrequencies[i][j] /= norm;
		}
	}
	
	/**
	 * Returns the internal array, so writes by the caller change this node.
	 */
	public double[][] genotypeFrequencies() {
		
		return genotypeFrequencies;
	}

	
	public double[] alleleFrequencies() {
		
		return alleleFrequencies;
	}
	
	public int readSampleSize() {
		
		return readSampleSize;
	}
}
