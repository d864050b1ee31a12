/*
 * Runs the submit checks for a deposit initialization bill, comparing the hand-entered release,
 * accrual and revenue fields with the deposit amount and the value date. Each rule is handed to a
 * DepositHelper method, and a true result is treated as a violation. Every failed rule adds its
 * own message, and all rules run for every bill. The selector lists each field that validate reads
 * so it is present on the loaded entity.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Descripion: 存款初始化提交校验器
 */
public class DepositInitSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("handredeemamt");
        selector.add("amount");
        selector.add("intdate");
        selector.add("handendpredate");
        selector.add("handlastrevenuedate");
        selector.add("handrevenueamt");
        selector.add("handlastredeemdate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 已解活金额<=存款金额
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject initBill = extData.getDataEntity();
            BigDecimal handRedeemAmt = initBill.getBigDecimal("handredeemamt");
            // A true result adds the message that the released amount must not exceed the deposit
            // amount. The release amount read above is reused by the pairing check that follows.
            boolean broken = DepositHelper.validateHandRedeemAmt(handRedeemAmt, initBill.getBigDecimal("amount"));
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("已解活金额必须小于等于存款金额。", "DepositInitSubmitValidator_1", "tmc-cim-business", new Object[0]));
            }
//  校验日期跟金额是否成对出现
            Date handRedeemDate = initBill.getDate("handlastredeemdate");
            // The same pairing helper is used further down for the revenue date and amount. Here
            // it requires the last release date and the released amount to be both empty or both
            // filled.
            broken = DepositHelper.validateHandAmtAndDate(handRedeemDate, handRedeemAmt);
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("“最后一次解活时间”与“已解活金额”的值应满足条件：“同时为空”，或者“同时不为空”。", "DepositInitSubmitValidator_8", "tmc-cim-business", new Object[0]));
            }
//      上次预提结束日期应大于存款起息日
            Date startDate = initBill.getDate("intdate");
            Date lastPreDate = initBill.getDate("handendpredate");
            // The value date read here is reused by the revenue date check and the release date
            // check below, so this read must stay before them.
            broken = DepositHelper.validateHandEndPre(lastPreDate, startDate);
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("上次预提结束日必须大于存款起息日。", "DepositInitSubmitValidator_2", "tmc-cim-business", new Object[0]));
            }

//      上次收益日期应大于等于存款起息日
            Date lastRevenueDate = initBill.getDate("handlastrevenuedate");
            broken = DepositHelper.validateHandLastRev(lastRevenueDate, startDate);
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("上次收益日必须大于等于存款起息日。", "DepositInitSubmitValidator_3", "tmc-cim-business", new Object[0]));
            }
//       上次收益日与已收益金额要么同时为空要么同时不为空
            BigDecimal handRevenueAmt = initBill.getBigDecimal("handrevenueamt");
            broken = DepositHelper.validateHandAmtAndDate(lastRevenueDate, handRevenueAmt);
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("上次收益日与已收益金额要么同时为空要么同时不为空。", "DepositInitSubmitValidator_4", "tmc-cim-business", new Object[0]));
            }

//      上次预提日不能小于上次收益日
            broken = DepositHelper.validateHandEndPreAndRev(lastPreDate, lastRevenueDate);
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("上次预提日不能小于上次收益日。", "DepositInitSubmitValidator_7", "tmc-cim-business", new Object[0]));
            }

//       最后一次解活时间应晚于或等于存款起息日
            broken = DepositHelper.validateHandLastRev(handRedeemDate, startDate);
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("最后一次解活时间应晚于或等于存款起息日。", "DepositInitSubmitValidator_9", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
