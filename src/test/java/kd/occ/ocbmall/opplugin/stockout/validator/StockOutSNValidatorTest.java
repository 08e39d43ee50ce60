/*
 * Tests for StockOutSNValidator: bill() builds a channel out bill with one row of item SO-A plus
 * serial-number subrows, and run() checks it under an operation key. Before each test, serials S1
 * (status 1) and S2 (status 0) are stored in warehouse 11, owned and kept by organisation 1.
 */
package kd.occ.ocbmall.opplugin.stockout.validator;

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

class StockOutSNValidatorTest {

	private static final String ROW = "第1行分录中商品编码为SO-A的";

	@BeforeEach
	void seed() {
		save(object("ocdbd_iteminfo", 4001, "number", "SO-A", "enable", "1", "enableserial", true),
				serial(1, "S1", "1"), serial(2, "S2", "0"));
	}

	private static DynamicObject serial(long id, String number, String status) {
		// A row from bill() with stockId 11 agrees with these values, while stockId 12 is expected
		// to give the consistency message.
		return object("ococic_snmainfile", id, "number", number, "snstatus", status, "itemid", 4001L, "channelstockid", 11L, "auxptyid", 0L,
				"channellocationid", 0L, "channelstockstatusid", 0L, "channelstocktypeid", 0L,
				"ownertype", "bos_org", "ownerid", 1L, "keepertype", "bos_org", "keeperid", 1L);
	}

	private static List<String> validate(String operateKey, String outDirection, long rowId, long stockId, long snQuantity, String... serialNumbers) {
		return run(new StockOutSNValidator(), operateKey, bill(outDirection, rowId, stockId, snQuantity, serialNumbers));
	}

	private static DynamicObject bill(String outDirection, long rowId, long stockId, long snQuantity, String... serialNumbers) {
		DynamicObject bill = object("ococic_channeloutbill", 1, "outdirection", outDirection);
		// The row id becomes the entry id that a delivery record's srcentryid can name.
		DynamicObject entry = row(bill, "goodslist", "id", rowId, "itemid", object("ocdbd_iteminfo", 4001, "number", "SO-A"),
				"stockid", object("ococic_warehouse", stockId), "ownertype", "bos_org", "ownerid", object("bos_org", 1),
				"keepertype", "bos_org", "keeperid", object("bos_org", 1), "snquantity", BigDecimal.valueOf(snQuantity));
		// Each number, blank ones included, becomes one subentry row.
		for (String serialNumber : serialNumbers) {
			row(entry, "subentryentity", "serialnumber", serialNumber);
		}
		return bill;
	}

	@Test
	void passesASerialNumberInStockThatMatchesTheRow() {
		assertEquals(emptyList(), validate("save", "1", 501, 11, 1, "S1"));
	}

	@Test
	void serialNumbersMustExistMatchTheRowAndTheQuantity() {
		// Trace: unknown S9 is reported under direction 1 but not 2. Quantity 2 with one number
		// gives the count message. S1 twice is a duplicate. Two blanks beside S1 still pass
		// quantity 1.
		assertEquals(asList("第1行分录商品的序列号子分录，第1行不存在。"), validate("save", "1", 501, 11, 1, "S9"));
		assertEquals(emptyList(), validate("save", "2", 501, 11, 1, "S9"));
		assertEquals(asList(ROW + "序列号数量与和序列号表记录条数不一致。"), validate("save", "1", 501, 11, 2, "S1"));
		assertEquals(asList("第1行分录商品的序列号子分录第1行，请检查序列号S1中的辅助属性、仓库、仓位、库存状态、库存类型、货主类型、货主、保管者类型、保管者与分录行录入数据是否一致。"),
				validate("save", "1", 501, 12, 1, "S1"));
		assertEquals(asList("第1行分录中商品的序列号S1重复。"), validate("save", "1", 501, 11, 2, "S1", "S1"));
		assertEquals(emptyList(), validate("save", "1", 501, 11, 1, "S1", "", ""));
	}

	@Test
	void anErrorInOneBillDoesNotStopTheChecksOfTheNext() {
		// Both bills share one run and their messages come back in bill order.
		assertEquals(asList("第1行分录商品的序列号子分录，第1行不存在。", ROW + "序列号S2不是在库状态。"),
				run(new StockOutSNValidator(), "save", bill("1", 501, 11, 1, "S9"), bill("1", 501, 11, 1, "S2")));
	}

	@Test
	void statusRulesFollowTheOperation() {
		assertEquals(asList(ROW + "序列号S2不是在库状态。"), validate("save", "1", 501, 11, 1, "S2"));
		// Under unaudit the rule turns round: S1, being in stock, is reported.
		assertEquals(asList(ROW + "序列号S1已是在库状态。"), validate("unaudit", "1", 501, 11, 1, "S1"));
	}

	@Test
	void rowPushedToADeliveryRecordStopsTheOtherChecksOfItsBillOnly() {
		DynamicObject record = object("ocbsoc_delivery_record", 1);
		// The detail row points at entry 502 of a channel out bill; only the first bill below uses
		// that row id.
		row(record, "deliverydetail", "srcbillentity", "ococic_channeloutbill", "srcentryentity", "billentry", "srcentryid", 502L);
		save(record);
		// The bill with row 502 gives only the push message, with no S2 check, while the bill with
		// row 501 still reports S2.
		assertEquals(asList("渠道出库单已下推发货记录，不允许反审核", ROW + "序列号S2不是在库状态。"),
				run(new StockOutSNValidator(), "save", bill("1", 502, 11, 1, "S2"), bill("1", 501, 11, 1, "S2")));
	}
}
