package org.ElveVan;

import java.util.Arrays;

public class Matrix {
	public static void zero(double[] a) {
		Arrays.fill(a, 0.0);
	}

	public static void zero(double[][] a) {
		for (double[] row : a) zero(row);
	}

	public static void normalize(double[] a) {
		normalize(a, a.length);
	}

	/** scale the first n entries to sum to 1 */
	public static void normalize(double[] a, int n) {
		double sum = 0;
		for (int i = 0; i < n; i++) sum += a[i];
		// If the first n entries sum to 0, each becomes NaN or infinite.
		for (int i = 0; i < n; i++) a[i] /= sum;
	}

	/** scale the first n x m entries to sum to 1 */
	public static void normalize(double[][] a, int n, int m) {
		double sum = 0;
		for (int i = 0; i < n; i++) for (int j = 0; j < m; j++) sum += a[i][j];
		for (int i = 0; i < n; i++) for (int j = 0; j < m; j++) a[i][j] /= sum;
	}

	/** turn the first n log values into probabilities that sum to 1 */
	public static void sumExpNormalization(double[] a, int n) {
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) max = Math.max(max, a[i]);
		// Subtracting the maximum keeps every exp at most 1, so large log values cannot overflow.
		// The largest entry becomes exactly 1, so the sum is at least 1. Example: {1000, 1001}
		// becomes {0.269, 0.731}.
		for (int i = 0; i < n; i++) a[i] = Math.exp(a[i] - max);
		normalize(a, n);
	}

	/** turn the first n x m log values into probabilities that sum to 1 */
	public static void sumExpNormalization(double[][] a, int n, int m) {
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) for (int j = 0; j < m; j++) max = Math.max(max, a[i][j]);
		// Same shift as the one-dimensional version, with one maximum shared by the whole n x m
		// block.
		for (int i = 0; i < n; i++) for (int j = 0; j < m; j++) a[i][j] = Math.exp(a[i][j] - max);
		normalize(a, n, m);
	}

	public static void normalizeExp(double[][] a, int n, int m) {
		sumExpNormalization(a, n, m);
	}

	public static void print(double[] a) {
		System.err.println(Arrays.toString(a));
	}

	public static void print(double[][] a) {
		for (double[] row : a) print(row);
	}

	public static void shuffle(int[] a) {
		// Walks down from the last slot and swaps each with a slot drawn from 0..i, so every
		// ordering is equally likely when the draw is uniform.
		for (int i = a.length - 1; i > 0; i--) {
			int j = MyRandom.nextPseudoInt(i + 1);
			int t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}
}
