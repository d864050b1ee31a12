/*
 * Subscription jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

class FinSubscribeJobsTest {

    @Test
    void job30OnlyUnwrittenOffSubscriptionsAreDeleted() {
        givenData("{'cim_finsubscribe': ["
                + "{'id': 1, 'billno': 'FS-1', 'billstatus': 'A', 'bankwriteoffstatus': 'A'},"
                + "{'id': 2, 'billno': 'FS-2', 'billstatus': 'A', 'bankwriteoffstatus': 'C'}]}");

        OperationResult result = TmcOperateServiceHelper.execOperate("delete", "cim_finsubscribe", new Object[]{1L, 2L}, OperateOption.create());

        assertNull(stored("cim_finsubscribe", 1));
        assertNotNull(stored("cim_finsubscribe", 2));
        assertEquals("核销状态须是未核销。", result.getValidateResult().getValidateErrors().get(0).getMessage());
    }

    private static final String STATUS_CHANGE = "{'cim_finsubscribe': [{'id': 1, 'billno': 'FS-1', 'billstatus': 'C', 'isupdatingstatus': %s}],"
            + "'cim_finupdatestatus': [{'id': 5, 'billno': 'US-1', 'billstatus': 'A', 'sourcetype': 'cim_finsubscribe',"
            + " 'sourcebillid': 1, 'entrys': [{'id': 51, 'statusnew': 'TS'}]}]}";

    @Test
    void job37SubmitMarksTheSourceAndAuditsItselfWhenAsked() {
        givenData(String.format(STATUS_CHANGE, "false"));

        TmcOperateServiceHelper.execOperate("submit", "cim_finupdatestatus", new Object[]{5L}, OperateOption.create());

        assertTrue(stored("cim_finsubscribe", 1).getBoolean("isupdatingstatus"));
        assertEquals("C", stored("cim_finupdatestatus", 5).getString("billstatus"));
    }

    @Test
    void job37SubmitIsRefusedWhileTheSourceIsBeingUpdated() {
        givenData(String.format(STATUS_CHANGE, "true"));

        KDBizException e = assertThrows(KDBizException.class,
                () -> TmcOperateServiceHelper.execOperate("submit", "cim_finupdatestatus", new Object[]{5L}, OperateOption.create()));

        assertEquals("当前单据包含未完成的修改理财办理状态单。请先完成修改状态流程后再进行操作。", e.getMessage());
        assertEquals("A", stored("cim_finupdatestatus", 5).getString("billstatus"));
    }
}
