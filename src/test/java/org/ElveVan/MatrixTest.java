/*
 * Checks Matrix's normalization of leading entries and the index order returned by
 * Functions.quickSort.
 */
package org.ElveVan;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MatrixTest {
	@Test
	public void logValuesBecomeProbabilitiesOfTheFirstEntries() {
		// log values too large for exp, and an entry past n that stays
		double[] a = {1000.0, 1000.0 + Math.log(3.0), 7.0};
		// exp(1000) overflows a double, so this passes only with shifted exponents; relative
		// weights 1 and 3 give 0.25 and 0.75.
		Matrix.sumExpNormalization(a, 2);
		assertArrayEquals(new double[]{0.25, 0.75, 7.0}, a, 1e-12);

		double[][] b = {{-2000.0, -2000.0 + Math.log(2.0)}, {-2000.0, 5.0}};
		Matrix.normalizeExp(b, 2, 1);
		assertArrayEquals(new double[]{0.5, -2000.0 + Math.log(2.0)}, b[0], 1e-12);
		assertArrayEquals(new double[]{0.5, 5.0}, b[1], 1e-12);

		double[][] c = {{1.0, 3.0}, {2.0, 2.0}};
		// The whole 2-by-2 block sums to 8, so 1 and 3 become 0.125 and 0.375.
		Matrix.normalize(c, 2, 2);
		assertArrayEquals(new double[]{0.125, 0.375}, c[0], 1e-12);
	}

	@Test
	public void quickSortGivesTheOneBasedIndicesInTheOrderAsked() {
		int[] a = {3, 1, 2};
		// Descending: value 3 is at index 1, 2 at index 3 and 1 at index 2, and the array is
		// sorted in place.
		assertArrayEquals(new int[]{1, 3, 2}, Functions.quickSort(a, false));
		assertArrayEquals(new int[]{3, 2, 1}, a);
	}
}
