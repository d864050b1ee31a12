/*
 * A consistency record built fluently: the business key, the service that runs it, the bill ids,
 * the entity names on both sides and the callback that completes it.
 */
package kd.tmc.cim.mservice.consistency.bean;

import java.util.List;

import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;

/**
 * Built with build and then the chained setters, each of which returns the same instance.
 */
public class CimConsistencyInfo {

    private String bizKey;
    private String serviceName;
    private List<Object> billIds;
    private String ifmEntityName;
    /**
     * Used only to name the bills in the failure log; the push itself runs on ifmEntityName.
     */
    private String cimEntityName;
    /**
     * Must be set before CimConsistencyServiceHelper.asyncPush, which calls onResult on it after
     * commit without a null check.
     */
    private PushCasBillDtxCallback callback;

    public static CimConsistencyInfo build(String bizKey, String serviceName, List<Object> billIds) {
        CimConsistencyInfo info = new CimConsistencyInfo();
        info.bizKey = bizKey;
        info.serviceName = serviceName;
        // Keeps the given list itself, not a copy, so later changes to that list show in the
        // record.
        info.billIds = billIds;
        return info;
    }

    public CimConsistencyInfo setIfmEntityName(String ifmEntityName) {
        this.ifmEntityName = ifmEntityName;
        return this;
    }

    public CimConsistencyInfo setCimEntityName(String cimEntityName) {
        this.cimEntityName = cimEntityName;
        return this;
    }

    public CimConsistencyInfo setCallback(PushCasBillDtxCallback callback) {
        this.callback = callback;
        return this;
    }

    public String getBizKey() {
        return bizKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public String getIfmEntityName() {
        return ifmEntityName;
    }

    public String getCimEntityName() {
        return cimEntityName;
    }

    public PushCasBillDtxCallback getCallback() {
        return callback;
    }
}
