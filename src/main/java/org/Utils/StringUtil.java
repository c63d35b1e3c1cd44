/*
 * Joins strings with the separator between neighbours and none at the end, so an empty array gives
 * an empty string.
 */
package org.Utils;

public class StringUtil {
	public static String join(String pattern, String[] strings) {
		String result = "";
		
		for (int i = 0; i < strings.length; i++) {
			result = result.concat(strings[i]);
			if (i < strings.length - 1) {
				result = result.concat(pattern);
			}
		}
		return result;
	}
	
}
