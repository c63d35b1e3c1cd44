/*
 * Builds prior allele frequencies and a genotype frequency matrix for one pileup position.
 * initialize counts valid reads per allele, giving low-quality reads little weight, then
 * initializeParameters blends those counts with a depth-sized pseudo-count and normalizes the
 * result. The genotype matrix is then seeded from the reference allele, or from allele-frequency
 * products when the reference type is negative, and scaled to sum to one. The getters return null
 * until initialize has run.
 */
package org.BeltaLin.HapMonster3;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Matrix;
import org.Utils.Utils;

public class AlleleFrequencyNode
{
	/**
	 * Per allele type, the read counts plus the pseudo-count, normalized to sum to one.
	 */
	private double[] alleleFrequencies;
	
	/**
	 * Weighted per-allele read counts, before any pseudo-count is added.
	 */
	private double[] alleleFrequenciesFromRead;
	
	/**
	 * Symmetric per-genotype weights indexed by two allele types, normalized to sum to one.
	 */
	private double[][] genotypeFrequencies;
	
	/**
	 * Replaced by the value passed to initialize.
	 */
	private double referencePrior = 1.35;
	
	/**
	 * Size of the pseudo-count mixed into the allele frequencies, and the driver of the decay of
	 * the heterozygote buffer.
	 */
	private int averageDepth;
	
	private int readSampleSize;
	
	public AlleleFrequencyNode(int averageDepth)
	{
		this.averageDepth = averageDepth;
	}
	
	
	public void initialize(ExtendedPileup pileupData, byte reference, double referencePrior)
	{
		int numAlleleTypes = pileupData.numAlleleTypes();

		this.alleleFrequenciesFromRead = new double[numAlleleTypes];
		
		Matrix.zero(this.alleleFrequenciesFromRead);

		double[] count = new double[numAlleleTypes];
	
		for (int i = 0; i < numAlleleTypes; i++)
		{
			count[i] = 0;
		}
	
		int depth = pileupData.depth();
		
		for (int d = 0; d < depth; d++)
		{
			if (pileupData.validity(d) == true)
			{
				byte[] baseQualityScore = pileupData.baseQualityPhredScores(d);
		
				double weight = 1;
				
				int id = pileupData.alleleID(d);
		
				if (baseQualityScore.length > 0)
				{
					// A read whose first quality score is 10 or less counts 0.01 instead of 1,
					// unless its allele's count reaches the full depth.
					if (baseQualityScore[0] <= 10 && pileupData.alleleCount(id) < depth)
					{
						weight = 0.01;
					}
				}
	
				count[id] += weight;
			}
		}
	
		for (int i = 0; i < numAlleleTypes; i++)
		{
			this.alleleFrequenciesFromRead[i] += count[i];
			
			this.readSampleSize += count[i];
		}
	
		this.alleleFrequencies = new double[numAlleleTypes];
		this.genotypeFrequencies = new double[numAlleleTypes][numAlleleTypes];
		
		// A negative allele type here selects the reference-free branches in initializeParameters.
		int referenceAlleleType = Utils.reference2AlleleType(reference);
		
		this.referencePrior = referencePrior;
		
		initializeParameters(referenceAlleleType, pileupData);
	}


	private void initializeParameters(int referenceAlleleType, ExtendedPileup pileupData)
	{
		double averageDepth = this.averageDepth;
		
		double norm = 0;
	
		if (referenceAlleleType >= 0)
		{
			for (int i = 0; i < this.alleleFrequencies.length; i++)
			{
				this.alleleFrequencies[i] = this.alleleFrequenciesFromRead[i];
				
				if (i == referenceAlleleType)
				{
					// The reference gets averageDepth extra counts. With counts [3,5], reference 0
					// and depth 10, the values become [13,5], which normalize to about
					// [0.722,0.278].
					this.alleleFrequencies[i] += averageDepth;
				}
					
				norm += this.alleleFrequencies[i];
			}
		}
		else
		{
			// With no usable reference, the pseudo-count is split evenly across all allele types.
			double freq = (1.0 / this.alleleFrequencies.length);
			
			for (int i = 0; i < this.alleleFrequencies.length; i++)
			{
				this.alleleFrequencies[i] = this.alleleFrequenciesFromRead[i] + averageDepth * freq;

				norm += this.alleleFrequencies[i];
			}	
		}
		
		// If the norm is zero, for example with zero depth and no reads, the zeros are left as
		// they are.
		if (norm > 0)
		{
			for (int i = 0; i < this.alleleFrequencies.length; i++)
			{
				this.alleleFrequencies[i] /= norm;
			}
		}
		

		Matrix.zero(this.genotypeFrequencies);

		if (referenceAlleleType >= 0)
		{
			for (int i = 0; i < this.alleleFrequencies.length; i++)
			{
				for (int j = 0; j < this.alleleFrequencies.length; j++)
				{	
					// Every genotype gets a floor of 1e-6, so none is left at zero.
					this.genotypeFrequencies[i][j] = 0.000001;
				}
			}
			
			
			// For each allele i, this sets the heterozygote with the reference and the homozygote
			// for i. Index 4 gets 0.001, higher indices get 0.0005, and lower indices get 0.01
			// plus a buffer.
			for (int i = 0; i < this.alleleFrequencies.length; i++)
			{
				int j = referenceAlleleType;
				
				if (i == 4)
				{
					this.genotypeFrequencies[i][j] = 0.001;
					this.genotypeFrequencies[j][i] = 0.001;
					this.genotypeFrequencies[i][i] = 0.001;
				}
				else if (i > 4)
				{
					this.genotypeFrequencies[i][j] = 0.0005;
					this.genotypeFrequencies[j][i] = 0.0005;
					this.genotypeFrequencies[i][i] = 0.0005;
				}
				else
				{
					this.genotypeFrequencies[i][j] = 0.01;
					this.genotypeFrequencies[j][i] = 0.01;
					this.genotypeFrequencies[i][i] = 0.01;

					// The buffer decays once averageDepth exceeds 5: it is 0.12 at depth 5 and
					// 0.12/e² ≈ 0.016 at depth 7.
					double buffer = 0.12 / Math.exp(averageDepth > 5 ? averageDepth - 5 : 0);

					if (i != j)
					{
						// A non-reference allele with a p-value below 0.005 or an allele ratio of
						// at most 0.2 gets no buffer.
						if (pileupData.getPValue(i) < 0.005 || pileupData.alleleRatio(i) <= 0.2)
						{
							buffer = 0;
						}
					}

					if (i == j)
					{	
						// The reference homozygote ends at 0.01 plus referencePrior before
						// normalization.
						this.genotypeFrequencies[j][j] += referencePrior;
					}
					else
					{
						this.genotypeFrequencies[i][j] += buffer;
						this.genotypeFrequencies[j][i] += buffer;
						this.genotypeFrequencies[i][i] += buffer;
					}
					
				}
			}
			
		}
		else
		{
			for (int i = 0; i < this.alleleFrequencies.length; i++)
			{
				for (int j = 0; j < this.alleleFrequencies.length; j++)
				{	
					// The weight of each genotype is the product of its two allele frequencies.
					this.genotypeFrequencies[i][j] += this.alleleFrequencies[i] * this.alleleFrequencies[j];
				}
			}
		}
		
		// The whole matrix is rescaled to sum to one.
		norm = 0;
	
		for (int i = 0; i < this.alleleFrequencies.length; i++)
		{
			for (int j = 0; j < this.alleleFrequencies.length; j++)
			{
				norm += this.genotypeFrequencies[i][j];
			}
		}
	
		if (norm > 0)
		{
			for (int i = 0; i < this.alleleFrequencies.length; i++)
			{
				for (int j = 0; j < this.alleleFrequencies.length; j++)
				{
					this.genotypeFrequencies[i][j] /= norm; 
				}
			}
		}
	}
	
	/**
	 * Returns the internal array itself, so changes made by the caller change this node.
	 */
	public double[][] genotypeFrequencies()
	{
		return this.genotypeFrequencies;
	}

	public double[] alleleFrequencies()
	{
		return this.alleleFrequencies;
	}
	
	public int readSampleSize()
	{
		return this.readSampleSize;
	}
}
