/*
 * Runs the HapMonster command-line program on the simulated sample through its main method,
 * captures what it prints, and checks each subcommand's files and output text. callSample calls
 * the whole region 1 to 30000 into out.vcf once, before any test, in a shared temporary folder.
 * The merge, evaluate and convert tests read that file or compare against it, so they depend on
 * that setup. status starts a separate JVM instead, so an exit status can be observed without
 * ending the test run.
 */
package org.Console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.Zalratec.FastaReader;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HapMonsterTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static SimulatedSample sample;

	@BeforeClass
	public static void callSample() throws IOException {
		sample = new SimulatedSample(folder.getRoot(), 30);
		// The depth passed with -d equals the simulated coverage of 30.
		run("call", "-r", path("ref.fa"), "-d", "30", "-t", "chr1:1-30000", path("sample.bam"), path("out.vcf"));
	}

	private static String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	// runs the program as a user would, and returns what it printed on standard output
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally even if main throws, so later
		// output reaches the console again.
		System.setOut(new PrintStream(buffer, true));
		try {
			HapMonster.main(args);
		} finally {
			System.setOut(out);
		}
		// The buffer is decoded with the platform default charset.
		return buffer.toString();
	}

	// runs the program in a JVM of its own, and returns its exit status
	private static int status(String... args) throws IOException, InterruptedException {
		// The child JVM uses the test JVM's own java executable and class path, so it runs the
		// same build of HapMonster.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), HapMonster.class.getName()));
		command.addAll(Arrays.asList(args));
		// Combined output is discarded; waitFor blocks until the child ends and returns its exit
		// code.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test
	public void callWritesEachVariantWithItsGenotypeInPhaseBlocks() throws IOException {
		File vcf = new File(path("out.vcf"));
		sample.assertCalls(vcf, 1, 30000);
		assertTrue(Files.readAllLines(vcf.toPath()).contains("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + SimulatedSample.SAMPLE));
		int linked = 0;
		for (String[] record : SimulatedSample.records(vcf)) {
			// A call counts as phased when GT uses '|', BL is a number, and PI begins with digits
			// followed by a comma.
			if (record[9].matches("[0-9]\\|[0-9]:[0-9]+:[0-9]+,.*")) linked++;
		}
		assertTrue("phased calls: " + linked, linked > 30);
		// A full call must leave no per-unit files behind.
		for (String name : new String[]{"out_1.vcf", "out_1.unt", "out.unt"}) {
			assertFalse(name, new File(path(name)).exists());
		}
	}

	@Test
	public void mergedUnitsHoldTheCallsOfTheWholeRegion() throws IOException, InterruptedException {
		// the boundary at 15650 cuts a block of the simulated sample
		run("unit", "-r", path("ref.fa"), "-d", "30", "-t", "chr1:1-15650", "-u", "1", path("sample.bam"), path("u.vcf"));
		run("unit", "-r", path("ref.fa"), "-d", "30", "-t", "chr1:15651-30000", "-u", "2", path("sample.bam"), path("u.vcf"));
		run("merge", path("u_"), "2", path("merged.vcf"));
		File merged = new File(path("merged.vcf"));
		sample.assertCalls(merged, 1, 30000);
		assertTrue(new File(path("merged.unt")).exists());
		List<String> called = new ArrayList<String>(), mergedCalls = new ArrayList<String>();
		// Position, REF and ALT are joined into one key per record, so the merged calls must equal
		// the whole-region call in content and in order.
		for (String[] record : SimulatedSample.records(new File(path("out.vcf")))) called.add(record[1] + record[3] + record[4]);
		boolean crossing = false;
		String[] previous = null;
		for (String[] record : SimulatedSample.records(merged)) {
			mergedCalls.add(record[1] + record[3] + record[4]);
			String block = SimulatedSample.genotype(record)[2];
			// This is checked for every record past 15650 while previous is still before it; 1|1
			// records never become previous, so the check can repeat past them and the last such
			// pair decides.
			if (previous != null && Integer.parseInt(previous[1]) <= 15650 && Integer.parseInt(record[1]) > 15650) {
				crossing = block.equals(SimulatedSample.genotype(previous)[2]) && !block.equals("-1");
			}
			if (!record[9].startsWith("1|1")) previous = record;
		}
		assertEquals(called, mergedCalls);
		assertTrue("a block crosses the boundary", crossing);
		// a unit file that cannot be written ends the run with a failure status
		assertTrue(new File(path("blocked.unt")).mkdir());
		assertNotEquals(0, status("merge", path("u_"), "2", path("blocked.vcf")));
	}

	@Test
	public void evaluateFindsNoErrorInTheCall() throws IOException {
		List<String> truth = new ArrayList<String>();
		for (String[] v : sample.variants) {
			// The truth holds the heterozygous variants up to 30000 as position, copy 0 allele and
			// copy 1 allele, tab-separated.
			if (Integer.parseInt(v[0]) <= 30000 && !v[2].equals(v[3])) truth.add(v[0] + "\t" + v[2] + "\t" + v[3]);
		}
		Files.write(new File(path("k30.tsv")).toPath(), truth);
		// With -b the printed counts must show every genotype estimated, with no genotype or
		// switch error; the run without -b must also report a cut penalty of 0.
		String blocks = run("evaluate", "-b", path("out.vcf"), path("k30.tsv"));
		assertTrue(blocks, blocks.contains("# of estiamted genotypes: " + truth.size() + "\n# of true genotypes: " + truth.size()));
		assertTrue(blocks, blocks.contains("no. gen err = 0, no. cut pen = "));
		assertTrue(blocks, blocks.contains("no. swt err = 0"));
		String whole = run("evaluate", path("out.vcf"), path("k30.tsv"));
		assertTrue(whole, whole.contains("no. gen err = 0, no. cut pen = 0,"));
	}

	@Test
	public void convertJoinsTheDeletedBases() throws IOException {
		run("convert", path("out.vcf"), path("conv.vcf"), path("ref.fa"));
		List<String[]> before = SimulatedSample.records(new File(path("out.vcf")));
		List<String[]> after = SimulatedSample.records(new File(path("conv.vcf")));
		// The three deleted positions become one record at the base before them, so the record
		// count drops by 2.
		assertEquals(before.size() - 2, after.size());
		int at = SimulatedSample.DELETION - 1;
		// REF is that preceding base plus the three deleted ones, four bases from DELETION - 1,
		// and ALT is the preceding base alone.
		String bases = new String(FastaReader.readReference(path("ref.fa"), "chr1", at, at + 4));
		for (String[] record : after) {
			assertFalse(record[4].contains("<DEL>"));
			if (Integer.parseInt(record[1]) != at) continue;
			assertEquals(bases, record[3]);
			assertEquals(bases.substring(0, 1), record[4]);
			// the second copy lost the bases
			String[] genotype = SimulatedSample.genotype(record);
			String[] deleted = null;
			for (String[] b : before) if (Integer.parseInt(b[1]) == at + 1) deleted = SimulatedSample.genotype(b);
			// The copy that held <DEL> at the first deleted position must now carry the single
			// base and the other copy the four bases; the block ID must carry over.
			assertEquals(deleted[0].equals("<DEL>") ? bases.substring(0, 1) : bases, genotype[0]);
			assertEquals(deleted[2], genotype[2]);
		}
	}

	@Test
	public void withoutCommandOrOptionItPrintsHowToCall() {
		// Without arguments the program lists its commands, each between tabs.
		String commands = run();
		for (String command : new String[]{"call", "unit", "merge", "evaluate", "convert"}) {
			assertTrue(commands, commands.contains("\t" + command + "\t"));
		}
		String usage = run("call", "-r", path("ref.fa"), path("sample.bam"), path("none.vcf"));
		// A call missing the required -d prints the usage and writes no VCF.
		assertTrue(usage, usage.startsWith("Option \"-d (--depth)\" is required\nUsage: java -jar HapMonster.jar call"));
		assertFalse(new File(path("none.vcf")).exists());
	}
}
