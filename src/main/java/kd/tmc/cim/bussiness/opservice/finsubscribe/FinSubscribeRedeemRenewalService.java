/*
 * Creates the renewal subscription of a renewing redemption. The redemption is named by the
 * redeembillid variable; the new subscription copies the subscription, starts on the redemption's
 * date for the subscription's term in days, takes the redemption's renewal amount, copies and
 * unit value, and records the subscription as its source (sourbillno, sourcebilltype,
 * sourcebillid). It is saved through the save operation and linked to the subscription.
 */
package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 理财赎回续期：生成续期的理财申购单
 */
public class FinSubscribeRedeemRenewalService extends AbstractTmcBizOppService {

    /**
     * Runs once for the whole batch of selected subscriptions; each one gets its own renewal copy,
     * which is saved and linked before the next subscription is handled.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The redemption is loaded once, before the loop, so every subscription in the batch takes
        // the same renewal amount, copies and unit value from it; a missing or non-numeric
        // redeembillid makes Long.valueOf throw before any renewal is built.
        DynamicObject redeemBill = TmcDataServiceHelper.loadSingle(Long.valueOf(getOperationVariable().get("redeembillid")), CimEntityEnum.cim_redeem.getValue());
        for (DynamicObject finSubscribe : dataEntities) {
            // The renewal starts as a full copy of the subscription, so any field not reset below
            // keeps the subscription's value.
            DynamicObject renewalBill = TmcDataServiceHelper.clone(finSubscribe);
            // The number is cleared so the copy does not carry the subscription's billno; the
            // original's billno is kept in sourbillno on the next lines instead.
            renewalBill.set("billno", null);
            renewalBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            renewalBill.set("isrenewal", Boolean.TRUE);
            renewalBill.set("sourbillno", finSubscribe.getString("billno"));
            renewalBill.set("sourcebilltype", CimEntityEnum.cim_finsubscribe.getValue());
            renewalBill.set("sourcebillid", finSubscribe.getLong("id"));
            // 续期从赎回日起息，期限天数与原申购单相同
            Date valueDate = redeemBill.getDate("redeemdate");
            renewalBill.set("valuedate", valueDate);
            // The term is the day count between the subscription's valuedate and expiredate, added
            // to the redemption date, so a 90-day subscription renewed on day D expires on D plus
            // 90.
            renewalBill.set("expiredate", DateUtils.getNextDay(valueDate, DateUtils.getDiffDays(finSubscribe.getDate("valuedate"), finSubscribe.getDate("expiredate"))));
            renewalBill.set("amount", redeemBill.getBigDecimal("renewalamount"));
            renewalBill.set("buycopies", redeemBill.getBigDecimal("renewalcopies"));
            renewalBill.set("iopv", redeemBill.getBigDecimal("renewaliopv"));
            // Surplus equals the renewal amount and copies because nothing of the renewal is
            // redeemed yet, which agrees with amount minus redeemed as setBackColumnVals computes
            // it.
            renewalBill.set("surplusamount", redeemBill.getBigDecimal("renewalamount"));
            renewalBill.set("surpluscopies", redeemBill.getBigDecimal("renewalcopies"));
            renewalBill.set("redeemamount", BigDecimal.ZERO);
            renewalBill.set("redeemcopies", BigDecimal.ZERO);
            renewalBill.set("totalamount", BigDecimal.ZERO);
            // The end-of-interest and clearing dates are cleared so the renewal carries none of
            // the subscription's closing dates.
            renewalBill.set("endinstdate", null);
            renewalBill.set("cleardate", null);
            // The renewal starts as subscribing, with bank write-off status A, the same values
            // writeOffInitAmount gives a non-init subscription.
            renewalBill.set("finservicestatus", FinServiceStatusEnum.subscribe_ing.getValue());
            renewalBill.set("bankwriteoffstatus", BankWriteOffStatusEnum.A.getValue());
            // Creator and create time are the current user and the present moment, not the values
            // cloned from the subscription.
            renewalBill.set("creator", RequestContext.get().getCurrUserId());
            renewalBill.set("createtime", new Date());
            // The renewal is stored through the cim_finsubscribe save operation rather than by a
            // direct data write.
            TmcOperateServiceHelper.execOperate("save", CimEntityEnum.cim_finsubscribe.getValue(), new DynamicObject[]{renewalBill}, OperateOption.create());
            // The link is saved after the save operation, pairing each renewal with the
            // subscription it was cloned from.
            TmcBotpHelper.saveRelation(finSubscribe, renewalBill);
        }
    }
}
