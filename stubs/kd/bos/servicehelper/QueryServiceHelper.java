/*
 * Stand-in for the platform's QueryServiceHelper (the platform itself can't be had here): queries
 * stored rows from memory; the field list is not needed there.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
		rows.addAll(MemoryStore.find(entityName, filters));
		return rows;
	}
}
