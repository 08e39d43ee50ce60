/*
 * Looks up serial master records by number, as a list or as a map keyed by number. The query
 * selects the status, item, lot, warehouse, location, owner and keeper columns a serial check
 * compares.
 */
package kd.occ.ocbmall.business.stock;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 序列号主档查询
 */
public class SerialNumberHelper {

	/**
	 * 按序列号编码查询序列号主档
	 */
	public static DynamicObjectCollection getSerialNumberList(List<String> numbers) {
		return QueryServiceHelper.query("ococic_snmainfile",
				"id,number,snstatus,itemid,auxptyid,lotnum,channelstockid,channellocationid,channelstockstatusid,channelstocktypeid,ownertype,ownerid,keepertype,keeperid",
				new QFilter("number", "in", numbers).toArray());
	}

	/**
	 * 按序列号编码查询序列号主档，以编码为键
	 */
	public static Map<String, DynamicObject> getSerialNumberMap(List<String> numbers) {
		return getSerialNumberList(numbers).stream()
				.collect(Collectors.toMap(sn -> sn.getString("number"), sn -> sn, (first, second) -> first));
	}
}
