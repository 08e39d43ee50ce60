/*
 * Counts calendar days between two dates.
 */
package kd.occ.ocepfp.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 两个日期相差的自然日天数：first减second
	 */
	public static int daysBetween(Date first, Date second) {
		ZoneId zone = ZoneId.systemDefault();
		// Both dates become local dates in the default zone, so the time of day is dropped. If
		// first is four days after second the result is 4; if it is before, the result is
		// negative.
		return (int) ChronoUnit.DAYS.between(second.toInstant().atZone(zone).toLocalDate(), first.toInstant().atZone(zone).toLocalDate());
	}
}
