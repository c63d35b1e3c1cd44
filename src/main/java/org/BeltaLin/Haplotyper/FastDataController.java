/*
 * Estimates, for every short read, a haplotype selection parameter in (0, 1] by coordinate-wise
 * root finding. Construction first links reads that share the pileup column where the later read
 * starts. It then precomputes per-read coefficients A, B, C and D, where D folds in the
 * neighbours' current parameters. Each update sums the coefficients of a read and its mate and
 * bisects for a root. It then pushes the parameter change into every neighbour's D, so D stays
 * consistent without being rebuilt. A negative mate ID means the read has no mate.
 */
package org.BeltaLin.Haplotyper;

import java.util.ArrayList;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;

public class FastDataController extends DataController
{
	/**
	 * Chooses the regularization scale in updateABCD: at most 5, at most 12, or above.
	 */
	private int averageDepth;
	/**
	 * Per read, [start, end) offsets relative to begin, clipped to [0, end - begin].
	 */
	private int [][] readRanges;
	
	/**
	 * Visit order for the sweeps, filled with the identity order 0..n-1.
	 */
	private int [] indexes;
	/**
	 * Marks reads whose value was already set in the current sweep, so a mate is not solved twice.
	 */
	private boolean [] applied;
	private double [] haplotypeSelectionParameters;
	/**
	 * Mate read ID for each read, negative when there is none.
	 */
	private int [] matePairIDs;
	
	/**
	 * initializeHaplotypeSelection must run before the arrays below are sized, because it
	 * allocates readRanges.
	 */
	public FastDataController( int begin, int end, ExtendedPileup [] pileupDataSet, ShortRead [] shortReads, int averageDepth )
	{
		this.averageDepth = averageDepth;
		initializeHaplotypeSelection( begin, end, pileupDataSet, shortReads );
		
		indexes = new int[ readRanges.length ];
		applied = new boolean[ readRanges.length ];
	}
	
	/**
	 * Swaps a read's previous contribution for its current one: index 1 feeds A and index 0 feeds
	 * B.
	 */
	@Override
	public void setHaplotypeSelectionValue( double [] currentValues, double [] previousValues, int readID ) 
	{
		coefficientA[ readID ] += currentValues[1] - previousValues[1];
		coefficientB[ readID ] += currentValues[0] - previousValues[0];
	}
	
	@Override
	public double getHaplotypeSelectionParameter( int readID )
	{
		return haplotypeSelectionParameters[ readID ];
	}
	
	/**
	 * Each entry of a read's list is {neighbour ID, position of the reverse entry in the
	 * neighbour's list}, so either side can reach the shared coefficientsForC slot.
	 */
	private void constructOverlappingReadTable( int begin, ExtendedPileup [] pileupDataSet, ShortRead [] shortReads )
	{
		int numReads = shortReads.length;
		List<int[]> [] readOverlappingGraph = new List[numReads];
		for( int i = 0 ; i < numReads ; i++ ) readOverlappingGraph[i] = new ArrayList<int[]>();
		for( int i = 0 ; i < numReads ; i++ )
		{
			// Column of the read's start; a read starting before begin uses column 0.
			int q = shortReads[i].begin() >= begin ? shortReads[i].begin() - begin : 0;
			if( q >= pileupDataSet.length ) continue;
			
			ExtendedPileup pileup = pileupDataSet[q];
			for( int d = 0 ; d < pileup.depth() ; d++ )
			{
				int id = pileup.readID(d);
				// Only lower IDs are linked here, and the loop stops at the first ID not below i,
				// which assumes the column lists read IDs in ascending order.
				if( id >= i ) break;
				
		    	int [] tuple = new int[2];
		    	tuple[0] = id;
		    	tuple[1] = readOverlappingGraph[id].size();
		    	readOverlappingGraph[i].add( tuple );
		    	// d equals this entry's index in read i's list, because that list is still empty
		    	// when i is processed: smaller reads only add to lists of even smaller IDs.
		    	tuple = new int[2];
		    	tuple[0] = i;
		    	tuple[1] = d;
		    	readOverlappingGraph[id].add( tuple );
			}
		}
		
		this.readOverlappingGraph = readOverlappingGraph;
	}
	
	private void initializeHaplotypeSelection( int begin, int end, ExtendedPileup [] pileupDataSet, ShortRead [] shortReads )
	{
		constructOverlappingReadTable( begin, pileupDataSet, shortReads );
		
		int length = end - begin;
		readRanges = new int[ shortReads.length ][2];
		
		int numReads = shortReads.length;
		haplotypeSelectionParameters = new double[numReads];
		matePairIDs = new int[numReads];
		
		for( int i = 0 ; i < numReads ; i++ )
		{
			readRanges[i][0] = shortReads[i].begin() - begin;
			readRanges[i][1] = shortReads[i].end() - begin;
			matePairIDs[i] = shortReads[i].matePairID();
			
			// Clipping keeps every position a valid index into pileupDataSet.
			if( readRanges[i][0] < 0 ) readRanges[i][0] = 0;
			if( readRanges[i][1] > length ) readRanges[i][1] = length;
			
			//Initial haplotype selection parameter.
			haplotypeSelectionParameters[i] = 0.5;
		}
		
		coefficientsForC = new double[numReads][];
		for( int i = 0 ; i < numReads ; i++ )
		{
			int size = readOverlappingGraph[i].size();
			coefficientsForC[i] = new double[size];
			for( int j = 0 ; j < size ; j++ ) coefficientsForC[i][j] = 0.0;
		}
		
		
		// pointer maps a neighbour's read ID to its slot in read i's list, refreshed for each i.
		int [] pointer = new int[numReads];
		for( int i = 0 ; i < numReads ; i++ )
		{
			int readStart = readRanges[i][0];
			int readEnd   = readRanges[i][1];
			int j = 0;
			for( int [] tuple : readOverlappingGraph[i] ) pointer[tuple[0]] = j++;

			for( int position = readStart ; position < readEnd ; position++ )
			{
				ExtendedPileup pileup = pileupDataSet[position];
				// A column shared by 4 reads adds 0.25 to each co-covering neighbour's slot.
				double inverseDepth = 1.0 / pileup.depth();
				for( int d = 0 ; d < pileup.depth() ; d++ )
				{
					int k = pileup.readID(d);
					if( k == i ) continue;
					coefficientsForC[i][pointer[k]] += inverseDepth;
				}
			}
		}
		
		coefficientA = new double[numReads];
		coefficientB = new double[numReads];
		coefficientC = new double[numReads];
		coefficientD = new double[numReads];
		for( int i = 0 ; i < numReads ; i++ ) initializeABCD( i, pileupDataSet );
	}
	
	/**
	 * Recomputes A and B as 0, C as the sum of 1/depth over the read, and D as half the length
	 * minus the overlap-weighted neighbour parameters. For depths 2, 2, 4, 4, C is 0.5 + 0.5 +
	 * 0.25 + 0.25 = 1.5.
	 */
	private void initializeABCD( int i, ExtendedPileup [] pileupDataSet )
	{
		int readStart = readRanges[i][0];
		int readEnd   = readRanges[i][1];
		int readLength = readEnd - readStart;
		
		double coefficientA = 0.0;
		double coefficientB = 0.0;
		double coefficientC = 0.0;
		for( int position = readStart ; position < readEnd ; position++ )
		{
			double inverseDepth = 1.0 / pileupDataSet[position].depth();
			coefficientC += inverseDepth;
		}
		
		this.coefficientA[i] = coefficientA;
		this.coefficientB[i] = coefficientB;
		this.coefficientC[i] = coefficientC;
		
		// With every parameter at 0.5, D equals 0.5 × (length − total overlap weight).
		double coefficientD = 0.5 * readLength;
		int j = 0;
		for( int [] tuple : readOverlappingGraph[i] ) coefficientD -= coefficientsForC[i][j++] * haplotypeSelectionParameters[tuple[0]];
		this.coefficientD[i] = coefficientD;
	}
	
	/**
	 * Shared scratch array, zeroed and filled by each update, which makes the update methods
	 * unsafe to run at the same time.
	 */
	private double [] coefficients = new double[ 4 ];
	
	private double [] coefficientA;
	private double [] coefficientB;
	private double [] coefficientC;
	private double [] coefficientD;

	private List<int[]> [] readOverlappingGraph;
	/**
	 * coefficientsForC[i][k] is the 1/depth-weighted overlap between read i and the k-th entry of
	 * its list.
	 */
	private double [][] coefficientsForC;
	
	/**
	 * Runs 10 sweeps, each solving every read together with its mate and updating neighbours' D
	 * right away, Gauss–Seidel style.
	 */
	@Override
	public void updateHaplotypeSelectorParameters()
	{
		int [] indexes = this.indexes;
		boolean [] applied = this.applied;
		int [] matePairIDs = this.matePairIDs;
		
		for( int i = 0 ; i < indexes.length ; i++ ) indexes[i] = i;
		for( int l = 0 ; l < 10 ; l++ )
		{
			for( int i = 0 ; i < indexes.length ; i++ ) applied[i] = false;
			for( int i : indexes )
			{
				if( applied[i] ) continue;
				
				int j = matePairIDs[i];
				coefficients[0] = 0.0;
				coefficients[1] = 0.0;
				coefficients[2] = 0.0;
				coefficients[3] = 0.0;
				
				double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
				boolean flagI = updateABCD( coefficients, haplotypeSelectionParameter, i );
				boolean flagJ = updateABCD( coefficients, haplotypeSelectionParameter, j );
				if( flagI || flagJ )
				{
					double coefficientA = coefficients[0];
					double coefficientB = coefficients[1];
					double coefficientC = coefficients[2];
					double coefficientD = coefficients[3];
					
					//We now solve coefficientA / p - coefficientB / ( 1- p ) - coefficientC * p + coefficientD = 0;
					double p = 1e-20, q = 1.0;
					// If the left endpoint already gives a non-positive value, the lower bound
					// 1e-20 is kept; if the right endpoint gives a non-negative value, 1.0 is
					// kept.
					if( coefficientA / p - coefficientB / ( 1.0 - p ) - coefficientC * p + coefficientD <= 0.0 ) haplotypeSelectionParameter = p;
					else if( coefficientA / q - coefficientB / ( 1.0 - q ) - coefficientC * q + coefficientD >= 0.0 ) haplotypeSelectionParameter = q;
					else
					{
						// Twenty halvings shrink the bracket to about 1/2^20 of its width, roughly
						// 1e-6; a positive value moves the lower bound up.
						int repeat = 20;
						for( int k = 0 ; k < repeat ; k++ )
						{
							double g = 0.5 * ( p + q );
							double f = coefficientA / g - coefficientB / ( 1.0 - g ) - coefficientC * g + coefficientD;
							if( f > 0.0 ) p = g;
							else if( f < 0.0 ) q = g;
							else break;
						}
						haplotypeSelectionParameter = 0.5 * ( p + q );
					}
					// The old value passed for the mate is read i's parameter, since mates carry
					// the same value.
					if( flagI ) updateHaplotypeSelectionParameters( i, haplotypeSelectionParameters[i], haplotypeSelectionParameter );
					if( flagJ ) updateHaplotypeSelectionParameters( j, haplotypeSelectionParameters[i], haplotypeSelectionParameter );
					haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
					applied[i] = true;
					if( j >= 0 )
					{
						haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
						applied[j] = true;
					}
				}
			}
		}
	}
	
	/**
	 * Solves a single read and its mate once, with the same steps as one iteration of the sweep.
	 */
	@Override
	public void updateHaplotypeSelectionParameter( int i )
	{
		int j = matePairIDs[i];
		coefficients[0] = 0.0;
		coefficients[1] = 0.0;
		coefficients[2] = 0.0;
		coefficients[3] = 0.0;
			
		double haplotypeSelectionParameter = haplotypeSelectionParameters[i];
		boolean flagI = updateABCD( coefficients, haplotypeSelectionParameter, i );
		boolean flagJ = updateABCD( coefficients, haplotypeSelectionParameter, j );
			if( flagI || flagJ )
			{
				double coefficientA = coefficients[0];
				double coefficientB = coefficients[1];
				double coefficientC = coefficients[2];
				double coefficientD = coefficients[3];
				
				//We now solve coefficientA / p - coefficientB / ( 1- p ) - coefficientC * p + coefficientD = 0;
				double p = 1e-20, q = 1.0;
				if( coefficientA / p - coefficientB / ( 1.0 - p ) - coefficientC * p + coefficientD <= 0.0 ) haplotypeSelectionParameter = p;
				else if( coefficientA / q - coefficientB / ( 1.0 - q ) - coefficientC * q + coefficientD >= 0.0 ) haplotypeSelectionParameter = q;
				else
				{
					int repeat = 20;
					for( int k = 0 ; k < repeat ; k++ )
					{
						double g = 0.5 * ( p + q );
						double f = coefficientA / g - coefficientB / ( 1.0 - g ) - coefficientC * g + coefficientD;
						if( f > 0.0 ) p = g;
						else if( f < 0.0 ) q = g;
						else break;
					}
					haplotypeSelectionParameter = 0.5 * ( p + q );
				}
				if( flagI ) updateHaplotypeSelectionParameters( i, haplotypeSelectionParameters[i], haplotypeSelectionParameter );
				if( flagJ ) updateHaplotypeSelectionParameters( j, haplotypeSelectionParameters[i], haplotypeSelectionParameter );
				haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
				if( j >= 0 )
				{
					haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
					applied[j] = true;
				}
		}
	}
	
	/**
	 * Sets read i and its mate to a given value and shifts their neighbours' D by the change from
	 * haplotypeSelectionParameterHat.
	 */
	@Override
	public void updateHaplotypeSelectionParameter( int i, double haplotypeSelectionParameterHat, double haplotypeSelectionParameter )
	{
		for( int [] tuple : readOverlappingGraph[i] )
		{
			int j = tuple[0];
			int k = tuple[1];
			coefficientD[j] -= coefficientsForC[j][k] * ( haplotypeSelectionParameter - haplotypeSelectionParameterHat );
		}
		haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		
		int l = matePairIDs[i];
		if( l >= 0 )
		{
			haplotypeSelectionParameters[l] = haplotypeSelectionParameter;
			for( int [] tuple : readOverlappingGraph[l] )
			{
				int j = tuple[0];
				int k = tuple[1];
				coefficientD[j] -= coefficientsForC[j][k] * ( haplotypeSelectionParameter - haplotypeSelectionParameterHat );
			}
		}
	}
	
	/**
	 * Keeps each neighbour's D equal to 0.5 × length minus Σ overlap × parameter by subtracting
	 * overlap × (new − old).
	 */
	private void updateHaplotypeSelectionParameters( int i, double haplotypeSelectionParameterHat, double haplotypeSelectionParameter )
	{
		for( int [] tuple : readOverlappingGraph[i] )
		{
			int j = tuple[0];
			int k = tuple[1];
			coefficientD[j] -= coefficientsForC[j][k] * ( haplotypeSelectionParameter - haplotypeSelectionParameterHat );
		}
	}
	
	/**
	 * Adds read i's terms into the sums and returns false, adding nothing, for a missing mate or
	 * an empty clipped range.
	 */
	private boolean updateABCD( double [] coefficients, double haplotypeSelectionParameter, int i )
	{
		if( i < 0 ) return false;
		
		int readStart = readRanges[i][0];
		int readEnd   = readRanges[i][1];
		int readLength = readEnd - readStart;
		if( readLength <= 0 ) return false;
		
		coefficients[0] += coefficientA[i];
		coefficients[1] += coefficientB[i];
		
		//The third and fourth terms are scaled by a depth-dependent regularization parameter.
		double inverseReadLength = 0.01;
		// Yields a factor of 0.1, 0.01 or 0.001; at averageDepth 8 with C equal to 1.5, the third
		// term gains 4 × 0.01 × 1.5 = 0.06.
		if( averageDepth <= 5 ) inverseReadLength *= 10.0;
		else if( averageDepth <= 12 ) inverseReadLength *= 1.0;
		else inverseReadLength *= 0.1;
		coefficients[2] += 4.0 * inverseReadLength * coefficientC[i];
		coefficients[3] += 4.0 * inverseReadLength * coefficientD[i];
		
		return true;
	}
}
