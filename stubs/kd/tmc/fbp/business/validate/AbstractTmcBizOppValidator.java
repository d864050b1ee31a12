/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: the base of the application's validators.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    /** The fields the validator reads; the store's bills carry every field. */
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    @Override
    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;
}
