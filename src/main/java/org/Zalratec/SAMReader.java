/*
 * Loads aligned reads for one chromosome range from an indexed SAM/BAM file into ShortRead
 * objects, and thins them at random where coverage is above a depth limit. Each down-sampling rate
 * comes from a first pass over the same query that compares the amount of read data with a budget.
 * A rate of 1.1 keeps every read, because nextDouble never reaches 1. The call-window loader gives
 * the upstream margin, each 500-base division and the downstream margin their own rates and seeded
 * Random streams. In paired-end mode, reads are sorted by name, and two reads sharing a name with
 * facing strands are linked by ID.
 */
package org.Zalratec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.Selvador.ReadData;
import org.Selvador.ShortRead;
import org.Utils.Pileupper;
import org.Utils.SamUtils;

public class SAMReader {

	/**
	 * Width in bases of each call-window division that read2 rates separately.
	 */
	public static final int DIVISION_SIZE = 500;

	/**
	 * Collects the sample of every read group in header order; duplicates are kept.
	 */
	public static String[] getSampleNames(String samfile) {

		SAMFileReader inputSam = new SAMFileReader(new File(samfile));
		List<String> samples = new ArrayList<String>();
		for(SAMReadGroupRecord readGroup : inputSam.getFileHeader().getReadGroups())
			samples.add(readGroup.getSample());
		inputSam.close();
		return samples.toArray(new String[0]);
		
	}
	
	/**
	 * Sums read lengths over the query and compares the sum with depthLimit times the width.
	 * Example: begin 1000, end 1100, limit 50 gives a budget of 5000; a total of 20000 gives rate
	 * 0.25. An infinite limit skips the scan and returns 1.1.
	 */
	public static double getDownSampleRate(String chromosome, int begin, int end, SAMFileReader samFileReader, double depthLimit, boolean contained) {
		double rate = 1.1;
		if(!Double.isInfinite(depthLimit)) {
			int totalLength = 0;
			SAMRecordIterator iterator = samFileReader.query(chromosome, begin, end, contained);
			while(iterator.hasNext()) {
				totalLength += iterator.next().getReadLength();
			}
			if(totalLength > depthLimit * (end - begin))
				rate = depthLimit * (end - begin) / totalLength;
			iterator.close();
		}
		return rate;
	}

	/**
	 * The division count is the ceiling of width over divisionSize: a width of 1200 with size 500
	 * gives 3. The last division is only 200 wide but is still judged against a full 500-base
	 * budget. Reads are bucketed by start position, which relies on the query returning them in
	 * start order.
	 */
	public static double[] getDownSampleRates(String chromosome, int begin, int end, SAMFileReader samFileReader, double depthLimit, int divisionSize) {
		int interRangeSize = end - begin;
		int numDivisions = 0;
		if (interRangeSize > 0) {
			numDivisions = interRangeSize/divisionSize;
			numDivisions += interRangeSize%divisionSize == 0 ? 0 : 1;
			double[] rates = new double[numDivisions];
			for (int j = 0; j < numDivisions; j ++) {
				rates[j] = 1.1;
			}
			if(!Double.isInfinite(depthLimit)) {
				SAMRecordIterator iterator = samFileReader.query(chromosome, begin, end, false);
				int totalLength = 0;
				int previousRange = 0;
				SAMRecord record; int i;
				while(iterator.hasNext()) {
					record = iterator.next();
					if (record.getAlignmentStart() < begin || record.getAlignmentStart() >= end) continue; // a read starting at end is the next range's
					i = (record.getAlignmentStart()-begin)/divisionSize;
					// A change of bucket closes the previous one; buckets that no read starts in
					// keep 1.1.
					if (i == previousRange) {
						totalLength += record.getReadLength();
					} else {
						if(totalLength > depthLimit * divisionSize) 
							rates[previousRange] = depthLimit * divisionSize / totalLength;
						previousRange = i;
						totalLength = record.getReadLength();
					}
				}
				// Closes the final bucket, which the loop never flushes.
				if(totalLength > depthLimit * divisionSize) 
					rates[previousRange] = depthLimit * divisionSize / totalLength;
				iterator.close();
			}
			return rates;
		} else {
			return new double[0];
		}
	}
	
	/**
	 * Appends to an existing list. Ids continue from the list size, and b, the begin() of the last
	 * read already present, skips records whose alignment start is not after it.
	 */
	public static void read(String chromosome, int begin, int end, String samfile, double depthLimit, List<ShortRead> readList, boolean contained) {
		SAMFileReader inputSam = new SAMFileReader(new File(samfile));
		inputSam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		// Without an index the reader is closed and the JVM exits with -1.
		if (!inputSam.hasIndex()) {
			try {
				throw new Exception("Index file is not found for " + samfile);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				inputSam.close();
				System.exit(-1);
			}
		}
		double rate = getDownSampleRate(chromosome, begin, end, inputSam, depthLimit, false);
		SAMRecordIterator siterator = inputSam.query(chromosome, begin, end-1, contained);
		SAMRecord record; 
		int count = 0, readStart, length, readEnd; boolean isLoading = false;
		try{
			int id = readList.size(), b = id == 0 ? 0 : readList.get(id-1).begin();
			// A fixed seed makes the sampling repeat exactly for the same input.
			Random rand = new Random(100);
			while (siterator.hasNext()) {
				record = siterator.next();
				if(b >= record.getAlignmentStart()) continue;
				// The random draw comes before the skip test, so every record past b consumes one
				// number.
				if(rate < rand.nextDouble() || SamUtils.skip(record)) continue;
				// Converts the 1-based alignment start to 0-based; readEnd adds the CIGAR-derived
				// length plus one.
				readStart = record.getAlignmentStart()-1;
				length = SamUtils.getLength(record.getCigar())+1;
				readEnd = readStart+length;
				// Raises the shared static Pileupper.READ_LENGTH_LIMIT to the longest read seen;
				// every loader here writes it.
				if (SamUtils.getLengthForCache(record.getCigar())+1 > Pileupper.READ_LENGTH_LIMIT) Pileupper.READ_LENGTH_LIMIT = SamUtils.getLengthForCache(record.getCigar())+1;
				// Reads ending at or before begin are dropped only until the first read is kept;
				// after that, end is no longer checked.
				if (readEnd <= begin && !isLoading) continue;
				isLoading = true;
				// Because the query is in start order, the first read starting at or past end
				// stops loading.
				if (readStart >= end) break;
				readList.add(new ShortRead(id, record));
				count++; id++;
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		inputSam.close();
	}

	public static ReadData read2(String chromosome, int rangeStart, int rangeEnd, int callStart, int callEnd, String samfile, double depthLimit, int margin) {
		SAMFileReader samFileReader = new SAMFileReader(new File(samfile));
		samFileReader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		if (!samFileReader.hasIndex()) {
			try {
				throw new Exception("Index file is not found for " + samfile);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				samFileReader.close();
				System.exit(-1);
			}
		}

		// Three regions: [rangeStart, callStart+margin), divisions of [callStart+margin,
		// callEnd-margin), and [callEnd-margin, rangeEnd). If the inner span is empty or negative,
		// rates is empty.
		double rate1 = getDownSampleRate(chromosome, rangeStart, callStart + margin, samFileReader, depthLimit, false);
		double[] rates = getDownSampleRates(chromosome, callStart + margin, callEnd - margin, samFileReader, depthLimit, DIVISION_SIZE);
		double rate3 = getDownSampleRate(chromosome, callEnd - margin, rangeEnd, samFileReader, depthLimit, false);

		System.gc();

		SAMRecordIterator siterator = samFileReader.query(chromosome, rangeStart, rangeEnd-1, false);

		int readStart, length, readEnd; boolean isLoading = false;
		List<ShortRead> readList = new ArrayList<ShortRead>();
		try{
			// Each region has its own Random with the same seed, so the number of reads in one
			// region does not shift the draws in another; rand2 serves the divisions.
			Random rand1 = new Random(100), rand2 = new Random(100), rand3 = new Random(100);
			int id = 0;
			while (siterator.hasNext()) {
				SAMRecord record = siterator.next();
				if(SamUtils.skip(record)) continue;
				double rate = 1.1; Random rand = rand2;
				// Routing order: a start before the inner window goes upstream; an alignment end
				// reaching callEnd-margin goes downstream even when the read starts inside.
				// Otherwise the start picks a division, e.g. inner start 1000 and read start 1730
				// give (730)/500 = 1, so rates[1].
				if(callStart + margin > record.getAlignmentStart()) {
					rate = rate1;
					rand = rand1;
				} else if(callEnd - margin <= record.getAlignmentEnd()) {
					rate = rate3;
					rand = rand3;
				} else if(callEnd - margin <= record.getAlignmentStart()) {
					rate = rate3;
					rand = rand3;
				} else {
					int i = (record.getAlignmentStart() - (callStart + margin))/DIVISION_SIZE;
					rate = rates[i];
				}
				// Reads filtered by SamUtils.skip never draw a number here, unlike in the
				// overloads that sample first.
				if(rate < rand.nextDouble()) continue;
				readStart = record.getAlignmentStart()-1;
				length = SamUtils.getLength(record.getCigar())+1;
				readEnd = readStart+length;
				if (SamUtils.getLengthForCache(record.getCigar())+1 > Pileupper.READ_LENGTH_LIMIT) Pileupper.READ_LENGTH_LIMIT = SamUtils.getLengthForCache(record.getCigar())+1;
				if (readEnd <= rangeStart && !isLoading) continue;
				isLoading = true;
				if (readStart >= rangeEnd) break;
				readList.add(new ShortRead(id, record));
				id++;
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		samFileReader.close();
		ReadData readData = new ReadData();
		readData.upstreamMarginRate = rate1;
		readData.rates = rates;
		readData.downstreamMarginRate = rate3;
		readData.readList = readList;
		return readData;
	}
	
	/**
	 * The reads array is taken before sorting, so it stays in load order with index equal to id.
	 */
	public static ReadData read(String chromosome, int rangeStart, int rangeEnd, int callStart, int callEnd, String samfile, boolean pairedEndMode, double depthLimit, int margin) {
		ReadData readData = read2(chromosome, rangeStart, rangeEnd, callStart, callEnd, samfile, depthLimit, margin);
		readData.reads = readData.readList.toArray(new ShortRead[0]);
		if (pairedEndMode) {
			// Sorting reorders only the list. The array holds the same objects, so pair IDs set
			// here are visible through it.
			Collections.sort(readData.readList, new Comparator<ShortRead>(){
				public int compare(ShortRead o1, ShortRead o2) {
					return o1.readName().compareTo(o2.readName());
				}
			});
			ShortRead previousRead = null;
			for (ShortRead read : readData.readList) {
				// The first read of a name is held. A second read with that name is linked only if
				// the read with the lower begin is forward and the other is reverse. Either way,
				// previousRead is then reset, so a third read of that name starts a new candidate.
				if (previousRead == null || previousRead.readName().compareTo(read.readName()) != 0) {
					previousRead = read;
				} else {
					if (previousRead.begin() < read.begin()) {
						if (!previousRead.isNegativeStrand()&&read.isNegativeStrand()) { // reads ++--
							previousRead.setPairedEndReadID(read.getID());
							read.setPairedEndReadID(previousRead.getID());
						}
					} else {
						if (previousRead.isNegativeStrand()&&!read.isNegativeStrand()) { // reads --++
							previousRead.setPairedEndReadID(read.getID());
							read.setPairedEndReadID(previousRead.getID());
						}
					}
					previousRead = null;
				}
			}
		}
		// Only the reads array stays in the result; the list is released.
		readData.readList.clear(); readData.readList = null;
		return readData;
	}

	private static boolean compareReadName(final String read1, final String read2) {
		if (read1.length() != read2.length()) return false;
		for (int i = 0, length = read1.length()-1; i < length; i++) {
			if (read1.charAt(i) != read2.charAt(i)) return false;
		}
		return true;
	}

	/**
	 * Older loader whose budget counts reads, not bases: averageDepthLimit times width times 0.01.
	 * Example: width 10000 and limit 100 allow 10000 reads; 40000 reads gives rate 0.25.
	 */
	public static ShortRead[] read(String chromosome, int begin, int end, String samfile, boolean pairedEndMode, double averageDepthLimit) {
		SAMFileReader inputSam = new SAMFileReader(new File(samfile));
		inputSam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		if (!inputSam.hasIndex()) {
			try {
				throw new Exception("Index file is not found for " + samfile);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				inputSam.close();
				System.exit(-1);
			}
		}
		SAMRecordIterator siterator = inputSam.query(chromosome, begin, end, false);
		// check depth
		double rate = 1.1;
		if(!Double.isInfinite(averageDepthLimit)) {
			int numberOfReads = 0;
			while(siterator.hasNext()) {
				siterator.next();
				numberOfReads++;
			}
			if(numberOfReads > averageDepthLimit * (end - begin) * 0.01)
				rate = averageDepthLimit * (end - begin) * 0.01 / numberOfReads;
			inputSam.close();
			// The counting pass used up the iterator, so the file is reopened for a fresh query.
			inputSam = new SAMFileReader(new File(samfile));
			inputSam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			siterator = inputSam.query(chromosome, begin, end, false);
		}
		SAMRecord record; 
		int count = 0, readStart, length, readEnd; boolean isLoading = false;
		List<ShortRead> readList = new ArrayList<ShortRead>();
		try{
			int id = 0;
			Random rand = new Random(100);
			while (siterator.hasNext()) {
				record = siterator.next();
				// Sampling comes before the skip test, so filtered records still take part in the
				// random draws.
				if(rate < rand.nextDouble()) continue;
				count++;
				if(SamUtils.skip(record)) continue;
				readStart = record.getAlignmentStart()-1;
				length = SamUtils.getLength(record.getCigar())+1;
				readEnd = readStart+length;
				if (SamUtils.getLengthForCache(record.getCigar())+1 > Pileupper.READ_LENGTH_LIMIT) Pileupper.READ_LENGTH_LIMIT = SamUtils.getLengthForCache(record.getCigar())+1;
				if (readEnd <= begin && !isLoading) continue;
				isLoading = true;
				if (readStart >= end) break;
				readList.add(new ShortRead(id, record));
				id++;
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		inputSam.close();
		// As in the call-window overload, the array keeps load order while the list is sorted for
		// pairing.
		ShortRead[] reads = readList.toArray(new ShortRead[0]);
		if (pairedEndMode) {
			Collections.sort(readList, new Comparator<ShortRead>(){
				public int compare(ShortRead o1, ShortRead o2) {
					return o1.readName().compareTo(o2.readName());
				}
			});
			ShortRead previousRead = null;
			for (ShortRead read : readList) {
				if (previousRead == null || previousRead.readName().compareTo(read.readName()) != 0) {
					previousRead = read;
				} else {
					if (previousRead.begin() < read.begin()) {
						if (!previousRead.isNegativeStrand()&&read.isNegativeStrand()) { // reads ++--
							previousRead.setPairedEndReadID(read.getID());
							read.setPairedEndReadID(previousRead.getID());
						}
					} else {
						if (previousRead.isNegativeStrand()&&!read.isNegativeStrand()) { // reads --++
							previousRead.setPairedEndReadID(read.getID());
							read.setPairedEndReadID(previousRead.getID());
						}
					}
					previousRead = null;
				}
			}
		}
		return reads;
	}
}
