/*
 * Undoes the links a deposit release bill holds when that bill is deleted. process first sets any
 * referenced apply bill back to UNHANDLE, which reverses the HANDLED status written on audit. It
 * then clears isresubmit on the bill that a resubmitted copy was cloned from.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositReleaseDeleteService extends  AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // apply and srcdepositid are the only fields the two helpers read.
        List<String> selector = super.getSelector();
        selector.add("apply");//申请单
        selector.add("srcdepositid");
        return selector;
    }
    
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 回写申请单的申请状态字段为未处理
        this.writeBackReleaseApply(dataEntities);
        // 处理重新发起的源单
        this.dealResubmitSrcBill(dataEntities);
    }
    
    /**
     * Ids go into a list, so a repeated apply only repeats inside the in-filter. Apply bills that
     * no longer exist are skipped, because only the loaded rows are updated.
     */
    private void writeBackReleaseApply(DynamicObject[] dataEntities) {
        List<Long> releaseApplyIdList = Arrays.stream(dataEntities)
                .filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("apply")))
                .map(r -> r.getLong("apply.id"))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(releaseApplyIdList)) {
            return;
        }
        
        DynamicObject[] applyBills = TmcDataServiceHelper.load(
                "cim_deposit_apply",
                "id,applystatus",
                new QFilter[]{new QFilter("id", "in", releaseApplyIdList)});
        for (DynamicObject apply : applyBills) {
            apply.set("applystatus", DepositApplyStatusEnum.UNHANDLE.getValue());
        }
        
        SaveServiceHelper.update(applyBills);
    }
    
    /**
     * 重新发起生成的单据被删除时，重置源单的重新发起标记
     */
    private void dealResubmitSrcBill(DynamicObject[] dataEntities) {
        // srcdepositid holds the primary key of the bill that DepositReleaseReCommitBeService
        // cloned. The map runs before the filter, and ids that EmptyUtil reports as empty are
        // dropped.
        Set<Long> srcIdSet = Arrays.stream(dataEntities)
                .map(r -> r.getLong("srcdepositid"))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        if (srcIdSet.isEmpty()) {
            return;
        }
        
        // Source bills are looked up in the same entity as the first deleted bill, and only
        // isresubmit is loaded and updated.
        DynamicObject[] srcBills = TmcDataServiceHelper.load(
                dataEntities[0].getDynamicObjectType().getName(), 
                "isresubmit", 
                new QFilter[]{new QFilter("id", "in", srcIdSet)});
        if (EmptyUtil.isEmpty(srcBills)) {
            return;
        }
        for (DynamicObject srcBill : srcBills) {
            srcBill.set("isresubmit", Boolean.FALSE);
        }
        
        SaveServiceHelper.update(srcBills);
    }
}
