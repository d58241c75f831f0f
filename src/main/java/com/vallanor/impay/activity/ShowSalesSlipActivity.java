/*
 * Shows a sales slip: the signature image arrives as a byte array extra and is decoded at reduced
 * size into the single bitmap field, and the PayInfo serializable extra fills the text views. The
 * save button renders the current linearLayout2 view tree into a bitmap through ImageUtils and
 * writes it out, closing the screen when a path comes back; the close button only finishes.
 * getBitmapFromByte and onDestroy share the bitmap field: the old image is recycled before each
 * new decode and again when the activity is destroyed.
 */
package com.vallanor.impay.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseMapActivity;
import com.vallanor.impay.data.LocationInfo;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.ImageUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import org.apache.commons.lang.StringUtils;

public class ShowSalesSlipActivity extends BaseMapActivity {

	/**
	 * Holds the only decoded signature bitmap; getBitmapFromByte replaces it and onDestroy
	 * recycles it, so no other code should keep drawing from a reference taken before either call.
	 */
	Bitmap bitmap = null;
	/**
	 * Decodes the bytes into the single bitmap this activity keeps, recycling any previous one
	 * first so only one decoded image is held. Returns null when bytes is null, and also when
	 * decoding fails.
	 */
	public Bitmap getBitmapFromByte(byte[] bytes){
		Bitmap map = null;
		if(bytes != null){
			if (bitmap != null && !bitmap.isRecycled()) {  
				bitmap.recycle();
			}
			bitmap = null; 
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// A sample size of 8 keeps every eighth pixel in each dimension, so an 800x1200 image
			// decodes to 100x150, one sixty-fourth of the pixels and memory.
			options.inSampleSize = 8;
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,options);
			map = bitmap;
		}
		return map;
	}

	private ImageView imgView;
	private ImageView mBtnSave;
	private Button mBtnAdd;
	private TextView tv_posId;
	private TextView tv_merchant_id;
	private TextView tv_card_bank;
	private TextView tv_merchant_bank;
	private TextView tv_card_id;
	private TextView tv_trans_type;
	private TextView tv_period_time;
	private TextView tv_card_team;
	private TextView tv_lot_id;
	private TextView tv_select_id;
	private TextView tv_date;
	private TextView tv_serial_id;
	private TextView tv_accredit_id;
	private TextView tv_amount;
	private TextView tv_merchant_name;
	private LinearLayout linearLayout2;
	private ProgressDialog mProDialog;

	private LocationInfo cityLocationInfo = null;
	
	  
	@Override
	protected void handleResult(EpaymentXMLData eXMLData) {
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sales_slip);

		initTitle(R.string.title_sales_slip);

		// The extra may be absent; getBitmapFromByte then returns null and the ImageView is simply
		// left without an image.
		byte[] slipBytes = getIntent().getByteArrayExtra("bitmap");
		imgView = (ImageView) findViewById(R.id.img_signature);
		linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		imgView.setImageBitmap(getBitmapFromByte(slipBytes));

		mBtnAdd = (Button) findViewById(R.id.btn_add);
		mBtnSave = (ImageView) findViewById(R.id.btn_save);

		mBtnAdd.setText(R.string.button_close);

		mBtnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	 

		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures whatever linearLayout2 shows at the moment of the click, so the saved
				// image includes the text that initData has already set.
				Bitmap slipBitmap = ImageUtils.convertMeasureBitmap(linearLayout2);
				
					// A null path is taken to mean there is no writable storage, so the user is
					// asked to insert an SD card and the screen stays open for another try; on
					// success it closes.
					String saveFilePath = ImageUtils.saveImage25(ShowSalesSlipActivity.this,  slipBitmap);
					if(saveFilePath != null ){
						Toast.makeText(ShowSalesSlipActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						Toast.makeText(ShowSalesSlipActivity.this, "请插入SD卡", Toast.LENGTH_SHORT).show();;
					}
				
			}
		});

		tv_posId = (TextView) findViewById(R.id.tv_posId);
		tv_merchant_id = (TextView) findViewById(R.id.tv_merchant_id);
		tv_card_bank = (TextView) findViewById(R.id.tv_card_bank);
		tv_merchant_bank = (TextView) findViewById(R.id.tv_merchant_bank);
		tv_card_id = (TextView) findViewById(R.id.tv_card_id);
		tv_trans_type = (TextView) findViewById(R.id.tv_trans_type);
		tv_period_time = (TextView) findViewById(R.id.tv_period_time);		
		tv_card_team = (TextView) findViewById(R.id.tv_card_team);
		tv_lot_id = (TextView) findViewById(R.id.tv_lot_id);
		tv_period_time = (TextView) findViewById(R.id.tv_period_time);
		tv_select_id = (TextView) findViewById(R.id.tv_select_id);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_serial_id = (TextView) findViewById(R.id.tv_serial_id);
		tv_accredit_id = (TextView) findViewById(R.id.tv_accredit_id);
		tv_amount = (TextView) findViewById(R.id.tv_amount);
		tv_merchant_name = (TextView) findViewById(R.id.tv_merchant_name);
		
		
		// payInfo is inherited from the base class; initData dereferences it without checks, so it
		// runs only when the extra was present, and otherwise the text views keep their layout
		// defaults.
		payInfo = (PayInfo)this.getIntent().getSerializableExtra("payInfo");
		if(null != payInfo)
		{
			initData();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Frees the pixel memory of the last decoded bitmap; the ImageView may still point at it,
		// so this is done only while the activity is being torn down.
		if (bitmap != null && !bitmap.isRecycled()) {  
			bitmap.recycle();
		}
		bitmap = null;
		super.onDestroy();
	}

	/**
	 * Copies each slip field of payInfo into its text view one to one; the date view joins the
	 * date and the time with a single space between them.
	 */
	private void initData() {
		
			if(StringUtils.isBlank(payInfo.getMerchantName()) || "null".equals(payInfo.getMerchantName())){
			}			
		tv_posId.setText(payInfo.getTermIdSlip());
		tv_merchant_id.setText(payInfo.getMerchantIdSlip());
		tv_card_bank.setText(payInfo.getCardBankSlip());
		tv_merchant_bank.setText(payInfo.getMerchantBankSlip());
		tv_card_id.setText(payInfo.getCardIdSlip());
		tv_trans_type.setText(payInfo.getTransTypeSlip());
		tv_period_time.setText(payInfo.getPeriodTimeSlip());
		tv_card_team.setText(payInfo.getCardTeamSlip());
		tv_select_id.setText(payInfo.getSystemId());
		tv_serial_id.setText(payInfo.getSerialIdSlip());
		tv_lot_id.setText(payInfo.getLotIdSlip());
		tv_accredit_id.setText(payInfo.getAccreditIdSlip());
		tv_amount.setText(payInfo.getAmountSlip());
		tv_merchant_name.setText(payInfo.getMerchantNameSlip());
		tv_date.setText(payInfo.getDateSlip() + " " + payInfo.getTimeSlip());
	}


}
