/*
 * Null-or-empty tests for maps and collections, so a single call covers both cases. A bare null
 * argument matches both overloads and does not compile.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * 通用判断
 */
public class CommonUtils {

	public static boolean isNull(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNull(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
