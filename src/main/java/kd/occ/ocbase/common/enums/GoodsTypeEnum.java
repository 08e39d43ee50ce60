/*
 * Goods type codes; the single constant COMBINEGOODS is stored as "2", which getValue returns.
 */
package kd.occ.ocbase.common.enums;

/**
 * 商品类型
 */
public enum GoodsTypeEnum {

	COMBINEGOODS("2");

	private final String value;

	GoodsTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
