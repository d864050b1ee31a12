/*
 * Stand-in of the host platform (kd.bos): code rules; each entity numbers its bills in order.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return Store.get().newNumber(entityName);
    }
}
