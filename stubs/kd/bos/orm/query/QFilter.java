/*
 * Stand-in for the platform's QFilter (the platform itself can't be had here). It is evaluated in
 * memory against stored rows: and/or join left to right as written, and a path "entry.field"
 * matches when any row of that entry matches.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String field;

	private final String op;

	private final Object value;

	private final List<QFilter> joined = new ArrayList<>();

	private final List<Boolean> joinedByAnd = new ArrayList<>();

	public QFilter(String field, String op, Object value) {
		this.field = field;
		this.op = op;
		this.value = value;
	}

	public QFilter and(String field, String op, Object value) {
		joined.add(new QFilter(field, op, value));
		joinedByAnd.add(Boolean.TRUE);
		return this;
	}

	public QFilter or(QFilter filter) {
		joined.add(filter);
		joinedByAnd.add(Boolean.FALSE);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/**
	 * Whether the row matches this filter and everything joined to it.
	 */
	public boolean test(DynamicObject row) {
		boolean result = testField(row, field);
		for (int i = 0; i < joined.size(); i++) {
			result = joinedByAnd.get(i) ? result && joined.get(i).test(row) : result || joined.get(i).test(row);
		}
		return result;
	}

	private boolean testField(DynamicObject row, String path) {
		int dot = path.indexOf('.');
		if (dot > 0) {
			return row.getDynamicObjectCollection(path.substring(0, dot)).stream()
					.anyMatch(entryRow -> testField(entryRow, path.substring(dot + 1)));
		}
		if ("in".equals(op)) {
			Collection<?> candidates = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			return candidates.stream().anyMatch(candidate -> equalsField(row, path, candidate));
		}
		return equalsField(row, path, value);
	}

	/**
	 * The field is read as the filter value's type: a number by getLong, a Boolean by getBoolean,
	 * anything else by its text.
	 */
	private static boolean equalsField(DynamicObject row, String name, Object expected) {
		if (expected instanceof Number) {
			return row.getLong(name) == ((Number) expected).longValue();
		}
		if (expected instanceof Boolean) {
			return row.getBoolean(name) == (Boolean) expected;
		}
		Object actual = row.get(name);
		if (actual instanceof DynamicObject) {
			actual = ((DynamicObject) actual).getPkValue();
		}
		return actual != null && actual.toString().equals(String.valueOf(expected));
	}
}
