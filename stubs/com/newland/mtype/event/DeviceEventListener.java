package com.newland.mtype.event;

import android.os.Handler;

/**
 * Stand-in for the Newland reader library (mtype): who hears what happens to the reader.
 */
public interface DeviceEventListener {
	void onEvent(DeviceEvent event, Handler handler);

	Handler getUIHandler();
}
