/*
 * Stand-in for the platform's AbstractValidator (the platform itself can't be had here). The host
 * hands in the bills and the operation key, calls validate() and reads the messages it added.
 */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities;

	private String operateKey;

	private final ValidateResult validateResult = new ValidateResult();

	public abstract void validate();

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		validateResult.getAllErrorInfo().add(new OperateErrorInfo(message, ErrorLevel.Error));
	}

	public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
		validateResult.getAllErrorInfo().add(new OperateErrorInfo(message, ErrorLevel.FatalError));
	}

	public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
		validateResult.getAllErrorInfo().add(new OperateErrorInfo(message, ErrorLevel.Warning));
	}
}
