/*
 * Resubmits redeem bills that the bank rejected. Each original is reloaded in full, marked as
 * resubmitted and cloned into a new redeem bill that starts in the saved state. The new bill keeps
 * the original's key in bankcheckflag. The original's revenue bills are unlinked from their
 * sources and deleted, and the new bill is linked to the original's source bill when one exists.
 * The originals are updated together after all clones are saved.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行驳回后再次提交
 */
public class RedeemRecommitBeService extends AbstractTmcBizOppService {
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reloads by primary key with the full cim_redeem type, so the clone below copies every
        // field rather than only the operation's selected ones.
        DynamicObject[] redeemBills = TmcDataServiceHelper.load(Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("cim_redeem"));
        for (DynamicObject redeemBill : redeemBills) {
            // The flag on the original is persisted only by the single update after the loop, once
            // every clone has been saved.
            redeemBill.set("isresubmit", Boolean.TRUE);
            createNewRedeemBill(redeemBill);
        }
        SaveServiceHelper.update(redeemBills);
    }

    /**
     * 通过复制原单据，创建新的赎回申请单
     * @param redeemBill 赎回申请单
     */
    private void createNewRedeemBill(DynamicObject redeemBill) {
        DynamicObject newRedeemBill = TmcDataServiceHelper.clone(redeemBill);
        // The clone's number, bank status, return message and resubmit flag are cleared, its
        // status is set to SAVE, and its submit time, create time and creator are taken from the
        // current request.
        newRedeemBill.set("billno", null);
        newRedeemBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        newRedeemBill.set("bebankstatus", "");
        newRedeemBill.set("isresubmit", Boolean.FALSE);
        newRedeemBill.set("returnmsg", "");
        newRedeemBill.set("submittime", DateUtils.getCurrentTime());
        newRedeemBill.set("createtime", DateUtils.getCurrentTime());
        // 上一次驳回的单据ID
        newRedeemBill.set("bankcheckflag", redeemBill.getPkValue());
        newRedeemBill.set("creator", RequestContext.get().getCurrUserId());
        // The new bill is saved through the save operation before the original's revenue bills are
        // touched.
        TmcOperateServiceHelper.execOperate("save", "cim_redeem",
                new DynamicObject[]{ newRedeemBill }, OperateOption.create());

        QFilter qFilter = new QFilter("redeemid", "=", redeemBill.getPkValue());
        // Collects every revenue bill whose redeemid points at the original bill.
        List<Object> revenueIdList = QueryServiceHelper.queryPrimaryKeys("cim_revenue",
                new QFilter[]{ qFilter }, "", -1);
        if (EmptyUtil.isNoEmpty(revenueIdList)) {
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(
                    "cim_revenue", revenueIdList.toArray(new Long[0]));
            // For each source entity type, the first source id is taken and deleteRation is called
            // with it and all the found revenue ids.
            if(EmptyUtil.isNoEmpty(sourceBills) && !sourceBills.isEmpty()) {
                for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
                    // 收益单只有一条对应的源单，取第一条
                    TmcBotpHelper.deleteRation("cim_revenue", entry.getValue().toArray(new Long[0])[0],
                            revenueIdList.toArray(new Long[0]));
                }
            }
            // 删除原赎回单关联的收益单
            DeleteServiceHelper.delete("cim_revenue", new QFilter[]{ qFilter });
        }

        // The original's source bill is looked up only when sourcebilltype is set, and it is
        // linked to the new bill only when found, so the new bill keeps the original's upstream
        // link.
        String sourcebilltype = redeemBill.getString("sourcebilltype");
        if(EmptyUtil.isNoEmpty(sourcebilltype)) {
            DynamicObject srcBill = TmcBotpHelper.getSourceBill("cim_redeem", redeemBill.getPkValue(),
                    sourcebilltype);
            if(EmptyUtil.isNoEmpty(srcBill)) {
                TmcBotpHelper.saveRelation(srcBill, newRedeemBill);
            }
        }
    }
}
