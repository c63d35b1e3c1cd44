/*
 * Turns tail probabilities into standard normal quantiles, using binomial tails from Functions for
 * feature1 and feature2 and a cumulative sum over a given distribution for feature3.
 */
package org.Quararo;

import org.ElveVan.Functions;
import org.apache.commons.math3.distribution.NormalDistribution;

public class FeatureExtraction
{
	private NormalDistribution normalDistribution = new NormalDistribution();
	
	public double feature1(int x, int n)
	{
		double p = Functions.logBinomialCDF(n, x, 0.5);
		double q = Functions.logBinomialCDF(n, n-x, 0.5);
		// Takes the smaller of the two p = 0.5 tails, P(X <= x) and P(X <= n-x), and maps its
		// complement to a quantile.
		return normalDistribution.inverseCumulativeProbability(1-Math.exp(Math.min(p, q)));
	}

	public double feature2(int y, int n, double epsilon)
	{
		double p = Functions.logBinomialCDF(n, y, epsilon);
		return normalDistribution.inverseCumulativeProbability(1-Math.exp(p));
	}

	public double feature3(int d, double[] distribution)
	{
		double p = cdf(d, distribution);
		// min(p, 1-p) is at most 0.5, so the quantile is never positive.
		return normalDistribution.inverseCumulativeProbability(Math.min(p, 1-p));
	}
	
	public double cdf(int x, double[] distribution)
	{
		double p = 0;
		for (int i = 0; i <= x; i++) p += distribution[i];
		return p;
	}
}
