/*
 * Null-tolerant readers for DynamicObject values: a null object yields 0 for ids and null for
 * strings instead of throwing. convertDynamicObjList unwraps validator entities into their bills,
 * in order.
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 动态对象取值
 */
public class DynamicObjectUtils {

	/**
	 * 对象的主键，对象为空时为0
	 */
	public static long getPkValue(DynamicObject obj) {
		return obj == null ? 0L : obj.getLong("id");
	}

	/**
	 * 字段所引用对象的主键，为空时为0
	 */
	public static long getPkValue(DynamicObject obj, String key) {
		return obj == null ? 0L : obj.getLong(key);
	}

	public static String getStrPkValue(DynamicObject obj, String key) {
		// A null object gives "0", not null.
		return String.valueOf(getPkValue(obj, key));
	}

	public static String getString(DynamicObject obj, String key) {
		// RebateServiceHelper relies on this null when no parameter row exists.
		return obj == null ? null : obj.getString(key);
	}

	public static List<DynamicObject> convertDynamicObjList(ExtendedDataEntity[] dataEntities) {
		return Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
	}
}
