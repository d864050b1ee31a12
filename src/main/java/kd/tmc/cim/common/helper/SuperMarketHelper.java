/*
 * Checks of a subscription against its product card.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuperMarketHelper {

    /**
     * 产品卡片上填写了发行机构、起购金额时，申购单的理财机构须与之一致，理财金额不得小于起购金额；
     * 每条不满足的规则一条提示，以 prefix 为前缀。
     */
    public static List<String> getValidateProductCardMsgs(DynamicObject finSubscribe, String prefix) {
        // There are at most two messages, one per rule.
        List<String> msgs = new ArrayList<>(2);
        DynamicObject product = finSubscribe.getDynamicObject("product");
        // The product must be set. A product finorginfo id of 0 means no issuing institution was
        // entered, and the first rule is skipped.
        long productOrgId = product.getLong("finorginfo");
        if (productOrgId != 0L && productOrgId != finSubscribe.getLong("finorginfo")) {
            msgs.add(prefix + ResManager.loadKDString("理财机构与产品卡片的发行机构不一致。", "SuperMarketHelper_0", "tmc-cim-business"));
        }
        BigDecimal minAmount = product.getBigDecimal("minamount");
        BigDecimal amount = finSubscribe.getBigDecimal("amount");
        // Example: amount 900 against minamount 1000.00 adds the message with 1000.00 inserted. An
        // empty minamount skips the rule.
        if (EmptyUtil.isNoEmpty(minAmount) && amount.compareTo(minAmount) < 0) {
            msgs.add(prefix + ResManager.loadKDString("理财金额不能小于产品卡片的起购金额%s。", "SuperMarketHelper_1", "tmc-cim-business", minAmount.toPlainString()));
        }
        return msgs;
    }
}
