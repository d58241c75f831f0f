/*
 * Feeds JSON and bar-separated text to the protocol response classes and checks what each keeps:
 * label-prefixed values, bank lists, card records, notice tags and update details, plus the parse
 * failures for a missing list or blank input.
 */
package com.vallanor.impay.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.simple.parser.ParseException;
import org.junit.Test;

public class ResponseParsingTest {

	@Test
	public void transactionListReadsTheValueAfterTheLabel() throws ParseException {
		TransactionListResponse response = new TransactionListResponse();
		response.parseResponse("{\"result\":{\"resultCode\":\"0000\"},\"summary\":{\"isLast\":\"1\"},\"resultBean2\":["
				+ "{\"amount\":\"金额|1250\",\"orderId\":\"订单|42\",\"status\":\"状态\"}]}");
		assertEquals("0000", response.getResultCode());
		assertEquals("1", response.getIsLast());
		assertEquals(1, response.getTransactionCount());
		assertEquals("1250", response.getTransactionInfoList().get(0).getTotalAmount());
		assertEquals("42", response.getTransactionInfoList().get(0).getOrderId());
		// Each list value is read after the bar; a value with no bar, like the status here, ends
		// up as a single space.
		assertEquals(" ", response.getTransactionInfoList().get(0).getStatus());
	}

	@Test(expected = ParseException.class)
	public void aListReplyWithoutItsListIsRefused() throws ParseException {
		// Without the resultBean list the reply is rejected with ParseException rather than read
		// as an empty list.
		new BankQueryResponseMessage().parseResponse("{\"result\":{\"resultCode\":\"0000\"}}");
	}

	@Test(expected = ParseException.class)
	public void aBlankCacheIsRefused() throws ParseException {
		// Blank text is refused the same way rather than read as no banks.
		new BankQueryResponseMessage().parseResponse(" ");
	}

	@Test
	public void banksAndTheBankOfACardAreRead() throws ParseException {
		BankQueryResponseMessage banks = new BankQueryResponseMessage();
		banks.parseResponse("{\"result\":{\"resultCode\":\"0000\"},\"resultBean\":[{\"bankId\":\"102\",\"bankName\":\"工商银行\","
				+ "\"accountNo\":\"6222021234567890\",\"cardIdx\":\"01\"}]}");
		assertEquals(1, banks.getBankCount());
		assertEquals("6222021234567890", banks.getBankInfoList().get(0).getAccountNo());
		// parseBody2 reads one bank from top-level fields instead of a list.
		banks.parseBody2("{\"result\":{\"resultCode\":\"0000\"},\"bankId\":\"105\",\"bankName\":\"建设银行\"}");
		assertEquals("105", banks.getBankInfo().getBankId());
	}

	@Test
	public void cardListRecordsAreSplitByBarAndComma() {
		CardInfoListResponse cards = new CardInfoListResponse();
		// Records split on the bar and fields on commas; the trailing bar adds no record, and the
		// empty alias comes back as an empty string.
		cards.parserCardInfoList("01,6222021234567890,工资卡,5000|02,6228480000000000,,|");
		assertEquals(2, cards.getCardCount());
		assertEquals("工资卡", cards.getCardList().get(0).getCardAliasName());
		assertEquals("", cards.getCardList().get(1).getCardAliasName());
		// Null clears the list to zero cards instead of throwing.
		cards.parserCardInfoList(null);
		assertEquals(0, cards.getCardCount());
	}

	@Test
	public void noticesKeepTheirNewTag() throws ParseException {
		NoticeResponse notices = new NoticeResponse();
		notices.parseResponse("{\"result\":{\"resultCode\":\"0000\"},\"resultBean\":[{\"noticeCode\":\"N1\",\"noticeTag\":\"1\"},{\"noticeCode\":\"N2\"}]}");
		assertEquals(1, notices.getList().get(0).getTag());
		// A notice with no tag reads as 0.
		assertEquals(0, notices.getList().get(1).getTag());
	}

	@Test
	public void updateInfoOnlyWhenANewerVersionIsNamed() throws ParseException {
		UpdateResponse update = new UpdateResponse();
		update.parseResponse("{\"result\":{\"resultCode\":\"0000\"}}");
		// No version in the reply means no update info at all.
		assertNull(update.getUpdateInfo());
		update.parseResponse("{\"result\":{\"resultCode\":\"0000\"},\"version\":\"3.3.0\",\"mustUpdate\":\"1\",\"updateContent\":[\"a\",\"b\"]}");
		// mustUpdate 1 reads as true, and the content array keeps its order.
		assertTrue(update.getUpdateInfo().getMustUpdate());
		assertEquals("[a, b]", update.getUpdateInfo().getUpdateContent().toString());
	}
}
