/*
 * Calls and phases variants over one reference window. analysis builds a HaplotypeCaller for each
 * position where enough reads differ from the reference; in Illumina mode it also requires that
 * slippage does not flag a homopolymer error. It then runs warm-up expectation passes, seeds
 * read-to-haplotype parameters in a shared DataController through TalleVik from high-zygosity
 * sites, and alternates expectations and maximization for the requested number of rounds. Final
 * genotypes are scored against homozygous reference, heterozygous sites are grouped into blocks,
 * and passing calls are written as VCF entries. The fields dataController, blockIDs and
 * blockIDsOnReads hold the last analysis result, so readAnalysis and readAnalysis2 must follow an
 * analysis call; readAnalysis2 sets dataController and blockIDsOnReads to null after writing them.
 */
package org.BeltaLin.HapMonster4;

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
import org.BeltaLin.HapMonster4.TalleVik.TalleVik;
import org.BeltaLin.HapMonster4.TalleVik.HeteroNode;

public class HaplotyperApplication {
    /**
     * Passed to every HaplotypeCaller and also caps how many earlier pileups setInterPileupMessage
     * links to any one pileup.
     */
    private static final int  NUM_INTERLINK = 5;
    /**
     * Block ID for each read index, filled by analysis from TalleVik.getReadBlockIDs; getBlockID,
     * both readAnalysis methods and the debug read dump index it by read ID.
     */
    private int[] blockIDsOnReads;
    /**
     * Block ID for each caller index (the pileup ID set during analysis); the VCF block field of a
     * heterozygous call is taken from here.
     */
    private int[] blockIDs;
    /**
     * When true, analysis writes no progress lines to stderr; nothing in this class sets it back
     * to false.
     */
    private boolean silentMode = false;
    
    public void setSilentMode(){
        this.silentMode=true;
    }
    /**
     * Slot 0 holds the setup time in ms up to the end of the TalleVik read assignment, slot 1 the
     * summed expectation time and slot 2 the summed maximization time; analysis overwrites all
     * three on each call.
     */
    private long elapsedTimes[]=new long[3];
    private DataController dataController;

	/**
	 * type must be 0, 1 or 2, otherwise the array access throws ArrayIndexOutOfBoundsException.
	 */
	public long elapsedTime(int type){
		return elapsedTimes[type];
	}
    
    /**
     * pileupData and reference are indexed by offset from rangeStart and need at least
     * rangeEnd-rangeStart entries; callStart and callEnd bound only which absolute positions reach
     * the VCF output.
     */
    public void analysis(String contig,int rangeStart, int rangeEnd,int callStart,int callEnd,
            ExtendedPileup[] pileupData,ShortRead[] shortReads, int averageDepth, int repeat, byte[] reference,
            boolean illuminaMode,boolean debugMode,BufferedWriter bufferedWriter,
            ResourceManager rm,double referencePrior,double variantCallThreshold) throws IOException{
        int length = rangeEnd - rangeStart;
        dataController=null;
        // Sparse windows get the FastDataController: with a 10,000-base range the cutoff is 2,000
        // reads, so 1,500 reads picks FastDataController and 2,500 picks DataControllerGenome.
        if(shortReads.length<(rangeEnd-rangeStart)*0.2){
            dataController = new FastDataController(rangeStart, rangeEnd, pileupData, shortReads,averageDepth);
        }else{
            dataController = new DataControllerGenome(rangeStart, rangeEnd, pileupData, shortReads, averageDepth);
        }
        rm.updateMemoryUsage();
        int numNonTrivials=0;
        List<HaplotypeCaller> trioCallerList = new ArrayList<HaplotypeCaller>();
        for(int i=0;i<length;i++){
            // A position is skipped when the pileup itself reports trivial or when triviarity
            // finds at most 10% of valid reads differing from the reference.
            if(!pileupData[i].isTrivial()&&!triviarity(pileupData[i],reference[i])){
                int status=0;
                // slippage returns 0 for trivial, 1 for nontrivial and 2 for a homopolymer error,
                // and only 0 or 1 keeps the site; it may invalidate reads in this pileup, so it
                // has to run before initialize reads the pileup. Without Illumina mode status
                // stays 0 and every non-trivial site gets a caller.
                if(illuminaMode){
                    status = slippage(pileupData, i, reference);
                }
                if(status<=1){
                    // The caller's position is the window offset i, so later code reads
                    // reference[caller.getPosition()] rather than the absolute coordinate.
                    HaplotypeCaller trioCaller = new HaplotypeCaller(i,averageDepth,NUM_INTERLINK);
                    trioCaller.initialize(pileupData[i], referencePrior,reference[i]);
                    trioCallerList.add(trioCaller);
                    numNonTrivials++;
                }
            }
        }
        // The index of a caller in this array becomes its pileup ID below, and blockIDs, map and
        // every callers[...getID()] lookup depend on that match.
        HaplotypeCaller[] callers = trioCallerList.toArray(new HaplotypeCaller[0]);
        rm.updateMemoryUsage();
        if(!silentMode){
            System.err.println("# of non-triviarity: "+numNonTrivials);
            System.err.println("Memory usage: "
                +(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024/1024+"[MB]");
        }
        
        List<ExtendedPileup> pileupList = new ArrayList<ExtendedPileup>();
        HaplotypeGraph haplotypeGraph;
        haplotypeGraph = new HaplotypeGraph();
        
        long start=System.currentTimeMillis();
        // Five expectation passes, with loop numbers 0 to 4, run before any reads are assigned to
        // haplotypes so that zygosity values exist for the selection below.
        int initLoop = 5;
        for(int i=0;i<initLoop;i++)
            expectations(callers, dataController,i);
        
        rm.updateMemoryUsage();
        
        // Default zygosity cut of 0.975 is loosened to 0.7 when averageDepth is 10 or less; for
        // example averageDepth 8 lands in the second branch.
        double zygosityThreshold=0.975;
        int depthThreshold=10;
        if(averageDepth<=5){
            zygosityThreshold=0.7;
            depthThreshold=3;
        }else if(averageDepth<=10){
            zygosityThreshold=0.7;
            depthThreshold=5;
        }
        
        // Only sites whose current zygosity beats the threshold seed TalleVik, and each pileup's
        // ID is set to its caller index so TalleVik can map nodes back to callers.
        for(int i=0;i<callers.length;i++){
            if(callers[i].getZygosity()>zygosityThreshold){
                ExtendedPileup pileup = callers[i].getReadNode().getPileup();
                pileupList.add(pileup);
                pileup.setID(i);
            }
        }
        // TalleVik orders the selected sites into HeteroNodes and then writes initial haplotype
        // selection parameters for the reads into dataController.
        TalleVik talleVik=new TalleVik(callers.length,reference,rangeStart);
        HeteroNode[] heteroNodes = talleVik.getSortedNodes(pileupList,shortReads.length);
        talleVik.initializeReadAssignment(dataController, heteroNodes);
        
        // The list is emptied so the final heterozygous set can be built in it after the EM
        // rounds.
        pileupList.clear();
        elapsedTimes[0]=System.currentTimeMillis()-start;
        elapsedTimes[1]=0;
        elapsedTimes[2]=0;
        
        
       // Passing null resets only the callers, so the read parameters that TalleVik just wrote
       // into dataController survive into the loop below.
       reset(callers,null);
        
        // Runs repeat rounds with loop numbers 0 to repeat-1; with repeat of 0 or less no round
        // runs and slots 1 and 2 of elapsedTimes stay 0.
        for(int i=1;i<=repeat;i++){
            if(!silentMode)
                System.err.println("Loop "+i);
            long s1=System.currentTimeMillis();
            
           expectations(callers, dataController,i-1);

            
            long s2=System.currentTimeMillis();
            
            
            // Expectation must come before maximization in each round because maximization
            // collects from the callers the state their belief propagation just updated.
            maximization(callers,dataController);

            long s3=System.currentTimeMillis();
            elapsedTimes[1]+=s2-s1;
            elapsedTimes[2]+=s3-s2;
        }
        
        rm.updateMemoryUsage();
        
        pileupList.clear();
        // map turns a caller index into the position of that site in the heterozygous list, or -1;
        // for example callers 0 and 2 heterozygous and caller 1 homozygous gives {0,-1,1}.
        int[] map=new int[callers.length];
        int j=0;
        
        
        for(int i=0;i<callers.length;i++){
            byte referenceAllele=reference[callers[i].getPosition()];
            Genotype genotype = callers[i].callGenotype(false,false);
            
            map[i]=-1;
            // Only non-trivial genotypes with two different alleles enter the phasing set;
            // homozygous alternative calls are left out here but can still be printed below.
            if(genotype.isNonTrivialGenotypes(referenceAllele)&&genotype.getAllele1()!=genotype.getAllele2()){
                ExtendedPileup pileup = callers[i].getReadNode().getPileup();
                pileup.setID(i);
                pileupList.add(pileup);
                map[i]=j++;
            }
        }
        // TalleVik is rerun on the final heterozygous set to get site block IDs (indexed by caller
        // index) and read block IDs (indexed by read ID).
        heteroNodes = talleVik.getSortedNodes(pileupList,shortReads.length);
        blockIDs = talleVik.getBlockIDs(heteroNodes, callers);
        blockIDsOnReads = talleVik.getReadBlockIDs(pileupList, blockIDs,shortReads.length);
        
        // The header is written with a fixed sample name before any entry.
        VCFUtil.printHeader(bufferedWriter,"SAMPLE_NAME");
        
        // map was filled in ascending caller index, and the lookup heteroNodes[map[id]] below
        // happens after this sort by ID.
        talleVik.sortOnID(heteroNodes);
        // Tracks the block of the last heterozygous entry written so consecutive entries of one
        // block can be joined with '|'.
        int previousBlockID=-1;
        
        for(HaplotypeCaller caller : callers){
            int position = caller.getReadNode().getPileup().position();
            // Output covers the half-open range [callStart, callEnd) in absolute coordinates taken
            // from the pileup, unlike getPosition which is a window offset.
            if(position<callStart||position>=callEnd)
                continue;
            Genotype genotype = caller.callGenotype(false,false);
            byte referenceAllele=reference[caller.getPosition()];
            
            if (genotype.isNonTrivialGenotypes(referenceAllele)) {
                int referenceAlleleInt=Utils.baseChar2int(referenceAllele);
                // Score is the marginal likelihood of the called genotype minus that of homozygous
                // reference; for example -10 minus -25 gives 15, which passes a threshold of 10
                // while 9 would be dropped.
                double lodScore=caller.getMarginalLikelihood(genotype.getAllele1(),genotype.getAllele2());
                lodScore -= caller.getMarginalLikelihood(referenceAlleleInt, referenceAlleleInt);
                if (lodScore<variantCallThreshold) {
                    continue;
                }
                boolean isHomo=false;
                int blockID=-1;
                // ".,." stays for homozygous calls and for heterozygous sites whose node has no
                // parent.
                String phasingInformation = ".,.";
                if (genotype.getAllele1()==genotype.getAllele2()) {
                    isHomo=true;
                } else {
                    ExtendedPileup pileup = caller.getReadNode().getPileup();
                    // Both lookups use the pileup ID, which equals the caller index, so this call
                    // must be heterozygous for map to hold a valid index rather than -1.
                    blockID = blockIDs[pileup.getID()];
                    HeteroNode node = heteroNodes[map[pileup.getID()]];
                    HeteroNode parent = node.getParent();
                    
                    if(parent!=null){
                        double score=node.getParentScore();
                        // Phasing field is the parent site's position and the link score with two
                        // decimals; Locale.ROOT keeps the decimal point a '.' regardless of the
                        // default locale.
                        phasingInformation = parent.pileup().position() + "," + String.format(Locale.ROOT, "%.2f",score);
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
                	// Homozygous calls always get '|'; a heterozygous call gets '/' unless its
                	// block equals the block of the previous blocked entry, so a block 3 entry
                	// followed by another block 3 entry prints '/' then '|'. Debug mode never
                	// updates previousBlockID.
                	char separator=(isHomo?'|':'/');
                	if(blockID>=0){
                		if(blockID==previousBlockID)
                			separator='|';
                		previousBlockID=blockID;
                	}
                	VCFIO.printVCFEntry(bufferedWriter, contig, position, referenceAllele, genotype.getAllele()[0], genotype.getAllele()[1],lodScore, genotype.getBlockID(),separator,phasingInformation);
                }
            }
            
        }
        
        rm.updateMemoryUsage();
    }
    
    /**
     * Keeps a sliding window of the 13 most recent pileups, newest first, and for each new pileup
     * tries setInterTable against the window entries in that order, stopping after NUM_INTERLINK
     * accepted links. Pileup IDs must be caller indices because setInterTable indexes callers with
     * them.
     */
    private void setInterPileupMessage(HaplotypeCaller[] callers,List<ExtendedPileup> pileupDataList) {
        ExtendedPileup[] previousPileup = new ExtendedPileup[6*2+1];
        if(previousPileup.length==0)
            return;
        for(int order=0;order<previousPileup.length;order++)
            previousPileup[order]=null;
        for(ExtendedPileup pileup : pileupDataList){
            int j=0;
            for(int i=0;i<previousPileup.length;i++){
                if(previousPileup[i]==null)
                    continue;
                if(setInterTable(callers, previousPileup[i], pileup)){
                    j++;
                    if(j==NUM_INTERLINK)
                        break;
                }
            }
            // Shifting after the link attempts means a pileup is never linked with itself and the
            // oldest entry drops out.
            for(int i=previousPileup.length-1;i>0;i--)
                previousPileup[i]=previousPileup[i-1];
            previousPileup[0]=pileup;
        }
    }
    /**
     * Builds an allele-by-allele count table from reads covering both pileups, decides whether the
     * link is strong enough, and if so exchanges messages between the two callers. The walk
     * assumes both pileups list reads in ascending read ID.
     */
    private boolean setInterTable(HaplotypeCaller[] callers,ExtendedPileup previousPileup,ExtendedPileup pileup){
        
        int j=-1;
        double[][] interTable=new double[previousPileup.numAlleleTypes()][pileup.numAlleleTypes()];
        // Every cell starts at 1.5 as a pseudocount, so a cell counts as observed only once it
        // exceeds 1.5.
        double priorStrength=1.5;
        for(int i=0;i<previousPileup.numAlleleTypes();i++){
            for(int k=0;k<pileup.numAlleleTypes();k++){
                interTable[i][k]=priorStrength;
            }
        }
        int numSpanningReads=0;
        int previousID=-1;
        for(int i=0;i<pileup.depth();i++){
            // Reads with MAQ 0 are skipped on both sides of the walk.
            if(pileup.MAQ(i)==0)
                continue;
            int id=pileup.readID(i);
            
            // Advances j until the previous pileup's read ID is at least id, skipping MAQ 0 reads.
            // For current IDs 3,7 and previous IDs 2,3,9, ID 3 stops on 3 and matches, while ID 7
            // stops on 9 and does not; at the end of the previous pileup j stays on its last
            // index.
            while(id>previousID){
                j++;
                if(j>=previousPileup.depth()){
                    j--;
                    break;
                }
                if(previousPileup.MAQ(j)==0)
                    continue;
                previousID=previousPileup.readID(j);
            }
            if(id==previousID){
                numSpanningReads++;
                // An unknown allele (-1) still counts the read as spanning but adds nothing to the
                // table.
                if(previousPileup.alleleID(j)==-1||pileup.alleleID(i)==-1)
                    continue;
                interTable[previousPileup.alleleID(j)][pileup.alleleID(i)]+=1;
            }
        }
        
        // A link is accepted outright when the earlier site's zygosity is above 0.99. Otherwise
        // exactly two observed cells are needed, or exactly two cells holding more than one read
        // with the second largest value, pseudocount included, at least 10. For example 13.5, 10.5
        // and 2.5 give count 3, looseCount 2 and second max 10.5, so the link is accepted.
        boolean flag=false;
        if(callers[previousPileup.getID()].getZygosity()>0.99)
            flag=true;
        else{
            int count=0;
            int looseCount=0;
            double maxCount=0;
            double secondMaxCount=0;
            for(int i=0;i<previousPileup.numAlleleTypes();i++){
                for(int k=0;k<pileup.numAlleleTypes();k++){
                    if(interTable[i][k]>priorStrength+1e-4){
                        count++;
                        if(maxCount<interTable[i][k]){
                            secondMaxCount=maxCount;
                            maxCount=interTable[i][k];
                        }else if(secondMaxCount<interTable[i][k]){
                            secondMaxCount=interTable[i][k];
                        }
                        if(interTable[i][k]-priorStrength>1+1e-4)
                            looseCount++;
                    }
                }
            }
            if(count==2)
                flag=true;
            else if(looseCount==2&&secondMaxCount>=10)
                flag=true;
        }
        
        // A link also needs at least one read spanning both sites.
        if(numSpanningReads<1||!flag)
            return false;
        
        
        int previousCount=callers[previousPileup.getID()].getNextCount();
        int nextCount=callers[pileup.getID()].getFormerCount();
        
        // Each caller takes at most five links per direction; the current counts go along with the
        // table and are incremented afterward, so the next link to the same caller uses the next
        // count.
        if(previousCount<5&&nextCount<5){
            callers[previousPileup.getID()].setMessageFromNextState(
                    callers[pileup.getID()].setFormerMessage(interTable,nextCount), previousCount);
            callers[pileup.getID()].setMessageFromFormerState(
                    callers[previousPileup.getID()].setNextMessage(interTable,previousCount), nextCount);
            callers[previousPileup.getID()].incrementNextCount();
            callers[pileup.getID()].incrementFormerCount();
            return true;
        }
        return false;
    }
    
    /**
     * Makes three sweeps over the pileups and, for each qualifying site, orients its top two
     * alleles against the haplotype parameters already set on its reads, then writes 0.5 plus or
     * minus devProb for reads not yet flagged. It needs blockIDsOnReads (through getBlockID) and a
     * visited array longer than the largest block ID.
     */
    private void initializeReadAssignment(HaplotypeCaller[] callers,DataController dataController, 
            List<ExtendedPileup> pileupDataList, double averageDepth, double zygosityThreshold, int depthThreshold, 
            ShortRead[] shortReads,boolean[] visited) {
        for(int i=0;i<visited.length;i++)
            visited[i]=false;
        dataController.initializeReadFlags();
        double devProb=0.01;
        
        
        for(int l=0;l<3;l++){
            ExtendedPileup previousPileup=null;
            int previousPrimaryAllele=0,previousSecondaryAllele=0,previousAssignmentCondition=0;
            
            for(ExtendedPileup pileup : pileupDataList){
                int blockID=getBlockID(pileup);
                // Sites are skipped when they have no majority block or the majority block is 0,
                // when zygosity is not above the threshold, or when depth is below depthThreshold.
                if(blockID<=0||!(callers[pileup.getID()].getZygosity()>zygosityThreshold)||pileup.depth()<depthThreshold)
                    continue;
                int primaryAlleleCount=0;
                int secondaryAlleleCount=0;
                int tertiaryAlleleCount=0;
                int primaryAllele=-1;
                int secondaryAllele=-1;
                // Tracks the three largest allele counts in one pass; for counts {2,9,0,5} the
                // primary allele is 1, the secondary is 3, and tertiaryAlleleCount ends at 2.
                for(int i=0;i<pileup.numAlleleTypes();i++){
                    int c=pileup.alleleCount(i);
                    if(primaryAlleleCount<c){
                        tertiaryAlleleCount=secondaryAlleleCount;
                        secondaryAlleleCount=primaryAlleleCount;
                        secondaryAllele=primaryAllele;
                        primaryAlleleCount=c;
                        primaryAllele=i;
                    }else if(secondaryAlleleCount<c){
                        tertiaryAlleleCount=secondaryAlleleCount;
                        secondaryAlleleCount=c;
                        secondaryAllele=i;
                    }else if(tertiaryAlleleCount<c){
                        tertiaryAlleleCount=c;
                    }
                }
                // Minimum support for the second allele: with averageDepth below 12 it must be at
                // least 2 when depth is over 5 and at least 1 otherwise; with higher averageDepth
                // it must be at least 4.
                if(averageDepth<12?(pileup.depth()>5?secondaryAlleleCount<2:secondaryAlleleCount<1):secondaryAlleleCount<4)
                    continue;
                
                // A site counts as an indel when either allele spans more than one base; a site
                // whose primary allele is not a single base and covers over 60% of depth is
                // skipped.
                boolean indel=pileup.alleleType(primaryAllele).length>1||pileup.alleleType(secondaryAllele).length>1;
                if(pileup.alleleType(primaryAllele).length!=1&&primaryAlleleCount>0.6*pileup.depth())
                    continue;
                
                int primaryBiggerCount=0;
                int primarySmallerCount=0;
                // Only valid, unclipped, already flagged reads vote, and for indels reads on the
                // edge are also dropped; a parameter above 0.501 counts as bigger, below 0.499 as
                // smaller, and anything between is ignored.
                for(int d : pileup.allelePointers(primaryAllele)){
                    if(!pileup.validity(d))
                        continue;
                    if(indel&&pileup.onTheEdge(d))
                        continue;
                    if(shortReads[pileup.readID(d)].hasClip())
                        continue;
                    int id=pileup.readID(d);
                    if(dataController.getReadFlag(id)){
                        if(dataController.getHaplotypeSelectionParameter(id)>0.501){
                            primaryBiggerCount++;
                        }else if(dataController.getHaplotypeSelectionParameter(id)<0.499){
                            primarySmallerCount++;
                        }
                    }
                }
                int secondaryBiggerCount=0;
                int secondarySmallerCount=0;
                for(int d : pileup.allelePointers(secondaryAllele)){
                    if(!pileup.validity(d))
                        continue;
                    if(indel&&pileup.onTheEdge(d))
                        continue;
                    if(shortReads[pileup.readID(d)].hasClip())
                        continue;
                    int id=pileup.readID(d);
                    if(dataController.getReadFlag(id)){
                        if(dataController.getHaplotypeSelectionParameter(id)>0.501){
                            secondaryBiggerCount++;
                        }else if(dataController.getHaplotypeSelectionParameter(id)<0.499){
                            secondarySmallerCount++;
                        }
                    }
                }
                
                // For an indel the two alleles must lean opposite ways, otherwise the site is
                // skipped.
                if(indel){
                    if((primaryBiggerCount>=primarySmallerCount&&secondaryBiggerCount>=secondarySmallerCount)
                        ||(primaryBiggerCount<=primarySmallerCount&&secondaryBiggerCount<=secondarySmallerCount))
                        continue;
                }
                
                
                int assignmentCondition=-1;
                // Checks each orientation against the last assigned site; both come back true when
                // there is no such site in this sweep.
                boolean assignment0=consistencyCheck(pileup,primaryAllele,secondaryAllele,0,
                        previousPileup,previousPrimaryAllele,previousSecondaryAllele,previousAssignmentCondition,dataController);
                boolean assignment1=consistencyCheck(pileup,primaryAllele,secondaryAllele,1,
                        previousPileup,previousPrimaryAllele,previousSecondaryAllele,previousAssignmentCondition,dataController);
                
                // Orientation 0 puts the primary allele on the bigger side, and it is chosen when
                // the primary allele's reads lean bigger and the secondary allele's lean smaller
                // (either side may have no votes), provided orientation 0 is consistent or neither
                // orientation is. The non-short-circuit | gives the same result as ||.
                if((((primaryBiggerCount>primarySmallerCount&&secondaryBiggerCount<secondarySmallerCount)
                    |(primaryBiggerCount+primarySmallerCount==0&&secondaryBiggerCount<secondarySmallerCount)
                    |(primaryBiggerCount>primarySmallerCount&&secondaryBiggerCount+secondarySmallerCount==0))
                    )&&(assignment0||(!assignment0&&!assignment1))){
                    assignmentCondition=0;
                    assignment(pileup,dataController,primaryAllele,primaryAlleleCount,
                            secondaryAllele,secondaryAlleleCount,devProb,-1);
                }
                
                // Mirror of the previous rule for orientation 1, with devProb negated so that
                // primary reads get 0.5-devProb.
                if((((primaryBiggerCount<primarySmallerCount&&secondaryBiggerCount>secondarySmallerCount)
                    |(primaryBiggerCount+primarySmallerCount==0&&secondaryBiggerCount>secondarySmallerCount)
                    |(primaryBiggerCount<primarySmallerCount&&secondaryBiggerCount+secondarySmallerCount==0))
                    )&&(assignment1||(!assignment0&&!assignment1))){
                    assignmentCondition=1;
                    assignment(pileup,dataController,primaryAllele,primaryAlleleCount,
                            secondaryAllele,secondaryAlleleCount,-devProb,-1);
                }
                
                
                // The first site of a block with no leaning evidence, including no votes at all,
                // seeds the block with orientation 0 for unflagged reads only; visited stops a
                // second seeding of that block.
                if(!visited[blockID]){
                    if(primaryBiggerCount==primarySmallerCount&&secondaryBiggerCount==secondarySmallerCount){
                        assignmentCondition=0;
                        for(int d : pileup.allelePointers(primaryAllele)){
                            if(!pileup.validity(d))
                                continue;
                            int id=pileup.readID(d);
                            if(!dataController.getReadFlag(id)){
                                dataController.updateHaplotypeSelectionParameter(id,0.5+devProb);
                                dataController.setReadFlag(id);
                            }
                        }
                        for(int d : pileup.allelePointers(secondaryAllele)){
                            if(!pileup.validity(d))
                                continue;
                            int id=pileup.readID(d);
                            if(!dataController.getReadFlag(id)){
                                dataController.updateHaplotypeSelectionParameter(id,0.5-devProb);
                                dataController.setReadFlag(id);
                            }
                        }
                        visited[blockID]=true;
                    }
                }
                
                // When the vote counts choose nothing, a single consistent orientation decides
                // alone.
                if(assignmentCondition==-1){
                    if(assignment0&&!assignment1){
                        assignmentCondition=0;
                        assignment(pileup,dataController,primaryAllele,primaryAlleleCount,
                                secondaryAllele,secondaryAlleleCount,devProb,-1);
                    }else if(!assignment0&&assignment1){
                        assignmentCondition=1;
                        assignment(pileup,dataController,primaryAllele,primaryAlleleCount,
                                secondaryAllele,secondaryAlleleCount,-devProb,-1);
                    }
                }
                
                // Only sites that got an orientation become the reference for the next consistency
                // check; the reference starts again as null at each of the three sweeps.
                if(assignmentCondition!=-1){
                    previousPileup=pileup;
                    previousPrimaryAllele=primaryAllele;
                    previousSecondaryAllele=secondaryAllele;
                    previousAssignmentCondition=assignmentCondition;
                }
            }
        }
    }
    /**
     * Gives primary-allele reads 0.5+devProb and secondary-allele reads 0.5-devProb, so the sign
     * of devProb selects the orientation. Unflagged reads are set and flagged. Flagged reads are
     * overwritten only when rate*primaryAlleleCount is below secondaryAlleleCount, which with the
     * rate of -1 passed here holds whenever either count is positive.
     */
    private void assignment(ExtendedPileup pileup,DataController dataController,
            int primaryAllele,int primaryAlleleCount,int secondaryAllele,int secondaryAlleleCount,double devProb,double rate){
        for(int d : pileup.allelePointers(primaryAllele)){
            if(!pileup.validity(d))
                continue;
            int id=pileup.readID(d);
            if(!dataController.getReadFlag(id)){
                dataController.updateHaplotypeSelectionParameter(id,0.5+devProb);
                dataController.setReadFlag(id);
            }else if(rate*primaryAlleleCount<secondaryAlleleCount){
                dataController.updateHaplotypeSelectionParameter(id,0.5+devProb);
            }
        }
        for(int d : pileup.allelePointers(secondaryAllele)){
            if(!pileup.validity(d))
                continue;
            int id=pileup.readID(d);
            if(!dataController.getReadFlag(id)){
                dataController.updateHaplotypeSelectionParameter(id,0.5-devProb);
                dataController.setReadFlag(id);
            }else if(rate*primaryAlleleCount<secondaryAlleleCount){
                dataController.updateHaplotypeSelectionParameter(id,0.5-devProb);
            }
        }
    }
    /**
     * Returns true when there is no earlier assigned site. Otherwise it walks both pileups by
     * ascending read ID, also counting a read whose mate ID equals the matched earlier read, and
     * tallies pairs that agree with the proposed orientation. Each current allele needs at least
     * two agreeing reads; for example 3 agreeing for the primary allele and 1 for the secondary
     * gives false.
     */
    private boolean consistencyCheck(ExtendedPileup pileupData,
            int primaryAllele,int secondaryAllele, int assignmentCondition,
            ExtendedPileup previousPileup,
            int previousPrimaryAllele,int previousSecondaryAllele, int previousAssignmentCondition,
            DataController dataController){
        if(previousPileup==null)
            return true;
        if(previousAssignmentCondition==-1)
            return true;
        
        int j=-1;
        int previousID=-1;
        int numSpanningEdges = 0;
        int numSupportingSpanningEdges0 = 0;
        int numSupportingSpanningEdges1 = 0;
        
        for(int i=0;i<pileupData.depth();i++){
            int id=pileupData.readID(i);
            while(id>previousID){
                j++;
                if(j>=previousPileup.depth()){
                    j--;
                    break;
                }
                previousID=previousPileup.readID(j);
            }
            if(id==previousID||dataController.getMatePairID(id)==previousID){
                numSpanningEdges++;
                int previousState=-1;
                if(previousPileup.alleleID(j)==previousPrimaryAllele){
                    previousState = 0;
                }else if(previousPileup.alleleID(j)==previousSecondaryAllele){
                    previousState = 1;
                }else{
                    continue;
                }
                int currentState=-1;
                if(pileupData.alleleID(i)==primaryAllele){
                    currentState = 0;
                }else if(pileupData.alleleID(i)==secondaryAllele){
                    currentState = 1;
                }else{
                    continue;
                }
                // A read agrees when it carries the same allele state at both sites under the same
                // orientation, or different states under different orientations.
                if (previousState==currentState&&previousAssignmentCondition==assignmentCondition ||
                    previousState!=currentState&&previousAssignmentCondition!=assignmentCondition) {
                    if (currentState == 0) {
                        numSupportingSpanningEdges0++;
                    } else {
                        numSupportingSpanningEdges1++;
                    }
                }
            }
        }
        int bound=1;
        if(bound>=numSupportingSpanningEdges0)
            return false;
        if(bound>=numSupportingSpanningEdges1)
            return false;
        return true;
    }
    
    private void debug(HaplotypeCaller caller,int rangeStart){
        int position=caller.getPosition()+rangeStart;
        if(position==29913542){
            System.err.println("Zygosity: "+caller.getZygosity());
            caller.debug();
        }
    }
    
    
    /**
     * Scratch arrays reused by getBlockID; the number of distinct IDs can't exceed pileup depth,
     * so any depth up to 30000 fits.
     */
    private final int MAX_DEPTH=30000;
    private int[] idCache=new int[MAX_DEPTH];
    private int[] count=new int[MAX_DEPTH];
    
    /**
     * Returns the most common read block ID in the pileup, keeping the first seen on ties, or -1
     * unless it covers at least half the depth. With depth 10 and IDs 4 six times and 2 four times
     * it returns 4; an empty pileup returns -1.
     */
    private int getBlockID(ExtendedPileup pileupData){
        int numIDs=0;
        for(int d=0;d<pileupData.depth();d++){
            int id = blockIDsOnReads[pileupData.readID(d)];
            int p=0;
            for(;p<numIDs;p++){
                if(id==idCache[p])
                    break;
            }
            if(p==numIDs){
                count[p]=1;
                idCache[p]=id;
                numIDs++;
            }else{
                count[p]++;
            }
        }
        int maxCount=0;
        int blockID=-1;
        for(int j=0;j<numIDs;j++){
            if(maxCount<count[j]){
                maxCount=count[j];
                blockID=idCache[j];
            }
        }
        
        if(maxCount<pileupData.depth()*0.5)
            blockID=-1;
        return blockID;
    }
    
    /**
     * Writes the number of read blocks, then the block IDs of reads beginning before
     * callStart+margin, then those of reads ending after callEnd-margin, then the four boundaries
     * and a readable summary. The read counts assume shortReads sorted by begin and non-empty; any
     * IOException prints its message and exits the JVM with status -1.
     */
    public void readAnalysis(String fileName,int unitID,
            int rangeStart, int rangeEnd,int callStart,int callEnd,
            ShortRead[] shortReads,int margin){
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
            PrintWriter printWriter = new PrintWriter(bufferedWriter);
            
            int maxID=-1;
            for(int id : blockIDsOnReads){
                if(maxID<id)
                    maxID=id;
            }
            maxID++;
            printWriter.println(maxID);
            
            // For callStart 1000 and margin 100 the cut is 1100, so reads beginning at 950, 1050
            // and 1120 give left 2, because counting stops at the first read beginning at or after
            // the cut.
            int previousRangeEnd = callStart + margin;
            int left = 0;
            for (int i = 0; i < shortReads.length && shortReads[i].begin() < previousRangeEnd; i++, left++);
            
            for(int i=0;i<left;i++){
                printWriter.print(blockIDsOnReads[i]);
                if(i<left-1)
                    printWriter.print("\t");
            }
            printWriter.println();
            
            // right is the first read ending after callEnd-margin; reads after it are printed only
            // if they also end after that point.
            int nextRangeStart = callEnd - margin;
            int right=shortReads.length;
            for(int i=0;i<shortReads.length;i++){
                if(shortReads[i].end()>nextRangeStart){
                    right=i;
                    break;
                }
            }
            int numRight=0;
            for(int i=right;i<shortReads.length;i++){
                
                if(shortReads[i].end()>nextRangeStart){
                    if(numRight>0)
                        printWriter.print("\t");
                    printWriter.print(blockIDsOnReads[i]);
                    numRight++;
                }
            }
            printWriter.println();
            printWriter.println(rangeStart+"\t"+previousRangeEnd+"\t"+nextRangeStart+"\t"+rangeEnd);
            
            
            printWriter.println("Current start: "+rangeStart+", "+
                    shortReads[0].readName()+", "+shortReads[0].begin()+" - "+shortReads[0].end());
            
            if(left>0){
                printWriter.println("Previous end: "+previousRangeEnd+", "+
                    shortReads[left-1].readName()+", "+shortReads[left-1].begin()+" - "+shortReads[left-1].end());
            }else{
                printWriter.println("Previous end: "+previousRangeEnd+", "+
                        shortReads[left].readName()+", "+shortReads[left].begin()+" - "+shortReads[left].end());
            }
            printWriter.println("No. of reads: "+left);
            
            if(right<shortReads.length){
                printWriter.println("Next start: "+nextRangeStart+", "+
                        shortReads[right].readName()+", "+shortReads[right].begin()+" - "+shortReads[right].end());
            }else{
                printWriter.println("Next start: "+nextRangeStart+", "+
                        shortReads[shortReads.length-1].readName()+", "+shortReads[shortReads.length-1].begin()+" - "+shortReads[shortReads.length-1].end());
            }
            printWriter.println("Current end: "+rangeEnd+", "+
                    shortReads[shortReads.length-1].readName()+", "+shortReads[shortReads.length-1].begin()+" - "+shortReads[shortReads.length-1].end());
            printWriter.println("No. of reads: "+numRight);
            printWriter.close();
            bufferedWriter.close();
            
            
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            System.exit(-1);
        }
        
    }
    
    /**
     * Same layout as readAnalysis, with the block count taken from site blockIDs and an extra line
     * of haplotype selection parameters after each read ID line. After the boundaries are written
     * it sets dataController and blockIDsOnReads to null, so a new analysis is needed before
     * either method runs again.
     */
    public void readAnalysis2(String fileName,int unitID,
            int rangeStart, int rangeEnd,int callStart,int callEnd,
            ShortRead[] shortReads,int margin){
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
            PrintWriter printWriter = new PrintWriter(bufferedWriter);

            int maxID=-1;
            for(int id : blockIDs){
                if(maxID<id)
                    maxID=id;
            }
            maxID++;
            printWriter.println(maxID);
            
            int previousRangeEnd = callStart + margin;
            int left = 0;
            for (int i = 0; i < shortReads.length && shortReads[i].begin() < previousRangeEnd; i++, left++);
            
            for(int i=0;i<left;i++){
                printWriter.print(blockIDsOnReads[i]);
                if(i<left-1)
                    printWriter.print("\t");
            }
            printWriter.println();
            for(int i=0;i<left;i++){
                // Parameters come from dataController by read index, so this line must be written
                // before the field is set to null below.
                printWriter.print(dataController.getHaplotypeSelectionParameter(i));
                if(i<left-1)
                    printWriter.print("\t");
            }
            printWriter.println();
            int nextRangeStart = callEnd - margin;
            int right=shortReads.length;
            for(int i=0;i<shortReads.length;i++){
                if(shortReads[i].end()>nextRangeStart){
                    right=i;
                    break;
                }
            }
            int numRight=0;
            for(int i=right;i<shortReads.length;i++){
                
                if(shortReads[i].end()>nextRangeStart){
                    if(numRight>0)
                        printWriter.print("\t");
                    printWriter.print(blockIDsOnReads[i]);
                    numRight++;
                }
            }
            printWriter.println();
            for(int i=right;i<shortReads.length;i++){
                if(shortReads[i].end()>nextRangeStart){
                    printWriter.print(dataController.getHaplotypeSelectionParameter(i));
                    if(i<shortReads.length-1)
                        printWriter.print("\t");
                }
            }
            printWriter.println();
            printWriter.println(rangeStart+"\t"+previousRangeEnd+"\t"+nextRangeStart+"\t"+rangeEnd);
            dataController=null;
            blockIDsOnReads=null;
            printWriter.println("Current start: "+rangeStart+", "+
                    shortReads[0].readName()+", "+shortReads[0].begin()+" - "+shortReads[0].end());
            
            if(left>0){
                printWriter.println("Previous end: "+previousRangeEnd+", "+
                    shortReads[left-1].readName()+", "+shortReads[left-1].begin()+" - "+shortReads[left-1].end());
            }else{
                printWriter.println("Previous end: "+previousRangeEnd+", "+
                        shortReads[left].readName()+", "+shortReads[left].begin()+" - "+shortReads[left].end());
            }
            printWriter.println("No. of reads: "+left);
            
            if(right<shortReads.length){
                printWriter.println("Next start: "+nextRangeStart+", "+
                        shortReads[right].readName()+", "+shortReads[right].begin()+" - "+shortReads[right].end());
            }else{
                printWriter.println("Next start: "+nextRangeStart+", "+
                        shortReads[shortReads.length-1].readName()+", "+shortReads[shortReads.length-1].begin()+" - "+shortReads[shortReads.length-1].end());
            }
            printWriter.println("Current end: "+rangeEnd+", "+
                    shortReads[shortReads.length-1].readName()+", "+shortReads[shortReads.length-1].begin()+" - "+shortReads[shortReads.length-1].end());
            printWriter.println("No. of reads: "+numRight);
            printWriter.close();
            bufferedWriter.close();
            
            
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            System.exit(-1);
        }
    }
    
    
    
    /**
     * Every caller is first attached to the controller, and only then does each run belief
     * propagation and update in array order, with the loop number passed through.
     */
    private void expectations(HaplotypeCaller[] trioCallers,DataController dataController, int loop){
        for(HaplotypeCaller trioCaller : trioCallers){
            trioCaller.setHaplotypeSelector(dataController);
        }
        
        int length = trioCallers.length;
        for(int j=0;j<length;j++){

            trioCallers[j].beliefPropagation(1,loop);
            trioCallers[j].update();
        }
    }

    /**
     * Passing null leaves the controller's read parameters untouched and resets only the callers.
     */
    private void reset(HaplotypeCaller[] callers,DataController dataController){
        for(HaplotypeCaller caller : callers){
            caller.reset();
        }
        if(dataController!=null)
            dataController.reset();
    }

    /**
     * Each caller contributes to the controller first, and the controller then recomputes its
     * parameters once from all contributions.
     */
    private void maximization(HaplotypeCaller[] trioCallers,DataController dataController){

        for (int j = 0; j < trioCallers.length; j++) {
            trioCallers[j].getHaplotypeSelector(dataController);
        }
        dataController.updateHaplotypeSelectorParameters(2);
    }
    /**
     * Fraction of reads marked invalid, for example 3 of 12 gives 0.25; a depth of 0 returns 0.
     */
    private double invalidReadRate(ExtendedPileup pileupData){
        int numInvalid=0;
        int depth=pileupData.depth();
        for(int d=0;d<depth;d++){
            if(!pileupData.validity(d))
                numInvalid++;
        }
        if(depth==0)
            return 0;
        return (double)numInvalid/depth;
    }
    /**
     * Needs a homopolymer run of at least 2 on one side. When the same base flanks both sides,
     * reads showing that base are tested for strand bias with a binomial check; otherwise the
     * upstream run needs strand-true bias and the downstream run strand-false bias.
     * homopolymerErrorCheck and the long-run rules follow, and any status-2 result rejects the
     * site.
     */
    private int slippage(ExtendedPileup[] pileupData, int p, byte[] reference){
        /* return values
        error=2
        trivial=0
        nontrivial=1
        */
        
        byte preRefBase=p<1?(byte)'N':reference[p-1];
        int preRefLength=getHomopolymerLength(p,reference,true,0);
        byte nextRefBase=p+1<reference.length?reference[p+1]:(byte)'N';
        int nextRefLength=getHomopolymerLength(p,reference,false,0);
        
        // With no flanking run of length 2 or more the site is not near a homopolymer and counts
        // as trivial here.
        if(preRefLength<2&&nextRefLength<2)
            return 0;
        
        if(preRefBase==nextRefBase){
            int altCount=0;
            int altStrandCount=0;
            int allSize = pileupData[p].depth();
            // The pileup is marked before counting because the same base flanks both sides of this
            // position.
            pileupData[p].setBetweenHomopolymers(true);
            for(int d=0;d<allSize;d++){
                byte[] allele = pileupData[p].getOriginalBases(d);
                if(allele.length==0)
                    continue;
                if(preRefBase==allele[0]){
                    altCount++;
                    if(pileupData[p].getStrand(d))
                        altStrandCount++;
                }
            }
            double logp;
            // The binomial check uses whichever strand is in the minority; the site also needs
            // over 90% or under 10% of these reads on the strand-true side, for example 19 of 20.
            if (altStrandCount>=altCount*0.5) {
                logp = Functions.logBinomialCDF(altCount, altCount - altStrandCount, 0.5);
            } else {
                logp = Functions.logBinomialCDF(altCount, altStrandCount, 0.5);
            }
            if(logp<=Math.log(0.05)&&
                    (altStrandCount>0.9*altCount||altStrandCount<0.1*altCount)){
                return finalCheck(pileupData[p],preRefBase,reference[p]);
            }
        }else{
            // Only a status of 2 ends the check here; a status of 1 means finalCheck has
            // invalidated the matching reads and the later checks go on.
            if(preRefLength>=2){
                int altCount=0;
                int altStrandCount=0;
                int allSize = pileupData[p].depth();
                for(int d=0;d<allSize;d++){
                    byte[] allele = pileupData[p].getOriginalBases(d);
                    if(allele.length==0)
                        continue;
                    if(preRefBase==allele[0]){
                        altCount++;
                        if(pileupData[p].getStrand(d))
                            altStrandCount++;
                    }
                }
                double logp = Functions.logBinomialCDF(altCount,altCount-altStrandCount,0.5);
                if(logp<=Math.log(0.05)&&(altStrandCount>0.9*altCount)){
                    int status = finalCheck(pileupData[p],preRefBase,reference[p]);
                    if(status==2)
                        return 2;
                }
            }
            if(nextRefLength>=2){
                int altCount=0;
                int altStrandCount=0;
                int allSize = pileupData[p].depth();
                for(int d=0;d<allSize;d++){
                    byte[] allele = pileupData[p].getOriginalBases(d);
                    if(allele.length==0)
                        continue;
                    if(nextRefBase==allele[0]){
                        altCount++;
                        if(pileupData[p].getStrand(d))
                            altStrandCount++;
                    }
                }
                double logp = Functions.logBinomialCDF(altCount,altCount-(altCount-altStrandCount),0.5);
                if(logp<=Math.log(0.05)&&(altCount-altStrandCount>0.9*altCount)){
                    int status = finalCheck(pileupData[p],nextRefBase,reference[p]);
                    if(status==2)
                        return 2;
                }
            }
        }
        
        // The second pair of run lengths allows one break, and the pileup just before the upstream
        // run is passed so that insertions there can be counted.
        if(homopolymerErrorCheck(preRefLength,getHomopolymerLength(p,reference,true,1),
                nextRefLength,getHomopolymerLength(p,reference,false,1),preRefBase,reference[p],nextRefBase,pileupData[p],
                p-preRefLength-1>=0?pileupData[p-preRefLength-1]:null)){
            return 2;
        }
        
        // Runs shorter than 10 on both sides end with status 0 once the error checks have passed.
        if(preRefLength<10&&nextRefLength<10)
            return 0;
        
        
        // With the same base on both sides, a run of at least 10 on one side and at least 2 on the
        // other goes to finalCheck.
        if(preRefBase==nextRefBase){
            if(preRefLength>=10&&nextRefLength>=2)
                return finalCheck(pileupData[p],preRefBase,reference[p]);
            if(preRefLength>=2&&nextRefLength>=10)
                return finalCheck(pileupData[p],nextRefBase,reference[p]);
        }
        
        return 1;
    }
    /**
     * Counts identical bases next to index on one side, not counting index itself; it returns 0 at
     * the array edge, on an 'N' neighbour, or when the neighbour equals the base at index. Once
     * the run reaches 4, up to numAllowedBreaks mismatches are stepped over; for "AAAATAAAAC"
     * upstream of the C it returns 4 with no breaks and 8 with one break.
     */
    private int getHomopolymerLength(int index,byte[] reference,boolean upstream,int numAllowedBreaks){
        int length=1;
        if(upstream){
            if(index==0)
                return 0;
            byte refBase=reference[index-1];
            if(refBase=='N'||refBase==reference[index])
                return 0;
            for(int i=index-2;i>=0;i--){
                if(reference[i]==refBase)
                    length++;
                else if(length>=4&&numAllowedBreaks>0)
                    numAllowedBreaks--;
                else
                    return length;
            }
        }else{
            if(index>=reference.length-1)
                return 0;
            byte refBase=reference[index+1];
            if(refBase=='N'||refBase==reference[index])
                return 0;
            for(int i=index+2;i<reference.length;i++){
                if(reference[i]==refBase)
                    length++;
                else if(length>=4&&numAllowedBreaks>0)
                    numAllowedBreaks--;
                else
                    return length;
            }
        }
        return length;
    }
    /**
     * Returns true when reads carrying a flanking homopolymer base look like sequencing error.
     * When another allele among indices 0 to 3 holds at least 25% of depth, those reads are
     * invalidated and the next check runs instead. The four checks, in order, are long upstream
     * runs, upstream runs of at least 4 with low quality, and the same two downstream.
     */
    private boolean homopolymerErrorCheck(int preRefLength,int preRefLength1,
            int nextRefLength,int nextRefLength1,
            byte preRefBase,byte refBase,byte nextRefBase,
            ExtendedPileup pileupData,ExtendedPileup prePileupData){
        if(preRefLength>=9||preRefLength1>=20){
            int altCount=pileupData.alleleCount(Utils.baseChar2int(preRefBase));
            if(altCount>0){
                int altMAQ0Count=0;
                int altMAQ10Count=0;
                int positiveAltCount=0;
                for(int d : pileupData.allelePointers(Utils.baseChar2int(preRefBase))){
                    // Quality is the first base's phred score, plus the BAQ value when the pileup
                    // uses BAQ qualities; 5 or less counts as low and 6 to 12 as medium.
                    byte maq=pileupData.baseQualityPhredScores(d)[0];
                    if(pileupData.isBAQBaseQualities()){
                        maq+=pileupData.getBAQ(d);
                    }
                    if(maq<=5)
                        altMAQ0Count++;
                    else if(maq<=12)
                        altMAQ10Count++;
                    if(pileupData.getStrand(d))
                        positiveAltCount++;
                }
                int insertBeforeAltCount=0;
                int insertBeforeReverseAltCount=0;
                // Reads carrying the alternative base are matched by ascending read ID against the
                // pileup before the run, and allele IDs 5 and up there, the range the downstream
                // check sums as insertions, are counted per strand.
                if(prePileupData!=null&&!prePileupData.isTrivial()){
                    int k=0;
                    for(int d : pileupData.allelePointers(Utils.baseChar2int(preRefBase))){
                        int readID=pileupData.readID(d);
                        for(;k<prePileupData.depth();k++){
                            if(readID==prePileupData.readID(k)){
                                if(prePileupData.alleleID(k)>=5){
                                    if(pileupData.getStrand(d))
                                        insertBeforeAltCount++;
                                    else
                                        insertBeforeReverseAltCount++;
                                }
                                break;
                            }
                        }
                    }
                    // When over half of the strand-true alternative reads have such an insertion
                    // and no strand-false read does, all alternative reads are treated as
                    // strand-true.
                    if(insertBeforeAltCount>positiveAltCount*0.5&&insertBeforeReverseAltCount==0){
                        positiveAltCount=altCount;
                    }
                }
                
                boolean evidence1=false;
                // evidence1 needs at least 2 reads and over 95% of them strand-true, for example
                // 20 of 20; evidence2 needs at least 10% low-quality reads or over half low or
                // medium.
                if(altCount*0.95<positiveAltCount&&altCount>=2)
                    evidence1=true;
                boolean evidence2=false;
                if(altMAQ0Count>=0.1*altCount)
                    evidence2=true;
                else if(altMAQ0Count+altMAQ10Count>0.5*altCount)
                    evidence2=true;
                // Both evidences are needed, unless the run is very long (at least 20, or at least
                // 6 with at least 20 once a break is allowed), in which case strand bias alone is
                // enough.
                if((evidence1&&evidence2)||((evidence1&&(preRefLength>=20||preRefLength>=6&&preRefLength1>=20))))
                {
                    int otherAltCount=0;
                    for(int i=0;i<4;i++){
                        if(pileupData.alleleType(i)[0]!=preRefBase&&pileupData.alleleType(i)[0]!=refBase){
                            if(otherAltCount<pileupData.alleleCount(i))
                                otherAltCount=pileupData.alleleCount(i);
                        }
                    }
                    if(!(otherAltCount>=pileupData.depth()*0.25)){
                        return true;
                    }else{
                        for(int d : pileupData.allelePointers(Utils.baseChar2int(preRefBase))){
                            pileupData.invalidate(d);
                        }
                    }
                    
                }
            }
        }
        
        // Weaker rule for runs of at least 4: at least two alternative reads and over half of them
        // low quality.
        if(preRefLength>=4){
            int altCount=pileupData.alleleCount(Utils.baseChar2int(preRefBase));
            int altMAQ0Count=0;
            for(int d : pileupData.allelePointers(Utils.baseChar2int(preRefBase))){
                byte maq=pileupData.baseQualityPhredScores(d)[0];
                if(pileupData.isBAQBaseQualities()){
                    maq+=pileupData.getBAQ(d);
                }
                if(maq<=5)
                    altMAQ0Count++;
            }
            if(altMAQ0Count>0.5*altCount&&altMAQ0Count>=2){
                int otherAltCount=0;
                for(int i=0;i<4;i++){
                    if(pileupData.alleleType(i)[0]!=preRefBase&&pileupData.alleleType(i)[0]!=refBase){
                        if(otherAltCount<pileupData.alleleCount(i))
                            otherAltCount=pileupData.alleleCount(i);
                    }
                }
                if(!(otherAltCount>=pileupData.depth()*0.25)){
                    return true;
                }else{
                    for(int d : pileupData.allelePointers(Utils.baseChar2int(preRefBase))){
                        pileupData.invalidate(d);
                    }
                }
            }
        }
        
        
        // Mirror of the upstream check using strand-false reads; evidence3 adds a test on the
        // largest insertion count plus the deletion count at index 4, and any two of the three
        // evidences are enough.
        if(nextRefLength>=9||nextRefLength1>=20){
            int altCount=pileupData.alleleCount(Utils.baseChar2int(nextRefBase));
            if(altCount>0){
                int altMAQ0Count=0;
                int altMAQ10Count=0;
                int negativeAltCount=0;
                for(int d : pileupData.allelePointers(Utils.baseChar2int(nextRefBase))){
                    byte maq=pileupData.baseQualityPhredScores(d)[0];
                    if(pileupData.isBAQBaseQualities()){
                        maq+=pileupData.getBAQ(d);
                    }
                    if(maq<=5)
                        altMAQ0Count++;
                    else if(maq<=12)
                        altMAQ10Count++;
                    if(!pileupData.getStrand(d))
                        negativeAltCount++;
                }
                int numAlleleTypes = pileupData.numAlleleTypes();
                int delCount=numAlleleTypes>=5?pileupData.alleleCount(4):0;
                int insCount=0;
                for(int i=5;i<numAlleleTypes;i++){
                    if(insCount<pileupData.alleleCount(i))
                        insCount=pileupData.alleleCount(i);
                }
                
                boolean evidence1=false;
                if(altCount*0.95<negativeAltCount&&altCount>=2)
                    evidence1=true;
                boolean evidence2=false;
                if(altMAQ0Count>=0.1*altCount)
                    evidence2=true;
                else if(altMAQ0Count+altMAQ10Count>0.5*altCount)
                    evidence2=true;
                boolean evidence3=false;
                if(insCount+delCount>=3)
                    evidence3=true;
                if((evidence1&&evidence2)
                    ||(evidence1&&evidence3)||(evidence2&&evidence3)||
                    ((evidence1&&(nextRefLength>=20||nextRefLength>=6&&nextRefLength1>=20)))
                    )
                {
                    int otherAltCount=0;
                    for(int i=0;i<4;i++){
                        if(pileupData.alleleType(i)[0]!=nextRefBase&&pileupData.alleleType(i)[0]!=refBase){
                            if(otherAltCount<pileupData.alleleCount(i))
                                otherAltCount=pileupData.alleleCount(i);
                        }
                    }
                    if(!(otherAltCount>=pileupData.depth()*0.25)){
                        return true;
                    }else{
                        for(int d : pileupData.allelePointers(Utils.baseChar2int(nextRefBase))){
                            pileupData.invalidate(d);
                        }
                    }
                }
            }
        }
        // Mirror of the weak upstream rule for downstream runs of at least 4.
        if(nextRefLength>=4){
            int altCount=pileupData.alleleCount(Utils.baseChar2int(nextRefBase));
            int altMAQ0Count=0;
            for(int d : pileupData.allelePointers(Utils.baseChar2int(nextRefBase))){
                byte maq=pileupData.baseQualityPhredScores(d)[0];
                if(pileupData.isBAQBaseQualities()){
                        maq+=pileupData.getBAQ(d);
                }   
                if(maq<=5)
                    altMAQ0Count++;
            }
            if(altMAQ0Count>0.5*altCount&&altMAQ0Count>=2){
                int otherAltCount=0;
                for(int i=0;i<4;i++){
                    if(pileupData.alleleType(i)[0]!=nextRefBase&&pileupData.alleleType(i)[0]!=refBase){
                        if(otherAltCount<pileupData.alleleCount(i))
                            otherAltCount=pileupData.alleleCount(i);
                    }
                }
                if(!(otherAltCount>=pileupData.depth()*0.25)){
                    return true;
                }else{
                    for(int d : pileupData.allelePointers(Utils.baseChar2int(nextRefBase))){
                        pileupData.invalidate(d);
                    }
                }
            }
        }

        return false;
    }
    /**
     * Counts valid reads whose first base is neither altBase1 nor the reference. When depth is
     * over 20 and those reads exceed a quarter of it, every read carrying altBase1 is invalidated
     * and 1 is returned, otherwise 2; depth 24 with 7 such reads returns 1.
     */
    private int finalCheck(ExtendedPileup pileupData,byte altBase1,byte refBase){
        int otherAltCount=0;
        int depth = pileupData.depth();
        for(int d=0;d<depth;d++){
            if(!pileupData.validity(d))
                continue;
            byte[] allele = pileupData.getOriginalBases(d);
            if(allele.length==0)
                continue;
            if(allele[0]==altBase1||allele[0]==refBase)
                continue;
            otherAltCount++;
        }
        if(depth>20&&otherAltCount>depth*0.25){
            for(int d=0;d<depth;d++){
                byte[] allele = pileupData.getOriginalBases(d);
                if(allele.length==0)
                    continue;
                if(allele[0]==altBase1)
                    pileupData.invalidate(d);
            }
            return 1;
        }
        return 2;
    }
    /**
     * Returns true when at most 10% of depth shows a valid non-reference read, counting any allele
     * not exactly one base long as non-reference. At depth 30, 3 such reads stay trivial while 4
     * do not; depth 0 is always trivial.
     */
    private boolean triviarity(ExtendedPileup pileupData,byte referenceBase){
        boolean triviarity=true;
        int depth=pileupData.depth();
        int altCount=0;
        for(int d=0;d<depth;d++){
            if(!pileupData.validity(d))
                continue;
            byte[] allele = pileupData.getOriginalBases(d);
            if(allele.length==1){
                if(allele[0]!=referenceBase)
                    altCount++;
            }else{
                altCount++;
            }
        }
        if(altCount>0&&altCount>depth*0.1)
            triviarity=false;
        if(depth==0)
            triviarity=true;
        
        if(triviarity)
            return true;
        
        double invalidRate = invalidReadRate(pileupData);
        // Even with enough non-reference reads, a site is trivial when over 90% of its reads are
        // invalid.
        if(invalidRate>0.5){
            int invalidCount=0;
            for(int d=0;d<depth;d++){
                if(!pileupData.validity(d))
                    invalidCount++;
            }
            if(invalidCount>0.9*depth)
                return true;
        }
        return false;
    }
}
