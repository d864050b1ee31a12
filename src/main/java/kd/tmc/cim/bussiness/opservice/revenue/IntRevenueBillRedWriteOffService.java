/*
 * Red write-off of accrual bills (cim_intbill_revenue.redwriteoff): each bill's writeoffstatus
 * becomes red written off and, when the operation names the accrual bill that wrote it off
 * ("batchnoid"), writeoffpreintbillid keeps that bill's id; the bills are saved.
 */
package kd.tmc.cim.bussiness.opservice.revenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 理财预提收益单红冲：核销状态置为已红冲
 */
public class IntRevenueBillRedWriteOffService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffstatus");
        selector.add("writeoffpreintbillid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        String batchNoId = getOperationVariable().get("batchnoid");
        for (DynamicObject preIntBill : dataEntities) {
            preIntBill.set("writeoffstatus", WriteOffStatusEnum.RED_WRITEOFF.getValue());
            if (batchNoId != null) {
                preIntBill.set("writeoffpreintbillid", Long.valueOf(batchNoId));
            }
        }
        SaveServiceHelper.save(dataEntities);
    }
}
