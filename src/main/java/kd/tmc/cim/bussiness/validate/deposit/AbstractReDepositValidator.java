/*
 * Renewal checks shared by the deposit renewal validators: validate runs validateAutoReDeposit on
 * each bill, and the subclass supplies the messages for in-flight renewal bills, release bills and
 * release applications.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public abstract class AbstractReDepositValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        throw new UnsupportedOperationException("AbstractReDepositValidator.validate: filled by issue 3");
    }

    protected void validateAutoReDeposit(ExtendedDataEntity extData) {
        throw new UnsupportedOperationException("AbstractReDepositValidator.validateAutoReDeposit: filled by issue 3");
    }

    abstract String getExistReDepositBillTip();

    abstract String getExistReleaseBillTip();

    abstract String getExistReleaseApplyTip();
}
