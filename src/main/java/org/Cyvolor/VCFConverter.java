/*
 * Rewrites a single-sample VCF so that runs of per-base records carrying the deletion allele
 * become one deletion record with explicit reference bases. Header lines are copied up to and
 * including the #CHROM line. Then convert walks the records once and keeps the state of the
 * current run: its first record, its length, its genotype pattern, its block and the records
 * waiting behind it. printDeletion writes a finished run. getRecordString rewrites a record with
 * the deletion allele removed so that its other alleles are kept.
 */
package org.Cyvolor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.Zalratec.FastaReader;
import org.VCFUtils.VCFIO;
import org.VCFUtils.VCFRecord;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class VCFConverter {
	public VCFConverter() {}
	
	/**
	 * The three positional command-line arguments are all required; args4j fills these fields when
	 * execute parses the arguments.
	 */
	@Argument(index = 0, metaVar = "<Input VCF file>", required = true, usage = "Input VCF file*")
	private String inputVCF;
	@Argument(index = 1, metaVar = "<Output VCF file>", required = true, usage = "Output VCF file*")
	private String outputVCF;
	@Argument(index = 2, metaVar = "<Reference file>", required = true, usage = "Reference file*")
	private String referenceFile;
	
	/**
	 * A parse error or an I/O failure is printed to standard error and ends the run without
	 * rethrowing.
	 */
	public void execute(String[] args) {
		CmdLineParser parser = new CmdLineParser(this);
		
		try {
			parser.parseArgument(args);
		} catch(CmdLineException e) {
			System.err.println(e.getMessage());
			return;
		}
		
		try {
			convert(inputVCF, outputVCF, referenceFile);
		} catch(IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	private void convert(String inputVCF, String outputVCF, String referenceFile) throws IOException {
		BufferedReader bufferedReader = null;
		BufferedWriter bufferedWriter = null;
		
		try {
			bufferedReader = new BufferedReader(new FileReader(inputVCF));
			bufferedWriter = new BufferedWriter(new FileWriter(outputVCF));
			
			String line;
			
			while((line = bufferedReader.readLine()) != null) {
				bufferedWriter.write(line);
				bufferedWriter.newLine();
				
				// The #CHROM line is copied before the loop stops. If no such line exists, the
				// whole file is copied as header and the record loop reads nothing.
				if(line.matches("^#CHROM.*")) {
					break;
				}
			}
			
			VCFRecord deletionStartingRecord = null;
			List<String> recordStack = new ArrayList<>();
			
			// Bit mask of which haplotypes carry the deletion: 1 for the first GT allele, 2 for
			// the second, 3 for both, 0 for none.
			int previousDeletionStatus = 0;
			int deletionSize = 0;
			int previousPosition = -1;
			int previousBlockID = -1;
			// Starting at -1 makes the first record load its chromosome's reference.
			int chromosomeNumber = -1;
			byte[] reference = null;
			
			while((line = bufferedReader.readLine()) != null) {
				VCFRecord record = new VCFRecord(line);
				
				if(chromosomeNumber != record.chromosomeNumber()) {
					// A run never crosses chromosomes, so any pending run is written with the old
					// reference before the next one is loaded.
					if(previousDeletionStatus != 0) {
						printDeletion(deletionStartingRecord, deletionSize, previousDeletionStatus, 
								recordStack, reference, bufferedWriter);
						
						recordStack.clear();
						
						deletionStartingRecord = null;
						deletionSize = 0;
						previousDeletionStatus = 0;
						previousBlockID = -1;
						previousPosition = -1;
					}
					
					reference = FastaReader.readReference(referenceFile, record.chromosomeAsString());
					chromosomeNumber = record.chromosomeNumber();
				}
				
				String[] alternativeAlleles = record.alternativeAlleles();
				int deletionAlleleID = -1;
				
				for(int i = 0; i < alternativeAlleles.length; i++) {
					if(alternativeAlleles[i].compareTo(VCFIO.DELETION) == 0) {
						// Allele IDs in GT are 1-based, with 0 for the reference, hence i + 1.
						deletionAlleleID = i + 1;
						break;
					}
				}
				
				if(deletionAlleleID == -1) { // have not found deletion
					if(previousDeletionStatus != 0) {
						printDeletion(deletionStartingRecord, deletionSize, previousDeletionStatus,
								recordStack, reference, bufferedWriter);
						
						recordStack.clear();
						
						previousDeletionStatus = 0;
						previousBlockID = -1;
					}
					
					bufferedWriter.write(line);
					bufferedWriter.newLine();
				}
				else {
					int gtID = record.getFormatTypeNumber("GT");
					int blID = record.getFormatTypeNumber("BL");
					
					String genotype = record.getSampleData(0, gtID);
					// The character class splits on either '/' or '|', so phased and unphased
					// genotypes both parse.
					String[] alleleNumbers = genotype.split("[/|\\|]");
					
					int allele1 = Integer.parseInt(alleleNumbers[0]);
					int allele2 = Integer.parseInt(alleleNumbers[1]);
					
					int currentDeletionStatus = 0;
					
					if(allele1 == deletionAlleleID) {
						currentDeletionStatus++;
					}
					
					if(allele2 == deletionAlleleID) {
						currentDeletionStatus += 2;
					}
					
					int blockID = Integer.parseInt(record.getSampleData(0, blID));
					
					String recordString = null;
					
					// With only the deletion allele present, nothing else is left to keep, so
					// recordString stays null and the record survives only inside the merged
					// deletion.
					if(alternativeAlleles.length >= 2) {
						recordString = getRecordString(record, deletionAlleleID);
					}
					
					if(previousDeletionStatus == 0) { // we had not found deletion previously
						if(recordString != null) {
							bufferedWriter.write(recordString);
							bufferedWriter.newLine();
						}
						
						if(currentDeletionStatus == 0) {
							deletionStartingRecord = null;
							deletionSize = 0;
						}
						else { // we found deletion in the current record
							deletionStartingRecord = record;
							deletionSize = 1;
						}
					}
					else { // we found deletion previously
						boolean connected = false;
						
						// A run grows only while positions step by exactly one and the genotype
						// mask and BL block stay the same. For example, records at 100, 101 and
						// 102 with mask 2 in block 5 give deletionSize 3.
						if(record.position() == previousPosition + 1 && currentDeletionStatus == previousDeletionStatus 
								&& blockID == previousBlockID) {
							connected = true;
						}
						
						if(connected) { // the current record is connected with the previous one (forms a deletion window)
							deletionSize++;
							
							if(recordString != null) {
								// Kept records in a run are held back so they are written after
								// the merged deletion line.
								recordStack.add(recordString);
							}
						}
						else { // the current record is not connected with the previous one
							printDeletion(deletionStartingRecord, deletionSize, previousDeletionStatus, 
									recordStack, reference, bufferedWriter);
							
							recordStack.clear();
							
							if(recordString != null) {
								bufferedWriter.write(recordString);
								bufferedWriter.newLine();
							}
							
							if(currentDeletionStatus == 0) {
								deletionStartingRecord = null;
								deletionSize = 0;
							}
							else { // we found deletion in the current record
								deletionStartingRecord = record;
								deletionSize = 1;
							}
						}
					}
					
					previousDeletionStatus = currentDeletionStatus;
					previousBlockID = blockID;
				}
				
				// This is updated for records without the deletion too, so adjacency is always
				// measured against the record just read.
				previousPosition = record.position();
			}
			
			// Writes a run that is still open at end of file.
			if(previousDeletionStatus != 0) {
				printDeletion(deletionStartingRecord, deletionSize, previousDeletionStatus, recordStack, reference, bufferedWriter);
			}
		}
		finally {
			// The nested finally closes the writer even if closing the reader throws.
			try {
				if(bufferedReader != null) {
					bufferedReader.close();
				}
			}
			finally {
				if(bufferedWriter != null) {
					bufferedWriter.close();
				}
			}
		}
	}
	
	/**
	 * Scratch buffer shared by getRecordString and printDeletion; each use clears it first and
	 * takes toString before the next use.
	 */
	private StringBuffer stringBuffer = new StringBuffer();
	
	/**
	 * Returns the record as text without the deletion allele, or null when that would leave a 0/0
	 * genotype. For example, with three ALT alleles and the deletion second (ID 2), GT 1/3 becomes
	 * 1/2 and GT 2/2 becomes 0/0, which gives null.
	 */
	private String getRecordString(VCFRecord record, int deletionAlleleID) {
		int gtID = record.getFormatTypeNumber("GT");
		String[] sample = record.getSample(0).split(":");
		String[] alleleNumbers = sample[gtID].split("[/|\\|]");
		
		int allele0 = Integer.parseInt(alleleNumbers[0]);
		int allele1 = Integer.parseInt(alleleNumbers[1]);
		
		if(allele0 == deletionAlleleID) {
			allele0 = 0;
		}
		
		if(allele1 == deletionAlleleID) {
			allele1 = 0;
		}
		
		// the alleles after the deletion allele move up by one
		if(allele0 > deletionAlleleID) {
			allele0--;
		}
		
		if(allele1 > deletionAlleleID) {
			allele1--;
		}
		
		if(allele0 == 0 && allele1 == 0) {
			return null;
		}
		
		stringBuffer.setLength(0);
		stringBuffer.append(record.chromosomeAsString());
		stringBuffer.append("\t");
		stringBuffer.append(record.position());
		stringBuffer.append("\t");
		stringBuffer.append(record.getID());
		stringBuffer.append("\t");
		stringBuffer.append(record.reference());
		stringBuffer.append("\t");
		
		String[] alternativeAlleles = record.alternativeAlleles();
		int j = 0;
		
		for(int i = 0; i < alternativeAlleles.length; i++) {
			// deletionAlleleID is 1-based, the alternative allele array is 0-based
			if(i != deletionAlleleID - 1) {
				if(j > 0) {
					stringBuffer.append(",");
				}
				
				stringBuffer.append(alternativeAlleles[i]);
				
				j++;
			}
		}
		
		stringBuffer.append("\t");
		stringBuffer.append(record.getQual());
		stringBuffer.append("\t");
		stringBuffer.append(record.getFilter());
		stringBuffer.append("\t");
		stringBuffer.append(record.getInfo());
		stringBuffer.append("\t");
		stringBuffer.append(record.getFormat());
		stringBuffer.append("\t");
		
		// The separator is kept as the input's: '/' if present, otherwise '|'.
		sample[gtID] = sample[gtID].contains("/") ? allele0 + "/" + allele1 : allele0 + "|" + allele1;
		
		for(int i = 0; i < sample.length; i++) { // form the sample string
			stringBuffer.append(sample[i]);
			
			if(i < sample.length - 1) {
				stringBuffer.append(":");
			}
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * Writes one record that anchors the run on the base before its first position. For a start at
	 * 100 and size 3, position is 99. REF is the byte at index 98 followed by indices 99 to 101,
	 * and ALT is the byte at index 98 alone. If the array stores position 1 at index 0, these are
	 * bases 99 to 102 and base 99.
	 */
	private void printDeletion(VCFRecord deletionStartingRecord, int deletionSize, int deletionStatus, List<String> recordStack, byte[] reference, BufferedWriter bufferedWriter) throws IOException {
		int position = deletionStartingRecord.position() - 1;
		
		bufferedWriter.write(deletionStartingRecord.chromosomeAsString() + "\t");
		bufferedWriter.write(position + "\t");
		bufferedWriter.write(deletionStartingRecord.getID() + "\t");

		stringBuffer.setLength(0);
		stringBuffer.append((char)reference[position - 1]);
		
		for(int i = 0, j = position; i < deletionSize; i++, j++) {
			stringBuffer.append((char)reference[j]);
		}
		
		bufferedWriter.write(stringBuffer.toString() + "\t");
		bufferedWriter.write((char)reference[position - 1] + "\t");
		bufferedWriter.write(deletionStartingRecord.getQual() + "\t");
		bufferedWriter.write(deletionStartingRecord.getFilter() + "\t");
		bufferedWriter.write(deletionStartingRecord.getInfo() + "\t");
		bufferedWriter.write(deletionStartingRecord.getFormat() + "\t");
		
		int gtID = deletionStartingRecord.getFormatTypeNumber("GT");
		
		// The mask becomes the new genotype with the deletion as allele 1: mask 1 gives 1/0, 2
		// gives 0/1, 3 gives 1/1.
		int allele0 = deletionStatus == 1 || deletionStatus == 3 ? 1 : 0;
		int allele1 = deletionStatus == 2 || deletionStatus == 3 ? 1 : 0;

		// All sample fields other than GT are copied from the run's first record.
		String[] sample = deletionStartingRecord.getSample(0).split(":");
		
		sample[gtID] = sample[gtID].contains("/") ? allele0 + "/" + allele1 : allele0 + "|" + allele1;
		
		for(int i = 0; i < sample.length; i++) { // print the sample string
			bufferedWriter.write(sample[i]);
			
			if(i < sample.length - 1) {
				bufferedWriter.write(":");
			}
		}

		bufferedWriter.newLine();
		
		// Kept records from the run follow the deletion line in the order they were read.
		for(String recordString : recordStack) {
			bufferedWriter.write(recordString);
			bufferedWriter.newLine();
		}
	}
}
