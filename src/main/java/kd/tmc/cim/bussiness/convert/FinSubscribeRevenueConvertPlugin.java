/*
 * Conversion plug-in of cim_finsubscribe -> cim_revenue: the new revenue bill starts on the day
 * after the subscription's last revenue date (RevenueCalcHelper.getStartIntDate, as the submit
 * rule expects) and ends the day before the subscription expires.
 */
package kd.tmc.cim.bussiness.convert;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 理财申购单下推收益单：收益计算开始日、结束日
 */
public class FinSubscribeRevenueConvertPlugin implements BiConsumer<DynamicObject, DynamicObject> {

    @Override
    public void accept(DynamicObject finSubscribe, DynamicObject revenueBill) {
        revenueBill.set("revenuestartdate", RevenueCalcHelper.getStartIntDate(finSubscribe));
        revenueBill.set("revenueenddate", DateUtils.getLastDay(finSubscribe.getDate("expiredate"), 1));
    }
}
