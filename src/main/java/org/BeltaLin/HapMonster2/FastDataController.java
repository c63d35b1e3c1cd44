/*
 * Estimates a selection value for each short read by one-dimensional root finding, solving read i
 * jointly with its mate. The constructor builds, in order, an overlap table that links each read
 * to earlier reads covering its first window position, per-pair overlap coefficients taken from
 * the pileup, and four per-read terms. setHaplotypeSelectionValue moves the first two terms. The
 * fourth term is kept current incrementally whenever a read's value changes.
 * updateHaplotypeSelectorParameters sweeps all reads, and reset returns every value to 0.5 and
 * rebuilds the dependent terms.
 */
package org.BeltaLin.HapMonster2;

import java.util.ArrayList;
import java.util.List;

import org.Selvador.ExtendedPileup;
import org.Selvador.ShortRead;

public class FastDataController extends DataController {
	/**
	 * Mean coverage; updateABCD maps it to the weight on the third and fourth terms.
	 */
	private int averageDepth;
	/** read count */
	private int numReads;
	
	/**
	 * Mate read index per read; a negative value means no mate, which updateABCD and the update
	 * methods check before using it.
	 */
	private int[] matePairIDs;
	
	/**
	 * Per-read [start, end) offsets from begin, clamped to [0, end - begin] so they index
	 * pileupData directly.
	 */
	private int[][] readRanges;
	
	private double[] haplotypeSelectionParameters;
	
	/**
	 * Per-sweep marks, so that a read already solved together with its mate is not solved again in
	 * the same sweep.
	 */
	private boolean[] applied;

	public FastDataController(
			int begin, int end,
			ExtendedPileup[] pileupDataSet, 
			ShortRead[] shortReads,
			int averageDepth){
		super(shortReads.length);
		
		this.averageDepth = averageDepth;
		
		this.numReads = shortReads.length;
		this.initializeHaplotypeSelection(begin, end, pileupDataSet, shortReads);
		this.applied = new boolean[this.numReads]; 
	}
	
	public int getMatePairID(int id){
		return this.matePairIDs[id];
	}

	public void setHaplotypeSelectionValue(double[] currentValues, double[] previousValues, int readID) {
		// Keeps termA and termB as running sums: each call adds only the change from
		// previousValues to currentValues, with index 1 feeding termA and index 0 feeding termB.
		this.termA[readID] += currentValues[1] - previousValues[1];
		this.termB[readID] += currentValues[0] - previousValues[0];
	}
	public void print(int readID, double[] currentValues, double[] previousValues){
		System.err.println(readID + ": " + this.termB[readID] + ", " + this.termA[readID] + "; " +
				currentValues[0] + ", " + currentValues[1] + "; " +
				previousValues[0] + ", " + previousValues[1]);
	}

	public double getHaplotypeSelectionParameter(int readID) {
		return this.haplotypeSelectionParameters[readID];
	}
	
	/**
	 * construct the overlapping graph, table
	 * @param begin
	 * @param pileupData
	 * @param reads reads must ordered by the index
	 */
	private void constructOverlappingReadTable(
			int begin, 
			ExtendedPileup[] pileupData, 
			ShortRead[] reads){
		int numReads = reads.length;
		List<int[]>[] readOverlappingGraph = new List[numReads];
		for(int i = 0; i < numReads; i++)
			readOverlappingGraph[i] = new ArrayList<int[]>();
			
		int id;
		ExtendedPileup pileup;
		int[] tuple;
		int q;
		for(int i = 0; i < numReads; i++){
			// Offset of the read's first covered position; reads starting before begin use
			// position 0.
			q = (reads[i].begin() >= begin)?(reads[i].begin() - begin):0;
			if(q >= pileupData.length)
				continue;
			
			pileup = pileupData[q];
			for(int d = 0; d < pileup.depth(); d++){
				id = pileup.readID(d);
				
				/* we only fill the lower half of the table */
				if(id < i){
					// Each tuple holds the neighbour and the index of the matching entry in the
					// neighbour's own list, so coefficientsForC[j][k] can be reached from either
					// side. The entry added to i gets the slot about to be appended to id's list.
					// The entry added to id gets d, which equals id's slot in i's list because i's
					// lower entries are appended in depth order before any later read adds to it.
					tuple = new int[2];
					tuple[0] = id;
					tuple[1] = readOverlappingGraph[id].size();
					readOverlappingGraph[i].add(tuple);
					tuple = new int[2];
					tuple[0] = i;
					tuple[1] = d;
					readOverlappingGraph[id].add(tuple);
				}else
					break;
			}
		}
		this.readOverlappingGraph = readOverlappingGraph;
	}
	
	private void initializeHaplotypeSelection(
			int begin, int end,
			ExtendedPileup[] pileupData,
			ShortRead[] reads){
		
		// construct the overlapping graph and table
		this.constructOverlappingReadTable(begin, pileupData, reads);
		
		int length = end - begin;
		this.readRanges = new int[reads.length][2];
		
		int numReads = reads.length;
		this.haplotypeSelectionParameters = new double[numReads];
		this.matePairIDs = new int[numReads];
		for(int i = 0; i < numReads; i++){
			// A read lying wholly outside the window ends up with an empty or negative range,
			// which initializeABCD skips and for which updateABCD returns false.
			this.readRanges[i][0] = reads[i].begin() - begin;
			this.readRanges[i][1] = reads[i].end() - begin;
			this.matePairIDs[i] = reads[i].matePairID();
			if(this.readRanges[i][0] < 0)
				this.readRanges[i][0] = 0;
			if(this.readRanges[i][1] > length)
				this.readRanges[i][1] = length;
			// Every read starts at 0.5; reset restores the same start.
			this.haplotypeSelectionParameters[i] = 0.5;
		}
		this.coefficientsForC = new double[numReads][];
		for(int i = 0; i < numReads; i++){
			int size = this.readOverlappingGraph[i].size();
			this.coefficientsForC[i] = new double[size];
			for(int j = 0; j < size; j++)
				this.coefficientsForC[i][j] = 0;
		}
		
		// Maps a neighbour's read ID to its slot in the current read's list; it is rewritten for
		// each read before its coefficients are summed.
		int[] pointer = new int[numReads];
		for(int i = 0; i < numReads; i++){
			int readStart = this.readRanges[i][0];
			int readEnd = this.readRanges[i][1];
			
			int j = 0; 
			for(int[] tuple : this.readOverlappingGraph[i])
				pointer[tuple[0]] = j++;
			
			for(int position = readStart; position < readEnd; position++){
				ExtendedPileup pileup = pileupData[position];
				// Each other read at this position adds 1/depth to its coefficient, so two reads
				// sharing three positions of depth 2 get 1.5.
				double inverseDepth = 1.0 / pileup.depth();
				for(int d = 0; d < pileup.depth(); d++){
					int k = pileup.readID(d);
					if(k != i){
						this.coefficientsForC[i][pointer[k]] += inverseDepth;
					}
				}
			}
		}
		
		// Allocated after coefficientsForC because initializeABCD reads those coefficients to
		// build termD.
		this.termA = new double[numReads];
		this.termB = new double[numReads];
		this.termC = new double[numReads];
		this.termD = new double[numReads];
		for(int i = 0; i < numReads; i++)
			this.initializeABCD(i, pileupData);
	}
	/**
	 * Restores the starting state without rebuilding the overlap table. Values go back to 0.5,
	 * termA and termB go to zero, and termD is recomputed from the restored values; termC and
	 * coefficientsForC are left unchanged.
	 */
	public void reset(){
		for(int i = 0; i < this.numReads; i++)
			this.haplotypeSelectionParameters[i] = 0.5;
		
		for(int i = 0; i < this.numReads; i++){
			this.termB[i] = this.termA[i] = 0;
			int readStart = this.readRanges[i][0];
			int readEnd = this.readRanges[i][1];
			int readLength = readEnd - readStart;
			int j = 0;
			double constantTerm = 0.5 * readLength;
			for(int[] tuple : this.readOverlappingGraph[i])
				constantTerm -= this.coefficientsForC[i][j++] * this.haplotypeSelectionParameters[tuple[0]];
			this.termD[i] = constantTerm;
		}
	}
	
	/**
	 * Sets termC to the sum of 1/depth over the read's range; three positions of depth 4 give
	 * 0.75. termD becomes half the range length minus each neighbour's coefficient times its
	 * current value, and termA and termB start at zero.
	 */
	private void initializeABCD(int i, ExtendedPileup[] pileupData){
		int readStart = this.readRanges[i][0];
		int readEnd = this.readRanges[i][1];
		int readLength = readEnd - readStart;
		double termA = 0;
		double termB = 0;
		double termC = 0;
		for(int position = readStart; position < readEnd; position++){
			double inverseDepth = 1.0 / pileupData[position].depth();
			termC += inverseDepth;
		}
		this.termA[i] = termA;
		this.termB[i] = termB;
		this.termC[i] = termC;
		
		double constantTerm = 0.5 * readLength;
		int j = 0;
		for(int[] tuple : this.readOverlappingGraph[i])
			constantTerm -= this.coefficientsForC[i][j++] * this.haplotypeSelectionParameters[tuple[0]];
		this.termD[i] = constantTerm;
	}
	
	/**
	 * Scratch sums shared by both single-read solvers, filled by updateABCD for a read and its
	 * mate.
	 */
	private double[] terms = new double[4];
	private double[] termA;
	private double[] termB;
	private double[] termC;
	private double[] termD;
	private List<int[]>[] readOverlappingGraph;
	private double[][] coefficientsForC;
	/**
	 * Runs numIterations sweeps. Each sweep clears the marks and solves every unmarked read
	 * together with its mate, writes the result to both, and marks both.
	 */
	public void updateHaplotypeSelectorParameters(int numIterations) {
		boolean[] applied = this.applied;
		int[] matePairIDs = this.matePairIDs;
		for(int l = 0; l < numIterations; l++){
			for(int i = 0; i < this.numReads; i++) 
				applied[i] = false;
			for(int i = 0; i < this.numReads; i++){
				if(applied[i]) continue;
				
				int j = matePairIDs[i];
				terms[0] = 0;
				terms[1] = 0;
				terms[2] = 0;
				terms[3] = 0;
				
				double haplotypeSelectionParameter = this.haplotypeSelectionParameters[i];
				boolean flagI = this.updateABCD(terms, haplotypeSelectionParameter, i);
				boolean flagJ = this.updateABCD(terms, haplotypeSelectionParameter, j);
				
				// Neither the read nor its mate has a usable range, so nothing is changed.
				if(!flagI && !flagJ) continue;
				
				double termA = terms[0];
				double termB = terms[1];
				double termC = terms[2];
				double termD = terms[3];
				
				// Solves f(x) = A/x - B/(1-x) - Cx + D = 0 on [1e-20, 1]. An end point is kept
				// when f already has the matching sign there; otherwise bisection keeps the half
				// where f changes sign.
				double pointA = 1e-20;
				double pointB = 1;
				if(termA/pointA - termB/(1-pointA) - termC * pointA + termD <= 0){
					haplotypeSelectionParameter = pointA;
				}else if(termA/pointB - termB/(1-pointB) - termC * pointB + termD >= 0){
					haplotypeSelectionParameter = pointB;
				}else{
					// Twenty halvings shrink the bracket below 1e-6 of its starting width; an
					// exact zero stops early.
					int repeat = 20;
					for(int k = 0; k < repeat; k++){
						double pointC = 0.5*(pointA + pointB);
						double gradient = termA/pointC - termB/(1-pointC) - termC * pointC + termD;
						if(gradient > 0){
							pointA = pointC;
						}else if (gradient < 0){
							pointB = pointC;
						}else
							break;
					}
					haplotypeSelectionParameter = 0.5 * (pointA + pointB);
				}
				
				// Pushes the change into each neighbour's termD, so that the neighbour's constant
				// stays equal to half its length minus its weighted neighbour values without a
				// full recompute.
				if(flagI)
					this.updateHaplotypeSelectionParameters(i, this.haplotypeSelectionParameters[i], haplotypeSelectionParameter);
				if(flagJ)
					this.updateHaplotypeSelectionParameters(j, this.haplotypeSelectionParameters[i], haplotypeSelectionParameter);

				this.haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
				applied[i] = true;
				if(j >= 0){
					this.haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
					applied[j] = true;
				}
			}
		}
	}

	/**
	 * Same solve as one sweep step, but for one read and its mate, with lower end 1e-30; it marks
	 * the mate in applied but not read i.
	 */
	public void updateHaplotypeSelectionParameter(int i) {
		int j = this.matePairIDs[i];

		terms[0] = 0;
		terms[1] = 0;
		terms[2] = 0;
		terms[3] = 0;
		
		double haplotypeSelectionParameter = this.haplotypeSelectionParameters[i];
		boolean flagI = this.updateABCD(terms, haplotypeSelectionParameter, i);
		boolean flagJ = this.updateABCD(terms, haplotypeSelectionParameter, j);
		
		if(!flagI && !flagJ) return;
		
		double termA = terms[0];
		double termB = terms[1];
		double termC = terms[2];
		double termD = terms[3];
		
		double pointA = 1e-30;
		double pointB = 1;
		if(termA/pointA - termB/(1-pointA) - termC * pointA + termD <= 0){
			haplotypeSelectionParameter = pointA;
		}else if(termA/pointB - termB/(1-pointB) - termC * pointB + termD >= 0){
			haplotypeSelectionParameter = pointB;
		}else{
			int repeat = 20;
			for(int k = 0; k < repeat; k++){
				double pointC = 0.5*(pointA + pointB);
				double gradient = termA/pointC - termB/(1-pointC) - termC * pointC + termD;
				if(gradient > 0){
					pointA = pointC;
				}else if (gradient < 0){
					pointB = pointC;
				}else
					break;
			}
			haplotypeSelectionParameter = 0.5 * (pointA + pointB);
		}
		
		if(flagI)
			this.updateHaplotypeSelectionParameters(i, this.haplotypeSelectionParameters[i], haplotypeSelectionParameter);
		if(flagJ)
			this.updateHaplotypeSelectionParameters(j, this.haplotypeSelectionParameters[i], haplotypeSelectionParameter);

		this.haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		if(j >= 0){
			this.haplotypeSelectionParameters[j] = haplotypeSelectionParameter;
			applied[j] = true;
		}
	}

	/**
	 * i is the read ID; the new value is also applied to its mate pair
	 * @param i
	 * @param haplotypeSelectionParameter
	 */
	public void updateHaplotypeSelectionParameter(int i, double haplotypeSelectionParameter) {
		// Stores the value directly, then subtracts coefficient times the change from the termD of
		// every neighbour of i and, if it has one, of its mate. The change is taken from i's
		// previous value in both loops.
		double haplotypeSelectionParameterHat = this.haplotypeSelectionParameters[i];
		this.haplotypeSelectionParameters[i] = haplotypeSelectionParameter;
		
		for(int[] tuple : this.readOverlappingGraph[i]){
			int j = tuple[0];
			int k = tuple[1];
			this.termD[j] -= this.coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
		}
		
		int l = this.matePairIDs[i];
		if(l >= 0){
			this.haplotypeSelectionParameters[l] = haplotypeSelectionParameter;
			for(int[] tuple : this.readOverlappingGraph[l]){
				int j = tuple[0];
				int k = tuple[1];
				this.termD[j] -= this.coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
			}
		}
	}
	/**
	 * Incremental termD update for the neighbours of read i only; the caller stores the new value
	 * itself.
	 */
	private void updateHaplotypeSelectionParameters(int i,
			double haplotypeSelectionParameterHat,
			double haplotypeSelectionParameter) {
		for(int[] tuple : this.readOverlappingGraph[i]){
			int j = tuple[0];
			int k = tuple[1];
			this.termD[j] -= this.coefficientsForC[j][k] * (haplotypeSelectionParameter - haplotypeSelectionParameterHat);
		}
	}
	
	/**
	 * Adds read i's terms to the shared sums and returns whether it contributed; negative IDs and
	 * empty or negative ranges return false. termA and termB go in unchanged, while termC and
	 * termD are scaled by four times a weight chosen from averageDepth.
	 */
	private boolean updateABCD(double[] terms, double haplotypeSelectionParameter, int i){
		if(i < 0) return false;
		int readStart = this.readRanges[i][0];
		int readEnd = this.readRanges[i][1];
		int readLength = readEnd - readStart;
		if(readLength <= 0) return false;
		terms[0] += this.termA[i];
		terms[1] += this.termB[i];
		
		// The weight is 0.01 scaled by coverage: depth at most 5 gives 0.1, at most 12 gives 0.01,
		// at most 32 gives 0.001, and above that 0.0001. An average depth of 20 therefore
		// multiplies termC and termD by 0.004.
		double inverseReadLength = 0.01;
		if(this.averageDepth <= 5){ //very low coverage
			inverseReadLength *= 10.0;
		}else if(this.averageDepth <= 12){ //low coverage
			inverseReadLength *= 1.0;
		}else if(this.averageDepth <= 32){ //normal coverage
			inverseReadLength *= 0.1;
		}else{ //high coverage
			inverseReadLength *= 0.01;
		}
		terms[2] += 4 * inverseReadLength * this.termC[i];
		terms[3] += 4 * inverseReadLength * this.termD[i];
		
		return true;
	}
}
