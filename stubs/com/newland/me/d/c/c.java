package com.newland.me.d.c;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;

/**
 * Stand-in for the Newland reader library (mtype), as its obfuscated name stands: the reader's EMV part.
 */
public class c {
	public EmvTransController getEmvTransController(EmvControllerListener listener) {
		return new EmvTransController(listener);
	}
}
