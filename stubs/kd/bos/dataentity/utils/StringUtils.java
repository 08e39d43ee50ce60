/*
 * Stand-in for the platform's string utilities (the platform itself can't be had here).
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isNotEmpty(String text) {
		return text != null && !text.isEmpty();
	}

	public static boolean equals(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}
}
