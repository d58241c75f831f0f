/*
 * Shows notices that are stored in settings as text. They are parsed once on creation with
 * NoticeResponse into a list, which an inline adapter shows by title and release time. Notices are
 * stored per phone number, so only those for the bound number appear. Tapping a row passes that
 * NoticeInfo to the announce screen.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.NoticeInfo;
import com.vallanor.impay.protocol.NoticeResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.ArrayList;

import org.json.simple.parser.ParseException;

/**
 * The notices kept for the logged-in phone number (the setting "notice" plus the number); a
 * notice opens in NoticeAnnounceActivity.
 */
public class NoticeManageActivity extends BaseActivity {
	/**
	 * Starts empty, so the list shows nothing if the stored text fails to parse.
	 */
	private ArrayList<NoticeInfo> notices = new ArrayList<NoticeInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_manage);
		initTitle(R.string.title_notice);
		NoticeResponse response = new NoticeResponse();
		try {
			// The key is "notice" plus the bound number, for example "notice555" for number "555";
			// when nothing is stored, the parser receives an empty string.
			response.parseResponse(mSettings.getString("notice" + mSettings.getString("BINDPHONENUM", ""), ""));
			notices = response.getList();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ListView list = (ListView) findViewById(R.id.lv_notice);
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return notices.size();
			}

			public Object getItem(int position) {
				return notices.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one and inflates a new row otherwise.
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.list_item_notice, parent, false);
				NoticeInfo notice = notices.get(position);
				((TextView) view.findViewById(R.id.tv_notice_title)).setText(notice.getTitle());
				((TextView) view.findViewById(R.id.tv_time)).setText(notice.getReleaseTime());
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(NoticeManageActivity.this, NoticeAnnounceActivity.class);
				it.putExtra("notice", notices.get(position));
				startActivity(it);
			}
		});
	}

	/**
	 * No request is sent from here; the notices come only from settings.
	 */
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
