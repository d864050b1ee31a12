/*
 * Stand-in of the host platform (kd.bos): deletes the bills that meet the filters, without an operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : QueryServiceHelper.loadBills(entityName, filters)) {
            count += Store.get().remove(entityName, bill.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
