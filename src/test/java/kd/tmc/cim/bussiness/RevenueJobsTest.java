/*
 * Revenue jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

class RevenueJobsTest {

    /** The validators' messages of the operation, in order. */
    static List<String> messages(OperationResult result) {
        return result.getValidateResult().getValidateErrors().stream().map(ValidateResult::getMessage).collect(Collectors.toList());
    }

    private static final String SUBSCRIPTION = "{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'amount': 100000.00, 'surplusamount': 100000.00,"
            + " 'planrevenue': 3.65, 'valuedate': '2024-01-01', 'expiredate': '2024-12-31', 'endinstdate': '2024-03-31'}";

    @Test
    void job49SaveRebuildsARedemptionsRevenueFromItsValues() {
        givenData("{'cim_finsubscribe': [" + SUBSCRIPTION + "], 'cim_revenue': ["
                + "{'id': 31, 'billno': 'REV-1', 'revenuesort': 'redeem_revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1}},"
                + "{'id': 32, 'billno': 'REV-2', 'revenuesort': 'redeem_revenue', 'finbillno': {'entity': 'cim_finsubscribe', 'id': 1},"
                + " 'revenuestartdate': '2024-07-01'}]}");
        OperateOption option = OperateOption.create();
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
        assertEquals("91", revenue.getDynamicObjectCollection("entrys").get(0).getString("days"));
    }

    @Test
    void job53AWrittenOffRevenueBillIsNotDeleted() {
        givenData("{'cim_revenue': ["
                + "{'id': 11, 'billno': 'REV-1', 'billstatus': 'A', 'bankwriteoffstatus': 'A'},"
                + "{'id': 12, 'billno': 'REV-2', 'billstatus': 'A', 'bankwriteoffstatus': 'C'}]}");

        KDBizException e = assertThrows(KDBizException.class,
                () -> TmcOperateServiceHelper.execOperate("delete", "cim_revenue", new Object[]{12L}, OperateOption.create()));
        TmcOperateServiceHelper.execOperate("delete", "cim_revenue", new Object[]{11L}, OperateOption.create());

        assertEquals("核销状态须是未核销。", e.getMessage());
        assertNotNull(stored("cim_revenue", 12));
        assertNull(stored("cim_revenue", 11));
    }
}
