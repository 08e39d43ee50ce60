/*
 * Validates stock-in documents before an operation proceeds. For each data entity it requires at
 * least one goodslist row, then checks each row's quantity, warehouse, location and lot number,
 * and finally looks for repeated lot rows. Problems are recorded with addErrorMessage rather than
 * thrown, so one run can report many rows. Lot checks query ococic_lot records by item and number,
 * and the header's inway value picks the forward or reverse path. Duplicate detection builds an
 * underscore-joined key per row using getDataFormat and thisClassjoin.
 */
package kd.occ.ocbmall.opplugin.stockadd.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.ConvertUtil;
import kd.occ.ocbmall.business.stock.InChannelHelper;

/**
 * @description 入库通用校验
 */
public class StockAddCommonValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Each data entity is checked on its own, and its lot row list is rebuilt inside the loop,
        // so duplicates are only compared within one document.
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject entity = dataEntity.getDataEntity();

            // 非空校验
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("goodslist");
            // The error is added but execution goes on: the row loop then runs zero times and the
            // duplicate pass gets an empty list, so this is the only message for that entity.
            if (entries.size() == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("至少要有一条分录！", "StockAddCommonValidator_0", "occ-ocbmall-opplugin"));
            }

            // Collects rows that passed the quantity check and carry a lot value, for the
            // duplicate pass after all rows are checked.
            List<DynamicObject> lotEntryCollection = new ArrayList<>(16);
            // 校验每条分录
            for (int i = 0; i < entries.getRowCount(); i++) {
                DynamicObject entry = entries.get(i);
                // Such a row gets no further checks; later rows and later data entities still do.
                if (entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0) {
                    // Messages count rows from 1, so index 0 is reported as row 1.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，数量小于等于0，请检查", "StockAddCommonValidator_1", "occ-ocbmall-opplugin"), i + 1));
                    continue;
                }
                // 校验仓库
                this.checkStockLocation(dataEntity, entry, i);

                // 1 校验如果货品启用批号，则批号必录
                // 2 反向策略时，校验批号是否存在
                // 3 正向策略时，校验批号是否已存在于档案中
                // 4 校验批号是否禁用
                this.checkItemLotNumber(dataEntity, entry, i);
                // Any non-null lot value, including an empty string, is collected, whether or not
                // the lot checks above reported errors for this row.
                if (entry.get("lotnumber") != null) {
                    lotEntryCollection.add(entry);
                }
            }
            examEntryLotDuplicate(dataEntity, lotEntryCollection);
        }
    }


    private void checkStockLocation(ExtendedDataEntity entity, DynamicObject rowEntity, int rowNo) {

        // 获取分录所属仓库id
        DynamicObject stock = rowEntity.getDynamicObject("warehouseid");
        // A missing warehouse and a warehouse with id 1 get the same message. Returning here skips
        // the location check, which needs a warehouse id.
        if (stock == null || stock.getLong("id") == 1L) {
            this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%s行，仓库不存在，请检查", "StockAddCommonValidator_2", "occ-ocbmall-opplugin"), rowNo + 1));
            return;
        }
        // Whether a location is required comes from the warehouse's own setting, looked up per
        // row.
        boolean enableLocation = InChannelHelper.whetherEnableWarehouseLocation(stock.getLong("id"));


        // 如果启用仓位
        if (enableLocation) {
            DynamicObject stockLocation = rowEntity.getDynamicObject("locationid");
            // The location uses the same rule: null or id 1 counts as empty.
            if (null == stockLocation || stockLocation.getLong("id") == 1L) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%s行，仓位为空，请检查。", "StockAddCommonValidator_3", "occ-ocbmall-opplugin"), rowNo + 1));
            }
        }
    }

    private void examEntryLotDuplicate(ExtendedDataEntity dataEntity, List<DynamicObject> lotEntryCollection) {
        // 1 相同货品，批号一致两行的，只允许存在一行。如果有两条相同货品的数据，则提示，相同货品，批号xx出现两次
        Map<String, String> lotIdentities = new IdentityHashMap<>();
        // Each missing reference becomes 0, so every key has the same number of parts.
        for (DynamicObject entryDynObj : lotEntryCollection) {
            // 货品
            long itemId = entryDynObj.getDynamicObject("itemid") == null ? 0 : entryDynObj.getLong("itemid_id");
            // 规格
            long auxptyId = entryDynObj.getLong("auxptyid_id");
            // 批号
            String lotnumber = entryDynObj.getString("lotnumber");
            // 批号关联主键
            long lotNumberId = entryDynObj.get("lotnumberid") == null ? 0 : entryDynObj.getLong("lotnumberid_id");
            // 生产日期
            Date productDate = getDataFormat(entryDynObj.getDate("producedate"), true);
            // 有效期
            Date effectDate = getDataFormat(entryDynObj.getDate("expirydate"), false);
            // 仓库
            long wareHouseId = entryDynObj.getDynamicObject("warehouseid") == null ? 0 : entryDynObj.getLong("warehouseid_id");
            // 仓位
            long locationId = entryDynObj.getDynamicObject("locationid") == null ? 0 : entryDynObj.getLong("locationid_id");
            // 库存状态
            long stockstatus = entryDynObj.getDynamicObject("stockstatusid") == null ? 0 : entryDynObj.getLong("stockstatusid_id");

            // 库存类型
            long stocktype = entryDynObj.getDynamicObject("stocktypeid") == null ? 0 : entryDynObj.getLong("stocktypeid_id");
            // 货主

            long ownerid = entryDynObj.getDynamicObject("ownerid") == null ? 0 : entryDynObj.getLong("ownerid_id");
            // 保管方
            long keeperid = entryDynObj.getDynamicObject("keeperid") == null ? 0 : entryDynObj.getLong("keeperid_id");
            // 是否赠品
            String isPresent;
            // Unboxing a null ispresent value throws NullPointerException, so the field must be
            // set. The flag becomes "a" or "b" in the key.
            boolean ispresent = (boolean) entryDynObj.get("ispresent");
            if (ispresent == true) {
                isPresent = "a";
            } else {
                isPresent = "b";
            }
            // For example, item 10, auxpty 0, lot "L1", lot id 5 and so on give a key starting
            // "10_0_L1_5_". Dates print through Date.toString, and null dates print as "null".
            String lotIdentity = thisClassjoin("_", itemId, auxptyId, lotnumber, lotNumberId, productDate, effectDate, wareHouseId, locationId, stockstatus, stocktype, ownerid, keeperid, isPresent);
            // IdentityHashMap compares keys by reference. If the same String object comes back for
            // two rows, the later row's key replaces the earlier one. Equal lot text held in
            // distinct objects stays as separate entries.
            lotIdentities.put(lotnumber, lotIdentity);

        }
        // 利用Map结构存储{批号 ： { 组合拼接的字符串 ： 对应的出现次数 }}
        Map<String, Map<String, Integer>> countEntities = new HashMap<>();
        // Regroups by lot text, since HashMap compares with equals, and counts how many entries
        // share each composite key. Two "L1" entries with the same key K give {"L1": {K: 2}}. Two
        // entries with different keys each count 1 and raise no error.
        for (Map.Entry<String, String> lotIdentity : lotIdentities.entrySet()) {
            if (!countEntities.containsKey(lotIdentity.getKey())) {
                Map<String, Integer> lotRowEntity = new HashMap<>();
                lotRowEntity.put(lotIdentity.getValue(), 1);
                countEntities.put(lotIdentity.getKey(), lotRowEntity);
            } else {
                countEntities.get(lotIdentity.getKey()).merge(lotIdentity.getValue(), 1, Integer::sum);
            }
        }
        // 遍历countEnties 获取value值
        for (Map.Entry<String, Map<String, Integer>> m : countEntities.entrySet()) {
            for (Integer v : m.getValue().values()) {
                if (v > 1) {
                    // One message is added for each lot and key pair seen more than once, with the
                    // count shown.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("批号为%1$s的分录，出现了%2$s次，请检查", "StockAddCommonValidator_11", "occ-ocbmall-opplugin"), m.getKey(), v));
                }
            }
        }
    }

    /**
     * 日期处理  年月日后补时分秒
     *
     * @param isStart 为true时 后补6个0 为false时后补 23：59：59
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        // Null passes through, so the duplicate key then contains "null".
        if (date == null) {
            return null;
        }
        String timeOfDay = " 00:00:00";
        // Formatting to yyyy-MM-dd drops the time of day. A new formatter is made per call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String format = dateFormat.format(date);
        if (!isStart) {
            timeOfDay = " 23:59:59";
        }
        format = format + timeOfDay;
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Parsing uses the same default time zone as the formatting, so the calendar day is
            // kept. Any time on one day maps to the same start or end instant.
            return dateTimeFormat.parse(format);
        } catch (ParseException e) {
            // A ParseException is wrapped as a KDException with a system error code.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 拼接字符串
     */
    public static String thisClassjoin(CharSequence delimiter, Object... elements) {
        // 将传入的参数装进statringBuilder 使用delimiter符号来进行连接
        StringBuilder sbStr = new StringBuilder();
        // Each element is appended and then followed by the delimiter. A null element appends
        // "null".
        for (int i = 0; i < elements.length; i++) {
            sbStr.append(elements[i]).append(delimiter);
        }
        if (sbStr.length() > 0) {
            // Deletes one character at length minus the delimiter length. With "_", this is the
            // trailing delimiter: ("_", 1, 2) builds "1_2_" and returns "1_2". With no elements,
            // it returns "".
            sbStr.deleteCharAt(sbStr.length() - delimiter.length());
        }
        return sbStr.toString();
    }

    // 校验货品批号
    private void checkItemLotNumber(ExtendedDataEntity dataEntity, DynamicObject rowObj, int rowNo) {
        // Rows without an item skip every lot check, including the required-lot rule.
        if (rowObj == null || rowObj.get("itemid") == null) {
            return;
        }

        // 获取商品对象
        DynamicObject itemObj = (DynamicObject) rowObj.get("itemid");
        if (itemObj == null) {
            return;
        }

        // 是否启用批号
        boolean enableFlag = InChannelHelper.whetherEnableLot(itemObj.getLong("id"));
        // The lot rules apply only to items with lots enabled.
        if (enableFlag) {
            String lotNum = (String) rowObj.get("lotnumber");
            // With no lot, the return skips the disabled-lot and lot-record checks for this row.
            if (lotNum == null || lotNum.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号为空，请检查！", "StockAddCommonValidator_5", "occ-ocbmall-opplugin"), rowNo + 1));
                return;
            }

            String itemId = itemObj.getPkValue().toString();

            //增加规格请求 规格的ID
            boolean isUseAuxpty = false;
            // The auxiliary property counts only when the row's material has isuseauxpty set.
            // Otherwise it stays 0, which leaves it out of the disabled-lot query.
            if(rowObj.get("materialid") != null){
                isUseAuxpty = rowObj.getDynamicObject("materialid").getBoolean("isuseauxpty");
            }
            long auxptyId = 0l;
            if(isUseAuxpty){ //如果启用辅助属性
                auxptyId = rowObj.getLong("auxptyid_id");
            }

            // 包装进checkWhetherLotNumBanned 方法的是goodslist-goodslist的商品信息
            this.checkWhetherLotNumBanned(dataEntity, itemId, lotNum, rowNo, auxptyId);

            // inway is read again for each lot-enabled row. When it is missing, each such row adds
            // a message and takes the forward branch, because "1".equals(null) is false.
            if (isOppositeDirection(dataEntity, rowNo)) {
                // 反向，查询批号是否存在于档案
                this.checkInWayBatchArchive(dataEntity, rowNo, rowObj);
            } else {
                // 正向，校验批号是否存在于档案
                this.checkItemBatchNumberExists(dataEntity, rowNo, rowObj);
            }
        }
    }

    /**
     * Returns true when at least one ococic_lot record matches the row item's primary key and the
     * number. Only the id field is loaded.
     */
    private Boolean checkLotExist(String number, DynamicObject rowObj) {
        boolean status = false;
        if (rowObj == null){
            return false;
        }
        DynamicObject itemid  = (DynamicObject) rowObj.get("itemid");
        if (itemid == null){
            return false;
        }
        QFilter itemIdFilter = new QFilter("itemid", "=", itemid.getPkValue());
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{itemIdFilter, numberFilter});
        if (null != result && result.length > 0) {
            status = true;
        }
        // 检查批号是否存在于批号档案
        return status;
    }

    /**
     * 正向，校验批号是否已存在于档案中
     */
    private void checkItemBatchNumberExists(ExtendedDataEntity dataEntity, int rowNo, DynamicObject rowObj) {
        // Existence is checked first, and the lot id is fetched only after that check passes.
        if (null != rowObj) {
            String lotNumber = (String) rowObj.get("lotnumber");
            boolean status = checkLotExist(lotNumber, rowObj);
            if (!status) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号不存在，不允许保存！", "StockAddCommonValidator_6", "occ-ocbmall-opplugin"), rowNo + 1));
                return;
            }
            //将其通过ID传过去
            Long lotID = checkLotNumber(((DynamicObject) rowObj.get("itemid")).getPkValue().toString(), lotNumber);
            // checkLotNumber returns 0 when no matching record is found.
            if (lotID == 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号与商品不一致，请检查", "StockAddCommonValidator_7", "occ-ocbmall-opplugin"), rowNo + 1));
                return;
            }

        }
    }

    /**
     * The item key arrives as the text of the primary key. The id of the first matching record is
     * returned, or 0 when there is none.
     */
    private Long checkLotNumber(String itemid, String number) {
        Long rs = 0L;
        QFilter itemidFilter = new QFilter("itemid", "=", itemid);
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{itemidFilter, numberFilter});
        if (null != result && result.length > 0) {
            rs = result[0].getLong("id");
        }
        return rs;
    }


    /**
     * 反向，查询批号是否存在于档案，不存在时不报错
     */
    private void checkInWayBatchArchive(ExtendedDataEntity dataEntity, int rowNo, DynamicObject rowObj) {
        if (rowObj != null) {
            String lotNumber = (String) rowObj.get("lotnumber");
            boolean existFlag = checkLotExist(lotNumber, rowObj);
            if (!existFlag) {
                return;
            }
        }
    }


    /**
     * 判断是正向还是反向
     */
    private boolean isOppositeDirection(ExtendedDataEntity dataEntity, int rowNo) {
        // 1 是反向 0是正向
        String inWay = dataEntity.getDataEntity().getString("inway");
        // A missing inway value still lets the method return false. This message uses
        // MessageFormat's {0} in place of String.format's %s.
        if (inWay == null) {
            this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行, 入库方向不存在", "StockAddCommonValidator_12", "occ-ocbmall-opplugin"), rowNo + 1));
        }
        return "1".equals(inWay);
    }


    /**
     * 检测批号信息，goodslist-goodslistr中
     * 检查分录批号是否禁用
     * @param auxptyId 只有在商品启用辅助属性的情况下，才将辅助属性值给过去；
     *                 不启用辅助属性则将其置位为0，不校验
     */
    //goodslist-goodslist的商品信息
    private void checkWhetherLotNumBanned(ExtendedDataEntity dataEntity, String itemid, String number, int rowNo,long auxptyId) {

        // The item key text is turned back into a long with ConvertUtil.string2Long for the
        // filter.
        QFilter itemidFilter = new QFilter("itemid", "=", ConvertUtil.string2Long(itemid));
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter enableFilter = new QFilter("enable", "=", "0");
        //只有在商品启用辅助属性的情况下才将辅助属性加在过滤条件中
        QFilter auxptyIdFilter  = null;
        // The auxiliary filter is built only for a non-zero id. Otherwise that array slot stays
        // null.
        if (auxptyId != 0){
            auxptyIdFilter = new QFilter("auxptyid", "=", auxptyId);
        }
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
                new QFilter[]{itemidFilter, numberFilter,enableFilter,auxptyIdFilter});
        // Any matching record whose enable field equals "0" raises this error. Later checks on the
        // same row still run, so a row can also get forward or reverse messages.
        if (null != result && result.length > 0) {
            // 检测到商品批号
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,商品存在禁用的批号，请检查", "StockAddCommonValidator_10", "occ-ocbmall-opplugin"), rowNo + 1));
        }


    }
}
