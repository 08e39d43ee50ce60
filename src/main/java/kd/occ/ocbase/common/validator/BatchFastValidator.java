/*
 * Routes validation by operate key: save and submit each receive the whole batch, and any other
 * key does nothing. Both hooks are empty until a subclass overrides them.
 */
package kd.occ.ocbase.common.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 批量校验：按操作把全部单据交给保存或提交的校验
 */
public abstract class BatchFastValidator extends AbstractValidator {

	@Override
	public void validate() {
		if ("save".equals(getOperateKey())) {
			save(dataEntities);
		} else if ("submit".equals(getOperateKey())) {
			submit(dataEntities);
		}
	}

	public void save(ExtendedDataEntity[] datas) {
	}

	public void submit(ExtendedDataEntity[] datas) {
	}
}
