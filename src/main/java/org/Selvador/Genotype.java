/*
 * Holds one called genotype: two allele type codes with their base sequences, the position and a
 * phase block ID, which stays -1 until setBlockID is called.
 */
package org.Selvador;

import java.io.PrintStream;

import org.Utils.Utils;

public class Genotype {
	private int allele1;
	private int allele2;
	/**
	 * Index 0 holds the bases of allele1 and index 1 those of allele2; getAllele returns this same
	 * array.
	 */
	private byte[][] allele = new byte[2][];
	private int blockID = -1;
	private int position;

	public void setAllele(int allele1, int allele2, byte[] bases1, byte[] bases2) {
		this.allele1 = allele1;
		this.allele2 = allele2;
		this.allele[0] = bases1;
		this.allele[1] = bases2;
	}

	public int getAllele1() {
		return allele1;
	}

	public int getAllele2() {
		return allele2;
	}

	public byte[][] getAllele() {
		return allele;
	}

	public void setBlockID(int blockID) {
		this.blockID = blockID;
	}

	public int getBlockID() {
		return blockID;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	// true unless both alleles are the reference
	public boolean isNonTrivialGenotypes(byte reference) {
		// Puts the reference on the allele code scale, so 'G' gives 2: genotype 2/2 at G is
		// trivial, but 2/4 is not; a lowercase base gives 4.
		int referenceAllele = Utils.reference2AlleleType(reference);
		return allele1 != referenceAllele || allele2 != referenceAllele;
	}

	public void print(PrintStream printStream) {
		// Needs setAllele first, since both base arrays start null.
		printStream.println("Genotype: " + new String(allele[0]) + "/" + new String(allele[1]) + " (" + allele1 + ", " + allele2 + "), block " + blockID);
	}
}
