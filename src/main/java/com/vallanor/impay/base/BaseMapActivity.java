package com.vallanor.impay.base;

/**
 * The base of screens that show where a payment was made; the place itself comes with the
 * payment's data.
 */
public abstract class BaseMapActivity extends BaseActivity {

	/** Whether the screen shows a route on its map. */
	protected abstract boolean isRouteDisplayed();
}
