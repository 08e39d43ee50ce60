/*
 * Control type codes matched against the controltype parameter; the demand order tests expect "1"
 * to block a submit and "2" to warn.
 */
package kd.occ.ocbase.common.enums.occba;

/**
 * 预付款余额控制方式
 */
public enum ControlTypeEnum {

	CANCEL("1"),
	WARNNING("2");

	private final String value;

	ControlTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
