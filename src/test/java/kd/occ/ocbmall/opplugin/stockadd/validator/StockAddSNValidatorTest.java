/*
 * Tests the serial validator for serial-enabled items. The serial rows must match serialqty, be
 * filled and unique, and belong to the row's item and warehouse. Their status must fit the
 * direction and the operation. Every expected message starts with ROW.
 */
package kd.occ.ocbmall.opplugin.stockadd.validator;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.occ.ocbmall.opplugin.Fixtures.object;
import static kd.occ.ocbmall.opplugin.Fixtures.row;
import static kd.occ.ocbmall.opplugin.Fixtures.run;
import static kd.occ.ocbmall.opplugin.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class StockAddSNValidatorTest {

	private static final String ROW = "第1行分录中商品编码为SN-A的";

	@BeforeEach
	void seed() {
		// SN-A uses serials and SN-C does not; S1 is in stock in warehouse 11 and S2 is not.
		save(object("ocdbd_iteminfo", 2001, "number", "SN-A", "enable", "1", "enableserial", true, "enablelot", false),
				object("ocdbd_iteminfo", 2003, "number", "SN-C", "enable", "1", "enableserial", false),
				object("ococic_snmainfile", 1, "number", "S1", "itemid", 2001L, "auxptyid", 0L, "channelstockid", 11L, "snstatus", "1"),
				object("ococic_snmainfile", 2, "number", "S2", "itemid", 2001L, "channelstockid", 11L, "snstatus", "0"));
	}

	private static List<String> validate(String operateKey, String inway, long itemId, long serialQty, String... serialNumbers) {
		return run(new StockAddSNValidator(), operateKey, bill(inway, itemId, serialQty, serialNumbers));
	}

	/**
	 * Builds one goods row in warehouse 11 with the given serialqty and one serial row per number.
	 */
	private static DynamicObject bill(String inway, long itemId, long serialQty, String... serialNumbers) {
		DynamicObject bill = object("ococic_stockadd", 1, "inway", inway);
		DynamicObject entry = row(bill, "goodslist", "itemid", object("ocdbd_iteminfo", itemId),
				"warehouseid", object("ococic_warehouse", 11), "serialqty", BigDecimal.valueOf(serialQty));
		for (String serialNumber : serialNumbers) {
			row(entry, "subentryentity", "serialnumber", serialNumber);
		}
		return bill;
	}

	@Test
	void passesSerialNumbersThatAreNotInStockOrNotYetKnownOnStockIn() {
		// Direction "1" on save: S2, which is out of stock, and the unknown S3 both pass, and the
		// two rows match serialqty 2.
		assertEquals(emptyList(), validate("save", "1", 2001, 2, "S2", "S3"));
	}

	@Test
	void serialRowsMustMatchTheQuantityAndBeFilledAndUnique() {
		assertEquals(asList(ROW + "序列号S1已是在库状态。"), validate("save", "1", 2001, 2, "S1", "S3"));
		// Serial quantity 3 against two rows.
		assertEquals(asList(ROW + "序列号数量和序列号表记录条数不一致。"), validate("save", "1", 2001, 3, "S2", "S3"));
		// A single space counts as an empty serial number.
		assertEquals(asList(ROW + "序列号行存在空的序列号。"), validate("save", "1", 2001, 2, "S2", " "));
		assertEquals(asList(ROW + "序列号行存在相同序列号。"), validate("save", "1", 2001, 2, "S2", "S2"));
	}

	@Test
	void anErrorInOneBillDoesNotStopTheChecksOfTheNext() {
		// The first bill's blank serial does not stop the in-stock check on the second bill.
		assertEquals(asList(ROW + "序列号行存在空的序列号。", ROW + "序列号S1已是在库状态。"),
				run(new StockAddSNValidator(), "save", bill("1", 2001, 1, " "), bill("1", 2001, 1, "S1")));
	}

	@Test
	void statusRulesFollowTheDirectionAndTheOperation() {
		// Direction "2" needs a known serial that is in stock.
		assertEquals(asList(ROW + "序列号S3不存在。"), validate("save", "2", 2001, 1, "S3"));
		assertEquals(asList(ROW + "序列号S2不是在库状态。"), validate("save", "2", 2001, 1, "S2"));
		// On unaudit, direction "1" also requires the serial to be in stock.
		assertEquals(asList(ROW + "序列号S2不是在库状态。"), validate("unaudit", "1", 2001, 1, "S2"));
	}

	@Test
	void serialNumberMustBelongToTheRowsItemAndWarehouse() {
		// Saving id 1 again moves S1 to item 2002.
		save(object("ococic_snmainfile", 1, "number", "S1", "itemid", 2002L, "channelstockid", 11L, "snstatus", "1"));
		assertEquals(asList(ROW + "序列号S1不是此商品的序列号。"), validate("save", "1", 2001, 1, "S1"));

		// S1 goes back to item 2001 but sits in warehouse 12, against the row's warehouse 11.
		save(object("ococic_snmainfile", 1, "number", "S1", "itemid", 2001L, "channelstockid", 12L, "snstatus", "1"));
		assertEquals(asList(ROW + "序列号S1的仓库与商品行不一致。"), validate("save", "1", 2001, 1, "S1"));
	}

	@Test
	void itemWithoutSerialNumbersIsNotChecked() {
		// SN-C is not checked at all, even with serialqty 5 and one unknown serial.
		assertEquals(emptyList(), validate("save", "2", 2003, 5, "S9"));
	}
}
