package com.vallanor.impay.protocol;

import com.vallanor.impay.data.NoticeInfo;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Notices, {"resultBean":[{"noticeCode","noticeTitle","noticeContent","noticeTag","releaseTime"}]}, the
 * form LoginActivity also keeps them in; a tag of 1 marks a new one.
 */
public class NoticeResponse extends QZResponseMessage2 {

	private ArrayList<NoticeInfo> list = new ArrayList<NoticeInfo>();

	public ArrayList<NoticeInfo> getList() {
		return list;
	}

	protected void parseBody(JSONObject obj) throws ParseException {
		JSONArray resultBean = list(obj, "resultBean");
		list = new ArrayList<NoticeInfo>();
		for (int i = 0; i < resultBean.size(); i++) {
			JSONObject notice = (JSONObject) resultBean.get(i);
			NoticeInfo info = new NoticeInfo();
			info.setCode(text(notice, "noticeCode"));
			info.setTitle(text(notice, "noticeTitle"));
			info.setContent(text(notice, "noticeContent"));
			info.setReleaseTime(text(notice, "releaseTime"));
			// The tag may come as number or text; text() turns either into a string.
			String tag = text(notice, "noticeTag");
			// A missing tag counts as 0, that is, not new.
			info.setTag(tag == null ? 0 : Integer.parseInt(tag));
			list.add(info);
		}
	}
}
