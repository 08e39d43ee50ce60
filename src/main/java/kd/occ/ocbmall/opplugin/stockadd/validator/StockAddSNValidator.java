/*
 * Checks the serial-number sub-entries of stock adjustment bills before an operation goes ahead.
 * For each bill it walks the goods rows and skips rows whose item is missing or not
 * serial-managed. For the rest it rejects blank serials, serials repeated anywhere in the batch,
 * and serial counts that differ from the row's serial quantity. It then loads the stored serial
 * records and compares their item, auxiliary property, lot (when lot-managed) and warehouse with
 * the row. Last, it checks each stored in-stock status against the inway direction and the
 * operation key. The first error in a bill records one message and moves on to the next bill.
 */
package kd.occ.ocbmall.opplugin.stockadd.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocbmall.business.stock.SerialNumberHelper;
import kd.occ.ocepfp.common.enums.SnStatusEnum;

/**
 * 描述：商城库存调整校验（序列号校验）
 *
 */
public class StockAddSNValidator extends AbstractValidator {

    @Override
    public void validate() {
        // A null or empty batch produces no messages.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // This set is shared by every bill in the batch, so one serial on two rows or two bills
        // counts as a duplicate. Serials accepted before a bill fails stay in the set and can
        // still flag later bills.
        Set<String> serialAll = new HashSet<>();
        String operationKey = getOperateKey();
        // The label lets any error inside the nested row and serial loops jump straight to the
        // next bill.
        billLoop:
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("goodslist");
            // A bill with no goods rows passes without any serial checks.
            if (CollectionUtils.isEmpty(entries)) {
                continue;
            }
            // 分录序列号校验
            // 入库类型：1.入库，2.出库
            String inWay = dataEntity.getString("inway");
            // seq is the 1-based row position used in messages, and it also counts skipped rows.
            // For example, an error on the third row reports row 3 even when rows 1 and 2 were
            // skipped.
            int seq = 0;
            for (DynamicObject entry : entries) {
                seq++;
                // 如果商品信息有问题则不校验序列号
                DynamicObject item = entry.getDynamicObject("itemid");
                // An id of 0 is treated the same as no item.
                if (item == null || item.getLong("id") == 0) {
                    continue;
                }
                // The item master is read once per row to get the serial and lot flags and the
                // number shown in messages.
                DynamicObject itemInfo = ItemHelper.getItemInfoById(item.getLong("id"));
                boolean enableserial = itemInfo.getBoolean("enableserial");
                boolean enablelot = itemInfo.getBoolean("enablelot");
                String itemNumber = itemInfo.getString("number");

                // 商品未启用序列号管理时，不校验序列号分录
                if (!enableserial) {
                    continue;
                }
                // 序列号数量
                BigDecimal serialQty = entry.getBigDecimal("serialqty");

                // 序列号子分录
                DynamicObjectCollection serialEntry = entry.getDynamicObjectCollection("subentryentity");
                //序列号数量
                int snCount = 0;
                List<String> snList = new ArrayList<>();

                if (serialEntry != null && serialEntry.size() > 0) {
                    for (DynamicObject serial : serialEntry) {
                        // 序列号
                        String serialnumber = serial.getString("serialnumber").trim();
                        if ("".equals(serialnumber)) {
                            String tipMsg = String.format(
                                    ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号行存在空的序列号。", "StockAddSNValidator_10", "occ-ocbmall-opplugin"),
                                    seq, itemNumber);
                            addErrorMessage(extendedDataEntity, tipMsg);
                            // Every error ends the checks of this bill; the bills after it are
                            // still checked.
                            continue billLoop;
                        }
                        // 检查分录中序列号是否重复
                        if (serialAll.contains(serialnumber)) {
                            String tipMsg = String.format(
                                    ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号行存在相同序列号。", "StockAddSNValidator_11", "occ-ocbmall-opplugin"),
                                    seq, itemNumber);
                            addErrorMessage(extendedDataEntity, tipMsg);
                            continue billLoop;
                        }

                        serialAll.add(serialnumber);
                        snList.add(serialnumber);
                        snCount++;
                    }
                }

                // 判断数量和序列号子分录记录条数是否相等
                if (serialQty.compareTo(BigDecimal.valueOf(snCount)) != 0) {
                    String tipMsg = String.format(
                            ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号数量和序列号表记录条数不一致。", "StockAddSNValidator_12", "occ-ocbmall-opplugin"),
                            seq, itemNumber);
                    addErrorMessage(extendedDataEntity, tipMsg);
                    continue billLoop;
                }

                // The map is keyed by serial number; each value is the stored record that the
                // following checks compare with the row.
                Map<String, DynamicObject> serialInfoMap = SerialNumberHelper.getSerialNumberMap(snList);
                // Reached only when the serial quantity is zero and there are no sub-entries, so
                // there is nothing left to check on this row.
                if (snList.size() == 0) {
                    // 无序列号时不判断
                    continue;
                }
                for (String sn : snList) {
                    // For outbound, an unknown serial fails the bill. For any other inway, only
                    // that serial's remaining checks are skipped, and the loop goes on to the next
                    // serial.
                    if (!serialInfoMap.containsKey(sn)) {
                        // 出库才判断序列号是否存在
                        if ("2".equals(inWay)) {
                            String tipMsg = String.format(
                                    ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不存在。", "StockAddSNValidator_13", "occ-ocbmall-opplugin"),
                                    seq, itemNumber, sn);
                            addErrorMessage(extendedDataEntity, tipMsg);
                            continue billLoop;
                        } else {
                            continue;
                        }
                    }
                    // 序列号对应商品为同一个商品
                    if (entry.getLong("itemid_id") != serialInfoMap.get(sn).getLong("itemid")) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不是此商品的序列号。", "StockAddSNValidator_14", "occ-ocbmall-opplugin"),
                                seq, itemNumber, sn);
                        addErrorMessage(extendedDataEntity, tipMsg);
                        continue billLoop;
                    }

                    // 和商品行辅助属性一致
                    if (entry.getLong("auxptyid_id") != serialInfoMap.get(sn).getLong("auxptyid")) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s的辅助属性与商品行辅助属性不一致。", "StockAddSNValidator_15", "occ-ocbmall-opplugin"),
                                seq, itemNumber, sn);
                        addErrorMessage(extendedDataEntity, tipMsg);
                        continue billLoop;
                    }
                    // 启用批号管理时
                    if (enablelot && !entry.getString("lotnumber").equals(serialInfoMap.get(sn).getString("lotnum"))) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s的批号与商品行批号不一致。", "StockAddSNValidator_16", "occ-ocbmall-opplugin"),
                                seq, itemNumber, sn);
                        addErrorMessage(extendedDataEntity, tipMsg);
                        continue billLoop;
                    }
                    // 和商品行仓库一致
                    if (entry.getLong("warehouseid_id") != serialInfoMap.get(sn).getLong("channelstockid")) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s的仓库与商品行不一致。", "StockAddSNValidator_17", "occ-ocbmall-opplugin"),
                                seq, itemNumber, sn);
                        addErrorMessage(extendedDataEntity, tipMsg);
                        continue billLoop;
                    }

                    String snstatus = serialInfoMap.get(sn).getString("snstatus");

                    // The status rules depend on which operation triggered validation.
                    switch (operationKey) {
                        case "save":
                        case "saveandmore":
                        case "submit":
                        case "audit":
                        // These operations use the forward rule: inbound requires the serial not
                        // to be in stock yet, and outbound requires it to be in stock.
                        case "quickinbill":
                            // 入库时序列号状态不能为在库
                            if ("1".equals(inWay) && SnStatusEnum.INSTOCK.getValue().equals(snstatus)) {
                                String tipMsg = String.format(
                                        ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s已是在库状态。", "StockAddSNValidator_18", "occ-ocbmall-opplugin"),
                                        seq, itemNumber, sn);
                                addErrorMessage(extendedDataEntity, tipMsg);
                                continue billLoop;
                            }
                            // 出库时序列号状态必须为在库
                            if ("2".equals(inWay) && !SnStatusEnum.INSTOCK.getValue().equals(snstatus)) {
                                String tipMsg = String.format(
                                        ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不是在库状态。", "StockAddSNValidator_19", "occ-ocbmall-opplugin"),
                                        seq, itemNumber, sn);
                                addErrorMessage(extendedDataEntity, tipMsg);
                                continue billLoop;
                            }
                            break;
                        // Unaudit reverses the forward rule: undoing an inbound needs the serial
                        // still in stock, and undoing an outbound needs it still out of stock.
                        case "unaudit":
                            // 入库反审核时序列号状态应该为在库
                            if ("1".equals(inWay) && !SnStatusEnum.INSTOCK.getValue().equals(snstatus)) {
                                String tipMsg = String.format(
                                        ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不是在库状态。", "StockAddSNValidator_19", "occ-ocbmall-opplugin"),
                                        seq, itemNumber, sn);
                                addErrorMessage(extendedDataEntity, tipMsg);
                                continue billLoop;
                            }
                            // 出库反审核时序列号状态应该为非在库
                            if ("2".equals(inWay) && SnStatusEnum.INSTOCK.getValue().equals(snstatus)) {
                                String tipMsg = String.format(
                                        ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s已是在库状态。", "StockAddSNValidator_18", "occ-ocbmall-opplugin"),
                                        seq, itemNumber, sn);
                                addErrorMessage(extendedDataEntity, tipMsg);
                                continue billLoop;
                            }
                            break;
                        // Any other operation key gets only the checks above the switch.
                        default:
                            break;
                    }

                }
            }
        }
    }
}
