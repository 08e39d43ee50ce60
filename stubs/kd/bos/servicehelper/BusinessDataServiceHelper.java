/*
 * Stand-in for the platform's BusinessDataServiceHelper (the platform itself can't be had here):
 * loads stored rows from memory; the field list is not needed there.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		return MemoryStore.find(entityName, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(new DynamicObjectType(entityName));
	}
}
