/*
 * Parses trimmed text to a Long, so " 42 " gives 42, null or blank gives 0, and non-numeric text
 * throws NumberFormatException.
 */
package kd.occ.ocbase.common.util;

/**
 * 类型转换
 */
public class ConvertUtil {

	/**
	 * 字符串转Long，空白时为0
	 */
	public static Long string2Long(String text) {
		return text == null || text.trim().isEmpty() ? 0L : Long.valueOf(text.trim());
	}
}
