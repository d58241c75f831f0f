package com.gardazo.xpos;

import android.content.Context;

/**
 * A link to a QPOS reader: the reader's address, whether the link is open, and whole packets
 * written to and read from it. Reading waits until a packet is whole or until setNeedQuit(true).
 */
public abstract class VPos {
	/**
	 * Volatile because a read waiting on one thread must see setNeedQuit(true) made from another.
	 */
	private volatile boolean needQuit = false;

	protected abstract boolean initialize(Context context);

	protected abstract void setBandTime(int time);

	protected abstract int getBandTime();

	protected abstract boolean isConnected();

	protected abstract String getBluetoothAddress();

	protected abstract void setBluetoothAddress(String address);

	public abstract boolean open();

	public abstract void close();

	protected abstract void resetReceiveBuffer();

	public abstract byte[] read();

	public abstract void write(byte[] data);

	protected abstract void destroy();

	/** The reader pairs without a bonding step. */
	protected boolean isBondRequired() {
		return false;
	}

	/** Replies come as "DP" packets: a twelve-byte head with the length and a check byte, then the data. */
	protected boolean isPacketMode() {
		return true;
	}

	protected boolean isNeedQuit() {
		return needQuit;
	}

	/**
	 * Setting this true ends any read still waiting for a whole packet.
	 */
	protected void setNeedQuit(boolean needQuit) {
		this.needQuit = needQuit;
	}
}
