/*
 * Deletes deposit applications that were created by resubmitting an earlier application. For each
 * one, the isresubmit flag is cleared on its source application, so that the source can be
 * resubmitted again. getSelector adds resubmitbillid so that process can read the link from the
 * deleted bills.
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
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *	      存款申请单删除服务实现
 *
 */
public class DepositApplyDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("resubmitbillid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        dealResubmitSrcBill(dataEntities);
    }

    /**
     * 	 删除重新发起的申请单时，若申请单来源于重新提交的其余单据，则重置来源单的重新提交标识
     *
     * @param dataEntities : 删除的数据行
     */
    private void dealResubmitSrcBill(DynamicObject[] dataEntities) {
        // Collects the distinct non-empty source ids. Several deleted copies that share one source
        // collapse into a single id.
        Set<Long> srcIdSet = Arrays.stream(dataEntities)
                .map(entity -> entity.getLong("resubmitbillid"))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());

        // The load is skipped when no deleted bill came from a resubmission.
        if (srcIdSet.isEmpty()) {
            return;
        }

        // Only the isresubmit field is loaded, because it is the only field this service changes.
        DynamicObject[] srcBills = TmcDataServiceHelper.load("cim_deposit_apply", "isresubmit", new QFilter[]{new QFilter("id", "in", srcIdSet)});
        if (EmptyUtil.isEmpty(srcBills)) {
            return;
        }

        for (DynamicObject srcBill : srcBills) {
            srcBill.set("isresubmit", Boolean.FALSE);
        }

        // All cleared flags are written back in one call.
        SaveServiceHelper.update(srcBills);
    }
}
