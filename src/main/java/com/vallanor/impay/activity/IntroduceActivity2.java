/*
 * Second guide page: a fling detector fed with the screen's touches opens the third page on a left
 * swipe and closes this one.
 */
package com.vallanor.impay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.vallanor.impay.ui.juyinzhifu.R;

/**
 * The second guide page; a swipe to the left goes on to the third.
 */
public class IntroduceActivity2 extends Activity {
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce_2);
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The swipe must move more than 120 pixels to the left: a fling from x 400 to x
				// 250 moves 150 and advances, while one from x 400 to x 300 moves 100 and is
				// ignored.
				if (e1.getX() - e2.getX() > 120) {
					Intent intent = new Intent(IntroduceActivity2.this, IntroduceActivity3.class);
					// The update info is passed on only when this page received it.
					if (getIntent().getSerializableExtra("updateInfo") != null) {
						intent.putExtra("updateInfo", getIntent().getSerializableExtra("updateInfo"));
					}
					startActivity(intent);
					finish();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
