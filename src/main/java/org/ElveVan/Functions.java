/*
 * Log-space probability helpers and sorting utilities. Binomial and Poisson terms are built in log
 * form by logComb, logBin and logPoissonPMF. They are added up with the pairwise
 * logSumOfExponentials, which factors out the larger operand so small probabilities do not
 * underflow before a final Math.exp. logToNorm turns log weights back into normalized
 * probabilities, and the two quickSort variants sort in place.
 */
package org.ElveVan;

import org.apache.commons.math3.special.Gamma;

public class Functions 
{
	/**
	 * Sums 100 terms of -x - x^2/2 - x^3/3 and so on, so it approximates log(1-x) only for |x| <
	 * 1; x = 0.5 gives about -0.693.
	 */
	public static double logOneMinusX(double x)
	{
		double y = x;
		double z = -x;
		for (double i = 2; i <= 100; i++)
		{
			y *= x;
			z -= y / i;
		}
		return z;
	}
	
	public static void main(String[] args)
	{
		double t = logBinomialCDF(21, 4, 0.5);
		System.err.println(Math.exp(t));
		System.exit(0);
		int k = 3;
		int d = 10;
		for (int i = k*4; i < 50; i++)
		{
			t = logSumOfExponentials(t, logPoissonPMF(d*3, i)
					+logBinomialCDF(i, i-k, 0.99));
		}
		System.err.println(t + ", " + Math.exp(t) * 3.5E7);
	}
	
	public static double poissonCDF(double lambda, int x)
	{
		double v = logPoissonPMF(lambda, 0);
		for (int i = 1; i <= x; i++)
		{
			v = logSumOfExponentials(v, logPoissonPMF(lambda, i));
		}
		return Math.exp(v);
	}
	
	/**
	 * Computes -lambda + x*log(lambda) - log(x!), building log(x!) as a running sum of log(i).
	 */
	public static double logPoissonPMF(double lambda, int x)
	{
		double v = -lambda;
		for (int i = 1; i <= x; i++)
		{
			v -= Math.log(i);
		}
		v += x*Math.log(lambda);
		return v;
	}
	
	public static double logComb(int n, int k)
	{
		// Uses C(n,k) as the product of (n-i)/(i+1) over i < k; n = 4, k = 2 gives log 4 + log 1.5
		// = log 6, and k = 0 gives 0.
		double v = 0;
		for (int i = 0; i < k; i++)
			v += Math.log(n-i) - Math.log(i+1);
		return v;
	}
	
	/**
	 * Reads only the first n entries, and n must be at least 1; subtracting the maximum keeps
	 * every exp term at most 1.
	 */
	public static double logSumOfExponentials(double[] logValues, int n)
	{
		double max = logValues[0];
		for (int i = 1; i < n; i++)
			if (max < logValues[i]) max = logValues[i];
		double sum = 0;
		for (int i = 0; i < n; i++)
			sum += Math.exp(logValues[i] - max);
		return Math.log(sum) + max;
	}
	
	public static double logSumOfExponentials(double logV1, double logV2)
	{
		if (logV1 == Float.NEGATIVE_INFINITY)
			return logV2;			
		if (logV2 == Float.NEGATIVE_INFINITY)
			return logV1;
		// Factoring out the larger value keeps the exponent non-positive; log 3 and log 1 give
		// log(4/3) + log 3 = log 4.
		if (logV1 > logV2)	
		 	return Math.log(1 + Math.exp(logV2-logV1)) + logV1;	
		else 
			return Math.log(1 + Math.exp(logV1-logV2)) + logV2;
	}
	
	public static double logBinomialCDF(int n, int k, double p)
	{
		double v = logBin(n, 0, p);
		for (int i = 1; i <= k; i++)
			v = logSumOfExponentials(v, logBin(n, i, p));
		return v;
	}
	
	public static double logBin(int n, int k, double p)
	{
		double v = logComb(n, k);
		v += k * Math.log(p);
		v += (n-k) * Math.log(1-p);
		return v;
	}
	
	/**
	 * Divides by the larger term so that no exponent is positive; l0 = 0 and l1 = log 3 give dis =
	 * {0.25, 0.75}.
	 */
	public static void logToNorm(double l0, double l1, double[] dis)
	{
		if (l0 > l1)
		{
			double v = Math.exp(l1 - l0);
			double t = 1 + v;
			dis[0] = 1 / t;
			dis[1] = v / t;
		}
		else 
		{
			double v = Math.exp(l0 - l1);
			double t = 1 + v;
			dis[0] = v / t;
			dis[1] = 1 / t;
		}
	}
	
	/**
	 * dis.length sets how many entries of l are read, so l must be at least that long.
	 */
	public static void logToNorm(double[] l, double[] dis)
	{
		int n = dis.length;
		double max = l[0];
		for (int i = 1; i < n; i++)
		{
			if (max < l[i]) max = l[i];
		}
		double t = 0;
		for (int i = 0; i < n; i++)
		{
			double v = Math.exp(l[i] - max);
			t += v;
			dis[i] = v;
		}
		for (int i = 0; i < n; i++)
			dis[i] /= t;
	}
	
	public static void quickSort(double[] a, int low, int high)
	{
		if (low > high) return;
		double x = a[(low + high) / 2];
		int i = low;
		int j = high;
		while (i <= j)
		{
			while (a[i] < x) i++;
			while (a[j] > x) j--;
			if (i <= j)
			{
				double th = a[i];
				a[i] = a[j];
				a[j] = th;
				
				i += 1;
				j -= 1;
			}
		}
		quickSort(a, low, j);
		quickSort(a, i, high);
	}
	
	public static double digamma(double v)
	{
		// NaN needs its own check because NaN <= 0 is false; either case prints a stack trace and
		// ends the process.
		if (v <= 0)
			try 
			{
				throw new Exception("Invalid argment: " + v);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				System.exit(-1);
			};
		if (Double.isNaN(v))
			try 
			{
				throw new Exception("Invalid argment: " + v);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				System.exit(-1);
			};
		return Gamma.digamma(v);
	}
	
	public static double trigamma(double v)
	{
		if (v <= 0)
			try 
			{
				throw new Exception("Invalid argment: " + v);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				System.exit(-1);
			};
		if (Double.isNaN(v))
			try 
			{
				throw new Exception("Invalid argment: " + v);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				System.exit(-1);
			};
		return Gamma.trigamma(v);
	}
	
	/**
	 * Returns exp(digamma(alpha)) divided by exp(digamma(alpha)) + exp(digamma(beta)), taken
	 * through the log-sum so neither exponential is formed alone; both arguments must be positive.
	 */
	public static double variationalBinomial(double alpha, double beta)
	{
		double p1 = digamma(alpha);
		double p2 = digamma(beta);
		return Math.exp(p1 - logSumOfExponentials(p1, p2));
	}
	
	/**
	 * Returns p, where p[i] is the 1-based position a[i] held before sorting; a = {5, 2, 9}
	 * becomes {2, 5, 9} with p = {2, 1, 3}, and asc false then reverses both arrays.
	 */
	public static int[] quickSort(int[] a, boolean asc) 
	{
		int n = a.length;
		int[] p = new int[n];
		for (int i = 0; i < n; i++) p[i] = i + 1;
		quickSortMain(a, p, 0, n-1);
		if (asc == false) 
		{
			for (int i = 0; i < n / 2; i++)
			{
				int t = p[i]; p[i] = p[n - 1 - i]; p[n - 1 - i] = t;
				t = a[i]; a[i] = a[n - 1 - i]; a[n - 1 - i] = t;
			}
		}
		return p;
	}
	
	/**
	 * Each swap in a is mirrored in p so the two arrays stay aligned.
	 */
	public static void quickSortMain(int[] a, int[] p, int low, int high) 
	{
		if (low > high) 
			return;
		int x = a[(low + high) / 2];
		int i = low;
		int j = high;
		while (i <= j) 
		{
			while (a[i] < x) i++;
			while (a[j] > x) j--;
			if (i <= j) 
			{
				int th = a[i];
				a[i] = a[j];
				a[j] = th;
				th = p[i];
				p[i] = p[j];
				p[j] = th;
				i += 1;
				j -= 1;
			}
		}
		quickSortMain(a, p, low, j);
		quickSortMain(a, p, i, high);
	}
}
