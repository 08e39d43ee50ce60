/*
 * Part of the stand-in for the platform (the platform itself can't be had here): the rows of every
 * entity, kept in memory by entity name and id, in place of the platform's database.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

	private static final Map<String, Map<Object, DynamicObject>> ROWS = new LinkedHashMap<>();

	/**
	 * A row with the same id replaces the older one.
	 */
	public static void save(DynamicObject row) {
		ROWS.computeIfAbsent(row.getDataEntityType().getName(), key -> new LinkedHashMap<>()).put(row.getPkValue(), row);
	}

	/**
	 * The rows of the entity that match every filter; null filters are skipped.
	 */
	public static List<DynamicObject> find(String entityName, QFilter[] filters) {
		List<QFilter> conditions = Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
		return ROWS.getOrDefault(entityName, new LinkedHashMap<>()).values().stream()
				.filter(row -> conditions.stream().allMatch(filter -> filter.test(row)))
				.collect(Collectors.toList());
	}
}
