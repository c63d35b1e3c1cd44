/*
 * Runs a command-line tool in which the first argument picks one of five subcommands and all later
 * arguments go to the chosen class's execute method. If the command is missing or unknown, main
 * prints the list of commands instead. printUsage is a shared helper that prints an args4j
 * parser's one-line and full option help under the subcommand's name.
 */
package org.Console;

import java.io.PrintStream;
import java.util.Arrays;

import org.Cyvolor.BeltaLin;
import org.Cyvolor.HaplotypeEvaluation;
import org.Cyvolor.HaplotypeUnitMerge2;
import org.Cyvolor.VCFConverter;
import org.kohsuke.args4j.CmdLineParser;

public class HapMonster {
	/**
	 * Row order matters, because main selects the class by row index (commands[0][0] and so on);
	 * reordering rows changes which class runs for a name.
	 */
	public static final String[][] commands = {
		{"call", "Call and phase the variants of a region into a VCF"},
		{"unit", "Call one numbered unit of a region"},
		{"merge", "Merge numbered units into one VCF"},
		{"evaluate", "Score a called VCF against the true genotypes"},
		{"convert", "Join the deleted bases of a called VCF into deletions"}};

	public static void printUsage(PrintStream printStream, String commandName, CmdLineParser parser) {
		printStream.print("Usage: java -jar HapMonster.jar " + commandName);
		parser.printSingleLineUsage(printStream);
		printStream.println();
		parser.printUsage(printStream);
	}

	public static void main(String[] args) {
		String command = (args.length > 0) ? args[0] : "";
		// For "call -r x", arguments becomes {"-r", "x"}; an empty args array is passed on as is.
		String[] arguments = (args.length > 0) ? Arrays.copyOfRange(args, 1, args.length) : args;
		// compareTo == 0 is an exact, case-sensitive match, so "Call" falls through to the usage
		// text.
		if (command.compareTo(commands[0][0]) == 0) {
			new BeltaLin().execute(arguments);
		} else if (command.compareTo(commands[1][0]) == 0) {
			// "unit" uses the same class as "call" but enters through execute2.
			new BeltaLin().execute2(arguments);
		} else if (command.compareTo(commands[2][0]) == 0) {
			new HaplotypeUnitMerge2().execute(arguments);
		} else if (command.compareTo(commands[3][0]) == 0) {
			new HaplotypeEvaluation().execute(arguments);
		} else if (command.compareTo(commands[4][0]) == 0) {
			new VCFConverter().execute(arguments);
		} else {
			// Also reached with no arguments at all, because command is then the empty string.
			System.out.println("Usage: java -jar HapMonster.jar <command> [options]");
			System.out.println("Commands:");
			for (String[] c : commands) {
				System.out.println("\t" + c[0] + "\t" + c[1]);
			}
		}
	}
}
