/*
 * A holder for the views of one tile, with no logic of its own. Each field stays null until its
 * setter is called, and each getter returns the last value set.
 */
package com.vallanor.impay.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of one reader tile on the reader settings screen.
 */
public class SwiperItemView {
	private View rootView;
	private ImageView imageView;
	private TextView textView;
	private RelativeLayout checkedView;

	public View getRootView() {
		return rootView;
	}

	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public RelativeLayout getCheckedView() {
		return checkedView;
	}

	public void setCheckedView(RelativeLayout checkedView) {
		this.checkedView = checkedView;
	}
}
