/*
 * Tests for StockOutLotValidator on save. Each test builds a channel out bill of goods rows, runs
 * the validator and compares the returned messages, in order, with the expected list. A seed
 * stores two lot-enabled items, one item without lots, and three lots, one of them disabled.
 */
package kd.occ.ocbmall.opplugin.stockout.validator;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.occ.ocbmall.opplugin.Fixtures.object;
import static kd.occ.ocbmall.opplugin.Fixtures.row;
import static kd.occ.ocbmall.opplugin.Fixtures.run;
import static kd.occ.ocbmall.opplugin.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class StockOutLotValidatorTest {

	/**
	 * Both tests whose bill ends with an item-less sixth row expect this message last.
	 */
	private static final String NO_ITEM = "第6行，未选择商品，请检查。";

	@BeforeAll
	static void seed() {
		save(object("ocdbd_iteminfo", 3001, "enable", "1", "enablelot", true),
				object("ocdbd_iteminfo", 3002, "enable", "1", "enablelot", true),
				object("ocdbd_iteminfo", 3003, "enable", "1", "enablelot", false),
				object("ococic_lot", 301, "number", "L1", "itemid", 3001L, "auxptyid", 0L, "enable", "1"),
				object("ococic_lot", 302, "number", "L2", "itemid", 3001L, "auxptyid", 0L, "enable", "0"),
				object("ococic_lot", 303, "number", "L3", "itemid", 3002L, "enable", "1"));
	}

	/**
	 * Rows given as item id and lot number; an item id of 0 leaves the row without an item.
	 */
	private static List<String> validate(String billStatus, String outDirection, Object... itemsAndLots) {
		DynamicObject bill = object("ococic_channeloutbill", 1, "billstatus", billStatus, "outdirection", outDirection);
		for (int i = 0; i < itemsAndLots.length; i += 2) {
			// Every item argument must be a Long literal such as 3001L, since an int would fail
			// this cast.
			long itemId = (Long) itemsAndLots[i];
			row(bill, "goodslist", "itemid", itemId == 0 ? null : object("ocdbd_iteminfo", itemId), "lotnumber", itemsAndLots[i + 1]);
		}
		return run(new StockOutLotValidator(), "save", bill);
	}

	@Test
	void reportsDisabledMismatchedAndUnknownLotsAndRowsWithoutItem() {
		// Trace: row 1 (3001, L1) passes; row 2 uses disabled L2; row 3 pairs 3001 with L3, which
		// belongs to 3002; row 4 (3002, L3) passes; row 5 names unknown L9; row 6 has no item.
		assertEquals(asList("第2行，存在禁用的批号，请检查。", "第3行，批号与商品不一致，请检查。", "第5行，批号不存在，请检查。", NO_ITEM),
				validate("A", "1", 3001L, "L1", 3001L, "L2", 3001L, "L3", 3002L, "L3", 3001L, "L9", 0L, null));
	}

	@Test
	void lotsAreLookedUpByItemAuxiliaryPropertyAndNumber() {
		// Alone, 3001 with L3 is reported as a missing lot, not as the mismatch seen when 3002
		// with L3 shares the bill.
		assertEquals(asList("第1行，批号不存在，请检查。"), validate("A", "1", 3001L, "L3"));
	}

	@Test
	void reverseDirectionReportsOnlyDisabledLots() {
		assertEquals(asList("第2行，存在禁用的批号，请检查。", NO_ITEM),
				validate("A", "2", 3001L, "L1", 3001L, "L2", 3001L, "L3", 3002L, "L3", 3001L, "L9", 0L, null));
	}

	@Test
	void onlyDraftBillsAndLotItemsAreChecked() {
		// Status B yields nothing even for an unknown lot and a missing item.
		assertEquals(emptyList(), validate("B", "1", 3001L, "L9", 0L, null));
		// Item 3003 has lots disabled, so its unknown L9 is not reported.
		assertEquals(emptyList(), validate("A", "1", 3003L, "L9"));
	}
}
