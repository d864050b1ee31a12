/*
 * Revenue plan of subscriptions, computed again after a bill changes it.
 */
package kd.tmc.cim.common.helper;

import java.util.List;
import java.util.Map;

public class RevenuePlanCalHelper {

    public static void calRevenuePlan(List<Long> finBillIds) {
        throw new UnsupportedOperationException("RevenuePlanCalHelper.calRevenuePlan: filled by issue 4");
    }

    public static void calRevenuePlan(Long finBillId, String entityName, Map<String, String> operationVariable) {
        throw new UnsupportedOperationException("RevenuePlanCalHelper.calRevenuePlan: filled by issue 4");
    }
}
