/*
 * Checks demand orders when they are saved or submitted. Both paths fetch money-use rules once for
 * the whole batch, keyed by settlement org and ordering channel, then run billCommonCheck on each
 * bill and put an error on any bill that fails. On save, the bills that pass go through the
 * prepayment balance check, and only their pay status is stored. On submit, each bill also has its
 * goods-line quantities compared with its delivery plans and its items checked for sale control.
 * While no error has been recorded yet, draft bills get updatemoneytime reset and are queued for a
 * balance check that can add fatal errors or warnings.
 */
package kd.occ.ocbmall.opplugin.order.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocbmall.business.order.OrderHelper;
import kd.occ.ocepfp.common.util.DateUtil;

public class DemandOrderSaveValidator extends BatchFastValidator {
	
	@Override
	public void save(ExtendedDataEntity[] datas) {

		// Only bills that pass the common checks reach the balance check; a failing bill gets its
		// error and is skipped.
		List<ExtendedDataEntity> saveList = new ArrayList<>(datas.length);
		// Rules are loaded once for the whole batch, not once per bill; billCommonCheck then looks
		// each bill's rule up in this map.
		Map<String, OcdbdMoneyRuleResult> resultMap = getOcdbdMoneyRuleResultMap(datas);
		for (ExtendedDataEntity data : datas) {
			
			DynamicObject billDynObj = data.getDataEntity();
			
			// 保存的时候进行数据校验
			CheckResult result = billCommonCheck(billDynObj, resultMap);
			if (!result.isSuccess()) {
				addErrorMessage(data, result.getMsg());
				// A failed bill is left out of saveList, so its pay status is not recalculated.
				continue;
			}
			
			// 将校验通过的单据添加到新的列表中
			saveList.add(data);
		}
		
		// 单据保存时对预付款余额进行校验
		verifySaleOrderRebateAccountAmount(saveList.toArray(new ExtendedDataEntity[0]), false, false);
	}
	
	@Override
	public void submit(ExtendedDataEntity[] datas) {
		
		// The map is reused for every bill and cleared at the start of each one. Insertion order
		// keeps the off-shelf messages in goods-line order.
		Map<Long, String> itemIdMap = new LinkedHashMap<>(30);
		List<ExtendedDataEntity> submitList = new ArrayList<>(datas.length);
		Map<String, OcdbdMoneyRuleResult> resultMap = getOcdbdMoneyRuleResultMap(datas);
		for (ExtendedDataEntity data : datas) {
			
			DynamicObject billDynObj = data.getDataEntity();
			
			// 保存的时候进行数据校验
			CheckResult result = billCommonCheck(billDynObj, resultMap);
			if (!result.isSuccess()) {
				addErrorMessage(data, result.getMsg());
			}
			else {
				
				// 提交时校验明细行数量与交付计划行数量合计是否一致
				DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("goodslist");
				// Clearing here stops items from an earlier bill leaking into this bill's
				// sale-control query and its messages.
				itemIdMap.clear();
				StringBuilder msgStrBuff = new StringBuilder();
				for (int i = 0; i < entryColl.size(); i++) {
					
					DynamicObject entryDynObj = entryColl.get(i);
					
					// 通过商品id判商品
					DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
					// Lines without an item are skipped for both the off-shelf check and the
					// plan-quantity check.
					long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
					if (itemId <= 0) {
						continue;
					}
					// Every item starts out presumed off-shelf, and verifySaleControlItemId
					// removes those it finds on sale. Combination goods are added before the skip
					// below, so they still go through sale control. Keyed by item id, a repeated
					// item keeps only the message of its last line.
					itemIdMap.put(itemId, String.format(ResManager.loadKDString("第%s行商品已下架，不允许提交。", "DemandOrderSaveValidator_21", "occ-ocbmall-opplugin"), i + 1));
					
					// 过滤组合商品校验
					if (GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(itemDynObj, "itemtypeid"))) {
						continue;
					}
					
					DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
					// An empty plan sums to zero. For example, alterqty 10 with plan rows 4 and 6
					// passes, while plan rows 4 and 5 add a message for that line.
					BigDecimal sumPlanQty = subPlanEntryColl.stream().map(obj -> obj.getBigDecimal("sub_qty"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					if (entryDynObj.getBigDecimal("alterqty").compareTo(sumPlanQty) != 0) {
						msgStrBuff.append(ResManager.loadKDString("第", "DemandOrderSaveValidator_0", "occ-ocbmall-opplugin")).append(i + 1)
						.append(ResManager.loadKDString("行商品明细中的", "DemandOrderSaveValidator_1", "occ-ocbmall-opplugin"))
						.append(entryColl.getDynamicObjectType().getProperty("alterqty").getDisplayName())
						.append(ResManager.loadKDString("必须等于交付计划行中的", "DemandOrderSaveValidator_2", "occ-ocbmall-opplugin"))
						.append(subPlanEntryColl.getDynamicObjectType().getProperty("sub_qty").getDisplayName()).append('。');
					}
				}
				
				// The sale-control query runs only when every line's quantity matches its plan, so
				// a bill gets at most one kind of these errors.
				if (msgStrBuff.length() > 0) {
					addErrorMessage(data, msgStrBuff.toString());
				}
				else {
					
					//是否限制销售商品校验
					itemIdMap = verifySaleControlItemId(billDynObj, itemIdMap);
					
					for (Map.Entry<Long, String> entryMap : itemIdMap.entrySet()) {
						addErrorMessage(data, entryMap.getValue());
					}
				}
			}
			
			//需要进行余额校验的数据放入列表
			if (isVerifyRebateAccountAmount() && StatusEnum.DRAFT.getValue().equals(DynamicObjectUtils.getString(billDynObj, "billstatus"))) {
				billDynObj.set("updatemoneytime", ControlTimeEnum.NO_CONTROL.getValue());
				submitList.add(data);
			}
		}
		
		// 提交时校验预付款余额
		verifySaleOrderRebateAccountAmount(submitList.toArray(new ExtendedDataEntity[0]), true,  false);
	}	
	/**
	 * 按结算组织和订货渠道批量获取资金使用规则
	 * @param datas
	 * @return
	 */
	private Map<String, OcdbdMoneyRuleResult> getOcdbdMoneyRuleResultMap(ExtendedDataEntity[] datas){
		Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>(16);
		// Null or empty input returns an empty map without running a query.
		if (datas == null || datas.length == 0) {
			return resultMap;
		}
		List<DynamicObject> list = DynamicObjectUtils.convertDynamicObjList(datas);
		// 按结算组织分组订货渠道，再批量查询资金使用规则
		Map<Long, List<Long>> idMap = list.stream()
				.collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "settleorgid"),
						Collectors.mapping(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderchannelid"),
								Collectors.toList())));
		// The returned map is read in getOcdbdMoneyRuleResult by a key joined from settlement org
		// id and channel id with ".".
		return MoneyUseRuleHelper.batchQueryUesTypeAndOrderAmountRate(idMap);
	}
	
	/**
	 * The fallback rule is enabled, with a 30 percent rebate rate and a zero minimum order amount.
	 * It is used when the map is empty or holds no entry for the pair.
	 */
	private OcdbdMoneyRuleResult getOcdbdMoneyRuleResult(Map<String, OcdbdMoneyRuleResult> resultMap, long settleOrgId, long channelId){
		OcdbdMoneyRuleResult defaultMoneyRuleVO = new OcdbdMoneyRuleResult();
		defaultMoneyRuleVO.setEnable("1");
		defaultMoneyRuleVO.setAmountRate(BigDecimal.valueOf(30.0));
		defaultMoneyRuleVO.setAmount(BigDecimal.ZERO);
		if (CommonUtils.isNull(resultMap)) {
			return defaultMoneyRuleVO;
		}
		String key =  StringUtils.join(".", settleOrgId, channelId);
		OcdbdMoneyRuleResult result = resultMap.get(key);
		if (result != null) {
			return result;
		}
		return defaultMoneyRuleVO;
	}
	
	
	/**
	 * 单据保存或提交时的公共校验
	 * @param billDynObj
	 * @return
	 */
	private CheckResult billCommonCheck(DynamicObject billDynObj, Map<String, OcdbdMoneyRuleResult> resultMap) {

		// An empty goods list returns at once with only this message, so none of the later checks
		// run.
		DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("goodslist");
		// 非空校验
		if (entryColl.size() == 0)
			return CheckResult.returnFalse(
					ResManager.loadKDString("至少要有一条商品明细分录。", "DemandOrderSaveValidator_3", "occ-ocbmall-opplugin"));

		// 批量获取商品信息，
		List<Long> itemIds = entryColl.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
		// Items are loaded in one batch; any line whose item is missing from the result is
		// reported as disabled.
		Map<Long, DynamicObject> itemInfoMap = ItemHelper.getItemInfoMap(itemIds);

		StringBuilder msgStrBuff = new StringBuilder();
		// Line errors build up in one message instead of stopping at the first one, so the user
		// sees every failing line together.
		for (int i = 0; i < entryColl.size(); i++) {

			DynamicObject entryDynObj = entryColl.get(i);
			// 商品被禁用
			if (!itemInfoMap.containsKey(entryDynObj.getLong("itemid_id"))) {
				msgStrBuff.append(String.format(ResManager.loadKDString("第%s行商品已被禁用",
						"DemandOrderSaveValidator_4", "occ-ocbmall-opplugin"), i + 1));
			}

			BigDecimal qty = entryDynObj.getBigDecimal("qty");
			// 商品数量不能为0
			if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
				msgStrBuff.append(String.format(ResManager.loadKDString("第%s行商品数量不能为0", "DemandOrderSaveValidator_5", "occ-ocbmall-opplugin"), i + 1));
			}

			// 非赠品行下商品单价不能为0
			if (!entryDynObj.getBoolean("ispresent")) {
				// Gift lines may have a zero price; every other line must not.
				if (BigDecimal.ZERO.compareTo(entryDynObj.getBigDecimal("price")) == 0) {
					msgStrBuff.append(String.format(ResManager.loadKDString("商品明细上第%s行商品单价不能等于0， 请联系价格管理员维护正确的价格。", "DemandOrderSaveValidator_6", "occ-ocbmall-opplugin"), i + 1));
				}
			}

			// 校验收货渠道、收货地址
			if (entryDynObj.getLong("receivechannel_id") == 0 || entryDynObj.getLong("receiveaddress_id") == 0) {
				msgStrBuff.append(String.format(ResManager.loadKDString("商品明细上第%s行收货人姓名收货渠道不能为空。", "DemandOrderSaveValidator_7", "occ-ocbmall-opplugin"), i + 1));
			}

			// 检查商品，单品、组合、服务
			DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
			// 过滤组合商品校验
			if (itemDynObj != null && !GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(itemDynObj, "itemtypeid"))) {

				DynamicObject materialDynObj = entryDynObj.getDynamicObject("materialid");
				// 销售物料为空校验
				if (materialDynObj == null) {
					
					msgStrBuff.append(ResManager.loadKDString("第", "DemandOrderSaveValidator_0", "occ-ocbmall-opplugin")).append(i + 1)
					.append(ResManager.loadKDString("行商品明细中的", "DemandOrderSaveValidator_1", "occ-ocbmall-opplugin"))
					.append(entryColl.getDynamicObjectType().getProperty("materialid").getDisplayName())
					.append(ResManager.loadKDString("不能为空。", "DemandOrderSaveValidator_8", "occ-ocbmall-opplugin"));					
				} else {

					boolean isUseAuxpty = materialDynObj.getBoolean("isuseauxpty");
					// 辅助属性值为空校验
					if (isUseAuxpty && entryDynObj.getDynamicObject("auxptyid") == null) {
						
						msgStrBuff.append(ResManager.loadKDString("第", "DemandOrderSaveValidator_0", "occ-ocbmall-opplugin")).append(i + 1)
						.append(ResManager.loadKDString("行商品明细中的", "DemandOrderSaveValidator_1", "occ-ocbmall-opplugin"))
						.append(entryColl.getDynamicObjectType().getProperty("auxptyid").getDisplayName())
						.append(ResManager.loadKDString("不能为空。", "DemandOrderSaveValidator_8", "occ-ocbmall-opplugin"));
					}
				}
			}

			// 校验商品是否被订单行别限制
			boolean isVerify = isVerifyItemByOrderLineType(entryDynObj.getLong("itemid_id"),
					entryDynObj.getLong("auxptyid_id"), entryDynObj.getDynamicObject("orderlinetypeid"));
			// A true result means the order line type excludes this item and auxiliary-property
			// pair.
			if(isVerify) {
				msgStrBuff.append(String.format(
						ResManager.loadKDString("第%s行商品明细中的商品不满足订单行类型的商品控制要求，请咨询业务管理员。", "DemandOrderSaveValidator_9", "occ-ocbmall-opplugin"),
						i + 1));
			}
		}

		// 检验单据状态
		String billstatus = billDynObj.getString("billstatus");
		// The status must be draft, compared without case, for both save and submit.
		if (!StatusEnum.DRAFT.getValue().equalsIgnoreCase(billstatus)) {
			msgStrBuff.append(ResManager.loadKDString("单据状态必须是暂存单据才能保存。", "DemandOrderSaveValidator_10", "occ-ocbmall-opplugin"));
		}

		Date orderDate = billDynObj.getDate("orderdate");
		Date requestDate = billDynObj.getDate("requestdate");
		// A missing order date or requested date produces the same message as a date-order
		// failure.
		if (requestDate == null || orderDate == null) {
			msgStrBuff.append(ResManager.loadKDString("要求到货日期必须大于等于订单日期。", "DemandOrderSaveValidator_11", "occ-ocbmall-opplugin"));
		} else {

			int days = DateUtil.daysBetween(orderDate, requestDate);
			if (days > 0) {
				msgStrBuff.append(ResManager.loadKDString("要求到货日期必须大于等于订单日期。", "DemandOrderSaveValidator_11", "occ-ocbmall-opplugin"));
			}
		}

		// 收款冲销明细
		DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
		// Offset types "1" and "4" count toward the rebate total and "3" toward the manual total;
		// every other type adds to neither.
		BigDecimal sumRebateUsedAmount = BigDecimal.ZERO;
		BigDecimal sumManualUsedAmount = BigDecimal.ZERO;
		for (DynamicObject recEntryDynObj : recEntryColl) {
    		
			DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
			BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
			int recSeq = recEntryDynObj.getInt("seq");
			// A line with no offset type is allowed only when its used amount is zero.
			if(receiptOffsetDynObj == null && usedAmount.compareTo(BigDecimal.ZERO) != 0) {
				msgStrBuff.append(String.format(ResManager
						.loadKDString("第%s行收款抵扣中的收款抵扣类型不能为空。", "DemandOrderSaveValidator_12", "occ-ocbmall-opplugin"), recSeq));
			}
			else if(receiptOffsetDynObj != null) {
				// 按抵扣类型累计使用金额
				if("1".equals(receiptOffsetDynObj.getString("type"))) {
					sumRebateUsedAmount = sumRebateUsedAmount.add(usedAmount);
					// Type "1" offsets also require a deduction account.
					if(recEntryDynObj.getDynamicObject("accounttypeid") == null) {
						msgStrBuff.append(String.format(ResManager
								.loadKDString("第%s行收款抵扣中的抵扣账户不能为空。", "DemandOrderSaveValidator_13", "occ-ocbmall-opplugin"), recSeq));	
					}
				}
				else if("4".equals(receiptOffsetDynObj.getString("type"))) {
					sumRebateUsedAmount = sumRebateUsedAmount.add(usedAmount);
				}
				else if("3".equals(receiptOffsetDynObj.getString("type"))) {
					sumManualUsedAmount = sumManualUsedAmount.add(usedAmount);
				}
			}

			// 非C类账户校验本单金额是否超额
			String accountType = DynamicObjectUtils.getString(recEntryDynObj.getDynamicObject("accounttypeid"), "accounttype");
			// The over-amount check is skipped only for type "C" accounts. A positive billamount
			// whose line is not marked isenough is reported.
			if (! "C".equals(accountType)) {
				
				BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
				if (billAmount.compareTo(BigDecimal.ZERO) > 0 && !recEntryDynObj.getBoolean("isenough")) {
					msgStrBuff.append(String.format(ResManager
							.loadKDString("第%s行收款抵扣中的本单金额超额，请修改订单数量。", "DemandOrderSaveValidator_14", "occ-ocbmall-opplugin"), recSeq));
				}
			}
		}
		
		// 启用激励金额参数时才进行下面的资金规则校验
		boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
		// The money-use rule checks below run only when the system parameter for rebate amounts is
		// on.
		if (isuserebateamount) {
			
			long settleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "settleorgid");
			long channelId = DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid");
			OcdbdMoneyRuleResult ruleResult = getOcdbdMoneyRuleResult(resultMap, settleOrgId, channelId);
			
			// 资金规则中不允许使用激励
			if ("0".equals(ruleResult.getEnable()) && sumRebateUsedAmount.compareTo(BigDecimal.ZERO) != 0) {
				msgStrBuff.append(ResManager.loadKDString("订货渠道对应的资金使用规则中设置不允许使用激励。", "DemandOrderSaveValidator_15", "occ-ocbmall-opplugin"));
			}
			// 单据金额是否满足资金规则中的订单金额
			BigDecimal sumreceivableamount = billDynObj.getBigDecimal("sumreceivableamount");
			// Manual offsets are added back to the receivable amount to form the base that the
			// rule's minimum and rate are applied to.
			BigDecimal billAmount = sumreceivableamount.add(sumManualUsedAmount);
			if ("1".equals(ruleResult.getEnable()) && billAmount.compareTo(ruleResult.getAmount()) < 0) {
				msgStrBuff.append(ResManager.loadKDString("订货渠道对应的资金使用规则中设置的订单金额不满足，不允许使用激励。", "DemandOrderSaveValidator_16", "occ-ocbmall-opplugin"));
			}
			// 激励冲销金额
			if ("1".equals(ruleResult.getEnable()) && billAmount.compareTo(ruleResult.getAmount()) >= 0) {
				// The cap is the base times the rate over 100. For example, receivable 800 plus
				// manual 200 gives 1000; at rate 30 the cap is 300, so a rebate total of 350 is
				// reported.
				BigDecimal amount = billAmount.multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));				
				if (sumRebateUsedAmount.compareTo(amount) > 0) {
					msgStrBuff.append(MessageFormat.format(
							ResManager.loadKDString("使用激励的本次抵扣金额之和不能大于应收金额的百分之{0}。",
									"DemandOrderSaveValidator_17", "occ-ocbmall-opplugin"),
							ruleResult.getAmountRate()));
				}
			}
		}
		
		// 本次抵扣金额不能大于应收金额
		BigDecimal sumUsedAmount = recEntryColl.stream()
				.filter(obj -> ! "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
				.map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		if(billDynObj.getBigDecimal("sumreceivableamount").compareTo(sumUsedAmount) < 0) {
			msgStrBuff.append(ResManager.loadKDString("本次抵扣金额不能大于应收金额。", "DemandOrderSaveValidator_18", "occ-ocbmall-opplugin"));
		}
		
		// All collected messages come back as a single failure text.
		if (msgStrBuff.length() > 0) {
			return CheckResult.returnFalse(msgStrBuff.toString());
		}

		return CheckResult.returnTrue();
	}

	/**
	 * 校验销售组织下是否上下架管控商品
	 * @param billDynObj
	 * @return
	 */
	private Map<Long, String> verifySaleControlItemId(DynamicObject billDynObj, Map<Long, String> itemIdMap) {

		// Sale org, sale channel and ordering channel together decide which items OrderHelper's
		// filter treats as on sale.
		long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj.getDynamicObject("saleorgid"));
		long saleChannelId = DynamicObjectUtils.getPkValue(billDynObj.getDynamicObject("salechannelid"));
		long channelId = DynamicObjectUtils.getPkValue(billDynObj.getDynamicObject("orderchannelid"));
		List<QFilter> allQFilterList = OrderHelper.getItemFilter(saleOrgId,saleChannelId,channelId);
		// The query is limited to the items this bill uses.
		allQFilterList.add(new QFilter("id", "in", itemIdMap.keySet()));

		DynamicObjectCollection itemDynObjColl = QueryServiceHelper.query("ocdbd_iteminfo",
				String.join(",", "id", "number", "name"),allQFilterList.toArray(new QFilter[allQFilterList.size()]));

		for (DynamicObject itemDynObj : itemDynObjColl) {
			// Items the query returns are on sale and are removed. Those left keep their off-shelf
			// message, and the caller's map is changed in place.
			itemIdMap.remove(itemDynObj.getLong("id"));
		}

		return itemIdMap;
	}
	
	/**
	 * 是否需要进行余额校验
	 * @return
	 */
	private boolean isVerifyRebateAccountAmount() {
		// Returns true only while no error at all has been recorded in the current validation
		// result.
		if (getValidateResult() == null || getValidateResult().getAllErrorInfo() == null || getValidateResult().getAllErrorInfo().size() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 校验预付款余额并保存收款状态
	 * @param datas
	 */
	private void verifySaleOrderRebateAccountAmount(ExtendedDataEntity[] datas, boolean isSubmitVerify, boolean isAuditVerify) { 
		// Nothing is queried or saved for an empty batch.
		if (datas == null || datas.length == 0) {
			return;
		}
		List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
		// 核对数据，计算收款状态
		List<OrderRecCheckResult> checkResultList = RebateServiceHelper.verifySaleOrderRebateAccountAmount(billDynObjList);
		// 保存收款状态值
		OrderHelper.saveSaleOrderPaystatus(billDynObjList, checkResultList);
		// 校验不通过的处理
		if(isSubmitVerify || isAuditVerify ) {
			
			String message = ResManager.loadKDString("预付款余额不足，不允许交易", "DemandOrderSaveValidator_19", "occ-ocbmall-opplugin");
			String warnMessage = ResManager.loadKDString("预付款余额不足，是否允许交易？", "DemandOrderSaveValidator_20", "occ-ocbmall-opplugin");
			
			// Control types are gathered across the whole batch. One result with CANCEL therefore
			// makes every failing bill fatal, even when its own control type is a warning.
			Set<ControlTypeEnum> controlTypeSet = checkResultList.stream()
					.map(OrderRecCheckResult::getControlType).collect(Collectors.toSet());
			for (ExtendedDataEntity data : datas) {
				DynamicObject billDynObj = data.getDataEntity();
				long orderId = billDynObj.getLong("id");
				for (OrderRecCheckResult orderRecCheckResult : checkResultList) {
					
					// Results are matched to bills by order id. The break below means only the
					// first matching result is looked at.
					if (orderId != orderRecCheckResult.getOrderId()) {
						continue;
					}
					
					// 根据控制类型添加提交错误还是提交警告
					if (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus()) 
							&& ((ControlTimeEnum.SUBMIT.equals(orderRecCheckResult.getControlTime()) && isSubmitVerify) 
									|| (ControlTimeEnum.AUDIT.equals(orderRecCheckResult.getControlTime()) && isAuditVerify))) {
						
						// 控制方式如果包含提交不通过的就提交不通过
						if (controlTypeSet.contains(ControlTypeEnum.CANCEL)) {
							addFatalErrorMessage(data, message);
						}
						// 否则提交警告
						else if (controlTypeSet.contains(ControlTypeEnum.WARNNING)) {
							addWarningMessage(data, warnMessage);
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * 判断商品是否被订单行类型限制
	 * @param itemId
	 * @param auxptyId
	 * @param lineTypeDynObj
	 * @return
	 */
	private boolean isVerifyItemByOrderLineType(long itemId, long auxptyId, DynamicObject lineTypeDynObj) {
		
		// No order line type, or no item, means the line is never restricted.
		if (lineTypeDynObj == null || itemId == 0) {
			return false;
		}
		
		DynamicObjectCollection entryColl = lineTypeDynObj.getDynamicObjectCollection("entryentity");
		if (CommonUtils.isNull(entryColl)) {
			return false;
		}
		// 进行商品和辅助属性匹配，并获取逻辑关系
		Set<String> logicalRealtionSet = entryColl.stream()
				.filter(obj -> (DynamicObjectUtils.getPkValue(obj, "itemid") == itemId)
						&& DynamicObjectUtils.getPkValue(obj, "auxptyid") == auxptyId)
				.map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
		// 匹配行中只要有一条逻辑关系为1，则受限
		if (logicalRealtionSet.contains("1"))
			return true;
		// 没有该商品的记录时，存在逻辑关系为0的行则受限
		if (logicalRealtionSet.size() == 0) {
			Set<String> set = entryColl.stream().map(obj -> obj.getString("logicalrealtion"))
					.collect(Collectors.toSet());
			if (set.contains("0"))
				return true;
		}
		return false;
	}

}
