/*
 * Robolectric tests of the hotel lookups. They check HotelDatabaseHelper reading its bundled
 * database and XmlParser turning hotel detail XML into JSON. They also check how HttpHelper routes
 * an action: lookups are answered locally on the main looper with what 0, and other actions are
 * posted over HTTP from actionThread with what 1. Replies are caught by swapping in a Handler that
 * keeps copies, and a loopback HttpServer records the path and body it receives.
 */
package com.rennemex.cordova.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rennemex.cordova.hotel.db.HotelDatabaseHelper;
import com.sun.net.httpserver.HttpServer;
import com.vallanor.impay.https.HttpHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotelLookupTest {

	@Test
	public void lookupsAnswerFromTheShippedDatabase() {
		HotelDatabaseHelper helper = new HotelDatabaseHelper(RuntimeEnvironment.getApplication());
		// The list itself is the failure message, so a mismatch shows what was read.
		assertTrue(helper.getProvinceList(), helper.getProvinceList().contains("\"provincename\":\"广东\""));
		assertTrue(helper.getCityList().contains("深圳"));
		assertEquals("[{\"id\":\"L1\",\"name\":\"天安门\"},{\"id\":\"L2\",\"name\":\"故宫\"}]", helper.getLandmarkList("0101"));
		assertEquals("[{\"id\":\"D3\",\"name\":\"黄浦区\"}]", helper.getDistrictList("0201"));
		assertEquals("[{\"id\":\"C3\",\"name\":\"南京路\"}]", helper.getCommercialList("0201"));
		assertTrue(helper.getCityList("广东").contains("广州"));
		// Splitting on "}," counts flat objects, so three pieces means three brands.
		assertEquals(3, helper.getBrandList().split("\\},").length);
		// An unknown city id answers an empty array, not null or an error.
		assertEquals("[]", helper.getLandmarkList("9999"));
	}

	/**
	 * Checks that white space between elements is dropped, that an empty element becomes "", that
	 * the rooms and ratePlans containers become arrays even with one child, and that a roomTypeId
	 * inside a ratePlan stays a plain field.
	 */
	@Test
	public void hotelDetailReplyBecomesJson() throws Exception {
		// The reply comes indented, one element a line, as the hotel server writes it.
		String json = new XmlParser().adjustHotelDetailResult("<data>\n <resultCode>0000</resultCode>\n"
				+ " <hotelDetailResponse>\n  <hotelName>静安宾馆</hotelName>\n  <rooms>\n   <room>\n"
				+ "    <roomTypeId>R1</roomTypeId>\n    <ratePlans>\n     <ratePlan>\n      <ratePlanId>P1</ratePlanId>\n"
				+ "      <totalRate>388</totalRate>\n     </ratePlan>\n    </ratePlans>\n   </room>\n  </rooms>\n"
				+ " </hotelDetailResponse>\n</data>");
		assertEquals("{\"data\":{\"resultCode\":\"0000\",\"hotelDetailResponse\":{\"hotelName\":\"静安宾馆\","
				+ "\"rooms\":[{\"roomTypeId\":\"R1\",\"ratePlans\":[{\"ratePlanId\":\"P1\",\"totalRate\":\"388\"}]}]}}}", json);
		// Written without spaces, with an empty element, and a rate plan naming its room type.
		json = new XmlParser().adjustHotelDetailResult("<data><resultCode>0000</resultCode><hotelDetailResponse><hotelName/>"
				+ "<rooms><room><roomTypeId>R1</roomTypeId><ratePlans><ratePlan><ratePlanId>P1</ratePlanId><roomTypeId>R1</roomTypeId>"
				+ "</ratePlan></ratePlans></room></rooms></hotelDetailResponse></data>");
		assertEquals("{\"data\":{\"resultCode\":\"0000\",\"hotelDetailResponse\":{\"hotelName\":\"\",\"rooms\":[{\"roomTypeId\":\"R1\","
				+ "\"ratePlans\":[{\"ratePlanId\":\"P1\",\"roomTypeId\":\"R1\"}]}]}}}", json);
	}

	/** An HttpHelper whose replies are kept. */
	static HttpHelper helper(final List<Message> replies) {
		HttpHelper helper = new HttpHelper(RuntimeEnvironment.getApplication());
		helper.myMessageHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The Looper recycles a message after handleMessage returns, so a copy is kept.
				Message copy = Message.obtain(msg);
				replies.add(copy);
			}
		};
		return helper;
	}

	@Test
	public void httpHelperLooksUpLocallyAndPostsOtherActions() throws Exception {
		List<Message> replies = new ArrayList<Message>();
		HttpHelper helper = helper(replies);
		// org.json accepts unquoted keys; the application of the first object picks the action,
		// and a local lookup needs no url.
		helper.doAction("loading", "", new JSONArray("[{application:getLandMarkList,cityid:'0101'}]"), false);
		// Runs the reply that was posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[{\"id\":\"L1\",\"name\":\"天安门\"},{\"id\":\"L2\",\"name\":\"故宫\"}]", replies.get(0).getData().getString("result"));
		assertEquals(0, replies.get(0).what);

		// Anything else is posted to the url and action, every key but "application" a form field.
		final String[] posted = new String[2];
		// Port 0 lets the system pick a free port on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			posted[0] = exchange.getRequestURI().getPath();
			posted[1] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] reply = "<data><resultCode>0000</resultCode></data>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			helper.closeDialog();
			helper.doAction("loading", "http://127.0.0.1:" + server.getAddress().getPort() + "/hotel/",
					new JSONArray("[{application:queryHotelDetail,hotelId:H1,city:北京}]"), false);
			// Waits for the network thread, then idle delivers the message it posted.
			helper.actionThread.join();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}
		assertEquals("/hotel/queryHotelDetail", posted[0]);
		// The application key is left out, the other keys keep their JSON order, and 北京 is sent
		// URL-encoded as UTF-8.
		assertEquals("hotelId=H1&city=%E5%8C%97%E4%BA%AC", posted[1]);
		assertEquals(1, replies.get(1).what);
		assertEquals("<data><resultCode>0000</resultCode></data>", replies.get(1).getData().getString("result"));
	}

	@Test
	public void httpHelperReportsBadRequestsAndFailedReplies() throws Exception {
		List<Message> replies = new ArrayList<Message>();
		HttpHelper helper = helper(replies);
		// A lookup without its city, and a request without any object, answer the error's text.
		helper.doAction("loading", "", new JSONArray("[{application:getDistrictList}]"), false);
		helper.doAction("loading", "", new JSONArray(), false);
		// No server at the url: the reply comes with no result.
		helper.closeDialog();
		// Nothing is expected to listen on loopback port 9, so the post fails.
		helper.doAction("loading", "http://127.0.0.1:9/", new JSONArray("[{application:queryHotelDetail}]"), false);
		helper.actionThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		// The error text names the missing cityid key.
		assertTrue(replies.get(0).getData().getString("result").contains("cityid"));
		// With an empty array there is no object 0, and the text of the JSONException starts with
		// its class name.
		assertTrue(replies.get(1).getData().getString("result").startsWith("org.json.JSONException"));
		// A failed post still answers what 1, but with no result.
		assertEquals(null, replies.get(2).getData().getString("result"));
		assertEquals(1, replies.get(2).what);
	}
}
