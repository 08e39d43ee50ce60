/*
 * Stand-in for the platform's SaveServiceHelper (the platform itself can't be had here): stores the
 * rows in memory, where load and query find them.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			MemoryStore.save(dataEntity);
		}
		return dataEntities;
	}
}
