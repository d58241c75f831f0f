package com.itron.protol.android;

/**
 * Stand-in for the itron FSK library: what the reader answered to a command.
 */
public class CommandReturn {
	public byte[] Return_PSAMNo;
	public byte[] Return_TerSerialNo;
}
