/*
 * Before an audit commits, recalculates the revenue plan of the fin bill each revenue bill points
 * to, unless the operation carries the "redwriteoffop" variable, in which case both process and
 * beforeCommit return at once. Per-bill values reach RevenuePlanCalHelper.calRevenuePlan through
 * the shared operationVariable map, and getSelector makes sure the fields read here are loaded.
 */
package kd.tmc.cim.bussiness.opservice.revenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class RevenueBillAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("revenuesort");
        selector.add("amount");
        selector.add("revenueenddate");
        selector.add("datasource");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        if (getOperationVariable().containsKey("redwriteoffop")) {
            return;
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        if (getOperationVariable().containsKey("redwriteoffop")) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject finBillNoF7 = dataEntity.getDynamicObject("finbillno");
            Long finBillId = (Long) finBillNoF7.getPkValue();
            // The map is shared across the loop, so both variables are set again for each bill:
            // "redeemrevenue" is passed only with a redeem-revenue bill.
            operationVariable.put("datasource", dataEntity.getString("datasource"));
            if (RevenueSortEnum.redeem_revenue.getValue().equals(dataEntity.getString("revenuesort"))) {
                operationVariable.put("redeemrevenue", "true");
            } else {
                operationVariable.remove("redeemrevenue");
            }
            RevenuePlanCalHelper.calRevenuePlan(finBillId, CimEntityEnum.cim_revenue.getValue(), operationVariable);
        }
    }

}
