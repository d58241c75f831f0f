/*
 * Displays one card's name, number and balance from the CardInfo passed in the "cardInfo" extra,
 * and issues no requests of its own. When the card's alias equals the text_union_account string,
 * the icon is hidden and the card-number title, value and divider are removed; any other card
 * shows all four.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.CardInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

public class CardBalanceActivity extends BaseActivity{
	private TextView mTvImage;
	private TextView mTvCardName;
	private TextView mTvCardIdTitle;
	private TextView mTvCardId;
	private View mTvCardIdView;
	private TextView mTvCardBalance;

	private CardInfo cardInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_balance);
		initTitle(R.string.title_card_balance);

		mTvImage = (TextView) findViewById(R.id.tvcb_param01);
		mTvCardName = (TextView) findViewById(R.id.tvcb_param01_content);
		mTvCardIdTitle = (TextView) findViewById(R.id.tvcb_param02);
		mTvCardId = (TextView) findViewById(R.id.tvcb_param02_content);
		mTvCardIdView = findViewById(R.id.vDivision02);
		mTvCardBalance = (TextView) findViewById(R.id.tvcb_param03_content);

		cardInfo = (CardInfo) getIntent().getSerializableExtra("cardInfo");

		if(cardInfo != null){
			mTvCardName.setText(cardInfo.getCardAliasName());
			// The test compares the text just set, so it holds only when the alias matches the
			// resource string exactly.
			if(mTvCardName.getText().toString().equals(getResources().getString(R.string.text_union_account))){
				mTvImage.setVisibility(View.INVISIBLE);
				mTvCardIdTitle.setVisibility(View.GONE);
				mTvCardId.setVisibility(View.GONE);
				mTvCardIdView.setVisibility(View.GONE);
			}else{
				mTvImage.setVisibility(View.VISIBLE);
				mTvCardIdTitle.setVisibility(View.VISIBLE);
				mTvCardId.setVisibility(View.VISIBLE);
				mTvCardIdView.setVisibility(View.VISIBLE);
			}
			mTvCardId.setText(cardInfo.getCardId());
			// The balance is run through MoneyEncoder.decodeFormat before display.
			mTvCardBalance.setText(MoneyEncoder.decodeFormat(cardInfo.getCardBalance()));
		}
	}


	@Override
	protected void onDestroy() {
		// The card object is cleared here; when no extra was passed it stays null and is skipped.
		if(cardInfo != null){
			cardInfo.clear();
		}
		super.onDestroy();
	}


	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
