/*
 * Queues a consistency record, whose callback completes the push later.
 */
package kd.tmc.cim.mservice.consistency.helper;

import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;

public class CimConsistencyServiceHelper {

    public static void asyncPush(CimConsistencyInfo info) {
        throw new UnsupportedOperationException("CimConsistencyServiceHelper.asyncPush: filled by issue 3");
    }
}
