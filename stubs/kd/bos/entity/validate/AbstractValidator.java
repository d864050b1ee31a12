/*
 * Stand-in of the host platform (kd.bos): the base of an operation's validators. The host hands
 * each validator the operation's key and option, and collects its errors.
 */
package kd.bos.entity.validate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private static final Map<String, String> OPERATION_NAMES = Map.of("save", "保存", "submit", "提交", "audit", "审核",
            "unaudit", "反审核", "delete", "删除");

    private String operateKey;
    private OperateOption option;
    private ValidateResultCollection validateResult;

    public void initialize(String operateKey, OperateOption option, ValidateResultCollection validateResult) {
        this.operateKey = operateKey;
        this.option = option;
        this.validateResult = validateResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperationName() {
        return OPERATION_NAMES.getOrDefault(operateKey, operateKey);
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getValidateErrors().add(new ValidateResult(dataEntity, message));
    }
}
