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

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

class RevenueJobsTest {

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
