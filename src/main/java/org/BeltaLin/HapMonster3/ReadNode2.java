/*
 * Scores how well each read in one pileup fits each candidate allele and exchanges per-read
 * beliefs with other nodes during message passing. The constructor fixes per-base error rates and
 * the log read potentials once, and `readProb`, `setMessageToMappingError` and
 * `messageFromReadToAlleles` all read those potentials. Per-read mapping-error rates blend mapping
 * quality with the latest `messageToMapping`. After `setMessageToMappingError` writes new
 * messages, `update()` must run before the rates reflect them, and `reset()` returns them to an
 * even split.
 */
package org.BeltaLin.HapMonster3;

import java.util.List;

import org.Selvador.ExtendedPileup;
import org.ElveVan.Functions;
import org.ElveVan.Matrix;
import org.Utils.Utils;

public class ReadNode2{
  /**
   * Each row holds two numbers summing to one; the rows of invalid reads stay null.
   */
  private double messageToMapping[][];//indexed by [read][state]: 0 = mapping error, 1 = correct mapping

  public int type;
  public int position;
  private int reference;
  private double readSkipRate, wrongInsertionRate;

  /**
   * Indexed by read; kept between 0 and 1 as a weighted mean of the decoded MAQ and
   * `messageToMapping[d][0]`.
   */
  private double mappingErrorRates[];//prob of mapping error
  private double readPotential[][];//indexed by [g][r] the log prob of alleles giving the read
  private double baseErrorRates[][];
  
  private ExtendedPileup pileup;

  public ReadNode2(ExtendedPileup pileupData, int position, int reference, double readSkipRate, double wrongInsertionRate, int averageDepth){

    this.pileup = pileupData;
    this.readSkipRate = readSkipRate;
    this.wrongInsertionRate = wrongInsertionRate;

    this.reference = reference;
    this.position = position;

    readPotential = new double[pileupData.numAlleleTypes()][pileupData.depth()];

    int depth = pileupData.depth();
    mappingErrorRates = new double[depth];
    baseErrorRates = new double[depth][];
    messageToMapping = new double[depth][];

    // Only valid reads get rows here, so later loops must check `validity(d)` before touching
    // them.
    for (int d = 0; d < depth; d ++)
      if (pileupData.validity(d)){
        baseErrorRates[d] = new double[pileupData.readLength(d)];
        messageToMapping[d] = new double[2];
        messageToMapping[d][0] = messageToMapping[d][1] = .5;
      }

    for(int d = 0; d < depth; d ++)
      if (pileup.validity(d)){
        int readLength = pileup.readLength(d);
        double rate = .005;
        for (int i = 0; i < readLength; i ++){
          // Scaled rates at or below 0.005 are pulled toward 0.005, e.g. a decoded 0.004 scales to
          // 0.003, then becomes 0.75*0.003 + 0.25*0.005 = 0.0035.
          baseErrorRates[d][i] = .75*Utils.decodePhred(pileup.baseQualityPhredScores()[d][i]);
          if(baseErrorRates[d][i] <= rate)
            baseErrorRates[d][i] = (.75*baseErrorRates[d][i] + (1.0 -.75)*rate);
        }
      }


    // This needs the even messages set just above, and `updateReadPotential` needs
    // `baseErrorRates` filled first.
    updateAlleleErrorRates(messageToMapping, pileup);

    updateReadPotential();
  }


  public void reset(){
    int depth = pileup.depth();
    for (int d = 0; d < depth; d ++){
      if (pileup.validity(d))
        messageToMapping[d][0] = messageToMapping[d][1] = .5;
    }
    updateAlleleErrorRates(messageToMapping, pileup);
  }


  public void update(){
    updateAlleleErrorRates(messageToMapping, pileup);
  }

  private void updateAlleleErrorRates(double[][] messageToMapping, ExtendedPileup pileupData){
    int numAlleleTypes = pileupData.numAlleleTypes();

    for (int i = 0; i < numAlleleTypes; i ++){
      int[] pointers = pileupData.allelePointers(i);
      if (pointers == null) continue;

      double pValue = pileupData.getPValue(i);

      for (int j : pointers){
        if (!pileupData.validity(j))continue;

        // Alpha is the weight of the mapping quality against the message: 5 by default, 1 for
        // allele indices of 4 or more, 2 when the p-value is below 1e-5, and 50 for confident
        // alleles of index below 4 with MAQ above 30.
        double alpha = 5.0;
        if (i >= 4) alpha = 1.0;
        if (pValue < 1e-5) alpha = 2.0;
        
        int MAQ = pileupData.MAQ(j);
        
        if(MAQ > 30 && i < 4)
          if(i == reference){
            if (pileupData.baseQualityPhredScores(j)[0] >= 30) alpha = 50.0;
          }else{            
            if (! pileupData.betweenHomopolymers()){
              if (pileupData.baseQualityPhredScores(j)[0] > 30) alpha = 50.0;
            }
          }

        // With alpha 5, a decoded MAQ of 0.01 and a message of 0.5, the rate is (0.05 + 0.5)/6,
        // about 0.092.
        mappingErrorRates[j] = alpha * Utils.decodePhred(MAQ) + messageToMapping[j][0];
        mappingErrorRates[j] /= (alpha + 1.0);
      }
    }
  }

  /*
   * potential = P(R_i|G_i);
   */
  private void updateReadPotential(){
    byte[][] alleles = pileup.alleleTypes();
    boolean[] isMissing = pileup.isReadHavingAllele();

    int missingI = pileup.numAlleleTypes();

    // `missingI` becomes the first index whose flag is false, or the allele count if every flag is
    // true.
    for (int i = 0; i < pileup.numAlleleTypes(); i ++)
      if (!isMissing[i]){
        missingI = i;
        break;
      }
    for (int i = 0; i < pileup.numAlleleTypes(); i ++){
      // Rows flagged true, and rows up to `missingI`, are computed read by read; every other row
      // copies the row at `missingI`.
      if (isMissing[i] || i <= missingI){
        for (int d = 0; d < pileup.depth(); d++){
          if (pileup.validity(d)) {
            int readID = pileup.alleleID(d);
            // The read's own allele sequence is compared with candidate allele `i` base by base.
            readPotential[i][d] = read(alleles[readID], alleles[i], baseErrorRates[d]);
            if(Double.isNaN(readPotential[i][d])){
              try{
                throw new Exception("Not a number in read potential");
              } catch (Exception e){
                e.printStackTrace();
                Matrix.print(baseErrorRates[d]);System.exit(-1);
              }
            }
          }
        }
      }  else{
        for (int d = 0; d < pileup.depth(); d++){
          readPotential[i][d] = readPotential[missingI][d];          
        }
      }
    }
  }

  /**
   * P(reads | genome = g), assuming g = g1 or g2
   */
  public double readProb(int allele1, int allele2){//P(R|G)

    // Sums, over all depth entries, the log of an equal-weight mix of the two alleles' potentials;
    // the per-read log 2 supplies the one-half weights.
    double logProb = 0.0;

    for (int d = 0; d < pileup.depth(); d++){
      logProb += Functions.logSumOfExponentials(readPotential[allele1][d], readPotential[allele2][d]);
      logProb -= Math.log(2.0);
    }

    return logProb;
  }

  /**
   * log P(Read | Genome)
   */
  private double read(byte[] read, byte[] g, double[] baseErrorRates){
    // A mismatch spreads the base error evenly over three other bases, hence the log 3. Equal
    // lengths pay neither the skip nor the insertion penalty.
    if (g.length == read.length){
      double value = 0.0;

      for (int i = 0; i < g.length; i ++)
        if (read[i] == g[i]){
          value += Math.log(1.0 - baseErrorRates[i]);
        }else{
          value += Math.log(baseErrorRates[i]) - Math.log(3.0);
        }
      return value
      + Math.log(1.0 - readSkipRate)
      + Math.log(1.0 - wrongInsertionRate);

    }else if (read.length > g.length){
      double value = 0.0;

      for (int i = 0; i < g.length; i ++)
        if (read[i] == g[i]){
          value += Math.log(1.0 - baseErrorRates[i]);
        }else{
          value += Math.log(baseErrorRates[i]) - Math.log(3.0);
        }

      return value + Math.log(1.0 - readSkipRate) + Math.log(wrongInsertionRate);
    }else{
      double value = 0.0;

      for (int i = 0; i < read.length; i ++)
        if (read[i] == g[i]){
          value += Math.log(1.0 - baseErrorRates[i]);
        }else{
          value += Math.log(baseErrorRates[i]) - Math.log(3.0);
        }

      return value + Math.log(readSkipRate)  + Math.log(1.0 - wrongInsertionRate);
    }
  }

  public void setMessageToMappingError(double[][] messageToHaplotype){
    int depth = pileup.depth();
    int numAlleleTypes = pileup.numAlleleTypes();
    double inverseNumAlleleTypes = 1.0/numAlleleTypes;

    for (int d = 0; d < depth; d ++){
      if (pileup.validity(d)){
        double value0 = 0.0, value1 = 0.0;
        // `value0` models a mapping error, with every allele type equally likely; `value1` models
        // a correct mapping weighted by the haplotype message at `[d][j]`.
        for (int j = 0; j < numAlleleTypes; j ++){
          double expReadPotential = Math.exp(readPotential[j][d]);
          value0 += expReadPotential;
          value1 += messageToHaplotype[d][j] * expReadPotential;
        }
        value0 *= mappingErrorRates[d]*inverseNumAlleleTypes;
        value1 *= (1.0 - mappingErrorRates[d]);

        // Normalising makes the two entries sum to one before `update()` folds them into
        // `mappingErrorRates`.
        messageToMapping[d][0] = value0/(value0 + value1);
        messageToMapping[d][1] = value1/(value0 + value1);
      }
    }
  }

  public boolean validity(int d){
    return pileup.validity(d);
  }

  public void messageFromReadToAlleles(double[][] messageToAlleles){
    int numAlleleTypes = pileup.numAlleleTypes();
    for (int d = 0; d < pileup.depth(); d ++){
      // Invalid reads get zero log values, so after normalisation they spread evenly over all
      // alleles.
      if(!pileup.validity(d)){
        for (int i = 0; i < numAlleleTypes; i ++)
          messageToAlleles[d][i] = 0.0;
      }else{
        for (int i = 0; i < numAlleleTypes; i ++){
          messageToAlleles[d][i] = readPotential[i][d];

          if(Double.isNaN(messageToAlleles[d][i])){
            try{
              throw new Exception("NaN exception in read to haplotypes");
            } catch (Exception e){
              e.printStackTrace();
              System.err.println(readPotential[i][d]);
              System.exit(-1);
            }
          }
        }
      }

      // Turns the log potentials in row `d` into a distribution over the allele types.
      Matrix.sumExpNormalization(messageToAlleles[d], numAlleleTypes);

      // Mixes in a uniform share for mapping error: with 4 types and a rate of 0.2, each entry
      // becomes 0.8*p + 0.05.
      double backgroundProb = mappingErrorRates[d]/numAlleleTypes;
      for (int i = 0; i < numAlleleTypes; i ++){
        messageToAlleles[d][i] *= (1.0 - mappingErrorRates[d]);
        messageToAlleles[d][i] += backgroundProb;
      }
    }
  }

  public double[][] getBaseErrorRate(){
    return baseErrorRates;
  }

  public int depth(){
    return pileup.depth();
  }

  public int numAlleleTypes(){
    return pileup.numAlleleTypes();
  }

  public ExtendedPileup getPileup(){
    return pileup;
  }

  public boolean[] isReadHavingAllele(){
    return pileup.isReadHavingAllele();
  }

  /**
   * Prints to stderr each read's allele, haplotype parameter and marginals, its ids, and, when a
   * graph is given, the positions linked to the read and its mate. It then gives a summary per
   * allele type.
   */
  public void show(int[] ids, List<ExtendedPileup>[] associationGraph,
      double[] haplotypeParameter, double[][] haplotypeMarginal){
    
    int[][] counter = new int[pileup.numAlleleTypes()][2];
    double[][] values = new double[pileup.numAlleleTypes()][2];
    for (int i = 0; i < counter.length; i ++){
      counter[i][1] = counter[i][0] = 0;
      values[i][1] = values[i][0] = 0.0;
    }

    for (int d = 0; d < pileup.depth(); d ++){
      byte[] allele = Utils.BYTE_N_ARRAY;
      if (pileup.validity(d))
        
        allele = pileup.alleleTypes()[pileup.alleleID(d)];
      
      System.err.print(d + ":");
      for (int i = 0; i < allele.length; i ++){
        System.err.print("\t" + (char) allele[i]);
        if (pileup.validity(d)) {}
      }

      System.err.print("\t" + haplotypeParameter[d] + "\t" + haplotypeMarginal[d][0] + "\t" + haplotypeMarginal[d][1]);

      if (ids == null)
        System.err.println("\t" + pileup.readID(d) + "\t" + pileup.matePairID(d));
      else{
        System.err.print("\t" + pileup.readID(d) + "\t" + pileup.matePairID(d) + "\t" + ids[pileup.readID(d)]);
        System.err.println("\t" + (pileup.matePairID(d) == -1? "NA" : ids[pileup.matePairID(d)]));
      }

      if (associationGraph != null){
        int ri = pileup.readID(d);
        System.err.print(ri + ":");
        for (ExtendedPileup pileup : associationGraph[ri]) System.err.print(" " + pileup.position());
        System.err.println();

        int mi = pileup.matePairID(d);
        if(mi >= 0){
          System.err.print(mi + ":");
          for (ExtendedPileup pileup : associationGraph[mi]) System.err.print(" " + pileup.position());
          System.err.println();
        }
      }

      // Reads are binned by whether their haplotype parameter is above 0.5, and the parameters in
      // each bin are summed for the averages printed below.
      counter[pileup.alleleID(d)][1] += haplotypeParameter[d] > 0.5? 1 : 0;
      counter[pileup.alleleID(d)][0] +=  haplotypeParameter[d] <= 0.5? 1 : 0;
      values[pileup.alleleID(d)][1] += haplotypeParameter[d] > 0.5? haplotypeParameter[d] : 0.0;
      values[pileup.alleleID(d)][0] +=  haplotypeParameter[d] <= 0.5? haplotypeParameter[d] : 0.0;
    }
    for (int i = 0; i < counter.length; i ++){
      if (pileup.alleleCount(i) > 0){
        System.err.print(i + "\t");
        for (byte c : pileup.alleleTypes()[i]) System.err.print((char) c);
        System.err.println("\t" + (counter[i][1] > 0? (values[i][1]/counter[i][1]) : 0.0) + "\t" + (counter[i][0] > 0? (values[i][0]/counter[i][0]) : 0.0)+ "\t" + counter[i][1] + " / " + pileup.alleleCount(i));
      }
    }
  }
}
