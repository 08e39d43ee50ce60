/*
 * Answers the lot, serial and location switches for stock rows. The two item checks load the item
 * through ItemHelper on every call. All three return false when the record does not exist, so an
 * unknown item or warehouse never demands lots, serials or locations.
 */
package kd.occ.ocbmall.business.stock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbmall.business.item.ItemHelper;

/**
 * 渠道库存：商品批号、序列号及仓库仓位的启用判断
 */
public class InChannelHelper {

	/**
	 * 商品是否启用批号
	 */
	public static boolean whetherEnableLot(long itemId) {
		DynamicObject item = ItemHelper.getItemInfoById(itemId);
		return item != null && item.getBoolean("enablelot");
	}

	/**
	 * 商品是否启用序列号
	 */
	public static boolean whetherEnableSEQ(long itemId) {
		DynamicObject item = ItemHelper.getItemInfoById(itemId);
		return item != null && item.getBoolean("enableserial");
	}

	/**
	 * 仓库是否启用仓位
	 */
	public static boolean whetherEnableWarehouseLocation(long warehouseId) {
		DynamicObject[] warehouses = BusinessDataServiceHelper.load("ococic_warehouse", "id,enablelocation",
				new QFilter("id", "=", warehouseId).toArray());
		return warehouses.length > 0 && warehouses[0].getBoolean("enablelocation");
	}
}
