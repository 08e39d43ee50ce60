/*
 * Holds 100 as one shared BigDecimal, so callers need not build it each time.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 常用数值
 */
public class BigDecimalConstants {

	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
