/*
 * Deposit jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class DepositJobsTest {

    @Test
    void job4DeletingAResubmittedCopyClearsTheFlagOnItsSource() {
        givenData("{'cim_deposit_apply': ["
                + "{'id': 1, 'billno': 'DA-1', 'billstatus': 'A', 'isresubmit': true},"
                + "{'id': 2, 'billno': 'DA-2', 'billstatus': 'A', 'resubmitbillid': 1}]}");

        TmcOperateServiceHelper.execOperate("delete", "cim_deposit_apply", new Object[]{2L}, OperateOption.create());

        assertNull(stored("cim_deposit_apply", 2));
        assertFalse(stored("cim_deposit_apply", 1).getBoolean("isresubmit"));
    }

    @Test
    void job13UnauditRollsTheDepositBackToTheLatestOtherAccrual() {
        givenData("{'cim_deposit': [{'id': 1, 'billno': 'D-1', 'billstatus': 'C', 'endpreinstdate': '2026-03-31',"
                + " 'lastrevenuedate': '2026-01-31'}],"
                + "'cim_depositpreint': ["
                + "{'id': 21, 'billno': 'P-1', 'billstatus': 'C', 'sourcebillid': 1, 'operatetype': 'preint',"
                + " 'writeoffstatus': 'no_writeoff', 'prestenddate': '2026-02-28'},"
                + "{'id': 22, 'billno': 'P-2', 'billstatus': 'C', 'sourcebillid': 1, 'operatetype': 'preint',"
                + " 'writeoffstatus': 'no_writeoff', 'prestenddate': '2026-03-31'}]}");

        TmcOperateServiceHelper.execOperate("unaudit", "cim_depositpreint", new Object[]{22L}, OperateOption.create());

        assertEquals("2026-02-27", DateUtils.formatString(stored("cim_deposit", 1).getDate("endpreinstdate"), "yyyy-MM-dd"));
        assertEquals("A", stored("cim_depositpreint", 22).getString("billstatus"));
    }
}
