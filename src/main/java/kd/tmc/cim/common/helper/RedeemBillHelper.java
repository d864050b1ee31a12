/*
 * Helpers of redemption bills: links, received amount, init write-off, source applications,
 * and the checks of earlier redemptions and revenue bills.
 */
package kd.tmc.cim.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class RedeemBillHelper {

    public static void dealBotpRelation(DynamicObject redeemBill) {
        throw new UnsupportedOperationException("RedeemBillHelper.dealBotpRelation: filled by issue 6");
    }

    public static void setRecAmount(DynamicObject redeemBill) {
        throw new UnsupportedOperationException("RedeemBillHelper.setRecAmount: filled by issue 6");
    }

    public static void writeOffInitAmount(DynamicObject redeemBill) {
        throw new UnsupportedOperationException("RedeemBillHelper.writeOffInitAmount: filled by issue 6");
    }

    public static void writeBackFinApply(DynamicObject[] redeemBills) {
        throw new UnsupportedOperationException("RedeemBillHelper.writeBackFinApply: filled by issue 6");
    }

    public static Map<Long, Date> checkLastRedeemDate(List<Long> finBillIds) {
        throw new UnsupportedOperationException("RedeemBillHelper.checkLastRedeemDate: filled by issue 6");
    }

    public static Map<Long, Long> getFinRedMapFromDb(List<ExtendedDataEntity> dataEntities) {
        throw new UnsupportedOperationException("RedeemBillHelper.getFinRedMapFromDb: filled by issue 6");
    }

    public static String checkIsLastRevenue(Object finBillId, DynamicObject revenueBill, String dataSource) {
        throw new UnsupportedOperationException("RedeemBillHelper.checkIsLastRevenue: filled by issue 6");
    }
}
