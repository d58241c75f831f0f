/*
 * Bluetooth transport for a card reader: one shared instance wraps a BridgeAdapter, connects to a
 * device by its stored address, and exchanges request and response bytes with it. Callers use
 * getInstance, initialize, setBluetoothAddress, open, then pairs of write and read, and finally
 * close or destroy. The adapter's callback thread appends incoming bytes to receiveBuffer through
 * onDataReceived, while read busy-polls receiveLength until a complete frame has arrived. The
 * inherited quit flag, raised by close, is the only way to stop the polling loops in open and read
 * early, apart from loss of the connection.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BridgeAdapter;
import com.gardazo.xpos.bt2mode.dbridge.BridgeDevice;
import com.vallanor.impay.utils.ByteUtils;
import com.vallanor.impay.utils.LogUtil;

/**
 * Implements BridgeAdapter.DataReceiver so the adapter can push received bytes into this object
 * while it is registered.
 */
public class VPosBluetooth_VER2 extends VPos implements BridgeAdapter.DataReceiver {

    /**
     * An empty address makes open return false at once.
     */
    private String bluetoothAddress = "";
    /**
     * Set only after a confirmed connection; close and setBluetoothAddress use it to decide
     * whether the data receiver must be unregistered.
     */
    private boolean isOpen = false;
    /**
     * Set only after a send succeeds, and cleared at the start of every write; while it is false
     * both read paths return an empty array immediately.
     */
    private boolean isWriting = false;
    /**
     * Created lazily by getInstance and cleared by releaseInstance, so the next getInstance builds
     * a fresh object.
     */
    private static VPosBluetooth_VER2 sInstance = null;
    private BridgeDevice selectedDevice = null;
    private BridgeAdapter bridgeAdapter = null;
    private Context mContext;
    private boolean isConnecting = false;
    /**
     * Lock for the writes to isOpen and isConnecting.
     */
    private Object obj = new Object();
    private boolean isReadable = true;
    /**
     * Passed to connectDevice and used as the poll limit in open (bandTime * 100 polls); open
     * overwrites it with 30, and that value stays until setBandTime is called again.
     */
    private int bandTime = 20;
    private boolean isBonded = false;

    private final static int BUFFER_SIZE = 10240;
    private byte[] receiveBuffer = new byte[BUFFER_SIZE];
    /**
     * Volatile because onDataReceived runs on the adapter's thread while read loops on the
     * caller's thread.
     */
    private volatile int receiveLength = 0;
    /**
     * Receives the bonding callbacks, so it must be set before open whenever bonding is required.
     */
    private QPOSService posService;

    private VPosBluetooth_VER2() {

    }
    protected void setPosService(QPOSService qposService) {
        posService = qposService;
    }


    @Override
    protected boolean initialize(Context context) {
        if (bridgeAdapter == null) {
            try {
                bridgeAdapter = new BridgeAdapter(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        mContext = context;
        return true;
    }

    @Override
    protected void setBandTime(int time) {
        this.bandTime = time;
    }

    @Override
    protected int getBandTime() {
        return bandTime;
    }

    /**
     * Only drops the static reference; it does not disconnect or unregister anything.
     */
    protected void releaseInstance() {

        sInstance = null;
    }

    @Override
    protected boolean isConnected() {
        if (selectedDevice != null && selectedDevice.getConnectStatus() == BridgeDevice.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    protected String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Does nothing without an adapter or a device; the 100 ms and 300 ms pauses surround the
     * disconnect, and clearing selectedDevice makes the next open create a new device from the
     * address.
     */
    private void disconnectBluetooth() {
        LogUtil.info(">>>>>>>>>>>>disconnectbt");
        if (bridgeAdapter == null || selectedDevice == null) {
            return;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bridgeAdapter.disconnectDevice(selectedDevice);
        LogUtil.info("disconnect bt success ");
        selectedDevice = null;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setBluetoothAddress(String blueToothAddress) {
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            bluetoothAddress = "";
            try {
                if (bridgeAdapter != null) {
                    if (isOpen) {
                        bridgeAdapter.unregisterDataReceiver(this);
                    }
                    isOpen = false;
                    disconnectBluetooth();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isOpen = false;
            disconnectBluetooth();
            bluetoothAddress = blueToothAddress;
        }
        // Cleared in both branches so open builds the device from the current address.
        selectedDevice = null;
    }

    public static VPosBluetooth_VER2 getInstance() {
        if (sInstance == null) {
            sInstance = new VPosBluetooth_VER2();
        }
        return sInstance;
    }

    protected boolean isBonded() {
        return isBonded;
    }

    @Override
    public boolean open() {
        boolean result = false;
        // Clears any quit raised by an earlier close so it cannot abort this attempt.
        setNeedQuit(false);
        LogUtil.debug("VPosBluetooth_IVT: open: " + isOpen);
        if (getBluetoothAddress() == null || "".equals(getBluetoothAddress())) {
            LogUtil.info("VPosBluetooth_IVT: bluetooth address is null");
            return result;
        }
        if (bridgeAdapter == null) {
            LogUtil.info("VPosBluetooth_IVT: mAdapter is null");
            return result;
        }
        if (selectedDevice == null) {
            selectedDevice = BridgeDevice.createDevice(bluetoothAddress);
        }
        LogUtil.info("VPosBluetooth_IVT: open state isOpen : " + isOpen + " ,mSelectedDevice.isConnected(): " + selectedDevice.isConnected());

        // When isOpen is true the receiver is already registered.
        if (!isOpen) {
            LogUtil.info("VPosBluetooth_IVT: ___________registerDataReceiver");
            bridgeAdapter.registerDataReceiver(this);
        }
        // Fast path: an already connected device needs no connect, bonding or polling.
        if (selectedDevice.getConnectStatus() == BridgeDevice.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {
            LogUtil.info("VPosBluetooth_IVT: is connet----------------------");
            isOpen = true;
            result = true;
        } else {
            synchronized (obj) {
                isOpen = false;
                isConnecting = true;
            }
            // If the adapter is disabled or connectDevice fails, isConnecting drops to false, the
            // waiting below is skipped and only the cleanup runs.
            if (bridgeAdapter.isEnabled()) {
                bridgeAdapter.setBondRequired(isBondRequired());
                boolean connectFlag = bridgeAdapter.connectDevice(selectedDevice, bandTime);
                if (!connectFlag) {
                    synchronized (obj) {
                        isConnecting = false;
                    }
                }
            } else {
                synchronized (obj) {
                    isConnecting = false;
                }
            }
            if (isConnecting) {

                boolean isCallbackBond = false;
                boolean isContinue = true;
                isBonded = false;
                // This loop has no sleep; it spins until the bond status reaches a final state or
                // the quit flag is raised, and onBluetoothBonding fires only once through
                // isCallbackBond.
                if (isBondRequired()) {
                    // wait until the bonding reaches a final state or the caller quits
                    while (isContinue) {

                        if (selectedDevice.getBondStatus() == BridgeDevice.BondStatus.STATE_BONDING) {
                            if (!isCallbackBond) {
                                posService.onBluetoothBonding();
                                isCallbackBond = true;
                            }
                        } else if (selectedDevice.getBondStatus() == BridgeDevice.BondStatus.STATE_BONDED) {
                            isBonded = true;
                            posService.onBluetoothBonded();
                            break;
                        } else if (selectedDevice.getBondStatus() == BridgeDevice.BondStatus.STATE_BONDFAILED) {
                            posService.onBluetoothBondFailed();
                            break;
                        } else if (selectedDevice.getBondStatus() == BridgeDevice.BondStatus.STATE_BOND_OVERTIME) {
                            posService.onBluetoothBondTimeout();
                            break;
                        } else if (selectedDevice.getBondStatus() == BridgeDevice.BondStatus.STATE_BONDNONE) {
                            posService.onBluetoothBondFailed();
                            break;
                        }
                        // A quit cancels the pending bond; the status check below then fails
                        // unless bonding finished, so open returns false.
                        if (isNeedQuit()) {
                            isContinue = false;
                            bridgeAdapter.cancelBond();
                        }
                    }
                    LogUtil.info("mSelectedDevice.getBondStatus(): " + selectedDevice.getBondStatus());
                    // Any ending other than bonded, including failure, timeout, none or quit,
                    // unregisters, disconnects and returns false.
                    if (selectedDevice.getBondStatus() != BridgeDevice.BondStatus.STATE_BONDED) {
                        isOpen = false;
                        bridgeAdapter.unregisterDataReceiver(this);
                        disconnectBluetooth();
                        return result;
                    }
                } else {
                    isBonded = true;

                }

                long startConnectTs = System.currentTimeMillis();
                int resetTime = 0;
                LogUtil.verbose("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + selectedDevice.getConnectStatus());
                int connectBondFailCount = 0;
                // Cleared again so only a quit raised during the connection polling below can
                // abort it.
                setNeedQuit(false);

                isContinue = true;
                // With 30, the limit below is 3000 polls of about 10 ms each, so roughly 30
                // seconds plus processing time.
                bandTime = 30;
                // poll every 10 ms; a failed connection is retried once
                while (isContinue) {
                    if (isNeedQuit()) {
                        isOpen = false;
                        break;
                    }

                    // The first failure waits 1500 ms, reconnects and restarts the poll count;
                    // because resetTime is then 1, a second failure ends the attempt.
                    if (selectedDevice.getConnectStatus() == BridgeDevice.ConnectStatus.STATUS_CONNECTFAILED) {
                        LogUtil.verbose("connect status =  " + selectedDevice.getConnectStatus());
                        connectBondFailCount = 0;
                        if (resetTime == 1) {
                            isOpen = false;
                            isContinue = false;
                            break;
                        }
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        bridgeAdapter.reconnectDevice(selectedDevice);
                        resetTime++;
                    }
                    // The extra 200 ms pause after connecting delays the return of open before the
                    // first write.
                    if (selectedDevice.getConnectStatus() == BridgeDevice.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {
                        LogUtil.debug(">>>>>>>>>>>>>>>>>connected time: " + (System.currentTimeMillis() - startConnectTs));
                        isOpen = true;
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        isContinue = false;
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The counter is checked before its increment, so the loop gives up after
                    // bandTime * 100 + 1 polls without success.
                    if (connectBondFailCount >= (bandTime * 100)) {
                        isContinue = false;
                        isOpen = false;
                        break;
                    }
                    connectBondFailCount++;
                }
                LogUtil.verbose(">>>>>connect end status =  " + selectedDevice.getConnectStatus());

            }
            // Covers the quit, the second failure and the timeout, and also a connect that never
            // started.
            if (bridgeAdapter != null && !isOpen) {
                LogUtil.info("VPosBluetooth_IVT:  is not open");
                bridgeAdapter.unregisterDataReceiver(this);
                disconnectBluetooth();
            }
            result = isOpen;
        }
        return result;
    }

    @Override
    public void close() {
        LogUtil.debug("VPosBluetooth_IVT: close isOpen: " + isOpen);
        setNeedQuit(true);
        if (bridgeAdapter != null) {
            if (isOpen) {
                bridgeAdapter.unregisterDataReceiver(this);
                synchronized (obj) {
                    isOpen = false;
                }
            }
        }
        synchronized (obj) {
            isOpen = false;
        }
    }


    @Override
    protected void resetReceiveBuffer() {
        receiveLength = 0;
        for (int i = 0; i < 4; i++) {
            receiveBuffer[i] = 0;
        }
    }

    // reads a frame starting with 'M', two length bytes and the payload
    private byte[] readData() {
        // Spins on receiveLength until more than three bytes are buffered, then computes the total
        // as byte 2 (unsigned) plus byte 1 times 256 plus 4; for 4D 00 05 the total is 9, and the
        // copy is returned once exactly 9 bytes are buffered.
        int len = 0;
        int frameLength = 0;
        byte[] buffer = new byte[0];
        try {
            if (!isWriting) {
                return buffer;
            }
            while (true) {
                // Gives up only when the status is not connected and the device flag is also
                // false.
                if (bridgeAdapter == null || selectedDevice == null || (selectedDevice.getConnectStatus() != BridgeDevice.ConnectStatus.STATUS_CONNECTED && !selectedDevice.isConnected())) {
                    LogUtil.info("VPosBluetooth_IVT: read >> is not connected");
                    break;
                }
                len = receiveLength;
                if (len > 3) {
                    // A wrong first byte returns the empty array at once instead of waiting.
                    if (receiveBuffer[0] != 0x4D) {
                        break;
                    }
                    frameLength = receiveBuffer[2];
                    if (frameLength < 0) {
                        frameLength += 256;
                    }
                    frameLength += receiveBuffer[1] * 256;
                    frameLength += 4;
                    if (frameLength == len) {
                        buffer = new byte[len];
                        System.arraycopy(receiveBuffer, 0, buffer, 0, len);
                        break;
                    } else if (frameLength < len) {
                        break;
                    }
                }

                if (isNeedQuit()) {
                    LogUtil.debug("VPosBluetooth_IVT: read >> isNeedQuit");
                    buffer = new byte[0];
                    break;
                }
            }
        } catch (Exception e) {
            buffer = new byte[0];
            e.printStackTrace();
        }
        return buffer;
    }

    // reads a "DP" packet: length at offset 4, 12 header bytes, xor check byte at offset 11
    private byte[] readPacket() {
        // Waits for at least six bytes, checks 'D' and 'P' at offsets 0 and 1, takes the payload
        // length from offsets 4 and 5, and returns once exactly length plus 12 bytes are buffered;
        // a length of 3 waits for 15 bytes.
        byte[] buffer = new byte[0];
        try {
            if (!isWriting) {
                LogUtil.info("Read:!isWrite");
                return buffer;
            }
            byte[] lengthBytes = new byte[2];
            int len = 0;
            while (true) {
                if (bridgeAdapter == null
                        || selectedDevice == null
                        || (selectedDevice.getConnectStatus() != BridgeDevice.ConnectStatus.STATUS_CONNECTED && !selectedDevice
                        .isConnected())) {
                    LogUtil.info("VPosBluetooth_IVT: read >> is not connected");
                    break;
                }
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // The length is read again on every pass, so a header that arrives in several
                // chunks is handled.
                if (receiveLength >= 6) {
                    if (receiveBuffer[0] != 0x44) {

                        LogUtil.info("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (receiveBuffer[1] != 0x50) {
                        LogUtil.info("head[1] != 'P'");
                        return new byte[0];
                    }
                    for (int i = 0, j = 4; i < lengthBytes.length; ++i, ++j) {
                        if (isNeedQuit()) {
                            LogUtil.info("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lengthBytes[i] = receiveBuffer[j];
                    }
                    len = ByteUtils.bytesToInt(lengthBytes);
                }
                if ((receiveLength >= 13 || len == 0)
                        && receiveLength == len + 12) {
                    buffer = new byte[len + 12];
                    System.arraycopy(receiveBuffer, 0, buffer, 0,
                            len + 12);
                    LogUtil.info("Read: " + ByteUtils.toHexString(buffer));
                    // XOR of every byte except offset 11 must equal the byte at offset 11; a
                    // mismatch returns an empty array.
                    byte crc = 0;
                    for (int i = 0; i < buffer.length; ++i) {
                        if (i == 11) {
                            continue;
                        }
                        crc ^= buffer[i];
                    }
                    LogUtil.info("crc: " + (int) crc + ", check: " + (int) buffer[11]);
                    if (crc != buffer[11]) {
                        LogUtil.info("-------crc error------------- " + (int) crc);
                        return new byte[0];
                    }
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.error("Read:" + e.toString());
            buffer = new byte[0];
            e.printStackTrace();
        }
        return buffer;
    }

    @Override
    public byte[] read() {
        if (isPacketMode()) {
            return readPacket();
        } else {
            return readData();
        }
    }

    @Override
    public void write(byte[] msgArr) {
        // Clearing isWriting first means a failed or skipped send leaves read returning an empty
        // array right away.
        LogUtil.info(">>>>>>>>>>>>>>>>.VPosBluetooth_VER2 write: " + (selectedDevice != null && selectedDevice.isConnected()));
        isWriting = false;
        if (!isOpen) {
            LogUtil.debug("VPosBluetooth_IVT: BluetoothIBridgeDevice connected failed");
            return;
        }
        // The buffer is reset before sending so the reply is stored from index 0, where both read
        // paths expect the header.
        resetReceiveBuffer();
        if (selectedDevice != null && bridgeAdapter != null && selectedDevice.getConnectStatus() == BridgeDevice.ConnectStatus.STATUS_CONNECTED) {
            bridgeAdapter.send(selectedDevice, msgArr, msgArr.length);
            isWriting = true;
            LogUtil.info("[write:" + ByteUtils.toHexString(msgArr) + "]");
        } else {
            LogUtil.debug("VPosBluetooth_IVT: write error");
        }
    }

    @Override
    public void onDataReceived(BridgeDevice device, byte[] buffer, int len) {
        LogUtil.verbose("VPosBluetooth_IVT: onDataReceived>>len = " + len);

        if (receiveLength + len <= BUFFER_SIZE) {
            System.arraycopy(buffer, 0, receiveBuffer, receiveLength, len);
            receiveLength += len;
        }
    }

    @Override
    protected void destroy() {
        if (bridgeAdapter != null) {
            try {
                bridgeAdapter.destroy();
            } catch (Exception e) {

            }
        }
        bridgeAdapter = null;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
