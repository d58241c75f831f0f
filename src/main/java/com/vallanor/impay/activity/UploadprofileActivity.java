/*
 * Each of the three image views opens the system content picker with its own index as the request
 * code. onActivityResult turns the picked picture into Base64 JPEG text in the matching slot of
 * photos. The finish button sends the three slots together, but only once none of them is null.
 * The server's reply arrives in handleResult, which records the pending check in the settings
 * before closing.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Takes the three photos of the real-name check, the holder and both sides of the identity
 * card, each picked from the phone's pictures, and uploads them (UserPhotoUpload). Sent, the
 * check is under review and the screen answers 128.
 */
public class UploadprofileActivity extends BaseActivity {
	/**
	 * Order matters here: a view's index is both its request code and its slot in photos. The
	 * upload sends slot 0 as profilePic, slot 1 as identityPic and slot 2 as identityReversePic.
	 */
	private static final int[] PHOTOS = {R.id.img_profile, R.id.Img_identity_profile, R.id.Img_identity_reverse_profile};
	private final String[] photos = new String[PHOTOS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name_auth);
		initTitle(R.string.title_real_name_auth);
		initNetwork();
		for (int i = 0; i < PHOTOS.length; i++) {
			final int index = i;
			findViewById(PHOTOS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
					pick.setType("image/*");
					startActivityForResult(pick, index);
				}
			});
		}
		findViewById(R.id.btn_auth_finish).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any slot still null stops the upload with a hint, so all three pictures must be
				// picked first.
				for (String photo : photos) {
					if (photo == null) {
						Toast.makeText(UploadprofileActivity.this, R.string.text_upload_profile, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				payInfo.setDoAction("UserPhotoUpload");
				AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
				AddHashMap("profilePic", photos[0]);
				AddHashMap("identityPic", photos[1]);
				AddHashMap("identityReversePic", photos[2]);
				startAction(getResources().getString(R.string.button_upload), false);
			}
		});
	}

	/** A picked picture is shown in its place and kept, as a JPEG in Base64, for the upload. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, an empty reply or a request code outside 0..2 leaves every slot
		// unchanged.
		if (resultCode != RESULT_OK || data == null || data.getData() == null || requestCode >= PHOTOS.length) {
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Quality 60 keeps the upload small, and NO_WRAP keeps the Base64 text free of line
			// breaks. A picture that can't be decoded gives a null bitmap, so this call throws and
			// the slot keeps its earlier value.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
			photos[requestCode] = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			((ImageView) findViewById(PHOTOS[requestCode])).setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		// authFlag "2" is stored before the screen answers 128, so anything reading this setting
		// afterwards sees the check as sent.
		mSettings.edit().putString("authFlag", "2").commit();
		Toast.makeText(this, R.string.msg_success_upload, Toast.LENGTH_SHORT).show();
		setResult(128);
		finish();
	}
}
