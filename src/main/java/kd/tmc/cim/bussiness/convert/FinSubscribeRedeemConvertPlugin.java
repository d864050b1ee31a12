/*
 * Conversion plug-in of cim_finsubscribe -> cim_redeem: the new redemption's count follows the
 * highest count among the subscription's redemptions.
 */
package kd.tmc.cim.bussiness.convert;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;

/**
 * 理财申购单下推赎回单：赎回次数
 */
public class FinSubscribeRedeemConvertPlugin implements BiConsumer<DynamicObject, DynamicObject> {

    @Override
    public void accept(DynamicObject finSubscribe, DynamicObject redeemBill) {
        int lastCount = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "count",
                new QFilter("finbillno", "=", finSubscribe.getPkValue()).toArray()).stream().mapToInt(r -> r.getInt("count")).max().orElse(0);
        redeemBill.set("count", lastCount + 1);
    }
}
