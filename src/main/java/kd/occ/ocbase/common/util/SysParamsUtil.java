/*
 * Reads the system parameter record and answers the rebate-amount switch from it;
 * RebateServiceHelper also uses getSysParams.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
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
		DynamicObject params = getSysParams();
		return params != null && params.getBoolean("isuserebateamount");
	}

	/**
	 * 系统参数行，未设置时为null
	 */
	public static DynamicObject getSysParams() {
		// No filter is applied, so every row is read, only the first is used, and only the three
		// columns the callers read are selected.
		DynamicObjectCollection params = QueryServiceHelper.query("ocbase_sysparam", "isuserebateamount,controltime,controltype", new QFilter[0]);
		return params.isEmpty() ? null : params.get(0);
	}
}
