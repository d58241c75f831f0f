/*
 * Lays out its children as full-width pages side by side and scrolls so the current page fills the
 * view. A touch is followed from down to up, and the horizontal distance decides a page change in
 * snapTo, which clamps the page and calls the listener. The page field is shared by onLayout and
 * snapTo, so a new layout keeps the same page in view.
 */
package com.vallanor.impay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages side by side, one screen wide each; a swipe of more than a quarter of the width moves to
 * the next or previous page, and the listener hears the page shown.
 */
public class ScrollLayout extends ViewGroup {

	public interface PageListener {
		void page(int page);
	}

	private PageListener pageListener;
	private int page = 0;
	private float downX;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageListener(PageListener listener) {
		pageListener = listener;
	}

	public int getPage() {
		return page;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets this view's own specs, so each is as wide as the layout.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans i*width to (i+1)*width; at a width of 480, child 2 runs from 960 to
			// 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Scrolled again after layout so a change of size keeps the current page shown.
		scrollTo(page * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// dx is positive when the finger moved left, which means the next page; at a width of
			// 480 the threshold is 120, so a touch going down at 300 and up at 150 (dx 150) moves
			// forward.
			float dx = downX - event.getX();
			if (Math.abs(dx) > getWidth() / 4f) {
				snapTo(page + (dx > 0 ? 1 : -1));
			}
		}
		// Returning true keeps the up event coming after the down.
		return true;
	}

	private void snapTo(int target) {
		// Clamps to the children; with 3 pages, -1 becomes 0 and 3 becomes 2, and an unchanged
		// page neither scrolls nor calls the listener.
		int next = Math.max(0, Math.min(getChildCount() - 1, target));
		if (next != page) {
			page = next;
			scrollTo(page * getWidth(), 0);
			if (pageListener != null) {
				pageListener.page(page);
			}
		}
	}
}
