package com.rennemex.cordova.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennemex.cordova.hotel.db.HotelDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotelLookupTest {

	@Test
	public void lookupsAnswerFromTheShippedDatabase() {
		HotelDatabaseHelper helper = new HotelDatabaseHelper(RuntimeEnvironment.getApplication());
		assertTrue(helper.getPorvinceList(), helper.getPorvinceList().contains("\"provincename\":\"广东\""));
		assertTrue(helper.getCityList().contains("深圳"));
		assertEquals("[{\"id\":\"L1\",\"name\":\"天安门\"},{\"id\":\"L2\",\"name\":\"故宫\"}]", helper.getLandmarkList("0101"));
		assertEquals("[{\"id\":\"D3\",\"name\":\"黄浦区\"}]", helper.getDisctrictList("0201"));
		assertEquals("[{\"id\":\"C3\",\"name\":\"南京路\"}]", helper.getCommericalList("0201"));
		assertTrue(helper.getCityList("广东").contains("广州"));
		assertEquals(3, helper.getBrandList().split("\\},").length);
		assertEquals("[]", helper.getLandmarkList("9999"));
	}

	@Test
	public void hotelDetailReplyBecomesJson() throws Exception {
		// The reply comes indented, one element a line, as the hotel server writes it.
		String json = new XmlParser().adjustHotelDetialResult("<data>\n <resultCode>0000</resultCode>\n"
				+ " <hotelDetailResponse>\n  <hotelName>静安宾馆</hotelName>\n  <rooms>\n   <room>\n"
				+ "    <roomTypeId>R1</roomTypeId>\n    <ratePlans>\n     <ratePlan>\n      <ratePlanId>P1</ratePlanId>\n"
				+ "      <totalRate>388</totalRate>\n     </ratePlan>\n    </ratePlans>\n   </room>\n  </rooms>\n"
				+ " </hotelDetailResponse>\n</data>");
		assertEquals("{\"data\":{\"resultCode\":\"0000\",\"hotelDetailResponse\":{\"hotelName\":\"静安宾馆\","
				+ "\"rooms\":[{\"roomTypeId\":\"R1\",\"ratePlans\":[{\"ratePlanId\":\"P1\",\"totalRate\":\"388\"}]}]}}}", json);
	}
}
