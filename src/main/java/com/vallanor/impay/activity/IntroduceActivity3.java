/*
 * Shows one introduction screen and leaves it for the main menu on a button tap or a leftward
 * swipe, or for the previous introduction screen on a rightward swipe. Touches reach the gesture
 * detector through onTouchEvent, and of the gesture callbacks only onFling acts. Each exit carries
 * the incoming updateInfo extra forward when it is present and finishes this activity.
 */
package com.vallanor.impay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.vallanor.impay.ui.juyinzhifu.R;

/**
 * 引导页面
 */
public class IntroduceActivity3 extends Activity implements GestureDetector.OnGestureListener {
	private Button introduce_3_btn;
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce_3);
		detector = new GestureDetector(this);
		introduce_3_btn = (Button) findViewById(R.id.introduce_4_btn);
		introduce_3_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IntroduceActivity3.this, MainMenuActivity.class);
				// The extra is copied only when the launching intent carried one, so the menu gets
				// the same updateInfo whether the user tapped or swiped.
				if (getIntent().getSerializableExtra("updateInfo") != null){
					intent.putExtra("updateInfo", getIntent().getSerializableExtra("updateInfo"));
				}
				overridePendingTransition(R.anim.push_left_out, R.anim.push_left_in);
				startActivity(intent);
				IntroduceActivity3.this.finish();
			}
		});
	};
	@Override
	// 重写onTouchEvent 方法，接管触屏事件
	public boolean onTouchEvent(MotionEvent event) {
		// 将事件交给detector处理
		return detector.onTouchEvent(event);
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// Only the horizontal distance between the down and up events counts, with 120 pixels as
		// the threshold each way; velocity and vertical travel are ignored. Example: down at x=400
		// and up at x=250 gives 150 > 120 and opens the menu, while a 100-pixel move either way
		// returns false.
		boolean flag = false;
		
		// 向左滑动
		if (e1.getX() - e2.getX() > 120) {
			Intent intent = new Intent();
			intent.setClass(this, MainMenuActivity.class);
			if (getIntent().getSerializableExtra("updateInfo") != null){
				intent.putExtra("updateInfo", getIntent().getSerializableExtra("updateInfo"));
			}
			startActivity(intent);
			// finish() takes this screen off the back stack, so Back from the menu does not land
			// here again.
			this.finish();
			flag = true;
			
		}
		// 向右滑动
		else if (e1.getX() - e2.getX() < -120) {
			Intent intent = new Intent();
			intent.setClass(this, IntroduceActivity2.class);
			if (getIntent().getSerializableExtra("updateInfo") != null){
				intent.putExtra("updateInfo", getIntent().getSerializableExtra("updateInfo"));
			}
			startActivity(intent);
			this.finish();
			flag = true;
		}
		return flag;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
