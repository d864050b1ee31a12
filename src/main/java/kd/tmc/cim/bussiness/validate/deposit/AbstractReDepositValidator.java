/*
 * Renewal checks shared by the deposit renewal validators: validate runs validateAutoReDeposit on
 * each bill. The deposit must be audited and not already ended, and must have no unaudited
 * re-deposit bill, release bill or release application; the subclass supplies the messages for
 * those three in-flight bills.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Subclasses supply only the three messages; because those methods have no access modifier, they
 * are package-private, so a subclass must live in this package.
 */
public abstract class AbstractReDepositValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity extData : dataEntities) {
            validateAutoReDeposit(extData);
        }
    }

    /**
     * Every check runs whatever the earlier ones found, so one bill can collect several error
     * messages; the method is protected, so a subclass can extend or reuse it.
     */
    protected void validateAutoReDeposit(ExtendedDataEntity extData) {
        DynamicObject depositBill = extData.getDataEntity();
        if (!BillStatusEnum.isAudit(depositBill.getString("billstatus"))) {
            this.addErrorMessage(extData, ResManager.loadKDString("续存失败，只有已审核的存款单才能续存。",
                    "AbstractReDepositValidator_1", "tmc-cim-business", new Object[0]));
        }
        if (FinServiceStatusEnum.isSubscribeEnd(depositBill.getString("bizstatus"))) {
            this.addErrorMessage(extData, ResManager.loadKDString("续存失败，存款单存款业务状态为已解活。",
                    "AbstractReDepositValidator_2", "tmc-cim-business", new Object[0]));
        }
        // This looks for an unaudited cim_deposit whose srcdepositno equals this deposit's billno,
        // meaning a renewal already in flight.
        if (DepositHelper.isExistsRedepositBill(depositBill.getString("billno"))) {
            this.addErrorMessage(extData, getExistReDepositBillTip());
        }
        // The filter is shared by the release bill and release application queries, and any
        // billstatus other than audited counts as in flight.
        QFilter unAudited = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // Release bills point to their deposit through finbillno, which holds the deposit's
        // primary key, not its number.
        if (QueryServiceHelper.exists("cim_release", new QFilter("finbillno", "=", depositBill.getPkValue()).and(unAudited).toArray())) {
            this.addErrorMessage(extData, getExistReleaseBillTip());
        }
        // Only applications of the release type count, so pending deposit, renewal or agreement
        // applications on the same deposit do not block the renewal.
        QFilter applyFilter = new QFilter("deposit", "=", depositBill.getPkValue())
                .and("applytype", "=", DepositApplyTypeEnum.RELEASE.getValue()).and(unAudited);
        if (QueryServiceHelper.exists("cim_deposit_apply", applyFilter.toArray())) {
            this.addErrorMessage(extData, getExistReleaseApplyTip());
        }
    }

    /**
     * The message used when the re-deposit check at DepositHelper.isExistsRedepositBill finds an
     * unaudited renewal.
     */
    abstract String getExistReDepositBillTip();

    abstract String getExistReleaseBillTip();

    abstract String getExistReleaseApplyTip();
}
