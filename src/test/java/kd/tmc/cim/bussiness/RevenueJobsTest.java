/*
 * Revenue jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.messages;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Each test seeds bills through givenData as single-quoted JSON keyed by entity name, runs one
 * operation through TmcOperateServiceHelper.execOperate, then reads the stored bills back with
 * stored and the error texts with messages. Values are compared as getString renders them, so
 * decimals keep their scale ("910.00", not "910") and dates print as "yyyy-MM-dd HH:mm:ss".
 */
class RevenueJobsTest {

    /**
     * Shared subscription: 100000 at a plan rate of 3.65% gives 10.00 of revenue a day over the
     * 365 days of 2024, with revenue already booked through endinstdate 2024-03-31. Tests build
     * variants with String.replace on exact substrings, and replace changes nothing when its
     * target is absent, so rewording this literal can quietly drop a field a test relies on.
     */
    private static final String SUBSCRIPTION = "{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'amount': 100000.00, 'surplusamount': 100000.00,"
            + " 'planrevenue': 3.65, 'valuedate': '2024-01-01', 'expiredate': '2024-12-31', 'endinstdate': '2024-03-31'}";

    @Test
    void job35SubscriptionsBecomeAuditedRevenueBillsOfWhatIsStillToCome() {
        // futureamount is slipped in before endinstdate; 2740.00 is the 274 days from 2024-04-01
        // to 2024-12-30 at 10.00 a day.
        givenData("{'cim_finsubscribe': [" + SUBSCRIPTION.replace("'endinstdate'", "'futureamount': 2740.00, 'endinstdate'") + "]}");
        OperateOption option = OperateOption.create();
        // The billstatus variable set to "audit" carries the generated bill on to status C.
        option.setVariableValue("billstatus", "audit");

        TmcOperateServiceHelper.execOperate("autorevenue", "cim_finsubscribe", new Object[]{1L}, option);

        // The revenue bill is found through the first link the store recorded, whose target is the
        // bill generated from the subscription.
        DynamicObject revenue = stored("cim_revenue", Store.get().links().get(0).targetId);
        // The bill starts the day after endinstdate and ends the day before expiredate; finbillno
        // reads as "1" because getString of a reference gives its primary key.
        assertEquals(List.of("C", "2740.00", "2740.00", "1", "2024-04-01 00:00:00", "2024-12-30 00:00:00"), List.of(revenue.getString("billstatus"),
                revenue.getString("amount"), revenue.getString("revenueamount"), revenue.getString("finbillno"),
                revenue.getString("revenuestartdate"), revenue.getString("revenueenddate")));
        // 910.00 is the year's plan of 3650.00 less the 2740.00 just booked.
        assertEquals("910.00", stored("cim_finsubscribe", 1).getString("futureamount"));
    }

    @Test
    void automaticRevenueStopsAfterSavingWhenNoStatusIsAsked() {
        // This replace drops endinstdate altogether and puts futureamount in its place.
        givenData("{'cim_finsubscribe': [" + SUBSCRIPTION.replace("'endinstdate': '2024-03-31'", "'futureamount': 2740.00") + "]}");

        TmcOperateServiceHelper.execOperate("autorevenue", "cim_finsubscribe", new Object[]{1L}, OperateOption.create());

        // With no billstatus variable, the generated bill is left at A.
        assertEquals("A", stored("cim_revenue", Store.get().links().get(0).targetId).getString("billstatus"));
    }

    @Test
    void job49SaveRebuildsARedemptionsRevenueFromItsValues() {
        // Bill 31 has no revenue start and gets one computed; bill 32 already starts on
        // 2024-07-01, the same day as redeemDate. The arrival date must be later than the start,
        // so the one expected error belongs to bill 32.
        givenData("{'cim_finsubscribe': [" + SUBSCRIPTION + "], 'cim_revenue': ["
                + "{'id': 31, 'billno': 'REV-1', 'revenuesort': 'redeem_revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}},"
                + "{'id': 32, 'billno': 'REV-2', 'revenuesort': 'redeem_revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
                + " 'revenuestartdate': '2024-07-01'}]}");
        OperateOption option = OperateOption.create();
        // These variables carry the redemption: its date, the revenue actually received, the
        // principal left afterwards and the principal redeemed. The redeemed amount, not the
        // surplus, is the base of the interest, as the last save test shows.
        option.setVariableValue("redeemDate", "2024-07-01");
        option.setVariableValue("realRevenue", "460.00");
        option.setVariableValue("surplusAmount", "50000.00");
        option.setVariableValue("amount", "50000.00");

        OperationResult result = TmcOperateServiceHelper.execOperate("save", "cim_revenue", new Object[]{31L, 32L}, option);

        DynamicObject revenue = stored("cim_revenue", 31);
        assertEquals(List.of("到账日期必须大于收益计算开始日。"), messages(result));
        // 50000 × 3.65% × 91 / 365 from 2024-04-01, the day after the last revenue, to the redemption
        assertEquals(List.of("B", "2024-04-01 00:00:00", "90", "455.00", "3.6901", "460.00", "A"), List.of(revenue.getString("billstatus"),
                revenue.getString("revenuestartdate"), revenue.getString("revenuedays"), revenue.getString("revenueamount"),
                revenue.getString("realrate"), revenue.getString("residuewriteoffamount"), revenue.getString("bankwriteoffstatus")));
        // The entry row counts 91 days, 2024-04-01 up to 2024-07-01, while the header's
        // revenuedays shows 90. The realrate of 3.6901 checked above is 460.00 / (50000 × 91 /
        // 365) × 100, to four places.
        assertEquals("91", revenue.getDynamicObjectCollection("entrys").get(0).getString("days"));
    }

    @Test
    void job53AWrittenOffRevenueBillIsNotDeleted() {
        // Bill 11 is not yet written off (A) and bill 12 is (C).
        givenData("{'cim_revenue': ["
                + "{'id': 11, 'billno': 'REV-1', 'billstatus': 'A', 'bankwriteoffstatus': 'A'},"
                + "{'id': 12, 'billno': 'REV-2', 'billstatus': 'A', 'bankwriteoffstatus': 'C'}]}");

        // Delete reports the broken rule by throwing KDBizException rather than adding it to the
        // result. Each bill therefore gets its own call, and the deletion of bill 11 is checked on
        // its own.
        KDBizException e = assertThrows(KDBizException.class,
                () -> TmcOperateServiceHelper.execOperate("delete", "cim_revenue", new Object[]{12L}, OperateOption.create()));
        TmcOperateServiceHelper.execOperate("delete", "cim_revenue", new Object[]{11L}, OperateOption.create());

        assertEquals("核销状态须是未核销。", e.getMessage());
        assertNotNull(stored("cim_revenue", 12));
        assertNull(stored("cim_revenue", 11));
    }

    @Test
    void job50SubmitComputesTheInterestAndChecksTheRevenueStart() {
        // The second subscription is a copy with id 2, so its revenue is also expected to start on
        // 2024-04-01. Bill 32 states 2024-03-15, so submit rejects it with the start-date-changed
        // message and it stays at A. Bill 31 starts exactly on 2024-04-01 and goes through.
        givenData("{'cim_finsubscribe': [" + SUBSCRIPTION + ", " + SUBSCRIPTION.replace("'id': 1", "'id': 2") + "], 'cim_revenue': ["
                + "{'id': 31, 'billno': 'REV-1', 'revenuesort': 'revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
                + " 'revenuestartdate': '2024-04-01', 'expiredate': '2024-07-01', 'amount': 905.00, 'initrealrevenue': 105.00},"
                + "{'id': 32, 'billno': 'REV-2', 'billstatus': 'A', 'revenuesort': 'redeem_revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 2},"
                + " 'revenuestartdate': '2024-03-15', 'expiredate': '2024-07-01', 'amount': 300.00}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("submit", "cim_revenue", new Object[]{31L, 32L}, OperateOption.create());

        DynamicObject revenue = stored("cim_revenue", 31);
        assertEquals(List.of("收益单收益计算开始日发生了变化，请在单据页面确认后提交。"), messages(result));
        // 100000 × 3.65% × 91 / 365; 905 less the 105 written off at the start
        assertEquals(List.of("B", "910.00", "800.00", "D"), List.of(revenue.getString("billstatus"), revenue.getString("revenueamount"),
                revenue.getString("residuewriteoffamount"), revenue.getString("bankwriteoffstatus")));
        assertEquals("A", stored("cim_revenue", 32).getString("billstatus"));
    }

    @Test
    void job51AuditRecomputesThePlanLessTheRevenueBooked() {
        // Bill 30 is already audited and not among the ids, yet its 900.00 is still subtracted, so
        // the subtraction reaches beyond the bills in this call.
        givenData("{'cim_finsubscribe': [" + SUBSCRIPTION + "], 'cim_revenue': ["
                + "{'id': 30, 'billno': 'REV-0', 'billstatus': 'C', 'revenuesort': 'revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}, 'amount': 900.00},"
                + "{'id': 31, 'billno': 'REV-1', 'billstatus': 'B', 'revenuesort': 'revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}, 'amount': 910.00},"
                + "{'id': 32, 'billno': 'REV-2', 'billstatus': 'B', 'revenuesort': 'redeem_revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}, 'amount': 460.00}]}");

        TmcOperateServiceHelper.execOperate("audit", "cim_revenue", new Object[]{31L, 32L}, OperateOption.create());

        DynamicObject finSubscribe = stored("cim_finsubscribe", 1);
        // 100000 × 3.65% over the 365 days of 2024, less 900 and 910; the redemption's revenue doesn't count
        assertEquals(List.of("3650.00", "1840.00"), List.of(finSubscribe.getString("revenuecalamount"), finSubscribe.getString("futureamount")));
        // The redemption bill is still audited even though its 460.00 is left out of futureamount.
        assertEquals("C", stored("cim_revenue", 32).getString("billstatus"));
    }

    @Test
    void job52UnauditStopsAtWrittenOffAndRedemptionRevenueBills() {
        // Bill 31 is written off (C), bill 32 is a redemption, and bill 33 breaks neither rule.
        givenData("{'cim_revenue': ["
                + "{'id': 31, 'billno': 'REV-1', 'billstatus': 'C', 'revenuesort': 'revenue', 'bankwriteoffstatus': 'C', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}},"
                + "{'id': 32, 'billno': 'REV-2', 'billstatus': 'C', 'revenuesort': 'redeem_revenue', 'bankwriteoffstatus': 'A', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}},"
                + "{'id': 33, 'billno': 'REV-3', 'billstatus': 'C', 'revenuesort': 'revenue', 'bankwriteoffstatus': 'A', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
                + " 'datasource': 'revenue', 'revenueenddate': '2024-06-30'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("unaudit", "cim_revenue", new Object[]{31L, 32L, 33L}, OperateOption.create());

        // The messages come in the order of the ids, one per rejected bill, and both rejected
        // bills keep status C.
        assertEquals(List.of("核销状态须是未核销。", "赎回收益类型的收益单据此处不允许反审核。"), messages(result));
        assertEquals(List.of("C", "C", "A"), List.of(stored("cim_revenue", 31).getString("billstatus"),
                stored("cim_revenue", 32).getString("billstatus"), stored("cim_revenue", 33).getString("billstatus")));
    }

    @Test
    void job54OnlyAuditedRevenueOfAPaidOutRedemptionIsPushedToAReceipt() {
        // Bill 32's redemption 41 has principal-and-interest rollover on (isrollcapital), and bill
        // 33 is only submitted (B).
        givenData("{'cim_redeem': [{'id': 41, 'billno': 'RD-1', 'isrollcapital': true}], 'cim_revenue': ["
                + "{'id': 31, 'billno': 'REV-1', 'billstatus': 'C', 'revenuesort': 'revenue', 'bankwriteoffstatus': 'A', 'amount': 910.00},"
                + "{'id': 32, 'billno': 'REV-2', 'billstatus': 'C', 'revenuesort': 'redeem_revenue', 'redeemid': 41, 'bankwriteoffstatus': 'C', 'amount': 460.00},"
                + "{'id': 33, 'billno': 'REV-3', 'billstatus': 'B', 'revenuesort': 'revenue', 'bankwriteoffstatus': 'A', 'amount': 300.00}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("pushrec", "cim_revenue", new Object[]{31L, 32L, 33L}, OperateOption.create());

        // Bill 32 is also written off (C) but draws only the rollover message here.
        assertEquals(List.of("赎回单开启本息续存时，不允许下推收款单。", "单据状态须为已审核。"), messages(result));
        // List.of(31L) equals only a list holding the Long 31, so the success ids must come back
        // as Long, not Integer.
        assertEquals(List.of(31L), result.getSuccessPkIds());
    }

    @Test
    void job55WriteOffNamesEveryRuleABillBreaks() {
        // Bill 32 is written off, has a negative amount and is merged interest all at once.
        givenData("{'cim_revenue': ["
                + "{'id': 31, 'billno': 'REV-1', 'billstatus': 'C', 'bankwriteoffstatus': 'A', 'amount': 910.00},"
                + "{'id': 32, 'billno': 'REV-2', 'billstatus': 'C', 'bankwriteoffstatus': 'C', 'combineinst': true, 'amount': -5.00}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("writeoff", "cim_revenue", new Object[]{31L, 32L}, OperateOption.create());

        // All three messages for bill 32 are expected in this order, so write-off reports every
        // rule a bill breaks rather than stopping at the first.
        assertEquals(List.of("核销状态须是未核销。", "实际收益金额为负数，不允许核销。", "收益合并的理财收益单不允许核销。"), messages(result));
        assertEquals(List.of(31L), result.getSuccessPkIds());
    }

    @Test
    void saveOfARedemptionThatEndsTheSubscriptionTakesWhatIsLeftFromTheValueDate() {
        // Without endinstdate no revenue has been booked yet, so the redemption's revenue starts
        // at the value date 2024-01-01.
        givenData("{'cim_finsubscribe': [" + SUBSCRIPTION.replace(", 'endinstdate': '2024-03-31'", "") + "], 'cim_revenue': ["
                + "{'id': 31, 'billno': 'REV-1', 'revenuesort': 'redeem_revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}}]}");
        OperateOption option = OperateOption.create();
        option.setVariableValue("redeemDate", "2024-02-01");
        option.setVariableValue("realRevenue", "300.00");
        option.setVariableValue("surplusAmount", "0.00");
        // surplusAmount 0.00 with amount 100000.00 redeems the whole principal.
        option.setVariableValue("amount", "100000.00");

        TmcOperateServiceHelper.execOperate("save", "cim_revenue", new Object[]{31L}, option);

        DynamicObject revenue = stored("cim_revenue", 31);
        // 100000 × 3.65% × 31 / 365 from the value date
        assertEquals(List.of("2024-01-01 00:00:00", "310.00"), List.of(revenue.getString("revenuestartdate"), revenue.getString("revenueamount")));
    }

    @Test
    void accrualSubmitCountsTheAccrualDayAndWritesTheFormerAccrualOffWhenTheProductSaysSo() {
        // Product 7 sets isautowritered, and the replace on 'billstatus' points the subscription
        // at it. Bill 21 is an audited, not yet written-off accrual of the same subscription; bill
        // 22 is the new accrual submitted here.
        givenData("{'cim_product': [{'id': 7, 'isautowritered': true}],"
                + " 'cim_finsubscribe': [" + SUBSCRIPTION.replace("'billstatus'", "'product': {'entity': 'cim_product', 'id': 7}, 'billstatus'") + "],"
                + " 'cim_intbill_revenue': ["
                + "{'id': 21, 'billno': 'IR-1', 'billstatus': 'C', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
                + " 'datasource': 'interestrev', 'operatype': 'interestrev', 'writeoffstatus': 'no_writeoff'},"
                + "{'id': 22, 'billno': 'IR-2', 'billstatus': 'A', 'revenuesort': 'revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
                + " 'datasource': 'interestrev', 'operatype': 'interestrev', 'revenuestartdate': '2024-04-01', 'expiredate': '2024-06-30'}]}");

        TmcOperateServiceHelper.execOperate("submit", "cim_intbill_revenue", new Object[]{22L}, OperateOption.create());

        DynamicObject accrual = stored("cim_intbill_revenue", 22);
        // 100000 × 3.65% × 91 / 365, 2024-06-30 included
        assertEquals(List.of("910.00", "2024-06-30 00:00:00"), List.of(accrual.getString("revenueamount"),
                accrual.getDynamicObjectCollection("entrys").get(0).getString("enddate")));
        // Submitting bill 22 turns the former accrual 21 to red_writeoff, as the product's
        // isautowritered asks.
        assertEquals("red_writeoff", stored("cim_intbill_revenue", 21).getString("writeoffstatus"));
    }
}
