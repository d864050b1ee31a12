/*
 * Stand-in of the host platform (kd.bos): writes bills straight into the store, without an operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            Store.get().save(bill);
        }
        return dataEntities;
    }

    public static void update(DynamicObject... dataEntities) {
        save(dataEntities);
    }
}
