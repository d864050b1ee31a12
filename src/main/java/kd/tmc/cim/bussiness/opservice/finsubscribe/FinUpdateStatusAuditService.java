/*
 * Handles the audit of a status-change bill, which ends the status change: each bill's source,
 * loaded by its sourcetype and sourcebillid, takes the first entry's statusnew as its bank status
 * (bebankstatus) and is no longer marked as being updated. All sources are saved together.
 */
package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 审核修改状态单时，将新状态写回源单的银行状态，并将源单“是否修改状态中”置为“否”。
 */
public class FinUpdateStatusAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcetype");
        selector.add("sourcebillid");
        selector.add("entrys.statusnew");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> sourceBillList = new ArrayList<>(2);
        for (DynamicObject dataEntity : dataEntities) {
            String sourceType = dataEntity.getString("sourcetype");
            Long sourceId = dataEntity.getLong("sourcebillid");
            DynamicObject sourceBill = TmcDataServiceHelper.loadSingle(sourceId, sourceType);
            DynamicObjectCollection currEntries = dataEntity.getDynamicObjectCollection("entrys");
            sourceBill.set("bebankstatus", currEntries.get(0).getString("statusnew"));
            sourceBill.set("isupdatingstatus", "0");
            sourceBillList.add(sourceBill);
        }
        TmcDataServiceHelper.save(sourceBillList.toArray(new DynamicObject[0]));
    }
}
