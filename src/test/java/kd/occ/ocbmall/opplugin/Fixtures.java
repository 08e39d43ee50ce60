/*
 * Test helpers that build records, add entry rows, save them and run a validator the way an
 * operation would. object and row share fill, which sets alternating name and value arguments. run
 * wraps each bill in an ExtendedDataEntity and sets the operate key before validate. It returns
 * only the messages, in the order the validator reported them.
 */
package kd.occ.ocbmall.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds master data and bills the way the platform holds them, and runs a validator as the platform does.
 */
public final class Fixtures {

	public static DynamicObject object(String entityName, long id, Object... fieldsAndValues) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
		object.set("id", id);
		return fill(object, fieldsAndValues);
	}

	public static DynamicObject row(DynamicObject parent, String entry, Object... fieldsAndValues) {
		return fill(parent.getDynamicObjectCollection(entry).addNew(), fieldsAndValues);
	}

	public static void save(DynamicObject... rows) {
		SaveServiceHelper.save(rows);
	}

	public static List<String> run(AbstractValidator validator, String operateKey, DynamicObject... bills) {
		validator.setDataEntities(Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
		validator.setOperateKey(operateKey);
		validator.validate();
		// Levels are dropped here, so tests that check them read getValidateResult from the
		// validator they passed in.
		return validator.getValidateResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
	}

	private static DynamicObject fill(DynamicObject object, Object... fieldsAndValues) {
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return object;
	}
}
