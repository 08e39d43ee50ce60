package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;

/**
 * 预付款（返利账户）余额核对
 */
public class RebateServiceHelper {

	/**
	 * 逐单核对收款抵扣：各行本次抵扣金额之和达到应收金额，且每行不超过订货渠道对应账户类型的余额时为已收款，
	 * 否则为未收款；控制时点与控制方式取自系统参数
	 */
	public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> orders) {
		DynamicObjectCollection params = QueryServiceHelper.query("ocbase_sysparam", "controltime,controltype", new QFilter[0]);
		String controlTime = params.isEmpty() ? null : params.get(0).getString("controltime");
		String controlType = params.isEmpty() ? null : params.get(0).getString("controltype");
		ControlTimeEnum time = Arrays.stream(ControlTimeEnum.values()).filter(value -> value.getValue().equals(controlTime))
				.findFirst().orElse(ControlTimeEnum.NO_CONTROL);
		ControlTypeEnum type = Arrays.stream(ControlTypeEnum.values()).filter(value -> value.getValue().equals(controlType))
				.findFirst().orElse(null);

		List<OrderRecCheckResult> results = new ArrayList<>(orders.size());
		for (DynamicObject order : orders) {
			BigDecimal sumUsedAmount = BigDecimal.ZERO;
			boolean withinBalance = true;
			for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
				BigDecimal usedAmount = recEntry.getBigDecimal("usedamount");
				sumUsedAmount = sumUsedAmount.add(usedAmount);
				QFilter accountFilter = new QFilter("channelid", "=", order.getLong("orderchannelid_id"))
						.and("accounttypeid", "=", recEntry.getLong("accounttypeid_id"));
				BigDecimal balance = QueryServiceHelper.query("ocdbd_channelaccount", "balance", accountFilter.toArray()).stream()
						.map(account -> account.getBigDecimal("balance")).reduce(BigDecimal.ZERO, BigDecimal::add);
				withinBalance = withinBalance && usedAmount.compareTo(balance) <= 0;
			}
			boolean paid = withinBalance && sumUsedAmount.compareTo(order.getBigDecimal("sumreceivableamount")) >= 0;
			results.add(new OrderRecCheckResult(order.getLong("id"), paid ? RecCheckStatusEnum.PAYMENT : RecCheckStatusEnum.UNPAYMENT, time, type));
		}
		return results;
	}
}
