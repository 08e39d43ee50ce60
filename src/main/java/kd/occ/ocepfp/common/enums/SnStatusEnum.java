/*
 * Serial status codes; INSTOCK is "1", the snstatus the serial tests treat as in stock.
 */
package kd.occ.ocepfp.common.enums;

/**
 * 序列号状态
 */
public enum SnStatusEnum {

	INSTOCK("1");

	private final String value;

	SnStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
