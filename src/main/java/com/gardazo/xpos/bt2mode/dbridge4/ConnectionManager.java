package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import com.gardazo.xpos.bt2mode.dbridge4.BtLog.ConnectionHandler;
import com.gardazo.xpos.bt2mode.dbridge4.BtLog.ConnectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 连接管理
 * 管理所有活动的连接，每个设备只保留一个连接
 */
public final class ConnectionManager {
	// The list exists from the start, so a thread started before the first addListener
	// dispatches to listeners added later.
	private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	private ConnectionList connections;
	private ConnectionHandler handler;
	
	/**
	 * Construction Method
	 * 
	 */
	public ConnectionManager(ConnectionHandler handler) {
		this.handler = handler;
		this.connections = new ConnectionList();
		this.connections.clear();
	}
	
	/**
	 * Add a listener
	 * 
	 * @param receiver
	 *            ConnectionListener Object.
	 */
	public void addListener(ConnectionListener receiver) {
		// Duplicates are ignored, so each listener gets each chunk once.
		if (!listeners.contains(receiver)) {
			listeners.add(receiver);
		}

	}

	/**
	 * Remove a listener.
	 * 
	 * @param receiver
	 *            ConnectionListener Object.
	 */
	void removeListener(ConnectionListener receiver) {
		if (listeners != null) {
			listeners.remove(receiver);
		}
	}
	
	
	/**
	 * Release Connection of a device.
	 * 
	 * @param device
	 *            BtDevice Object.
	 */
	public void releaseConnection(BtDevice device) {
		ConnectedThread found = connections.findThread(device);
		BtLog.log("try to release connection:" + found);
		// Either no connection was registered for this device or it was already removed.
		if(found == null) {		
			BtLog.log("The device[" + device + "] may has been closed.");
		} else {
			found.cancel();
		}
	}
	
	
	public void write(BtDevice device, byte[] buffer, int length) {
		connections.write(device, buffer, length);
	}
	
	
	/**
	 * Mark the device as connected, start a ConnectedThread for the socket
	 * and send a connected message to the handler.
	 * 
	 * @param socket
	 *            BluetoothSocket Object.
	 * @param device
	 *            The connected device.
	 */
	public void onConnected(BluetoothSocket socket, BtDevice device) {
		if(device != null) {
			device.setConnected(true);
		}
		
		BtLog.log("connected:" + device + "socket:" + socket);
		// Threads share the manager's listener list, so later add/remove calls are seen by running
		// threads.
		ConnectedThread conn = new ConnectedThread(socket, device, handler, this.listeners);
		conn.start();
		// The thread is started before it is registered, so data may arrive before findThread can
		// locate it for writes.
		this.connections.add(conn);		
		
		// 发送连接成功消息
		Message msg = handler.obtainMessage(1);
		msg.obj = device;
		handler.sendMessage(msg);
		BtLog.log("connected, after send message.");
	}

	
	/**
	 * Close all connections
	 */
	public void closeAll() {
		connections.cancelAll();
	}
	
	private class ConnectionList {
		private List<ConnectedThread> connectedThreads = new ArrayList<ConnectedThread>();
		/**
		 * Zero-length array used only as a monitor object.
		 */
		private byte[] lock = new byte[0];
		
		public void write(BtDevice device, byte[] buffer, int length) {
			BtLog.log("write data in Connections:" + length);
			if(device != null) {
				// Null buffers and non-positive lengths are dropped silently, as are devices with
				// no live thread.
				if(buffer != null && length > 0) {
					ConnectedThread found = findThread(device);
					if(found != null) {
						found.write(buffer, length);
					}
				}
			}
		}
		
		public void add(ConnectedThread connection) {
			ConnectedThread found = findThread(connection.getDevice());
			// A device keeps only one entry; the old thread is removed from the list but not
			// cancelled here.
			if(found != null) {
				// 移除原有的连接
				synchronized(lock) {
					this.connectedThreads.remove(found);
				}
			} 
			
			synchronized(lock) {
				this.connectedThreads.add(connection);
			}
		}
		
		private ConnectedThread findThread(BtDevice device) {
			ConnectedThread found = null;
			synchronized(lock) {
				for(ConnectedThread ds : this.connectedThreads) {
					if(device.equals(ds.getDevice())) {
						found = ds;
						break;
					}
				}
			}
			return found;
		}
		
		public void clear() {
			synchronized(lock) {
				this.connectedThreads.clear();
			}
		}
		
		public void cancelAll() {
			synchronized(lock) {
				for(ConnectedThread ds : this.connectedThreads) {
					if(ds != null) {
						ds.cancel();
					}
				}
			}
			
			// This clear runs outside the lock.
			this.connectedThreads.clear();
		}
	}

}
