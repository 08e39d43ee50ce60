/*
 * Stand-in for the platform's ORM collection utilities (the platform itself can't be had here).
 */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
