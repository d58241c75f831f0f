package com.vallanor.impay.protocol;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * The reply to QueryBindTerminalAndCard: {"resultBean":[{"terminalId","type","cardNo","bankId"}]}.
 */
public class MySwiperResponse extends QZResponseMessage2 {

	private MySwiperList mySwiperList = new MySwiperList();

	public MySwiperList getMySwiperList() {
		return mySwiperList;
	}

	protected void parseBody(JSONObject obj) throws ParseException {
		JSONArray resultBean = list(obj, "resultBean");
		// A fresh list each parse; a reply without resultBean throws first and leaves the earlier
		// list.
		mySwiperList = new MySwiperList();
		for (int i = 0; i < resultBean.size(); i++) {
			JSONObject swiper = (JSONObject) resultBean.get(i);
			MySwiperList.SwiperInfo info = new MySwiperList.SwiperInfo();
			info.terminalId = text(swiper, "terminalId");
			info.type = text(swiper, "type");
			info.cardNo = text(swiper, "cardNo");
			info.bankId = text(swiper, "bankId");
			// The getter returns the live list, so adding through it fills this reply's list.
			mySwiperList.getSwiperinfo().add(info);
		}
	}
}
