/*
 * Runs the two stock-add validators by hand against one bill, after saving the item, warehouse,
 * lot and serial records they read. main seeds that data and builds the bill through addRow. It
 * then hands the bill to each validator with the save operate key, calls validate and prints every
 * message with its level. object is the one factory; it gives each record its id and its
 * field/value pairs.
 */
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbmall.opplugin.stockadd.validator.StockAddCommonValidator;
import kd.occ.ocbmall.opplugin.stockadd.validator.StockAddSNValidator;

/**
 * Plays the platform's part for a channel stock-in bill on save: seeds master data, builds the bill,
 * runs the validators and prints their messages. Row 1 passes; row 2 lacks a location and brings a
 * serial number that is already in stock.
 */
public class StockInExample {

	public static void main(String[] args) {
		// Item 1001 enables lot and serial, and warehouse 11 enables location, so a row there
		// needs a location. S1 carries snstatus "1", the value SnStatusEnum names INSTOCK, and S2
		// carries "0".
		SaveServiceHelper.save(new DynamicObject[] {
				object("ocdbd_iteminfo", 1001L, "number", "IT-1001", "enable", "1", "enablelot", true, "enableserial", true),
				object("ococic_warehouse", 11L, "enablelocation", true),
				object("ococic_lot", 1L, "number", "L1", "itemid", 1001L, "enable", "1"),
				object("ococic_snmainfile", 1L, "number", "S1", "itemid", 1001L, "lotnum", "L1", "channelstockid", 11L, "snstatus", "1"),
				object("ococic_snmainfile", 2L, "number", "S2", "itemid", 1001L, "lotnum", "L1", "channelstockid", 11L, "snstatus", "0") });

		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ococic_stockadd");
		bill.set("inway", "1");
		addRow(bill, object("bd_location", 21L), "S2");
		addRow(bill, null, "S1");

		// Each validator gets its own ExtendedDataEntity around the same bill. The key has to be
		// set before validate because a validator may branch on it, as BatchFastValidator.validate
		// does.
		for (AbstractValidator validator : new AbstractValidator[] { new StockAddCommonValidator(), new StockAddSNValidator() }) {
			validator.setDataEntities(new ExtendedDataEntity[] { new ExtendedDataEntity(bill) });
			validator.setOperateKey("save");
			validator.validate();
			for (OperateErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
				System.out.println(validator.getClass().getSimpleName() + " [" + info.getLevel() + "] " + info.getMessage());
			}
		}
	}

	private static void addRow(DynamicObject bill, DynamicObject location, String serialNumber) {
		DynamicObject row = bill.getDynamicObjectCollection("goodslist").addNew();
		row.set("itemid", object("ocdbd_iteminfo", 1001L));
		row.set("warehouseid", object("ococic_warehouse", 11L));
		row.set("locationid", location);
		row.set("lotnumber", new String("L1"));
		row.set("qty", BigDecimal.ONE);
		row.set("ispresent", false);
		row.set("serialqty", BigDecimal.ONE);
		row.getDynamicObjectCollection("subentryentity").addNew().set("serialnumber", serialNumber);
	}

	/**
	 * Arguments alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException
	 * and a name that is not a String throws ClassCastException.
	 */
	private static DynamicObject object(String entityName, Long id, Object... fieldsAndValues) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
		object.set("id", id);
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return object;
	}
}
