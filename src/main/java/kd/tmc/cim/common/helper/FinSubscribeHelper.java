/*
 * Helpers of subscription bills: application amounts, valuation rows, write-back columns,
 * init write-off, links to revenue bills and to source applications.
 */
package kd.tmc.cim.common.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class FinSubscribeHelper {

    public static void updateApplyAmount(List<DynamicObject> finSubscribes, Boolean isAudit) {
        throw new UnsupportedOperationException("FinSubscribeHelper.updateApplyAmount: filled by issue 5");
    }

    public static void fillValueEntry(DynamicObject finSubscribe) {
        throw new UnsupportedOperationException("FinSubscribeHelper.fillValueEntry: filled by issue 5");
    }

    public static void setBackColumnVals(DynamicObject finSubscribe) {
        throw new UnsupportedOperationException("FinSubscribeHelper.setBackColumnVals: filled by issue 5");
    }

    public static void writeOffInitAmount(DynamicObject finSubscribe) {
        throw new UnsupportedOperationException("FinSubscribeHelper.writeOffInitAmount: filled by issue 5");
    }

    public static void bindRev2FinsubBotpRelation(DynamicObject revenueBill, DynamicObject finSubscribe) {
        throw new UnsupportedOperationException("FinSubscribeHelper.bindRev2FinsubBotpRelation: filled by issue 5");
    }

    public static Map<Long, Map<String, Set<Long>>> getDirSourceBillMsgMap(List<Long> finSubscribeIds) {
        throw new UnsupportedOperationException("FinSubscribeHelper.getDirSourceBillMsgMap: filled by issue 5");
    }
}
