/*
 * Callback of a consistency record that pushes release bills to the settlement center.
 */
package kd.tmc.cim.mservice.consistency.callback;

public class PushCasBillDtxCallback {

    public PushCasBillDtxCallback() {
    }
}
