package com.vallanor.impay;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view; on the phones this app targets a text toast is a
 * LinearLayout with its text, which BaseActivity.showToast adds an icon to. This gives it one.
 */
@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// Built by Robolectric's own code first, so ShadowToast still records the toast for tests
		// to read.
		Toast toast = ShadowToast.makeText(context, text, duration);
		LinearLayout layout = new LinearLayout(context);
		TextView view = new TextView(context);
		view.setText(text);
		layout.addView(view);
		// A TextView as the layout's first child, as in the legacy text toast, so code that reads
		// the toast's view finds the text there.
		toast.setView(layout);
		return toast;
	}

	@Implementation
	protected static Toast makeText(Context context, int resId, int duration) {
		// Goes through the text version so a toast made from a resource gets the same view.
		return makeText(context, context.getString(resId), duration);
	}
}
