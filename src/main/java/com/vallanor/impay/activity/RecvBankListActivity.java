package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.protocol.BankQueryResponseMessage;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.ArrayList;

import org.json.simple.parser.ParseException;

/**
 * The receiving bank cards of the "bankInfo" extra (a bank list reply), one row each. A screen
 * that asked for a card gets the one tapped back as the "bank" extra; opened from the menus, a
 * tapped card goes on to what its bindType is for: "03" credit card repayment, any other a
 * withdrawal to the card; its add button binds a new one in BankDetailActivity. The other bank
 * and card lists extend it, with their own request.
 */
public class RecvBankListActivity extends BaseActivity {
	/**
	 * Replaced, not filled, by show. The adapter reads this field on every call, so it always sees
	 * the current list.
	 */
	protected ArrayList<BankInfo> banks = new ArrayList<BankInfo>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showList must run first, because it creates the adapter that show notifies.
		showList(R.layout.im_recv, R.string.title_recv_account);
		// The list is filled from the extra, with no request. Subclasses ask with their own
		// request instead.
		show(getIntent().getStringExtra("bankInfo"));
	}

	/**
	 * Sets up a list screen for a layout and title, and subclasses call it with theirs. The add
	 * button is optional in the layout.
	 */
	protected void showList(int layout, int title) {
		setContentView(layout);
		initTitle(title);
		initNetwork();
		ListView list = (ListView) findViewById(R.id.listView);
		adapter = new BaseAdapter() {
			public int getCount() {
				return banks.size();
			}

			public Object getItem(int position) {
				return banks.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list passes one.
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.list_item_recv, parent, false);
				BankInfo bank = banks.get(position);
				// A bank without its own drawable bank_<bankId> gets bank_000. getIdentifier
				// answers 0 when no resource has that name.
				int icon = getResources().getIdentifier("bank_" + bank.getBankId(), "drawable", getPackageName());
				((ImageView) view.findViewById(R.id.iv_bank_icon)).setImageResource(
						icon != 0 ? icon : getResources().getIdentifier("bank_000", "drawable", getPackageName()));
				((TextView) view.findViewById(R.id.tv_bankName)).setText(bank.getBankName());
				((TextView) view.findViewById(R.id.tv_bank_account)).setText(
						bank.getAccountNo() == null ? "" : StringUtils.disposeBankAccount(bank.getAccountNo()));
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPick(banks.get(position));
			}
		});
		View add = findViewById(R.id.btn_add_card);
		if (add != null) {
			add.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onAdd();
				}
			});
		}
	}

	/** Asks for the user's cards bound with the bind type ("03" credit cards, "04" cards to pay with). */
	protected void askCards(String bindType) {
		payInfo.setDoAction("GetBankCardList2");
		payInfo.setCardType(bindType);
		AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
		AddHashMap("bindType", bindType);
		startAction(getResources().getString(R.string.msg_wait_to_query), true);
	}

	protected void onAdd() {
		Intent it = new Intent(this, BankDetailActivity.class);
		String bindType = getIntent().getStringExtra("bindType");
		// Without a bindType extra, the new card is bound as "01".
		it.putExtra("bindType", bindType == null ? "01" : bindType);
		it.putExtra("realName", getIntent().getStringExtra("realName"));
		it.putExtra("cashAmt", getIntent().getStringExtra("cashAmt"));
		startActivity(it);
		finish();
	}

	/** Shows the banks of a bank list reply; a reply that can't be read shows none. */
	protected void show(String json) {
		BankQueryResponseMessage response = new BankQueryResponseMessage();
		try {
			response.parseResponse(json);
			banks = response.getBankInfoList();
		} catch (Exception e) {
			// Any failure in reading the reply empties the list rather than keeping the old banks.
			banks = new ArrayList<BankInfo>();
		}
		// Needed after every replacement, including an empty one, so rows of the old list do not
		// stay on screen.
		adapter.notifyDataSetChanged();
	}

	protected void onPick(BankInfo bank) {
		// Opened for a result: the card goes back as the "bank" extra of this screen's own intent,
		// so the extras it came with go back too.
		if (getCallingActivity() != null) {
			Intent it = getIntent();
			it.putExtra("bank", bank);
			setResult(RESULT_OK, it);
		} else {
			// Only "03" leads to repayment; any other bindType, or none, leads to a withdrawal.
			Intent it = new Intent(this, "03".equals(getIntent().getStringExtra("bindType"))
					? CreditCardRepayActivity.class : BusinessToCashActivity.class);
			it.putExtra("bank", bank);
			it.putExtra("edit", true);
			it.putExtra("realName", getIntent().getStringExtra("realName"));
			it.putExtra("cashAmt", getIntent().getStringExtra("cashAmt"));
			startActivity(it);
		}
		// Closes in both cases, so going back from the next screen does not return to this list.
		finish();
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		// Replies to askCards and to the subclasses' requests are all read here as a bank list.
		show(xmlData.getJSONData());
	}
}
