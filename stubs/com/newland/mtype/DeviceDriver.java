package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

/**
 * Stand-in for the Newland reader library (mtype): connects to a reader.
 */
public interface DeviceDriver {
	Device connect(Context context, AudioPortV100ConnParams params, DeviceEventListener listener) throws Exception;
}
