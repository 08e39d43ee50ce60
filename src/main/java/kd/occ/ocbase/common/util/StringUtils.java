/*
 * Joins parts through String.valueOf, so a null part becomes "null". The helpers build map keys
 * with it; for example, 1 and 7 give "1.7".
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 以分隔符连接各部分
	 */
	public static String join(String separator, Object... parts) {
		return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(separator));
	}
}
