/*
 * Revenue plan of subscriptions, computed again after a bill changes it, from the stored bills:
 * revenuecalamount is the interest of what is left from the value date to expiry, futureamount
 * what is still to come after the audited revenue bills of the subscription (those of a redemption
 * belong to the redeemed amount and don't count). A subscription without interest keeps its plan.
 * The plan is read from the store, which already holds what the calling operation changed, so the
 * operation's variables don't change it.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class RevenuePlanCalHelper {

    public static void calRevenuePlan(List<Long> finBillIds) {
        for (Long finBillId : finBillIds) {
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
            IntBillInfo planInt = RevenueCalcHelper.callInt(finSubscribe, finSubscribe.getDate("valuedate"), finSubscribe.getDate("expiredate"));
            if (planInt == null) {
                continue;
            }
            // 已审核的收益单的实际收益
            QFilter filter = new QFilter("finbillno", "=", finBillId);
            filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            filter.and("revenuesort", "!=", RevenueSortEnum.redeem_revenue.getValue());
            BigDecimal bookedAmount = QueryServiceHelper.query(CimEntityEnum.cim_revenue.getValue(), "amount", filter.toArray()).stream()
                    .map(r -> r.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            finSubscribe.set("revenuecalamount", planInt.getAmount());
            finSubscribe.set("futureamount", planInt.getAmount().subtract(bookedAmount));
            SaveServiceHelper.save(new DynamicObject[]{finSubscribe});
        }
    }

    public static void calRevenuePlan(Long finBillId, String entityName, Map<String, String> operationVariable) {
        calRevenuePlan(Collections.singletonList(finBillId));
    }
}
