/*
 * Lets the user pick which card reader model is in use, or leave detection automatic. onCreate
 * collects images for seven model groups, builds one tile per image into seven rows, then sets up
 * the auto-detect toggle, which dims and disables the tiles while on. The choice lives in
 * mSettings: swiper_name holds the device type code, swiper_pos the tile index, and
 * SP_SWIPER_AUTO_DETECT the toggle. A tile's index in items is the number stored in swiper_pos, so
 * initItems must keep its order for saved positions to mean the same tile.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.cswiper.DeviceTool;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.view.SwiperItemView;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwiperSettingActivity extends BaseActivity {

	/**
	 * Every tile in creation order; a tile's index here is the position that addView received.
	 */
	List<SwiperItemView> items = new ArrayList<SwiperItemView>();
	GridView gridView1, gridView2;
	LinearLayout layout1, layout2, layout3, layout4, layout5, layout6, layout7;

	int screenWidth;
	int screenHeight;
	View maskView;
	int checkedPosition = 0;// 刷卡器选中的位置
	// 图片列表
	List<Integer> drawables_ca;
	List<Integer> drawables_cz;
	List<Integer> drawables_ea;
	List<Integer> drawables_ia;
	List<Integer> drawables_iy;
	List<Integer> drawables_iz;
	List<Integer> drawables_mz;
	ToggleButton toggleSwiper;
	boolean autoDetect;
	/**
	 * Type keys that addView matches to pick a tile's row, and a map from those keys to the
	 * integer code saved as swiper_name.
	 */
	String[] types = DeviceTool.types;
	HashMap<String, Integer> hashDeviceTypes = DeviceTool.hashDeviceTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swpier_setting);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;

		drawables_cz = getDrawables("cz");
		drawables_ca = getDrawables("ca");
		drawables_iz = getDrawables("iz");
		drawables_ea = getDrawables("ea");
		drawables_iy = getDrawables("iy");
		drawables_mz = getDrawables("mz");
		drawables_ia = getDrawables("ia");

		layout1 = (LinearLayout) findViewById(R.id.item1);
		layout2 = (LinearLayout) findViewById(R.id.item2);
		layout3 = (LinearLayout) findViewById(R.id.item3);
		layout4 = (LinearLayout) findViewById(R.id.item4);
		layout5 = (LinearLayout) findViewById(R.id.item5);
		layout6 = (LinearLayout) findViewById(R.id.item6);
		layout7 = (LinearLayout) findViewById(R.id.item7);

		initItems();
		initToggleButton();
		setSwiperChecked(-1);

		if (!autoDetect) {
			int deviceType = mSettings.getInt("swiper_name", 8193);
			for (int j = 0; j < items.size(); j++) {
				// j is the first tile of the saved type. setSwiperChecked then prefers the saved
				// "swiper_pos" over it.
				if (hashDeviceTypes.get(items.get(j).getRootView().getTag()) == deviceType) {
					setSwiperChecked(j);
					break;
				}
			}
		}
	}

	/**
	 * Numbers tiles consecutively across the groups in the order CA, CZ, EA, IZ, IY, MZ, IA. For
	 * example, with 2 CA images and 3 CZ images, CA-1 and CA-2 get 0 and 1, and CZ-1 starts at 2.
	 */
	private void initItems() {
		int position = -1;
		for (int i = 0; i < drawables_ca.size(); i++) {
			position++;
			addView(position, "CA-" + (i + 1), "ca", drawables_ca.get(i));
		}
		for (int j = 0; j < drawables_cz.size(); j++) {
			position++;
			addView(position, "CZ-" + (j + 1), "cz", drawables_cz.get(j));
		}
		for (int k = 0; k < drawables_ea.size(); k++) {
			position++;
			addView(position, "EA-" + (k + 1), "ea", drawables_ea.get(k));
		}
		for (int i = 0; i < drawables_iz.size(); i++) {
			position++;
			addView(position, "IZ-" + (i + 1), "iz", drawables_iz.get(i));
		}
		for (int i = 0; i < drawables_iy.size(); i++) {
			position++;
			addView(position, "IY-" + (i + 1), "iy", drawables_iy.get(i));
		}
		for (int i = 0; i < drawables_mz.size(); i++) {
			position++;
			addView(position, "MZ-" + (i + 1), "mz", drawables_mz.get(i));
		}
		for (int i = 0; i < drawables_ia.size(); i++) {
			position++;
			addView(position, "IA-" + (i + 1), "ia", drawables_ia.get(i));
		}
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {

	}

	/**
	 * Probes the resources swiper_<type>_1 through swiper_<type>_10 and keeps those that exist, so
	 * a group has 0 to 10 images. A gap such as a missing _3 is skipped rather than ending the
	 * scan.
	 */
	private List<Integer> getDrawables(String type) {

		List<Integer> ids = new ArrayList<Integer>();
		int maxLength = 10;
		for (int i = 1; i <= maxLength; i++) {
			String name = "swiper_" + type + "_" + i;
			LogUtil.printInfo(TAG, "name:" + name);
			int id = getResources().getIdentifier(name, "drawable",
					getPackageName());
			LogUtil.printInfo(TAG, "id:" + id);
			if (id != 0) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Hides every checkmark, then for any index other than -1 shows the one at the saved
	 * swiper_pos, using index only when nothing is saved. A stored position at or past the tile
	 * count leaves no checkmark, and with no tiles the method does nothing.
	 */
	private void setSwiperChecked(int index) {
		if (items.size() == 0) {
			return;
		}
		for (SwiperItemView item : items) {
			item.getCheckedView().setVisibility(View.GONE);
		}
		if (index != -1) {
			checkedPosition = mSettings.getInt("swiper_pos", index);
			try {
				if (items.size() > checkedPosition) {
					items.get(checkedPosition).getCheckedView()
							.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inflates one tile, binds its image and label, and tags the root view with the type key for
	 * the lookup in onCreate. It appends the tile to items and adds it to the row whose index
	 * matches the type's place in types; a type found nowhere in types is kept in items but placed
	 * in no row.
	 */
	@SuppressLint("NewApi")
	private void addView(final int index, String name, final String type, int id) {
		final SwiperItemView item = new SwiperItemView();

		final View rootView = LayoutInflater.from(this).inflate(
				R.layout.swiper_setting_item, null);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.printInfo(
						TAG,
						"device type:"
								+ String.valueOf(hashDeviceTypes.get(type)));
				// Both the type code and the tile index are stored before redrawing, because
				// setSwiperChecked reads swiper_pos back.
				mSettings
						.edit()
						.putInt("swiper_name", hashDeviceTypes.get(type))
						.commit();
				mSettings.edit().putInt("swiper_pos", index).commit();
				setSwiperChecked(index);
			}
		});
		// Each tile is a third of the screen width, e.g. 360 px on a 1080 px screen.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(params);

		RelativeLayout checkedView = (RelativeLayout) rootView
				.findViewById(R.id.rl_checked);

		ImageView img = (ImageView) rootView.findViewById(R.id.img);
		TextView txt = (TextView) rootView.findViewById(R.id.txt);

		img.setImageResource(id);
		txt.setText(name);

		item.setImageView(img);
		item.setTextView(txt);

		item.setCheckedView(checkedView);
		item.setRootView(rootView);
		rootView.setTag(type);

		items.add(item);
		if (type.equals(types[0])) {
			layout1.addView(rootView);
		} else if (type.equals(types[1])) {
			layout2.addView(rootView);
		} else if (type.equals(types[2])) {
			layout3.addView(rootView);
		} else if (type.equals(types[3])) {
			layout4.addView(rootView);
		} else if (type.equals(types[4])) {
			layout5.addView(rootView);
		} else if (type.equals(types[5])) {
			layout6.addView(rootView);
		} else if (type.equals(types[6])) {
			layout7.addView(rootView);
		}

	}

	/**
	 * Any alpha other than exactly 1.0 also disables the tiles, so dimmed tiles ignore clicks.
	 */
	@SuppressLint("NewApi")
	private void setItemsAlpha(float alpha) {
		try {
			for (SwiperItemView item : items) {
				if (alpha == 1.0f) {
					item.getRootView().setEnabled(true);
				} else {
					item.getRootView().setEnabled(false);
				}
				item.getImageView().setAlpha(alpha);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initToggleButton() {
		toggleSwiper = (ToggleButton) findViewById(R.id.toggle_swiper);
		autoDetect = mSettings.getBoolean("SP_SWIPER_AUTO_DETECT",
				true);
		toggleSwiper.setChecked(autoDetect);
		if (autoDetect) {
			setSwiperChecked(-1);
			setItemsAlpha(0.5f);
		} else {
			setItemsAlpha(1.0f);
		}
		toggleSwiper
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning auto detect on clears the checkmark and dims the tiles, but
						// swiper_name and swiper_pos stay saved. Turning it off re-enables the
						// tiles without drawing a checkmark again.
						mSettings
								.edit()
								.putBoolean(
										"SP_SWIPER_AUTO_DETECT",
										isChecked).commit();
						if (isChecked) {
							setSwiperChecked(-1);
							setItemsAlpha(0.5f);
						} else {
							setItemsAlpha(1.0f);
						}
					}
				});
	}

}
