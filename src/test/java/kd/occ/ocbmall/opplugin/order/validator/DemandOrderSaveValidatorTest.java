/*
 * Tests the demand order validator on save and submit against seeded items, a money-use rule, one
 * channel account, one shelf entry and system parameters. Each test builds orders through order,
 * runs them through Fixtures.run and checks the messages. Some tests also check the paystatus or
 * updatemoneytime that the validator writes back onto the order.
 */
package kd.occ.ocbmall.opplugin.order.validator;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.occ.ocbmall.opplugin.Fixtures.object;
import static kd.occ.ocbmall.opplugin.Fixtures.row;
import static kd.occ.ocbmall.opplugin.Fixtures.run;
import static kd.occ.ocbmall.opplugin.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;

class DemandOrderSaveValidatorTest {

	/**
	 * Blocking message expected when the prepayment check stops a submit.
	 */
	private static final String SHORT = "预付款余额不足，不允许交易";

	@BeforeEach
	void seed() {
		// Items 5001 and 5003 are enabled and 5002 is not, but only 5001 is shelved. The rule for
		// org 1 and channel 7 has rate 20, and channel 7 holds 1000 on account type 31.
		save(object("ocdbd_iteminfo", 5001, "enable", "1"), object("ocdbd_iteminfo", 5002, "enable", "0"),
				object("ocdbd_iteminfo", 5003, "enable", "1"),
				object("ocdbd_moneyuserule", 1, "settleorgid", 1L, "channelid", 7L, "enable", "1", "amountrate", 20, "amount", 500),
				object("ocdbd_channelaccount", 1, "channelid", 7L, "accounttypeid", 31L, "balance", 1000),
				object("ocdbd_itemshelf", 1, "saleorgid", 1L, "salechannelid", 2L, "channelid", 0L, "itemid", 5001L));
		// Default parameters: the rebate amount is on, with control time "1" (SUBMIT) and control
		// type "1".
		params(true, "1", "1");
	}

	private static void params(boolean useRebateAmount, String controlTime, String controlType) {
		save(object("ocbase_sysparam", 1, "isuserebateamount", useRebateAmount, "controltime", controlTime, "controltype", controlType));
	}

	private static DynamicObject order(long id, long itemId, long usedAmount) {
		// The receivable is 1000, matching the one goods row of quantity 2 at price 500.
		DynamicObject order = object("ocbm_demandorder", id, "billstatus", "A", "orderdate", new GregorianCalendar(2026, 11, 1).getTime(),
				"requestdate", new GregorianCalendar(2026, 11, 5).getTime(), "settleorgid", object("bos_org", 1),
				"saleorgid", object("bos_org", 1), "salechannelid", object("ocdbd_channel", 2), "orderchannelid", object("ocdbd_channel", 7),
				"sumreceivableamount", BigDecimal.valueOf(1000));
		DynamicObject entry = row(order, "goodslist", "itemid", object("ocdbd_iteminfo", itemId), "qty", BigDecimal.valueOf(2),
				"alterqty", BigDecimal.valueOf(2), "price", BigDecimal.valueOf(500), "ispresent", false,
				"receivechannel", object("ocdbd_channel", 7), "receiveaddress", object("ocdbd_address", 71),
				"materialid", object("bd_material", 1, "isuseauxpty", false));
		row(entry, "subentryentity", "sub_qty", BigDecimal.valueOf(2));
		// One offset row on account type 31; its usedamount drives both the rate cap and the paid
		// check.
		row(order, "recentryentity", "seq", 1, "receiptoffsetid", object("ocdbd_receiptoffset", 1, "type", "1"),
				"accounttypeid", object("ocdbd_accounttype", 31, "accounttype", "A"), "usedamount", BigDecimal.valueOf(usedAmount));
		return order;
	}

	@Test
	void saveSetsTheUnpaidStatusWhenTheOffsetDoesNotPayTheOrder() {
		// 150 is within 20 percent of 1000, which is 200, so there is no message. It is below the
		// 1000 receivable, so the order is unpaid.
		DynamicObject order = order(9001, 5001, 150);
		assertEquals(emptyList(), run(new DemandOrderSaveValidator(), "save", order));
		assertEquals("0", order.getString("paystatus"));
	}

	@Test
	void rebateUseIsCappedByTheMoneyRuleOrByThirtyPercent() {
		// 250 exceeds the rule's 20 percent of 1000, which is 200.
		assertEquals(asList("使用激励的本次抵扣金额之和不能大于应收金额的百分之20。"), run(new DemandOrderSaveValidator(), "save", order(9001, 5001, 250)));

		// Saving id 1 again turns the rule into one for channel 8, which leaves channel 7 without
		// a rule. The expected cap then becomes 30 percent, which is 300, so 250 passes and 350
		// fails.
		save(object("ocdbd_moneyuserule", 1, "settleorgid", 1L, "channelid", 8L, "enable", "1", "amountrate", 20, "amount", 500));
		assertEquals(emptyList(), run(new DemandOrderSaveValidator(), "save", order(9001, 5001, 250)));
		assertEquals(asList("使用激励的本次抵扣金额之和不能大于应收金额的百分之30。"), run(new DemandOrderSaveValidator(), "save", order(9001, 5001, 350)));
	}

	@Test
	void faultsOfOneOrderComeInOneMessage() {
		assertEquals(asList("至少要有一条商品明细分录。"), run(new DemandOrderSaveValidator(), "save", object("ocbm_demandorder", 9001)));

		DynamicObject order = order(9001, 5002, 150);
		order.getDynamicObjectCollection("goodslist").get(0).set("price", BigDecimal.ZERO);
		// The disabled item, the zero price and a request date before the order date are expected
		// joined into one message, in that order.
		order.set("requestdate", new GregorianCalendar(2026, 10, 30).getTime());
		assertEquals(asList("第1行商品已被禁用商品明细上第1行商品单价不能等于0， 请联系价格管理员维护正确的价格。要求到货日期必须大于等于订单日期。"),
				run(new DemandOrderSaveValidator(), "save", order));
	}

	@Test
	void orderLineTypeRestrictsItsItems() {
		DynamicObject lineType = object("ocdbd_orderlinetype", 1);
		// Line type entry for item 5001; the test expects the order line holding that item to fail
		// the line type's control.
		row(lineType, "entryentity", "itemid", 5001L, "auxptyid", 0L, "logicalrealtion", "1");
		DynamicObject order = order(9001, 5001, 150);
		order.getDynamicObjectCollection("goodslist").get(0).set("orderlinetypeid", lineType);
		assertEquals(asList("第1行商品明细中的商品不满足订单行类型的商品控制要求，请咨询业务管理员。"), run(new DemandOrderSaveValidator(), "save", order));
	}

	@Test
	void orderIsPaidWhenTheOffsetReachesTheAmountWithinTheBalance() {
		params(false, "1", "1");
		// A use of 1000 reaches the 1000 receivable within the 1000 balance, so paystatus becomes
		// "1".
		DynamicObject paid = order(9001, 5001, 1000);
		run(new DemandOrderSaveValidator(), "save", paid);
		assertEquals("1", paid.getString("paystatus"));

		// Saving id 1 again lowers the balance to 800, which the same use of 1000 exceeds, so
		// paystatus becomes "0".
		save(object("ocdbd_channelaccount", 1, "channelid", 7L, "accounttypeid", 31L, "balance", 800));
		DynamicObject unpaid = order(9001, 5001, 1000);
		run(new DemandOrderSaveValidator(), "save", unpaid);
		assertEquals("0", unpaid.getString("paystatus"));
	}

	@Test
	void submitStopsAnOrderThePrepaymentDoesNotCover() {
		DynamicObject order = order(9001, 5001, 150);
		DemandOrderSaveValidator validator = new DemandOrderSaveValidator();
		// With 150 of 1000 received, control time "1" and type "1", the test expects the blocking
		// message at FatalError level and updatemoneytime set to "0".
		assertEquals(asList(SHORT), run(validator, "submit", order));
		assertEquals(ErrorLevel.FatalError, validator.getValidateResult().getAllErrorInfo().get(0).getLevel());
		assertEquals("0", order.getString("updatemoneytime"));
	}

	@Test
	void balanceControlFollowsTheParameters() {
		params(true, "1", "2");
		DemandOrderSaveValidator validator = new DemandOrderSaveValidator();
		// Control type "2" turns the same shortfall into a warning.
		assertEquals(asList("预付款余额不足，是否允许交易？"), run(validator, "submit", order(9001, 5001, 150)));
		assertEquals(ErrorLevel.Warning, validator.getValidateResult().getAllErrorInfo().get(0).getLevel());

		params(true, "2", "1");
		// Control time "2" (AUDIT) raises nothing on submit.
		assertEquals(emptyList(), run(new DemandOrderSaveValidator(), "submit", order(9001, 5001, 150)));

		params(false, "1", "1");
		// With the rebate switch off, a use of 1000 that pays the order raises nothing.
		assertEquals(emptyList(), run(new DemandOrderSaveValidator(), "submit", order(9001, 5001, 1000)));
	}

	@Test
	void submitChecksTheDeliveryPlanTheItemsOnSaleAndTheStatus() {
		DynamicObject planShort = order(9001, 5001, 150);
		planShort.getDynamicObjectCollection("goodslist").get(0).getDynamicObjectCollection("subentryentity").get(0).set("sub_qty", BigDecimal.ONE);
		// Plan quantity 1 against alterqty 2.
		assertEquals(asList("第1行商品明细中的alterqty必须等于交付计划行中的sub_qty。"), run(new DemandOrderSaveValidator(), "submit", planShort));

		List<String> offSale = run(new DemandOrderSaveValidator(), "submit", order(9001, 5003, 150), order(9002, 5001, 150));
		// Only the first order's item 5003 is unshelved, so there is one message; order 9002 with
		// item 5001 passes.
		assertEquals(asList("第1行商品已下架，不允许提交。"), offSale);

		DynamicObject audited = order(9001, 5001, 150);
		audited.set("billstatus", "B");
		// Status "B" is not the draft status "A".
		assertEquals(asList("单据状态必须是暂存单据才能保存。"), run(new DemandOrderSaveValidator(), "submit", audited));
	}
}
