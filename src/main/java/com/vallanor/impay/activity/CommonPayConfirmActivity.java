/*
 * Runs the payment-confirmation screen. It connects a card reader chosen by a numeric swiper type
 * (audio-jack, Bluetooth and other kinds), reads a card, collects a PIN or account password
 * through an in-app popup keyboard, and sends a balance-query or payment request built from
 * PayInfo. Reader callbacks arrive on CSwiperStateListener, which mostly posts numbered messages
 * to the updateUI handler; that handler swaps the views in llSwiperInfo and starts the next step,
 * such as swiperCard after detection, or PIN entry or an immediate request after a read. Requests
 * are filled with AddHashMap and started with startAction, and handleResult and onError branch on
 * payInfo's doAction to show the outcome or open the next screen. The reader adapter and the
 * Bluetooth adapter are static fields, created in initDevice, connectSwiper or doScanBTPos and
 * released in onDestroy.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.gardazo.xpos.QPOSService;
import com.vallanor.impay.adapter.BlueToothListAdapter;
import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.cswiper.CBbposSwiper;
import com.vallanor.impay.cswiper.CGardazoSwiper;
import com.vallanor.impay.cswiper.CItronSwiper;
import com.vallanor.impay.cswiper.CNewlandSwiper;
import com.vallanor.impay.cswiper.CPinposSwiper;
import com.vallanor.impay.cswiper.CSwiperAdapter;
import com.vallanor.impay.cswiper.CXiangyuanSwiper;
import com.vallanor.impay.cswiper.DeviceTool;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.data.TransferSuperPaycontactsInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.encoder.OrderEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.ByteUtils;
import com.vallanor.impay.utils.CryptoUtils;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;
import com.itron.android.data.CommandType;
import com.itron.android.ftf.Util;
import com.itron.android.lib.Logger;
import com.itron.protol.android.TransactionDateTime;
import com.itron.protol.android.TransactionInfo;
import com.itron.protol.android.TransationCurrencyCode;
import com.itron.protol.android.TransationTime;
import com.itron.protol.android.TransationType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付确认
 */
@SuppressLint("NewApi")
public class CommonPayConfirmActivity extends BaseActivity
{
	// ---------------------------------
	// 蓝牙POS扫描和绑定
	// ---------------------------------
	public static BluetoothAdapter mBtAdapter = null;
	/**
	 * Discovery receiver created in doScanBTPos; unregisterBlueToothReceiver nulls it, so a later
	 * scan or onDestroy does not unregister the same receiver twice.
	 */
	BroadcastReceiver mBluetoothReceiver;
	ListView mBlueToothListView;
	BlueToothListAdapter mBlueToothListAdapter;
	AlertDialog dialogPairBlueTooth;
	/**
	 * Devices found in the current scan, deduplicated by MAC address; row positions in
	 * mBlueToothListView match indexes here because generateAdapterData walks this list in order.
	 */
	private List<BluetoothDevice> mScannedDevices;

	/**
	 * Last device tapped in the scan list; connectSwiper(8200) reconnects to it after a reswipe or
	 * a plug event.
	 */
	BluetoothDevice mbluetoothDevice;
	CSwiperStateListener listener;
	private Handler hdStopScan; // 用来停止搜索
	/**
	 * Reader type in use, loaded from the swiper_name preference (default 8193) and overwritten by
	 * connectSwiper; the value 8200 selects the Bluetooth path and the reader-supplied PIN
	 * throughout the class.
	 */
	int swiperType;

	// --------end
	private LinearLayout container;
	private LinearLayout ll_account_pay;

	private Button btn_confirm;
	private Button btn_number, btn_character, btn_symbol;
	private Button btn_get_validate_code;
	private Button btn_account_pay;
	private Button btn_reswipe;
	private Button btn_repay;
	private TextView tv_cardBalance, tv_cardId, tv_error;
	private TextView tv_account_balance;

	private TextView tv_swipe_hint_light;
	private TextView tv_transNo, tv_transAmount;
	private EditText et_pay_pwd, et_acc_pay_pwd;
	private EditText et_card_iden, et_card_name;
	private EditText et_validate_code;

	private ViewFlipper viewFlipper;
	private View popView;
	private PopupWindow popup;
	/**
	 * Thread for the current one-second countdown tick; myMessageHandler starts a new one for each
	 * tick.
	 */
	private Thread waitThread = null;
	/**
	 * Ticks elapsed in the validate-code countdown, reset to 0 when a code request succeeds.
	 */
	private int mCount = 0;
	private boolean isRunningWait = false;
	/**
	 * Set when a validate-code request succeeds and cleared after a later completed payment or
	 * lookup; account pay refuses to proceed while it is false.
	 */
	private boolean haveGetValidate = false;
	private int keyboardIndex = 0; // 0 123 1ABC 2@#$
	private boolean isCapital = false;
	/**
	 * True while the popup keyboard is meant to be open; the touch handlers reopen it when this is
	 * false or the popup is not showing.
	 */
	private boolean isShowing = false;
	/**
	 * Type reported by the connected adapter, 0 until showDetecting or message 114 reads it; this
	 * value, not swiperType, picks the swipe sequence, key routing and card packet format.
	 */
	private int deviceType = 0;
	/**
	 * Index into swiperTypeOrders for auto-detect retries; it is pinned at DEVICE_TYPE_TRY_COUNT
	 * when auto-detect is off, so a detect mismatch goes straight to showDetectError.
	 */
	private int tryCount = 0;

	private ButtonOnClickListener btn_clickListener;
	private LinearLayout llTransDetails, llSwiperInfo, llBankCard, llError, llPassword;

	/**
	 * Masked PAN from the last decode; shown next to the balance after a balance query.
	 */
	private String cardIdStr = "";
	/**
	 * Whether the holder name and ID rows appear with the PIN panel; a QueryHoldCardPerson reply
	 * that carries both values clears it.
	 */
	private boolean needInput = true;

	private BroadcastReceiver headsetPlugReceiver;
	private LayoutInflater layoutInflater;
	/**
	 * Set by onDetectIcc and cleared on unplug or when a decode carries no IC data; it chooses the
	 * chip packet layout in onDecodeCompleted.
	 */
	private boolean detectedIcc = false;
	/**
	 * Swallows the first unplugged report: ACTION_HEADSET_PLUG is a sticky broadcast, so
	 * registering the receiver delivers the current jack state at once.
	 */
	private boolean isFirst = true;
	/**
	 * Uppercase digit table indexed by nibble in byteArray2Hex.
	 */
	static final String HEXES = "0123456789ABCDEF";
	private String pinP = "";
	/**
	 * True once the Bluetooth path is chosen; it keeps initDevice from replacing type 8200, makes
	 * message 404 call swiperCardPin before showing the swipe view, and disables detect retries.
	 */
	private boolean useBlueTooth = false;

	/**
	 * Number of auto-detect attempts, one per entry of swiperTypeOrders.
	 */
	private final int DEVICE_TYPE_TRY_COUNT = DeviceTool.swiperTypeOrders.length;
	private boolean autoDetect = false;
	private LinearLayout ll_card_name;
	/**
	 * Connection kind; only a BLUETOOTH value skips the presence check in onCreate, because that
	 * reader connects only after a device is picked from the list.
	 */
	private POS_TYPE posType = POS_TYPE.BLUETOOTH;

	// 判断刷卡器类型
	public int[] swiperTypeOrders = DeviceTool.swiperTypeOrders;

	Logger logger = Logger.getInstance(CommonPayConfirmActivity.class);

	/**
	 * Shared reader adapter. initDevice and connectSwiper replace it, connectSwiper releases the
	 * old one first, and onDestroy releases it and sets it to null.
	 */
	public static CSwiperAdapter adapter = null;

	/**
	 * Handles codes returned by screens started from here. 128 stops the reader, passes 128 on to
	 * this screen's caller and finishes. RESULT_OK fills the holder ID and name from the "info"
	 * extra. 132 stops the reader and finishes without setting a result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == 128)
		{
			if (adapter != null)
			{
				adapter.stopCSwiper();
			}
			setResult(128);
			finish();
		}
		else if (resultCode == RESULT_OK)
		{
			// RESULT_OK requires non-null data carrying a TransferSuperPaycontactsInfo under
			// "info"; only its card id and name are read.
			TransferSuperPaycontactsInfo info = (TransferSuperPaycontactsInfo) data.getSerializableExtra("info");
			et_card_iden.setText(info.getItCardId());
			et_card_name.setText(info.getItName());
		}
		else if (resultCode == 132)
		{
			if (adapter != null)
			{
				adapter.stopCSwiper();
			}
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds the views and reads the auto-detect and reader-type preferences, then branches on
	 * payInfo. A balance query or card pay (pay tool "01") registers the jack receiver and builds
	 * a reader adapter; other pay tools show the account-pay panel instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_pay_confirm);
		LogUtil.printError("onCreate");

		logger.setDebug(true);

		// Auto-detect defaults to on; when it is off, tryCount starts at the limit so a detect
		// mismatch is never retried with other types.
		autoDetect = mSettings.getBoolean("SP_SWIPER_AUTO_DETECT", true);

		if (!autoDetect)
		{
			tryCount = DEVICE_TYPE_TRY_COUNT;
		}
		initNetwork();
		// 设置软键盘不随布局自动上移
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		btn_clickListener = new ButtonOnClickListener();

		tv_transNo = (TextView) findViewById(R.id.tv_transNo_content);
		tv_transAmount = (TextView) findViewById(R.id.tv_transAmount_content);

		llTransDetails = (LinearLayout) findViewById(R.id.llTransDetails);
		llSwiperInfo = (LinearLayout) findViewById(R.id.llSwiperInfo);
		llPassword = (LinearLayout) findViewById(R.id.llPassword);
		et_pay_pwd = (EditText) findViewById(R.id.et_password);
		et_card_iden = (EditText) findViewById(R.id.et_card_iden);
		et_card_name = (EditText) findViewById(R.id.et_card_name);
		et_acc_pay_pwd = (EditText) findViewById(R.id.et_acc_pay_pwd);

		// Installs the custom keyboard handlers on both password fields before the user can touch
		// either one.
		showPwKey();

		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(btn_clickListener);
		llPassword.setVisibility(View.GONE);

		llBankCard = (LinearLayout) findViewById(R.id.llBankCardInfo);
		tv_cardId = (TextView) findViewById(R.id.tv_bankcard_id);
		tv_cardBalance = (TextView) findViewById(R.id.tv_bankcard_balance_content);
		btn_reswipe = (Button) findViewById(R.id.btn_reswipe);
		btn_reswipe.setOnClickListener(btn_clickListener);

		llBankCard.setVisibility(View.GONE);

		llError = (LinearLayout) findViewById(R.id.llError);
		tv_error = (TextView) findViewById(R.id.tv_error);
		btn_repay = (Button) findViewById(R.id.btn_repay);
		btn_repay.setOnClickListener(btn_clickListener);
		findViewById(R.id.iv_super_pay_contacts).setOnClickListener(btn_clickListener);
		llError.setVisibility(View.GONE);

		ll_card_name = (LinearLayout) findViewById(R.id.ll_card_name);
		et_card_iden = (EditText) findViewById(R.id.et_card_iden);
		et_card_name = (EditText) findViewById(R.id.et_card_name);

		// payInfo comes from the launching intent; if it is null, no reader or panel is set up
		// below.
		payInfo = (PayInfo) getIntent().getSerializableExtra("payInfo");
		listener = new CSwiperStateListener();
		// The preference holds the last detected type, saved by message 114, so the next screen
		// starts with that reader.
		swiperType = mSettings.getInt("swiper_name", 8193);

		// 如果检测刷卡器不为自动检测，且swiperType为蓝牙POS 则直接弹出列表搜索蓝牙刷卡器
		if (!autoDetect && swiperType == 8200)
		{
			// Bluetooth fixed by preference: the scan list is shown at once. doScanBTPos sets
			// useBlueTooth, so the initDevice call below keeps 8200 and builds the Bluetooth
			// adapter that a tapped row connects through.
			doScanBTPos();
		}
		else if (swiperType == 8200)
		{
			// 如果为自动检测,则蓝牙POS类型的swiperType调整为swiperTypeOrder中的第一个
			swiperType = swiperTypeOrders[0];
		}

		if (payInfo != null)
		{
			// A balance query always reads a card, so the pay tool is forced to "01" and the order
			// details row is hidden.
			if (payInfo.getDoAction().equals("BankCardBalance"))
			{
				registerHeadsetPlugReceiver();
				initTitle(R.string.title_query_bankcard_balance);
				llTransDetails.setVisibility(View.GONE);
				payInfo.setPayTool("01");
				initDevice(swiperType);
				// Readers other than Bluetooth are checked for presence now; a missing one shows
				// the unplugged view, and the jack receiver connects it later on plug-in.
				if (posType != POS_TYPE.BLUETOOTH)
				{
					if (!adapter.isDevicePresent())
					{
						showUnplugged();
					}
					else
					{
						LogUtil.printInfo("connectSwiper BankCardBalance");
						adapter.setDetectDeviceChange(true);
					}
				}
			}
			else
			{
				tv_transNo.setText(payInfo.getOrderId());
				// The order amount is shown in display format; the stored value stays as it is for
				// the requests.
				tv_transAmount.setText(MoneyEncoder.decodeFormat(payInfo.getRealAmt()));
				if (payInfo.getPayTool().equals("01"))
				{
					registerHeadsetPlugReceiver();
					initTitle(R.string.title_pay_by_bank_card);
					initDevice(swiperType);

					if (posType != POS_TYPE.BLUETOOTH)
					{
						if (!adapter.isDevicePresent())
						{
							showUnplugged();
						}
						else
						{
							LogUtil.printInfo("connectSwiper BankCardBalance");
						}

					}

				}
				else if (payInfo.getPayTool().equals("02"))
				{
					// Pay tool "02" keeps the title set in accountPayInfo; any tool other than
					// "01" and "02" replaces it with the prepaid-card title.
					accountPayInfo();
				}
				else
				{
					accountPayInfo();
					initTitle(R.string.title_pay_by_prepay_card);
				}
			}
		}
	}

	/**
	 * Starts a fresh Bluetooth discovery: it shows the list view, releases the current reader
	 * adapter, turns Bluetooth on if needed and registers a receiver that adds each newly found
	 * device once. It runs on the calling thread, including two 500 ms sleeps.
	 */
	private void doScanBTPos()
	{
		// 进行蓝牙扫描
		useBlueTooth = true;
		// 显示蓝牙设备列表
		showBluetoothListView();
		// initBlueTooth sets mBtAdapter, or finishes the activity when the phone has no Bluetooth;
		// in that case the null check below ends the scan.
		initBlueTooth();
		if (mBtAdapter == null)
		{
			return;
		}
		LogUtil.printInfo(TAG, "doScanBTPos");
		posType = POS_TYPE.BLUETOOTH;
		if (mScannedDevices == null)
		{
			mScannedDevices = new ArrayList<BluetoothDevice>();
		}
		// Each scan starts from an empty list, so refreshAdapter below shows no rows until results
		// arrive.
		mScannedDevices.clear();

		// 重新扫描前释放adapter
		if (adapter != null)
		{
			adapter.releaseCSwiper();
		}

		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		refreshAdapter();

		if (mBtAdapter == null)
		{
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// BluetoothAdapter.enable is asynchronous, so there is a short pause before discovery is
		// started.
		if (!mBtAdapter.isEnabled())
		{
			mBtAdapter.enable();
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{

				e.printStackTrace();
			}
		}

		// Drops the receiver from any earlier scan, so only one discovery receiver is registered
		// at a time.
		unregisterBlueToothReceiver();
		mBluetoothReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				LogUtil.printInfo(TAG, "action:" + action);
				LogUtil.printInfo(TAG, "device:" + device.getAddress() + " " + device.getName());

				if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
				{
					boolean isFound = false;
					// Discovery can report the same device more than once; a device whose address
					// is already listed is skipped.
					for (BluetoothDevice dev : mScannedDevices)
					{
						if (dev.getAddress().equals(device.getAddress()))
						{
							// 已经存在，则跳过
							isFound = true;
							break;
						}
					}
					if (!isFound)
					{
						mScannedDevices.add(device);
					}
					// The list is rebuilt after every event, so its rows stay aligned with
					// mScannedDevices.
					refreshAdapter();
					if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
					{
						unregisterBlueToothReceiver();
					}
				}
			}
		};

		// 注册广播接收
		IntentFilter localIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mBluetoothReceiver, localIntentFilter);

		// 开始扫描
		mBtAdapter.startDiscovery();
	}

	/**
	 * Rebuilds the list adapter from mScannedDevices and reinstalls the click handler. A tap maps
	 * the row position straight into mScannedDevices, so the list must not change between a
	 * rebuild and a tap.
	 */
	private void refreshAdapter()
	{
		if (mBlueToothListAdapter != null)
		{
			mBlueToothListAdapter = null;
		}

		List<Map<String, ?>> data = generateAdapterData();

		mBlueToothListAdapter = new BlueToothListAdapter(this, data);

		mBlueToothListView.setAdapter(mBlueToothListAdapter);
		mBlueToothListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mbluetoothDevice = mScannedDevices.get(position);

				// Discovery is cancelled before connecting, because an ongoing discovery slows new
				// Bluetooth connections.
				mBtAdapter.cancelDiscovery();

				// Bonded and unbonded devices both go straight to connectBlueTooth; a device that
				// is still bonding only gets a notice.
				if (mbluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED || mbluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE)
				{
					Toast.makeText(CommonPayConfirmActivity.this, "开始连接蓝牙设备！", Toast.LENGTH_LONG).show();
					connectBlueTooth(mbluetoothDevice.getAddress());
				}
				else if (mbluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING)
				{
					Toast.makeText(CommonPayConfirmActivity.this, "正在绑定请稍后！", Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * Switches to Bluetooth mode and builds the type 8200 adapter; useBlueTooth is set first so
	 * that initDevice keeps the type.
	 */
	private void scanAndShowBlueToothList()
	{
		useBlueTooth = true;
		posType = POS_TYPE.BLUETOOTH;
		initBlueTooth();
		initDevice(8200);
	}

	/**
	 * Builds one row map per scanned device: ICON is the bonded or unbonded drawable, TITLE is
	 * "name(address)", and ADDRESS is the MAC address. A device that reports no name gets the
	 * title "null(address)" through string concatenation.
	 */
	protected List<Map<String, ?>> generateAdapterData()
	{
		List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
		for (BluetoothDevice dev : mScannedDevices)
		{
			Map<String, Object> itm = new HashMap<String, Object>();
			itm.put("ICON",
					dev.getBondState() == BluetoothDevice.BOND_BONDED ? R.drawable.bluetooth_blue : R.drawable.bluetooth_blue_unbond);
			itm.put("TITLE", dev.getName() + "(" + dev.getAddress() + ")");
			itm.put("ADDRESS", dev.getAddress());
			data.add(itm);
			LogUtil.printInfo(TAG, dev.getName() + "(" + dev.getAddress() + ")");
		}
		return data;

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * 注销广播接收
	 */
	private void unregisterHeadsetPlugReceiver()
	{
		if (headsetPlugReceiver != null)
		{
			unregisterReceiver(headsetPlugReceiver);
			headsetPlugReceiver = null;
		}
	}

	/**
	 * 注销广播接收
	 */
	private void unregisterBlueToothReceiver()
	{
		if (mBluetoothReceiver != null)
		{
			unregisterReceiver(mBluetoothReceiver);
			mBluetoothReceiver = null;
		}
	}

	/**
	 * Connection kind of the current reader; the code here sets only AUDIO and BLUETOOTH.
	 */
	private enum POS_TYPE
	{
		BLUETOOTH, AUDIO, UART,
	}

	/**
	 * 注册广播接收
	 */
	private void registerHeadsetPlugReceiver()
	{
		// Listens for jack changes. The first unplugged report is ignored; later ones stop the
		// reader, except for one adapter type, and show the unplugged view. A plugged report
		// reconnects using the current swiperType.
		headsetPlugReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.hasExtra("state"))
				{
					// In ACTION_HEADSET_PLUG the state extra is 0 for unplugged and 1 for plugged.
					if (intent.getIntExtra("state", 0) == 0)
					{
						if (isFirst)
						{
							isFirst = false;
						}
						else
						{
							// The Gardazo reader is not stopped on unplug. Every other adapter is
							// stopped before the unplugged view is shown.
							if (!(adapter instanceof CGardazoSwiper))
							{
								if (adapter instanceof CBbposSwiper)
									adapter.stopCSwiper();
								else if (adapter != null)
									adapter.stopCSwiper();
							}
							showUnplugged();
						}
					}
					else if (intent.getIntExtra("state", 0) == 1)
					{
						LogUtil.printInfo("connectSwiper registerHeadsetPlugReceiver");
						// Plugging in rebuilds the adapter for swiperType and connects it;
						// detection then reports back through the listener with message 114 or
						// 118.
						connectSwiper(swiperType);
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver, intentFilter);
	}

	/**
	 * Creates the adapter for a reader type without connecting it. Unless Bluetooth was chosen,
	 * type 8200 is replaced by 8197, and unknown types get the same adapter class as 8197. posType
	 * is AUDIO for every type except 8200. Example: initDevice(8200) with useBlueTooth false
	 * builds the 8197 adapter and leaves posType AUDIO.
	 */
	private void initDevice(int type)
	{
		posType = POS_TYPE.AUDIO;
		if (!useBlueTooth)
		{
			if (type == 8200)
			{
				type = 8197;
			}
		}
		LogUtil.printInfo("swiper:" + type);

		if (type == 8197)
		{
			adapter = new CBbposSwiper(CommonPayConfirmActivity.this, listener);
		}
		else if (type == 8193 || type == 8201)
		{
			adapter = new CItronSwiper(this, CommandType.F2FTYPE, listener);
		}
		else if (type == 8196)
		{
			adapter = new CItronSwiper(CommonPayConfirmActivity.this, CommandType.FSKTYPE, listener);
		}

		else if (type == 8198)
		{
			adapter = new CGardazoSwiper(this, listener, new Handler(Looper.myLooper()));
		}
		else if (type == 8199)
		{
			adapter = new CNewlandSwiper(this, listener);
		}
		else if (type == 8200)
		{
			adapter = new CPinposSwiper(CommonPayConfirmActivity.this, listener, new Handler(Looper.myLooper()), payInfo);
			posType = POS_TYPE.BLUETOOTH;
		}
		else if (type == 8208)
		{
			adapter = new CXiangyuanSwiper(CommonPayConfirmActivity.this, listener, new Handler(Looper.myLooper()));
		}
		else
		{
			adapter = new CBbposSwiper(this, listener);
		}
	}

	/**
	 * Empties the reader status area and hides the error row; it runs before a reswipe and after a
	 * successful direct read.
	 */
	@Override
	public void clear()
	{
		llSwiperInfo.removeAllViews();
		llError.setVisibility(View.GONE);
		tv_error.setText("");
	}

	/**
	 * Shows the account-pay panel and wires its code and pay buttons. These views are looked up
	 * only here, so they stay null on card-pay screens.
	 */
	private void accountPayInfo()
	{
		initTitle(R.string.title_pay_by_rennemex_account);
		ll_account_pay = (LinearLayout) findViewById(R.id.ll_account_pay);
		tv_account_balance = (TextView) findViewById(R.id.tv_account_balance);
		et_validate_code = (EditText) findViewById(R.id.et_validate_code);
		btn_get_validate_code = (Button) findViewById(R.id.btn_get_validate_code);
		btn_account_pay = (Button) findViewById(R.id.btn_account_pay);
		ll_account_pay.setVisibility(View.VISIBLE);
		btn_get_validate_code.setOnClickListener(btn_clickListener);
		btn_account_pay.setOnClickListener(btn_clickListener);

	}

	/**
	 * Acts only for card pay ("01"): it clears the reader area and the typed PIN, then shows the
	 * message in the error row.
	 */
	public void showErrorInfo(String errStr)
	{
		if (payInfo.getPayTool().equals("01"))
		{
			llSwiperInfo.setVisibility(View.GONE);
			llSwiperInfo.removeAllViews();
			llPassword.setVisibility(View.GONE);
			et_pay_pwd.setText("");
			llError.setVisibility(View.VISIBLE);
			tv_error.setText(errStr);
		}
	}

	/**
	 * Resets the retry counter (0 with auto-detect, the limit without), clears the typed PIN and
	 * shows the not-plugged view; the order details row stays hidden for a balance query.
	 */
	public void showUnplugged()
	{
		llSwiperInfo.setVisibility(View.VISIBLE);
		llBankCard.setVisibility(View.GONE);
		if (!autoDetect)
		{
			tryCount = DEVICE_TYPE_TRY_COUNT;
		}
		else
		{
			tryCount = 0;
		}
		if (!payInfo.getDoAction().equals("BankCardBalance"))
		{
			llTransDetails.setVisibility(View.VISIBLE);
		}

		et_pay_pwd.setText("");
		llPassword.setVisibility(View.GONE);
		llSwiperInfo.removeAllViews();

		View unpluginView = getLayoutInflater().inflate(R.layout.swiper_not_plungin, null);
		llSwiperInfo.addView(unpluginView);

	}

	/**
	 * Shows the animated detecting view. The hint names the adapter's device type when that type
	 * is non-zero, otherwise a generic text. As a side effect it updates deviceType, which later
	 * decides the swipe flow.
	 */
	public void showDetecting()
	{
		llSwiperInfo.setVisibility(View.VISIBLE);
		llBankCard.setVisibility(View.GONE);
		llSwiperInfo.removeAllViews();

		View unpluginView = getLayoutInflater().inflate(R.layout.swiper_detecting, null);
		ImageView iv_swipe_hint = (ImageView) unpluginView.findViewById(R.id.iv_swipe_hint);
		iv_swipe_hint.setImageResource(R.drawable.swiperanim);
		// The cast requires swiperanim to be an animation-list drawable.
		AnimationDrawable animationDrawable = (AnimationDrawable) iv_swipe_hint.getDrawable();
		animationDrawable.start();

		TextView textView = (TextView) unpluginView.findViewById(R.id.tv_swipe_hint);
		try
		{
			deviceType = adapter.getDeviceType();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		String hintText = MessageFormat.format(getString(R.string.text_swiper_detecting), new DeviceTool().getDeviceName(deviceType));
		LogUtil.printInfo(TAG, "showDetecting hint:" + hintText);
		// deviceType stays 0 when getDeviceType throws, so the generic text is used.
		if (deviceType != 0)
		{
			textView.setText(hintText);
		}
		else
			textView.setText("正在检测刷卡器");
		llSwiperInfo.addView(unpluginView);

	}

	/**
	 * Inflates the list that refreshAdapter fills; it must run before refreshAdapter, which uses
	 * mBlueToothListView.
	 */
	public void showBluetoothListView()
	{
		llSwiperInfo.setVisibility(View.VISIBLE);
		llBankCard.setVisibility(View.GONE);
		llSwiperInfo.removeAllViews();
		View view = getLayoutInflater().inflate(R.layout.bluetooth_listview, null);
		mBlueToothListView = (ListView) view.findViewById(R.id.listView);
		llSwiperInfo.addView(view);
	}

	/**
	 * Shows the chip-detected animation; the cast requires the img_anim drawable in the layout to
	 * be an animation list.
	 */
	public void showDetectedIcc()
	{
		llSwiperInfo.setVisibility(View.VISIBLE);
		llBankCard.setVisibility(View.GONE);
		llSwiperInfo.removeAllViews();

		View unpluginView = getLayoutInflater().inflate(R.layout.swiper_detected_icc, null);
		ImageView img_anim = (ImageView) unpluginView.findViewById(R.id.img_anim);
		AnimationDrawable animationDrawable = (AnimationDrawable) img_anim.getDrawable();
		animationDrawable.start();
		llSwiperInfo.addView(unpluginView);

	}

	public void showDetectError()
	{
		llSwiperInfo.setVisibility(View.VISIBLE);
		llBankCard.setVisibility(View.GONE);
		llSwiperInfo.removeAllViews();

		View unpluginView = getLayoutInflater().inflate(R.layout.swiper_detect_error, null);
		// The help icon opens SwiperDetectHelpActivity on top of this screen, which stays in place
		// for a later retry.
		ImageView btn_help = (ImageView) unpluginView.findViewById(R.id.btn_help);
		btn_help.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(CommonPayConfirmActivity.this, SwiperDetectHelpActivity.class);
				startActivity(intent);

			}
		});
		llSwiperInfo.addView(unpluginView);

	}

	/**
	 * Shows the swipe prompt for the current deviceType; the layout choice below decides whether
	 * the card animation runs.
	 */
	public void showWaitingForSwipe()
	{
		LogUtil.printInfo(getClass().getSimpleName(), "showWaitingForSwipe");
		llSwiperInfo.setVisibility(View.VISIBLE);
		llBankCard.setVisibility(View.GONE);
		llSwiperInfo.removeAllViews();
		LayoutInflater layoutInflater = getLayoutInflater();
		View swipeView = null;
		// Types 8200, 8201, 8199 and 8208 get the chip-card layout; every other type gets the
		// sliding-card animation.
		if (deviceType == 8200 || deviceType == 8201 || deviceType == 8199 || deviceType == 8208)
		{

			swipeView = layoutInflater.inflate(R.layout.swiper_wait_for_swipering_ic, null);

		}
		else
		{
			swipeView = layoutInflater.inflate(R.layout.swiper_wait_for_swipering, null);

			ImageView img_card = (ImageView) swipeView.findViewById(R.id.img_card);
			img_card.setImageResource(R.drawable.card);
			// Slides the card image 280 pixels to the right over 2.5 seconds, repeating without
			// end.
			Animation an = new TranslateAnimation(0, 280, 0, 0);
			an.setDuration(2500);// 设置动画持续时间
			an.setRepeatCount(Animation.INFINITE);
			an.initialize(10, 10, 10, 10);
			img_card.setAnimation(an);
			an.startNow();
		}

		TextView tv_light = (TextView) swipeView.findViewById(R.id.tv_swipe_hint_light);

		// The light hint is hidden for the adapter class built for type 8197.
		if (adapter instanceof CBbposSwiper)
		{
			tv_light.setVisibility(View.INVISIBLE);
		}

		llSwiperInfo.addView(swipeView);

	}

	public void showTimeout()
	{
		llSwiperInfo.setVisibility(View.VISIBLE);
		llBankCard.setVisibility(View.GONE);
		llSwiperInfo.removeAllViews();

		View unpluginView = getLayoutInflater().inflate(R.layout.swiper_timeout, null);
		llSwiperInfo.addView(unpluginView);

	}

	public void showDetectErrorFail()
	{
		llSwiperInfo.setVisibility(View.VISIBLE);
		llBankCard.setVisibility(View.GONE);
		llSwiperInfo.removeAllViews();

		View unpluginView = getLayoutInflater().inflate(R.layout.swiper_detect_error_fail, null);
		llSwiperInfo.addView(unpluginView);

	}

	/**
	 * Shows the PIN panel and opens the popup keyboard. The name and ID rows appear only for a
	 * payment (not a balance query) on merchant 0004000009 with product 0000000000, while
	 * needInput is still true.
	 */
	public void showBankcardPassword()
	{
		llSwiperInfo.removeAllViews();
		llPassword.setVisibility(View.VISIBLE);

		// 判断是否需要输入姓名和身份证
		if (needInput && !payInfo.getDoAction().equals("BankCardBalance")
				&& payInfo.getMerchantId().equals("0004000009")
				&& payInfo.getProductId().equals("0000000000"))
		{
			ll_card_name.setVisibility(View.VISIBLE);
			et_card_iden.setVisibility(View.VISIBLE);
		}
		showKeyboard();

	}

	public void showBankcardPasswordWithPersonInfo()
	{
		llSwiperInfo.removeAllViews();
		llPassword.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the reader and PIN areas with the card row and clears the typed PIN, so the PIN is
	 * not kept once the balance is shown.
	 */
	public void showBankBalance(String cardId, String amount)
	{
		llSwiperInfo.removeAllViews();
		llSwiperInfo.setVisibility(View.GONE);
		llPassword.setVisibility(View.GONE);

		llBankCard.setVisibility(View.VISIBLE);
		et_pay_pwd.setText("");
		tv_cardId.setText(cardId);
		tv_cardBalance.setText(amount);
	}

	/**
	 * Makes both password fields open the popup keyboard instead of the system IME. The fields
	 * start unfocusable; a touch hides the IME, and on finger-up the field takes focus and the
	 * popup opens if it is not already open. Losing focus closes the popup.
	 */
	private void showPwKey()
	{
		et_pay_pwd.setText("");
		et_pay_pwd.setFocusable(false);
		et_pay_pwd.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Hides any soft keyboard that another field, such as the ID or name field, may
				// have opened.
				View view = getWindow().peekDecorView();
				if (view != null && view.getWindowToken() != null)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// Focus is granted only on finger-up, so earlier events of the gesture cannot open
				// the IME.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setFocusableInTouchMode(true);
					v.setFocusable(true);
					v.requestFocus();
					if (popup == null || !popup.isShowing() || !isShowing)
					{
						LogUtil.printInfo("onTouch");
						clearViews();
						isCapital = false;
						isShowing = true;
						// The input type is TYPE_NULL while the touch is replayed, so the EditText
						// places its cursor without opening the system keyboard; the original type
						// is restored afterwards.
						int inputback = ((EditText) v).getInputType();
						((EditText) v).setInputType(InputType.TYPE_NULL);
						showKeyboard();
						((EditText) v).onTouchEvent(event);
						((EditText) v).setInputType(inputback);
						// The cursor is moved to the end because key presses append to the text.
						String str = et_pay_pwd.getText().toString();
						et_pay_pwd.setSelection(str.length());
					}
					// Consuming the up event stops the default EditText handling from opening the
					// IME.
					return true;
				}
				return false;
			}
		});

		et_pay_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Focus moving away closes the popup and makes the field unfocusable again, so the
				// next touch goes through the handler above.
				if (!hasFocus)
				{
					LogUtil.printInfo("失去焦点");
					et_pay_pwd.setFocusable(false);
					clearViews();
					isShowing = false;
				}
			}
		});

		// 当支付方式是余额支付时,赋值用到
		et_acc_pay_pwd.setText("");
		et_acc_pay_pwd.setFocusable(false);
		et_acc_pay_pwd.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				View view = getWindow().peekDecorView();
				if (view != null && view.getWindowToken() != null)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setFocusableInTouchMode(true);
					v.setFocusable(true);
					v.requestFocus();
					if (popup == null || !popup.isShowing() || !isShowing)
					{
						LogUtil.printInfo("onTouch");
						clearViews();
						isCapital = false;
						isShowing = true;
						int inputback = ((EditText) v).getInputType();
						((EditText) v).setInputType(InputType.TYPE_NULL);
						showKeyboard();
						((EditText) v).onTouchEvent(event);
						((EditText) v).setInputType(inputback);
						String str = et_acc_pay_pwd.getText().toString();
						et_acc_pay_pwd.setSelection(str.length());
					}
					return true;
				}
				return false;
			}
		});
		et_acc_pay_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					LogUtil.printInfo("失去焦点");
					et_acc_pay_pwd.setFocusable(false);
					clearViews();
					isShowing = false;
					System.gc();
					scrollTo(0);
				}
			}
		});
	}

	/**
	 * Only logs at present; callers pass 100 when the keyboard opens and 0 when it closes.
	 */
	private void scrollTo(int y)
	{
		LogUtil.printInfo("scroll");
	}

	/**
	 * Tears down the popup keyboard and drops its view references. container, btn_character,
	 * btn_symbol and viewFlipper are null until showKeyboard runs again, so the key handlers
	 * depend on the popup being open.
	 */
	private void clearViews()
	{
		if (container != null)
		{
			container.removeAllViews();
		}
		container = null;
		btn_character = null;
		btn_symbol = null;
		viewFlipper = null;
		popView = null;
		if (popup != null && popup.isShowing())
		{
			popup.dismiss();
		}
		popup = null;
		System.gc();
	}

	/**
	 * Builds a new popup keyboard each time, anchored at the bottom of linearLayout1, and wires
	 * every key to btn_clickListener; it starts on the digit page, matching keyboardIndex 0.
	 */
	private void showKeyboard()
	{
		scrollTo(100);
		LogUtil.printError("show");
		keyboardIndex = 0;

		layoutInflater = getLayoutInflater();

		popView = layoutInflater.inflate(R.layout.popwindow_keyboard, null);

		popup = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

		viewFlipper = (ViewFlipper) popView.findViewById(R.id.viewFlipper1);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
				this, R.drawable.animation_in_from_bottom));
		// 600000 ms is ten minutes between automatic flips.
		viewFlipper.setFlipInterval(600000);

		popup.setFocusable(true);
		popup.setWidth(LayoutParams.MATCH_PARENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置PopupWindow弹出窗体的背景
		popup.setBackgroundDrawable(new BitmapDrawable());

		popup.showAtLocation((View) findViewById(R.id.linearLayout1), Gravity.BOTTOM, 0, 0);

		viewFlipper.startFlipping();
		Button btn_pre = (Button) popView.findViewById(R.id.btn_pre);
		btn_pre.setOnClickListener(btn_clickListener);

		Button btn_item_next = (Button) popView.findViewById(R.id.btn_next);
		btn_item_next.setOnClickListener(btn_clickListener);

		Button btn_finish = (Button) popView.findViewById(R.id.btn_finish);

		btn_finish.setOnClickListener(btn_clickListener);
		btn_number = (Button) popView.findViewById(R.id.btn_number);
		btn_number.setOnClickListener(btn_clickListener);

		btn_character = (Button) popView.findViewById(R.id.btn_character);
		btn_character.setOnClickListener(btn_clickListener);

		btn_symbol = (Button) popView.findViewById(R.id.btn_symbol);
		btn_symbol.setOnClickListener(btn_clickListener);

		container = (LinearLayout) popView.findViewById(R.id.llkeyboard);
		popView.findViewById(R.id.btn_keyboard_ok).setOnClickListener(btn_clickListener);
		switchView(0);
	}

	/**
	 * Cancels discovery, unregisters both receivers and releases the shared reader adapter, then
	 * sets the static fields to null so the next instance starts without them.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogUtil.printError("onDestroy");
		if (mBtAdapter != null)
		{
			mBtAdapter.cancelDiscovery();
			mBtAdapter = null;
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so failures here are caught and only logged.
		try
		{
			unregisterHeadsetPlugReceiver();
			unregisterBlueToothReceiver();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (adapter != null)
		{
			adapter.releaseCSwiper();
			adapter = null;
		}

		System.gc();

	}

	/**
	 * Sends or hands off the payment for the current doAction. Card pay for the listed merchants
	 * goes to the signature screen; other card pay is validated and posted; every other action
	 * posts an account payment with the typed password. A PIN passes only when it is empty or
	 * exactly 6 characters, so "12345" shows the mismatch toast and nothing is sent.
	 */
	private void sentRequest()
	{

		if ((payInfo.getMerchantId().equals("0002000002")
				|| payInfo.getMerchantId().equals("0004000001")
				|| payInfo.getMerchantId().equals("0002000002"))
				&& "RenneMexCardPay".equals(payInfo.getDoAction()))
		{
			// 跳转签名页面
			int len = et_pay_pwd.getText().toString().length();
			// Length 0 is let through, which covers readers where the PIN is not typed into
			// et_pay_pwd.
			if (len != 0 && len != 6)
			{
				Toast.makeText(CommonPayConfirmActivity.this, getResources().getString(R.string.msg_error_bank_pwd_not_match),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// HandSignActivity gets payInfo and deviceType; for type 8200 the PIN comes from
				// the reader adapter, because that path skips the PIN panel.
				Intent it = new Intent(this, HandSignActivity.class);

				if (swiperType == 8200)
				{
					it.putExtra("cardPassword", adapter.getPin());
				}
				it.putExtra("deviceType", deviceType);
				it.putExtra("payInfo", payInfo);
				// Request code 0; the result comes back through onActivityResult, where codes 128
				// and 132 finish this screen.
				startActivityForResult(it, 0);
			}
		}
		else if ("RenneMexCardPay".equals(payInfo.getDoAction()))
		{
			// 银行卡支付请求
			if (payInfo.getMerchantId().equals("0004000009")
					&& payInfo.getProductId().equals("0000000000"))
			{
				if (et_card_name.getText().toString().length() == 0)
				{
					Toast.makeText(
							CommonPayConfirmActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_real_name)), Toast.LENGTH_SHORT).show();
					return;
				}

				// The bullet "•" is turned into the middle dot "·" before the name check, the same
				// way the name is changed before it is sent.
				if (!StringUtils.checkChineseName(et_card_name.getText().toString().replace("•", "·")))
				{
					Toast.makeText(this, getResources().getString(R.string.check_chinese_not_match), Toast.LENGTH_SHORT).show();
					return;
				}

				// The 2 to 15 character limit applies only to names that contain "·".
				if (et_card_name.getText().toString().contains("·"))
				{
					if (et_card_name.getText().toString().length() < 2 || et_card_name.getText().toString().length() > 15)
					{
						Toast.makeText(
								CommonPayConfirmActivity.this,
								MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
										getResources().getString(R.string.hint_real_name)), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				if (et_card_iden.getText().toString().trim().length() == 0)
				{
					Toast.makeText(
							CommonPayConfirmActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_identity)), Toast.LENGTH_SHORT).show();
					return;
				}

				// The trimmed ID must be exactly 18 characters; the untrimmed text is what gets
				// sent as cardId.
				if (et_card_iden.getText().toString().trim().length() != 18)
				{
					Toast.makeText(
							CommonPayConfirmActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_identity_right)), Toast.LENGTH_SHORT).show();
					return;
				}

			}

			int len = et_pay_pwd.getText().toString().length();
			if (len != 0 && len != 6)
			{
				Toast.makeText(CommonPayConfirmActivity.this, getResources().getString(R.string.msg_error_bank_pwd_not_match),
						Toast.LENGTH_SHORT).show();
			}
			else
			{

				payInfo.setDoAction("RenneMexCardPay");
				AddHashMap("mobileNo", payInfo.getPhoneNum());
				AddHashMap("cardInfo", payInfo.getCardNum());
				// Type 8200 takes the PIN from the reader adapter; all other types use the PIN
				// that the confirm button copied into payInfo.
				if (swiperType == 8200)
				{
					AddHashMap("cardPassword", adapter.getPin());
				}
				else
				{
					AddHashMap("cardPassword", payInfo.getCardPwd());
				}
				AddHashMap("merchantId", payInfo.getMerchantId());
				AddHashMap("productId", payInfo.getProductId());
				AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
				AddHashMap("orderId", payInfo.getOrderId());
				// parameter is looked up in DeviceTool.deviceTypeParameter by the adapter's
				// current type.
				AddHashMap("parameter", DeviceTool.deviceTypeParameter.get(adapter.getDeviceType()));

				if (payInfo.getMerchantId().equals("0004000009") && payInfo.getProductId().equals("0000000000"))
				{
					try
					{
						// The name is URL-encoded as UTF-8; every Java platform supports UTF-8, so
						// the catch is never reached in practice.
						AddHashMap("userName",
								URLEncoder.encode(et_card_name.getText().toString().replace("•", "·"), "UTF-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					AddHashMap("cardId", et_card_iden.getText().toString());

				}

				startAction(getResources().getString(R.string.msg_wait_to_pay), false);
			}

		}
		else
		{

			// The account-pay fields were added by the btn_account_pay handler; this branch adds
			// only the password.
			payInfo.setPwd(et_acc_pay_pwd.getText().toString());
			AddHashMap("password", payInfo.getPwd());
			startAction(getResources().getString(R.string.msg_wait_to_pay), false);

		}
	}

	/**
	 * Replaces the keyboard page: 0 gives digits in the order from OrderEncoder.reOrder, 1 gives
	 * letters (capital layout when isCapital is set), and any other value gives symbols. Keys are
	 * found by building resource names, so i = 0 looks up id btn_digital1; each layout must define
	 * the full numbered set.
	 */
	void switchView(int index)
	{
		container.removeAllViews();
		if (index == 0)
		{
			View keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_digitals, null);

			OrderEncoder re = new OrderEncoder();
			// reOrder must return at least ten values; digital[i] becomes both the label and the
			// tag of key i+1.
			int[] digital = re.reOrder();
			Button btn_clear = (Button) keyboardsView.findViewById(R.id.btn_clear);
			btn_clear.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 10; i++)
			{
				String btnStr = MessageFormat.format("btn_digital{0}", Integer.toString(i + 1));
				int id = getResources().getIdentifier(btnStr, "id", getPackageName());
				Button btn_digital = (Button) keyboardsView.findViewById(id);
				btn_digital.setText(Integer.toString(digital[i]));
				btn_digital.setTag(digital[i]);
				btn_digital.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}
		else if (index == 1)
		{
			View keyboardsView = null;
			if (isCapital)
			{
				keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_character_capital, null);
			}
			else
			{
				keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_character, null);
			}

			Button btn_clear = (Button) keyboardsView.findViewById(R.id.btn_clear);
			btn_clear.setOnClickListener(btn_clickListener);
			Button btn_shift = (Button) keyboardsView.findViewById(R.id.btn_shift);
			btn_shift.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 26; i++)
			{
				String btnStr = MessageFormat.format("btn_character{0}", Integer.toString(i + 1));
				int id = getResources().getIdentifier(btnStr, "id", getPackageName());
				Button btn_character = (Button) keyboardsView.findViewById(id);
				// Letter tags run from 65 to 90, the ASCII codes of A to Z; the typed character
				// comes from the button label, not the tag.
				btn_character.setTag(65 + i);
				btn_character.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}
		else
		{
			View keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_symbol, null);

			Button btn_clear = (Button) keyboardsView.findViewById(R.id.btn_clear);
			btn_clear.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 10; i++)
			{
				String btnStr = MessageFormat.format("btn_symbol{0}", Integer.toString(i + 1));
				int id = getResources().getIdentifier(btnStr, "id", getPackageName());
				Button btn_symbol = (Button) keyboardsView.findViewById(id);
				// Symbol keys are tagged 0 to 9; the typed text comes from the label.
				btn_symbol.setTag(i);
				btn_symbol.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * One countdown tick: it sleeps one second off the main thread, then posts message 262 if the
	 * countdown is still running.
	 */
	class waitThread implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (isRunningWait)
			{
				myMessageHandler.sendEmptyMessage(262);
			}

		}
	}

	/**
	 * Drives the validate-code countdown on the main thread. Each 262 message increments mCount
	 * and either shows the remaining seconds and starts the next tick, or, at 40, re-enables the
	 * button.
	 */
	Handler myMessageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 262:
				Thread.currentThread().interrupt();
				mCount++;
				if (isRunningWait)
				{
					if (mCount < 40)
					{
						// Pads to two digits: mCount 35 leaves 5, shown as "05", while mCount 12
						// gives "28".
						String s = Integer.toString(40 - mCount);
						if (s.length() == 1)
						{
							s = "0";
							s = s + Integer.toString(40 - mCount);
						}
						btn_get_validate_code.setText(getResources().getString(R.string.msg_please_waitfor) + s
								+ getResources().getString(R.string.msg_second));
						btn_get_validate_code.setBackgroundResource(R.drawable.corner_auth_code_bg_a);
						waitThread = new Thread(new waitThread());
						waitThread.start();
					}
					else
					{
						// After 40 ticks, about 40 seconds, the button can be pressed again.
						btn_get_validate_code.setEnabled(true);
						btn_get_validate_code.setBackgroundResource(R.drawable.corner_auth_code_bg);
						isRunningWait = false;
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Single click handler for the screen buttons and every popup key, dispatched by view id; key
	 * buttons that match no id fall through to the final else.
	 */
	class ButtonOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{

			// Hides any system keyboard first, because input goes through the popup keyboard.
			View view = getWindow().peekDecorView();
			if (view != null && view.getWindowToken() != null)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			if (v.getId() == R.id.iv_super_pay_contacts)
			{

				// Contact lookup: when the reply has JSON data, handleResult opens
				// TransferContactsHistory with it, and the chosen contact returns through
				// onActivityResult.
				payInfo.setDoAction("SearchContactsPerson");
				AddHashMap("mobileNo", payInfo.getPhoneNum());
				startAction(getResources().getString(R.string.msg_wait_to_load), true);
			}

			else if (v.getId() == R.id.et_pay_pwd)
			{
				showKeyboard();
			}
			else if (v.getId() == R.id.btn_reswipe)
			{
				clear();
				connectSwiper(swiperType);
			}
			else if (v.getId() == R.id.btn_repay)
			{
				// The jack receiver is unregistered before the reader stops, so stopping cannot
				// trigger an unplug handler while the screen closes.
				unregisterHeadsetPlugReceiver();
				adapter.stopCSwiper();
				finish();
			}
			else if (v.getId() == R.id.btn_get_validate_code)
			{
				// The code request tags appType by pay tool; "03" uses the same type as "02", and
				// an unknown tool adds no appType.
				payInfo.setDoAction("GetMobileMac");
				AddHashMap("mobileNo", payInfo.getPhoneNum());

				if ("01".equals(payInfo.getPayTool()))
				{
					payInfo.setSysType("RenneMexCardPay");
					AddHashMap("appType", "RenneMexCardPay");
				}
				else if ("02".equals(payInfo.getPayTool()))
				{
					payInfo.setSysType("RenneMexAcctPay");
					AddHashMap("appType", "RenneMexAcctPay");
				}
				else if ("03".equals(payInfo.getPayTool()))
				{
					payInfo.setSysType("RenneMexAcctPay");
					AddHashMap("appType", "RenneMexAcctPay");
				}
				else if ("04".equals(payInfo.getPayTool()))
				{
					payInfo.setSysType("PrepaidPay");
					AddHashMap("appType", "PrepaidPay");
				}
				AddHashMap("orderId", payInfo.getOrderId());
				startAction(getResources().getString(R.string.msg_wait_to_get_code), false);
			}
			else if (v.getId() == R.id.btn_account_pay)
			{

				// These checks run only while the account panel is visible: password, then code,
				// then a successful code request, each stopping with its own toast.
				if (ll_account_pay.isShown())
				{
					int len = et_acc_pay_pwd.getText().toString().length();
					if (len == 0)
					{
						Toast.makeText(CommonPayConfirmActivity.this,
								getResources().getString(R.string.msg_error_password_is_null), Toast.LENGTH_SHORT).show();
						return;
					}
					else if (et_validate_code.getText().toString().length() == 0)
					{
						Toast.makeText(
								CommonPayConfirmActivity.this,
								MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
										getResources().getString(R.string.hint_validate_code)), Toast.LENGTH_SHORT).show();
						return;
					}
					else if (!haveGetValidate)
					{
						Toast.makeText(CommonPayConfirmActivity.this,
								getResources().getString(R.string.hint_get_validate_code_first), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				if ("02".equals(payInfo.getPayTool()))
				{
					payInfo.setDoAction("RenneMexAcctPay");
					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("mobileMac", et_validate_code.getText().toString());
					AddHashMap("acctType", "00");
					AddHashMap("merchantId", payInfo.getMerchantId());
					AddHashMap("productId", payInfo.getProductId());
					AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
					AddHashMap("orderId", payInfo.getOrderId());

				}
				else if ("03".equals(payInfo.getPayTool()))
				{
					payInfo.setDoAction("RenneMexAcctPay");
					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("mobileMac", et_validate_code.getText().toString());
					AddHashMap("acctType", "01");
					AddHashMap("merchantId", payInfo.getMerchantId());
					AddHashMap("productId", payInfo.getProductId());
					AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
					AddHashMap("orderId", payInfo.getOrderId());
				}
				else if ("04".equals(payInfo.getPayTool()))
				{
					payInfo.setDoAction("PrepaidPay");
					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("mobileMac", et_validate_code.getText().toString());
					AddHashMap("cardIdx", payInfo.getCardIdx());
					// cardTag is the last four characters of the card id, so the id needs at least
					// four characters.
					AddHashMap(
							"cardTag",
							payInfo.getCardId().substring(payInfo.getCardId().length() - 4, payInfo.getCardId().length()));
					AddHashMap("merchantId", payInfo.getMerchantId());
					AddHashMap("productId", payInfo.getProductId());
					AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
					AddHashMap("orderId", payInfo.getOrderId());
				}
				// The fields added above remain in place, and sentRequest's last branch adds the
				// password and starts the action.
				sentRequest();
			}
			else if (v.getId() == R.id.btn_number)
			{
				// Switching to digits resets the other two tab buttons; the page is rebuilt only
				// when it actually changes.
				btn_character.setBackgroundResource(R.drawable.key_btn_normal);
				btn_character.setTextColor(Color.BLACK);
				btn_symbol.setBackgroundResource(R.drawable.key_btn_normal);
				btn_symbol.setTextColor(Color.BLACK);
				if (keyboardIndex != 0)
				{
					keyboardIndex = 0;
					switchView(keyboardIndex);
					v.setBackgroundResource(R.drawable.keyboard_number);
					((Button) v).setTextColor(Color.WHITE);
				}
			}
			else if (v.getId() == R.id.btn_keyboard_ok)
			{
				isShowing = false;
				clearViews();
				scrollTo(0);
			}
			else if (v.getId() == R.id.btn_character)
			{
				// Letter and symbol pages are ignored for card pay ("01"), so a bank PIN can only
				// contain digits.
				if (!"01".equals(payInfo.getPayTool()))
				{
					btn_number.setBackgroundResource(R.drawable.key_btn_normal);
					btn_symbol.setBackgroundResource(R.drawable.key_btn_normal);
					btn_number.setTextColor(Color.BLACK);
					btn_symbol.setTextColor(Color.BLACK);
					if (keyboardIndex != 1)
					{
						keyboardIndex = 1;
						switchView(keyboardIndex);
						v.setBackgroundResource(R.drawable.keyboard_character);
						((Button) v).setTextColor(Color.WHITE);
					}
				}
			}
			else if (v.getId() == R.id.btn_symbol)
			{
				if (!"01".equals(payInfo.getPayTool()))
				{
					btn_number.setBackgroundResource(R.drawable.key_btn_normal);
					btn_character.setBackgroundResource(R.drawable.key_btn_normal);
					btn_number.setTextColor(Color.BLACK);
					btn_character.setTextColor(Color.BLACK);
					if (keyboardIndex != 2)
					{
						keyboardIndex = 2;
						switchView(keyboardIndex);
						v.setBackgroundResource(R.drawable.keyboard_symbol);
						((Button) v).setTextColor(Color.WHITE);
					}
				}
			}
			else if (v.getId() == R.id.btn_clear)
			{
				// 清空输入框
				if (deviceType == 8193 || deviceType == 8197 || deviceType == 8198
						|| deviceType == 8199 || deviceType == 8201 || deviceType == 8208)
				{
					// With one of the listed reader types detected, only the field for the current
					// pay tool is cleared; with any other type, including 0, both fields are
					// cleared.
					if (payInfo.getPayTool().equals("01"))
						et_pay_pwd.setText("");
					else
						et_acc_pay_pwd.setText("");
				}
				else
				{
					et_pay_pwd.setText("");
					et_acc_pay_pwd.setText("");
				}

			}
			else if (v.getId() == R.id.btn_shift)
			{
				// Shift flips isCapital and rebuilds the letter page, so the capital or lower-case
				// layout is inflated.
				if (isCapital)
				{
					isCapital = false;
				}
				else
				{
					isCapital = true;
				}
				switchView(1);
			}
			else if (v.getId() == R.id.btn_confirm)
			{
				LogUtil.printInfo("press btn_confirm");
				// The typed PIN is saved and the card id is set to the order id before either
				// request.
				payInfo.setCardPwd(et_pay_pwd.getText().toString());
				payInfo.setCardId(payInfo.getOrderId());
				if (payInfo.getDoAction().equals("BankCardBalance"))
				{
					int len = et_pay_pwd.getText().toString().length();
					if (len != 0 && len != 6)
					{
						Toast.makeText(CommonPayConfirmActivity.this,
								getResources().getString(R.string.msg_error_bank_pwd_not_match), Toast.LENGTH_SHORT).show();
					}
					else
					{
						LogUtil.printInfo("BankCardBalance");

						payInfo.setDoAction("BankCardBalance");
						AddHashMap("mobileNo", payInfo.getPhoneNum());
						AddHashMap("cardInfo", payInfo.getCardNum());
						AddHashMap("cardPassword", payInfo.getCardPwd());
						AddHashMap("orderId", payInfo.getOrderId());
						AddHashMap("parameter", DeviceTool.deviceTypeParameter.get(adapter.getDeviceType()));
						startAction(getResources().getString(R.string.msg_wait_to_query_balance), false);
					}
				}
				else
				{
					if (payInfo.getPayTool().equals("01"))
						payInfo.setDoAction("RenneMexCardPay");
					sentRequest();
				}
			}

			else
			// 处理数字键和字符
			{
				// With the listed reader types, keys go to et_pay_pwd, capped at six characters
				// for card pay but without a cap for tools 02 to 04. With other types, including 0
				// before any detection, only tools 02 to 04 take keys, into et_acc_pay_pwd.
				if (deviceType == 8193 || deviceType == 8197 || deviceType == 8198
						|| deviceType == 8199 || deviceType == 8201 || deviceType == 8208)
				{
					String str = et_pay_pwd.getText().toString();
					if (et_pay_pwd.getText().toString().length() < 6)
					{
						et_pay_pwd.setText("");
						if (keyboardIndex != 0 && keyboardIndex != 2)
						{
							if (isCapital)
							{
								str += ((Button) v).getText().toString().toUpperCase();
							}
							else
								str += ((Button) v).getText().toString();
						}
						else
						{
							// Digit and symbol labels may contain spaces, which are removed before
							// the text is appended.
							str += ((TextView) v).getText().toString().replaceAll(" ", "");
						}
						et_pay_pwd.setText(str);
						et_pay_pwd.setSelection(str.length());
					}
					else
					{
						if ("02".equals(payInfo.getPayTool()) || "03".equals(payInfo.getPayTool())
								|| "04".equals(payInfo.getPayTool()))
						{
							if (keyboardIndex != 0 && keyboardIndex != 2)
							{
								if (isCapital)
								{
									str += ((Button) v).getText().toString().toUpperCase();
								}
								else
									str += ((Button) v).getText().toString();
							}
							else
							{
								str += ((TextView) v).getText().toString().replaceAll(" ", "");
							}
							et_pay_pwd.setText("");
							et_pay_pwd.setText(str);
							et_pay_pwd.setSelection(str.length());

						}
					}
				}
				else
				{
					if ("02".equals(payInfo.getPayTool()) || "03".equals(payInfo.getPayTool()) || "04".equals(payInfo.getPayTool()))
					{
						String str = et_acc_pay_pwd.getText().toString();
						if (keyboardIndex != 0 && keyboardIndex != 2)
						{
							if (isCapital)
							{
								str += ((Button) v).getText().toString().toUpperCase();
							}
							else
								str += ((Button) v).getText().toString();
						}
						else
						{
							str += ((TextView) v).getText().toString().replaceAll(" ", "");
						}
						et_acc_pay_pwd.setText(str);
						et_acc_pay_pwd.setSelection(str.length());

					}
				}
			}
		}

	}

	/**
	 * Starts the card read for the detected deviceType on a new thread. The transaction log number
	 * from CryptoUtils is hex-decoded into the random bytes and stored in payInfo. Types outside
	 * 8193, 8197, 8198, 8199, 8201 and 8208 call startCSwiperEx, whose returned string is the
	 * result; the listed types start a read that reports through the listener's onDecodeCompleted.
	 */
	private void swiperCard()
	{

		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				if (deviceType != 8193 && deviceType != 8197 && deviceType != 8198
						&& deviceType != 8199 && deviceType != 8201 && deviceType != 8208)
				{
					// Util.HexToBin turns the log number's hex text into bytes, two characters per
					// byte; the bytes are logged one by one.
					byte[] random = Util.HexToBin(CryptoUtils.getInstance().getTransLogNo());
					for (int i = 0; i < random.length; i++)
					{
						LogUtil.printInfo(Integer.toHexString(random[i]));
					}
					CryptoUtils.getInstance().setTransLogUpdate(false);
					LogUtil.printError(CryptoUtils.getInstance().getTransLogNo());
					payInfo.setTransLogNo(CryptoUtils.getInstance().getTransLogNo());
					updateUI.sendMessage(updateUI.obtainMessage(11,
							getResources().getString(R.string.hint_msg_please_swiper)));
					String result;
					if (payInfo.getDoAction().equals("BankCardBalance"))
					{
						// A balance query passes the amount "000"; a payment passes the amount
						// encoded for the reader.
						result = adapter.startCSwiperEx(random, payInfo.getOrderId().getBytes(), "000");
					}
					else
					{
						LogUtil.printInfo("money:=" + MoneyEncoder.encodeForSwiper(payInfo.getRealAmt()));
						result = adapter.startCSwiperEx(random, payInfo.getOrderId().getBytes(),
								MoneyEncoder.encodeForSwiper(payInfo.getRealAmt()));
					}
					// A blank result is handled like a timeout, message 113.
					if (StringUtil.isBlank(result))
					{
						updateUI.sendMessage(updateUI.obtainMessage(113, "操作超时"));
					}
					else
					{
						LogUtil.printInfo("刷卡成功");
						// The card number is the result prefixed with "FD" for type 8196 and with
						// "FE" otherwise; message 115 then sends it.
						if (deviceType == 8196)
						{
							payInfo.setCardNum("FD" + result);
						}
						else
						{
							payInfo.setCardNum("FE" + result);
						}

						updateUI.sendMessage(updateUI.obtainMessage(115, "成功"));
					}
				}
				else
				{
					int ctrlmode = 3;
					byte[] random = Util.HexToBin(CryptoUtils.getInstance().getTransLogNo());
					for (int i = 0; i < random.length; i++)
					{
						LogUtil.printInfo("random=" + Integer.toHexString(random[i]));
					}
					CryptoUtils.getInstance().setTransLogUpdate(false);
					LogUtil.printError(CryptoUtils.getInstance().getTransLogNo());
					payInfo.setTransLogNo(CryptoUtils.getInstance().getTransLogNo());
					if (deviceType == 8197)
					{
						// Type 8197 stops any running read before starting a new one; the order id
						// and the random bytes are passed as hex strings.
						adapter.stopCSwiper();
						adapter.startCSwiper(byteArray2HexString(payInfo.getOrderId().getBytes()), byteArray2HexString(random));
					}
					else if (deviceType == 8198)
					{
						adapter.startCSwiper(CryptoUtils.getInstance().getTransLogNo(), payInfo.getOrderId());
						// Balance queries use INQUIRY with an empty amount (type 8199 passes "0"
						// instead); payments use GOODS with the ICC-encoded amount.
						if ("BankCardBalance".equals(payInfo.getDoAction()))
						{
							adapter.setAmount("", "cashbackAmount", "156", QPOSService.TransactionType.INQUIRY);
						}
						else
						{
							adapter.setAmount(MoneyEncoder.encodeToIcc(payInfo.getTransactAmount()), "cashbackAmount", "156",
									QPOSService.TransactionType.GOODS);
						}

					}
					else if (deviceType == 8199)
					{
						adapter.startCSwiper(payInfo.getOrderId(), byteArray2HexString(random));
						if ("BankCardBalance".equals(payInfo.getDoAction()))
						{
							adapter.setAmount("0", "cashbackAmount", "156", QPOSService.TransactionType.INQUIRY);
						}
						else
						{
							adapter.setAmount(MoneyEncoder.encodeToIcc(payInfo.getTransactAmount()), "cashbackAmount", "156",
									QPOSService.TransactionType.GOODS);
						}
					}
					else if (deviceType == 8208)
					{
						adapter.stopCSwiper();
						adapter.startCSwiper(byteArray2HexString(payInfo.getOrderId().getBytes()), byteArray2HexString(random),
								payInfo);
					}
					else if (deviceType != 8193 && deviceType != 8201)
					{
						adapter.startCSwiper(ctrlmode, random, payInfo.getOrderId().getBytes(), 40);
					}
					else
					{
						// Types 8193 and 8201 get a TransactionInfo with the local date and time:
						// the date is yyyyMMdd without the first two year digits, leaving six
						// digits, and the time is HHmmss.
						SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd HHmmss");
						String[] date = myFmt.format(new Date()).split(" ");
						TransactionInfo info = new TransactionInfo();
						TransactionDateTime dateTime = new TransactionDateTime();
						String dateTimeStr = date[0].substring(2);
						LogUtil.printInfo(getClass().getSimpleName(), "dateTimeStr:" + dateTimeStr);
						dateTime.setDateTime(dateTimeStr);
						TransationTime time = new TransationTime();
						String timeStr = date[1];
						LogUtil.printInfo(getClass().getSimpleName(), "timeStr:" + timeStr);
						time.setTime(timeStr);

						TransationCurrencyCode currencyCode = new TransationCurrencyCode();
						currencyCode.setCode("0156");
						TransationType type = new TransationType();
						type.setType("00");
						info.setDateTime(dateTime);
						info.setCurrencyCode(currencyCode);
						info.setTime(time);
						info.setType(type);

						int flag0 = Util.binaryStr2Byte("11100111");
						String money = "";
						if ("BankCardBalance".equals(payInfo.getDoAction()))
						{
							money = MoneyEncoder.encodeToIcc(payInfo.getTransactAmount());
						}
						else
						{
							money = MoneyEncoder.encodeToIcc(payInfo.getTransactAmount());
						}
						adapter.startCSwiper(flag0, random, money, payInfo.getOrderId().getBytes(), 40, info);
					}

				}
			}

		}).start();

	}

	/**
	 * Stops the reader and only logs failures, since it runs from the unplug callback, which goes
	 * on to showUnplugged.
	 */
	private void disconnectSwiper()
	{
		LogUtil.printInfo("disconnectSwiper");
		try
		{

			if (adapter != null)
			{
				adapter.stopCSwiper();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the shared adapter with one for the given type, records the type in swiperType and
	 * connects. The previous adapter is released first. Unknown types get the 8198 adapter class
	 * here, unlike initDevice, which falls back to the 8197 class.
	 */
	public void connectSwiper(int deviceType)
	{
		swiperType = deviceType;

		if (adapter != null)
		{
			adapter.releaseCSwiper();
		}

		switch (deviceType)
		{
		case 8193:
		case 8201:
			adapter = new CItronSwiper(this, CommandType.F2FTYPE, listener);
			break;
		case 8196:
			adapter = new CItronSwiper(this, CommandType.FSKTYPE, listener);
			break;
		case 8197:
			adapter = new CBbposSwiper(this, listener);
			break;
		case 8198:
			adapter = new CGardazoSwiper(this, listener, new Handler(Looper.myLooper()));
			break;
		case 8199:
			adapter = new CNewlandSwiper(this, listener);
			break;
		// A Bluetooth reader reconnects to the device last chosen from the scan list.
		case 8200:
			initDevice(8200);
			if (mbluetoothDevice != null)
			{
				connectBlueTooth(mbluetoothDevice.getAddress());
			}
			return;
		case 8208:
			adapter = new CXiangyuanSwiper(CommonPayConfirmActivity.this, listener, new Handler(Looper.myLooper()));
			break;
		default:
			adapter = new CGardazoSwiper(this, listener, new Handler(Looper.myLooper()));
			break;
		}
		if (adapter != null)
		{
			adapter.connectCSwiper();
		}
	}

	/**
	 * Receives reader callbacks and mostly forwards them to updateUI as message codes instead of
	 * changing views itself; the unplug and cancel callbacks act directly.
	 */
	class CSwiperStateListener implements com.vallanor.impay.cswiper.CSwiperStateListener
	{

		@Override
		public void onCardSwipeDetected()
		{

		}

		@Override
		public void onDecodeError()
		{
			LogUtil.printInfo("onDecodeError++++++++++++++");
			// A decode error shows the failure view through message 117 and stops the reader, so
			// the user must reswipe.
			updateUI.sendMessage(updateUI.obtainMessage(117, "解码错误"));
			adapter.stopCSwiper();

		}

		@Override
		public void onInterrupted()
		{
		}

		@Override
		public void onNoDeviceDetected()
		{
		}

		@Override
		public void onTimeout()
		{
			LogUtil.printInfo("onTimeout");
			updateUI.sendMessage(updateUI.obtainMessage(113, "操作超时"));
		}

		@Override
		public void onDecodingStart()
		{
			LogUtil.printInfo("onDecodingStart");
		}

		@Override
		public void onWaitingForCardSwipe()
		{
			LogUtil.printInfo("onWaitingForCardSwipe");
			updateUI.sendMessage(updateUI.obtainMessage(404, ""));
		}

		@Override
		public void onWaitingForDevice()
		{
			LogUtil.printInfo("onWaitingForDevice");

		}

		/**
		 * 刷卡器插入
		 */
		@Override
		public void onDevicePlugged()
		{
			LogUtil.printInfo("onDevicePlugged");
		}

		/**
		 * 刷卡器拔出
		 */
		@Override
		public void onDeviceUnplugged()
		{
			LogUtil.printError("设备拔出");
			LogUtil.printInfo("onDeviceUnplugged");
			// Unplugging clears the chip flag in the adapter as well, so the next read is not
			// treated as a chip read.
			detectedIcc = false;
			if (adapter != null)
			{
				adapter.setNeedWriteBackIC(detectedIcc);
			}

			disconnectSwiper();
			showUnplugged();
		}

		/**
		 * Packs the read into payInfo's card number and posts 121. For deviceType 0, 8193, 8201,
		 * 8200, 8198, 8199 and 8208 it builds a binary packet: two bytes holding the total length
		 * minus 2, the three track lengths, the lengths of random, KSN and PAN, then the encrypted
		 * tracks, random, KSN, PAN text, four expiry bytes and MAC; the chip variant appends a
		 * two-byte IC length and the IC data.
		 */
		@Override
		public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length, int track3Length,
				String randomNumber, String maskedPAN, String expiryDate, String cardHolderName, String cardMAC, String icData,
				boolean isIc)
		{
			LogUtil.printError("刷卡成功");
			LogUtil.printInfo("printInfo");
			LogUtil.printInfo("adapter ksn=" + ksn);
			LogUtil.printInfo("adapter track1Length=" + Integer.toString(track1Length));
			LogUtil.printInfo("adapter track2Length=" + Integer.toString(track2Length));
			LogUtil.printInfo("track3Length=" + Integer.toString(track3Length));
			LogUtil.printInfo("randomNumber=" + randomNumber);
			LogUtil.printInfo("Card_terserilNo=" + ksn);

			// IC data that is missing or blank means a magnetic read, even if a chip was detected
			// earlier.
			if (org.apache.commons.lang.StringUtils.isBlank(icData))
			{
				detectedIcc = false;
				adapter.setNeedWriteBackIC(detectedIcc);
			}

			cardIdStr = maskedPAN;
			if (deviceType == 0 || deviceType == 8193 || deviceType == 8201 || deviceType == 8200
					|| deviceType == 8198 || deviceType == 8199 || deviceType == 8208)
			{
				if (detectedIcc)
				{
					LogUtil.printError("icc");

					String iccdata = icData;

					// Hex fields count half their string length in bytes. Example: tracks of 48
					// hex characters (24 bytes), random 16 (8), KSN 20 (10), a 16-character PAN,
					// MAC 8 (4) and IC data 300 (150) give 24+8+8+10+16+4+2+4+150 = 226 bytes.
					int len = encTracks.length() / 2 + 8 + randomNumber.length() / 2 + ksn.length() / 2 + maskedPAN.length() + 4 + 2
							+ cardMAC.length() / 2 + iccdata.length() / 2;

					byte[] data = new byte[len];
					// Bytes 0 and 1 hold len-2 in big-endian order, so 226 gives 224, written as
					// 0x00 0xE0.
					data[0] = (byte) ((len - 2) / 256);
					data[1] = (byte) ((len - 2) & 0xFF);
					data[2] = (byte) track1Length;
					data[3] = (byte) track2Length;
					data[4] = (byte) track3Length;
					data[5] = (byte) (randomNumber.length() / 2);
					data[6] = (byte) (ksn.length() / 2);
					data[7] = (byte) maskedPAN.length();

					System.arraycopy(CryptoUtils.getInstance().bytesToHex(encTracks.getBytes()), 0, data, 8, encTracks.length() / 2);
					System.arraycopy(CryptoUtils.getInstance().bytesToHex(randomNumber.getBytes()), 0, data, encTracks.length() / 2 + 8,
							randomNumber.length() / 2);
					System.arraycopy(CryptoUtils.getInstance().bytesToHex(ksn.getBytes()), 0, data,
							encTracks.length() / 2 + 8 + randomNumber.length() / 2, ksn.length() / 2);
					System.arraycopy(maskedPAN.getBytes(), 0, data, encTracks.length() / 2 + 8 + randomNumber.length() / 2 + ksn.length()
							/ 2, maskedPAN.length());
					// Exactly four bytes of expiryDate are copied, so it must have at least four
					// characters.
					System.arraycopy(expiryDate.getBytes(), 0, data, encTracks.length() / 2 + 8 + randomNumber.length() / 2 + ksn.length()
							/ 2 + maskedPAN.length(), 4);
					System.arraycopy(CryptoUtils.getInstance().bytesToHex(cardMAC.getBytes()), 0, data, encTracks.length() / 2 + 8
							+ randomNumber.length() / 2 + ksn.length() / 2 + maskedPAN.length() + 4, cardMAC.length() / 2);
					// IC data length in two big-endian bytes: 150 bytes gives 0x00 0x96.
					data[encTracks.length() / 2 + 8 + randomNumber.length() / 2 + ksn.length() / 2 + maskedPAN.length() + 4
							+ cardMAC.length() / 2] = (byte) ((iccdata.length() / 2) / 256);
					data[encTracks.length() / 2 + 8 + randomNumber.length() / 2 + ksn.length() / 2 + maskedPAN.length() + 4
							+ cardMAC.length() / 2 + 1] = (byte) ((iccdata.length() / 2) & 0xFF);

					System.arraycopy(CryptoUtils.getInstance().bytesToHex(iccdata.getBytes()), 0, data, encTracks.length() / 2 + 8
							+ randomNumber.length() / 2 + ksn.length() / 2 + maskedPAN.length() + 4 + 2 + cardMAC.length() / 2,
							iccdata.length() / 2);

					cardIdStr = maskedPAN;

					// The chip packet is sent as uppercase hex after "IC00".
					payInfo.setCardNum("IC00" + byteArray2Hex(data));
				}
				else
				{
					LogUtil.printError("track");
					// Same layout without the IC part: with the sizes from the example above,
					// 24+8+8+10+16+4+4 = 74 bytes, and the header holds 72, that is 0x00 0x48.
					int len = encTracks.length() / 2 + 8 + randomNumber.length() / 2 + ksn.length() / 2 + maskedPAN.length() + 4
							+ cardMAC.length() / 2;

					byte[] data = new byte[len];
					data[0] = (byte) ((len - 2) / 256);
					data[1] = (byte) ((len - 2) & 0xFF);
					data[2] = (byte) track1Length;
					data[3] = (byte) track2Length;
					data[4] = (byte) track3Length;
					data[5] = (byte) (randomNumber.length() / 2);
					data[6] = (byte) (ksn.length() / 2);
					data[7] = (byte) maskedPAN.length();

					System.arraycopy(CryptoUtils.getInstance().bytesToHex(encTracks.getBytes()), 0, data, 8, encTracks.length() / 2);
					System.arraycopy(CryptoUtils.getInstance().bytesToHex(randomNumber.getBytes()), 0, data, encTracks.length() / 2 + 8,
							randomNumber.length() / 2);
					System.arraycopy(CryptoUtils.getInstance().bytesToHex(ksn.getBytes()), 0, data,
							encTracks.length() / 2 + 8 + randomNumber.length() / 2, ksn.length() / 2);
					System.arraycopy(maskedPAN.getBytes(), 0, data, encTracks.length() / 2 + 8 + randomNumber.length() / 2 + ksn.length()
							/ 2, maskedPAN.length());
					System.arraycopy(expiryDate.getBytes(), 0, data, encTracks.length() / 2 + 8 + randomNumber.length() / 2 + ksn.length()
							/ 2 + maskedPAN.length(), 4);
					System.arraycopy(CryptoUtils.getInstance().bytesToHex(cardMAC.getBytes()), 0, data, encTracks.length() / 2 + 8
							+ randomNumber.length() / 2 + ksn.length() / 2 + maskedPAN.length() + 4, cardMAC.length() / 2);

					cardIdStr = maskedPAN;

					// The magnetic packet is sent as "FF00" followed by the hex from
					// Util.BinToHex.
					payInfo.setCardNum("FF00" + Util.BinToHex(data, 0, data.length));
				}
			}
			else
			{
				// Other types send "FF" plus formatID and build no packet.
				payInfo.setCardNum("FF" + formatID);
			}
			// Message 121 leads to the holder lookup, PIN entry or an immediate request in
			// updateUI.
			updateUI.sendMessage(updateUI.obtainMessage(121, null));
		}

		@Override
		public void onError(int errorCode, String msg)
		{

		}

		@Override
		public void onDetected()
		{
			// Detection succeeded; message 114 saves the type and starts swiperCard.
			updateUI.sendMessage(updateUI.obtainMessage(114, null));
		}

		@Override
		public void onDetectError()
		{
			updateUI.sendMessage(updateUI.obtainMessage(118, null));
		}

		@Override
		public void onGetKsnCompleted(String ksn)
		{

		}

		@Override
		public void onDetectStart()
		{
			updateUI.sendMessage(updateUI.obtainMessage(120, null));
		}

		/**
		 * Marks a chip card in both the activity and the adapter before the read completes, so
		 * onDecodeCompleted builds the IC packet.
		 */
		@Override
		public void onDetectIcc()
		{
			detectedIcc = true;
			adapter.setNeedWriteBackIC(true);
			updateUI.sendMessage(updateUI.obtainMessage(125, null));

		}

		@Override
		public void onDetectNoBlueTooth()
		{
			updateUI.sendMessage(updateUI.obtainMessage(122, null));
		}

		@Override
		public void onBluetoothBonded()
		{
			updateUI.sendMessage(updateUI.obtainMessage(123, null));
		}

		@Override
		public void onBluetoothBonding()
		{
			updateUI.sendMessage(updateUI.obtainMessage(124, null));
		}

		/**
		 * Hands the reader's reply to sendICDataToService together with the copies that
		 * handleResult or onError saved.
		 */
		@Override
		public void onICResponse(int result, byte[] resCode, byte[] iccData)
		{
			Log.i(TAG, "onICResponse  result:" + result);
			sendICDataToService(saved_mEXMLData, result, resCode, iccData, saved_payInfo);
		}

		/**
		 * A cancel on the reader closes the screen without setting a result.
		 */
		@Override
		public void onTradeCancel()
		{
			Toast.makeText(getApplicationContext(), "交易取消", Toast.LENGTH_SHORT).show();
			CommonPayConfirmActivity.this.finish();
		}

	}

	/**
	 * Main-thread dispatcher for reader events, keyed by the codes the listener and swiperCard
	 * post: 121 read done, 114 detected, 115 direct read succeeded, 118 detect mismatch, 113
	 * timeout, 120 detecting, 117 decode error, 122 to 124 Bluetooth state, 404 waiting for swipe,
	 * 125 chip detected.
	 */
	public Handler updateUI = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 121)
			{
				// For the real-name merchant and product pair, the holder is looked up first with
				// a fixed cardPassword value; handleResult then fills the name and ID and opens
				// the PIN panel.
				if (!payInfo.getDoAction().equals("BankCardBalance") && payInfo.getMerchantId().equals("0004000009")
						&& payInfo.getProductId().equals("0000000000"))
				{
					payInfo.setDoAction("QueryHoldCardPerson");
					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("cardInfo", payInfo.getCardNum());
					AddHashMap("cardPassword", "FFFFFFFFFFFFFFFF");
					AddHashMap("merchantId", payInfo.getMerchantId());
					AddHashMap("productId", payInfo.getProductId());
					AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
					AddHashMap("orderId", payInfo.getOrderId());
					startAction(getResources().getString(R.string.msg_wait_to_load), true);
				}
				else
				{
					// Type 8200 readers collect the PIN themselves, so the request goes out at
					// once using adapter.getPin(); other types open the PIN panel.
					if (swiperType == 8200)
					{
						payInfo.setCardPwd(et_pay_pwd.getText().toString());
						payInfo.setCardId(payInfo.getOrderId());
						if (payInfo.getDoAction().equals("BankCardBalance"))
						{
							LogUtil.printInfo("BankCardBalance");

							payInfo.setDoAction("BankCardBalance");
							AddHashMap("mobileNo", payInfo.getPhoneNum());
							AddHashMap("cardInfo", payInfo.getCardNum());
							AddHashMap("cardPassword", adapter.getPin());
							AddHashMap("orderId", payInfo.getOrderId());
							startAction(getResources().getString(R.string.msg_wait_to_query_balance), false);
						}
						else
						{
							if (payInfo.getPayTool().equals("01"))
								payInfo.setDoAction("RenneMexCardPay");
							sentRequest();
						}
					}
					else
						showBankcardPassword();
				}

			}
			else if (msg.what == 114)
			{
				LogUtil.printInfo("MSG_SWIPER_CONNECTED ok");
				try
				{
					deviceType = adapter.getDeviceType();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				LogUtil.printInfo("MSG_SWIPER_CONNECTED ok:" + deviceType);

				// 保存检测到的刷卡器类型
				mSettings.edit().putInt("swiper_name", deviceType).commit();
				swiperCard();

			}
			else if (msg.what == 115)
			{
				LogUtil.printInfo("Constants.MSG_SWIPER_FSK_SUCCESS");
				clear();
				// The direct read path has no typed PIN, so the fixed value "000000" is stored as
				// the card password.
				payInfo.setCardPwd("000000");
				payInfo.setCardId(payInfo.getOrderId());
				if (payInfo.getDoAction().equals("BankCardBalance"))
				{
					payInfo.setDoAction("BankCardBalance");
					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("cardInfo", payInfo.getCardNum());
					AddHashMap("cardPassword", payInfo.getCardPwd());
					AddHashMap("orderId", payInfo.getOrderId());
					startAction(getResources().getString(R.string.msg_wait_to_query_balance), false);
				}
				else if ((payInfo.getMerchantId().equals("0002000002")
						|| payInfo.getMerchantId().equals("0004000001") || payInfo.getMerchantId().equals(
						"0002000002"))
						&& "RenneMexCardPay".equals(payInfo.getDoAction()))
				{
					// For the listed merchants, type 8196 posts the payment directly; other types
					// go to the signature screen.
					if (deviceType == 8196)
					{
						payInfo.setDoAction("RenneMexCardPay");
						AddHashMap("mobileNo", payInfo.getPhoneNum());
						AddHashMap("cardInfo", payInfo.getCardNum());
						AddHashMap("cardPassword", payInfo.getCardPwd());
						AddHashMap("merchantId", payInfo.getMerchantId());
						AddHashMap("productId", payInfo.getProductId());
						AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
						AddHashMap("orderId", payInfo.getOrderId());
						startAction(getResources().getString(R.string.msg_wait_to_pay), false);
					}
					else
					{
						// 跳转签名页面
						Intent it = new Intent(CommonPayConfirmActivity.this, HandSignActivity.class);
						it.putExtra("payInfo", payInfo);
						startActivityForResult(it, 0);
					}
				}
				else if ("RenneMexCardPay".equals(payInfo.getDoAction()))
				{
					payInfo.setDoAction("RenneMexCardPay");
					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("cardInfo", payInfo.getCardNum());
					if (swiperType == 8200)
					{
						AddHashMap("cardPassword", adapter.getPin());
					}
					else
					{
						AddHashMap("cardPassword", payInfo.getCardPwd());
					}
					AddHashMap("merchantId", payInfo.getMerchantId());
					AddHashMap("productId", payInfo.getProductId());
					AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
					AddHashMap("orderId", payInfo.getOrderId());
					startAction(getResources().getString(R.string.msg_wait_to_pay), false);
				}

			}
			else if (msg.what == 118)
			{
				LogUtil.printInfo("device not match error");

				// Bluetooth has no fallback types, so a mismatch shows the error at once.
				if (useBlueTooth)
				{
					showDetectError();
				}
				else
				{
					// With auto-detect and, say, three entries in swiperTypeOrders, successive
					// mismatches try entries 0, 1 and 2, and the fourth shows the error; without
					// auto-detect tryCount already equals the limit.
					if (tryCount < DEVICE_TYPE_TRY_COUNT)
					{
						if (autoDetect)
						{
							connectSwiper(swiperTypeOrders[tryCount]);
							tryCount++;
						}
						else
						{
							connectSwiper(swiperType);
						}
					}
					else
					{
						showDetectError();
					}
				}

			}
			else if (msg.what == 113)
			{
				showTimeout();
			}
			else if (msg.what == 120)
			{
				showDetecting();
			}
			else if (msg.what == 117)
			{
				showDetectErrorFail();
			}
			else if (msg.what == 122)
			{
				// 未检测到蓝牙时不做处理
			}
			else if (msg.what == 123)
			{
				Toast.makeText(getApplicationContext(), "完成蓝牙绑定，开始连接", Toast.LENGTH_LONG).show();
			}
			else if (msg.what == 124)
			{
				Toast.makeText(getApplicationContext(), "正在绑定蓝牙设备，请稍后", Toast.LENGTH_LONG).show();
			}
			else if (msg.what == 404)
			{
				// 等待刷卡
				if (useBlueTooth)
				{
					// 蓝牙刷卡器在刷卡之前先发送随机数
					swiperCardPin();
					showWaitingForSwipe();
				}
				else
				{
					showWaitingForSwipe();
				}
			}
			else if (msg.what == 125)
			{
				showDetectedIcc();
			}
		}

	};

	boolean is = true;
	String terminalTime = "";

	/**
	 * Dialog asking the user to switch the Bluetooth reader on; the handler for message 122 does
	 * not call it.
	 */
	public void showDetectNoBlueToothDialog()
	{
		LogUtil.printError("MSG_SWIPER_DETECT_NO_BLUEBOOTH");
		new AlertDialog.Builder(this).setTitle(R.string.hint_info).setIcon(R.drawable.icon)
				.setMessage("请检查蓝牙刷卡器是否已经打开!")
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Cancels discovery and drops the static adapter reference; doScanBTPos and initBlueTooth
	 * fetch it again when needed.
	 */
	private void stopScanBTPos()
	{
		if (mBtAdapter != null)
		{
			mBtAdapter.cancelDiscovery();
			mBtAdapter = null;
		}
	}

	/**
	 * Starts a Bluetooth read session with the terminal time, the transaction log number and the
	 * order id, both trimmed, using control mode 0 and 0x1E as the last argument. Like swiperCard,
	 * it stores the log number in payInfo first.
	 */
	private void swiperCardPin()
	{
		LogUtil.printInfo(TAG, "**********swiperCardPin*******");
		int ctrlmode = 0;
		byte[] random = Util.HexToBin(CryptoUtils.getInstance().getTransLogNo());
		// terminalTime is kept in a field in yyyyMMddHHmmss form, fourteen digits.
		terminalTime = (new SimpleDateFormat("yyyyMMddHHmmss")).format(Calendar.getInstance().getTime());
		for (int i = 0; i < random.length; i++)
		{
			LogUtil.printInfo("random=" + Integer.toHexString(random[i]));
		}
		CryptoUtils.getInstance().setTransLogUpdate(false);
		payInfo.setTransLogNo(CryptoUtils.getInstance().getTransLogNo());
		LogUtil.printInfo(CryptoUtils.getInstance().getTransLogNo() + "==random==" + payInfo.getOrderId());

		// 随机数
		String transLogNo = CryptoUtils.getInstance().getTransLogNo();
		// 订单号
		String orderId = payInfo.getOrderId();

		LogUtil.printInfo(transLogNo);
		LogUtil.printInfo(orderId);

		if (adapter != null)
		{
			adapter.startCSwiper(terminalTime, transLogNo.trim(), orderId.trim(), ctrlmode, 0x1E);
		}
		LogUtil.printInfo(CryptoUtils.getInstance().getTransLogNo() + "==random==" + payInfo.getOrderId());
		LogUtil.printInfo("terminalTime=" + terminalTime);
	}

	/**
	 * byte[]转hex
	 * 
	 * @param data
	 * @return String
	 */
	private String byteArray2HexString(byte[] data)
	{
		// Adding 0x100 forces three hex digits, and substring(1) keeps two with any leading zero:
		// byte 0x0A gives 266, "10a", then "0a". The output is lowercase, unlike byteArray2Hex.
		StringBuilder sb = new StringBuilder(data.length);
		for (byte b : data)
		{
			sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
		}
		LogUtil.printInfo("random:" + sb.toString());
		return sb.toString();
	}

	/**
	 * 二进制转字符串
	 * 
	 * @param raw
	 * @return str
	 */
	private static String byteArray2Hex(final byte[] raw)
	{
		if (raw == null)
		{
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw)
		{
			// Each byte becomes two uppercase digits from HEXES, high nibble first, so 0xA5 gives
			// "A5".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * After the base handler runs, the message is shown from a new thread that prepares its own
	 * Looper, which a Toast needs off the main thread. Copies of the reply and payInfo are kept
	 * for a later onICResponse, and a type 8200 session closes the screen.
	 */
	@Override
	public void onError(final EpaymentXMLData mEXMLData, String errorCode, final String errorMsg)
	{
		super.onError(mEXMLData, errorCode, errorMsg);
		new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				showToast(errorMsg);
				Looper.loop();
			}
		}.start();
		saved_mEXMLData = (EpaymentXMLData) mEXMLData.clone();
		saved_payInfo = (PayInfo) payInfo.clone();
		LogUtil.printInfo(getClass().getSimpleName(), "onError commomPayComfirmActivirty");
		if (adapter instanceof CPinposSwiper)
		{
			finish();
		}
	}

	/**
	 * Branches on payInfo's doAction after a reply. For card pay the reply and payInfo are copied
	 * and writeDataBackToIC runs first, whatever the action.
	 */
	@Override
	protected void handleResult(EpaymentXMLData xmlData)
	{
		LogUtil.printInfo("CommonPayConfirm handleResult");

		mEXMLData = xmlData;
		if (payInfo.getPayTool().equals("01"))
		{
			saved_mEXMLData = (EpaymentXMLData) mEXMLData.clone();
			saved_payInfo = (PayInfo) payInfo.clone();
			writeDataBackToIC(adapter, deviceType, saved_mEXMLData);
		}

		if (payInfo.getDoAction().equals("RenneMexAcctEnquiry"))
		{
			// 账户查询不做处理
		}
		else if (payInfo.getDoAction().equals("GetMobileMac"))
		{
			// Starts the 40-tick countdown; the button stays disabled until myMessageHandler
			// re-enables it.
			haveGetValidate = true;
			btn_get_validate_code.setEnabled(false);
			et_validate_code.requestFocus();
			mCount = 0;
			isRunningWait = true;

			waitThread = new Thread(new waitThread());
			waitThread.start();
		}
		else if (payInfo.getDoAction().equals("BankCardBalance"))
		{
			LogUtil.printInfo("show balance");
			// cardIdStr holds the masked PAN from the last decode.
			showBankBalance(cardIdStr, MoneyEncoder.decodeFormat(xmlData.getBalanceValue()));
		}
		else
		{
			if (payInfo.getDoAction().equals("SearchContactsPerson"))
			{
				if (xmlData.getJSONData() != null)
				{
					Intent intent = new Intent(CommonPayConfirmActivity.this, TransferContactsHistory.class);
					intent.putExtra("contactsList", xmlData.getJSONData());
					startActivityForResult(intent, 0);
				}
			}
			else if (payInfo.getDoAction().equals("QueryHoldCardPerson"))
			{
				if (payInfo.getMerchantId().equals("0004000009") && payInfo.getProductId().equals("0000000000"))
				{

					if (xmlData.getJSONData() != null)
					{
						// printInfo is read as "name|id"; both parts must be present, since s[1]
						// is read.
						String[] s = xmlData.getPrintInfo().split("\\|");
						et_card_name.setText(s[0]);
						et_card_iden.setText(s[1]);
						// needInput false keeps the name and ID rows hidden in
						// showBankcardPassword, while the filled fields are still sent.
						needInput = false;
					}
					else
					{
						needInput = true;
					}

					showBankcardPassword();

				}
			}
			else if (payInfo.getDoAction().equals("RenneMexCardPay") && payInfo.getMerchantId().equals("0002000002"))
			{
				// Card pay for merchant 0002000002 goes to PaySuccessActivity; type 8196 also
				// prints the slip and parses its serial number, date and time into payInfo.
				Intent it = new Intent(CommonPayConfirmActivity.this, PaySuccessActivity.class);
				it.putExtra("payInfo", payInfo);
				startActivityForResult(it, 0);

				if (deviceType == 8196
						&& !org.apache.commons.lang.StringUtils.isBlank(xmlData.getPrintInfo()))
				{ // 支付成功后打印小票
					adapter.printData(xmlData.getPrintInfo());

					parseSalesSlip(mEXMLData.getPrintInfo());
				}

			}
			else
			{

				new AlertDialog.Builder(this).setTitle(R.string.hint_info).setIcon(R.drawable.icon_success)
						.setMessage(R.string.msg_success_pay)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Result 129 and the needFlush preference are set before
								// finishing, and the jack receiver is removed.
								CommonPayConfirmActivity.this.setResult(129);
								mSettings.edit().putBoolean("needFlush", true).commit();
								unregisterHeadsetPlugReceiver();
								finish();
							}
						}).show();

				if (deviceType == 8196
						&& !org.apache.commons.lang.StringUtils.isBlank(xmlData.getPrintInfo()))
				{ // 支付成功后打印小票
					adapter.printData(xmlData.getPrintInfo());
				}

			}

			// Any completed payment or lookup clears the code flag, so another account payment
			// needs a new code.
			haveGetValidate = false;
		}

	}

	/**
	 * 解析销售小票字符串
	 * 
	 * @param str
	 */
	private void parseSalesSlip(String str)
	{
		if (str != null)
		{
			// Items are comma-separated, each a two-character code followed by text. Only code 00
			// is read: its text is split on spaces, the first word is the label and the last is
			// the value. Example: "00交易流水号 123456" sets systemId to "123456". Each item needs at
			// least two characters.
			String[] strItem = str.split(",");
			for (String s : strItem)
			{
				String code = s.substring(0, 2);
				String text = s.substring(2, s.length());
				if (code.equals("00"))
				{
					String[] strName = text.split(" ");
					if (strName[0].equals("交易流水号"))
					{
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setSystemId(strName[strName.length - 1]);
					}
					else if (strName[0].equals("日期"))
					{
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setDateSlip(strName[strName.length - 1]);
					}
					else if (strName[0].equals("时间"))
					{
						LogUtil.printInfo(strName[strName.length - 1]);
						payInfo.setTimeSlip(strName[strName.length - 1]);
					}
				}
			}
		}
	}

	/**
	 * Connects the current adapter to the given MAC address; the adapter must already be the
	 * Bluetooth one built by initDevice(8200).
	 */
	private boolean connectBlueTooth(String macAddress)
	{
		LogUtil.printInfo(getClass().getSimpleName(), "connectBlueTooth: " + macAddress);
		return adapter.connectBlueToothCSwiper(macAddress);
	}

	/**
	 * Fetches the default Bluetooth adapter, finishing the activity when there is none, prepares
	 * hdStopScan, and turns Bluetooth on if it is off.
	 */
	private void initBlueTooth()
	{
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// 注册动作接收
		IntentFilter localIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		localIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mBluetoothReceiver, localIntentFilter); // 注册mBluetoothReceiver

		// The finish is followed by a return, so no later line uses the null adapter.
		if (mBtAdapter == null)
		{ // 若为null,则表示此设备没有蓝牙设备功能
			Toast.makeText(this, "很遗憾，您的手机不支持蓝牙！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		hdStopScan = new Handler() // 收到停止扫描消息时停止搜索
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Message 10024 stops the scan through stopScanBTPos.
				if (msg.what == 10024)
				{
					stopScanBTPos();
				}
			}
		};

		if (!mBtAdapter.isEnabled())
		{
			mBtAdapter.enable();

		}
	}
}
