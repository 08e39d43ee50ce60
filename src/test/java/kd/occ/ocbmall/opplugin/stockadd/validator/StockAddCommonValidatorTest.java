/*
 * Tests the common stock-add validator on save. Rows must exist, quantities must be positive, and
 * a location is needed where the warehouse enables it. Lots must exist and be enabled for
 * direction "0". Repeated lot rows are reported after the row checks.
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

class StockAddCommonValidatorTest {

	@BeforeEach
	void seed() {
		// Warehouse 11 enables locations and 12 does not; lot L1 is enabled and L2 is disabled.
		save(object("ocdbd_iteminfo", 1001, "enable", "1", "enablelot", true),
				object("ococic_warehouse", 11, "enablelocation", true),
				object("ococic_warehouse", 12, "enablelocation", false),
				object("ococic_lot", 101, "number", "L1", "itemid", 1001L, "enable", "1"),
				object("ococic_lot", 102, "number", "L2", "itemid", 1001L, "enable", "0"));
	}

	private static DynamicObject bill(String inway) {
		return object("ococic_stockadd", 1, "inway", inway);
	}

	private static void addRow(DynamicObject bill, long qty, long warehouseId, Long locationId, String lotNumber) {
		row(bill, "goodslist", "itemid", object("ocdbd_iteminfo", 1001), "qty", BigDecimal.valueOf(qty),
				"warehouseid", object("ococic_warehouse", warehouseId), "locationid", locationId == null ? null : object("bd_location", locationId),
				"lotnumber", lotNumber, "ispresent", false);
	}

	private static List<String> validate(DynamicObject bill) {
		return run(new StockAddCommonValidator(), "save", bill);
	}

	@Test
	void reportsMissingLocationUnknownLotAndDuplicateLot() {
		DynamicObject bill = bill("0");
		// Rows 1 and 2 repeat L1. Row 3 sits in warehouse 11 without a location and names the
		// unknown lot L9, so its two row messages come first and the duplicate message comes last.
		addRow(bill, 2, 11, 21L, new String("L1"));
		addRow(bill, 2, 11, 21L, new String("L1"));
		addRow(bill, 1, 11, null, "L9");
		assertEquals(asList("第3行，仓位为空，请检查。", "第3行，批号不存在，不允许保存！", "批号为L1的分录，出现了2次，请检查"), validate(bill));
	}

	@Test
	void eachIdenticalPairOfALotIsReported() {
		DynamicObject bill = bill("0");
		addRow(bill, 1, 11, 21L, new String("L1"));
		addRow(bill, 1, 11, 21L, new String("L1"));
		addRow(bill, 1, 12, null, new String("L1"));
		addRow(bill, 1, 12, null, new String("L1"));
		// Rows 1 and 2 form an identical pair, as do rows 3 and 4, and row 5 differs only in
		// location, so the test expects two duplicate messages. Rows 3 and 4 raise no location
		// message because warehouse 12 does not enable locations.
		addRow(bill, 1, 11, 22L, new String("L1"));
		assertEquals(asList("批号为L1的分录，出现了2次，请检查", "批号为L1的分录，出现了2次，请检查"), validate(bill));
	}

	@Test
	void rowsMustExistAndAZeroQuantityRowIsReportedWithoutStoppingTheOthers() {
		assertEquals(asList("至少要有一条分录！"), validate(bill("0")));

		DynamicObject first = bill("0");
		addRow(first, 0, 11, 21L, "L1");
		addRow(first, 1, 11, null, "L1");
		DynamicObject second = bill("0");
		addRow(second, 1, 11, null, "L1");
		// In the first bill, row 1 has quantity 0 and row 2 lacks a location; in the second bill,
		// row 1 lacks one. The messages run bill by bill and row by row.
		assertEquals(asList("第1行，数量小于等于0，请检查", "第2行，仓位为空，请检查。", "第1行，仓位为空，请检查。"),
				run(new StockAddCommonValidator(), "save", first, second));
	}

	@Test
	void locationIsNeededOnlyWhereTheWarehouseEnablesIt() {
		DynamicObject bill = bill("0");
		addRow(bill, 1, 12, null, "L1");
		assertEquals(emptyList(), validate(bill));
	}

	@Test
	void lotRulesFollowTheLotArchiveAndTheDirection() {
		DynamicObject disabled = bill("0");
		addRow(disabled, 1, 11, 21L, "L2");
		assertEquals(asList("第1行,商品存在禁用的批号，请检查"), validate(disabled));

		DynamicObject noDirection = bill(null);
		addRow(noDirection, 1, 11, 21L, "L1");
		// A bill with no direction gets its own message for the row.
		assertEquals(asList("第1行, 入库方向不存在"), validate(noDirection));

		DynamicObject reverse = bill("1");
		addRow(reverse, 1, 11, 21L, "L9");
		// With direction "1" the test expects the unknown lot L9 to pass.
		assertEquals(emptyList(), validate(reverse));
	}
}
