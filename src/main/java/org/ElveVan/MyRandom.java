/*
 * Static random helpers over one shared unseeded java.util.Random, plus a separate deterministic
 * xorshift generator.
 */
package org.ElveVan;

import java.util.Random;

public class MyRandom
{
	private static Random rand = new Random();
	
	public static double nextGaussian()
	{
		return rand.nextGaussian();
	}
	
	public static double nextDouble(double lowerBound, double upperBound)
	{
		return (upperBound - lowerBound) * rand.nextDouble() + lowerBound;
	}
	
	public static boolean nextBoolean(double p)
	{
		return rand.nextDouble() <= p ? true : false;
	}
	
	private static long seed = 1;
	/**
	 * Advances the static seed, which starts at 1, so the sequence is the same on every run; a
	 * negative remainder is shifted into [0, x) for positive x.
	 */
	public static int nextPseudoInt(int x) 
	{
		seed ^= (seed << 21);
		seed ^= (seed >>> 35);
		seed ^= (seed << 4);
		int r = (int) seed % x;
		return r >= 0 ? r : x + r;
	}
}
