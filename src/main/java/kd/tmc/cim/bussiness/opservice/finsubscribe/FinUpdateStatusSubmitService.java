/*
 * Handles submission of a status-change bill for a financial business bill. Each bill's source is
 * loaded by its sourcetype and sourcebillid. A source already marked as being updated is refused;
 * otherwise it is marked, and all marked sources are saved together after the loop. Before commit,
 * any bill whose first entry asks for the audited status is audited at once by running the audit
 * operation on itself.
 */
package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 提交修改状态单时，将源单“是否修改状态中”置为“是”；若源单已处于修改状态中，则不允许提交。
 * 新状态为已审核时自动审核本单。
 *
 */
public class FinUpdateStatusSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcetype");
        selector.add("sourcebillid");
        return selector;
    }

    /**
     * A refused source throws before the save, so if any one source of the batch is refused, none
     * is marked.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> sourceBillList = new ArrayList<>(2);
        for (DynamicObject dataEntity : dataEntities) {
            String sourceType = dataEntity.getString("sourcetype");
            Long sourceId = dataEntity.getLong("sourcebillid");
            DynamicObject sourceBill = TmcDataServiceHelper.loadSingle(sourceId, sourceType);
            boolean isUpdatingStatus = sourceBill.getBoolean("isupdatingstatus");
            if (isUpdatingStatus) {
                throw new KDBizException(ResManager.loadKDString("当前单据包含未完成的修改理财办理状态单。请先完成修改状态流程后再进行操作。", "FinUpdateStatusSubmitService_0", "tmc-cim-business", new Object[0]));
            }
            // This sets the flag that the check above reads for the source.
            sourceBill.set("isupdatingstatus", "1");
            sourceBillList.add(sourceBill);
        }
        // One save covers all sources, after every check has passed.
        TmcDataServiceHelper.save(sourceBillList.toArray(new DynamicObject[0]));
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection currEntries = dataEntity.getDynamicObjectCollection("entrys");
            // Only the first entry's statusnew decides whether the bill is audited.
            String statusNew = currEntries.get(0).getString("statusnew");
            if (BeBillStatusEnum.TS.getValue().equals(statusNew)) {
                // Runs the audit operation of this bill's own entity type for its primary key,
                // with default options.
                TmcOperateServiceHelper.execOperate("audit", dataEntity.getDataEntityType().getName(), new Object[]{dataEntity.getPkValue()}, OperateOption.create());
            }
        }

    }
}
