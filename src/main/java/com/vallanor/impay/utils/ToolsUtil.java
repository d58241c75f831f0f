package com.vallanor.impay.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The users' portraits kept on the phone: one file a phone number, holding the Base64 of the
 * picture, in the folder impay/portrait of the external storage.
 */
public class ToolsUtil {

	private static File folder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "impay/portrait");
		// Made on every call so the folder exists before any list or write; the result of mkdirs
		// is not checked.
		folder.mkdirs();
		return folder;
	}

	/** The phone numbers that have a portrait kept, or null where none is. */
	public static String[] getFileNumByPath() {
		String[] names = folder().list();
		// An empty folder and one that cannot be listed both give null, never an empty array.
		return names == null || names.length == 0 ? null : names;
	}

	/** Keeps the portrait's Base64 text under the number; with replace false an existing one stays. */
	public static void saveImg(String number, String base64, boolean replace) {
		// Trimmed, so " 13800000000" and "13800000000" share one file; a null number throws.
		File file = new File(folder(), number.trim());
		if (file.exists() && !replace) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Base64 text is plain ASCII, so US-ASCII keeps it byte for byte.
			out.write(base64.getBytes("US-ASCII"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteImg(String number) {
		new File(folder(), number.trim()).delete();
	}

	/** The kept portrait of the number, or null where none can be read. */
	public static Bitmap getBitmapByPath(String number) {
		File file = new File(folder(), number.trim());
		if (!file.exists()) {
			return null;
		}
		try {
			// Sized to the file; a single read may return fewer bytes, and only the bytes read are
			// decoded.
			byte[] text = new byte[(int) file.length()];
			java.io.FileInputStream in = new java.io.FileInputStream(file);
			int read = in.read(text);
			in.close();
			// read returns -1 at end of stream; the max keeps the length from going negative.
			byte[] image = Base64Utils.decode(new String(text, 0, Math.max(read, 0), "US-ASCII"));
			// decodeByteArray gives null for bytes that are no picture, and that null is returned.
			return BitmapFactory.decodeByteArray(image, 0, image.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** The picture cut to a circle, for the round portrait; null stays null. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The oval fills the bitmap's bounds: a circle only for a square picture, an ellipse
		// otherwise.
		canvas.drawOval(new RectF(rect), paint);
		// Set after the oval is drawn: SRC_IN keeps the picture only where the oval is, and leaves
		// the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
