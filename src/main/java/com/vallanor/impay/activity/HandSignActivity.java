/*
 * Captures a cardholder's handwritten signature and then drives a two-step payment request.
 * onCreate reads the PayInfo, card password and device type from the launching Intent and sets up
 * a multi-stroke GestureOverlayView. If a location provider is on, it starts a background thread
 * whose result reaches the main thread through handler as lat/lon. Pressing next turns the drawn
 * frame into a JPEG, digests and hex-encodes it, and queues a UserSignatureUpload request through
 * the inherited AddHashMap and startAction. handleResult then runs twice: after the upload it
 * switches doAction to RenneMexCardPay and sends the payment, and after the payment it shows the
 * outcome dialog.
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturingListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.cswiper.DeviceTool;
import com.vallanor.impay.data.LocationInfo;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.CryptoUtils;
import com.vallanor.impay.utils.ImageUtils;
import com.vallanor.impay.utils.LocationUtil;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HandSignActivity extends BaseActivity{

	// 背景色
	static final int BACKGROUND_COLOR = Color.WHITE;
	// 绘图笔的颜色
	static final int BRUSH_COLOR = Color.BLACK;

	
	private TextView tv_amount;
	private TextView tv_hash;
	
	private GestureOverlayView mDrawGestureView;

	/**
	 * Both buttons share this one listener, which tells them apart by view id, so it must exist
	 * before setOnClickListener is called further down.
	 */
	private ButtonOnClickListener btn_listener = null;
	private Button btn_next,btn_clean;

	// 记录是否进行签字
	private boolean isSign = false;
	/**
	 * The whole frame around the gesture view is what gets rendered into the signature bitmap.
	 */
	private FrameLayout frameLayout;

	/**
	 * Filled when next is accepted, then compressed again by the success dialog for
	 * ShowSalesSlipActivity, and recycled in onDestroy.
	 */
	Bitmap bitmap;
	/**
	 * The same JPEG bytes feed both the picSign digest and the signPicAscii hex field, so the two
	 * always describe one image.
	 */
	private byte[] bitmapByte;
	// 定位结果
	private LocationInfo cityLocationInfo = null;
	// 加载对话框
	private ProgressDialog mProDialog;
	/**
	 * Written only by handler on the main thread; they stay 0.0 until the location message
	 * arrives, and the upload sends whatever they hold at click time.
	 */
	private double lat, lon;
	
	/**
	 * When this extra is missing or empty, the payment request falls back to payInfo.getCardPwd().
	 */
	String cardPassword = "";
	
	/**
	 * Defaults to 0 when the extra is absent; it is used only when IC data is written back after a
	 * pay-tool-01 payment.
	 */
	int deviceType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.hand_sign);
		cardPassword = getIntent().getStringExtra("cardPassword");
		deviceType = getIntent().getIntExtra("deviceType", 0);
		initTitle(R.string.title_holder_sign);
		tv_amount = (TextView)findViewById(R.id.tv_amount);
		tv_hash = (TextView)findViewById(R.id.tv_hash);
		// payInfo is an inherited field that the click handler and handleResult read later; when
		// it is null the two text views keep their layout text.
		payInfo = (PayInfo)getIntent().getSerializableExtra("payInfo");
		if(payInfo != null){
		tv_amount.setText(getResources().getString(R.string.text_transaction_amount)+payInfo.getTransactAmount());
		tv_hash.setText(payInfo.getOrderRemarkHash());
		}
		initNetwork();
		// 初始化！！！ 必须！！！
		btn_listener = new ButtonOnClickListener();
		// 打开GPS
		 try {
			 // Any exception is swallowed so that toggling GPS can't stop the screen; whether
			 // location is actually available is decided by checkLoc below.
			 LocationUtil.openGpsIcon(this);
		} catch (Exception e) {
		}
		// 初始化UI
		mDrawGestureView = (GestureOverlayView) findViewById(R.id.gesture);
		// 签字控件设置
		// 设置GestureOverlayView为多笔创建Gesture的模式
		mDrawGestureView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
		// 设置Gesture有效期
		mDrawGestureView.setFadeOffset(3600000); // in ms设置为1小时
		// 设置Gesture颜色
		mDrawGestureView.setGestureColor(getResources().getColor(R.color.TRANSPRENT));
		// The listener's only job is to set isSign, which the next button requires.
		mDrawGestureView.addOnGesturingListener(gesturingListener);
		frameLayout = (FrameLayout) findViewById(R.id.tablet_view);
		btn_clean = (Button) findViewById(R.id.btn_rubbish);
		btn_next = (Button) findViewById(R.id.btn_next);

		btn_clean.setOnClickListener(btn_listener);
		btn_next.setOnClickListener(btn_listener);
		// 检查GPS是否打开
		if (!checkLoc()) {
			 Toast.makeText(HandSignActivity.this, "请打开GPS", Toast.LENGTH_SHORT)
			 .show();
			this.finish();
		} else {
			// 开启LoadDialog
			mProDialog = ProgressDialog.show(HandSignActivity.this, null,
					getResources()
					.getString(R.string.msg_wait_to_load));
			// 后台定位线程
			Thread shThread = new Thread(new GetDomainFromServer());
			shThread.start();
		}
	}

	
	 @Override 
	 protected void onDestroy() { 
	 // The guard keeps an already recycled bitmap from being recycled a second time.
	 if (bitmap != null && !bitmap.isRecycled()) {
		 bitmap.recycle();
		 }
	 // 清空资源 
	 bitmap = null; 
	 mDrawGestureView.removeOnGesturingListener(gesturingListener); 
	 System.gc();
	 super.onDestroy(); 
	}

	

	/**
	 * @see 自定义监听事件接口
	 */
	class ButtonOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// To clear, the fade offset is dropped to 10 ms so the strokes vanish at once, then
			// set back so new strokes persist. isSign is reset so that a fresh stroke is needed
			// again.
			if (v.getId() == R.id.btn_rubbish) {

				mDrawGestureView.setFadeOffset(10); // in ms 即立刻消失
				mDrawGestureView.clear(true); // 通过动画的方式清除 gesture
				mDrawGestureView.setFadeOffset(3600000); // 恢复为1小时

				isSign = false;

			} else if (v.getId() == R.id.btn_next) {
				// Two checks must pass: some stroke was drawn, and the gesture's total length is
				// at least 400. For example, a short mark of length 150 gets msg_error_sign_fail.
				if (!isSign) {
					Toast.makeText(HandSignActivity.this, getResources().getString(R.string.msg_error_sign_first),
							Toast.LENGTH_SHORT).show();
				} else if (!(mDrawGestureView.getGesture().getLength() >= 400)) {
					Toast.makeText(HandSignActivity.this, getResources().getString(R.string.msg_error_sign_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					// The frame is rendered to a bitmap, and getBitmapByte compresses it to JPEG
					// at quality 60.
					bitmap = ImageUtils.convertMeasureBitmap(frameLayout);
					bitmapByte = getBitmapByte(bitmap);
					String picSign = CryptoUtils.getInstance().EncodeDigest(
							bitmapByte);
					// If the digest comes back null or empty, it is computed once more from the
					// same bytes and an error is logged; the second result is sent as it is.
					if (picSign == null || picSign.equals("")) {
						picSign = CryptoUtils.getInstance().EncodeDigest(
								bitmapByte);
						LogUtil.printError("picSign is null");
					}
					
					// doAction is set before the request so that handleResult can tell which
					// response it is handling.
					payInfo.setDoAction("UserSignatureUpload");
					AddHashMap("picSign", picSign);
					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("longitude",
							Double.toString(lon));
					AddHashMap("latitude",
							Double.toString(lat));
					AddHashMap("merchantId", payInfo.getMerchantId());
					AddHashMap("orderId", payInfo.getOrderId());
					// The full JPEG goes up as lowercase hex, two characters per byte, so a
					// 10,000-byte image becomes a 20,000-character string.
					AddHashMap("signPicAscii",
							bytesToHexString(bitmapByte));
					// startAction sends the parameters collected above, and the reply comes back
					// through handleResult.
					startAction(getResources().getString(R.string.msg_wait_to_load), false);
				}
			}
		}
	}

	// 签字监听
	OnGesturingListener gesturingListener = new OnGesturingListener() {

		@Override
		public void onGesturingStarted(GestureOverlayView v) {
			// Starting and ending a gesture both mark the pad as signed; only the clean button
			// sets the flag back to false.
			isSign = true;
		}

		@Override
		public void onGesturingEnded(GestureOverlayView v) {
			isSign = true;
		}
	};

	/**
	 * @see 定位完成后在主线程处理定位结果
	 */
	Handler handler = new Handler() {
		// The Handler is created in a field initializer on the UI thread, so this runs there. The
		// message's what value is not inspected.
		public void handleMessage(Message msg) {
			// 中断当前线程
			Thread.currentThread().interrupt();
			// 关闭LoadDialog
			if (mProDialog != null)
				if (mProDialog.isShowing())
					mProDialog.dismiss();
			if (cityLocationInfo != null) {
				// Latitude and longitude arrive as strings and are parsed into doubles here.
				lat = Double.parseDouble(cityLocationInfo.getLat());
				lon = Double.parseDouble(cityLocationInfo.getLon());
				LogUtil.printInfo(cityLocationInfo.getLat() + "==="
						+ cityLocationInfo.getLon());
			} else {
				// A failed or null location lookup leaves the coordinates at 0.
				lat = 0;
				lon = 0;
			}
		}
	};

	/**
	 * @see 后台获取定位信息，完成后通知handler
	 */
	class GetDomainFromServer implements Runnable {
		public void run() {
			try {
				// Runs off the main thread; an exception is only printed, and cityLocationInfo
				// then keeps its earlier value.
				cityLocationInfo = LocationUtil.getLoc(HandSignActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The message is sent even when the lookup failed, so the loading dialog always gets
			// dismissed.
			handler.sendEmptyMessage(100);
		}
	}

	/**
	 * @see 处理签名上传和支付请求的返回结果
	 */
	@Override
protected void handleResult(EpaymentXMLData xmlData) {
		//上传签名接口
		if(payInfo.getDoAction().equals("UserSignatureUpload")){
			// The inherited isRunning flag is cleared before the follow-up payment request is
			// queued.
			isRunning = false;
			payInfo.setDoAction("RenneMexCardPay");
			AddHashMap("mobileNo", payInfo.getPhoneNum());
			AddHashMap("cardInfo", payInfo.getCardNum());
			// A password passed in the Intent takes priority over the one stored in payInfo.
			if((cardPassword == null) || (cardPassword.equals(""))){
				AddHashMap("cardPassword", payInfo.getCardPwd());
			}else{
				AddHashMap("cardPassword", cardPassword);
			}
			AddHashMap("merchantId", payInfo.getMerchantId());
			AddHashMap("productId", payInfo.getProductId());
			// The amount is re-encoded by MoneyEncoder into the form the server expects for
			// posting.
			AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
			AddHashMap("orderId", payInfo.getOrderId());
			// The device parameter comes from the DeviceTool map, keyed by the device type of
			// CommonPayConfirmActivity's shared adapter, not by this activity's deviceType field.
			AddHashMap("parameter", DeviceTool.deviceTypeParameter.get(CommonPayConfirmActivity.adapter.getDeviceType()));
			startAction(getResources().getString(R.string.msg_wait_to_pay), false);
		}else{			
			//支付接口
			//刷卡支付签字后，写回IC卡数据
			if(payInfo.getPayTool().equals("01")){
				CommonPayConfirmActivity.saved_mEXMLData = (EpaymentXMLData) this.mEXMLData.clone();
				CommonPayConfirmActivity.saved_payInfo = (PayInfo) payInfo.clone();
				writeDataBackToIC(CommonPayConfirmActivity.adapter, deviceType, this.mEXMLData);
			}
		// A null xmlData or a non-empty inherited strException means the request itself failed,
		// and that message is shown.
		if (xmlData == null || !strException.equals("")) {
			LogUtil.printInfo("HandSignActivity: null");
			new AlertDialog.Builder(HandSignActivity.this)
			.setTitle(R.string.hint_info)
			.setIcon(R.drawable.icon_failed)
			.setMessage(strException)
			.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							// Cancel returns 128 and closes the screen; retry only sets 132 and
							// clears isRunning, so the activity stays open.
							setResult(128);
							HandSignActivity.this.finish();
						}
					})
					.setPositiveButton(R.string.button_retry,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							isRunning = false;
							setResult(132);
						}
					}).show();
}else{
	// A response that has no result value is reported as no network response.
	if (xmlData.getResultValue() == null) {
		LogUtil.printInfo("HandSignActivity: msg_error_net_no_response");
		new AlertDialog.Builder(HandSignActivity.this)
		.setTitle(R.string.hint_info)
		.setIcon(R.drawable.icon_failed)
		.setMessage(R.string.msg_error_net_no_response)
		.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						setResult(128);
						HandSignActivity.this.finish();
					}
				})
				.setPositiveButton(R.string.button_retry,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						isRunning = false;
						// Retry resends the current parameters with doAction unchanged, so the
						// payment request is repeated.
						startAction(getResources().getString(R.string.msg_wait_to_pay), false);
					}
				}).show();
	} else if (xmlData.getResultValue().equals("0000")) {
		// 成功返回
		parseSalesSlip(mEXMLData.getPrintInfo());	
		LogUtil.printInfo("HandSignActivity: NET_SUCCESS");
		
		// parseSalesSlip has just copied the slip fields into payInfo, so the Intent built on OK
		// carries them to ShowSalesSlipActivity.
		new AlertDialog.Builder(HandSignActivity.this)
		.setTitle(R.string.hint_info)
		.setIcon(R.drawable.icon_success)
		.setMessage(R.string.msg_success_pay)
		.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface,
					int i) {						
				Intent it = new Intent(HandSignActivity.this,
						ShowSalesSlipActivity.class);
				// The bitmap is compressed to JPEG again here rather than reusing bitmapByte.
				it.putExtra("bitmap", getBitmapByte(bitmap));
				it.putExtra("payInfo", payInfo);
				startActivity(it);
				setResult(128);
				// Sets a needFlush flag in the shared settings before closing.
				mSettings.edit().putBoolean("needFlush", true).commit();
				HandSignActivity.this.finish();
			}
		}).show();
	}else if(xmlData.getResultValue().equals("0002")||xmlData.getResultValue().equals("0001")){
		// Result codes 0001 and 0002 both lead to the expired-authorization dialog. Its OK button
		// opens LoginActivity for a result without finishing this screen.
		LogUtil.printInfo("HandSignActivity: AUTH_EXPIRED");
		
		new AlertDialog.Builder(HandSignActivity.this)
		.setTitle(R.string.hint_info)
		.setIcon(R.drawable.icon_failed)
		.setMessage(R.string.hint_auth_is_expire)
		.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface,
					int i) {						
				Intent it = new Intent(
						HandSignActivity.this,
						LoginActivity.class);
				startActivityForResult(it, 0);
			}
		}).show();
	} else {
		// Any other code shows the server's message; both buttons close the screen and differ only
		// in the result code, 128 or 132.
		LogUtil.printInfo("HandSignActivity: mEXMLData.getResultMessage()"+xmlData.getResultMessage());
		
		new AlertDialog.Builder(HandSignActivity.this)
		.setTitle(R.string.hint_info)
		.setIcon(R.drawable.icon_failed)
		.setMessage(xmlData.getResultMessage())
		.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						setResult(128);
						HandSignActivity.this.finish();
					}
				})
				.setPositiveButton(R.string.button_retry,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						setResult(132);
						HandSignActivity.this.finish();
					}
				}).show();
	}
	// 清空资源
			xmlData.cleanValue();
}
}
}
	/**
	 * @see 解析交易成功后返回的签购单信息
	 * @param str
	 */
	private void parseSalesSlip(String str) {
		// The slip is a comma-separated list. Each item starts with a two-character code, and only
		// "00" items are read. The rest is split on single spaces: the first token is the label
		// and the last token is the value. For example, "00批次号 000123" stores "000123" through
		// setLotIdSlip. Labels that match nothing are ignored.
		if (str != null) {
			String[] strItem = str.split(",");
			String[] strName;
			String code;
			String text;
			for (String s : strItem) {
				code = s.substring(0, 2);
				text = s.substring(2, s.length());
				if (code.equals("00")) {
					strName = text.split(" ");
					if (strName[0]
							.equals("终端编号")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo
								.setTermIdSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("商户编号")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo
								.setMerchantIdSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("发卡行")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo
								.setCardBankSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("收单行2")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo
								.setMerchantBankSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("持卡人卡号")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setCardIdSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("交易类型")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo
								.setTransTypeSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("卡有效期")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setPeriodTimeSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("卡组织")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo
								.setCardTeamSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("批次号")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setLotIdSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("交易流水号")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						// This label's value goes to setSystemId rather than to a slip-specific
						// setter.
						payInfo.setSystemId(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("日期")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setDateSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("时间")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setTimeSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("序号")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo
								.setSerialIdSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("授权号")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setAccreditIdSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("交易金额")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setAmountSlip(strName[strName.length - 1]);
					} else if (strName[0]
							.equals("商户名称2")) {
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo
								.setMerchantNameSlip(strName[strName.length - 1]);
					}
				}
			}
		}
	}

	/**
	 * Quality 60 trades size for clarity. toByteArray still works after close, because closing a
	 * ByteArrayOutputStream has no effect.
	 */
	public byte[] getBitmapByte(Bitmap bitmap) {  
		ByteArrayOutputStream out = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);  
		try {  
			out.flush();  
			out.close();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		return out.toByteArray();  
	}  
	/**
	 * Returns null for a null or empty array. Each byte is masked to 0–255 and zero-padded to two
	 * hex digits, so -1 gives "ff" and 10 gives "0a".
	 */
	public String bytesToHexString(byte[] src){   
		final StringBuilder stringBuilder = new StringBuilder("");   
		if (src == null || src.length <= 0) {   
			return null;   
		}   
		for (int i = 0; i < src.length; i++) {   
			int v = src[i] & 0xFF;   
			String hv = Integer.toHexString(v);   
			if (hv.length() < 2) {   
				stringBuilder.append(0);   
			}   
			stringBuilder.append(hv);   
		}   
		return stringBuilder.toString();   
	} 
	/**
	 * @see 检测GPS或网络定位是否打开
	 * @return 布尔值
	 */
	private boolean checkLoc() {
		// True when either the GPS or the network location provider is enabled.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (networkEnabled || gpsEnabled) {
			return true;
		} else {
			return false;
		}
	}

}
