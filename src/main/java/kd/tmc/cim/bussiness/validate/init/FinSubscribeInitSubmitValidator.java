/*
 * Runs the submit checks for a subscription initialization bill. It first checks the revenue date
 * and amount pairing and the accrual date against the revenue date, then checks the redeemed
 * fields chosen by the redeem way. Copy-based redemption checks redeemed copies against bought
 * copies and requires the redeemed copies, unit net value and amount to be all empty or all
 * filled. Amount-based redemption only compares the redeemed amount with the subscription amount.
 * The messages reuse the deposit submit keys.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Descripion: 申购初始化提交校验器
 */
public class FinSubscribeInitSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("handlastrevenuedate");
        selector.add("handendpredate");
        selector.add("handrevenueamt");
        selector.add("handredeemamt");
        selector.add("redeemway");
        selector.add("handredeemcopies");
        selector.add("buycopies");
        selector.add("amount");
        selector.add("handiopv");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject init = extData.getDataEntity();
            BigDecimal handRevAmt = init.getBigDecimal("handrevenueamt");
            Date lastRevenueDate = init.getDate("handlastrevenuedate");
            // As in the deposit submit check, a true result from the DepositHelper call is treated
            // as a violation.
            boolean broken = DepositHelper.validateHandAmtAndDate(lastRevenueDate, handRevAmt);
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("上次收益日与已收益金额要么同时为空要么同时不为空。", "DepositInitSubmitValidator_4", "tmc-cim-business", new Object[0]));
            }
//      上次预提日不能小于上次收益日
            Date lastPreDate = init.getDate("handendpredate");
            broken = DepositHelper.validateHandEndPreAndRev(lastPreDate, lastRevenueDate);
            if (broken) {
                this.addErrorMessage(extData, ResManager.loadKDString("上次预提日不能小于上次收益日。", "DepositInitSubmitValidator_7", "tmc-cim-business", new Object[0]));
            }

            // 已赎回部分单位净值(初始化)
            String redeemWay = init.getString("redeemway");
            // RedeemWayEnum.isCopiesRedeem picks the branch. Any redeem way it rejects falls to
            // the amount branch.
            if (RedeemWayEnum.isCopiesRedeem(redeemWay)) {
                BigDecimal handRedCopy = init.getBigDecimal("handredeemcopies");
                BigDecimal buyCopy = init.getBigDecimal("buycopies");
                // compareTo ignores scale, so equal copy counts such as 10.0 and 10 pass. Only
                // more redeemed copies than bought copies adds the error.
                if (handRedCopy.compareTo(buyCopy) > 0) {
                    this.addErrorMessage(extData, ResManager.loadKDString("“已赎回份数（初始化）”应小于或等于“购买份数”。", "DepositInitSubmitValidator_10", "tmc-cim-business", new Object[0]));
                }

                BigDecimal handIopv = init.getBigDecimal("handiopv");
                BigDecimal handAmmt = init.getBigDecimal("handredeemamt");
                // The inner test runs only when at least one of the three values is empty. All
                // three empty passes. A mix, such as copies and net value filled but amount empty,
                // adds the error. When none is empty, this block is skipped.
                if (EmptyUtil.isAnyoneEmpty(handRedCopy, handIopv, handAmmt)) {
                    if (EmptyUtil.isEmpty(handRedCopy) && EmptyUtil.isEmpty(handIopv) && EmptyUtil.isEmpty(handAmmt)) {
                        // 全部为空，校验通过
                    } else {
                        // 校验不通过 按赎回单位净值赎回, 则已赎回金额（初始化）、已赎回份数（初始化）、已赎回部分单位净值（初始化）三个字段必须同时为空，或者同时不为空。
                        this.addErrorMessage(extData, ResManager.loadKDString("操作失败，“已赎回金额（初始化）/已赎回份数（初始化）/已赎回部分单位净值（初始化）”的字段值应满足条件：“全部为空”，或者“全部为不空”。",
                                "DepositInitSubmitValidator_12", "tmc-cim-business", new Object[0]));
                    }
                }
            } else {
                // 按赎回金额赎回
                BigDecimal handRedAmt = init.getBigDecimal("handredeemamt");
                BigDecimal amt = init.getBigDecimal("amount");
                // compareTo ignores scale, so 100.00 against 100 counts as equal and passes. Only
                // a strictly larger redeemed amount adds the error.
                if (handRedAmt.compareTo(amt) > 0) {
                    this.addErrorMessage(extData, ResManager.loadKDString("已赎回金额（初始化）应小于或等于理财金额。", "DepositInitSubmitValidator_11", "tmc-cim-business", new Object[0]));
                }
            }
        }
    }

}
