/*
 * Opens RFCOMM links to readers by address and hands incoming bytes to registered receivers.
 * connectDevice marks a device as connecting, and a worker thread then opens the socket and passes
 * it to the ConnectionManager. Connection state comes back as handler messages on this adapter's
 * HandlerThread, which update the device's statuses. Received data arrives through onData, which
 * passes it to a snapshot of the receivers. destroy closes the connections and stops the thread,
 * after which the handler processes no more messages.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;

import com.gardazo.xpos.bt2mode.dbridge4.BtDevice;
import com.gardazo.xpos.bt2mode.dbridge4.BtLog;
import com.gardazo.xpos.bt2mode.dbridge4.ConnectionManager;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Connects to QPOS readers over Bluetooth's serial port profile and hands what they send to the
 * registered receivers. The sockets run through ConnectionManager, whose messages come to a
 * handler on a thread of this adapter's own.
 */
public class BridgeAdapter implements BtLog.ConnectionListener {
	/**
	 * Standard Serial Port Profile UUID; the socket is made for that service record on the reader.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public interface DataReceiver {
		void onDataReceived(BridgeDevice device, byte[] buffer, int len);
	}

	private final BluetoothAdapter adapter;
	private final HandlerThread thread;
	private final ConnectionManager manager;
	private final ArrayList<DataReceiver> receivers = new ArrayList<DataReceiver>();
	/**
	 * Read only when a connection starts, to pick the bond status set at the start and on failure.
	 */
	private boolean bondRequired;

	public BridgeAdapter(Context context) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on hardware without Bluetooth; failing here keeps every
		// later call from using a null adapter.
		if (adapter == null) {
			throw new IllegalStateException("no Bluetooth");
		}
		thread = new HandlerThread("BridgeAdapter");
		thread.start();
		// The handler runs on the thread started above, so status updates from the manager happen
		// there, not on the caller's thread.
		manager = new ConnectionManager(new BtLog.ConnectionHandler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj instanceof BridgeDevice) {
					BridgeDevice device = (BridgeDevice) msg.obj;
					// Other message codes, such as a failed write, and objects that are not a
					// BridgeDevice leave the statuses as they are.
					if (msg.what == 1) {
						device.connectStatus = BridgeDevice.ConnectStatus.STATUS_CONNECTED;
					} else if (msg.what == 2) {
						device.connectStatus = BridgeDevice.ConnectStatus.STATUS_DISCONNECTED;
					}
				}
			}
		});
		manager.addListener(this);
	}

	public boolean isEnabled() {
		return adapter.isEnabled();
	}

	public void setBondRequired(boolean bondRequired) {
		this.bondRequired = bondRequired;
	}

	/** Starts connecting; the device's connect status tells when it is connected or has failed. */
	public boolean connectDevice(final BridgeDevice device, int seconds) {
		device.connectStatus = BridgeDevice.ConnectStatus.STATUS_CONNECTING;
		device.bondStatus = bondRequired ? BridgeDevice.BondStatus.STATE_BONDING : BridgeDevice.BondStatus.STATE_BONDED;
		// socket.connect() blocks until the link is up or fails, so each call gets its own thread
		// and this method returns at once, always with true.
		new Thread() {
			public void run() {
				try {
					BluetoothSocket socket = adapter.getRemoteDevice(device.getDeviceName())
							.createRfcommSocketToServiceRecord(SERIAL_PORT);
					socket.connect();
					device.bondStatus = BridgeDevice.BondStatus.STATE_BONDED;
					// connectStatus is still CONNECTING here; it becomes CONNECTED only when the
					// handler receives message 1.
					manager.onConnected(socket, device);
				} catch (Exception e) {
					BtLog.log("connect failed: " + e);
					// When bonding is not required, the bond status stays BONDED, as set before
					// the thread started.
					device.bondStatus = bondRequired ? BridgeDevice.BondStatus.STATE_BONDFAILED : device.bondStatus;
					device.connectStatus = BridgeDevice.ConnectStatus.STATUS_CONNECTFAILED;
				}
			}
		}.start();
		return true;
	}

	public void reconnectDevice(BridgeDevice device) {
		connectDevice(device, 0);
	}

	public void cancelBond() {
		adapter.cancelDiscovery();
	}

	public void disconnectDevice(BridgeDevice device) {
		manager.releaseConnection(device);
		device.setConnected(false);
		// Set directly instead of waiting for a lost-connection message, so the status is current
		// as soon as this returns.
		device.connectStatus = BridgeDevice.ConnectStatus.STATUS_DISCONNECTED;
	}

	public void send(BridgeDevice device, byte[] data, int length) {
		manager.write(device, data, length);
	}

	public synchronized void registerDataReceiver(DataReceiver receiver) {
		if (!receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}

	public synchronized void unregisterDataReceiver(DataReceiver receiver) {
		receivers.remove(receiver);
	}

	@Override
	public void onData(BtDevice device, byte[] buffer, int length) {
		// The receivers are copied under the lock and called outside it, so a receiver can
		// register or unregister from inside its callback without disturbing this loop or holding
		// the lock.
		ArrayList<DataReceiver> copy;
		synchronized (this) {
			copy = new ArrayList<DataReceiver>(receivers);
		}
		for (DataReceiver receiver : copy) {
			// The cast requires every device given to the manager to be a BridgeDevice.
			receiver.onDataReceived((BridgeDevice) device, buffer, length);
		}
	}

	public void destroy() {
		// Connections close first; once the thread quits, the handler processes no more messages.
		manager.closeAll();
		thread.quit();
	}
}
