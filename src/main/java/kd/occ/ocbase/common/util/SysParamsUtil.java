package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数
 */
public class SysParamsUtil {

	/**
	 * 是否启用激励金额，未设置时为否
	 */
	public static boolean isUseRebateAmount() {
		DynamicObjectCollection params = QueryServiceHelper.query("ocbase_sysparam", "isuserebateamount", new QFilter[0]);
		return !params.isEmpty() && params.get(0).getBoolean("isuserebateamount");
	}
}
