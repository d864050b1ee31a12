/*
 * Business checks shared by validators: which target bills downstream of a bill block an operation.
 * Each bill with such targets gets the message naming them (business-flow targets, less the
 * excluded entities, each target entity filtered by its QFilter when the map has one).
 */
package kd.tmc.cim.common.helper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

public class BusinessHelper {

    public static Map<Long, String> checkDirtTargetBills(String entityName, List<Long> billIds, Map<String, QFilter> filterMap) {
        return checkDirtTargetBills(entityName, billIds, null, filterMap);
    }

    public static Map<Long, String> checkDirtTargetBills(String entityName, List<Long> billIds, Set<String> excludeEntityNames,
            Map<String, QFilter> filterMap) {
        return TmcBotpHelper.getDirtTargetBillMsgMap(entityName, billIds, excludeEntityNames, null, filterMap);
    }

    /** The message of the one bill; empty when it has no such target. */
    public static String checkDirtTargetBills(String entityName, long billId, Map<String, QFilter> filterMap) {
        return checkDirtTargetBills(entityName, Collections.singletonList(billId), filterMap).getOrDefault(billId, "");
    }
}
