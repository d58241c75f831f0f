package com.vallanor.impay.activity;

import android.content.Context;

import com.itron.protol.android.CommandController;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.CommandStateChangedListener;

/**
 * Drives the itron FSK reader through its command controller: its serial, a card with its PIN,
 * and printing the sales slip.
 */
public class cmdtest {
	public CommandController cmdctrl;

	public cmdtest(Context context, CommandStateChangedListener listener) {
		cmdctrl = new CommandController(context, listener);
	}

	public CommandReturn getKSN() {
		return cmdctrl.GetExtKsn();
	}

	/** The card read with its PIN as the reader hands it on, or "" when no card came. */
	public String getcardpsw(byte[] random, byte[] appendData, String amount) {
		// A null from the reader becomes "", so callers test for an empty string, not null.
		String result = cmdctrl.GetCardAndPin(random, appendData, amount);
		return result == null ? "" : result;
	}

	public void printData(String text) {
		cmdctrl.Print(text);
	}
}
