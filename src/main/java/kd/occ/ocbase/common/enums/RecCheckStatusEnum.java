/*
 * Payment status codes that OrderHelper writes into an order's paystatus: "1" when paid and "0"
 * when not.
 */
package kd.occ.ocbase.common.enums;

/**
 * 收款状态
 */
public enum RecCheckStatusEnum {

	PAYMENT("1"),
	UNPAYMENT("0");

	private final String value;

	RecCheckStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
