/*
 * Business checks shared by validators: which target bills downstream of a bill block an operation.
 */
package kd.tmc.cim.common.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class BusinessHelper {

    public static Map<Long, String> checkDirtTargetBills(String entityName, List<Long> billIds, Map<String, QFilter> filterMap) {
        throw new UnsupportedOperationException("BusinessHelper.checkDirtTargetBills: filled by issue 3");
    }

    public static Map<Long, String> checkDirtTargetBills(String entityName, List<Long> billIds, Set<String> excludeEntityNames,
            Map<String, QFilter> filterMap) {
        throw new UnsupportedOperationException("BusinessHelper.checkDirtTargetBills: filled by issue 3");
    }

    public static String checkDirtTargetBills(String entityName, long billId, Map<String, QFilter> filterMap) {
        throw new UnsupportedOperationException("BusinessHelper.checkDirtTargetBills: filled by issue 3");
    }
}
