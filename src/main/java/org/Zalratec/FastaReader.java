/*
 * Reads bases from an indexed FASTA file through Picard's IndexedFastaSequenceFile and upper-cases
 * each base with Utils.toUpper. Each call opens the file anew. A missing file prints an error and
 * ends the process, so callers never receive the null or 0 that follows the catch blocks.
 */
package org.Zalratec;

import java.io.File;
import java.io.FileNotFoundException;

import net.sf.picard.reference.IndexedFastaSequenceFile;
import net.sf.picard.reference.ReferenceSequence;

import org.Utils.Utils;

public class FastaReader 
{
	/** read sequence of the reference file with "contig" as the name. */ 
	public static byte[] readReference(String file, String contig) 
	{
		try 
		{
			File fasta = new File(file);
			IndexedFastaSequenceFile myFastaReader = new
					IndexedFastaSequenceFile(fasta);
			ReferenceSequence referenceSeq = myFastaReader.getSequence(contig);
			byte[] byteRead = referenceSeq.getBases();
			for (int i = 0; i < byteRead.length; i++) 
			{
				byteRead[i] = Utils.toUpper(byteRead[i]);
			}
			return byteRead;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			System.exit(-1);
		}
		return null;
	}
	
	/** read sequence between begin and end((end - begin) bases) of the 
	 * reference file with "contig" as the name. */ 
	public static byte[] readReference(String file, String contig, int begin, int end) 
	{
		try 
		{
			File fasta = new File(file);
			IndexedFastaSequenceFile myFastaReader = new
					IndexedFastaSequenceFile(fasta);
			// Picard's subsequence bounds are 1-based and inclusive, so end - 1 makes end
			// exclusive; begin = 100 and end = 105 return bases 100 to 104.
			ReferenceSequence referenceSeq = myFastaReader.getSubsequenceAt(contig, begin, end - 1);
			byte[] charRead = referenceSeq.getBases();
			for (int i = 0; i < charRead.length; i++) 
			{
				charRead[i] = Utils.toUpper(charRead[i]);
			}
			return charRead;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			System.exit(-1);
		}
		return null;
	}
	
	/** read bases in the given positions of the reference file with "contig" as the name. */ 
	public static byte[] readReference(String file, String contig, int[] positions) 
	{
		try 
		{
			File fasta = new File(file);
			IndexedFastaSequenceFile myFastaReader = new
					IndexedFastaSequenceFile(fasta);
			// Loads the whole contig even when only a few positions are wanted.
			ReferenceSequence referenceSeq = myFastaReader.getSequence(contig);
			byte[] byteRead = referenceSeq.getBases();
			byte[] charRead = new byte[positions.length];
			for (int i = 0; i < positions.length; i++) 
			{
				// Positions are 1-based, hence the - 1; position 1 reads the first base.
				charRead[i] = Utils.toUpper(byteRead[positions[i] - 1]);
			}
			return charRead;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			System.exit(-1);
		}
		return null;
	}
	
	public static int referenceLength(String file, String contig)
	{
		try
		{
			File fasta = new File(file);
			IndexedFastaSequenceFile myFastaReader = new
					IndexedFastaSequenceFile(fasta);
			// The length comes from the sequence dictionary, not from the FASTA bases.
			return myFastaReader.getSequenceDictionary().getSequence(contig)
					.getSequenceLength();
		}
		catch (NullPointerException e)
		{
			// A missing dictionary or an unknown contig surfaces here as a NullPointerException;
			// for file "ref.fa" the message names "ref.fa.dict".
			File dictFile = new File(file + ".dict");
			if (!dictFile.exists())
				System.err.println("Error: cannot find dict file: " + file + ".dict");
			else 
				System.err.println("Error: invalid dict file: " + file + ".dict");
			System.exit(-1);
		}
		catch (FileNotFoundException e)
		{
			System.err.println(e.getMessage());
			System.exit(-1);
		}
		return 0;
	}
}
