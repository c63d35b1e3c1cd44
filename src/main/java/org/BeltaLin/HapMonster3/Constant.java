/*
 * Holds one shared double constant equal to ten to the minus ten.
 */
package org.BeltaLin.HapMonster3;

public class Constant
{
	public static final double EPSILON = 0.0000000001;
}
