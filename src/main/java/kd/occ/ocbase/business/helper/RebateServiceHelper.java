/*
 * Marks each order paid or unpaid by comparing its receipt offset rows with channel account
 * balances. The control time and control type are read once from system parameters, and every
 * balance for the orders' channels is loaded in one query. Each order's rows are then walked and
 * one OrderRecCheckResult is added per order, in input order, all carrying the same time and type.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;

/**
 * 预付款（返利账户）余额核对
 */
public class RebateServiceHelper {

	/**
	 * 逐单核对收款抵扣：各行本次抵扣金额之和达到应收金额，且每行不超过订货渠道对应账户类型的余额时为已收款，
	 * 否则为未收款；控制时点与控制方式取自系统参数
	 */
	public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> orders) {
		DynamicObject params = SysParamsUtil.getSysParams();
		String controlTime = DynamicObjectUtils.getString(params, "controltime");
		String controlType = DynamicObjectUtils.getString(params, "controltype");
		// A missing parameter row or an unmatched code gives NO_CONTROL here, but null for the
		// control type below.
		ControlTimeEnum time = Arrays.stream(ControlTimeEnum.values()).filter(value -> value.getValue().equals(controlTime))
				.findFirst().orElse(ControlTimeEnum.NO_CONTROL);
		ControlTypeEnum type = Arrays.stream(ControlTypeEnum.values()).filter(value -> value.getValue().equals(controlType))
				.findFirst().orElse(null);

		// 一次查询各订货渠道的账户余额，键为“渠道id.账户类型id”
		Set<Long> channelIds = orders.stream().map(order -> order.getLong("orderchannelid_id")).collect(Collectors.toSet());
		// Account rows for the same channel and account type are summed by the merge function, so
		// rows of 300 and 700 give a balance of 1000.
		Map<String, BigDecimal> balances = QueryServiceHelper.query("ocdbd_channelaccount", "channelid,accounttypeid,balance",
				new QFilter("channelid", "in", channelIds).toArray()).stream()
				.collect(Collectors.toMap(account -> StringUtils.join(".", account.getLong("channelid"), account.getLong("accounttypeid")),
						account -> account.getBigDecimal("balance"), BigDecimal::add));

		List<OrderRecCheckResult> results = new ArrayList<>(orders.size());
		for (DynamicObject order : orders) {
			BigDecimal sumUsedAmount = BigDecimal.ZERO;
			boolean withinBalance = true;
			for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
				BigDecimal usedAmount = recEntry.getBigDecimal("usedamount");
				sumUsedAmount = sumUsedAmount.add(usedAmount);
				// An account type with no row for the channel counts as a zero balance, so any
				// positive use fails against it.
				BigDecimal balance = balances.getOrDefault(
						StringUtils.join(".", order.getLong("orderchannelid_id"), recEntry.getLong("accounttypeid_id")), BigDecimal.ZERO);
				// Each row is compared with the whole balance on its own, and once one row exceeds
				// its balance the flag stays false.
				withinBalance = withinBalance && usedAmount.compareTo(balance) <= 0;
			}
			// With a balance of 1000, a use of 1000 and a receivable of 1000, the order is paid;
			// with a balance of 800 it is unpaid. An order with no offset rows sums to zero, so it
			// is paid only when its receivable is zero or less.
			boolean paid = withinBalance && sumUsedAmount.compareTo(order.getBigDecimal("sumreceivableamount")) >= 0;
			results.add(new OrderRecCheckResult(order.getLong("id"), paid ? RecCheckStatusEnum.PAYMENT : RecCheckStatusEnum.UNPAYMENT, time, type));
		}
		return results;
	}
}
