/*
 * Builds prior allele and diploid genotype frequencies for one pileup position. initialize counts
 * valid reads per allele, down-weighting low-quality bases, then calls initializeParameters. That
 * step adds a pseudo-count of averageDepth to the reference allele, or spreads it evenly when the
 * reference maps to a negative type, and normalises. It then fills a genotype matrix and
 * normalises it to sum to one. The accessors return the internal arrays, which stay null until
 * initialize has run.
 */
package org.BeltaLin.Haplotyper;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Matrix;
import org.Utils.Pileupper;
import org.Utils.Utils;

public class AlleleFrequencyNode {

	private double[] alleleFrequencies;
	private double[] alleleFrequenciesFromRead;
	private double[][] genotypeFrequencies;
	private int averageDepth;
	/**
	 * An int fed with double counts: each compound addition truncates, so counts 2.01 and 3.0 give
	 * 2 and then 5. It is not reset, so repeated initialize calls add up.
	 */
	private int readSampleSize;

	public AlleleFrequencyNode(int averageDepth){
		this.averageDepth = averageDepth;
	}

	public void initialize(ExtendedPileup pileupData, byte reference){

		int numAlleleTypes = pileupData.numAlleleTypes();
		
		this.alleleFrequenciesFromRead = new double[numAlleleTypes];
		Matrix.zero(this.alleleFrequenciesFromRead);
		double[] count = new double[numAlleleTypes];
		for(int i=0; i<numAlleleTypes; i++){
			count[i] = 0.0;
		}
		
		int depth = pileupData.depth();

		for(int d=0; d<depth; d++){
			if(pileupData.validity(d)){
				byte[] baseQualityScore = pileupData.baseQualityPhredScores(d);
				double weight = 1.0;
				int id = pileupData.alleleID(d);
				// A read whose first base quality is at most 10 adds only 0.01, unless its allele
				// holds all reads at the position. For example, at depth 20 an allele with count 5
				// and quality 8 adds 0.01.
				if(baseQualityScore.length > 0 && baseQualityScore[0] <= 10){
					if(pileupData.alleleCount(id) < depth){
						weight = 0.01;
					}
				}
				count[id] += weight;
			}
		}
		
		for(int i=0; i<numAlleleTypes; i++){
			// alleleFrequenciesFromRead was zeroed above, so after this loop it equals count.
			this.alleleFrequenciesFromRead[i] += count[i];
			this.readSampleSize += count[i];
		}

		this.alleleFrequencies = new double[numAlleleTypes];
		this.genotypeFrequencies = new double[numAlleleTypes][numAlleleTypes];

		int referenceAlleleType = Utils.reference2AlleleType(reference);
		initializeParameters(referenceAlleleType, pileupData);


	}

	private void initializeParameters(int referenceAlleleType, ExtendedPileup pileupData){

		double averageDepth = this.averageDepth;

		double norm = 0.0;

		// First compute the allele frequencies.
		if(referenceAlleleType >= 0){
			// With a reference, counts [10,5,0,0], reference 0 and averageDepth 20 give
			// [30,5,0,0], which normalises to 30/35 and 5/35.
			for(int i=0; i<this.alleleFrequencies.length; i++){
				this.alleleFrequencies[i] = this.alleleFrequenciesFromRead[i];
				if(i == referenceAlleleType){
					this.alleleFrequencies[i] += averageDepth;
				}
				norm += this.alleleFrequencies[i];
			}
		} else{
			// Without a usable reference, each type gets averageDepth divided by the number of
			// types as its pseudo-count.
			double freq = 1.0/this.alleleFrequencies.length;
			for(int i=0; i<this.alleleFrequencies.length; i++){
				this.alleleFrequencies[i] = this.alleleFrequenciesFromRead[i] + averageDepth*freq;  
				norm += this.alleleFrequencies[i];
			}
		}


		// norm is zero only when there are no weighted reads and averageDepth is zero; the
		// frequencies then stay zero.
		if(norm > 0.0){
			for(int i=0; i<this.alleleFrequencies.length; i++){
				this.alleleFrequencies[i] /= norm;
			}
		}

		// The prior for the diploid genotype frequencies.
		if(referenceAlleleType >= 0){
			for(int i=0; i<this.alleleFrequencies.length; i++){
				for(int j=0; j<this.alleleFrequencies.length; j++){
					// Every cell starts at a floor of 1e-6, so pairs not set below keep a small
					// nonzero prior.
					this.genotypeFrequencies[i][j] = 1e-6;
				}
			}
			
			for(int i=0; i<this.alleleFrequencies.length; i++){
				// Only the reference row, the reference column and the diagonal are set; when i
				// equals the reference, the buffer goes to the homozygous reference cell alone.
				int j = referenceAlleleType;
				
				boolean isStrongReferenceAllele = true;
				// The reference counts as weak when its score ratio is below 0.1 at depth 9 or
				// more; heterozygous cells with it then get no buffer.
				if(pileupData.alleleScoreRatio(j) < 0.1 && pileupData.depth() >= 9){
					isStrongReferenceAllele = false;
				}
				
				// Allele types from index 4 up get a fixed 1e-3 in their heterozygous and
				// homozygous cells, with no frequency product and no buffer.
				if(i >= 4){

					this.genotypeFrequencies[i][j] = 1e-3;
					this.genotypeFrequencies[j][i] = 1e-3;
					this.genotypeFrequencies[i][i] = 1e-3;

				} else{
					this.genotypeFrequencies[i][j] = this.alleleFrequencies[i]*this.alleleFrequencies[j];
					this.genotypeFrequencies[j][i] = this.alleleFrequencies[i]*this.alleleFrequencies[j];
					this.genotypeFrequencies[i][i] = this.alleleFrequencies[i]*this.alleleFrequencies[i];

					
					// This is the flux of prior.
					double buffer = 0.1;
					// The buffer is 0.1, or 0.2 when READ_LENGTH_LIMIT exceeds 300.
					if(Pileupper.READ_LENGTH_LIMIT > 300){
						buffer = 0.2;
					}
					// An alternative allele loses its buffer if any of three holds: its p-value is
					// below 0.005, its ratio is at most 0.1, or isMajorityAlternative(reference,
					// i) holds.
					if(i != j && (pileupData.getPValue(i) < 0.005 || pileupData.alleleRatio(i) <= 0.1 || pileupData.isMajorityAlternative(j, i))){
						
						buffer = 0.0;
						
					}

					if(i == j){

						this.genotypeFrequencies[j][j] += buffer;

					} else{
						
						if(isStrongReferenceAllele){
							this.genotypeFrequencies[i][j] += buffer;
							this.genotypeFrequencies[j][i] += buffer;
						}
						// The homozygous alternative cell gets the buffer even when the reference
						// is weak; only the heterozygous pair depends on isStrongReferenceAllele.
						this.genotypeFrequencies[i][i] += buffer;

					}

				}


			}
		} else{

			// Without a reference, the matrix is the outer product of the allele frequencies, with
			// no floor and no buffer.
			Matrix.zero(this.genotypeFrequencies);

			for(int i=0; i<this.alleleFrequencies.length; i++){
				for(int j=0; j<this.alleleFrequencies.length; j++){
					this.genotypeFrequencies[i][j] += this.alleleFrequencies[i]*this.alleleFrequencies[j];  
				}
			}
			
		}

		// The final pass scales the matrix to sum to one; for example, cells summing to 1.4 are
		// each divided by 1.4.
		norm = 0.0;
		for(int i=0; i<this.alleleFrequencies.length; i++){
			for(int j=0; j<this.alleleFrequencies.length; j++){

				norm += this.genotypeFrequencies[i][j];

			}
		}

		if(norm > 0.0){
			for(int i=0; i<this.alleleFrequencies.length; i++){
				for(int j=0; j<this.alleleFrequencies.length; j++){
					this.genotypeFrequencies[i][j] /= norm;
				}
			}
		}

	}

	public double[][] genotypeFrequencies(){
		return this.genotypeFrequencies;
	}

	public double[] alleleFrequencies(){
		return this.alleleFrequencies;
	}

	public int readSampleSize(){
		return this.readSampleSize;
	}
	
}
