/*
 * Stand-in for the platform's ORM string utilities (the platform itself can't be had here).
 */
package kd.bos.orm.util;

public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
