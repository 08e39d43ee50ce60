/*
 * Mutable holder that MoneyUseRuleHelper fills from one money-use rule row, with one setter per
 * queried column. Fields stay null until set, and enable keeps the rule's string code, such as "1"
 * in the tests.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * 资金使用规则：是否允许使用激励、激励抵扣比例（百分比）、订单金额下限
 */
public class OcdbdMoneyRuleResult {

	private String enable;

	private BigDecimal amountRate;

	private BigDecimal amount;

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public BigDecimal getAmountRate() {
		return amountRate;
	}

	public void setAmountRate(BigDecimal amountRate) {
		this.amountRate = amountRate;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
