/*
 * Checks before a redemption or revenue bill is pushed to a receipt bill; a non-empty answer is
 * the error (the first rule the bill breaks), an empty one lets the bill be pushed.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Both public checks run the shared audit and init rules first. An unaudited bill therefore gets
 * the status message even when it also breaks a later rule.
 */
public class PushRecBillVerifyHelper {

    public static String verifyRedeemBill(DynamicObject redeemBill) {
        String msg = verifyAuditAndInit(redeemBill);
        if (!msg.isEmpty()) {
            return msg;
        }
        // A renewal redemption is refused before its bank status is considered.
        if (redeemBill.getBoolean("isrenewal")) {
            return ResManager.loadKDString("已开启理财续期，不允许下推收款单。", "PushRecBillVerifyHelper_2", "tmc-cim-business");
        }
        // This is the same online rule as for payment bills. Offline redemptions skip it, and an
        // online one with no bebankstatus fails.
        if (TradeChannelEnum.isOnLine(redeemBill.getString("tradechannel")) && !BebankStatusEnum.TS.getValue().equals(redeemBill.getString("bebankstatus"))) {
            return ResManager.loadKDString("交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能下推收款单。", "PushRecBillVerifyHelper_3", "tmc-cim-business");
        }
        return "";
    }

    public static String verifyRevenueBill(DynamicObject revenueBill) {
        String msg = verifyAuditAndInit(revenueBill);
        if (!msg.isEmpty()) {
            return msg;
        }
        if (revenueBill.getBoolean("combineinst")) {
            return ResManager.loadKDString("收益合并的理财收益单不允许下推收款单。", "PushRecBillVerifyHelper_4", "tmc-cim-business");
        }
        // Zero counts as failing: an amount of 0.00 has signum 0 and is refused, as is any
        // negative amount.
        if (revenueBill.getBigDecimal("amount").signum() <= 0) {
            return ResManager.loadKDString("实际收益金额须大于零。", "PushRecBillVerifyHelper_5", "tmc-cim-business");
        }
        // Only revenue of a redemption looks the redemption up, with one query per bill. Other
        // revenue sorts skip this step.
        if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueBill.getString("revenuesort"))) {
            //赎回单开启本息续存时，收益随本金续存
            DynamicObject redeemBill = QueryServiceHelper.queryOne(CimEntityEnum.cim_redeem.getValue(), "isrollcapital", new QFilter[]{new QFilter("id", "=", revenueBill.getLong("redeemid"))});
            // A redemption that cannot be found lets the bill through; only isrollcapital set to
            // true stops it.
            if (redeemBill != null && redeemBill.getBoolean("isrollcapital")) {
                return ResManager.loadKDString("赎回单开启本息续存时，不允许下推收款单。", "PushRecBillVerifyHelper_6", "tmc-cim-business");
            }
        }
        return "";
    }

    /**
     * Returns the message of the first of its two rules that fails, or else an empty string that
     * callers test with isEmpty.
     */
    private static String verifyAuditAndInit(DynamicObject bill) {
        if (!BillStatusEnum.isAudit(bill.getString("billstatus"))) {
            return ResManager.loadKDString("单据状态须为已审核。", "PushRecBillVerifyHelper_0", "tmc-cim-business");
        }
        if (bill.getBoolean("isinit")) {
            return ResManager.loadKDString("初始化生成的单据不允许下推收款单。", "PushRecBillVerifyHelper_1", "tmc-cim-business");
        }
        return "";
    }
}
