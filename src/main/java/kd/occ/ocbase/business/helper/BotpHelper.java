/*
 * Tells whether any target-bill row references the given source rows, by querying the target
 * entity for rows whose source entity, source entry and source row id all match.
 */
package kd.occ.ocbase.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据转换（下推）关系查询
 */
public class BotpHelper {

	/**
	 * 源单分录行是否已下推生成目标单：目标单分录记录了其来源单据、来源分录及来源分录行id
	 */
	public static boolean isSourcePushTarget(String srcEntity, String srcEntry, String targetEntity, String targetEntry, Long[] srcEntryIds) {
		QFilter filter = new QFilter(targetEntry + ".srcbillentity", "=", srcEntity)
				.and(targetEntry + ".srcentryentity", "=", srcEntry)
				.and(targetEntry + ".srcentryid", "in", srcEntryIds);
		return !QueryServiceHelper.query(targetEntity, "id", filter.toArray()).isEmpty();
	}
}
