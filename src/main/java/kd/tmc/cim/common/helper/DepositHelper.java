/*
 * Helpers of deposit bills: settlement-center and notice deposits, the push of a release bill,
 * release values written back to the deposit, and the checks of hand-entered init values
 * (the validateHand* methods return true when the rule is violated).
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositHelper {

    /** The bill's deposit institution is of the clearing-house (settlement center) type. */
    public static boolean isSettleCenterBill(DynamicObject bill) {
        return FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(bill.getString("finorginfo.finorgtype.type"));
    }

    /** The bill is of a notice-deposit entity (cim_noticedeposit, cim_noticerelease, ifm_notice_*). */
    public static boolean isNoticeDeposit(DynamicObject bill) {
        return bill.getDataEntityType().getName().contains("notice");
    }

    /** Pushes the release application to a cim_release bill by the conversion rule and saves it. */
    public static void doPush2ReleaseBill(DynamicObject apply) {
        TmcOperateServiceHelper.execOperate("save", "cim_release", TmcBotpHelper.push(apply, "cim_release"), OperateOption.create());
    }

    /**
     * Real annual rate in percent: the realised revenue over the sum of principal x days / day
     * basis of the entry rows.
     */
    public static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal realRevenueAmt) {
        return RevenueCalcHelper.calcRealRate(rows, realRevenueAmt, "instprincipalamt", "instdays", "ratetrandays");
    }

    /** Setting kd.cim.relateappset (system property), off by default. */
    public static boolean isCimRelateAppSet() {
        return Boolean.getBoolean("kd.cim.relateappset");
    }

    /** The release's amount and date onto its deposit: released amount, surplus, last release date, status. */
    public static void setSrcDepositBillValues(DynamicObject depositBill, DynamicObject releaseBill) {
        BigDecimal redeemAmount = depositBill.getBigDecimal("redeemamount").add(releaseBill.getBigDecimal("amount"));
        BigDecimal surplusAmount = depositBill.getBigDecimal("amount").subtract(redeemAmount);
        depositBill.set("redeemamount", redeemAmount);
        depositBill.set("surplusamount", surplusAmount);
        depositBill.set("lastredeemdate", releaseBill.getDate("redeemdate"));
        depositBill.set("bizstatus", surplusAmount.signum() > 0
                ? FinServiceStatusEnum.subscribe_part.getValue() : FinServiceStatusEnum.subscribe_end.getValue());
    }

    /** An unaudited re-deposit bill exists whose srcdepositno is the deposit's billno. */
    public static boolean isExistsRedepositBill(String depositBillNo) {
        QFilter filter = new QFilter("srcdepositno", "=", depositBillNo)
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.exists("cim_deposit", filter.toArray());
    }

    /** The source deposits (sourcebillid) of the revenue bills, by id. */
    public static Map<Long, DynamicObject> getDepositId2BillMap(DynamicObject[] revenueBills) {
        Object[] depositIds = Arrays.stream(revenueBills).map(r -> r.getLong("sourcebillid")).distinct().toArray();
        DynamicObject[] depositBills = TmcDataServiceHelper.load("cim_deposit", "id,lastrevenuedate",
                new QFilter("id", "in", depositIds).toArray());
        return Arrays.stream(depositBills).collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
    }

    /** Broken when the released amount is larger than the deposit amount. */
    public static boolean validateHandRedeemAmt(BigDecimal handRedeemAmt, BigDecimal amount) {
        return handRedeemAmt.compareTo(amount) > 0;
    }

    /** Broken when one of the date and the amount is empty and the other is not. */
    public static boolean validateHandAmtAndDate(Date date, BigDecimal amount) {
        return EmptyUtil.isEmpty(date) != EmptyUtil.isEmpty(amount);
    }

    /** Broken when the last accrual end date is not after the value date. */
    public static boolean validateHandEndPre(Date lastPreDate, Date startDate) {
        return lastPreDate != null && startDate != null && lastPreDate.compareTo(startDate) <= 0;
    }

    /** Broken when the date is before the value date. */
    public static boolean validateHandLastRev(Date date, Date startDate) {
        return date != null && startDate != null && date.compareTo(startDate) < 0;
    }

    /** Broken when the last accrual end date is before the last revenue date. */
    public static boolean validateHandEndPreAndRev(Date lastPreDate, Date lastRevenueDate) {
        return lastPreDate != null && lastRevenueDate != null && lastPreDate.compareTo(lastRevenueDate) < 0;
    }
}
