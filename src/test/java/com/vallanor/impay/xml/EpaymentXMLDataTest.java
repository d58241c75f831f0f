package com.vallanor.impay.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EpaymentXMLDataTest {

	@Test
	public void readsEachFieldOfAReply() throws Exception {
		EpaymentXMLData data = EpaymentXMLData.parse("<EPOSPROTOCOL><application>UserLogin.Rsp</application>"
				+ "<resultValue>0000</resultValue><resultMessage>成功</resultMessage>"
				+ "<jsonData>{\"resultCode\":\"0000\"}</jsonData><orderId>42</orderId></EPOSPROTOCOL>");
		assertEquals("UserLogin.Rsp", data.getApplication());
		assertEquals("0000", data.getResultValue());
		assertEquals("成功", data.getResultMessage());
		assertEquals("{\"resultCode\":\"0000\"}", data.getJSONData());
		assertEquals("42", data.getOrderId());
		assertNull(data.getRealAmt());
		data.cleanValue();
		assertNull(data.getResultValue());
	}

	@Test(expected = Exception.class)
	public void textThatIsNoXmlIsRefused() throws Exception {
		EpaymentXMLData.parse("resultValue=0000");
	}
}
