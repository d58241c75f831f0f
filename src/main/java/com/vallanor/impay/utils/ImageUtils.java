package com.vallanor.impay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Pictures of the screen: a view drawn into a bitmap, and a bitmap kept as a file.
 */
public class ImageUtils {

	/** The view as it is drawn now, on white; a view not laid out yet is measured first. */
	public static Bitmap convertMeasureBitmap(View view) {
		// A view never laid out has zero size; measured with no limit, it takes the size its
		// content asks for.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// At least 1 by 1, because createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// White first, so a view without its own background is not drawn on transparent pixels.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}

	/** Keeps the bitmap as a JPEG of quality 25 in the app's files; its path, or null where it can't be written. */
	public static String saveImage25(Context context, Bitmap bitmap) {
		// The millisecond in the name keeps each picture in its own file; two saved in the same
		// millisecond share one.
		File file = new File(context.getFilesDir(), "slip_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
