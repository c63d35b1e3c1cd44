/*
 * Calls genotypes over one reference window and writes them as VCF entries carrying phase-block
 * and parent-node phasing details. analysis picks a data controller by read density and drops
 * positions that fail triviarity or, in Illumina mode, slippage. It runs five expectation passes,
 * hands high-zygosity sites to TalleVik2 for read assignment, then runs repeated
 * expectation/maximization rounds. Heterozygous calls are then grouped again to get block IDs per
 * site and per read, and calls inside [callStart, callEnd) are printed. blockIDs, blockIDsOnReads
 * and dataController are instance state that readAnalysis and readAnalysis2 read afterwards, so
 * those must run after analysis; slippage and homopolymerErrorCheck may invalidate pileup reads as
 * a side effect.
 */
package org.BeltaLin.HapMonster2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.Selvador.ExtendedPileup;
import org.Selvador.Genotype;
import org.Selvador.ShortRead;
import org.ElveVan.Functions;
import org.Utils.ResourceManager;
import org.Utils.Utils;
import org.VCFUtils.VCFIO;
import org.VCFUtils.VCFUtil;
import org.BeltaLin.HapMonster2.TalleVik.TalleVik2;
import org.BeltaLin.HapMonster2.TalleVik.HeteroNode;

public class HaplotyperApplication {

	/**
	 * Block ID per read, indexed like the shortReads array; filled by analysis and read by
	 * getBlockID and both readAnalysis methods.
	 */
	private int[] blockIDsOnReads;
	/**
	 * Block ID per caller index, which is also the pileup ID set in analysis, as returned by
	 * getBlockIDs.
	 */
	private int[] blockIDs;
	private boolean silentMode=false;
	public void setSilentMode(){
		this.silentMode=true;
	}
	/**
	 * Milliseconds: index 0 is setup before the variant-call loop, 1 the summed expectation time,
	 * 2 the summed maximization time.
	 */
	private long[] elapsedTimes = new long[3];
	private DataController dataController;

	/**
	 * type must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public long elapsedTime(int type){
		return elapsedTimes[type];
	}

	/**
	 * inputPileupData and inputReference are indexed by offset from rangeStart and must hold at
	 * least rangeEnd-rangeStart entries, while callStart and callEnd are compared with the pileup
	 * position() values.
	 */
	public void analysis(String contig,int rangeStart,int rangeEnd,int callStart, int callEnd,ExtendedPileup[] inputPileupData, ShortRead[] shortReads,
			int averageDepth,int repeat, byte[] inputReference, boolean illuminaMode, boolean debugMode,
			BufferedWriter bufferedWriter, ResourceManager resourceManager,double referencePrior,double variantCallThreshold)
	throws IOException{

		int length = rangeEnd-rangeStart;

		dataController=null;
		// Sparse data takes the fast controller: a 10,000-base window with 1,500 reads gives 1,500
		// < 2,000, so FastDataController; with 3,000 reads, DataControllerGenome.
		if(shortReads.length < (rangeEnd-rangeStart)*0.2){
			dataController = new FastDataController(rangeStart, rangeEnd,inputPileupData,shortReads,averageDepth);
		}else{
			dataController = new DataControllerGenome(rangeStart, rangeEnd,inputPileupData,shortReads,averageDepth);
		}
		resourceManager.updateMemoryUsage();
		int numNonTrivials=0;

		List<HaplotypeCaller> trioCallerList = new ArrayList<HaplotypeCaller>();
		for(int i=0;i<length;i++){
			// The cheap isTrivial test runs before the per-read count in triviarity.
			if(inputPileupData[i].isTrivial()) continue;//for speed up
			if(triviarity(inputPileupData[i],inputReference[i])) continue;

			// status stays 0 outside Illumina mode; slippage returns 2 to drop the site, while 0
			// and 1 both keep it.
			int status=0;
			if(illuminaMode){
				status = slippage(inputPileupData,i,inputReference);
			}
			if(status>1) continue;
			// The caller stores offset i, which later indexes inputReference through
			// getPosition().
			HaplotypeCaller trioCaller = new HaplotypeCaller(i,averageDepth);
			trioCaller.initialize(inputPileupData[i], referencePrior ,inputReference[i]);
			trioCallerList.add(trioCaller);
			numNonTrivials++;
		}
		HaplotypeCaller[] trioCallers = trioCallerList.toArray(new HaplotypeCaller[0]);

		resourceManager.updateMemoryUsage();
		if(!silentMode){
			System.err.println("# of non-triviarity: "+numNonTrivials);
			System.err.println("Memory usage: "+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024/1024+"[MB]");
		}


		//Initialization for HaplotypeSelector parameters


		List<ExtendedPileup> pileupDataList = new ArrayList<ExtendedPileup>();

		new HaplotypeGraph();

		long t0 = System.currentTimeMillis();

		// Five expectation passes with iteration index 0 to 4 run before any maximization, so
		// zygosity is available for the site selection below.
		int initLoop=5;
		for(int i=0;i<initLoop;i++){
			expectations(trioCallers,dataController,i);
		}
		resourceManager.updateMemoryUsage();
		HeteroNode[] heteroNodes;

		// Low-coverage samples (average depth up to 10) accept more sites as heterozygous by using
		// 0.7 instead of 0.975.
		double zygosityThreshold = 0.975;
		int depthThreshold=10;
		if(averageDepth<=5){
			zygosityThreshold = 0.7;
			depthThreshold=3;
		}else if(averageDepth<=10){
			zygosityThreshold = 0.7;
			depthThreshold=5;
		}

		// Each chosen pileup gets the caller index as its ID, so later results can be mapped back
		// to trioCallers.
		for(int i=0;i<trioCallers.length;i++){
			if(trioCallers[i].getZygosity()>zygosityThreshold){
				ExtendedPileup pileup = trioCallers[i].getReadNode().getPileup();
				pileupDataList.add(pileup);
				pileup.setID(i);
			}
		}
		TalleVik2 talleVik = new TalleVik2(trioCallers.length,inputReference,rangeStart);
		heteroNodes = talleVik.getSortedNodes(pileupDataList,shortReads.length);
		talleVik.initializeReadAssignment(dataController,heteroNodes);
		// Cleared so the same list can collect the post-EM heterozygous sites.
		pileupDataList.clear();
		elapsedTimes[0] = System.currentTimeMillis()-t0;
		//Variant call
		elapsedTimes[1]=elapsedTimes[2]=0;
		// Only the callers are reset here, since dataController is passed as null.
		reset(trioCallers,null);
		// Each round is one expectation then one maximization; the expectation index restarts at 0
		// for round 1, and the timings accumulate into slots 1 and 2.
		for(int i=1;i<=repeat;i++){
			if(!silentMode)System.err.println("Loop "+i);
			long t1 = System.currentTimeMillis();
			expectations(trioCallers,dataController,i-1);
			long t2 = System.currentTimeMillis();
			maximization(trioCallers,dataController);
			long t3 = System.currentTimeMillis();
			elapsedTimes[1]+=t2-t1;
			elapsedTimes[2]+=t3-t2;
		}

		resourceManager.updateMemoryUsage();
		//Generate graph
		pileupDataList.clear();
		// map[i] is caller i's rank among the heterozygous non-trivial sites added to
		// pileupDataList, or -1; the output loop indexes heteroNodes by this rank after sortOnID.
		int[] map = new int[trioCallers.length];
		int j=0;
		for(int i=0;i<trioCallers.length;i++){
			byte referenceAllele = inputReference[trioCallers[i].getPosition()];
			Genotype genotype = trioCallers[i].callGenotype(false,false);
			map[i]=-1;
			if(!genotype.isNonTrivialGenotypes(referenceAllele))continue;
			if(genotype.getAllele1()==genotype.getAllele2()) continue;

			ExtendedPileup pileup = trioCallers[i].getReadNode().getPileup();
			pileup.setID(i);
			pileupDataList.add(pileup);
			map[i]=j++;
		}

		// Unlike the first call, this selection uses genotypes called after EM, not zygosity.
		heteroNodes = talleVik.getSortedNodes(pileupDataList,shortReads.length);
		blockIDs = talleVik.getBlockIDs(heteroNodes,trioCallers,dataController);

		// Gives each read a block ID derived from the sites it covers.
		blockIDsOnReads = talleVik.getReadBlockIDs(pileupDataList,blockIDs, shortReads.length);
		VCFUtil.printHeader(bufferedWriter, "SAMPLE_NAME");

		talleVik.sortOnID(heteroNodes);
		// Last block ID seen at a heterozygous site, so consecutive entries of one block can be
		// marked as phased.
		int previousBlockID=-1;
		//Call genotypes
		for(HaplotypeCaller caller: trioCallers){
			int position = caller.getReadNode().getPileup().position();
			// Only positions in [callStart, callEnd) are written; the rest of the window only
			// supports the calls.
			if(position<callStart||position>=callEnd) continue;

			Genotype genotype = caller.callGenotype(false,false);
			byte referenceAllele = inputReference[caller.getPosition()];

			if(!genotype.isNonTrivialGenotypes(referenceAllele))continue;
			int referenceAlleleInt = Utils.baseChar2int(referenceAllele);
			// Score is the marginal likelihood of the called genotype minus that of homozygous
			// reference: -10.2 minus -15.7 gives 5.5, kept when variantCallThreshold is 5.
			double lodScore = caller.getMarginalLikelihood(genotype.getAllele1(),genotype.getAllele2());
			lodScore -= caller.getMarginalLikelihood(referenceAlleleInt,referenceAlleleInt);
			if(lodScore<variantCallThreshold) continue;

			boolean isHomo = false;
			int blockID=-1;
			String phasingInformation=".,.";
			// Homozygous calls keep block -1 and ".,."; heterozygous ones take their block from
			// the pileup ID and, when a parent node exists, its position and score, formatted with
			// Locale.ROOT so the decimal mark is always a point.
			if(genotype.getAllele1()==genotype.getAllele2()){
				isHomo = true;
			}else{
				ExtendedPileup pileup = caller.getReadNode().getPileup();
				blockID = blockIDs[pileup.getID()];
				HeteroNode node = heteroNodes[map[pileup.getID()]];
				HeteroNode parent = node.getParent();

				if(parent!=null){
					double score = node.getParentScore();
					phasingInformation=parent.pileup().position()+","+String.format(Locale.ROOT, "%.2f", score);
				}

			}
			genotype.setBlockID(blockID);

			if(debugMode){
				System.err.println("Position "+caller.getPosition()+"("+contig+":"+position+")");
				System.err.println("Reference: "+(char)referenceAllele+"0, 0");
				System.err.println("LOD score: "+lodScore);
				genotype.print(System.err);
				caller.printReadData(blockIDsOnReads);
			}else{

				// Homozygous sites use '|'; a heterozygous site uses '/' unless it shares the
				// block of the previous heterozygous site, so blocks 3, 3, 4 give '/', '|', '/'.
				char separator=isHomo?'|':'/';
				if(blockID>=0){
					if(blockID==previousBlockID) separator = '|';
					previousBlockID=blockID;
				}

				VCFIO.printVCFEntry(bufferedWriter, contig, position, referenceAllele, genotype.getAllele()[0], genotype.getAllele()[1],
						lodScore,genotype.getBlockID(),separator,phasingInformation);
			}
		}
		resourceManager.updateMemoryUsage();
	}

	/**
	 * Prints zygosity and caller internals only when the absolute position, caller offset plus
	 * rangeStart, equals the fixed value.
	 */
	private void debug(HaplotypeCaller caller,int rangeStart){
		int position = caller.getPosition()+rangeStart;
		if(position==29913542){
			System.err.println("Zygosity: "+caller.getZygosity());
			caller.debug();
		}
	}

	/**
	 * Scratch arrays reused by every getBlockID call; they hold at most MAX_DEPTH distinct IDs per
	 * pileup.
	 */
	private final int MAX_DEPTH=30000;
	private int[] idCache = new int[MAX_DEPTH];
	private int[] count = new int[MAX_DEPTH];
	/**
	 * Majority vote over the reads' block IDs, ties going to the ID seen first; for depth 10 with
	 * 4 reads in block 2 the result is -1 because 4 < 5, while 6 reads in block 2 return 2.
	 */
	private int getBlockID(ExtendedPileup pileupData){
		int numIDs=0;
		for(int d=0;d<pileupData.depth();d++){
			int id = blockIDsOnReads[pileupData.readID(d)];
			int p;
			for(p=0;p<numIDs;p++){
				if(id==idCache[p])break;
			}
			if(p==numIDs){//new entry
				count[p]=1;
				idCache[p]=id;
				numIDs++;
			}else{
				count[p]++;
			}
		}

		int max=0;
		int blockID=-1;
		for(int j=0;j<numIDs;j++){
			if(max<count[j]){
				max=count[j];
				blockID=idCache[j];
			}
		}
		if(max<pileupData.depth()*0.5){
			blockID=-1;
		}
		return blockID;
	}

	/**
	 * Writes the block-ID count, the block IDs of leading reads (begin before callStart+margin)
	 * and trailing reads (end after callEnd-margin), the four boundaries, then diagnostic lines;
	 * reads are expected in begin order and at least one read is required. An IOException prints
	 * its message and exits with -1.
	 */
	public void readAnalysis(String fileName, int unitID,int rangeStart,int rangeEnd,int callStart, int callEnd,ShortRead[] shortReads,int margin) {
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
			PrintWriter printWriter = new PrintWriter(bufferedWriter);

			int maxID=-1;
			for(int id:blockIDsOnReads){
				if(maxID<id) maxID=id;
			}
			// With every ID equal to -1 this writes 0.
			maxID++;
			printWriter.println(maxID);


			int previousRangeEnd = callStart+margin;
			int left=0;
			int i=0;
			// The leading set is the prefix of reads, stopping at the first read that begins at or
			// past the boundary.
			while(i<shortReads.length&&shortReads[i].begin()<previousRangeEnd){
				i++;
				left++;
			}
			for(int i1=0;i1<left;i1++){
				printWriter.print(blockIDsOnReads[i1]);
				if(i1<left-1) printWriter.print("\t");
			}
			printWriter.println();

			int nextRangeStart = callEnd-margin;
			int right=shortReads.length;
			// right is the first read ending past nextRangeStart; the loop below still tests each
			// later read, so only qualifying reads are printed and counted.
			for(int i1=0;i1<shortReads.length;i1++){
				if(shortReads[i1].end()>nextRangeStart){
					right=i1;
					break;
				}
			}
			int numRight=0;
			for(int i1=right;i1<shortReads.length;i1++){
				if(shortReads[i1].end()>nextRangeStart){
					printWriter.print(blockIDsOnReads[i1]);
					numRight++;
					if(i1<shortReads.length-1) printWriter.print("\t");
				}
			}
			printWriter.println();
			printWriter.println(rangeStart+"\t"+previousRangeEnd+"\t"+nextRangeStart+"\t"+rangeEnd);
			printWriter.println("Current start: "+rangeStart+", "+shortReads[0].readName()+", "+shortReads[0].begin()+" - "+shortReads[0].end());
			// With no leading reads, the first read is reported instead of index left-1.
			if(left>0)
				printWriter.println("Previous end: "+previousRangeEnd+", "+shortReads[left-1].readName()+", "+shortReads[left-1].begin()+" - "+shortReads[left-1].end());
			else
				printWriter.println("Previous end: "+previousRangeEnd+", "+shortReads[left].readName()+", "+shortReads[left].begin()+" - "+shortReads[left].end());

			printWriter.println("No. of reads: "+left);
			if(right<shortReads.length)
				printWriter.println("Next start: "+nextRangeStart+", "+shortReads[right].readName()+", "+shortReads[right].begin()+" - "+shortReads[right].end());
			else
				printWriter.println("Next start: "+nextRangeStart+", "+shortReads[shortReads.length-1].readName()+", "+shortReads[shortReads.length-1].begin()+" - "+shortReads[shortReads.length-1].end());
			printWriter.println("Current end: "+rangeEnd+", "+shortReads[shortReads.length-1].readName()+", "+shortReads[shortReads.length-1].begin()+" - "+shortReads[shortReads.length-1].end());
			printWriter.println("No. of reads: "+numRight);
			printWriter.close();
			bufferedWriter.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Same layout as readAnalysis, but the count comes from the per-site blockIDs and each
	 * block-ID row is followed by the same reads' haplotype selection parameters from
	 * dataController.
	 */
	public void readAnalysis2(String fileName, int unitID,int rangeStart,int rangeEnd,int callStart, int callEnd,ShortRead[] shortReads,int margin) {
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
			PrintWriter printWriter = new PrintWriter(bufferedWriter);

			int maxID=-1;
			for(int id:blockIDs){
				if(maxID<id) maxID=id;
			}
			maxID++;
			printWriter.println(maxID);


			int previousRangeEnd = callStart+margin;
			int left=0;
			int i=0;
			while(i<shortReads.length&&shortReads[i].begin()<previousRangeEnd){
				i++;
				left++;
			}
			for(int i1=0;i1<left;i1++){
				printWriter.print(blockIDsOnReads[i1]);
				if(i1<left-1) printWriter.print("\t");
			}
			printWriter.println();
			for(int i1=0;i1<left;i1++){
				printWriter.print(dataController.getHaplotypeSelectionParameter(i1));
				if(i1<left-1) printWriter.print("\t");
			}
			printWriter.println();

			int nextRangeStart = callEnd-margin;
			int right=shortReads.length;
			for(int i1=0;i1<shortReads.length;i1++){
				if(shortReads[i1].end()>nextRangeStart){
					right=i1;
					break;
				}
			}
			int numRight=0;
			for(int i1=right;i1<shortReads.length;i1++){
				if(shortReads[i1].end()>nextRangeStart){
					printWriter.print(blockIDsOnReads[i1]);
					numRight++;
					if(i1<shortReads.length-1) printWriter.print("\t");
				}
			}
			printWriter.println();
			for(int i1=right;i1<shortReads.length;i1++){
				if(shortReads[i1].end()>nextRangeStart){
					printWriter.print(dataController.getHaplotypeSelectionParameter(i1));
					if(i1<shortReads.length-1) printWriter.print("\t");
				}
			}

			printWriter.println();
			printWriter.println(rangeStart+"\t"+previousRangeEnd+"\t"+nextRangeStart+"\t"+rangeEnd);

			// After this both fields are null, so this must be the last call that reads them until
			// analysis runs again.
			dataController=null;
			blockIDsOnReads=null;

			printWriter.println("Current start: "+rangeStart+", "+shortReads[0].readName()+", "+shortReads[0].begin()+" - "+shortReads[0].end());
			if(left>0)
				printWriter.println("Previous end: "+previousRangeEnd+", "+shortReads[left-1].readName()+", "+shortReads[left-1].begin()+" - "+shortReads[left-1].end());
			else
				printWriter.println("Previous end: "+previousRangeEnd+", "+shortReads[left].readName()+", "+shortReads[left].begin()+" - "+shortReads[left].end());
			printWriter.println("No. of reads: "+left);
			if(right<shortReads.length)
				printWriter.println("Next start: "+nextRangeStart+", "+shortReads[right].readName()+", "+shortReads[right].begin()+" - "+shortReads[right].end());
			else
				printWriter.println("Next start: "+nextRangeStart+", "+shortReads[shortReads.length-1].readName()+", "+shortReads[shortReads.length-1].begin()+" - "+shortReads[shortReads.length-1].end());
			printWriter.println("Current end: "+rangeEnd+", "+shortReads[shortReads.length-1].readName()+", "+shortReads[shortReads.length-1].begin()+" - "+shortReads[shortReads.length-1].end());
			printWriter.println("No. of reads: "+numRight);
			printWriter.close();
			bufferedWriter.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Binds every caller to the controller first, then runs belief propagation and update caller
	 * by caller in array order, passing i as the iteration index.
	 */
	private void expectations(HaplotypeCaller[] trioCallers,DataController dataController,int i){
		for (HaplotypeCaller trioCaller:trioCallers) {
			trioCaller.setHaplotypeSelector(dataController);
		}
		int length = trioCallers.length;
		for (int j = 0; j < length; j++) {
			trioCallers[j].beliefPropagation(1, i);
			trioCallers[j].update();
		}
	}

	private void reset(HaplotypeCaller[] callers, DataController dataController){
		for(HaplotypeCaller caller:callers) caller.reset();
		if(dataController!=null) dataController.reset();
	}

	/**
	 * Each caller contributes through getHaplotypeSelector before the controller updates its
	 * parameters once with argument 2.
	 */
	private void maximization(HaplotypeCaller[] trioCallers,DataController dataController){
		for(int j=0;j<trioCallers.length;j++){
			trioCallers[j].getHaplotypeSelector(dataController);
		}
		dataController.updateHaplotypeSelectorParameters(2);
	}

	/**
	 * Fraction of invalid reads; depth 0 returns 0 before any division.
	 */
	private double invalidReadRate(ExtendedPileup pileupData){
		int numInvalid=0;
		int depth = pileupData.depth();
		for(int d=0;d<depth;d++){
			if(!pileupData.validity(d)) numInvalid++;
		}
		if(depth==0) return 0;
		return (double)numInvalid/depth;
	}

	/**
	 * Returns 0 to accept, 1 to accept after possibly invalidating reads, and 2 to reject, judged
	 * from the lengths of homopolymer runs flanking p in the reference.
	 */
	private int slippage(ExtendedPileup[] pileupData,int p, byte[] reference){

		// Positions beyond the reference edges count as 'N'.
		byte preBase = (p>=1)?reference[p-1]:(byte)'N';
		int hLenLeft = getHomopolymerLength(p, reference, true, 0);
		byte nextBase = (p+1<reference.length)?reference[p+1]:(byte)'N';
		int hLenRight = getHomopolymerLength(p, reference, false,0);

		//Case 0 (accept)
		//When p is not located between homopolymer sequences
		if(hLenLeft<2&&hLenRight<2) return 0;

		//Case 1.a
		//p is located between homopolymer sequences

		//Note that the pileup data of indicator alleles are spread at p-1 or p+1.
		if(preBase==nextBase){//Case 1.a
			// Counts reads whose first original base equals the shared flanking base, and how many
			// of them are forward strand.
			int numAlleleReads = 0;
			int numFwdStrands = 0;

			int depth = pileupData[p].depth();
			// The pileup is marked before the strand test, whatever its outcome.
			pileupData[p].setBetweenHomopolymers(true);
			for(int d=0;d<depth;d++){
				byte bases[]=pileupData[p].getOriginalBases(d);
				if(bases.length==0) continue;
				if(preBase == bases[0]){
					numAlleleReads++;
					if(pileupData[p].getStrand(d)) numFwdStrands++;
				}
			}
			// The smaller strand count is the tested tail; with 20 allele reads and 19 forward,
			// the tested count is 1 and 19 > 0.9*20 = 18 passes the ratio test.
			double p_value = (numFwdStrands>=0.5*numAlleleReads)?Functions.logBinomialCDF(numAlleleReads, numAlleleReads-numFwdStrands, 0.5):Functions.logBinomialCDF(numAlleleReads, numFwdStrands, 0.5);
			if((p_value<=Math.log(0.05))&&(numFwdStrands>0.9*numAlleleReads||numFwdStrands<(1-0.9)*numAlleleReads)){
				return finalCheck(pileupData[p],preBase,reference[p]);
			}
		}else{//Case 1.b

			// Left run: expects forward-strand enrichment for preBase; right run below expects
			// reverse-strand enrichment for nextBase. Only status 2 returns early; status 1 leaves
			// invalidated reads and continues.
			if(hLenLeft>=2){
				int numAlleleReads = 0;
				int numFwdStrands = 0;
				int depth = pileupData[p].depth();
				for(int d=0;d<depth;d++){
					byte bases[]=pileupData[p].getOriginalBases(d);
					if(bases.length==0) continue;
					if(preBase == bases[0]){
						numAlleleReads++;
						if(pileupData[p].getStrand(d)) numFwdStrands++;
					}
				}
				double p_value = Functions.logBinomialCDF(numAlleleReads, numAlleleReads-numFwdStrands, 0.5);
				if((p_value<=Math.log(0.05))&&numFwdStrands>0.9*numAlleleReads){
					int status = finalCheck(pileupData[p],preBase,reference[p]);
					if(status==2) return 2;
				}
			}

			if(hLenRight>=2){
				int numAlleleReads = 0;
				int numRevStrands = 0;
				int depth = pileupData[p].depth();
				for(int d=0;d<depth;d++){
					byte bases[]=pileupData[p].getOriginalBases(d);
					if(bases.length==0) continue;
					if(nextBase == bases[0]){
						numAlleleReads++;
						if(!pileupData[p].getStrand(d)) numRevStrands++;
					}
				}
				double p_value = Functions.logBinomialCDF(numAlleleReads, numAlleleReads-numRevStrands, 0.5);
				if((p_value<=Math.log(0.05))&&numRevStrands>0.9*numAlleleReads){
					int status = finalCheck(pileupData[p],nextBase,reference[p]);
					if(status==2) return 2;
				}

			}
		}

		//homopolymer error check
		if(homopolymerErrorCheck(hLenLeft, getHomopolymerLength(p,reference,true,1),hLenRight, getHomopolymerLength(p,reference,false,1),preBase,reference[p],nextBase,pileupData[p],(p-hLenLeft-1>=0)?pileupData[p-hLenLeft-1]:null)){
			// Reached when homopolymerErrorCheck rejects; its skip-1 lengths let a run extend over
			// one interrupting base.
			return 2;
		}
		//Case 2 (accept)
		//When p is located between homopolymer sequences
		//but the homopolymer is too short and contiguous to misalign.
		//in this case, indicator alleles are spread among positions p-1 and p and p+1.
		if(hLenLeft<10&&hLenRight<10) return 0;
		// Same flanking base with a run of at least 10 on one side and at least 2 on the other
		// goes to finalCheck with the long side's base: left 12, right 3 checks preBase.
		if(preBase==nextBase){
			if(hLenLeft>=10&&hLenRight>=2){
				return finalCheck(pileupData[p],preBase,reference[p]);
			}else if(hLenLeft>=2&&hLenRight>=10){
				return finalCheck(pileupData[p],nextBase,reference[p]);
			}
		}

		// 1 still keeps the site, since analysis skips only status above 1.
		return 1;
	}

	/**
	 * Counts identical bases next to position on one side, returning 0 for an edge, an 'N'
	 * neighbour or a neighbour equal to reference[position]. Downstream of G in "GAAAACAAT", skip
	 * 0 returns 4 and skip 1 jumps the C (uncounted) and returns 6.
	 */
	private int getHomopolymerLength(int position, byte[] reference, boolean upstream, int skip){
		int length=1;
		if(upstream){
			if(position==0) return 0;
			byte b = reference[position-1];
			if(b=='N'||b==reference[position]) return 0;
			for(int i=position-2;i>=0;i--){
				if(reference[i]==b) length++;
				else{
					if(length>=4&&skip>0){
						skip--;
					}else{
						return length;
					}
				}
			}
		}else{
			if(position>=reference.length-1) return 0;
			byte b = reference[position+1];
			if(b=='N'||b==reference[position]) return 0;
			for(int i=position+2;i<reference.length;i++){
				if(reference[i]==b) length++;
				else{
					if(length>=4&&skip>0){
						skip--;
					}else{
						return length;
					}
				}
			}
		}
		return length;
	}

	/**
	 * Returns true to reject the site. Where other alternative alleles reach 25% of depth it
	 * instead invalidates the homopolymer-base reads and goes on; blocks run in order: long left
	 * run, left run of 4+, long right run, right run of 4+.
	 */
	private boolean homopolymerErrorCheck(int hLenLeft,int hLenLeft1,int hLenRight,int hLenRight1,byte preBase,byte reference,byte nextBase,ExtendedPileup pileupData,ExtendedPileup pileupLeftOne){
		if(hLenLeft>=9||hLenLeft1>=20){
			int homopolymerCount = pileupData.alleleCount(Utils.baseChar2int(preBase));
			if(homopolymerCount>0){
				int lowQualityHomopolymerCount=0;
				int mediumQualityHomopolymerCount=0;
				int fwdStrandCount=0;
				for(int d:pileupData.allelePointers(Utils.baseChar2int(preBase))){

					// First-base quality plus BAQ when the pileup uses it: 5 or below is low, 6 to
					// 12 medium.
					byte baseQuality = pileupData.baseQualityPhredScores(d)[0];
					if(pileupData.isBAQBaseQualities()) baseQuality+=pileupData.getBAQ(d);
					if(baseQuality<=5) lowQualityHomopolymerCount++;
					else if(baseQuality<=12) mediumQualityHomopolymerCount++;

					if(pileupData.getStrand(d)) fwdStrandCount++;
				}

				int fwdInsertionCount=0;
				int revInsertionCount=0;
				// Checks the pileup just before the left run for allele IDs of 5 and up per read;
				// n is not reset between reads, so the scan relies on both pileups listing reads
				// in the same order.
				if(pileupLeftOne!=null&&!pileupLeftOne.isTrivial()){
					int n=0;
					for(int d:pileupData.allelePointers(Utils.baseChar2int(preBase))){
						int readID = pileupData.readID(d);
						while(n<pileupLeftOne.depth()){
							if(readID==pileupLeftOne.readID(n)){
								break;
							}
							n++;
						}
						if(n==pileupLeftOne.depth()) continue;
						if(pileupLeftOne.alleleID(n)>=5){
							if(pileupData.getStrand(d)) fwdInsertionCount++;
							else revInsertionCount++;
						}
					}
					// Mostly-forward allele IDs of 5 and up with none on the reverse strand force
					// the forward predicate by setting the count to the total.
					if(fwdInsertionCount>fwdStrandCount*0.5&&revInsertionCount==0) fwdStrandCount=homopolymerCount;
				}

				boolean fwdStrandPredicate=false;
				boolean lowQualityPredicate=false;

				// More than 95% forward and at least 2 reads: 20 of 20 passes, 19 of 20 fails
				// since 19 is not above 19.0.
				if(homopolymerCount*0.95<fwdStrandCount&&homopolymerCount>=2) fwdStrandPredicate=true;
				// Low quality means at least 10% low reads, or low plus medium above half.
				if(lowQualityHomopolymerCount>=0.1*homopolymerCount){
					lowQualityPredicate=true;
				}else if(lowQualityHomopolymerCount+mediumQualityHomopolymerCount>0.5*homopolymerCount){
					lowQualityPredicate=true;
				}else{
					lowQualityPredicate=false;
				}

				// Rejects on strand plus quality, or on strand bias alone when the run is at least
				// 20, or at least 6 with a skip-1 length of at least 20.
				if((fwdStrandPredicate&&lowQualityPredicate)||((hLenLeft>=20||(hLenLeft>=6&&hLenLeft1>=20))&&fwdStrandPredicate)){
					int numOtherAltReads=0;
					// Largest count among the four base alleles other than the run base and
					// reference; at depth 40, a count of 12 reaches 10, so reads are invalidated
					// instead of rejecting.
					for(int i=0;i<4;i++){
						if(pileupData.alleleType(i)[0]==preBase||pileupData.alleleType(i)[0]==reference) continue;
						if(numOtherAltReads<pileupData.alleleCount(i))
							numOtherAltReads=pileupData.alleleCount(i);
					}
					if(!(numOtherAltReads>=pileupData.depth()*0.25))
						return true;
					//other alternative alleles are frequent: drop only the homopolymer-base reads
					for(int d:pileupData.allelePointers(Utils.baseChar2int(preBase))) pileupData.invalidate(d);
				}
			}
		}

		// Shorter left runs need more than half low-quality reads and at least 2 of them to be
		// judged.
		if(hLenLeft>=4){
			int homopolymerCount = pileupData.alleleCount(Utils.baseChar2int(preBase));
			int lowQualityHomopolymerCount=0;
			for(int d:pileupData.allelePointers(Utils.baseChar2int(preBase))){
				byte baseQuality = pileupData.baseQualityPhredScores(d)[0];
				if(pileupData.isBAQBaseQualities()) baseQuality+=pileupData.getBAQ(d);
				if(baseQuality<=5) lowQualityHomopolymerCount++;
			}
			if(lowQualityHomopolymerCount>0.5*homopolymerCount&&lowQualityHomopolymerCount>=2){
				int numOtherAltReads=0;
				for(int i=0;i<4;i++){
					if(pileupData.alleleType(i)[0]==preBase||pileupData.alleleType(i)[0]==reference) continue;
					if(numOtherAltReads<pileupData.alleleCount(i))
						numOtherAltReads=pileupData.alleleCount(i);
				}
				if(!(numOtherAltReads>=pileupData.depth()*0.25))
					return true;
				for(int d:pileupData.allelePointers(Utils.baseChar2int(preBase))) pileupData.invalidate(d);
			}
		}

		if(hLenRight>=9||hLenRight1>=20){
			int homopolymerCount = pileupData.alleleCount(Utils.baseChar2int(nextBase));
			if(homopolymerCount>0){
				int lowQualityHomopolymerCount=0;
				int mediumQualityHomopolymerCount=0;
				int revStrandCount=0;

				for(int d:pileupData.allelePointers(Utils.baseChar2int(nextBase))){
					byte baseQuality = pileupData.baseQualityPhredScores(d)[0];
					if(pileupData.isBAQBaseQualities()) baseQuality+=pileupData.getBAQ(d);
					if(baseQuality<=5) lowQualityHomopolymerCount++;
					else if(baseQuality<=12) mediumQualityHomopolymerCount++;

					if(!pileupData.getStrand(d)) revStrandCount++;
				}

				// Allele index 4 and the largest count among indices 5 and up feed the extra indel
				// predicate used only on the right side.
				int alleleTypeCount = pileupData.numAlleleTypes();
				int delCount = (alleleTypeCount>=5)?pileupData.alleleCount(4):0;
				int insCount=0;
				for(int i=5;i<alleleTypeCount;i++){
					if(insCount<pileupData.alleleCount(i))
						insCount=pileupData.alleleCount(i);
				}

				boolean revStrandPredicate=false;
				boolean lowQualityPredicate=false;
				boolean IndelPredicate = delCount+insCount>=3;

				// Right-side runs test reverse-strand bias, mirroring the forward test on the
				// left.
				if(0.95*homopolymerCount<revStrandCount&&homopolymerCount>=2) revStrandPredicate=true;
				if(lowQualityHomopolymerCount>=0.1*homopolymerCount){
					lowQualityPredicate=true;
				}else if(lowQualityHomopolymerCount+mediumQualityHomopolymerCount>0.5*homopolymerCount){
					lowQualityPredicate=true;
				}else{
					lowQualityPredicate=false;
				}

				// Any two of strand, quality and indel predicates reject, as does strand bias with
				// a long right run.
				if((revStrandPredicate&&lowQualityPredicate)||(revStrandPredicate&&IndelPredicate)||(lowQualityPredicate&&IndelPredicate)
						||((hLenRight>=20||(hLenRight>=6&&hLenRight1>=20))&&revStrandPredicate)){
					int numOtherAltReads=0;
					for(int i=0;i<4;i++){
						if(pileupData.alleleType(i)[0]==nextBase||pileupData.alleleType(i)[0]==reference) continue;
						if(numOtherAltReads<pileupData.alleleCount(i))
							numOtherAltReads=pileupData.alleleCount(i);
					}
					if(!(numOtherAltReads>=pileupData.depth()*0.25))
						return true;
					for(int d:pileupData.allelePointers(Utils.baseChar2int(nextBase))) pileupData.invalidate(d);
				}
			}
		}

		// Same low-quality rule as for the left run of 4 or more, applied to nextBase.
		if(hLenRight>=4){
			int homopolymerCount = pileupData.alleleCount(Utils.baseChar2int(nextBase));
			int lowQualityHomopolymerCount=0;
			for(int d:pileupData.allelePointers(Utils.baseChar2int(nextBase))){
				byte baseQuality = pileupData.baseQualityPhredScores(d)[0];
				if(pileupData.isBAQBaseQualities()) baseQuality+=pileupData.getBAQ(d);
				if(baseQuality<=5) lowQualityHomopolymerCount++;
			}
			if(lowQualityHomopolymerCount>0.5*homopolymerCount&&lowQualityHomopolymerCount>=2){
				int numOtherAltReads=0;
				for(int i=0;i<4;i++){
					if(pileupData.alleleType(i)[0]==nextBase||pileupData.alleleType(i)[0]==reference) continue;
					if(numOtherAltReads<pileupData.alleleCount(i))
						numOtherAltReads=pileupData.alleleCount(i);
				}
				if(!(numOtherAltReads>=pileupData.depth()*0.25))
					return true;
				for(int d:pileupData.allelePointers(Utils.baseChar2int(nextBase))) pileupData.invalidate(d);
			}
		}

		return false;
	}

	/**
	 * Counts valid reads whose first base is neither the run base nor reference; at depth 30, 9
	 * such reads exceed 7.5, so reads starting with the run base are invalidated and 1 is
	 * returned. Depth 20 or below always returns 2.
	 */
	private int finalCheck(ExtendedPileup pileupData,byte preBase,byte refBase){
		int numOtherAltReads=0;
		int depth = pileupData.depth();
		for(int d=0;d<depth;d++){
			if(!pileupData.validity(d)) continue;
			byte[] bases = pileupData.getOriginalBases(d);
			if(bases.length==0) continue;
			if(bases[0]!=preBase&&bases[0]!=refBase) numOtherAltReads++;
		}

		if(depth>20&& numOtherAltReads>depth*0.25){
			for(int d=0;d<depth;d++){
				byte[] bases = pileupData.getOriginalBases(d);
				if(bases.length==0) continue;
				if(bases[0]==preBase){
					pileupData.invalidate(d);
				}
			}
			return 1;
		}
		return 2;
	}

	/**
	 * True when the pileup is empty, when valid non-reference reads (multi-base entries count as
	 * non-reference) are at most 10% of full depth, or when over 90% of reads are invalid. Depth
	 * 50 with 5 such reads is trivial, with 6 not.
	 */
	private boolean triviarity(ExtendedPileup pileupData,byte reference){
		boolean triviarity = true;
		int depth = pileupData.depth();
		int numNonreferenceReads=0;

		for(int d=0;d<depth;d++){//if all read mapping indicates reference alleles
			if(!pileupData.validity(d)) continue;
			byte[] bases = pileupData.getOriginalBases(d);
			if(bases.length==1){
				if(bases[0]!=reference) numNonreferenceReads++;
			}else{
				numNonreferenceReads++;
			}
		}
		if(numNonreferenceReads>0&&numNonreferenceReads>depth*0.1) triviarity=false;


		// The loop above does nothing at depth 0, so this test can follow it.
		if(depth==0) return true;//No read data
		if(triviarity) return true;//trivial alignment
		double invalidReadRate = invalidReadRate(pileupData);
		// At depth 20, 19 invalid reads exceed 18 and drop the site.
		if(invalidReadRate>0.5){
			int numInvalid=0;
			for(int d=0;d<depth;d++){
				if(!pileupData.validity(d)) numInvalid++;
			}
			if(numInvalid>0.9*depth){
				return true;//Low-mappability region
			}
		}

		return false;
	}
}
