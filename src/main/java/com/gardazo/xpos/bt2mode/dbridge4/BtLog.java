package com.gardazo.xpos.bt2mode.dbridge4;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The Bluetooth link's log, and the two ways a connection reports: messages to a handler
 * (1 connected, 2 lost, 32 a failed write, the device as obj) and data to its listeners.
 */
public class BtLog {

	/**
	 * Every line goes out at debug level under the tag "BtLink".
	 */
	public static void log(String msg) {
		Log.d("BtLink", msg);
	}

	/**
	 * Messages are handled on the given looper's thread, not the sender's.
	 */
	public static class ConnectionHandler extends Handler {
		public ConnectionHandler(Looper looper) {
			super(looper);
		}
	}

	public interface ConnectionListener {
		void onData(BtDevice device, byte[] buffer, int length);
	}
}
