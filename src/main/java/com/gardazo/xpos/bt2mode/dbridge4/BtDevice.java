package com.gardazo.xpos.bt2mode.dbridge4;

/**
 * A Bluetooth device the connections know by its address, with the last data read from it.
 */
public class BtDevice {
	/**
	 * Equality and hash go by address alone, so two objects for one address are equal.
	 */
	private final String address;
	private volatile boolean connected = false;
	byte[] buffer;
	int length;

	/**
	 * The address must not be null: equals and hashCode call it.
	 */
	public BtDevice(String address) {
		this.address = address;
	}

	public String getDeviceName() {
		return address;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/** Data read from a device is handed on while it is connected. */
	public boolean isActive() {
		return connected;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BtDevice && address.equals(((BtDevice) other).address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return address;
	}
}
