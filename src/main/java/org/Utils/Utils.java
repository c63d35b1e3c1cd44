package org.Utils;

public class Utils {
	// allele types in the order of ExtendedPileup: A, T, G, C and deletion (no base)
	public static final byte[] BYTE_A_ARRAY = {'A'};
	public static final byte[] BYTE_T_ARRAY = {'T'};
	public static final byte[] BYTE_G_ARRAY = {'G'};
	public static final byte[] BYTE_C_ARRAY = {'C'};
	public static final byte[] BYTE_D_ARRAY = {};
	public static final byte[] BYTE_N_ARRAY = {'N'};

	/** allele type of a base: A=0, T=1, G=2, C=3, anything else 4 */
	public static int baseChar2int(byte base) {
		switch (base) {
			case 'A': return 0;
			case 'T': return 1;
			case 'G': return 2;
			case 'C': return 3;
			default: return 4;
		}
	}

	public static int reference2AlleleType(byte reference) {
		return baseChar2int(reference);
	}

	/** error probability of a Phred score */
	public static double decodePhred(int phredScore) {
		return Math.pow(10.0, -phredScore / 10.0);
	}

	public static boolean compareReads(byte[] read1, byte[] read2) {
		return java.util.Arrays.equals(read1, read2);
	}

	public static byte toUpper(byte base) {
		return (base >= 'a' && base <= 'z') ? (byte) (base - 'a' + 'A') : base;
	}
}
