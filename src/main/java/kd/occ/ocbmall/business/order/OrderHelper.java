/*
 * Builds item filters limited to shelved goods, and copies payment statuses from
 * RebateServiceHelper results onto orders.
 */
package kd.occ.ocbmall.business.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;

/**
 * 订单辅助：可售商品过滤及收款状态
 */
public class OrderHelper {

	/**
	 * 商品档案的可售过滤：可用，且在销售组织、销售渠道下已上架给该渠道或全部渠道（渠道为0）
	 */
	public static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long channelId) {
		QFilter shelfFilter = new QFilter("saleorgid", "=", saleOrgId).and("salechannelid", "=", saleChannelId)
				.and("channelid", "in", Arrays.asList(channelId, 0L));
		Set<Long> itemIds = QueryServiceHelper.query("ocdbd_itemshelf", "itemid", shelfFilter.toArray()).stream()
				.map(shelf -> shelf.getLong("itemid")).collect(Collectors.toSet());
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("enable", "=", "1"));
		// The shelf query runs here, so the returned filters hold a fixed set of ids rather than a
		// subquery.
		filters.add(new QFilter("id", "in", itemIds));
		return filters;
	}

	/**
	 * 按订单id将核对结果的收款状态写入订单，由操作随单据一起保存
	 */
	public static void saveSaleOrderPaystatus(List<DynamicObject> bills, List<OrderRecCheckResult> results) {
		for (DynamicObject bill : bills) {
			// Scans every result for each bill, and the first result with the bill's id wins. A
			// bill with no matching result keeps its paystatus.
			for (OrderRecCheckResult result : results) {
				if (bill.getLong("id") == result.getOrderId()) {
					bill.set("paystatus", result.getRecCheckStatus().getValue());
					break;
				}
			}
		}
	}
}
