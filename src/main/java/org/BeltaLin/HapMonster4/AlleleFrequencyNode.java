/*
 * Builds prior allele frequencies and genotype frequencies for one site from the reads in its
 * pileup. `initialize` counts reads per allele, down-weighting low-quality reads, then
 * `initializeParameters` adds `averageDepth` as pseudo-counts and normalises. When the reference
 * allele is known, the genotype matrix gets fixed weights centred on the reference; otherwise it
 * is the outer product of the allele frequencies. `initialize` must run before the accessors
 * return arrays.
 */
package org.BeltaLin.HapMonster4;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Matrix;
import org.Utils.Utils;

public class AlleleFrequencyNode
{
	private double[] alleleFrequencies;
	private double[] alleleFrequenciesFromRead;
	private double[][] genotypeFrequencies;
	private double referencePrior;
	private int averageDepth;
	private int readSampleSize;
	
	public AlleleFrequencyNode(int averageDepth)
	{
		// Default only; `initialize` overwrites it with its argument.
		referencePrior = 1.35;
		this.averageDepth = averageDepth;
	}
	
	public void initialize(ExtendedPileup pileupData, byte reference, double referencePrior)
	{
		int numAlleleTypes = pileupData.numAlleleTypes();
		
		alleleFrequenciesFromRead = new double[numAlleleTypes];
		Matrix.zero(alleleFrequenciesFromRead);
		
		double[] count = new double[numAlleleTypes];
		for (int i = 0; i < numAlleleTypes; i ++) count[i] = 0.0;
		int depth = pileupData.depth();
		for (int d = 0; d < depth; d ++)
		{
			if (!pileupData.validity(d)) continue;
			
			byte[] baseQualityScore = pileupData.baseQualityPhredScores(d);
			double weight = 1.0;
			int id = pileupData.alleleID(d);
			if (baseQualityScore.length > 0)
			{
				// A read whose first base quality is 10 or lower counts 0.01 instead of 1, unless
				// its allele covers the whole depth. For example, a quality-8 read of an allele
				// seen in 3 of 10 reads adds 0.01.
				if (baseQualityScore[0] <= 10 && pileupData.alleleCount(id) < depth)
				{
					weight = 0.01;
				}
			}
			count[id] += weight;
		}
		
		for (int i = 0; i < numAlleleTypes; i ++) 
		{
			alleleFrequenciesFromRead[i] += count[i];
			// The compound assignment narrows each addition to int, so 2.01 adds 2. The field is
			// not cleared here, so repeated calls keep adding.
			readSampleSize += count[i];
		}

		alleleFrequencies = new double[numAlleleTypes];
		genotypeFrequencies = new double[numAlleleTypes][numAlleleTypes];
		
		int referenceAlleleType = Utils.reference2AlleleType(reference);
		
		this.referencePrior = referencePrior;
		
		initializeParameters(referenceAlleleType, pileupData);
	}
	
	private void initializeParameters(int referenceAlleleType, ExtendedPileup pileupData)
	{
		// The depth serves as a pseudo-count of reads added to the observed counts.
		double averageDepth = this.averageDepth;
		double norm = 0.0;
		
		// Known reference: the whole pseudo-count goes to it. For example, with reads A=3 and C=2,
		// reference A and depth 5, the result is A=8, C=2, which normalises to 0.8 and 0.2.
		if (referenceAlleleType >= 0)
		{
			for (int i = 0; i < alleleFrequencies.length; i ++)
			{
				alleleFrequencies[i] = alleleFrequenciesFromRead[i];
				if (i == referenceAlleleType) alleleFrequencies[i] += averageDepth;
				norm += alleleFrequencies[i];
			}
		}
		else
		{
			// Unknown reference: the pseudo-count is split evenly over all allele types.
			double freq = 1.0 / alleleFrequencies.length;
			for (int i = 0; i < alleleFrequencies.length; i ++)
			{
				alleleFrequencies[i] = alleleFrequenciesFromRead[i] + averageDepth * freq;
				norm += alleleFrequencies[i];
			}
		}
		if (norm > 0.0)
		{
			for (int i = 0; i < alleleFrequencies.length; i ++)
			{
				alleleFrequencies[i] /= norm;
			}
		}
		
		Matrix.zero(genotypeFrequencies);
		if (referenceAlleleType >= 0)
		{
			for (int i = 0; i < alleleFrequencies.length; i ++)
			{
				for (int j = 0; j < alleleFrequencies.length; j ++)
				{
					// Every cell starts at a floor of 1e-6, so no genotype ends with zero weight.
					genotypeFrequencies[i][j] = 0.000001;
				}
			}
			for (int i = 0; i < alleleFrequencies.length; i ++)
			{
				int j = referenceAlleleType;
				
				// Allele index 4 gets 0.001, indices above 4 get 0.0005, and indices below 4 get
				// 0.01 plus the buffer logic.
				if (i == 4)
				{
					genotypeFrequencies[i][j] = 0.001;
					genotypeFrequencies[j][i] = 0.001;							
					genotypeFrequencies[i][i] = 0.001;
				}
				else if (i > 4)
				{
					genotypeFrequencies[i][j] = 0.0005;
					genotypeFrequencies[j][i] = 0.0005;
					genotypeFrequencies[i][i] = 0.0005;
				}
				else
				{
					genotypeFrequencies[i][j] = 0.01;
					genotypeFrequencies[j][i] = 0.01;
					genotypeFrequencies[i][i] = 0.01;
					
					// 0.12 shrinks by e for each unit of depth above 5. For example, depth 7 gives
					// 0.12/e² ≈ 0.016, and depth 5 or less keeps 0.12.
					double buffer = 0.12 / Math.exp(averageDepth > 5 ? averageDepth - 5 : 0);
					
					// A non-reference allele with p-value below 0.005 or allele ratio at most 0.20
					// gets no buffer.
					if (i != j && (pileupData.getPValue(i) < 0.005 || pileupData.alleleRatio(i) <= 0.20))
					{
						buffer = 0.0;
					}
					
					if (i == j)
					{
						// For the reference itself the three assignments above hit the same cell,
						// so it becomes 0.01 plus `referencePrior`.
						genotypeFrequencies[j][j] += this.referencePrior;
					}
					else
					{
						genotypeFrequencies[i][j] += buffer;
						genotypeFrequencies[j][i] += buffer;
						genotypeFrequencies[i][i] += buffer;
					}
				}
			}
		}
		else
		{
			// Reached only when the matrix was zeroed above, so `+=` here acts as plain
			// assignment.
			for (int i = 0; i < alleleFrequencies.length; i ++)
			{
				for (int j = 0; j < alleleFrequencies.length; j ++)
				{
					genotypeFrequencies[i][j] += alleleFrequencies[i] * alleleFrequencies[j];
				}
			}
		}
		
		// Rescales the whole matrix so its cells sum to 1.
		norm = 0.0;
		for (int i = 0; i < alleleFrequencies.length; i ++)
		{
			for (int j = 0; j < alleleFrequencies.length; j ++)
			{
				norm += genotypeFrequencies[i][j];
			}
		}
		if (norm > 0.0)
		{
			for (int i = 0; i < alleleFrequencies.length; i ++)
			{
				for (int j = 0; j < alleleFrequencies.length; j ++)
				{
					genotypeFrequencies[i][j] /= norm;
				}
			}
		}
	}
	
	public double[][] genotypeFrequencies()
	{
		return genotypeFrequencies;
	}
	
	public double[] alleleFrequencies()
	{
		return alleleFrequencies;
	}
	
	public int readSampleSize()
	{
		return readSampleSize;
	}
}
