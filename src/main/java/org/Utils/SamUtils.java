/*
 * Filters SAM records and measures CIGAR spans for the pileup cache, with fixed flags choosing
 * which filters skip applies.
 */
package org.Utils;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;

public class SamUtils {
    public static final boolean IGNORE_PCR_OR_OPTIMAL_DUPLICATES = true;
    public static final boolean IGNORE_MAQ_ZERO_READ = false;
    public static final boolean IGNORE_DOUBLE_CLIPPING_READ = true;
    public static final boolean IGNORE_TRANSLOCATED_READ = true;
    public static final boolean RESAMPLE_READS = false;
    
    /**
     * Returns true to drop a record that is a duplicate, has an empty CIGAR, has two or more clip
     * operations, or maps to a different reference than its mate; checks run in that order and the
     * first hit wins.
     */
    public static boolean skip(SAMRecord samRecord) {
        if (SamUtils.IGNORE_PCR_OR_OPTIMAL_DUPLICATES) {
            if (samRecord.getDuplicateReadFlag()) {
                return true; // not used
            }
        }

        Cigar cigar = samRecord.getCigar();
        if (cigar.isEmpty()) {
            return true;
        }
        
        if (SamUtils.IGNORE_DOUBLE_CLIPPING_READ) {
            int clipCount = 0;
            for (CigarElement cigarElement : cigar.getCigarElements()) {
                CigarOperator cigarOperator = cigarElement.getOperator();
                if (cigarOperator == CigarOperator.HARD_CLIP || cigarOperator == CigarOperator.SOFT_CLIP) {
                    clipCount++;
                }
            }
            // Soft and hard clips count alike, so 5S90M5S and 3H2S95M are dropped while 5S95M is
            // kept.
            if (clipCount >= 2) {
                return true;
            }
        }
        
        if (SamUtils.IGNORE_TRANSLOCATED_READ) {
            if (samRecord.getReferenceName().compareTo(samRecord.getMateReferenceName()) != 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Length on the reference: sum of match, deletion and skipped-region operations.
     */
    public static int getLength(Cigar cigar) {
        // Example: 10M2I5D20N3M spans 38 reference positions, since I, S, H and P add nothing.
        int result = 0;
        for (CigarElement cigarElement : cigar.getCigarElements()) {
            CigarOperator cigarOperator = cigarElement.getOperator();
            if (cigarOperator == CigarOperator.MATCH_OR_MISMATCH) {
                result += cigarElement.getLength();
            } else if (cigarOperator == CigarOperator.DELETION) {
                result += cigarElement.getLength();
            } else if (cigarOperator == CigarOperator.SKIPPED_REGION) {
                result += cigarElement.getLength();
            }
        }
        return result;
    }
    
    /**
     * Length in the cache: reference length plus insertion and padding operations.
     */
    public static int getLengthForCache(Cigar cigar) {
        // For 10M2I5D20N3M this gives 40, the 38 reference positions plus 2 inserted columns;
        // Pileupper adds one more for its placeholder column.
        int result = 0;
        for (CigarElement cigarElement : cigar.getCigarElements()) {
            CigarOperator cigarOperator = cigarElement.getOperator();
            if (cigarOperator == CigarOperator.MATCH_OR_MISMATCH) {
                result += cigarElement.getLength();
            } else if (cigarOperator == CigarOperator.DELETION) {
                result += cigarElement.getLength();
            } else if (cigarOperator == CigarOperator.SKIPPED_REGION) {
                result += cigarElement.getLength();
            } else if (cigarOperator == CigarOperator.INSERTION) {
                result += cigarElement.getLength();
            } else if (cigarOperator == CigarOperator.PADDING) {
                result += cigarElement.getLength();
            }
        }
        return result;
    }
}
