/*
 * Stand-in of the host platform (kd.bos): one validation error of one bill.
 */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class ValidateResult {

    private final ExtendedDataEntity dataEntity;
    private final String message;

    public ValidateResult(ExtendedDataEntity dataEntity, String message) {
        this.dataEntity = dataEntity;
        this.message = message;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return dataEntity.getBillNo();
    }

    public String getMessage() {
        return message;
    }
}
