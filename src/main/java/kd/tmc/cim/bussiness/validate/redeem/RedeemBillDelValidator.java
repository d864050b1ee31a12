/*
 * Checks each redemption bill before deletion on its own, so a bill can collect both errors.
 */
package kd.tmc.cim.bussiness.validate.redeem;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 赎回单删除校验
 */
public class RedeemBillDelValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // count and bankwriteoffstatus are loaded because the two checks compare them; finbillno
        // supplies the purchase bill the redemptions are grouped under.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("count");
        selector.add("bankwriteoffstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redeem = dataEntity.getDataEntity();

            // Any status other than the A value counts as already written off, including an empty
            // status.
            if (!BankWriteOffStatusEnum.A.getValue().equals(redeem.getString("bankwriteoffstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("核销状态须是未核销。", "RedeemBillDelValidator_2", "tmc-cim-business", new Object[0]));
            }

            int count = redeem.getInt("count");
            DynamicObject finBillF7 = redeem.getDynamicObject("finbillno");
            // Runs one existence query per bill. For example, with redemptions numbered 1, 2 and 3
            // under the same purchase bill, deleting number 2 fails because number 3 exists, so
            // deletion must go from the highest count down.
            QFilter qFilter = new QFilter("finbillno", "=", finBillF7.getPkValue());
            qFilter.and("count", ">", count);
            boolean exists = TmcDataServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), qFilter.toArray());

            if (exists) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("不是最后一笔赎回，请按照时间顺序删除。",
                    "RedeemBillDelValidator_1", "tmc-cim-business", new Object[0]));
            }
        }

    }

}
