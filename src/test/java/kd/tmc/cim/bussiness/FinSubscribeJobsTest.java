/*
 * Subscription jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.tmc.cim.bussiness.JobTestSupport.messages;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Runs subscription, initial-subscription and status-change operations through execOperate on
 * seeded data, then reads stored records back to check saved fields and returned messages.
 */
class FinSubscribeJobsTest {

    @Test
    void job30OnlyUnwrittenOffSubscriptionsAreDeleted() {
        // The two saved bills differ only in bankwriteoffstatus, so that field alone decides which
        // one can be deleted.
        givenData("{'cim_finsubscribe': ["
                + "{'id': 1, 'billno': 'FS-1', 'billstatus': 'A', 'bankwriteoffstatus': 'A'},"
                + "{'id': 2, 'billno': 'FS-2', 'billstatus': 'A', 'bankwriteoffstatus': 'C'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("delete", "cim_finsubscribe", new Object[]{1L, 2L}, OperateOption.create());

        // Deletion is checked by reading storage: FS-1 is gone, while FS-2 remains and produces
        // the message.
        assertNull(stored("cim_finsubscribe", 1));
        assertNotNull(stored("cim_finsubscribe", 2));
        assertEquals(List.of("核销状态须是未核销。"), messages(result));
    }

    /**
     * Template for one audited purchase application FA-1; %s takes lastamount through
     * String.format, and the trailing comma lets a subscription list follow inside the same JSON
     * object.
     */
    private static final String APPLY = "'cim_finapply': [{'id': 1, 'billno': 'FA-1', 'billstatus': 'C', 'applytype': 'purchase',"
            + " 'finservicestatus': 'unhandle', 'lastamount': %s}],";
    /**
     * Closes the outer JSON object, so it has to be appended last; it links FA-1 only to
     * subscription FS-10.
     */
    private static final String FROM_APPLY = "'links': [{'source': {'entity': 'cim_finapply', 'id': 1}, 'target': {'entity': 'cim_finsubscribe', 'id': 10}}]}";

    @Test
    void job26SaveCompletesTheBillAndMarksTheSourceApplication() {
        // FS-10 is an ordinary saved bill with no valuation rows, and FS-11 is an initial bill
        // that already carries one valuation row.
        givenData("{" + String.format(APPLY, "1000.00") + "'cim_finsubscribe': ["
                + "{'id': 10, 'billno': 'FS-10', 'billstatus': 'A', 'valuedate': '2024-01-10', 'amount': 300.00, 'buycopies': 300.00, 'iopv': 1.0},"
                + "{'id': 11, 'billno': 'FS-11', 'billstatus': 'A', 'isinit': true, 'amount': 500.00, 'buycopies': 500.00, 'redeemamount': 200.00, 'redeemcopies': 150.00,"
                + " 'valuationentry': [{'id': 111, 'e_valuation': 510.00}]}]," + FROM_APPLY);

        TmcOperateServiceHelper.execOperate("save", "cim_finsubscribe", new Object[]{10L, 11L}, OperateOption.create());

        // FS-10 gains a first valuation row built from its own fields: the date comes from
        // valuedate, the valuation equals amount 300, e_iopv equals iopv 1, and e_surpcopies
        // equals buycopies 300.
        DynamicObject fresh = stored("cim_finsubscribe", 10);
        DynamicObject valuation = fresh.getDynamicObjectCollection("valuationentry").get(0);
        assertEquals("2024-01-10 00:00:00", valuation.getString("e_valuationdate"));
        assertEquals(0, new BigDecimal("300").compareTo(valuation.getBigDecimal("e_valuation")));
        assertEquals(0, BigDecimal.ONE.compareTo(valuation.getBigDecimal("e_iopv")));
        assertEquals(0, new BigDecimal("300").compareTo(valuation.getBigDecimal("e_surpcopies")));
        // The amount still to write off starts at the full 300 and the write-off status starts at
        // A.
        assertEquals(0, new BigDecimal("300").compareTo(fresh.getBigDecimal("residuewriteoffamount")));
        assertEquals("A", fresh.getString("bankwriteoffstatus"));
        DynamicObject init = stored("cim_finsubscribe", 11);
        // The existing valuation row is kept and no second row is added.
        assertEquals(1, init.getDynamicObjectCollection("valuationentry").size());
        // Remaining values are the bought values minus the redeemed ones: amount 500 minus 200
        // gives 300, and copies 500 minus 150 gives 350.
        assertEquals(0, new BigDecimal("300").compareTo(init.getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("350").compareTo(init.getBigDecimal("surpluscopies")));
        // For the initial bill the write-off status is C and nothing is left to write off.
        assertEquals("C", init.getString("bankwriteoffstatus"));
        assertEquals(0, init.getBigDecimal("residuewriteoffamount").signum());
        // FA-1 is updated because of its link to FS-10; FS-11 has no link.
        assertTrue(stored("cim_finapply", 1).getBoolean("issubscribe"));
        assertEquals("handled", stored("cim_finapply", 1).getString("finservicestatus"));
    }

    /**
     * Product card 5 is issued by finance institution 1 and has a minimum purchase amount of
     * 100.00.
     */
    private static final String PRODUCT = "'cim_finproduct': [{'id': 5, 'finorginfo': {'entity': 'bd_finorginfo', 'id': 1}, 'minamount': 100.00}],";

    @Test
    void job27SubmitChecksTheBillAgainstItsProductCard() {
        // The bill fails three product checks: institution 2 against the product's 1, amount
        // 50.125 below the minimum 100.00, and three decimal places on an online trade.
        givenData("{" + PRODUCT + "'cim_finsubscribe': [{'id': 10, 'billno': 'FS-10', 'billstatus': 'A', 'tradechannel': 'online',"
                + " 'product': {'entity': 'cim_finproduct', 'id': 5}, 'finorginfo': {'entity': 'bd_finorginfo', 'id': 2}, 'amount': 50.125}]}");

        // The non-throwing variant returns the failures in the result, so the test can read
        // messages and then confirm the bill is still in status A.
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cim_finsubscribe", new Object[]{10L}, OperateOption.create());

        assertEquals(List.of("理财机构与产品卡片的发行机构不一致。", "理财金额不能小于产品卡片的起购金额100.00。", "银企直联时，理财金额只能保留两位精度。"), messages(result));
        assertEquals("A", stored("cim_finsubscribe", 10).getString("billstatus"));
    }

    @Test
    void job27SubmitOfABillThatAgreesWithItsProductCompletesIt() {
        // This bill matches the product: institution 1, and an amount of 300 that is not below
        // 100.
        givenData("{" + PRODUCT + "'cim_finsubscribe': [{'id': 10, 'billno': 'FS-10', 'billstatus': 'A', 'redeemway': 'copies_redeem',"
                + " 'product': {'entity': 'cim_finproduct', 'id': 5}, 'finorginfo': {'entity': 'bd_finorginfo', 'id': 1},"
                + " 'amount': 300.00, 'buycopies': 300.00, 'iopv': 1.0, 'redeemamount': 100.00}]}");

        TmcOperateServiceHelper.execOperate("submit", "cim_finsubscribe", new Object[]{10L}, OperateOption.create());

        DynamicObject bill = stored("cim_finsubscribe", 10);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(1, bill.getDynamicObjectCollection("valuationentry").size());
        // surplusamount is 300 bought minus 100 redeemed, giving 200.
        assertEquals(0, new BigDecimal("200").compareTo(bill.getBigDecimal("surplusamount")));
        assertEquals("A", bill.getString("bankwriteoffstatus"));
    }

    @Test
    void job28AuditMarksOfflineBillsSubscribedAndTakesTheirAmountFromTheApplication() {
        // Both submitted bills name FA-1 through sourbillno; no links are seeded in this case.
        givenData("{" + String.format(APPLY, "1000.00") + "'cim_finsubscribe': ["
                + "{'id': 10, 'billno': 'FS-10', 'billstatus': 'B', 'sourbillno': 'FA-1', 'tradechannel': 'offline', 'amount': 300.00},"
                + "{'id': 11, 'billno': 'FS-11', 'billstatus': 'B', 'sourbillno': 'FA-1', 'tradechannel': 'online', 'amount': 200.00}]}");

        TmcOperateServiceHelper.execOperate("audit", "cim_finsubscribe", new Object[]{10L, 11L}, OperateOption.create());

        // The offline bill is marked subscribe_done and the online one subscribe_ing.
        assertEquals("subscribe_done", stored("cim_finsubscribe", 10).getString("finservicestatus"));
        assertEquals("subscribe_ing", stored("cim_finsubscribe", 11).getString("finservicestatus"));
        // The expected 700 is 1000 minus the offline bill's 300 only; had the online bill's 200
        // been taken as well, the result would be 500.
        assertEquals(0, new BigDecimal("700").compareTo(stored("cim_finapply", 1).getBigDecimal("lastamount")));
    }

    @Test
    void job29OnlyTheLastAuditedSubscriptionIsUnauditedAndGivesItsAmountBack() throws InterruptedException {
        givenData("{" + String.format(APPLY, "1000.00") + "'cim_finsubscribe': ["
                + "{'id': 10, 'billno': 'FS-10', 'billstatus': 'B', 'sourbillno': 'FA-1', 'tradechannel': 'offline', 'bankwriteoffstatus': 'A', 'amount': 300.00},"
                + "{'id': 11, 'billno': 'FS-11', 'billstatus': 'B', 'sourbillno': 'FA-1', 'tradechannel': 'offline', 'bankwriteoffstatus': 'A', 'amount': 200.00}],"
                + "'links': [{'source': {'entity': 'cim_finapply', 'id': 1}, 'target': {'entity': 'cim_finsubscribe', 'id': 10}},"
                + " {'source': {'entity': 'cim_finapply', 'id': 1}, 'target': {'entity': 'cim_finsubscribe', 'id': 11}}]}");
        // The bills are audited one at a time so that FS-11 is the later audit of the two.
        TmcOperateServiceHelper.execOperate("audit", "cim_finsubscribe", new Object[]{10L}, OperateOption.create());
        // The short pause keeps the two audit times distinct, so FS-11 is the later one.
        Thread.sleep(5);
        TmcOperateServiceHelper.execOperate("audit", "cim_finsubscribe", new Object[]{11L}, OperateOption.create());

        // Both bills are sent together; only the later one, FS-11, is expected to pass the
        // latest-audit check.
        OperationResult result = TmcOperateServiceHelper.execOperate("unaudit", "cim_finsubscribe", new Object[]{10L, 11L}, OperateOption.create());

        assertEquals(List.of(11L), result.getSuccessPkIds());
        assertEquals(List.of("不是最后一笔申购，请按照时间顺序反审核。"), messages(result));
        // FS-11 goes back to subscribe_ing and its auditdate is cleared.
        assertEquals("subscribe_ing", stored("cim_finsubscribe", 11).getString("finservicestatus"));
        assertNull(stored("cim_finsubscribe", 11).get("auditdate"));
        // After both audits lastamount was 1000 minus 300 minus 200, which is 500; unauditing
        // FS-11 returns its 200, giving 700.
        assertEquals(0, new BigDecimal("700").compareTo(stored("cim_finapply", 1).getBigDecimal("lastamount")));
    }

    @Test
    void job31OnlyAmountRedeemedSubscriptionsWithoutPendingRevenueArePushedToRevenue() {
        // FS-10 passes; FS-11 uses copies redemption, and FS-12 already has revenue bill RV-20 in
        // status B that refers to it through finbillno.
        givenData("{'cim_finsubscribe': ["
                + "{'id': 10, 'billno': 'FS-10', 'billstatus': 'C', 'redeemway': 'amount_redeem'},"
                + "{'id': 11, 'billno': 'FS-11', 'billstatus': 'C', 'redeemway': 'copies_redeem'},"
                + "{'id': 12, 'billno': 'FS-12', 'billstatus': 'C', 'redeemway': 'amount_redeem'}],"
                + "'cim_revenue': [{'id': 20, 'billno': 'RV-20', 'billstatus': 'B', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 12}}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("pushrevenue", "cim_finsubscribe", new Object[]{10L, 11L, 12L}, OperateOption.create());

        assertEquals(List.of(10L), result.getSuccessPkIds());
        assertEquals(List.of("只有赎回方式为金额赎回，才允许进行收益操作。", "理财申购单已存在非审核状态的收益单。"), messages(result));
    }

    @Test
    void job32OnlyAuditedSubscribedOfflineOrBankConfirmedBillsArePushedToPayment() {
        // Only FS-10 passes; it is online with bebankstatus TS. Each other bill breaks one rule:
        // FS-11 has status B, FS-12 is a renewal, FS-13 has eassrcid set, FS-14 is subscribe_part,
        // and FS-15 is online with write-off status D.
        givenData("{'cim_finsubscribe': ["
                + "{'id': 10, 'billno': 'FS-10', 'billstatus': 'C', 'finservicestatus': 'subscribe_done', 'tradechannel': 'online', 'bebankstatus': 'TS', 'bankwriteoffstatus': 'A'},"
                + "{'id': 11, 'billno': 'FS-11', 'billstatus': 'B', 'finservicestatus': 'subscribe_done', 'bankwriteoffstatus': 'A'},"
                + "{'id': 12, 'billno': 'FS-12', 'billstatus': 'C', 'isrenewal': true, 'finservicestatus': 'subscribe_done', 'bankwriteoffstatus': 'C'},"
                + "{'id': 13, 'billno': 'FS-13', 'billstatus': 'C', 'eassrcid': 'E1', 'finservicestatus': 'subscribe_done', 'bankwriteoffstatus': 'A'},"
                + "{'id': 14, 'billno': 'FS-14', 'billstatus': 'C', 'finservicestatus': 'subscribe_part', 'bankwriteoffstatus': 'A'},"
                + "{'id': 15, 'billno': 'FS-15', 'billstatus': 'C', 'finservicestatus': 'subscribe_done', 'tradechannel': 'online', 'bankwriteoffstatus': 'D'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("pushpay", "cim_finsubscribe", new Object[]{10L, 11L, 12L, 13L, 14L, 15L}, OperateOption.create());

        assertEquals(List.of(10L), result.getSuccessPkIds());
        // Messages follow id order from FS-11 to FS-15, one per rejected bill.
        assertEquals(List.of("单据状态须为已审核。", "续期生成的理财申购单不允许下推付款单。", "EAS同步过来的数据不允许下推付款单。", "理财业务状态须为已申购。",
                "交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能下推付款单。", "核销状态须是未核销或者已核销。"), messages(result));
    }

    @Test
    void job33WriteOffRefusesBillsAlreadyPaidOrNotSubscribed() {
        // FS-10 meets the write-off rules; FS-11 is already pushed to payment and is still
        // subscribe_ing.
        givenData("{'cim_finsubscribe': ["
                + "{'id': 10, 'billno': 'FS-10', 'billstatus': 'C', 'finservicestatus': 'subscribe_done', 'bankwriteoffstatus': 'A'},"
                + "{'id': 11, 'billno': 'FS-11', 'billstatus': 'C', 'ispushpay': true, 'finservicestatus': 'subscribe_ing', 'bankwriteoffstatus': 'D'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("writeoff", "cim_finsubscribe", new Object[]{10L, 11L}, OperateOption.create());

        assertEquals(List.of(10L), result.getSuccessPkIds());
        // Both messages belong to FS-11, so a single bill can report more than one failed rule.
        assertEquals(List.of("已生成付款单不允许核销。", "理财业务状态须为已申购。"), messages(result));
    }

    @Test
    void job36InitSubmitChecksTheHandEnteredValues() {
        // FSI-10 is valid. FSI-11 breaks three rules: a last revenue date without an
        // earned-revenue amount, a last accrual date of 2024-02-29 before the last revenue date of
        // 2024-03-31, and a redeemed amount of 1200 above the 1000 invested.
        givenData("{'cim_finsubscribe_init': ["
                + "{'id': 10, 'billno': 'FSI-10', 'billstatus': 'A', 'redeemway': 'amount_redeem', 'amount': 1000.00},"
                + "{'id': 11, 'billno': 'FSI-11', 'billstatus': 'A', 'redeemway': 'amount_redeem', 'amount': 1000.00, 'handredeemamt': 1200.00,"
                + " 'handlastrevenuedate': '2024-03-31', 'handendpredate': '2024-02-29'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("submit", "cim_finsubscribe_init", new Object[]{10L, 11L}, OperateOption.create());

        // FSI-10 moves to status B while FSI-11 returns the three messages.
        assertEquals("B", stored("cim_finsubscribe_init", 10).getString("billstatus"));
        assertEquals(List.of("上次收益日与已收益金额要么同时为空要么同时不为空。", "上次预提日不能小于上次收益日。", "已赎回金额（初始化）应小于或等于理财金额。"), messages(result));
    }

    /**
     * Template of two status-change bills, US-1 with new status TS and US-2 with TF, both aimed at
     * subscription 1; %s sets that subscription's isupdatingstatus flag.
     */
    private static final String STATUS_CHANGE = "{'cim_finsubscribe': [{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'isupdatingstatus': %s}],"
            + "'cim_finupdatestatus': [{'id': 5, 'billno': 'US-1', 'billstatus': 'A', 'sourcetype': 'cim_finsubscribe',"
            + " 'sourcebillid': 1, 'entrys': [{'id': 51, 'statusnew': 'TS'}]},"
            + "{'id': 6, 'billno': 'US-2', 'billstatus': 'A', 'sourcetype': 'cim_finsubscribe',"
            + " 'sourcebillid': 1, 'entrys': [{'id': 61, 'statusnew': 'TF'}]}]}";

    @Test
    void job37SubmitMarksTheSourceAndAuditsItselfWhenAsked() {
        givenData(String.format(STATUS_CHANGE, "false"));

        TmcOperateServiceHelper.execOperate("submit", "cim_finupdatestatus", new Object[]{5L}, OperateOption.create());

        // With new status TS, submit carries US-1 on to audited C, writes TS into the
        // subscription's bebankstatus and leaves the flag false.
        assertEquals("C", stored("cim_finupdatestatus", 5).getString("billstatus"));
        assertEquals("TS", stored("cim_finsubscribe", 1).getString("bebankstatus"));
        assertFalse(stored("cim_finsubscribe", 1).getBoolean("isupdatingstatus"));

        TmcOperateServiceHelper.execOperate("submit", "cim_finupdatestatus", new Object[]{6L}, OperateOption.create());

        // With new status TF, US-2 stops at submitted B and sets the subscription's
        // isupdatingstatus flag.
        assertEquals("B", stored("cim_finupdatestatus", 6).getString("billstatus"));
        assertTrue(stored("cim_finsubscribe", 1).getBoolean("isupdatingstatus"));
    }

    @Test
    void job37SubmitIsRefusedWhileTheSourceIsBeingUpdated() {
        // The source is seeded with the update flag already set, so submit has to be refused.
        givenData(String.format(STATUS_CHANGE, "true"));

        // The throwing variant of execOperate is used here, so the refusal surfaces as a
        // KDBizException whose message is checked, and the bill stays in status A.
        KDBizException e = assertThrows(KDBizException.class,
                () -> TmcOperateServiceHelper.execOperate("submit", "cim_finupdatestatus", new Object[]{5L}, OperateOption.create()));

        assertEquals("当前单据包含未完成的修改理财办理状态单。请先完成修改状态流程后再进行操作。", e.getMessage());
        assertEquals("A", stored("cim_finupdatestatus", 5).getString("billstatus"));
    }
}
