package com.newland.me;

import android.content.Context;

import com.newland.me.d.c.c;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.external.me11.ME11External;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

import standin.StandInCard;

/**
 * Stand-in for the Newland reader library (mtype): the driver of the ME11 reader in the audio jack, the reader StandInCard describes. On
 * connecting it gives the reader's KSN to the connection's callback.
 */
public class ME11Driver implements DeviceDriver {

	public Device connect(Context context, AudioPortV100ConnParams params, DeviceEventListener listener) throws Exception {
		if (!StandInCard.present()) {
			throw new Exception("no reader answers");
		}
		params.getCallback().a(StandInCard.ksn("09"));
		return new Device() {
			private boolean alive = true;

			public boolean isAlive() {
				return alive;
			}

			public void destroy() {
				alive = false;
			}

			public Object getExModule(String name) {
				return new ME11External();
			}

			public Object getStandardModule(ModuleType type) {
				return new c();
			}
		};
	}
}
