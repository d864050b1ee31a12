/*
 * Redemption jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class RedeemJobsTest {

    /** An audited subscription of 100000 bought on 2026-01-05, and a redeem application. */
    private static final String SUBSCRIPTION = "'cim_finsubscribe': [{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'amount': 100000.00,"
            + " 'surplusamount': 100000.00, 'redeemamount': 0.00, 'totalamount': 0.00, 'purchasedate': '2026-01-05',"
            + " 'valuedate': '2026-01-05', 'expiredate': '2026-07-05', 'finservicestatus': 'subscribe_done'}],"
            + "'cim_finapply': [{'id': 7, 'billno': 'AP-1', 'billstatus': 'C', 'applytype': 'redeem', 'amount': 40000.00}]";

    private static String redeem(long id, String billStatus, String fields) {
        return "{'id': " + id + ", 'billno': 'RD-" + id + "', 'billstatus': '" + billStatus + "', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
                + " 'redeemway': 'amount_redeem', 'bankwriteoffstatus': 'A', " + fields + "}";
    }

    private static List<String> messages(OperationResult result) {
        return result.getValidateResult().getValidateErrors().stream().map(ValidateResult::getMessage).collect(Collectors.toList());
    }

    @Test
    void job34ExpiringSubscriptionsBecomeRedemptionsOnTheNextWorkingDay() {
        String today = DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd");
        givenData("{'bd_product': [{'id': 90, 'graceadjustrule': 'FOLLOWING'}],"
                + "'cim_finsubscribe': [{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'finservicestatus': 'subscribe_done',"
                + " 'amount': 5000.00, 'surplusamount': 5000.00, 'redeemway': 'amount_redeem', 'purchasedate': '2026-01-05',"
                + " 'expiredate': '" + today + "', 'productfactory': {'entity': 'bd_product', 'id': 90},"
                + " 'workcalendar': [{'id': 2, 'holidays': [{'id': 3, 'date': '" + today + "'}]}]},"
                + "{'id': 4, 'billno': 'FS-4', 'billstatus': 'C', 'finservicestatus': 'subscribe_end', 'expiredate': '" + today + "'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("autoredeem", "cim_finsubscribe", new Object[]{1L, 4L}, OperateOption.create());

        assertEquals(List.of("只有已申购或已部分赎回的单据允许下推赎回单。"), messages(result));
        List<DynamicObject> redeems = Store.get().loadAll("cim_redeem");
        assertEquals(1, redeems.size());
        assertEquals(1L, redeems.get(0).getLong("finbillno"));
        assertEquals(0, new BigDecimal("5000").compareTo(redeems.get(0).getBigDecimal("amount")));
        assertEquals(DateUtils.getNextDay(DateUtils.getCurrentDate(), 1), redeems.get(0).getDate("redeemdate"));
        assertEquals("A", redeems.get(0).getString("billstatus"));
    }

    @Test
    void job41SaveSetsTheReceivedAmountAndWritesBackTheApplication() {
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': ["
                + redeem(31, "A", "'amount': 40000.00, 'redeemdate': '2026-03-01', 'combineinst': true, 'realrevenue': 300.00,"
                + " 'redeemapply': {'entity': 'cim_finapply', 'id': 7}, 'sourcebilltype': 'cim_finapply', 'sourcebillid': 7") + ","
                + redeem(32, "A", "'redeemdate': '2026-03-01'") + "]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("save", "cim_redeem", new Object[]{31L, 32L}, OperateOption.create());

        assertEquals(List.of("请填写\"赎回金额\"。"), messages(result));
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
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': ["
                + redeem(30, "C", "'amount': 1000.00, 'redeemdate': '2026-02-10'") + ","
                + redeem(33, "A", "'amount': 1000.00, 'redeemdate': '2026-01-05'") + ","
                + redeem(34, "A", "'amount': 1000.00, 'redeemdate': '2026-02-01'") + "]}");

        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cim_redeem", new Object[]{33L, 34L}, OperateOption.create());

        assertEquals(List.of("赎回单的赎回日期必须大于当前申购单的申购日期2026-01-05。", "赎回日期必须大于等于上一次的赎回日期[2026-02-10]。"), messages(result));

        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': ["
                + redeem(35, "B", "'amount': 1000.00, 'redeemdate': '2026-02-10'") + ","
                + redeem(36, "A", "'amount': 1000.00, 'redeemdate': '2026-02-20'") + "]}");

        KDBizException e = assertThrows(KDBizException.class,
                () -> TmcOperateServiceHelper.execOperate("save", "cim_redeem", new Object[]{36L}, OperateOption.create()));
        assertEquals("申购单下存在流程中的赎回单记录未处理，不能保存。", e.getMessage());
    }

    @Test
    void job42SubmitWithoutRevenueSetsTheReceivedAmount() {
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "A", "'amount': 40000.00, 'redeemdate': '2026-03-01', 'realrevenue': 300.00") + "]}");

        TmcOperateServiceHelper.execOperate("submit", "cim_redeem", new Object[]{31L}, OperateOption.create());

        DynamicObject submitted = stored("cim_redeem", 31);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(0, new BigDecimal("40000").compareTo(submitted.getBigDecimal("recamount")));
    }

    @Test
    void job45RecommitCopiesTheRejectedRedemptionAndDropsItsRevenue() {
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "C", "'amount': 40000.00, 'redeemdate': '2026-03-01',"
                + " 'bebankstatus': 'TF', 'sourcebilltype': 'cim_finapply', 'sourcebillid': 7") + "],"
                + "'cim_revenue': [{'id': 41, 'billno': 'RV-1', 'billstatus': 'B', 'redeemid': 31}],"
                + "'links': [{'source': {'entity': 'cim_finapply', 'id': 7}, 'target': {'entity': 'cim_redeem', 'id': 31}},"
                + "{'source': {'entity': 'cim_redeem', 'id': 31}, 'target': {'entity': 'cim_revenue', 'id': 41}}]}");

        TmcOperateServiceHelper.execOperate("recommitbe", "cim_redeem", new Object[]{31L}, OperateOption.create());

        assertTrue(stored("cim_redeem", 31).getBoolean("isresubmit"));
        assertNull(stored("cim_revenue", 41));
        DynamicObject copy = Store.get().loadAll("cim_redeem").stream().filter(r -> r.getLong("bankcheckflag") == 31L).findFirst().orElseThrow();
        assertEquals("A", copy.getString("billstatus"));
        assertEquals("", copy.getString("bebankstatus"));
        assertTrue(BFTrackerServiceHelper.findSourceBills("cim_redeem", new Long[]{copy.getLong("id")}).get("cim_finapply").contains(7L));
    }

    @Test
    void job46OnlyTheLastRedemptionIsDeleted() {
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "A", "'count': 1") + "," + redeem(32, "A", "'count': 2") + "]}");

        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("delete", "cim_redeem", new Object[]{31L}, OperateOption.create());
        TmcOperateServiceHelper.execOperate("delete", "cim_redeem", new Object[]{32L}, OperateOption.create());

        assertEquals(List.of("不是最后一笔赎回，请按照时间顺序删除。"), messages(result));
        assertNotNull(stored("cim_redeem", 31));
        assertNull(stored("cim_redeem", 32));
    }

    @Test
    void job48WriteOffRules() {
        givenData("{" + SUBSCRIPTION + ", 'cim_redeem': [" + redeem(31, "C", "'tradechannel': 'offline'") + ","
                + redeem(32, "C", "'isrenewal': true, 'tradechannel': 'online', 'bebankstatus': 'TF'") + "]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("writeoff", "cim_redeem", new Object[]{31L, 32L}, OperateOption.create());

        assertEquals(List.of(31L), result.getSuccessPkIds());
        assertEquals(List.of("已开启理财续期，不允许核销。", "交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能允许核销。"), messages(result));
    }
}
