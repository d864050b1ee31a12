/*
 * Interest accrual jobs (batch submit and un-audit, accrual un-write-off) run through execOperate,
 * as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static kd.tmc.cim.bussiness.JobTestSupport.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Each test reseeds the store through givenData, so no bill or link carries over between tests.
 * The two submit tests share the BATCH template and differ only in which subscription its single
 * entry points to.
 */
class IntBillJobsTest {

    /** Subscription 1 writes its accruals off in red by itself; 2 accrues from its last payment. */
    private static final String BATCH = "{'cim_finsubscribe': ["
            + "{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'surplusamount': 100000.00, 'planrevenue': 3.65,"
            + " 'endinstdate': '2024-03-31', 'isautowritered': true},"
            + "{'id': 2, 'billno': 'FS-2', 'billstatus': 'C', 'surplusamount': 50000.00, 'lastpayinstdate': '2024-02-29'}],"
            + "'cim_intbill_revenue': [{'id': 21, 'billno': 'IR-1', 'billstatus': 'C', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
            + " 'datasource': 'interestrev', 'operatype': 'interestrev', 'writeoffstatus': 'no_writeoff'}],"
            + "'cim_intbill_batch': [{'id': 11, 'billno': 'IB-1', 'billstatus': 'A', 'preintdate': '2024-06-30', 'entry': [{'id': 111,"
            + " 'finbillid': %d, 'finbillno': 'FS-%1$d', 'startdate': '2024-04-01', 'enddate': '2024-06-30', 'intdays': 91,"
            + " 'interestamt': 910.00, 'actualinstamt': 910.00, 'intdetail_tag': '{\\'amount\\': 910.00, \\'details\\': [{\\'beginDate\\':"
            + " \\'2024-04-01 00:00:00\\', \\'endDate\\': \\'2024-06-30 00:00:00\\', \\'days\\': 91, \\'principal\\': 100000.00,"
            + " \\'rate\\': 3.65, \\'basisDay\\': 365, \\'amount\\': 910.00}]}'}]}]}";

    @Test
    void job38BatchSubmitMakesSubmittedAccrualBillsAndWritesTheFormerOffInRed() {
        // String.format fills %d and %1$d with the same argument, so 1 gives the entry finbillid 1
        // and finbillno FS-1. Its 910.00 is 100000 × 3.65% × 91 / 365 = 3650 × 91 / 365, which
        // matches the detail held in intdetail_tag.
        givenData(String.format(BATCH, 1));

        // The batch is still saved (A). Submitting it is expected to create an accrual bill for
        // the entry and record that bill's id on the entry as intbillid, which the next lines read
        // back.
        TmcOperateServiceHelper.execOperate("submit", "cim_intbill_batch", new Object[]{11L}, OperateOption.create());

        DynamicObject entry = stored("cim_intbill_batch", 11).getDynamicObjectCollection("entry").get(0);
        DynamicObject accrual = stored("cim_intbill_revenue", entry.getLong("intbillid"));
        assertEquals("success", entry.getString("status"));
        // The new accrual is left submitted (B), not audited. Its header amount and first entry
        // amount both equal the 910.00 in intdetail_tag, and its start date matches the detail's
        // beginDate.
        assertEquals(Arrays.asList("B", "interestrev", "910.00", "2024-04-01 00:00:00", "910.00"), Arrays.asList(accrual.getString("billstatus"),
                accrual.getString("operatype"), accrual.getString("amount"), accrual.getString("revenuestartdate"),
                accrual.getDynamicObjectCollection("entrys").get(0).getString("erevenueamount")));
        // Accrual 21 was audited and not yet written off for subscription 1. Submitting the newer
        // accrual marks 21 red_writeoff and sets its writeoffpreintbillid to the new bill, so the
        // link runs from the older accrual to the one that wrote it off.
        DynamicObject former = stored("cim_intbill_revenue", 21);
        assertEquals("red_writeoff", former.getString("writeoffstatus"));
        assertEquals(accrual.getLong("id"), former.getLong("writeoffpreintbillid"));
    }

    @Test
    void job38BatchGoesBackToSavedWhenAnAccrualBillFails() {
        // Pointing the same entry at subscription 2 is the only change from the first test, and
        // the submit is expected to fail for that entry.
        givenData(String.format(BATCH, 2));

        // The failure comes out of execOperate as a KDBizException, yet the batch and entry
        // changes asserted below can still be read back after the throw.
        KDBizException e = assertThrows(KDBizException.class,
                () -> TmcOperateServiceHelper.execOperate("submit", "cim_intbill_batch", new Object[]{11L}, OperateOption.create()));

        DynamicObject batch = stored("cim_intbill_batch", 11);
        assertEquals("有提交失败的记录，请重新提交，或者删除。", e.getMessage());
        // The batch goes back to saved (A) rather than staying submitted, and its entry records
        // fail.
        assertEquals("A", batch.getString("billstatus"));
        assertEquals("fail", batch.getDynamicObjectCollection("entry").get(0).getString("status"));
    }

    @Test
    void job39BatchUnauditStopsAtBatchesInProgressAndRedWrittenOffAccruals() {
        // Batch 11 points at accrual 21, which is already red written off. Batch 12 shares
        // subscription 2 with batch 13, which is still submitted (B). Batch 14 points at accrual
        // 22, which is not written off. Batch 13 is not among the ids unaudited, but its presence
        // in the store is what blocks 12.
        givenData("{'cim_intbill_revenue': ["
                + "{'id': 21, 'billno': 'IR-1', 'billstatus': 'C', 'operatype': 'interestrev', 'writeoffstatus': 'red_writeoff'},"
                + "{'id': 22, 'billno': 'IR-2', 'billstatus': 'C', 'operatype': 'interestrev', 'writeoffstatus': 'no_writeoff'}],"
                + "'cim_intbill_batch': ["
                + "{'id': 11, 'billno': 'IB-1', 'billstatus': 'C', 'entry': [{'finbillid': 1, 'intbillid': 21}]},"
                + "{'id': 12, 'billno': 'IB-2', 'billstatus': 'C', 'entry': [{'finbillid': 2, 'intbillid': 0}]},"
                + "{'id': 13, 'billno': 'IB-3', 'billstatus': 'B', 'entry': [{'finbillid': 2, 'intbillid': 0}]},"
                + "{'id': 14, 'billno': 'IB-4', 'billstatus': 'C', 'entry': [{'finbillid': 3, 'intbillid': 22}]}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("unaudit", "cim_intbill_batch", new Object[]{11L, 12L, 14L}, OperateOption.create());

        // execOperate returns here instead of throwing, with the refusals in the validate result.
        // They are compared in order: the in-progress message for 12 comes before the write-off
        // message for 11.
        assertEquals(List.of("存在在途的批量预提，不允许反审核。", "预提记账处理单【IR-1】已经红字冲销，理财收益批量预提单不能反审核。"), messages(result));
        // Only batch 14 goes back to saved (A); batches 11 and 12 stay audited.
        assertEquals(List.of("C", "C", "A"), List.of(stored("cim_intbill_batch", 11).getString("billstatus"),
                stored("cim_intbill_batch", 12).getString("billstatus"), stored("cim_intbill_batch", 14).getString("billstatus")));
    }

    @Test
    void job40OnlyTheWriteOffByTheNewestAccrualIsReversed() {
        // Three accruals of subscription 1 form a chain by createtime: 21 was written off by 22,
        // and 22 by 23, the newest.
        givenData("{'cim_intbill_revenue': ["
                + "{'id': 21, 'billno': 'IR-1', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}, 'createtime': '2024-04-01 09:00:00',"
                + " 'datasource': 'interestrev', 'operatype': 'interestrev', 'writeoffpreintbillid': 22},"
                + "{'id': 22, 'billno': 'IR-2', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}, 'createtime': '2024-07-01 09:00:00',"
                + " 'datasource': 'interestrev', 'operatype': 'interestrev', 'writeoffpreintbillid': 23},"
                + "{'id': 23, 'billno': 'IR-3', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}, 'createtime': '2024-10-01 09:00:00',"
                + " 'datasource': 'interestrev', 'operatype': 'interestrev'}]}");

        // Un-writing-off 22 is allowed because the accrual that wrote it off, 23, is the newest.
        // Un-writing-off 21 is refused because its writer, 22, is followed by a later accrual.
        OperationResult result = TmcOperateServiceHelper.execOperate("unwriteoff", "cim_intbill_revenue", new Object[]{21L, 22L}, OperateOption.create());

        assertEquals(List.of("已存在后续预提单不能反冲销。"), messages(result));
        // There is exactly one refusal and one success: 22 passes and 21 does not.
        assertEquals(List.of(22L), result.getSuccessPkIds());
    }
}
