/*
 * For each draft channel stock-out bill, checks that the lot number on every goods line whose item
 * passes InChannelHelper.whetherEnableLot exists, is enabled and belongs to that line's item and
 * auxiliary property. validate first calls queryLotMainFileByEntities, which collects one
 * "itemId,auxId,lot" key per line into the searchKeys field. searchLotMainFiles then loads the
 * matching lot records in one query and fills two maps from lot number to "itemId-auxId" strings:
 * one for all loaded lots and one for disabled lots. validate then walks the same lines again and
 * reports per-row messages from those maps.
 */
package kd.occ.ocbmall.opplugin.stockout.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbmall.business.stock.InChannelHelper;

public class StockOutLotValidator extends AbstractValidator {

	/**
	 * Rebuilt on each validate call, filled by queryLotMainFileByEntities and read by
	 * searchLotMainFiles, so it holds only the keys of the current batch.
	 */
	private List<String> searchKeys;
	
	@Override
	public void validate() {
		/*
		 * 校验批号与商品一致性
		 * 未选择商品提示“第N行，未选择商品，请检查。”
		 * 批号被禁用提示“第N行，存在禁用的批号，请检查。”
		 * 正向出库时：批号不存在提示“第N行，批号不存在，请检查。”
		 * 批号与商品不一致提示“第N行，批号与商品不一致，请检查。”
		 */
		int size = 0;
		// The total line count over all bills is used only as the initial capacity of the list and
		// maps below.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("goodslist");
			size += entries.size();
		}
		searchKeys = new ArrayList<>(size);
		Map<String,List<String>> allLotNumberAndItemidsMap = new HashMap<>(size);
		Map<String,List<String>> disAbleLotNumberAndItemidsMap = new HashMap<>(size);

		queryLotMainFileByEntities(dataEntities, allLotNumberAndItemidsMap, disAbleLotNumberAndItemidsMap);
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			String billStatus = entity.getString("billstatus");
			// 单据状态为A时才进行校验
			if (StatusEnum.DRAFT.getValue().equalsIgnoreCase(billStatus)) {
				// Only outdirection "1" checks that the lot exists and matches the item; any other
				// value still gets the disabled-lot check.
				boolean isForwardDirection = "1".equals(entity.getString("outdirection"));
				DynamicObjectCollection entries = entity.getDynamicObjectCollection("goodslist");
				int i = 0;
				for (DynamicObject entry : entries) {
					// i is the 1-based line number shown in messages, and it counts every line,
					// including skipped ones.
					i++;
					DynamicObject item = entry.getDynamicObject("itemid");
					if(null == item) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，未选择商品，请检查。", "StockOutLotValidator_0", "occ-ocbmall-opplugin"), i));
						continue;
					}
					// Lines whose item does not use lots get no further checks; the null-item
					// message above is reported before this filter.
					if(!InChannelHelper.whetherEnableLot(item.getLong("id"))) {
						continue;
					}
					// A blank lot number was never searched, so both lookups find nothing; on a
					// forward bill such a line gets the "lot does not exist" message.
					List<String> allItemIds = allLotNumberAndItemidsMap.get(entry.getString("lotnumber"));
					List<String> disableLotIds = disAbleLotNumberAndItemidsMap.get(entry.getString("lotnumber"));
					//校验批号是否为禁用的批号
					long currentItemId = item.getLong("id");
					long auxId = entry.getLong("auxptyid_id");
					// Same form as the values built in searchLotMainFiles: item 1001 with aux 0
					// gives "1001-0".
					String value = currentItemId + "-" + auxId;
					// A disabled lot is reported instead of the forward checks, so one line gets
					// at most one lot message.
					if(!CollectionUtils.isEmpty(disableLotIds) && disableLotIds.contains(value)) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，存在禁用的批号，请检查。", "StockOutLotValidator_1", "occ-ocbmall-opplugin"), i));
					}
					else {
						/* 判断出库方向,若为正向出库.则对批号进行校验
						 * 主数据批号与商品有绑定关系,对于已绑定商品与批号填写有误的进行校验
						 * 若出库方向为逆向出库,则不校验批号是否存在及是否与商品一致
						 */	
						if(isForwardDirection) {
							// 批号不存在
							if(CollectionUtils.isEmpty(allItemIds)) {
								// Only lots matching a searched item, aux and number triple are
								// loaded, so a lot number recorded under another item lands here,
								// unless another line in the batch searched that other pair; in
								// that case the mismatch message below is given.
								addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号不存在，请检查。", "StockOutLotValidator_2", "occ-ocbmall-opplugin"), i));									
							}
							else if(!allItemIds.contains(value)) {
								addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号与商品不一致，请检查。", "StockOutLotValidator_3", "occ-ocbmall-opplugin"), i));	
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 根据出库单检索所有的相关批号主数据
	 *
	 * @param dataEntities 单据数据实体
	 * @param allLotNumberAndItemidsMap 批号对应的全部“商品id-辅助属性id”
	 * @param disAbleLotNumberAndItemidsMap 批号对应的已禁用“商品id-辅助属性id”
	 */
	private void queryLotMainFileByEntities(ExtendedDataEntity[] dataEntities, Map<String,List<String>> allLotNumberAndItemidsMap, Map<String,List<String>> disAbleLotNumberAndItemidsMap) {
		//构造搜索条件
		StringBuilder key = new StringBuilder();
		// Applies the same draft, item and lot filters as validate, so only lines that validate
		// will look up are searched.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			String billStatus = entity.getString("billstatus");
			// 单据状态为A时才进行校验
			if (StatusEnum.DRAFT.getValue().equalsIgnoreCase(billStatus)) {
				DynamicObjectCollection entries = entity.getDynamicObjectCollection("goodslist");
				for (DynamicObject entry : entries) {
					DynamicObject item = entry.getDynamicObject("itemid");
					if(null == item) {
						continue;
					}
					//未启用批号的商品不检索
					if(!InChannelHelper.whetherEnableLot(item.getLong("id"))) {
						continue;
					}
					//无填写批号则不检索批号主数据
					String lotNumber = entry.getString("lotnumber");
					if(StringUtils.isEmpty(lotNumber)) {
						continue;
					}
					//添加商品id,辅助属性id,批号,用,分割
					Long itemId = (Long) item.getPkValue();
					key.append(itemId);
					key.append(',').append(entry.getLong("auxptyid_id"));
					key.append(',').append(lotNumber);
					// Item 1001, aux 0 and lot L01 give "1001,0,L01"; the builder is cleared after
					// each key.
					searchKeys.add(key.toString());
					key.setLength(0);
				}
			}
		}
		//有批号才检索
		if(!CollectionUtils.isEmpty(searchKeys)) {
			searchLotMainFiles(searchKeys, allLotNumberAndItemidsMap, disAbleLotNumberAndItemidsMap);
		}
	}

	/**
	 * 查询批号主数据
	 *
	 * @param searchKeys 搜索的组合键：商品id,辅助属性id,批号
	 */
	private void searchLotMainFiles(List<String> searchKeys, Map<String,List<String>> allLotNumberAndItemidsMap, Map<String,List<String>> disAbleLotNumberAndItemidsMap) {
		// The first key seeds the filter, and each further key is ORed in as its own item AND aux
		// AND number clause, so a single load covers every line.
		QFilter master = new QFilter("itemid", "=", Long.valueOf(searchKeys.get(0).split(",")[0])).and("auxptyid", "=", Long.valueOf(searchKeys.get(0).split(",")[1])).and("number", "=", searchKeys.get(0).split(",")[2]);
		for (int i = 1; i < searchKeys.size(); i++) {
			String[] keySplit = searchKeys.get(i).split(",");
			master.or(
					new QFilter("itemid", "=", Long.valueOf(keySplit[0])).and("auxptyid", "=", Long.valueOf(keySplit[1])).and("number", "=", keySplit[2]));
		}
		DynamicObject[] lots = BusinessDataServiceHelper.load("ococic_lot", "id,number,itemid,enable,auxptyid", master.toArray());
		if(null != lots && lots.length > 0) {
			for(DynamicObject lot : lots) {
				String key = lot.getString("number");
				// Built from the loaded lot so that it compares equal to the line's value string
				// in validate.
				String value = lot.getString("itemid_id") + "-" + lot.getString("auxptyid_id");
				boolean isEnable = lot.getBoolean("enable");
				// Several lots can share a number with different item or aux values, so each
				// number maps to a list of pairs.
				allLotNumberAndItemidsMap.putIfAbsent(key, new ArrayList<>());
				allLotNumberAndItemidsMap.get(key).add(value);
				if(!isEnable) {
					disAbleLotNumberAndItemidsMap.putIfAbsent(key, new ArrayList<>());
					disAbleLotNumberAndItemidsMap.get(key).add(value);
				}
			}
		}
	}

}
