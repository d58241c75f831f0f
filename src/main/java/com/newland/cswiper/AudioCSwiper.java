/*
 * Drives an audio-jack card reader through the ME11 driver and reports every outcome to a
 * CNLSwiperListener. The public calls getKSN, startCSwiper, doEmvApp and doSecondIssuance each
 * start a worker thread, which connects when needed and talks to the reader. The worker then
 * stores its result in a shared field (ksn, decodedResult or lastError) and posts a prebuilt
 * Runnable to the Handler, which calls the listener on the Handler's thread. A headset broadcast
 * receiver tracks plug and unplug and clears the cached KSN. setAmount must come before doEmvApp,
 * and doSecondIssuance needs the EmvTransController left by an earlier doEmvApp.
 */
package com.newland.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.newland.me.ME11Driver;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.external.me11.ME11External;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Created by CSwiper2.newInstance as the single reader object.
 */
final class AudioCSwiper extends CSwiper2 {

    /**
     * Link state as tracked here: only connectDevice sets CONNECTED, while a failed connect,
     * disconnectDevice and a headset unplug set DISCONNECTED.
     */
    public enum ConnectionState {
        /**
         * 已连接
         */
        STATE_CONNECTED,
        /**
         * 已断开
         */
        STATE_DISCONNECTED;
    }

    //-- logger
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(AudioCSwiper.class);

    /**
     * May be swapped by setDelegate; each Runnable checks it for null when it runs, so reports
     * made while it is null are dropped.
     */
    private CNLSwiperListener listener;

    private Context context;

    private DeviceDriver driver;

    private Device audioDevice;

    private Handler handler;

    private HeadsetReceiver headsetReceiver;

    /**
     * The last plug state the receiver saw; it starts false, so the first broadcast showing a
     * headset with a microphone counts as a plug-in.
     */
    private boolean headsetPlugged = false;

    private ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;

    /**
     * Error waiting for errorRunnable; workers and callbacks set it just before posting, and the
     * Runnable reads it only when it runs.
     */
    private CSwiperError lastError;

    /**
     * Passed as the WorkingKey slot to openCardReader on every swipe.
     */
    public static final int WORKING_KEY_INDEX = 4;

    /**
     * Looked up again from audioDevice on every swipe.
     */
    private ME11External me11External;

    /**
     * Empty means no KSN is known; KsnCallback fills it, and plug or unplug clears it.
     */
    private String ksn = "";

    /**
     * Stays empty until setAmount is called; doEmvApp parses both amount fields.
     */
    private String amountAuthorized = "";

    private String amountOther = "";

    /**
     * Each worker field holds only the latest thread of its kind: a new call replaces it without
     * interrupting the old thread, and stopCSwiper interrupts whichever thread is held.
     */
    private Thread ksnThread; // 获取ksn线程

    private Thread swipeThread; // 刷卡线程

    private Thread emvThread; // emv 线程

    private Thread secondIssuanceThread; // 二次授权线程

    /**
     * Set by doEmvApp and kept so SecondIssuanceThread can reuse it.
     */
    private EmvTransController emvController;

    /**
     * Written by a worker thread or EMV callback, then read and cleared by decodeRunnable on the
     * Handler's thread.
     */
    private SwipeResult decodedResult = null;

    private ME11SwipResult swipResult;

    /**
     * Each Runnable below is posted to handler, so listener calls happen on the Handler's thread;
     * each one reads shared fields when it runs, not when it is posted.
     */
    private Runnable unplugRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onDeviceUnplugged();
            }
        }
    };

    private Runnable plugRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onDevicePlugged();
            }
            // The receiver has already cleared the KSN, but clearing it again here also drops a
            // KSN that arrived between the broadcast and this run.
            ksn = "";
        }
    };

    private Runnable interruptRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onInterrupted();
            }
        }
    };

    private Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            // Two errors posted before the first run are one report: the later run finds none.
            if (listener != null && lastError != null) {
                listener.onError(lastError.code, lastError.message);
            }
            lastError = null;
        }
    };

    private Runnable waitingDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onWaitingForDevice();
            }
        }
    };

    private Runnable deviceDetectedRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onDeviceDetected();
            }
        }
    };

    private Runnable waitingSwipeRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onWaitingForCardSwipe();
            }
        }
    };

    private Runnable ksnReadyRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends whatever ksn holds at run time.
            if (listener != null) {
                listener.onGetKsnCompleted(ksn);
            }
        }
    };

    private Runnable iccDetectedRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onDetectIcc();
            }
        }
    };

    private Runnable decodeRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null && decodedResult != null) {
                // The listener gets track2 and track3 joined into one string, and ksn joined with
                // its suffix as another; for example, ksn "AB" with suffix "CD" is sent as "ABCD".
                listener.onDecodeCompleted("", decodedResult.getKsn(),
                        decodedResult.getTrack2() + decodedResult.getTrack3(),
                        decodedResult.getReservedInt(), decodedResult.getTrack2Length(),
                        decodedResult.getTrack3Length(), decodedResult.getExtHead(),
                        decodedResult.getAccountNo(), decodedResult.getValidDate(),
                        decodedResult.getReservedA(), decodedResult.getExtTail(),
                        decodedResult.getKsn() + decodedResult.getKsnSuffix(),
                        decodedResult.getTail(), decodedResult.isEmv());
            }
            // Cleared after use, so a repeated post sends nothing until a new result is stored.
            decodedResult = null;
        }
    };

    public AudioCSwiper(Context context, CNLSwiperListener listener) {
        this.context = context;
        this.listener = listener;
        driver = new ME11Driver();
        // new Handler() binds to the Looper of the constructing thread, which must have one; every
        // listener callback runs on that thread.
        handler = new Handler();
        registerHeadsetReceiver();

    }

    /**
     * Produces lower-case hex, two characters per byte; for example, {0x0A, 0xFF} gives "0aff",
     * and an empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() < 2) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Reads len bytes from offset as 2*len BCD digits, shows any 'E' as '*', and cuts the text at
     * the first 'F' unless that 'F' is the first character; for example, decoded "621234F" becomes
     * "621234".
     */
    public static String bcdToString(byte[] bcd, int offset, int len) {
        String str = ISOUtils.bcd2str(bcd, offset, len * 2, false);
        str = str.replace('E', '*');
        int index = str.indexOf('F');
        return index > 0 ? str.substring(0, index) : str;
    }

    /**
     * 连接设备(ME11)
     */
    private void connectDevice() throws Exception {
        // One lock, this swiper, for connecting and disconnecting.
        synchronized (this) {
            // A call made while connected does nothing, so every worker can call this before it
            // uses audioDevice.
            if (ConnectionState.STATE_DISCONNECTED != connectionState) {
                logger.info("illegal audio state to connect!" + connectionState);
                return;
            }
            try {
                // The connection parameters carry KsnCallback; its single-String method is where a
                // KSN arrives.
                AudioPortV100ConnParams connParams = new AudioPortV100ConnParams(
                        new KsnCallback());
                audioDevice = driver.connect(context, connParams, new DeviceEventListener() {
                    @Override
                    public void onEvent(com.newland.mtype.event.DeviceEvent deviceEvent,
                                        android.os.Handler handler) {
                        // Every event is handled as a connection close.
                        handleConnectionClose((ConnectionCloseEvent) deviceEvent, handler);
                    }

                    public void handleConnectionClose(ConnectionCloseEvent event,
                                                      android.os.Handler handler) {
                        // The interrupt is posted before disconnecting, so the listener hears
                        // onInterrupted, and the next connect then starts from DISCONNECTED.
                        AudioCSwiper.this.handler.post(interruptRunnable);
                        disconnectDevice();
                    }

                    @Override
                    public android.os.Handler getUIHandler() {
                        return null;
                    }
                });
                // Set only after connect returns; a throw leaves the state DISCONNECTED.
                connectionState = ConnectionState.STATE_CONNECTED;
            } catch (Throwable e) {
                logger.error("connect to audio device failed!", e);
                connectionState = ConnectionState.STATE_DISCONNECTED;
                // Exceptions and Errors are rethrown unchanged after the state reset; callers
                // catch Exceptions and report DEVICE_CONNECT_FAILED.
                if (e instanceof Exception) {
                    throw (Exception) e;
                } else if (e instanceof Error) {
                    throw (Error) e;
                }
            }
        }
    }

    /**
     * Copies len bytes from offset and decodes them with the platform default charset; a range
     * past the end of the array throws.
     */
    public static String bytesToString(byte[] bytes, int offset, int len) {
        byte[] ksnbytes = new byte[len];
        System.arraycopy(bytes, offset, ksnbytes, 0, len);
        return new String(ksnbytes);
    }

    /**
     * Given in the connection parameters; of its members, only the single-String method has code,
     * and the rest are empty.
     */
    private class KsnCallback implements com.a.a.a.b {

        @Override
        public void a(String ksn) {
            // A null value is reported as KSN_FAILED.
            if (ksn == null) {
                lastError = CSwiperError.KSN_FAILED;
                handler.post(errorRunnable);
            } else {
                // a KSN made only of 0x3F bytes means the reader has not been initialized
                int len = ksn.length() / 2;
                String checkKsn = "";
                for (int i = 0; i < len; i++) {
                    checkKsn += "3F";
                }
                // The pattern is "3F" repeated once per two characters of input, so a 20-character
                // input is checked against ten pairs. The compare ignores case, so "3f3f…" also
                // matches; an odd-length input never matches, and an empty input counts as not
                // initialized.
                if (!ksn.equals("") && !ksn.equalsIgnoreCase(checkKsn)) {
                    // Cached, so later getKSN calls answer at once.
                    AudioCSwiper.this.ksn = ksn;
                    handler.post(ksnReadyRunnable);
                } else {
                    lastError = CSwiperError.READER_NOT_INITIALIZED;
                    handler.post(errorRunnable);
                }
            }
        }

        @Override
        public void a(int arg0, String arg1) {
        }

        @Override
        public void a(com.a.a.a.c arg0) {

        }

        @Override
        public void a(int arg0) {

        }

        @Override
        public void a(byte[] arg0, int arg1) {

        }

        @Override
        public void b() {
        }

        @Override
        public void c() {
        }

        @Override
        public void d() {
        }

        @Override
        public void e() {
        }


        @Override
        public void a() {

        }
    }

    /**
     * 断开连接
     */
    private void disconnectDevice() {
        synchronized (this) {
            try {
                // Worker threads are interrupted before the device is destroyed; if stopping
                // fails, destruction still goes ahead.
                stopCSwiper();
            } catch (Exception e) {
                logger.info("stopCSwiper failed", e);
            } finally {
                try {
                    if (audioDevice != null) {
                        if (audioDevice.isAlive()) {
                            audioDevice.destroy();
                        }
                    }
                    audioDevice = null;
                } catch (Exception e) {
                    logger.info("failed to destroy audio device!", e);
                } finally {
                    // Whatever destroy does, the link ends null and DISCONNECTED, so the next
                    // connectDevice opens a new one.
                    audioDevice = null;
                    connectionState = ConnectionState.STATE_DISCONNECTED;
                }
            }
        }
    }

    /**
     * Registered at top priority for plug and media-button broadcasts; it reports only changes of
     * headsetPlugged.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {
                // Aborting stops an ordered media-button broadcast from reaching lower-priority
                // receivers.
                abortBroadcast();
            }
            if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                boolean hasMicPlugged = hasHeadsetMic(intent);
                // A headset without a microphone counts as unplugged.
                if (headsetPlugged && !hasMicPlugged) { // unplugged
                    headsetPlugged = false;
                    ksn = "";
                    // Only the state is reset here; audioDevice stays until the next connectDevice
                    // replaces it.
                    connectionState = ConnectionState.STATE_DISCONNECTED;
                    handler.post(unplugRunnable);

                } else if (!headsetPlugged && hasMicPlugged) { // plugged
                    headsetPlugged = true;
                    ksn = "";
                    handler.post(plugRunnable);
                }
            }
        }

    }

    /**
     * Both extras must be at least 1, and a missing extra reads as 0; for example, state 1 with
     * microphone 0 gives false, and a null intent gives false.
     */
    private static boolean hasHeadsetMic(Intent intent) {
        if (intent != null) {
            final int state = intent.getExtras().getInt("state");
            final int microphone = intent.getExtras().getInt("microphone");
            return state < 1 || microphone < 1 ? false : true;
        } else {
            return false;
        }
    }

    /**
     * Registers only once while the field is set; any failure is printed and nothing more.
     */
    private void registerHeadsetReceiver() {
        try {
            if (headsetReceiver == null) {
                headsetReceiver = new HeadsetReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
                // Top priority puts this receiver first for ordered broadcasts, which
                // abortBroadcast in onReceive needs.
                intentFilter.setPriority(Integer.MAX_VALUE);
                context.registerReceiver(headsetReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If unregistering throws, the field keeps the receiver, because the reset comes after the
     * call.
     */
    private void unregisterHeadsetReceiver() {
        try {
            if (headsetReceiver != null) {
                context.unregisterReceiver(headsetReceiver);
            }
            headsetReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registering a null receiver returns the last sticky HEADSET_PLUG intent without listening;
     * when there is none it returns null, and the result is false.
     */
    private boolean isHeadsetPlugged() {
        boolean hasMicPlugged = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        hasMicPlugged = hasHeadsetMic(context.registerReceiver(null, intentFilter));
        return hasMicPlugged;
    }

    @Override
    public void deleteCSwiper() {
        // Order matters: disconnect first, which also stops the workers, then stop listening for
        // headset broadcasts, then let the base class clear the singleton.
        this.disconnectDevice();
        unregisterHeadsetReceiver();
        super.deleteCSwiper();
    }

    @Override
    protected CNLSwiperListener getDelegate() {
        return listener;
    }

    @Override
    protected void setDelegate(CNLSwiperListener delegate) {
        this.listener = delegate;
    }

    @Override
    public boolean isDevicePresent() {
        // Reflects only the link state, so a plugged-in headset with no connection reads false.
        return ConnectionState.STATE_CONNECTED == connectionState ? true : false;
    }

    @Override
    public void stopCSwiper() {
        // Interrupt only sets each thread's flag; the references are then dropped, so a later stop
        // does not touch the same threads.
        if (ksnThread != null) {
            ksnThread.interrupt();
            ksnThread = null;
        }
        if (swipeThread != null) {
            swipeThread.interrupt();
            swipeThread = null;
        }
        if (emvThread != null) {
            emvThread.interrupt();
            emvThread = null;
        }
        if (secondIssuanceThread != null) {
            secondIssuanceThread.interrupt();
            secondIssuanceThread = null;
        }
    }


    @Override
    public void setAmount(String auth, String other, String currencyCode) {
        // Only stored; doEmvApp parses them with new BigDecimal, so "12.50" works, while "" or
        // "12,50" makes the EMV start fail.
        amountAuthorized = auth;
        amountOther = other;
    }

    @Override
    public void getKSN() {
        // Answers asynchronously: with no headset microphone the listener gets onWaitingForDevice,
        // a cached KSN is sent at once, and otherwise the thread connects.
        ksnThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Reads the sticky broadcast rather than headsetPlugged, so it reflects the jack
                // even before the receiver has seen a change.
                if (!isHeadsetPlugged()) {
                    handler.post(waitingDeviceRunnable);
                    return;
                } else {
                    if (!ksn.equals("")) {
                        handler.post(ksnReadyRunnable);
                        return;
                    } else {
                        try {
                            // On success the KSN comes back later through KsnCallback, not in this
                            // thread. It comes only on connecting, so a link that has none already
                            // is told as a KSN failure.
                            if (ConnectionState.STATE_CONNECTED == connectionState) {
                                lastError = CSwiperError.KSN_FAILED;
                                handler.post(errorRunnable);
                                return;
                            }
                            connectDevice();
                        } catch (Exception e) {
                            e.printStackTrace();
                            lastError = CSwiperError.DEVICE_CONNECT_FAILED;
                            handler.post(errorRunnable);
                            return;
                        }
                    }
                }

            }
        });

        ksnThread.start();

    }

    @Override
    public void startCSwiper(final int timeout, final byte[] aid, final byte[] masterKey,
                             final byte[] f2048AndAid, final int workingKeyIndex) {
        // Connects if needed, then calls openCardReader for either the swiper or the IC card
        // module with a timeout in seconds, reading tracks two and three; the result goes out as
        // onDetectIcc, onDecodeCompleted or onError.
        swipeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    connectDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                    lastError = CSwiperError.DEVICE_CONNECT_FAILED;
                    handler.post(errorRunnable);
                    return;
                }
                try {
                    // Fetched after connecting, because each new link replaces audioDevice.
                    me11External = (ME11External) audioDevice.getExModule("ME11_EXTERNAL");
                    // Posted before the blocking reader call, so the listener hears it while the
                    // reader waits.
                    handler.post(waitingSwipeRunnable);

                    swipResult = me11External.openCardReader(new ModuleType[]{
                                    ModuleType.COMMON_SWIPER,
                                    ModuleType.COMMON_ICCARD},
                            timeout, TimeUnit.SECONDS,
                            new SwiperReadModel[]{SwiperReadModel.READ_SECOND_TRACK,
                                    SwiperReadModel.READ_THIRD_TRACK},
                            (byte) 100,
                            "BY_JIFUBAO_MODEL",
                            new WorkingKey(WORKING_KEY_INDEX),
                            f2048AndAid,
                            aid,
                            masterKey);


                    // A null or non-SUCCESS result counts as SWIPE_FAILED; otherwise only the
                    // first read model decides the branch below.
                    if (swipResult == null || swipResult.getRsltType() != SwipResultType.SUCCESS) {
                        lastError = CSwiperError.SWIPE_FAILED;
                        handler.post(errorRunnable);
                    } else {
                        ModuleType[] swipedTranTypes = swipResult.getReadModels();
                        if (swipedTranTypes[0] == ModuleType.COMMON_ICCARD) {
                            // An IC card only raises onDetectIcc; this branch reads no card data.
                            handler.post(iccDetectedRunnable);
                        } else if (swipedTranTypes[0] == ModuleType.COMMON_SWIPER) {
                            byte[] ksnByteArray = swipResult.getKsn();
                            String ksn = ksnByteArray == null ? "" : toHex(ksnByteArray);
                            // The KSN is hex; 20 or more characters (10 bytes) give a suffix from
                            // character 4 on, so a 10-byte KSN yields a 16-character suffix, and
                            // anything shorter gives empty.
                            String ksnSuffix = ksn.length() < 20 ? "" : ksn.substring(4);
                            byte[] track2ByteArray = swipResult.getSecondTrackData();
                            String track2 = track2ByteArray == null ? "" : toHex(track2ByteArray);
                            // Lengths count bytes, half the hex length: a 19-byte track gives 38
                            // characters and a length of 19.
                            int track2Length = track2.equals("") ? 0 : track2.length() / 2;
                            byte[] track3ByteArray = swipResult.getThirdTrackData();
                            String track3 = track3ByteArray == null ? "" : toHex(track3ByteArray);
                            int track3Length = track3.equals("") ? 0 : track3.length() / 2;
                            byte[] tailExtByteArray = swipResult.getExtInfo();
                            String extInfo = tailExtByteArray == null ? "" : toHex(tailExtByteArray);
                            // Extra info of at least 12 hex characters (6 bytes) splits into its
                            // first 8 characters and the rest, so 6 bytes give parts of 8 and 4;
                            // anything shorter leaves both empty.
                            String tailExt = extInfo.length() < 12 ? "" : extInfo.substring(0, 8);
                            String reservedA = extInfo.length() < 12 ? "" : extInfo.substring(8);

                            String trackAcctNo = swipResult.getAccount().getAcctNo() == null ? "" : swipResult.getAccount().getAcctNo();
                            String validdate = swipResult.getValidDate() == null ? "" : swipResult.getValidDate();

                            // The arguments go by position: tailExt fills extHead and the local
                            // reservedA fills extTail, while the reservedA and pinBlock parameters
                            // get empty text and emv is false.
                            decodedResult = new SwipeResult(ksn, ksnSuffix, trackAcctNo, validdate,
                                    "", tailExt, reservedA, 0, "", track2Length, track2,
                                    track3Length, track3, false, "");

                            handler.post(decodeRunnable);
                        } else {
                            lastError = CSwiperError.SWIPE_FAILED;
                            handler.post(errorRunnable);
                        }
                    }
                } catch (Exception e) {
                    // If the reader call throws InterruptedException, for example after
                    // stopCSwiper, the listener hears onInterrupted, not an error.
                    if (e instanceof InterruptedException) {
                        handler.post(interruptRunnable);
                    } else {
                        lastError = CSwiperError.OPEN_READER_FAILED;
                        handler.post(errorRunnable);
                    }
                }
            }
        });

        swipeThread.start();
    }

    @Override
    public void doEmvApp() {

        // Connects, builds a controller bound to the listener below, then starts the transaction
        // with the stored amounts; emvController is kept for doSecondIssuance.
        emvThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    connectDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                    lastError = CSwiperError.DEVICE_CONNECT_FAILED;
                    handler.post(errorRunnable);
                    return;
                }

                com.newland.me.d.c.c emvModule = (com.newland.me.d.c.c) audioDevice.getStandardModule(ModuleType.COMMON_ME11EMV);
                emvController = emvModule.getEmvTransController(new EmvControllerListener() {

                    @Override
                    public void onRequestTransferConfirm(EmvTransController arg0, EmvTransInfo arg1)
                            throws Exception {
                    }

                    @Override
                    public void onRequestSelectApplication(EmvTransController arg0,
                                                           EmvTransInfo arg1) throws Exception {
                    }

                    @Override
                    public void onRequestPinEntry(EmvTransController arg0, EmvTransInfo arg1)
                            throws Exception {

                    }

                    @Override

                    public void onRequestOnline(EmvTransController arg0, EmvTransInfo emvTransInfo)
                            throws Exception {
                        // split the encrypted data block into its fields
                        byte[] encryptData = emvTransInfo.getEncrypt_data();

                        // The whole block as hex; every slice below counts hex characters, two per
                        // byte, so the block must hold at least 63 bytes (126 characters) or
                        // substring throws.
                        String ksn = toHex(encryptData);
                        // The first 10 bytes, read as 20 BCD digits.
                        String accountNo = bcdToString(encryptData, 0, 10);
                        // Characters 20 to 68 are bytes 10 to 33, so track2 always has 48
                        // characters and track2Length is 24; validDate is bytes 34 to 37, and
                        // cardSeq is bytes 38 to 45.
                        String track2 = ksn.substring(20, 68);
                        String validDate = ksn.substring(68, 76);
                        String cardSeq = ksn.substring(76, 92);
                        // Bytes 46 to 52 decoded as text, keeping the first four characters; 23 *
                        // 2 is 46 and 4 * 2 - 1 is 7.
                        String serviceCode = bytesToString(encryptData, 23 * 2, 4 * 2 - 1).substring(0, 4);
                        // Bytes 53 to 62; pinBlock drops the first two of these bytes, and
                        // encryptSign is everything from byte 63 on.
                        String track3 = ksn.substring(106, 126);
                        String pinBlock = track3.substring(4);
                        int track2Length = track2.equals("") ? 0 : track2.length() / 2;
                        String encryptSign = ksn.substring(126);

                        // The arguments go by position: the KSN slot gets track3, the suffix slot
                        // gets pinBlock, the valid-date slot gets serviceCode, extHead gets
                        // validDate, extTail gets cardSeq and tail gets encryptSign; emv is true.
                        decodedResult = new SwipeResult(track3, pinBlock, accountNo, serviceCode,
                                "", validDate, cardSeq, 0, "", track2Length, track2,
                                0, "", true, encryptSign);

                        handler.post(decodeRunnable);


                    }

                    @Override
                    public void onFallback(EmvTransInfo arg0) throws Exception {
                        lastError = CSwiperError.EMV_READ_FAILED;
                        handler.post(errorRunnable);
                    }

                    @Override
                    public void onError(EmvTransController arg0, Exception arg1) {
                        lastError = CSwiperError.EMV_EXCEPTION;
                        handler.post(errorRunnable);
                    }

                    @Override
                    public void onEmvFinished(boolean isSuccess, EmvTransInfo arg1) throws Exception {
                        // Success posts nothing here; card data is sent only from onRequestOnline.
                        if (!isSuccess) {
                            lastError = CSwiperError.EMV_TRANSACTION_FAILED;
                            handler.post(errorRunnable);
                        }
                    }
                });
                // The amounts set earlier by setAmount are used; an empty default or a failing
                // start is told to the listener as an EMV error.
                try {
                    emvController.startEmv(new BigDecimal(amountAuthorized),
                            new BigDecimal(amountOther), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    lastError = CSwiperError.EMV_EXCEPTION;
                    handler.post(errorRunnable);
                }


            }
        });

        emvThread.start();
    }

    @Override
    public void doSecondIssuance(SecondIssuanceRequest request) throws Exception {
        // Runs on its own thread and reports only failures through the listener.
        secondIssuanceThread = new SecondIssuanceThread(request);
        secondIssuanceThread.start();

    }

    private class SecondIssuanceThread extends Thread {

        private SecondIssuanceRequest request;

        public SecondIssuanceThread(SecondIssuanceRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Without a controller from an earlier doEmvApp, nothing is sent to the reader.
            if (emvController == null) {
                lastError = CSwiperError.EMV_CONTROLLER_NULL;
                handler.post(errorRunnable);
                return;
            }
            try {
                // A connect failure and a failed second issuance both report
                // SECOND_ISSUANCE_FAILED.
                connectDevice();
                emvController.secondIssuance(request);
            } catch (Exception e) {
                lastError = CSwiperError.SECOND_ISSUANCE_FAILED;
                handler.post(errorRunnable);
            }

        }
    }

}
