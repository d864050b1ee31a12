/*
 * Resubmits deposit applications. Each selected application is marked as resubmitted, and then a
 * new saved copy is created that links back to it through resubmitbillid. The flag is written
 * before the copies are built, so the copies would inherit it. For that reason the copy resets
 * isresubmit along with its number, status, bank and submission fields. DepositApplyDeleteService
 * clears the source flag when such a copy is deleted.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class DepositApplyReCommitBeService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Object[] applyIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();

        // The full bills are reloaded by id so that the clones carry every field, not only the
        // operation's selector.
        DynamicObject[] applyBills = TmcDataServiceHelper.load(applyIds, EntityMetadataCache.getDataEntityType("cim_deposit_apply"));
        for (DynamicObject applyBill : applyBills) {
            applyBill.set("isresubmit",true);
        }
        // The originals are flagged before the copies are saved. If the later save fails, they
        // stay marked as resubmitted.
        SaveServiceHelper.update(applyBills);

        createNewApplyBill(applyBills);
    }

    /**
     * 新建重新提交的申请单
     *
     * @param dataEntities 原申请单
     */
    private void createNewApplyBill(DynamicObject[] dataEntities) {
        List<DynamicObject> newBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject apply : dataEntities) {
            // Each clone is taken from a bill that already has isresubmit set to true, which is
            // why the copy sets it back to false below.
            DynamicObject newApplyBill = TmcDataServiceHelper.clone(apply);
            // The copy starts with no bill number, in SAVE status, and with empty bank status and
            // return message.
            newApplyBill.set("billno",null);
            newApplyBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            newApplyBill.set("bebankstatus", "");
            newApplyBill.set("isresubmit", false);
            newApplyBill.set("returnmsg", "");
            // The submit time and the create time are both set to the current time.
            newApplyBill.set("submittime", DateUtils.getCurrentTime());
            newApplyBill.set("createtime", DateUtils.getCurrentTime());
            newApplyBill.set("creator", RequestContext.get().getCurrUserId());
            // The link to the original is what DepositApplyDeleteService reads when the copy is
            // deleted.
            newApplyBill.set("resubmitbillid",apply.getPkValue());
            newBills.add(newApplyBill);
        }
        // The save result is not checked.
        TmcOperateServiceHelper.execOperate("save", "cim_deposit_apply", newBills.toArray(new DynamicObject[0]), OperateOption.create());
    }
}
