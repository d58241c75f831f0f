/*
 * Presents four introduction pages inside one ViewFlipper, moved by horizontal flings, with four
 * dot images marking the current page. mCount mirrors the flipper's shown child index (0 to 3) and
 * must change in step with every showNext or showPrevious so that setDot lights the right dot. A
 * leftward fling on the last page, or a tap on that page's button, opens the main menu with any
 * updateInfo extra passed on and finishes this activity.
 */
package com.vallanor.impay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.vallanor.impay.ui.juyinzhifu.R;

public class IntroduceMainActivity extends Activity implements GestureDetector.OnGestureListener {
	private ViewFlipper vf;
	private Button introduce_4_btn;
	private int mCount;
	private GestureDetector detector;
	private ImageView iv1;
	private ImageView iv2;
	private ImageView iv3;
	private ImageView iv4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce_main);
		// Context plus this activity as listener; onTouchEvent feeds the detector every touch that
		// reaches the activity.
		detector = new GestureDetector(this, this);
		vf = (ViewFlipper) findViewById(R.id.vf_introduce);
		// Pages are added in display order, so flipper child index i matches mCount value i and
		// dot i+1.
		vf.addView(addView(R.layout.introduce_1));
		vf.addView(addView(R.layout.introduce_2));
		vf.addView(addView(R.layout.introduce_3));
		View lastPage = addView(R.layout.introduce_4);
		vf.addView(lastPage);
		// Searching only the inflated last page picks its button; the introduce_3 layout also
		// holds a view with this id, so a search across all pages could return that one.
		introduce_4_btn = (Button)lastPage.findViewById(R.id.introduce_4_btn);
		
		iv1 = (ImageView) findViewById(R.id.iv_dot_1);
		iv2 = (ImageView) findViewById(R.id.iv_dot_2);
		iv3 = (ImageView) findViewById(R.id.iv_dot_3);
		iv4 = (ImageView) findViewById(R.id.iv_dot_4);
		// Start on the first page: index 0 enables the first dot and disables the other three.
		mCount = 0;
		setDot(mCount);
		
		introduce_4_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IntroduceMainActivity.this, MainMenuActivity.class);
				if (getIntent().getSerializableExtra("updateInfo") != null){
					intent.putExtra("updateInfo", getIntent().getSerializableExtra("updateInfo"));
				}
				overridePendingTransition(R.anim.push_left_out, R.anim.push_left_in);
				startActivity(intent);
				IntroduceMainActivity.this.finish();
			}
		});
	};
	
	/**
	 * Inflates the given layout with no parent view and returns it detached; the caller must add
	 * it to the flipper itself.
	 */
	private View addView(int resource) {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(resource, null);
		return view;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		boolean flag = false;
		// 向左滑动
		if (e1.getX() - e2.getX() > 120) {
			if(mCount<3){
				vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
				vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
				vf.showNext();
				mCount++;
				setDot(mCount);
			}else{
				Intent intent = new Intent();
				intent.setClass(this, MainMenuActivity.class);
				if (getIntent().getSerializableExtra("updateInfo") != null){
					intent.putExtra("updateInfo", getIntent().getSerializableExtra("updateInfo"));
				}
				overridePendingTransition(R.anim.push_left_out, R.anim.push_left_in);
				startActivity(intent);
				this.finish();
			}
			// Every left fling past the threshold is reported as handled, whether it turned the
			// page or left the activity.
			flag = true;
		}
		// 向右滑动
		else if (e1.getX() - e2.getX() < -120) {
			// On the first page a right fling does nothing and flag stays false, so the event is
			// reported as unhandled.
			if(mCount>0){
				vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
				vf.showPrevious();
				mCount--;
				setDot(mCount);
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Enables exactly one dot for an index from 0 to 3 and disables the rest; any other index
	 * leaves all four dots as they were.
	 */
	private void setDot(int m) {
		switch (m) {
		case 0:
			iv1.setEnabled(true);
			iv2.setEnabled(false);
			iv3.setEnabled(false);
			iv4.setEnabled(false);
			break;

		case 1:
			iv1.setEnabled(false);
			iv2.setEnabled(true);
			iv3.setEnabled(false);
			iv4.setEnabled(false);
			break;
		case 2:
			iv1.setEnabled(false);
			iv2.setEnabled(false);
			iv3.setEnabled(true);
			iv4.setEnabled(false);
			break;
		case 3:
			iv1.setEnabled(false);
			iv2.setEnabled(false);
			iv3.setEnabled(false);
			iv4.setEnabled(true);
			break;
		default:
			break;
		}

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 将事件交给detector处理
		return detector.onTouchEvent(event);
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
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
