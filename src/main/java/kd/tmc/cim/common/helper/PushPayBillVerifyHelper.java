/*
 * Checks before a subscription is pushed to a payment bill; a non-empty answer is the error.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stateless: every check reads only fields of the subscription passed in, so each selected bill
 * can be checked on its own.
 */
public class PushPayBillVerifyHelper {

    /**
     * 按顺序校验，返回第一条不满足的规则的提示；可下推时返回空串。
     */
    public static String verifyFinsubBill(DynamicObject finSubscribe) {
        if (!BillStatusEnum.isAudit(finSubscribe.getString("billstatus"))) {
            return ResManager.loadKDString("单据状态须为已审核。", "PushPayBillVerifyHelper_0", "tmc-cim-business");
        }
        // Subscriptions created by initialization or by renewal, or that carry an eassrcid, are
        // refused whatever their other fields say.
        if (finSubscribe.getBoolean("isinit")) {
            return ResManager.loadKDString("初始化生成的理财申购单不允许下推付款单。", "PushPayBillVerifyHelper_1", "tmc-cim-business");
        }
        if (finSubscribe.getBoolean("isrenewal")) {
            return ResManager.loadKDString("续期生成的理财申购单不允许下推付款单。", "PushPayBillVerifyHelper_2", "tmc-cim-business");
        }
        if (EmptyUtil.isNoEmpty(finSubscribe.getString("eassrcid"))) {
            return ResManager.loadKDString("EAS同步过来的数据不允许下推付款单。", "PushPayBillVerifyHelper_3", "tmc-cim-business");
        }
        // Even an audited bill is refused until its finservicestatus counts as subscribe done.
        if (!FinServiceStatusEnum.isSubscribeDone(finSubscribe.getString("finservicestatus"))) {
            return ResManager.loadKDString("理财业务状态须为已申购。", "PushPayBillVerifyHelper_4", "tmc-cim-business");
        }
        // The bank status is only looked at for the online channel. A null bebankstatus fails
        // there too, since equals against TS's value then returns false.
        if (TradeChannelEnum.isOnLine(finSubscribe.getString("tradechannel"))
                && !BebankStatusEnum.TS.getValue().equals(finSubscribe.getString("bebankstatus"))) {
            return ResManager.loadKDString("交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能下推付款单。", "PushPayBillVerifyHelper_5", "tmc-cim-business");
        }
        // Callers treat the empty string, not null, as the pass result.
        return "";
    }
}
