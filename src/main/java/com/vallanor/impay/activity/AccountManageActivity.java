/*
 * Account tab shown inside MainMenuActivity, which owns the network state. Each request here sets
 * the host's payInfo action and parameters and then calls host.startAction, and the host passes
 * the reply back to getData. The balance is queried when the view is ready and again whenever the
 * tab is shown. The drawable amount from the last enquiry is kept so the withdrawal and settings
 * screens receive it.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * The account tab of the main menu: the user, the account balance and what can be drawn from
 * it (RenneMexAcctEnquiry), the transaction records, a withdrawal to a receiving card, and the
 * account settings. Its requests go through the MainMenuActivity that hosts it.
 */
public class AccountManageActivity extends Fragment {
	private MainMenuActivity host;
	private TextView tvBalance;
	private TextView tvCashBalance;
	/**
	 * Stays "0" until the first enquiry answers, so the settings or withdrawal screen opened
	 * before that receives zero.
	 */
	private String cashAmt = "0";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_manage, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast fails unless this fragment is hosted by a MainMenuActivity.
		host = (MainMenuActivity) getActivity();
		View view = getView();
		((TextView) view.findViewById(R.id.account_name)).setText(host.mSettings.getString("realName", ""));
		((TextView) view.findViewById(R.id.tv_account)).setText(host.mSettings.getString("BINDPHONENUM", ""));
		tvBalance = (TextView) view.findViewById(R.id.tv_balance);
		tvCashBalance = (TextView) view.findViewById(R.id.tv_btc_balance);
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.rl_trans_recode) {
					startActivity(new Intent(getActivity(), TransactionRecordActivity.class));
				} else if (v.getId() == R.id.rl_cash) {
					// Bind type "01" asks for the cards that money can be withdrawn to; the reply
					// reaches getData, which opens the card list.
					host.payInfo.setDoAction("GetBankCardList2");
					host.payInfo.setCardType("01");
					host.AddHashMap("mobileNo", host.mSettings.getString("BINDPHONENUM", ""));
					host.AddHashMap("bindType", "01");
					host.startAction(getString(R.string.msg_wait_to_query), true);
				} else if (v.getId() == R.id.rl_settings) {
					Intent it = new Intent(getActivity(), AccountManageMoreActivity.class);
					it.putExtra("realName", host.mSettings.getString("realName", ""));
					it.putExtra("cashAmt", cashAmt);
					startActivity(it);
				}
			}
		};
		view.findViewById(R.id.rl_trans_recode).setOnClickListener(click);
		view.findViewById(R.id.rl_cash).setOnClickListener(click);
		view.findViewById(R.id.rl_settings).setOnClickListener(click);
		queryBalance();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs only when the tab becomes visible, so the balance refreshes each time the user
		// returns to it.
		if (!hidden) {
			queryBalance();
		}
	}

	private void queryBalance() {
		// Network setup comes before the action and parameters for this request are set.
		host.initNetwork();
		host.payInfo.setDoAction("RenneMexAcctEnquiry");
		host.AddHashMap("mobileNo", host.mSettings.getString("BINDPHONENUM", ""));
		host.startAction(getString(R.string.msg_wait_to_query), true);
	}

	/** The answer to this tab's request. */
	public void getData(EpaymentXMLData xmlData) {
		// The branch follows the host's current action, so a reply is treated as belonging to
		// whichever of this tab's two requests was set last; any other action is ignored.
		String action = host.payInfo.getDoAction();
		if ("RenneMexAcctEnquiry".equals(action)) {
			// Saved before it is shown, so later screens receive the same amount displayed here.
			cashAmt = xmlData.getCashAmt();
			tvBalance.setText(MoneyEncoder.decodeFormat(xmlData.getBalanceValue()));
			tvCashBalance.setText(MoneyEncoder.decodeFormat(cashAmt));
		} else if ("GetBankCardList2".equals(action)) {
			Intent it = new Intent(getActivity(), RecvBankListActivity.class);
			it.putExtra("bankInfo", xmlData.getJSONData());
			it.putExtra("bindType", "01");
			it.putExtra("realName", host.mSettings.getString("realName", ""));
			it.putExtra("cashAmt", cashAmt);
			startActivity(it);
		}
	}
}
