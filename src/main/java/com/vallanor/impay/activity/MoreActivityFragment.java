/*
 * Builds the "more" menu tab. It inflates the layout, finds each row in the host activity's view
 * tree and sends every row click to one shared OnViewClickListener. The listener opens another
 * screen, shows a share chooser or a call dialog, or starts a version check. The version check
 * uses the host MainMenuActivity's mSettings and payInfo, which are read in onActivityCreated, so
 * it works only after that method runs and only in that host. The host later passes the server
 * reply to getData, which parses it and hands the update info to updateVersion for the dialogs.
 */
package com.vallanor.impay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.Constants;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.data.UpdateInfo;
import com.vallanor.impay.protocol.UpdateResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.json.simple.parser.ParseException;

public class MoreActivityFragment extends Fragment {

	private TextView tv_call_us_number;
	private TextView tv_contact_us;
	private SharedPreferences mSettings;
	private PayInfo payInfo;
	private TextView tv_follow_us;
	private TextView tv_suggestion;
	private TextView tv_version;
	private TextView tv_share;
	private TextView tv_switch_usr;
	private OnViewClickListener view_listener = null;
	private String strUrl;
	private LinearLayout llswiper;
	private TextView tv_swiper_setting;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.more, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		view_listener = new OnViewClickListener();
		// Rows are looked up through getActivity(), not through the fragment's own view, so they
		// must already be attached to the activity's window; by this callback the layout returned
		// from onCreateView is attached.
		this.getActivity().findViewById(R.id.rl_swpiper)
				.setOnClickListener(view_listener);
		this.getActivity().findViewById(R.id.rl_check_version)
				.setOnClickListener(view_listener);
		this.getActivity().findViewById(R.id.rl_call_us)
				.setOnClickListener(view_listener);
		this.getActivity().findViewById(R.id.rl_wechat_us)
				.setOnClickListener(view_listener);
		this.getActivity().findViewById(R.id.rl_suggestion_us)
				.setOnClickListener(view_listener);
		this.getActivity().findViewById(R.id.rl_share_us)
				.setOnClickListener(view_listener);
		this.getActivity().findViewById(R.id.rl_version_us)
				.setOnClickListener(view_listener);
		tv_follow_us = ((TextView) this.getActivity().findViewById(
				R.id.tv_wechat_us));
		tv_call_us_number = ((TextView) this.getActivity().findViewById(
				R.id.tv_call_us_number));
		tv_call_us_number.setText(Constants.SERVICE_TEL);
		llswiper=((LinearLayout)this.getActivity().findViewById(R.id.llswiper));
		LogUtil.printInfo("index="+Integer.toString("juyinzhifu".indexOf("_pay")));
	    if("juyinzhifu".indexOf("_pay")==-1){
	    	llswiper.setVisibility(View.GONE);
	    }else{
	    	llswiper.setVisibility(View.GONE);
	    }
		// The literal on the left never equals "RENNEMEX", so this branch always runs and the
		// follow-us row, its divider and its label stay hidden.
		if (!("juyinzhifu".equals("RENNEMEX"))) {

			this.getActivity().findViewById(R.id.rl_wechat_us)
					.setVisibility(View.GONE);
			this.getActivity().findViewById(R.id.v_wechat_divider)
					.setVisibility(View.GONE);
			tv_follow_us.setVisibility(View.GONE);

		} 

		// Both casts throw ClassCastException under any other host activity. The fields are the
		// host's own objects, so setting payInfo fields here changes the host's copy.
		mSettings = ((MainMenuActivity) this.getActivity()).mSettings;
		payInfo = ((MainMenuActivity) this.getActivity()).payInfo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		view_listener = null;
		System.gc();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		System.gc();
		super.onDetach();
	}

	/**
	 * The host calls this with a server reply. It acts only when payInfo's pending action is
	 * "ClientUpdate2", which the check-version click sets; replies to other actions are ignored
	 * here.
	 */
	public void getData(EpaymentXMLData xmlData) {
		if (payInfo.getDoAction().equals("ClientUpdate2")) // 版本更新
		{

			String jsonStr = xmlData.getJSONData();
			UpdateResponse updateResponse = new UpdateResponse();
			// On a parse failure the user is told the reply was not understood, not that the app
			// is up to date.
			try {
				updateResponse.parseResponse(jsonStr);
			} catch (ParseException e) {

				e.printStackTrace();
				Toast.makeText(getActivity(), "服务器响应异常", Toast.LENGTH_SHORT).show();
				return;
			}
			// updateVersion handles a null UpdateInfo itself.
			updateVersion(updateResponse.getUpdateInfo());
		}

	}

	private void updateVersion(UpdateInfo info) {

		// A missing info, or an update URL that StringUtils.isBlank rejects (null, empty or only
		// whitespace), means no update is offered, and the text_more_update_version_info toast is
		// shown.
		if (info == null || StringUtils.isBlank(info.getUpdateUrl())) {
			Toast.makeText(getActivity(),
					R.string.text_more_update_version_info, Toast.LENGTH_SHORT)
					.show();
		} else {
			// This is the mandatory case. The dialog can't be cancelled, and confirming opens the
			// URL in a viewer and finishes the host activity, so the user can't stay on this
			// screen.
			if (info.getMustUpdate()) {
				// A local final copy lets the anonymous listener capture the URL; the optional
				// branch stores it in the strUrl field instead.
				final String strUrl = info.getUpdateUrl();

				new AlertDialog.Builder(getActivity()).setTitle("提示信息")
						.setMessage(R.string.hint_query_must_update)
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								Uri uri = Uri.parse(strUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);
								startActivity(intent);
								getActivity().finish();
							}
						}).show();
			} else {
				// The listener reads the field when the button is pressed, so it uses the URL from
				// the latest reply.
				strUrl = info.getUpdateUrl();
				new AlertDialog.Builder(getActivity()).setTitle("提示信息")
						.setMessage(R.string.hint_query_whether_update)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								Uri uri = Uri.parse(strUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);
								startActivity(intent);
								getActivity().finish();
								System.exit(0);
								System.gc();
							}
						})

						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							// Cancel only closes the dialog and leaves the app running.
							public void onClick(DialogInterface dialog, int which) {

							}

						}).show();
			}
		}
	}

	/**
	 * One listener serves every row and dispatches on the clicked view's id; a view whose id is
	 * not listed is ignored.
	 */
	class OnViewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.rl_suggestion_us) { // 意见反馈
				Intent it = new Intent(MoreActivityFragment.this.getActivity(),
						MoreSuggestionActivity.class);
				startActivity(it);
			} else if (view.getId() == R.id.rl_share_us) { // 分享
				try {

					// ACTION_SEND with text/plain inside a chooser lets the user pick any app that
					// accepts shared text. If starting it throws, the catch shows the
					// msg_error_not_support_email toast instead.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
					intent.putExtra(
							Intent.EXTRA_TEXT,
							"我正在使用示例钱包移动支付，随时随地刷卡缴费还款支付，下载地址：http://wap.payapp.example/app.html");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent,
							getActivity().getTitle()));
				} catch (Exception e) {
					Toast.makeText(
							getActivity(),
							MoreActivityFragment.this.getResources()
									.getString(
											R.string.msg_error_not_support_email),
							Toast.LENGTH_SHORT).show();
				}
			} else if (view.getId() == R.id.rl_version_us) { // 版本信息
				Intent it = new Intent(MoreActivityFragment.this.getActivity(),
						VersionActivity.class);
				startActivity(it);
			} else if (view.getId() == R.id.rl_call_us) { // 联系我们
				// MessageFormat fills {0} in text_more_contact_info with the site name and {1}
				// with Constants.SERVICE_TEL. The negative button has a null listener, so it just
				// closes the dialog.
				new AlertDialog.Builder(MoreActivityFragment.this.getActivity())
						.setTitle(R.string.app_name)
						.setIcon(R.drawable.icon)
						.setMessage(
								MessageFormat
										.format(MoreActivityFragment.this
												.getResources()
												.getString(
														R.string.text_more_contact_info),
														"www.payapp.example",
														Constants.SERVICE_TEL))
						.setNegativeButton(R.string.button_cancel, null)
						.setPositiveButton(R.string.button_call,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

										// ACTION_CALL places the call directly, with the
										// manifest's call permission, to the tel: URI CONTACT_TEL.
										Intent intent = new Intent(
												Intent.ACTION_CALL,
												Uri.parse(Constants.CONTACT_TEL));
										startActivity(intent);
									}
								}).show();

			} else if (view.getId() == R.id.rl_wechat_us) { // 微信公众号
				Intent it = new Intent(MoreActivityFragment.this.getActivity(),
						MoreFollowUsActivity.class);
				startActivity(it);
			} else if (view.getId() == R.id.rl_check_version) { // 检查更新

				// Marks the shared payInfo as a ClientUpdate2 request carrying the stored IMEI and
				// IP (empty strings when unset), then asks the host to run it with a wait message.
				// The reply returns through getData.
				payInfo.setDoAction("ClientUpdate2");
				payInfo.setIMEI(mSettings.getString( "imei", ""));
				payInfo.setIPAddress(mSettings.getString("ip_address", ""));

				((MainMenuActivity) MoreActivityFragment.this.getActivity())
						.startAction(MoreActivityFragment.this.getResources()
								.getString(R.string.msg_wait_to_load), true);
			}
			else if (view.getId()==R.id.rl_swpiper) {//刷卡器
				Intent it = new Intent(MoreActivityFragment.this.getActivity(),
						SwiperSettingActivity.class);
				startActivity(it);
			}
		}
	}
}
