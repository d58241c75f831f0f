package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.gardazo.xpos.bt2mode.dbridge4.BtLog.ConnectionHandler;
import com.gardazo.xpos.bt2mode.dbridge4.BtLog.ConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Holds an active connection to a Bluetooth device. The
 * {@link ConnectedThread#run() run} method of this thread reads the incoming
 * data and passes it on to the registered listeners.
 */
class ConnectedThread extends Thread {
	
	private static final String TAG = "IBridgeConnectedThread";
	private static final int BUFFER_SIZE = 1024 * 64;

	private final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final BtDevice device;
	private final ConnectionHandler handler;
	private ArrayList<ConnectionListener> listeners;
	private byte[] buffer;
	private boolean cancelled = false;


	/**
	 * Create a ConnectedThread of a BluetoothSocket, get
	 * {@link BluetoothSocket#getInputStream() getInputStream} and
	 * {@link BluetoothSocket#getOutputStream() getOutputStream}.
	 * 
	 * @param socket
	 *            The connected socket.
	 * @param device
	 *            The connected device.
	 * @param handler
	 *            Handler that receives the connection messages.
	 * @param receivers
	 *            Listeners that receive the incoming data.
	 */
	public ConnectedThread(BluetoothSocket socket, BtDevice device, ConnectionHandler handler,
			ArrayList<ConnectionListener> receivers) {
		Log.d(TAG, "create ConnectedThread: " + device.getDeviceName());
		this.socket = socket;
		this.device = device;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		this.handler = handler;
		this.listeners = receivers;
		this.buffer = new byte[BUFFER_SIZE];

		// Get the BluetoothSocket input and output streams
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "temp sockets not created", e);
		}

		inputStream = tmpIn;
		outputStream = tmpOut;
		cancelled = false;
	}


	/**
	 * Read data from the InputStream and pass it to the listeners until the
	 * connection is lost.
	 */
	@Override
	public void run() {
		Log.i(TAG, "BEGIN mConnectedThread");
		
		int bytes = 0;
		// This local 1 KB array, not the 64 KB field, is what reads fill and listeners receive.
		byte[] buffer = new byte[1024];
		// Loops until read throws; an IOException is the only exit, including after cancel()
		// closes the socket.
		while (true) {
			try {
				
				// Read from InputStream until the device is unavailable
				bytes = inputStream.read(buffer);
				
				// Each read replaces the device's shared buffer and length; a listener that keeps
				// the array past onData sees it overwritten by the next read. A read returning -1
				// at end of stream is stored and passed on as-is.
				this.device.buffer = buffer;
				this.device.length = bytes;
				
				if(listeners != null) {
					// Iterating a clone lets listeners be added or removed elsewhere while this
					// loop runs without breaking the iteration.
					ArrayList<ConnectionListener> listenersCopy = (ArrayList<ConnectionListener>)listeners.clone();
					int numListeners = listenersCopy.size();
					
					for(int i = 0; i < numListeners; i++) {
						ConnectionListener listener = listenersCopy.get(i);
						// Checked per listener, so a device that goes inactive mid-dispatch stops
						// receiving data for the remaining listeners.
						if(device.isActive()) {
							listener.onData(device, device.buffer, device.length);
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
				connectionLost(e.getMessage());
				break;
			}
		}
	}

	
	/**
	 * Mark the device as disconnected, send a failure message to the handler
	 * and close the socket unless the connection was cancelled.
	 */
	private void connectionLost(String exceptionMsg) {
		if(device != null) {
			device.setConnected(false);
		}
		
		// What 2 means is left to the handler; the device travels in obj and the exception text
		// under "exception".
		Message msg = handler.obtainMessage(2);
		msg.obj = device;
		Bundle bundle = new Bundle();
		bundle.putString("exception", exceptionMsg);
		msg.setData(bundle);
		handler.sendMessage(msg);
		// release temp socket
		if (!cancelled) {
			ConnectedThread.closeSocket(socket);			
		}
	}


	/**
	 * Write data to the connected OutputStream.
	 * 
	 * @param buf
	 *            The data write to OutputStream.
	 * @param length number of bytes to write
	 */
	public void write(byte[] buf, int length) {
		try {
			// The bytes are copied into the 64 KB field and sent from there, up to its size.
			int len = Math.min(length, this.buffer.length);
			System.arraycopy(buf, 0, buffer, 0, len);
			
			BtLog.log("write data in Connections's ConnectionThread:" + length);
			
			outputStream.write(this.buffer, 0, len);
			outputStream.flush();
		} catch (IOException e) {
			// Write failures go to the handler as message 32 with the device and exception text;
			// the read thread keeps running.
			Message msg = handler.obtainMessage(32);
			msg.obj = device;
			Bundle bundle = new Bundle();
			bundle.putString("exception", e.getMessage());
			msg.setData(bundle);
			handler.sendMessage(msg);
			
			BtLog.log("Exception during write");
			Log.e(TAG, "Exception during write", e);
		}

	}


	/**
	 * Close the socket and its streams.
	 */
	public void cancel() {
		// Set before closing so run()'s connectionLost sees it and skips the second close.
		cancelled = true;
		ConnectedThread.closeSocket(socket);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		
		if(other != null && other instanceof ConnectedThread) {
			ConnectedThread conn = (ConnectedThread)other; 
			// Two threads count as equal when their devices are equal, whatever their sockets.
			result = conn.device.equals(this.device);
		}
		
		return result;
	}
	
	public BtDevice getDevice() {
		return (this.device);
	}
	
	/**
	 * Closes input, output, then the socket, each in its own try so one failure does not stop the
	 * rest; a null socket is ignored.
	 */
	static void closeSocket(BluetoothSocket sock) {
		if (sock != null) {
			try {
				InputStream is = sock.getInputStream();
				if (is != null) {
					is.close();						
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			
			try {
				OutputStream os = sock.getOutputStream();
				if (os != null) {
					os.close();
				}	
			} catch (IOException oe) {
				oe.printStackTrace();
			}
			
			try {
				sock.close();
			} catch (IOException se) {
				se.printStackTrace();
			}
			
		}
	}
}
