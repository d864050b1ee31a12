/*
 * Callback of a consistency record that pushes release bills to the settlement center: it is
 * handed the outcome of the push and logs a failure.
 */
package kd.tmc.cim.mservice.consistency.callback;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;

public class PushCasBillDtxCallback {

    private static final Log LOG = LogFactory.getLog(PushCasBillDtxCallback.class);

    public void onResult(CimConsistencyInfo info, OperationResult result) {
        if (!result.isSuccess()) {
            LOG.error("{}: {} of {} {} to {} failed: {}", info.getBizKey(), info.getServiceName(), info.getCimEntityName(),
                    info.getBillIds(), info.getIfmEntityName(), result.getMessage());
        }
    }
}
