/*
 * Holds one reader's address together with its pairing and connection states, which BridgeAdapter
 * sets and callers poll through the getters.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import com.gardazo.xpos.bt2mode.dbridge4.BtDevice;

/**
 * A QPOS reader reached over Bluetooth, with where its pairing and its connection stand.
 */
public class BridgeDevice extends BtDevice {

	public enum BondStatus {
		STATE_BONDNONE, STATE_BONDING, STATE_BONDED, STATE_BONDFAILED, STATE_BOND_OVERTIME
	}

	public enum ConnectStatus {
		STATUS_DISCONNECTED, STATUS_CONNECTING, STATUS_CONNECTED, STATUS_CONNECTFAILED
	}

	/**
	 * Package-private so BridgeAdapter writes them directly; volatile because connect threads and
	 * the handler thread write them while other threads read them.
	 */
	volatile BondStatus bondStatus = BondStatus.STATE_BONDNONE;
	volatile ConnectStatus connectStatus = ConnectStatus.STATUS_DISCONNECTED;

	/**
	 * Private, so createDevice is the only way to make a device.
	 */
	private BridgeDevice(String address) {
		super(address);
	}

	public static BridgeDevice createDevice(String address) {
		return new BridgeDevice(address);
	}

	public BondStatus getBondStatus() {
		return bondStatus;
	}

	public ConnectStatus getConnectStatus() {
		return connectStatus;
	}
}
