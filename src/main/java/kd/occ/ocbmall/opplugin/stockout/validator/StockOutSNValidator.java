/*
 * Checks the serial-number sub-rows of channel stock-out bills for the running operation. validate
 * first drops bills that alreadyPushDeliveryOrder finds pushed to a delivery record and runs
 * checkSNNumberDuplication on the rest. For each remaining bill, it loads the serial master
 * records of all its serials at once through SerialNumberHelper and checks each sub-row against
 * them: existence, lot, stock fields, and stock status by operation key and out direction. It then
 * compares each line's snquantity with its count of filled sub-rows. getSNDynObjMap and
 * currentClassjoin group serial master records by a joined item, aux, lot, project and date key.
 */
package kd.occ.ocbmall.opplugin.stockout.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.BotpHelper;
import kd.occ.ocbmall.business.stock.InChannelHelper;
import kd.occ.ocbmall.business.stock.SerialNumberHelper;
import kd.occ.ocbmall.opplugin.stockadd.validator.StockAddCommonValidator;
import kd.occ.ocepfp.common.enums.SnStatusEnum;

/**
 * 功能描述：渠道出库单序列号数量与分录单据体中序列号表一致性检查
 *
 */
public class StockOutSNValidator extends AbstractValidator {

	/**
	 * Order matters here. A bill that has been pushed to a delivery record gets only that message.
	 * The duplicate check then covers every other bill. In the per-bill checks, the first failing
	 * serial number ends the checks of its bill, so its later rows get no messages.
	 */
	@Override
    public void validate() {
		// With no bills there is nothing to check and no query is made.
		if(dataEntities == null || dataEntities.length == 0) {
			return;
		}
		List<ExtendedDataEntity> unpushedBills = new ArrayList<>(dataEntities.length);
		for(ExtendedDataEntity billDataEntity : dataEntities) {
			// alreadyPushDeliveryOrder adds its own message for a pushed bill, so nothing further
			// is reported for that bill.
			if(!alreadyPushDeliveryOrder(billDataEntity)) {
				unpushedBills.add(billDataEntity);
			}
		}
		
		// Duplicate messages do not stop the per-bill checks below, so a bill can receive both
		// kinds.
		checkSNNumberDuplication(unpushedBills.toArray(new ExtendedDataEntity[0]));
		
    	// Set from each line's item before any message that prints it, so a value from a previous
    	// line is never shown.
    	String itemNumber = "";
    	billLoop:
    	for(ExtendedDataEntity extendedDataEntity : unpushedBills) {
    		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    		DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("goodslist");
    		if(CollectionUtils.isEmpty(entries)) {
    			continue;
    		}
    		//出库方向：1正向出库  2逆向出库
    		String outWay = dataEntity.getString("outdirection");
    		// The list holds every sub-row's serial, including blanks and rows on lines without an
    		// item, so it is empty only when the bill has no sub-rows at all.
    		List<String> snList = getEntryAllSN(entries);
    		//没有序列号子分录，直接通过
    		if(CollectionUtils.isEmpty(snList)) {
    			continue;
    		}
    		DynamicObjectCollection snInfoList = SerialNumberHelper.getSerialNumberList(snList);
    		//序列号主档，按序列号编码索引
			Map<String, DynamicObject> snInfoMap = snInfoList.stream().collect(Collectors.toMap(snObj -> snObj.getString("number"), snObj -> snObj, (k1, k2) -> k1));
    		// seq is the 1-based line number in messages, and it also counts lines skipped below.
    		int seq = 0;
    		for(DynamicObject entry : entries) {
    			seq++;
    			DynamicObject itemDynObj = entry.getDynamicObject("itemid");
    			// 商品为空进行跳出
    			if(itemDynObj == null || itemDynObj.getLong("id") == 0) {
    				continue;
    			}
    			itemNumber = itemDynObj.getString("number");
    			String lotNumber = entry.getString("lotnumber");
    			DynamicObjectCollection snEntries = entry.getDynamicObjectCollection("subentryentity");
    			// subSeq is the 1-based sub-row number and also advances for blank rows: with rows
    			// "" and "S1", S1 is sub-row 2. totalSn counts only filled rows.
    			int subSeq = 1;
    			int totalSn = 0;
    			for(DynamicObject snEntry : snEntries) {
    				String snNumber = snEntry.getString("serialnumber");
    				// Blank serials are neither checked nor counted toward snquantity.
    				if(!StringUtils.isNotEmpty(snNumber)) {
    					subSeq++;
    					continue;
    				}
    				DynamicObject snInfo = snInfoMap.get(snNumber);
    				//序列号无对应的主数据
    				if(snInfo == null) {
    					//逆向出库直接允许，正向出库不允许出现序列号主数据中不存在的记录
    					//"第%1$s行分录商品的序列号子分录，第%2$s行不存在。"
    					if("1".equals(outWay)) {
    						String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录商品的序列号子分录，第%2$s行不存在。", "StockOutSNValidator_8", "occ-ocbmall-opplugin"), seq, subSeq);
        					addErrorMessage(extendedDataEntity, tipMsg);
        					continue billLoop;
    					}
    				}
    				else {
    					//"第%1$s行分录商品的序列号子分录，第%2$s行序列号与批号不一致。"
						if(!StringUtils.equals(snInfo.getString("lotnum"), lotNumber)) {
							String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录商品的序列号子分录，第%2$s行序列号与批号不一致。", "StockOutSNValidator_9", "occ-ocbmall-opplugin"), seq, subSeq);
        					addErrorMessage(extendedDataEntity, tipMsg);
        					continue billLoop;
						}
						//"第%1$s行分录商品的序列号子分录第%2$s行，请检查序列号%3$s中的辅助属性、仓库、仓位、库存状态、库存类型、货主类型、货主、保管者类型、保管者与分录行录入数据是否一致。"
						if(entry.getLong(String.join("_", "stockid", "id")) != snInfo.getLong("channelstockid") 
								||  entry.getLong(String.join("_", "auxptyid", "id")) != snInfo.getLong("auxptyid")
								||  entry.getLong(String.join("_", "stockaddrid", "id")) != snInfo.getLong("channellocationid")
								||  entry.getLong(String.join("_", "stockstatusid", "id")) != snInfo.getLong("channelstockstatusid")
								||  entry.getLong(String.join("_", "stocktypeid", "id")) != snInfo.getLong("channelstocktypeid")
								||  !snInfo.getString("ownertype").equals(entry.getString("ownertype"))
								||  entry.getLong(String.join("_", "ownerid", "id")) != snInfo.getLong("ownerid")
								||  !snInfo.getString("keepertype").equals(entry.getString("keepertype"))
								||  entry.getLong(String.join("_", "keeperid", "id")) != snInfo.getLong("keeperid")
							) {
							String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录商品的序列号子分录第%2$s行，请检查序列号%3$s中的辅助属性、仓库、仓位、库存状态、库存类型、货主类型、货主、保管者类型、保管者与分录行录入数据是否一致。", "StockOutSNValidator_10", "occ-ocbmall-opplugin"), seq, subSeq, snNumber);
        					addErrorMessage(extendedDataEntity, tipMsg);
        					continue billLoop;
						}
    					String snStatus = snInfo.getString("snstatus");
    					// The status rule depends on the running operation; operations not listed
    					// in the switch skip it.
    					String opKey = getOperateKey();
    					switch (opKey) {
						//保存、保存并新增、提交、审核、一键出库
						case "save":
						case "saveandmore":
						case "submit":
						case "audit":
						case "quickoutbill":
							//第%1$s行分录中商品编码为%2$s的序列号%3$s不是在库状态。
							if("1".equals(outWay) && !SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
								String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不是在库状态。", "StockOutSNValidator_11", "occ-ocbmall-opplugin"), seq, itemNumber, snNumber);
								addErrorMessage(extendedDataEntity, tipMsg);
								continue billLoop;
							}
							//第%1$s行分录中商品编码为%2$s的序列号%3$s已是在库状态。
							if("2".equals(outWay) && SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
								String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s已是在库状态。", "StockOutSNValidator_12", "occ-ocbmall-opplugin"), seq, itemNumber, snNumber);
								addErrorMessage(extendedDataEntity, tipMsg);
								continue billLoop;
							}
							break;
						//反审核
						case "unaudit":
							//第%1$s行分录中商品编码为%2$s的序列号%3$s已是在库状态。
							if("1".equals(outWay) && SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
								String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s已是在库状态。", "StockOutSNValidator_12", "occ-ocbmall-opplugin"), seq, itemNumber, snNumber);
								addErrorMessage(extendedDataEntity, tipMsg);
								continue billLoop;
							}
							//第%1$s行分录中商品编码为%2$s的序列号%3$s不是在库状态。
							if("2".equals(outWay) && !SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
								String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不是在库状态。", "StockOutSNValidator_11", "occ-ocbmall-opplugin"), seq, itemNumber, snNumber);
								addErrorMessage(extendedDataEntity, tipMsg);
								continue billLoop;
							}
							break;
						default:
							break;
						}
    				}
    				// Reached only when no check ended the bill, so the count covers filled rows
    				// that passed or were allowed.
    				totalSn++;
    				subSeq++;
    			}
    			// snquantity must equal the number of filled sub-rows. Unlike the checks above, a
    			// mismatch here does not end the bill's checks, so later rows are still checked.
    			BigDecimal snQty = entry.getBigDecimal("snquantity");
    			// compareTo ignores scale, so a snquantity of 2.00 with two filled sub-rows
    			// passes, while 3 with two filled sub-rows is reported.
    			if(snQty.compareTo(new BigDecimal(totalSn)) != 0) {
    				//"第%1$s行分录中商品编码为%2$s的序列号数量与和序列号表记录条数不一致。"
    				String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号数量与和序列号表记录条数不一致。", "StockOutSNValidator_13", "occ-ocbmall-opplugin"), seq, itemNumber);
					addErrorMessage(extendedDataEntity, tipMsg);
    			}
    		}
    	}
    }
	
	/**
	 * Gathers the serial value of each sub-row of every line, in line order, for the single master
	 * lookup in validate.
	 */
	private List<String> getEntryAllSN(DynamicObjectCollection entryColl) {
		List<String> snList = new ArrayList<>(16);
		if (entryColl != null && entryColl.size() > 0) {
			for (DynamicObject entry : entryColl) {
				snList.addAll(entry.getDynamicObjectCollection("subentryentity").stream().map(r -> r.getString("serialnumber")).collect(Collectors.toList()));
			}
		}
		return snList;
	}
	
	/**
	 * Reports a serial already seen in the same bill; the set is cleared per bill, so the same
	 * serial in two bills is not reported here. Only lines whose item passes whetherEnableSEQ are
	 * scanned. A serial seen three times gives two messages, each naming the line of the repeat.
	 */
	private void checkSNNumberDuplication(ExtendedDataEntity[] dataEntities) {
		Set<String> snNumberSet = new HashSet<>();
		for(ExtendedDataEntity dataEntity : dataEntities) {
    		DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("goodslist");
    		snNumberSet.clear();
    		int i = 0;
    		for (DynamicObject entry : entries) {
    			i++;
    			DynamicObject item = entry.getDynamicObject("itemid");
    			if(null != item && InChannelHelper.whetherEnableSEQ(item.getLong("id"))) {
    				DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
    				int j = 0;
    				for(DynamicObject subEntry : subEntries) {
    					j++;
    					String snNumber = subEntry.getString("serialnumber");
    					// The non-empty check keeps blank sub-rows from being reported as repeats,
    					// even though blanks are added to the set below.
    					if(StringUtils.isNotEmpty(snNumber) && snNumberSet.contains(snNumber)) {
    						String tipMsg = String.format(ResManager.loadKDString("第%1$s行分录中商品的序列号%2$s重复。", "StockOutSNValidator_14", "occ-ocbmall-opplugin"), i, snNumber);
    						addErrorMessage(dataEntity, tipMsg);
    					}
    					snNumberSet.add(snNumber);
    				}
    			}
    		}
    	}
	}
    
	/**
	 * Collects the distinct non-blank serials of lines that have an item across the given bills
	 * and loads their ococic_snmainfile records with one "in" filter. It groups them by a key
	 * joined with "_" from item id, aux id, lot number, project id, and the production and
	 * effective dates as formatted by StockAddCommonValidator.getDataFormat.
	 */
	private Map<String, List<DynamicObject>> getSNDynObjMap(ExtendedDataEntity[] billDataEntities) {
    	String snNumber = "";
    	Set<String> billSNSet = new HashSet<String>();
    	for (ExtendedDataEntity dataEntity : billDataEntities) {
    		DynamicObject billDynObj = dataEntity.getDataEntity();
    		DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("goodsList");
    		if (entryColl != null && entryColl.size() > 0) {
    			for (DynamicObject entryDynObj : entryColl) {
    				DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
    				if (itemDynObj != null && itemDynObj.getLong("id") != 0) {
    					DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
    					for (DynamicObject snEntryDynObj : snEntryColl) {
    						snNumber = snEntryDynObj.getString("serialnumber");
    						if(StringUtils.isNotEmpty(snNumber)) {
    							billSNSet.add(snNumber);
    						}
    					}
    				}
    			}
    		}
    	}
    	QFilter filter = new QFilter("number", "in", billSNSet.toArray());
    	DynamicObject[] snDynObjs = BusinessDataServiceHelper.load("ococic_snmainfile",
    			String.join(",",
    					"id",
    					"number",
    					"snstatus",
    					"lotid",
    					"lotnum",
    					"itemid",
    					"auxptyid",
    					"auxptyid",
    					"projectid",
    					"productdate",
    					"effectivedate"
    					), new QFilter[] { filter });
    	List<DynamicObject> snDynObjList = new ArrayList<DynamicObject>();
    	if (snDynObjs != null && snDynObjs.length > 0) {
    		for (DynamicObject snDynObj : snDynObjs) {
    			snDynObjList.add(snDynObj);
    		}
    	}
    	// Records that share all six key parts fall into one list.
    	Map<String, List<DynamicObject>> snDynObjMap = snDynObjList.stream()
				.collect(Collectors.groupingBy(snDynObj -> currentClassjoin("_",snDynObj.getLong("itemid_id"), snDynObj.getLong("auxptyid_id"), snDynObj.getString("lotnum"), snDynObj.getLong("projectid_id"), StockAddCommonValidator.getDataFormat(snDynObj.getDate("productdate"), true), StockAddCommonValidator.getDataFormat(snDynObj.getDate("effectivedate"), false) )));
    	return snDynObjMap;
    }

	/**
	 * Appends each element followed by the delimiter, then removes the character where the last
	 * delimiter starts. With a one-character delimiter, ("_", 7, 0, "L1") gives "7_0_L1". No
	 * elements give an empty string, and a null element appears as "null".
	 */
	public String currentClassjoin(CharSequence delimiter, Object... elements) {
		StringBuilder sbStr = new StringBuilder();
		for (int i = 0; i < elements.length; i++) {
			sbStr.append(elements[i]).append(delimiter);
		}
		if (sbStr.length() > 0) {
			sbStr.deleteCharAt(sbStr.length() - delimiter.length());
		}
		return sbStr.toString();
	}

	/**
	 * Asks BotpHelper whether the bill's goodslist entry ids were pushed from
	 * ococic_channeloutbill billentry to ocbsoc_delivery_record deliverydetail. If so, it adds a
	 * message that a pushed bill cannot be unaudited and returns true, whatever the current
	 * operation is.
	 */
	private boolean alreadyPushDeliveryOrder(ExtendedDataEntity billDataEntity) {
		DynamicObject data = billDataEntity.getDataEntity();
		DynamicObjectCollection entrys = data.getDynamicObjectCollection("goodslist");
		Set<Long> entryIdSet = entrys.stream().map(v->v.getLong("id")).collect(Collectors.toSet());		
		boolean isPush = BotpHelper.isSourcePushTarget("ococic_channeloutbill","billentry","ocbsoc_delivery_record","deliverydetail",entryIdSet.toArray(new Long[0]));
		if(isPush) {
			addErrorMessage(billDataEntity, ResManager.loadKDString("渠道出库单已下推发货记录，不允许反审核", "StockOutSNValidator_7", "occ-ocbmall-opplugin"));
			return true;
		}
		return false;
	}

}
