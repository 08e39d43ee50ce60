/*
 * Reads item records by id: one full load for a single item, and one lighter query for many items
 * that keeps only the enabled ones.
 */
package kd.occ.ocbmall.business.item;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品档案查询
 */
public class ItemHelper {

	/**
	 * 按id获取商品档案，不存在时为null
	 */
	public static DynamicObject getItemInfoById(long itemId) {
		DynamicObject[] items = BusinessDataServiceHelper.load("ocdbd_iteminfo", "id,number,name,enable,enablelot,enableserial",
				new QFilter("id", "=", itemId).toArray());
		// Only the first match is used; no match gives null, which InChannelHelper reads as false.
		return items.length == 0 ? null : items[0];
	}

	/**
	 * 按id批量获取可用的商品档案，禁用或不存在的商品不在其中
	 */
	public static Map<Long, DynamicObject> getItemInfoMap(List<Long> itemIds) {
		QFilter filter = new QFilter("id", "in", itemIds).and("enable", "=", "1");
		return QueryServiceHelper.query("ocdbd_iteminfo", "id,number,name", filter.toArray()).stream()
				.collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (first, second) -> first));
	}
}
