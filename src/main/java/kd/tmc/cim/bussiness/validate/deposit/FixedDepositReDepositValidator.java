/*
 * Adds renewal rules on top of the parent's renewal checks and supplies the message texts for
 * in-flight renewal bills, release bills and release applications. The extra rules apply only when
 * the operation's variables lack the OPERATE_BY_USER key.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 定期存款续存校验器
 */
public class FixedDepositReDepositValidator extends AbstractReDepositValidator {

    @Override
    protected void validateAutoReDeposit(ExtendedDataEntity extData) {
        // The parent's checks run first, so their messages come before the ones added here.
        super.validateAutoReDeposit(extData);
        DynamicObject depositBill = extData.getDataEntity();
        Map<String, String> opMap = this.getOption().getVariables();
        if (!opMap.containsKey("OPERATE_BY_USER")) {
            Date expireDate = depositBill.getDate("expiredate");
            // An empty expiry date passes. Otherwise the expiry must equal
            // DateUtils.getCurrentDate() exactly under Date.compareTo, so a differing time of day
            // fails.
            if (EmptyUtil.isNoEmpty(expireDate)
                    && expireDate.compareTo(DateUtils.getCurrentDate()) != 0) {
                this.addErrorMessage(extData,
                        ResManager.loadKDString("续存失败，只有“到期日期”等于今日的存款单才能自动续存。",
                                "FixedDepositReDepositValidator_2", "tmc-cim-business", new Object[0]));
            }
            // 到期续存
            String expireRedeposit = depositBill.getString("expireredeposit");
            // The expiry renewal setting must be one of the values that
            // ExpireRedepositTypeEnum.isAutoRedeposit accepts; any other value, including empty,
            // adds the second message.
            if (!ExpireRedepositTypeEnum.isAutoRedeposit(expireRedeposit)) {
                this.addErrorMessage(extData,
                    ResManager.loadKDString("续存失败，只有“到期续存”等于自动本金续存或自动本息续存的存款单才能自动续存。",
                        "FixedDepositReDepositValidator_3", "tmc-cim-business", new Object[0]));
            }
        }
    }

    /**
     * Message for an existing in-flight renewal bill, loaded through ResManager under key
     * FixedDepositReDepositValidator_1.
     */
    String getExistReDepositBillTip() {
        return ResManager.loadKDString("续存失败，已存在在途的续存单。",
                "FixedDepositReDepositValidator_1", "tmc-cim-business", new Object[0]);
    }

    String getExistReleaseBillTip() {
        return ResManager.loadKDString("续存失败，存在在途的解活单。",
                "FixedDepositReDepositValidator_4", "tmc-cim-business", new Object[0]);
    }

    String getExistReleaseApplyTip() {
        return ResManager.loadKDString("续存失败，存在在途的解活申请单。",
                "FixedDepositReDepositValidator_5", "tmc-cim-business", new Object[0]);
    }
}
