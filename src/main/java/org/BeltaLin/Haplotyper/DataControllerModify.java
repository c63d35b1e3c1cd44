/*
 * Estimates one selection parameter per read in the region [begin, end), starting every read at
 * 0.5 and refining it by solving A/x - B/(1 - x) - Cx + D = 0 on [1.0e-20, 1.0]. The constructor
 * clips read ranges to the region, records per-position depth and the per-position sums of the
 * parameters of covering reads, builds a table of overlapping read pairs and caches A, B, C and D
 * for every read. setHaplotypeSelectionValue keeps A and B current, while each parameter change
 * shifts the D of overlapping reads. The per-position sums, D and the parameters must stay
 * consistent, so every solve first subtracts a read's value from the sums and then adds the new
 * one back.
 */
package org.BeltaLin.Haplotyper;

import java.util.ArrayList;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;
import org.ElveVan.Matrix;

public class DataControllerModify {

	private int		averageDepth;
	/**
	 * Mate index per read; a negative value makes updateABCD return false, so the read is fitted
	 * without a mate.
	 */
	private int[]	matePairIDs;

	/**
	 * indexes and applied are sized after initialization because readRanges, which gives their
	 * length, is created there.
	 */
	public DataControllerModify(int begin, int end, ExtendedPileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth) {
		this.averageDepth = averageDepth;
		initializeHaplotypeSelection(begin, end, pileupDataSet, shortReads);
		this.indexes = new int[readRanges.length];
		this.applied = new boolean[readRanges.length];
	}

	private double							readSkipRate					= 1.0e-3;
	private double							wrongInsertionRate				= 1.0e-3;
	private double[]						sumsOfHaplotypeSelectionParameters;
	/**
	 * readRanges[i] holds {start, end}, half-open and relative to begin, clipped to [0, end -
	 * begin]; a read wholly outside the region ends up with length zero or less.
	 */
	private int[][]							readRanges;
	private int[]							depth;
	/**
	 * haplotypeSelectionValues[i][q] is the value pair for the q-th position of read i's clipped
	 * range; it is null when that range is empty.
	 */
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
	 * p is region-relative and becomes offset q inside the read's clipped range, so it must lie in
	 * that range. A and B are running sums: the stored pair is subtracted before it is overwritten
	 * and the new pair is added, so no rescan is needed. For example, stored {0.2, 0.7} replaced
	 * by {0.4, 0.1} lowers A[readID] by 0.6 and raises B[readID] by 0.2.
	 */
	public void setHaplotypeSelectionValue(double[] values, int readID, int p) {
		int	i;
		int	q;

		q = p - this.readRanges[readID][0];

		i = 0;
		this.A[readID] -= this.haplotypeSelectionValues[readID][q][1 - i];
		this.B[readID] -= this.haplotypeSelectionValues[readID][q][i];
		this.haplotypeSelectionValues[readID][q][i] = values[i];
		this.haplotypeSelectionValues[readID][q][1 - i] = values[1 - i];
		this.A[readID] += this.haplotypeSelectionValues[readID][q][1 - i];
		this.B[readID] += this.haplotypeSelectionValues[readID][q][i];
	}

	public double getHaplotypeSelectionParameter(int readID) {
		return this.haplotypeSelectionParameters[readID];
	}

	private void initializeHaplotypeSelection(int begin, int end, ExtendedPileup[] pileupData, ShortRead[] readData) {
		int	lengthOfRegion;
		int	lengthOfRead;
		int	i;

		lengthOfRegion = end - begin;

		this.readRanges = new int[readData.length][2];
		this.haplotypeSelectionValues = new double[readData.length][][];
		this.haplotypeSelectionParameters = new double[readData.length];
		this.matePairIDs = new int[readData.length];

		for (i = 0; i < this.haplotypeSelectionValues.length; ++i) {
			// A read starting 3 positions before begin and ending 7 after it gets {-3, 7}, clipped
			// below to {0, 7}.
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

		// pileupData[k] must describe region position k, with at least end - begin entries.
		for (i = 0; i < lengthOfRegion; ++i)
			this.depth[i] = pileupData[i].depth();

		this.setSumsOfHaplotypeSelectionParameters();

		// The overlap table must exist first, since initialize sizes coefficientsForC from its
		// rows.
		constructOverlappingReadTable(begin, pileupData, readData);
		initialize(pileupData);
	}

	/**
	 * Afterwards each sums[p] totals the parameters of every read whose range covers p; with all
	 * parameters at 0.5, a position covered by 4 reads gets 2.0.
	 */
	private void setSumsOfHaplotypeSelectionParameters() {
		int	i;
		int	position;
		int	start;
		int	end;
		double	value;

		Matrix.zero(this.sumsOfHaplotypeSelectionParameters);

		for (i = 0; i < this.readRanges.length; ++i) {
			value = this.haplotypeSelectionParameters[i];
			start = this.readRanges[i][0];
			end = this.readRanges[i][1];

			for (position = start; position < end; ++position)
				this.sumsOfHaplotypeSelectionParameters[position] += value;
		}
	}
	
	/**
	 * Scratch accumulator for the combined A, B, C and D of a read and its mate, cleared before
	 * each solve.
	 */
	private double	abcd[] = new double[4];

	/**
	 * A[i] and B[i] sum the [1] and [0] entries of read i's value pairs, C[i] sums 1/depth over
	 * its positions, and D[i] is half its length minus the overlap-weighted parameters of the
	 * reads overlapping it.
	 */
	private double[]		A;
	private double[]		B;
	private double[]		C;
	private double[]		D;
	private int[][][]		overlappingReadTable;	// [i][j] = <k, m>: k is the j-th read overlapping the i-th read,
													// m is the position of i in the k-th row.
	private double[][]		coefficientsForC;

	/**
	 * Runs 10 sweeps; in each sweep every read, or read and mate together, is solved once for a
	 * shared value, and the sums and the D of overlapping reads are then updated so later solves
	 * in the same sweep see the new value.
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
		int				begin;
		int				end;
		int				position;
		boolean			flagI;
		boolean			flagJ;

		double			haplotypeSelectionParameter;
		double			haplotypeSelectionParameterOld;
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

		// applied is cleared every sweep so that each read and its mate are solved at most once
		// per sweep, in the order Matrix.shuffle leaves in indexes.
		for (l = 0; l < 10; ++l) {
			Matrix.shuffle(indexes);

			for (int i = 0; i < indexes.length; ++i)
				applied[i] = false;

			for (int i : indexes) {
				if (applied[i])
					continue;

				// j is i's mate; both get the same result and are marked applied, so the pair is
				// not solved again from j's side.
				j = matePairIDs[i];

				abcd[0] = 0.0;
				abcd[1] = 0.0;
				abcd[2] = 0.0;
				abcd[3] = 0.0;

				haplotypeSelectionParameter = haplotypeSelectionParameters[i];

				// Both calls add into abcd to fit the pair jointly, and each subtracts i's current
				// value from the sums over its own read's range.
				flagI = updateABCD(this.abcd, haplotypeSelectionParameter, i);
				flagJ = updateABCD(this.abcd, haplotypeSelectionParameter, j);

				// Neither read has positions in the region, and updateABCD returned before
				// touching the sums, so there is nothing to restore.
				if (!flagI && !flagJ)
					continue;

				// Kept so the D of overlapping reads can be shifted by the change.
				haplotypeSelectionParameterOld = haplotypeSelectionParameter;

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
						// means the root lies right of the midpoint; 20 halvings shrink the
						// bracket from about 1 to about 9.5e-7.
						E = A / pointC - B / (1.0 - pointC) - C * pointC + D;
						if (E > 0.0)
							pointA = pointC;
						else if (E < 0.0)
							pointB = pointC;
						else
							break;
					}

					// The midpoint of the final bracket is the estimate.
					haplotypeSelectionParameter = 0.5 * (pointA + pointB);
				}

				haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
				applied[i] = true;

				if (j >= 0) {
					haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
					applied[j] = true;
				}

				// Adding the new value restores the sums reduced inside updateABCD, now reflecting
				// the updated parameter.
				if (flagI) {
					begin = readRanges[i][0];
					end = readRanges[i][1];

					for (position = begin; position < end; ++position)
						sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
				}

				if (flagJ) {
					begin = readRanges[j][0];
					end = readRanges[j][1];

					for (position = begin; position < end; ++position)
						sumsOfHaplotypeSelectionParameters[position] += haplotypeSelectionParameter;
				}

				// Shifts the cached D of every read overlapping i, then j, to match the new value.
				if (flagI) {
					updateHaplotypeSelectionParameters(i, haplotypeSelectionParameterOld, haplotypeSelectionParameter);
				}

				if (flagJ) {
					updateHaplotypeSelectionParameters(j, haplotypeSelectionParameterOld, haplotypeSelectionParameter);
				}
			}
		}
	}

	/**
	 * Pairs are found only in the pileup at each read's first in-region position: read i is paired
	 * with the reads listed there before the first id not below i, so each pair is found once,
	 * from the larger id, and is stored in both rows. A read whose start offset reaches past
	 * pileupData gets no pairs from its own scan.
	 */
	private void constructOverlappingReadTable(int begin, ExtendedPileup[] pileupData, ShortRead[] reads) {		
		int				i;
		int				d;
		int				q;
		int				id;
		int[]			tuple;
		ExtendedPileup	pileup;

		@SuppressWarnings(value = "unchecked")
		List<int[]>[] lists = new List[reads.length];

		for (i = 0; i < lists.length; ++i)
			lists[i] = new ArrayList<int[]>();

		for (i = 0; i < reads.length; ++i) {
			// A read starting before begin is looked up at offset 0.
			q = (reads[i].begin() >= begin) ? (reads[i].begin() - begin) : (0);

			if (q >= pileupData.length)
				continue;

			pileup = pileupData[q];

			for (d = 0; d < pileup.depth(); ++d) {
				id = pileup.readID(d);

				if (id >= i)
					break;

				tuple = new int[2];
				tuple[0] = id;
				// The reciprocal tuple is appended to lists[id] next, so lists[id].size() is its
				// index in that row.
				tuple[1] = lists[id].size();
				lists[i].add(tuple);

				tuple = new int[2];
				tuple[0] = i;
				// d indexes lists[i] correctly: lists[i] is empty when iteration i starts, because
				// only i itself or later reads add to it, and each d before the break appends
				// exactly one tuple.
				tuple[1] = d;
				lists[id].add(tuple);
			}
		}

		this.overlappingReadTable = new int[reads.length][][];

		for (i = 0; i < this.overlappingReadTable.length; ++i) {
			this.overlappingReadTable[i] = lists[i].toArray(new int[0][]);
			lists[i].clear();
		}
	}

	/**
	 * coefficientsForC[i][j] sums 1/depth over read i's positions where the j-th read of row i
	 * also appears in the pileup; these coefficients and the initial parameters then give each
	 * read's A, B, C and D.
	 */
	private void initialize(ExtendedPileup[] pileupDataSet) {
		int[]			pointer;
		int				i;
		int				j;
		int				k;
		int				d;
		int				position;
		int				begin;
		int				end;
		int				lengthOfRead;
		double[][]		haplotypeSelectionValues;
		double			A;
		double			B;
		double			C;
		double			D;
		ExtendedPileup	pileup;

		this.A = new double[this.readRanges.length];
		this.B = new double[this.readRanges.length];
		this.C = new double[this.readRanges.length];
		this.D = new double[this.readRanges.length];
		pointer = new int[this.readRanges.length];

		this.coefficientsForC = new double[this.readRanges.length][];

		for (i = 0; i < this.readRanges.length; ++i) {
			begin = this.readRanges[i][0];
			end = this.readRanges[i][1];

			this.coefficientsForC[i] = new double[this.overlappingReadTable[i].length];

			for (j = 0; j < this.overlappingReadTable[i].length; ++j)
				this.coefficientsForC[i][j] = 0.0;

			// pointer[k] becomes the slot of read k in row i, so pileup entries can be turned into
			// row slots.
			for (j = 0; j < this.overlappingReadTable[i].length; ++j) {
				k = this.overlappingReadTable[i][j][0];
				pointer[k] = j;
			}

			for (position = begin; position < end; ++position) {
				pileup = pileupDataSet[position];

				// At a position of depth 3, every other read present there gets 1/3 added to its
				// coefficient.
				C = (1.0 / pileup.depth());

				for (d = 0; d < pileup.depth(); ++d) {
					j = pileup.readID(d);

					if (j == i)
						continue;

					this.coefficientsForC[i][pointer[j]] += C;
				}
			}
		}

		for (i = 0; i < this.readRanges.length; ++i) {
			A = 0.0;
			B = 0.0;
			C = 0.0;

			begin = this.readRanges[i][0];
			end = this.readRanges[i][1];

			haplotypeSelectionValues = this.haplotypeSelectionValues[i];

			// j is the offset within the read; for an empty range the loop does not run, so the
			// null value array is never read.
			for (position = begin, j = 0; position < end; ++position, ++j) {
				A += haplotypeSelectionValues[j][1];
				B += haplotypeSelectionValues[j][0];
				C += (1.0 / pileupDataSet[position].depth());
			}

			this.A[i] = A;
			this.B[i] = B;
			this.C[i] = C;

			lengthOfRead = end - begin;
			// For a read of length 4 with one overlapping read of coefficient 1.5 and parameter
			// 0.5, D = 2 - 0.75 = 1.25.
			D = 0.5 * lengthOfRead;

			for (j = 0; j < this.overlappingReadTable[i].length; ++j) {
				k = this.overlappingReadTable[i][j][0];
				D -= (this.coefficientsForC[i][j] * this.haplotypeSelectionParameters[k]);
			}
			this.D[i] = D;
		}
	}

	/**
	 * D[j] holds -coefficient times i's parameter, so moving that parameter from old to new shifts
	 * D[j] by coefficient times (old - new); k is i's slot in row j. With coefficient 1.5 and a
	 * move from 0.5 to 0.3, D[j] rises by 0.3.
	 */
	private void updateHaplotypeSelectionParameters(int i, double haplotypeSelectionParameterOld, double haplotypeSelectionParameter) {
		int	j;
		int	k;

		for (int[] tuple : this.overlappingReadTable[i]) {
			j = tuple[0];
			k = tuple[1];
			this.D[j] += (this.coefficientsForC[j][k] * (haplotypeSelectionParameterOld - haplotypeSelectionParameter));
		}
	}

	/**
	 * Returns false, adding nothing, for a negative mate index or an empty range. Otherwise it
	 * removes the given value from the sums over the read's range, then adds A[i], B[i] and the
	 * weighted C[i] and D[i] into abcd.
	 */
	private boolean updateABCD(double[] abcd, double haplotypeSelectionParameter, int i) {
		int[][]		readRanges = this.readRanges;
		int[]	depth = this.depth;
		int			start;
		int			end;
		int			lengthOfRead;
		double		inverseDepth;
		double				A;		// abcd[0]
		double				B;		// abcd[1]
		double				C;		// abcd[2]
		double				D;
		double[]	sumsOfHaplotypeSelectionParameters;
		int			position;

		if (i < 0)
			return false;

		start = readRanges[i][0];
		end = readRanges[i][1];

		lengthOfRead = end - start;

		if (lengthOfRead <= 0)
			return false;

		A = this.A[i];
		B = this.B[i];
		C = this.C[i];
		D = 0.5 * lengthOfRead;

		sumsOfHaplotypeSelectionParameters = this.sumsOfHaplotypeSelectionParameters;

		for (position = start; position < end; ++position) {
			inverseDepth = (1.0 / depth[position]);
			sumsOfHaplotypeSelectionParameters[position] -= haplotypeSelectionParameter;
			D -= (inverseDepth * sumsOfHaplotypeSelectionParameters[position]);
		}

		abcd[0] += A;
		abcd[1] += B;

		/*
		 * weight of the C and D terms, larger for a low average depth...
		 */
		
		double	inverseReadLength = 0.01;

		// averageDepth 4 gives a weight of 0.1, so C[i] contributes 0.4 * C[i]; depth 8 gives
		// 0.05, and anything above 12 keeps 0.01.
		if (this.averageDepth <= 5)
			inverseReadLength *= 10.0;
		else if (this.averageDepth <= 12)
			inverseReadLength *= 5.0;

		abcd[2] += 4.0 * inverseReadLength * C;
		abcd[3] += 4.0 * inverseReadLength * this.D[i];
		return true;
	}

}
