/*
 * Control time codes matched against the controltime parameter; RebateServiceHelper falls back to
 * NO_CONTROL when none matches.
 */
package kd.occ.ocbase.common.enums.occba;

/**
 * 预付款余额控制时点
 */
public enum ControlTimeEnum {

	NO_CONTROL("0"),
	SUBMIT("1"),
	AUDIT("2");

	private final String value;

	ControlTimeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
