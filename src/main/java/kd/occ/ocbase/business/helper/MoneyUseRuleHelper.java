/*
 * Loads money-use rules for each settlement org and its channels into a map of
 * OcdbdMoneyRuleResult keyed by org and channel, running one query per org.
 */
package kd.occ.ocbase.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 资金使用规则查询
 */
public class MoneyUseRuleHelper {

	/**
	 * 按结算组织及其订货渠道批量查询资金使用规则，键为“结算组织id.渠道id”，无规则的组合不在其中
	 */
	public static Map<String, OcdbdMoneyRuleResult> batchQueryUesTypeAndOrderAmountRate(Map<Long, List<Long>> channelIdsBySettleOrg) {
		Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>(16);
		for (Map.Entry<Long, List<Long>> entry : channelIdsBySettleOrg.entrySet()) {
			QFilter filter = new QFilter("settleorgid", "=", entry.getKey()).and("channelid", "in", entry.getValue());
			for (DynamicObject rule : QueryServiceHelper.query("ocdbd_moneyuserule", "settleorgid,channelid,enable,amountrate,amount", filter.toArray())) {
				OcdbdMoneyRuleResult result = new OcdbdMoneyRuleResult();
				result.setEnable(rule.getString("enable"));
				result.setAmountRate(rule.getBigDecimal("amountrate"));
				result.setAmount(rule.getBigDecimal("amount"));
				// The key joins the map's org key with the rule's channel, so org 1 and channel 7
				// give "1.7". A second rule for the same pair overwrites the first, and an empty
				// input map gives an empty result.
				resultMap.put(StringUtils.join(".", entry.getKey(), rule.getLong("channelid")), result);
			}
		}
		return resultMap;
	}
}
