/*
 * Redemption jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.messages;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Each test builds bills from the SUBSCRIPTION fragment and the redeem helper, or from its own
 * JSON. It then runs one operation through execOperate or execOperateWithoutThrow and reads back
 * the stored bills, links and validate messages.
 */
class RedeemJobsTest {

    /** An audited subscription of 100000 bought on 2026-01-05, and a redeem application. */
    private static final String SUBSCRIPTION = "'cim_finsubscribe': [{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'amount': 100000.00,"
            + " 'surplusamount': 100000.00, 'redeemamount': 0.00, 'totalamount': 0.00, 'purchasedate': '2026-01-05',"
            + " 'valuedate': '2026-01-05', 'expiredate': '2026-07-05', 'finservicestatus': 'subscribe_done'}],"
            + "'cim_finapply': [{'id': 7, 'billno': 'AP-1', 'billstatus': 'C', 'applytype': 'redeem', 'amount': 40000.00}]";

    /**
     * Builds one cim_redeem object tied to subscription 1, redeemed by amount, with
     * bankwriteoffstatus A. The fields argument is spliced in as raw JSON, so it must be complete
     * key-value pairs without a trailing comma; redeem(31, "A", "'count': 1") yields {'id': 31,
     * 'billno': 'RD-31', 'billstatus': 'A', ..., 'count': 1}.
     */
    private static String redeem(long id, String billStatus, String fields) {
        return "{'id': " + id + ", 'billno': 'RD-" + id + "', 'billstatus': '" + billStatus + "', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
                + " 'redeemway': 'amount_redeem', 'bankwriteoffstatus': 'A', " + fields + "}";
    }


    @Test
    void job34ExpiringSubscriptionsBecomeRedemptionsOnTheNextWorkingDay() {
        // The expiry date is set to the run date, and that same date is listed as a holiday in the
        // subscription's work calendar. With the product's FOLLOWING rule, the redemption date is
        // expected on the next day, since only today is a holiday.
        String today = DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd");
        // FS-4 has already ended (subscribe_end), so it is refused. Redemption 20 gives FS-1 an
        // existing count of 2.
        givenData("{'bd_product': [{'id': 90, 'graceadjustrule': 'FOLLOWING'}],"
                + "'cim_finsubscribe': [{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'finservicestatus': 'subscribe_done',"
                + " 'amount': 5000.00, 'surplusamount': 5000.00, 'redeemway': 'amount_redeem', 'purchasedate': '2026-01-05',"
                + " 'expiredate': '" + today + "', 'productfactory': {'entity': 'bd_product', 'id': 90},"
                + " 'workcalendar': [{'id': 2, 'holidays': [{'id': 3, 'date': '" + today + "'}]}]},"
                + "{'id': 4, 'billno': 'FS-4', 'billstatus': 'C', 'finservicestatus': 'subscribe_end', 'expiredate': '" + today + "'}],"
                + "'cim_redeem': [{'id': 20, 'billno': 'RD-20', 'billstatus': 'C', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}, 'count': 2, 'redeemdate': '2026-02-01'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("autoredeem", "cim_finsubscribe", new Object[]{1L, 4L}, OperateOption.create());

        // execOperate returns rather than throwing when one of the ids is refused; the single
        // message belongs to FS-4.
        assertEquals(List.of("只有已申购或已部分赎回的单据允许下推赎回单。"), messages(result));
        List<DynamicObject> redeems = Store.get().loadAll("cim_redeem");
        assertEquals(2, redeems.size());
        // In loadAll the seeded redemption 20 comes first and the new one second. The new count is
        // 3, one past the existing 2, and the amount is FS-1's whole surplus of 5000.
        DynamicObject redeem = redeems.get(1);
        assertEquals(List.of(1L, 3L), List.of(redeem.getLong("finbillno"), redeem.getLong("count")));
        assertEquals(0, new BigDecimal("5000").compareTo(redeem.getBigDecimal("amount")));
        assertEquals(DateUtils.getNextDay(DateUtils.getCurrentDate(), 1), redeem.getDate("redeemdate"));
        // The generated redemption is only saved (A), not submitted.
        assertEquals("A", redeem.getString("billstatus"));
    }

    @Test
    void job41SaveSetsTheReceivedAmountAndWritesBackTheApplication() {
        // With combineinst true, the realrevenue 300 is added to the 40000 amount. That gives
        // 40300 for the received amount, for the amount left to write off, and for the
        // application's redeemamount. No links are seeded, so both source links asserted below are
        // made by the save itself.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': ["
                + redeem(31, "A", "'amount': 40000.00, 'redeemdate': '2026-03-01', 'combineinst': true, 'realrevenue': 300.00,"
                + " 'redeemapply': {'entity': 'cim_finapply', 'id': 7}, 'sourcebilltype': 'cim_finapply', 'sourcebillid': 7") + "]}");

        TmcOperateServiceHelper.execOperate("save", "cim_redeem", new Object[]{31L}, OperateOption.create());

        DynamicObject saved = stored("cim_redeem", 31);
        assertEquals(0, new BigDecimal("40300").compareTo(saved.getBigDecimal("recamount")));
        assertEquals(0, new BigDecimal("40300").compareTo(saved.getBigDecimal("residuewriteoffamount")));
        assertEquals("A", saved.getString("bankwriteoffstatus"));
        assertEquals(0, new BigDecimal("40300").compareTo(stored("cim_finapply", 7).getBigDecimal("redeemamount")));
        assertTrue(BFTrackerServiceHelper.findSourceBills("cim_redeem", new Long[]{31L}).get("cim_finapply").contains(7L));
        assertTrue(BFTrackerServiceHelper.findSourceBills("cim_redeem", new Long[]{31L}).get("cim_finsubscribe").contains(1L));
    }

    @Test
    void saveRulesOnDatesAndRedemptionsInProcess() {
        // Redemption 30 is audited on 2026-02-10. Redemption 33 falls on the purchase date
        // 2026-01-05 and is refused because the date must be strictly later. Redemption 34, dated
        // 2026-02-01, is before 30's date and is refused because it must be on or after the last
        // redemption.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': ["
                + redeem(30, "C", "'amount': 1000.00, 'redeemdate': '2026-02-10'") + ","
                + redeem(33, "A", "'amount': 1000.00, 'redeemdate': '2026-01-05'") + ","
                + redeem(34, "A", "'amount': 1000.00, 'redeemdate': '2026-02-01'") + "]}");

        // execOperateWithoutThrow hands back the result, so both refusals can be read in the order
        // of the ids.
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cim_redeem", new Object[]{33L, 34L}, OperateOption.create());

        assertEquals(List.of("赎回单的赎回日期必须大于当前申购单的申购日期2026-01-05。", "赎回日期必须大于等于上一次的赎回日期[2026-02-10]。"), messages(result));

        // This is a fresh store. Redemption 35 is audited on the online channel with no
        // bebankstatus, and the expected message treats it as a redemption still in process, so
        // saving 36 for the same subscription is refused.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': ["
                + redeem(35, "C", "'tradechannel': 'online', 'amount': 1000.00, 'redeemdate': '2026-02-10'") + ","
                + redeem(36, "A", "'amount': 1000.00, 'redeemdate': '2026-02-20'") + "]}");

        // Here the refusal leaves execOperate as a KDBizException carrying the message.
        KDBizException e = assertThrows(KDBizException.class,
                () -> TmcOperateServiceHelper.execOperate("save", "cim_redeem", new Object[]{36L}, OperateOption.create()));
        assertEquals("申购单下存在流程中的赎回单记录未处理，不能保存。", e.getMessage());
    }

    @Test
    void job42SubmitWithoutRevenueSetsTheReceivedAmount() {
        // Without combineinst or isrevenue, the received amount stays at the bare 40000 and the
        // realrevenue of 300 is not added. Submit also moves the bill to B.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "A", "'amount': 40000.00, 'redeemdate': '2026-03-01', 'realrevenue': 300.00") + "]}");

        TmcOperateServiceHelper.execOperate("submit", "cim_redeem", new Object[]{31L}, OperateOption.create());

        DynamicObject submitted = stored("cim_redeem", 31);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(0, new BigDecimal("40000").compareTo(submitted.getBigDecimal("recamount")));
    }

    @Test
    void job42SubmitPushesTheRedemptionRevenue() {
        // The replace inserts planrevenue and basis into the subscription just before
        // purchasedate. The expected revenue is 40000 × 3.65% × 90 / 365 = 360.00, where 90 is the
        // days from the value date 2026-01-05 to the redeem date 2026-04-05 (31 + 28 + 31).
        givenData("{" + SUBSCRIPTION.replace("'purchasedate'", "'planrevenue': 3.65, 'basis': 365, 'purchasedate'") + ", 'cim_redeem': ["
                + redeem(31, "A", "'amount': 40000.00, 'surplusamount': 60000.00, 'redeemdate': '2026-04-05', 'realrevenue': 300.00,"
                + " 'combineinst': true, 'isrevenue': true, 'ispushrev': true") + "]}");

        TmcOperateServiceHelper.execOperate("submit", "cim_redeem", new Object[]{31L}, OperateOption.create());

        // Index 0 is read because the store starts with no revenue bill.
        DynamicObject revenue = Store.get().loadAll("cim_revenue").get(0);
        assertEquals("redeem_revenue", revenue.getString("revenuesort"));
        assertEquals(31L, revenue.getLong("redeemid"));
        assertEquals("B", revenue.getString("billstatus"));
        assertEquals(0, new BigDecimal("360.00").compareTo(revenue.getBigDecimal("revenueamount")));
        // revenueamount holds the computed 360.00, while amount carries the entered realrevenue of
        // 300.00.
        assertEquals(0, new BigDecimal("300.00").compareTo(revenue.getBigDecimal("amount")));
        // The revenue bill is tied to the redemption only through its redeemid field; no target
        // link is recorded for it.
        assertNull(BFTrackerServiceHelper.findTargetBills("cim_redeem", new Long[]{31L}).get("cim_revenue"));
        // combineinst adds realrevenue to the amount: 40000 + 300 = 40300.
        assertEquals(0, new BigDecimal("40300").compareTo(stored("cim_redeem", 31).getBigDecimal("recamount")));
    }

    /** A redemption of 40000 with its pushed revenue bill, and the renewing redemption of a whole second subscription. */
    private static final String AUDIT_DATA = "{" + SUBSCRIPTION.replace("}],", "},"
            + "{'id': 2, 'billno': 'FS-2', 'billstatus': 'C', 'amount': 50000.00, 'surplusamount': 50000.00, 'redeemamount': 0.00,"
            + " 'totalamount': 0.00, 'purchasedate': '2026-01-05', 'valuedate': '2026-01-05', 'expiredate': '2026-07-05'}],") + ", 'cim_redeem': ["
            + redeem(31, "B", "'amount': 40000.00, 'redeemdate': '2026-04-01', 'realrevenue': 290.00, 'isrevenue': true, 'ispushrev': true")
            + ", {'id': 33, 'billno': 'RD-33', 'billstatus': 'B', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 2}, 'redeemway': 'amount_redeem',"
            + " 'bankwriteoffstatus': 'A', 'amount': 50000.00, 'redeemdate': '2026-06-30', 'realrevenue': 0.00, 'isrenewal': true,"
            + " 'renewalamount': 50000.00, 'renewalcopies': 0.00, 'renewaliopv': 1.00}],"
            + "'cim_revenue': [{'id': 41, 'billno': 'RV-1', 'billstatus': 'B', 'revenuesort': 'redeem_revenue', 'redeemid': 31,"
            + " 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}, 'amount': 300.00, 'bankwriteoffstatus': 'A'}]}";

    @Test
    void job43AuditWritesTheSubscriptionBackAuditsItsRevenueAndRenews() {
        // AUDIT_DATA inserts FS-2 by replacing the first subscription's closing }], so both
        // subscriptions land in the same cim_finsubscribe array.
        givenData(AUDIT_DATA);

        TmcOperateServiceHelper.execOperate("audit", "cim_redeem", new Object[]{31L, 33L}, OperateOption.create());

        DynamicObject subscription = stored("cim_finsubscribe", 1);
        // Subscription 1 keeps 100000 − 40000 = 60000, and its total revenue becomes the
        // redemption's realrevenue of 290. The part redemption sets subscribe_part.
        assertEquals(0, new BigDecimal("60000").compareTo(subscription.getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("290").compareTo(subscription.getBigDecimal("totalamount")));
        assertEquals("subscribe_part", subscription.getString("finservicestatus"));
        // Revenue bill 41 is audited, and its amount is taken from the redemption's realrevenue of
        // 290, replacing the stored 300.
        assertEquals("C", stored("cim_revenue", 41).getString("billstatus"));
        assertEquals(0, new BigDecimal("290").compareTo(stored("cim_revenue", 41).getBigDecimal("amount")));
        // Redemption 33 takes FS-2's whole 50000 with isrenewal set. FS-2 therefore ends, and a
        // new subscription is made for the renewalamount.
        assertEquals("subscribe_end", stored("cim_finsubscribe", 2).getString("finservicestatus"));
        DynamicObject renewal = Store.get().loadAll("cim_finsubscribe").stream().filter(f -> f.getBoolean("isrenewal")).findFirst().orElseThrow();
        assertEquals("FS-2", renewal.getString("sourbillno"));
        assertEquals(0, new BigDecimal("50000").compareTo(renewal.getBigDecimal("amount")));
        // The renewal starts on the redeem date 2026-06-30 and ends 181 days later on 2026-12-28.
        // That is the same span as FS-2's 2026-01-05 to 2026-07-05.
        assertEquals("2026-06-30 2026-12-28", DateUtils.formatString(renewal.getDate("valuedate"), "yyyy-MM-dd") + " " + DateUtils.formatString(renewal.getDate("expiredate"), "yyyy-MM-dd"));
    }

    @Test
    void job43ARedemptionWithoutASubscriptionIsAuditedWithNothingToWriteBack() {
        // Redemption 35 has no finbillno, so audit has no subscription to write back. It still
        // reaches C, and subscription 1 keeps its full 100000.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [{'id': 35, 'billno': 'RD-35', 'billstatus': 'B', 'redeemway': 'amount_redeem', 'amount': 1000.00}]}");

        TmcOperateServiceHelper.execOperate("audit", "cim_redeem", new Object[]{35L}, OperateOption.create());

        assertEquals("C", stored("cim_redeem", 35).getString("billstatus"));
        assertEquals(0, new BigDecimal("100000").compareTo(stored("cim_finsubscribe", 1).getBigDecimal("surplusamount")));
    }

    @Test
    void job44UnauditRestoresTheSubscriptionAndRemovesTheRevenueAndTheRenewal() {
        givenData(AUDIT_DATA);
        // The audit runs first so that unaudit has a renewal and an audited revenue bill to undo.
        TmcOperateServiceHelper.execOperate("audit", "cim_redeem", new Object[]{31L, 33L}, OperateOption.create());
        // The renewal's id is read now because after unaudit the row is gone and can no longer be
        // found by its isrenewal flag.
        long renewalId = Store.get().loadAll("cim_finsubscribe").stream().filter(f -> f.getBoolean("isrenewal")).findFirst().orElseThrow().getLong("id");

        TmcOperateServiceHelper.execOperate("unaudit", "cim_redeem", new Object[]{31L, 33L}, OperateOption.create());

        // Unaudit reverses each change: the surplus is back to 100000 and both subscriptions
        // return to subscribe_done. The revenue bill and the renewal are deleted rather than
        // reset.
        assertEquals(0, new BigDecimal("100000").compareTo(stored("cim_finsubscribe", 1).getBigDecimal("surplusamount")));
        assertEquals("subscribe_done", stored("cim_finsubscribe", 1).getString("finservicestatus"));
        assertNull(stored("cim_revenue", 41));
        assertNull(stored("cim_finsubscribe", renewalId));
        assertEquals("subscribe_done", stored("cim_finsubscribe", 2).getString("finservicestatus"));
    }

    @Test
    void unauditIsRefusedOnceTheBankHasTheRedemption() {
        // On the online channel, a bebankstatus of TS blocks unaudit, and execOperate throws with
        // the message.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "C", "'tradechannel': 'online', 'bebankstatus': 'TS', 'amount': 1000.00") + "]}");

        KDBizException e = assertThrows(KDBizException.class,
                () -> TmcOperateServiceHelper.execOperate("unaudit", "cim_redeem", new Object[]{31L}, OperateOption.create()));

        assertEquals("已提交银企，不允许反审核。", e.getMessage());
    }

    @Test
    void job45RecommitCopiesTheRejectedRedemptionAndDropsItsRevenue() {
        // The redemption is audited with bebankstatus TF. The seeded links tie it to application 7
        // as its source and to revenue 41 as its target.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "C", "'amount': 40000.00, 'recamount': 40000.00, 'redeemdate': '2026-03-01',"
                + " 'bebankstatus': 'TF', 'sourcebilltype': 'cim_finapply', 'sourcebillid': 7, 'redeemapply': {'entity': 'cim_finapply', 'id': 7}") + "],"
                + "'cim_revenue': [{'id': 41, 'billno': 'RV-1', 'billstatus': 'B', 'redeemid': 31}],"
                + "'links': [{'source': {'entity': 'cim_finapply', 'id': 7}, 'target': {'entity': 'cim_redeem', 'id': 31}},"
                + "{'source': {'entity': 'cim_redeem', 'id': 31}, 'target': {'entity': 'cim_revenue', 'id': 41}}]}");

        TmcOperateServiceHelper.execOperate("recommitbe", "cim_redeem", new Object[]{31L}, OperateOption.create());

        // The rejected bill is kept and flagged isresubmit, while its revenue bill is deleted.
        assertTrue(stored("cim_redeem", 31).getBoolean("isresubmit"));
        assertNull(stored("cim_revenue", 41));
        // The copy is found through bankcheckflag, which holds the original's id 31. It is saved
        // (A), with bebankstatus cleared to an empty string.
        DynamicObject copy = Store.get().loadAll("cim_redeem").stream().filter(r -> r.getLong("bankcheckflag") == 31L).findFirst().orElseThrow();
        assertEquals("A", copy.getString("billstatus"));
        assertEquals("", copy.getString("bebankstatus"));
        // Application 7's redeemamount is 40000, the copy's bare amount with no revenue added, and
        // the copy is linked back to the application.
        assertEquals(0, new BigDecimal("40000").compareTo(stored("cim_finapply", 7).getBigDecimal("redeemamount")));
        assertTrue(BFTrackerServiceHelper.findSourceBills("cim_redeem", new Long[]{copy.getLong("id")}).get("cim_finapply").contains(7L));
    }

    @Test
    void job46OnlyTheLastRedemptionIsDeleted() {
        // Redemptions 31 and 32 carry counts 1 and 2, so 32 is the last one.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "A", "'count': 1") + "," + redeem(32, "A", "'count': 2") + "]}");

        // Deleting 31 first, while 32 still exists, is refused, and execOperateWithoutThrow keeps
        // that refusal in the result. Deleting 32 afterwards succeeds.
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("delete", "cim_redeem", new Object[]{31L}, OperateOption.create());
        TmcOperateServiceHelper.execOperate("delete", "cim_redeem", new Object[]{32L}, OperateOption.create());

        assertEquals(List.of("不是最后一笔赎回，请按照时间顺序删除。"), messages(result));
        assertNotNull(stored("cim_redeem", 31));
        assertNull(stored("cim_redeem", 32));
    }

    @Test
    void job48WriteOffRules() {
        // Redemption 31 is offline and audited. Redemption 32 has renewal on and is online with
        // bebankstatus TF, so it breaks both rules.
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "C", "'tradechannel': 'offline'") + ","
                + redeem(32, "C", "'isrenewal': true, 'tradechannel': 'online', 'bebankstatus': 'TF'") + "]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("writeoff", "cim_redeem", new Object[]{31L, 32L}, OperateOption.create());

        // Both messages belong to redemption 32, in the order renewal rule first, then the
        // online-status rule.
        assertEquals(List.of(31L), result.getSuccessPkIds());
        assertEquals(List.of("已开启理财续期，不允许核销。", "交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能允许核销。"), messages(result));
    }

    @Test
    void job47RedemptionsArePushedToAReceiptOnlyWhenAuditedAndDoneByTheBank() {
        // Redemption 41 is online with TS, 42 is online with TF, and 43 has renewal on; all three
        // are audited.
        givenData("{'cim_redeem': ["
                + "{'id': 41, 'billno': 'RD-1', 'billstatus': 'C', 'tradechannel': 'online', 'bebankstatus': 'TS', 'bankwriteoffstatus': 'A'},"
                + "{'id': 42, 'billno': 'RD-2', 'billstatus': 'C', 'tradechannel': 'online', 'bebankstatus': 'TF', 'bankwriteoffstatus': 'A'},"
                + "{'id': 43, 'billno': 'RD-3', 'billstatus': 'C', 'isrenewal': true, 'bankwriteoffstatus': 'A'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("pushrec", "cim_redeem", new Object[]{41L, 42L, 43L}, OperateOption.create());

        // Only 41 is pushed to a receipt. Redemption 42 fails the online-status rule and 43 fails
        // the renewal rule, and the messages come in that order.
        assertEquals(List.of("交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能下推收款单。", "已开启理财续期，不允许下推收款单。"), messages(result));
        assertEquals(List.of(41L), result.getSuccessPkIds());
    }
}
