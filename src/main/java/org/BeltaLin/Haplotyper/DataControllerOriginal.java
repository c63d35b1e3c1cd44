/*
 * Estimates one selection parameter per read in the region [begin, end), starting every read at
 * 0.5 and refining it in 10 sweeps that solve A/x - B/(1 - x) - Cx + D = 0 on [1.0e-20, 1.0] for
 * each read and its mate. The constructor clips read ranges, records per-position depth and
 * per-position sums of the parameters of covering reads. Each solve recomputes A, B, C and D from
 * the stored value pairs and the current sums, subtracting the read's value from the sums first
 * and adding the new value back afterwards.
 */
package org.BeltaLin.Haplotyper;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;
import org.ElveVan.Matrix;

public class DataControllerOriginal {

	private int		averageDepth;
	private int[]	matePairIDs;

	/**
	 * indexes and applied need readRanges, which the initialization creates.
	 */
	public DataControllerOriginal(int begin, int end, ExtendedPileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth) {
		this.averageDepth = averageDepth;
		initializeHaplotypeSelection(begin, end, pileupDataSet, shortReads);
		this.indexes = new int[readRanges.length];
		this.applied = new boolean[readRanges.length];
	}

	private double							readSkipRate					= 1.0e-3;
	private double							wrongInsertionRate				= 1.0e-3;
	private double[]						sumsOfHaplotypeSelectionParameters;
	private int[][]							readRanges;
	private int[]							depth;
	private double[][][]					haplotypeSelectionValues;
	private double[]						haplotypeSelectionParameters;
	private int[]							indexes;
	private boolean[]						applied;

	public double getReadSkipRate() {       
		return this.readSkipRate;
	}

	public double getWrongInsertionRate() {		
		return this.wrongInsertionRate;
	}

	/**
	 * p is region-relative and must fall inside the read's clipped range; the pair is only read
	 * back by updateABCD during the next solve.
	 */
	public void setHaplotypeSelectionValue(double[] values, int readID, int p) {
		int	q;

		q = p - this.readRanges[readID][0];
		this.haplotypeSelectionValues[readID][q][0] = values[0];
		this.haplotypeSelectionValues[readID][q][1] = values[1];
	}

	public double getHaplotypeSelectionParameter(int readID) {
		return this.haplotypeSelectionParameters[readID];
	}

	private void initializeHaplotypeSelection(int begin, int end, ExtendedPileup[] pileupData, ShortRead[] readData) {
		int	lengthOfRegion;
		int	lengthOfRead;
		int	i;
		int	k;

		lengthOfRegion = end - begin;

		this.readRanges = new int[readData.length][2];
		this.haplotypeSelectionValues = new double[readData.length][][];
		this.haplotypeSelectionParameters = new double[readData.length];
		this.matePairIDs = new int[readData.length];

		for (i = 0; i < this.haplotypeSelectionValues.length; ++i) {
			// Offsets are relative to begin and then clipped to [0, end - begin]; a read wholly
			// outside gets length zero or less and a null value array.
			this.readRanges[i][0] = readData[i].begin() - begin;
			this.readRanges[i][1] = readData[i].end() - begin;
			this.matePairIDs[i] = readData[i].matePairID();

			if (this.readRanges[i][0] < 0)
				this.readRanges[i][0] = 0;

			if (this.readRanges[i][1] > lengthOfRegion)
				this.readRanges[i][1] = lengthOfRegion;

			lengthOfRead = this.readRanges[i][1] - this.readRanges[i][0];

			if (lengthOfRead > 0) {
				this.haplotypeSelectionValues[i] = new double[lengthOfRead][2];
				for (double[] values : this.haplotypeSelectionValues[i]) {
					values[1] = 0.0;
					values[0] = 0.0;
				}
			} else {
				this.haplotypeSelectionValues[i] = null;
			}
			this.haplotypeSelectionParameters[i] = 0.5;
		}

		this.sumsOfHaplotypeSelectionParameters = new double[lengthOfRegion];
		this.depth = new int[lengthOfRegion];

		for (k = 0; k < lengthOfRegion; ++k)
			this.depth[k] = pileupData[k].depth();

		// The sums must match the initial 0.5 parameters before any solve subtracts from them.
		this.setSumsOfHaplotypeSelectionParameters();
	}

	private void setSumsOfHaplotypeSelectionParameters() {
		int	r;
		int	k;
		int	start;
		int	end;
		double	value;

		Matrix.zero(this.sumsOfHaplotypeSelectionParameters);

		// sums[k] ends up totalling the parameters of every read covering k.
		for (r = 0; r < this.readRanges.length; ++r) {
			value = this.haplotypeSelectionParameters[r];
			start = this.readRanges[r][0];
			end = this.readRanges[r][1];

			for (k = start; k < end; ++k) {
				this.sumsOfHaplotypeSelectionParameters[k] += value;
			}
		}
	}
	
	private double	abcd[] = new double[4];

	/**
	 * Each sweep visits reads in the order Matrix.shuffle leaves in indexes, solving each read and
	 * its mate once for a shared value.
	 */
	public void updateHaplotypeSelectorParameters() {
		int				j, l;
		int				count;
		int[]			indexes = this.indexes;
		boolean[]		applied = this.applied;
		int[]			matePairIDs = this.matePairIDs;
		double[]		sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;
		double[]		haplotypeSelectionParameters = this.haplotypeSelectionParameters;
		int[][]			readRanges = this.readRanges;
		int				numberOfRepeats;
		int				start;
		int				end;
		int				index;
		boolean			flagI;
		boolean			flagJ;

		double			haplotypeSelectionParameter;
		double			A, B, C, D, E;
		double			pointA;
		double			pointB;
		double			pointC;

		/*
		 * The following process assumes that one of the crossing points between y = A / x - B / (1.0 - x)
		 * and y = Cx - D lies in the region [1.0e-20, 1.0].
		 */

		for (int i = 0; i < indexes.length; ++i)
			indexes[i] = i;

		for (l = 0; l < 10; ++l) {
			Matrix.shuffle(indexes);

			for (int i = 0; i < indexes.length; ++i)
				applied[i] = false;

			for (int i : indexes) {
				if (applied[i])
					continue;

				j = matePairIDs[i];

				abcd[0] = 0.0;
				abcd[1] = 0.0;
				abcd[2] = 0.0;
				abcd[3] = 0.0;

				haplotypeSelectionParameter = haplotypeSelectionParameters[i];

				// Both calls accumulate into abcd and subtract i's current value from the sums
				// over their own ranges.
				flagI = updateABCD(this.abcd, haplotypeSelectionParameter, i);
				flagJ = updateABCD(this.abcd, haplotypeSelectionParameter, j);

				// Neither read lies in the region, so the sums were not touched.
				if (!flagI && !flagJ)
					continue;

				/*
				 * Running a bisection method...
				 */

				A = this.abcd[0];
				B = this.abcd[1];
				C = this.abcd[2];
				D = this.abcd[3];

				pointA = 1.0e-20;
				pointB = 1.0;

				// A / x - B / (1.0 - x) - C * x + D = 0.0

				if (A / pointA - B / (1.0 - pointA) - C * pointA + D <= 0.0) {
					/*
					 * The gradient is already non-positive at the lower end of the region.
					 */

					haplotypeSelectionParameter = pointA;
				} else if (A / pointB - B / (1.0 - pointB) - C * pointB + D >= 0.0) {
					/*
					 * The gradient is still non-negative at the upper end of the region.
					 */

					haplotypeSelectionParameter = pointB;
				} else {
					numberOfRepeats = 20;

					for (count = 0; count < numberOfRepeats; ++count) {
						pointC = 0.5 * (pointA + pointB);

						// The function is positive at pointA and negative at pointB here, so E > 0
						// moves the lower end up; 20 halvings leave a bracket of about 9.5e-7.
						E = A / pointC - B / (1.0 - pointC) - C * pointC + D;
						if (E > 0.0)
							pointA = pointC;
						else if (E < 0.0)
							pointB = pointC;
						else
							break;
					}

					haplotypeSelectionParameter = 0.5 * (pointA + pointB);
				}

				haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
				applied[i] = true;

				// Restores the sums reduced in updateABCD, now with the new value.
				if (flagI) {
					start = readRanges[i][0];
					end = readRanges[i][1];

					for (index = start; index < end; ++index)
						sumsOfHaplotypeSelectionParameters[index] += haplotypeSelectionParameter;
				}

				// A negative mate index means i was solved alone.
				if (j >= 0) {
					haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
					applied[j] = true;

					if (flagJ) {
						start = readRanges[j][0];
						end = readRanges[j][1];

						for (index = start; index < end; ++index)
							sumsOfHaplotypeSelectionParameters[index] += haplotypeSelectionParameter;
					}
				}
			}
		}
	}

	/**
	 * Returns false, adding nothing, for a negative index or an empty range; otherwise it sums the
	 * pairs' [1] and [0] entries into A and B, 1/depth into C, and per position 0.5 minus 1/depth
	 * times the sums of the other covering reads into D.
	 */
	private boolean updateABCD(double[] abcd, double haplotypeSelectionParameter, int i) {
		int[][]		readRanges = this.readRanges;
		int[]	depth = this.depth;
		int			start;
		int			end;
		int			lengthOfRead;
		double		inverseDepth;
		double		A;      // abcd[0]
		double		B;      // abcd[1]
		double		C;      // abcd[2]
		double		D;      // abcd[3]
		double[][]	haplotypeSelectionValues;
		double[]	sumsOfHaplotypeSelectionParameters;
		int			k;

		if (i < 0)
			return false;

		start = readRanges[i][0];
		end = readRanges[i][1];

		lengthOfRead = end - start;

		if (lengthOfRead <= 0)
			return false;

		A = 0.0;
		B = 0.0;
		C = 0.0;
		D = 0.0;

		sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;

		haplotypeSelectionValues = this.haplotypeSelectionValues[i];

		for (k = start; k < end; ++k) {
			inverseDepth = (1.0 / depth[k]);
			sumsOfHaplotypeSelectionParameters[k] -= haplotypeSelectionParameter;
			A += haplotypeSelectionValues[k - start][1];
			B += haplotypeSelectionValues[k - start][0];
			C += inverseDepth;
			// For two positions of depth 2 where the remaining sums are 0.5, D = 2 * (0.5 - 0.25)
			// = 0.5.
			D += 0.5 - inverseDepth * sumsOfHaplotypeSelectionParameters[k];
		}

		abcd[0] += A;
		abcd[1] += B;

		/*
		 * weight of the C and D terms, larger for a low average depth...
		 */
		
		double	inverseReadLength = 0.01;

		// averageDepth 4 weights C and D by 0.4, depth 8 by 0.2, and anything above 12 by 0.04.
		if (this.averageDepth <= 5)
			inverseReadLength *= 10.0;
		else if (this.averageDepth <= 12)
			inverseReadLength *= 5.0;

		abcd[2] += 4.0 * inverseReadLength * C;
		abcd[3] += 4.0 * inverseReadLength * D;
		return true;
	}

}
