/*
 * Helpers of subscription bills: application amounts, valuation rows, write-back columns,
 * init write-off, links to revenue bills and to source applications.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * All methods are static and keep no state; each works on the objects passed in, and only
 * updateApplyAmount and the two relation methods touch stored data.
 */
public class FinSubscribeHelper {

    /**
     * 审核时从来源理财申请（按来源单号）的剩余可申购金额中扣减申购金额，反审核时加回，并保存申请单。
     */
    public static void updateApplyAmount(List<DynamicObject> finSubscribes, Boolean isAudit) {
        // Subscriptions without sourbillno are skipped, and amounts are summed per application
        // number, so two subscriptions of 100 and 50 from one application change it once, by 150.
        Map<String, BigDecimal> amountByApplyNo = finSubscribes.stream().filter(f -> f.getString("sourbillno") != null)
                .collect(Collectors.groupingBy(f -> f.getString("sourbillno"),
                        Collectors.reducing(BigDecimal.ZERO, f -> f.getBigDecimal("amount"), BigDecimal::add)));
        // Returning early avoids loading applications with an empty in-list.
        if (amountByApplyNo.isEmpty()) {
            return;
        }
        // Only billno and lastamount are loaded, the one field read for matching and the one field
        // changed.
        DynamicObject[] applys = TmcDataServiceHelper.load("cim_finapply", "billno,lastamount",
                new QFilter("billno", "in", amountByApplyNo.keySet()).toArray());
        for (DynamicObject apply : applys) {
            BigDecimal amount = amountByApplyNo.get(apply.getString("billno"));
            // With lastamount 500 and a summed amount of 150, audit leaves 350 and unaudit
            // restores 500; a null isAudit fails when it is unboxed.
            apply.set("lastamount", isAudit ? apply.getBigDecimal("lastamount").subtract(amount) : apply.getBigDecimal("lastamount").add(amount));
        }
        TmcDataServiceHelper.save(applys);
    }

    /**
     * 没有估值明细时，以理财起始日、理财金额、单位净值和购买份数补充第一行。
     */
    public static void fillValueEntry(DynamicObject finSubscribe) {
        DynamicObjectCollection valueEntry = finSubscribe.getDynamicObjectCollection("valuationentry");
        // Existing valuation rows are left untouched; only an empty collection gets the opening
        // row.
        if (!valueEntry.isEmpty()) {
            return;
        }
        // The row is added to the bill in memory; this method does not save it.
        DynamicObject row = valueEntry.addNew();
        row.set("e_valuationdate", finSubscribe.getDate("valuedate"));
        row.set("e_valuation", finSubscribe.getBigDecimal("amount"));
        row.set("e_iopv", finSubscribe.getBigDecimal("iopv"));
        row.set("e_surpcopies", finSubscribe.getBigDecimal("buycopies"));
    }

    /**
     * 剩余金额 = 理财金额 - 已赎回金额；剩余份数 = 购买份数 - 已赎回份数。
     */
    public static void setBackColumnVals(DynamicObject finSubscribe) {
        // Both values are recomputed from the totals rather than adjusted: an amount of 1000 with
        // 300 redeemed gives a surplus of 700.
        finSubscribe.set("surplusamount", finSubscribe.getBigDecimal("amount").subtract(finSubscribe.getBigDecimal("redeemamount")));
        finSubscribe.set("surpluscopies", finSubscribe.getBigDecimal("buycopies").subtract(finSubscribe.getBigDecimal("redeemcopies")));
    }

    /**
     * 初始化申购单视为已核销，剩余核销金额为0；其他申购单未核销，剩余核销金额为理财金额。
     */
    public static void writeOffInitAmount(DynamicObject finSubscribe) {
        boolean isInit = finSubscribe.getBoolean("isinit");
        finSubscribe.set("bankwriteoffstatus", isInit ? BankWriteOffStatusEnum.C.getValue() : BankWriteOffStatusEnum.A.getValue());
        // An init bill has nothing left to write off, so its residue is zero; any other bill can
        // still write off its whole amount.
        finSubscribe.set("residuewriteoffamount", isInit ? BigDecimal.ZERO : finSubscribe.getBigDecimal("amount"));
    }

    /**
     * 建立理财申购单到收益单的关联关系。
     */
    public static void bindRev2FinsubBotpRelation(DynamicObject revenueBill, DynamicObject finSubscribe) {
        // The target entity is read from the revenue bill's own type, and both bills' ids are
        // used, so both need their ids assigned when this is called.
        TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(), finSubscribe.getLong("id"),
                revenueBill.getDataEntityType().getName(), revenueBill.getLong("id"));
    }

    /**
     * 申购单的直接来源单据：申购单id -> 来源实体 -> 来源单据id。
     */
    public static Map<Long, Map<String, Set<Long>>> getDirSourceBillMsgMap(List<Long> finSubscribeIds) {
        // The two trailing arguments are passed as null, and the result is keyed by subscription
        // id, then by source entity name.
        return TmcBotpHelper.getDirtSourceBillIdMap(CimEntityEnum.cim_finsubscribe.getValue(), finSubscribeIds, null, null);
    }
}
