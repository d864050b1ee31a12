/*
 * Financial application jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.messages;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Runs financial application operations through TmcOperateServiceHelper.execOperate on
 * cim_finapply records seeded by givenData, then checks which ids succeeded and which messages
 * came back.
 */
class FinApplyJobsTest {


    @Test
    void job23OnlyAuditedPurchaseApplicationsWithAmountLeftAndNoPendingSubscriptionArePushed() {
        // Only FA-1 meets every push rule; each other bill breaks exactly one: FA-2 is a
        // redemption, FA-3 has lastamount 0, FA-4 has billstatus B rather than audited C, and FA-5
        // is linked to subscription FS-10, which still sits in status B.
        givenData("{'cim_finapply': ["
                + "{'id': 1, 'billno': 'FA-1', 'billstatus': 'C', 'applytype': 'purchase', 'lastamount': 1000.00},"
                + "{'id': 2, 'billno': 'FA-2', 'billstatus': 'C', 'applytype': 'redeem', 'lastamount': 1000.00},"
                + "{'id': 3, 'billno': 'FA-3', 'billstatus': 'C', 'applytype': 'purchase', 'lastamount': 0.00},"
                + "{'id': 4, 'billno': 'FA-4', 'billstatus': 'B', 'applytype': 'purchase', 'lastamount': 1000.00},"
                + "{'id': 5, 'billno': 'FA-5', 'billstatus': 'C', 'applytype': 'purchase', 'lastamount': 1000.00}],"
                + "'cim_finsubscribe': [{'id': 10, 'billno': 'FS-10', 'billstatus': 'B'}],"
                + "'links': [{'source': {'entity': 'cim_finapply', 'id': 5}, 'target': {'entity': 'cim_finsubscribe', 'id': 10}}]}");

        // All five ids go in one call, so the check has to reject bills one by one rather than
        // fail the whole batch.
        OperationResult result = TmcOperateServiceHelper.execOperate("push", "cim_finapply", new Object[]{1L, 2L, 3L, 4L, 5L}, OperateOption.create());

        assertEquals(List.of(1L), result.getSuccessPkIds());
        // The expected messages come in id order, one each for FA-2, FA-3, FA-4 and FA-5.
        assertEquals(List.of("申请类型为赎回申请，不允许理财申购登记！", "剩余可申购金额为0，不允许理财申购登记！",
                "已审核的理财申请单才允许进行理财申购登记。", "申请单下存在未处理的申购单，不允许理财申购登记！"), messages(result));
    }

    @Test
    void job24ARedemptionApplicationWithARedemptionAlreadyIsNotPushedAgain() {
        // No links entry is seeded here; FA-2 is tied to redemption RD-20 only through RD-20's
        // redeemapply reference.
        givenData("{'cim_finapply': ["
                + "{'id': 1, 'billno': 'FA-1', 'billstatus': 'C', 'applytype': 'redeem', 'finservicestatus': 'unhandle'},"
                + "{'id': 2, 'billno': 'FA-2', 'billstatus': 'C', 'applytype': 'redeem', 'finservicestatus': 'unhandle'}],"
                + "'cim_redeem': [{'id': 20, 'billno': 'RD-20', 'sourcebillid': 0, 'redeemapply': {'entity': 'cim_finapply', 'id': 2}}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("push2redeem", "cim_finapply", new Object[]{1L, 2L}, OperateOption.create());

        assertEquals(List.of(1L), result.getSuccessPkIds());
        // The message quotes the existing redemption's bill number, so it has to be read from the
        // downstream record.
        assertEquals(List.of("已存在下游的理财赎回单“RD-20”，请勿重复下推。"), messages(result));
    }

    @Test
    void job25AnApplicationWithANonSavedSubscriptionStaysAudited() {
        // FA-1 is linked to subscription FS-10 in saved status A, and FA-2 to FS-11 in audited
        // status C.
        givenData("{'cim_finapply': ["
                + "{'id': 1, 'billno': 'FA-1', 'billstatus': 'C', 'applytype': 'purchase'},"
                + "{'id': 2, 'billno': 'FA-2', 'billstatus': 'C', 'applytype': 'purchase'}],"
                + "'cim_finsubscribe': [{'id': 10, 'billno': 'FS-10', 'billstatus': 'A'}, {'id': 11, 'billno': 'FS-11', 'billstatus': 'C'}],"
                + "'links': [{'source': {'entity': 'cim_finapply', 'id': 1}, 'target': {'entity': 'cim_finsubscribe', 'id': 10}},"
                + "{'source': {'entity': 'cim_finapply', 'id': 2}, 'target': {'entity': 'cim_finsubscribe', 'id': 11}}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("unaudit", "cim_finapply", new Object[]{1L, 2L}, OperateOption.create());

        // FA-1 is expected back in status A even though it has a downstream bill, because that
        // bill is only saved; FA-2 stays C and only FS-11 is named in the message.
        assertEquals("A", stored("cim_finapply", 1).getString("billstatus"));
        assertEquals("C", stored("cim_finapply", 2).getString("billstatus"));
        assertEquals(List.of("存在下游单据：cim_finsubscribe FS-11。"), messages(result));
    }
}
