// Stand-in for the platform's save service: writes objects back to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		DataStore.save(dataEntities);
		return dataEntities;
	}
}
