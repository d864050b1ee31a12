/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: loading and saving bills of the store.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    /** The stored bills with these ids, in the ids' order; missing ones are left out. */
    public static DynamicObject[] load(Object[] pkIds, MainEntityType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : pkIds) {
            DynamicObject bill = Store.get().load(type.getName(), id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return QueryServiceHelper.loadBills(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject bill = Store.get().load(entityName, pk);
        if (bill == null) {
            throw new KDBizException("数据不存在：" + entityName + " " + pk);
        }
        return bill;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first bill that meets the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> bills = QueryServiceHelper.loadBills(entityName, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }

    /** A copy of the bill as a new bill: no id, and no ids on its entry rows. */
    public static DynamicObject clone(DynamicObject dataEntity) {
        DynamicObject copy = Store.copy(dataEntity);
        copy.set("id", 0L);
        copy.getValues().values().stream().filter(v -> v instanceof List)
                .forEach(rows -> ((List<?>) rows).forEach(row -> ((DynamicObject) row).set("id", 0L)));
        return copy;
    }

    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }
}
