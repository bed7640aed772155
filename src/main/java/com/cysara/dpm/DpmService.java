/*
 * Relays device state to a native daemon on the reserved local socket "dpmd" and serves Binder
 * calls that read or change daemon features. A receiver thread connects, retrying every 4 seconds.
 * On connect it queues an init notice, builds the APN map, schedules a WWAN state resend and asks
 * for the TCM setting, then reads length-prefixed Parcels and routes solicited and unsolicited
 * replies. Outgoing requests are DpmRequest parcels that send() posts to DpmSender, which writes
 * them in order on the "DPMSender" thread. Screen, tethering and default-data broadcasts, the
 * subscription listener and the default network callback update the shared _dpmWwanInfo and queue
 * notices, while the TCM status fields are guarded by this object's lock.
 */
package com.cysara.dpm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.TetheringManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemProperties;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
  * @hide
 */
public final class DpmService extends IDpmService.Stub {

    /**
     * Tag handed to every DpmMsg log call from the outer class; DpmSender and DpmReceiver shadow
     * it with their own tags.
     */
    private final static String SUB_TYPE = "SERVICE";
    /**
     * Compile-time false, so every dlog* helper below is a no-op unless this is changed and
     * rebuilt.
     */
    private static final boolean DBG = false;

    /**
     * Bits tested against the integer property persist.vendor.dpm.feature in checkFeatureEnabled;
     * a property value of 9 (1 | 8) passes both the FD and TCM checks, while 4 alone passes
     * neither.
     */
    private static final int DPM_CONFIG_FEATURE_MASK_FD = 1;
    private static final int DPM_CONFIG_FEATURE_MASK_NSRM = 4;
    private static final int DPM_CONFIG_FEATURE_MASK_TCM = 8;
    private static final int DPM_ENABLE_PROPERTY_MASK = 0;

    /**
     * Feature ids written into request bodies. They are not the config mask bits: TCM is id 4 on
     * the wire but bit 8 in the property.
     */
    public static final int FD_FEATURE = 1;
    public static final int CT_FEATURE = 2;
    public static final int TCM_FEATURE = 4;

    /**
     * broadcast intent action for DPM preference changed
     * {@hide}
     */
    public static final String DPM_PREFERENCE_CHANGED_ACTION =
            "com.cysara.dpmframework.DPM_PREFERENCE_CHANGED";

    /**
    * int values indicate the feature id for broadcast.
    */
    public static final String EXTRA_FEATURE_ID = "dpmFeatureId";
    /**
    * int values indicate the parameter of a feature for broadcast.
    */
    public static final String EXTRA_FEATURE_PARAMETER = "dpmFeatureParameter";
    /**
    * int values indicate the enaled value of a feature parameter for broadcast.
    */
    public static final String EXTRA_PARAMETER_VALUE = "dpmParameterValue";

    /**
     * Feature id and parameter put into the DPM_PREFERENCE_CHANGED_ACTION broadcast when the
     * daemon confirms a TCM change.
     */
    public static final int EXTRA_TCM_FEATURE = 2;
    public static final int EXTRA_TCM_FEATURE_ENABLED = 1;

    /**
     * Wire values for TCM status; getTCMFeatureEnabled reports OFF (1) when the daemon has not yet
     * sent any status.
     */
    private enum TCMFeatureType {
       OFF (1),
       ON  (2);
       private final int value;

       private TCMFeatureType(int value) {
          this.value = value;
       }
       public int value() {
          return value;
       }
    }

    private static int PID_INDEX = 0;
    private static int UID_INDEX = 1;
    private static int ELAPSED_TIME_INDEX = 2;

    /**
     * Used to register the broadcast receiver, look up system services and send the sticky
     * preference broadcast.
     */
    private Context mContext;

    static final int DPM_NET_SUBTYPE_WLAN_B = 20;
    static final int DPM_NET_SUBTYPE_WLAN_G = 21;

    /**
     * Request type codes for notifications built here; each is passed to DpmRequest.obtain and
     * tells the daemon how to read the body that follows.
     */
    static final int DPM_S_NOTIFY_SUPL_CHANGE = 22;
    static final int DPM_S_REQ_UPDATE_FD_PARAMS = 23;
    static final int DPM_S_NOTIFY_DDS_CHANGE = 24;
    static final int DPM_S_REQ_UPDATE_FD_PARAMS_XSLOT = 25;

    /**
     * Updated by the broadcast receiver after the screen notice has been queued.
     */
    private boolean mScreenOn;
    /**
     * Tethering flags are set to true only when an active interface matches a tether regex, and
     * all three are cleared together only when the active list is empty.
     */
    private boolean wifiTethered = false;
    private boolean usbTethered = false;
    private boolean bluetoothTethered = false;
    private SubscriptionManager mSubscriptionManager;
    private ConnectivityManager mConnectivityManager;
    private NetworkRequest mobileRequest;

    /**
     * Written by the receiver thread on connect and disconnect and read by the sender thread;
     * while it is null the sender drops every request instead of queuing it.
     */
    LocalSocket mSocket;
    /**
     * Decremented exactly once for each EVENT_SEND the sender handles, whichever path the handling
     * takes.
     */
    int mRequestMessagesPending;
    /**
     * Requests currently in flight, guarded by the list's own monitor: the sender adds before
     * writing and removes after, solicited replies remove by serial, and a disconnect releases and
     * clears them all.
     */
    ArrayList<DpmRequest> mRequestsList = new ArrayList<DpmRequest>();
    Map<String, int[]> processesMap = new HashMap<String, int[]>();
    HandlerThread mSenderThread;
    DpmSender mSender;
    DpmReceiver mReceiver;
    Thread mReceiverThread;

    private static final String CLAT_INTERFACE_NAME = "clat4";
    private int hashSize = 0;
    private boolean bDpmdCmd = true;

    private final static String DPM_APN_TYPE_DEFAULT = "default";
    /**
     * Code stored in the WWAN apn field when a mobile default network appears; equal to
     * ApnTypeToInt.DPM_APN_TYPE_DEFAULT.
     */
    private final static int DPM_APN_TYPE_DEFAULT_INT = 0;
    private static final int MAX_DNS_ADDRS = 2;

///////////////////////////////////////////////////////////

    private static final int NSRM_TURN_OFF = 1;

    /**
     * Snapshot of one radio link. An empty string means no address or interface for that family,
     * and the defaults are state 5 (NetworkStateToInt of UNKNOWN) and subType -1.
     */
    private class DpmRatInfo {
        int networkState;
        int networkType;
        String ipAddrV4 = "";
        String ipAddrV6 = "";
        String ifNameV4 = "";
        String ifNameV6 = "";
        int subType;

        public DpmRatInfo(){
            networkType = ConnectivityManager.TYPE_NONE;
            networkState = NetworkStateToInt(NetworkInfo.State.UNKNOWN);
            subType = -1;
        }
    };

    /**
     * WWAN variant adding roaming, apn and mccMnc; sendWwanStatus serializes all of its fields in
     * a fixed order.
     */
    private class DpmWwanInfo extends DpmRatInfo {
        int roaming = 0;
        int apn = -1;
        String mccMnc = "";

        public DpmWwanInfo(){
            super();
            networkType = ConnectivityManager.TYPE_MOBILE;
        }
    }

    /**
     * Single shared instance, created in the constructor before the receiver thread starts; the
     * network callbacks mutate it and the sender thread reads it in postDpmdUpInit.
     */
    private DpmWwanInfo _dpmWwanInfo;
    DpmWwanInfo getWwanInfo() { return _dpmWwanInfo; }
/////////////////////////////////////////////////////////////////

    private class ApnTypeToInt {
        /**
         * Numeric APN type codes. Any name absent from the map yields DPM_APN_TYPE_INVALID, which
         * equals DPM_APN_TYPE_MAX (9).
         */
        static final int DPM_APN_TYPE_MIN = 0;
        static final int DPM_APN_TYPE_DEFAULT = 0;
        static final int DPM_APN_TYPE_MMS = 1;
        static final int DPM_APN_TYPE_SUPL = 2;
        static final int DPM_APN_TYPE_DUN = 3;
        static final int DPM_APN_TYPE_HIPRI = 4;
        static final int DPM_APN_TYPE_FOTA = 5;
        static final int DPM_APN_TYPE_IMS = 6;
        static final int DPM_APN_TYPE_CBS = 7;
        static final int DPM_APN_TYPE_IA = 8;
        static final int DPM_APN_TYPE_MAX = 9;
        static final int DPM_APN_TYPE_INVALID = DPM_APN_TYPE_MAX;

        /**
         * Filled by constructApnMap, which the receiver thread calls on every successful connect;
         * repeated puts of the same keys leave the map unchanged.
         */
        private final Map<String, Integer> apnCodes = new HashMap<String, Integer>();

        private void constructApnMap() {
            apnCodes.put("default", DPM_APN_TYPE_DEFAULT);
            apnCodes.put("mms", DPM_APN_TYPE_MMS);
            apnCodes.put("supl", DPM_APN_TYPE_SUPL);
            apnCodes.put("dun", DPM_APN_TYPE_DUN);
            apnCodes.put("hipri", DPM_APN_TYPE_HIPRI);
            apnCodes.put("fota", DPM_APN_TYPE_FOTA);
            apnCodes.put("ims", DPM_APN_TYPE_IMS);
            apnCodes.put("cbs", DPM_APN_TYPE_CBS);
            apnCodes.put("ia", DPM_APN_TYPE_IA);
        }

        /**
         * Looks the name up in apnCodes, e.g. "supl" gives 2, while "wifi" or null gives 9. Before
         * constructApnMap has run, every lookup gives 9.
         */
        private int getApnIntValue(String apn){
            Integer value = apnCodes.get(apn);
            if (null == value)
                return DPM_APN_TYPE_INVALID;
            return value.intValue();
        }
     }

    ApnTypeToInt apnToInt = new ApnTypeToInt();

    /**
     * Starts invalid, so the first active default data subscription the listener sees always
     * differs from it and is reported.
     */
    private int currDDSId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;

    // Console logging
    static final int DPM_DEFAULT_LOGLEVEL = 0;
    /**
     * Either of these two values of persist.vendor.dpm.loglevel turns on DpmMsg.ADDTL_MSG in the
     * constructor; any other value, including the default 0, leaves that flag as it is.
     */
    static final int DPM_DEBUG_LOGLEVEL = 0xf86;
    static final int DPM_VERBOSE_LOGLEVEL = 0x1e91;

    // DPM events
    public static final int EVENT_SEND = 1;
    public static final int EVENT_TOGGLE_WIFI = 2;
    /**
     * Posted with a 1000 ms delay after each connect, so postDpmdUpInit runs on the sender thread
     * after the init and feature requests queued at connect.
     */
    public static final int EVENT_POSTDPMDINIT = 3;

    // socket vars and constants
    static boolean isDpmdUp = false;
    /**
     * Static connection flags written by the receiver thread: set up on connect, and marked down
     * and disconnected when the read loop ends.
     */
    static boolean isDpmdDisconnected = false;
    static boolean isDispatched = false;

    /**
     * 8192 bytes bounds outgoing parcels, since the sender throws above it, and sizes the
     * receiver's read buffer.
     */
    static final int DPM_MAX_COMMAND_BYTES = (8 * 1024);

    /**
     * The first int of every incoming parcel; processResponse routes 0 and 1 and drops anything
     * else.
     */
    static final int RESPONSE_SOLICITED = 0;
    static final int RESPONSE_UNSOLICITED = 1;

    /**
     * Connected in the RESERVED namespace of LocalSocketAddress.
     */
    static final String SOCKET_NAME_DPM = "dpmd";

    // DPM request types
    static final int DPM_S_REQ_GET_FEATURE_STATUS = 2;
    /**
     * These reply types arrive as unsolicited messages: processUnsolicited sends GET (3) to
     * handleFeatureStatusNotification and SET (5) to handleFeatureStatusSetResponse.
     */
    static final int DPM_S_RSP_GET_FEATURE_STATUS = 3;
    static final int DPM_S_REQ_SET_FEATURE_STATUS = 4;
    static final int DPM_S_RSP_SET_FEATURE_STATUS = 5;
    static final int DPM_S_NOTIFY_INIT_DONE = 9;
    static final int DPM_S_NOTIFY_WWAN_STATE_CHG = 11;
    static final int DPM_S_NOTIFY_SCREEN_STATE_CHG = 14;
    static final int DPM_S_NOTIFY_TETHERING_STATE_CHG = 15;
    static final int DPM_S_NOTIFY_VENDOR_TRIGGER_STATE_CHG = 16;

    // delay between retries of trying to open dpmd socket
    static final int SOCKET_OPEN_RETRY_MILLIS = 4 * 1000;

    // DPM return status
    public static final int DPM_RET_SUCCESS = 1000;
    /**
     * Results returned by the Binder methods: success is 1000 and every error code is negative.
     */
    public static final int DPM_RET_ERROR = -1;
    public static final int DPM_RET_BUSY = -2;
    public static final int DPM_RET_INVALID_ARGS = -3;
    public static final int DPM_RET_FEATURE_UNSUPPORTED = -4;
    public static final int DPM_RET_FILE_SIZE_TOO_LARGE = -5;
    public static final int DPM_RET_PATH_ACCESS_DENIED = -6;
    public static final int DPM_RET_PATH_NAME_TOO_LONG = -7;
    public static final int DPM_RET_INVALID_VERSION = -8;
    public static final int DPM_RET_INVALID_TRIGGER_TYPE = -9;
    public static final int DPM_RET_TRIGGER_OPERATION_UNSUPPORTED = -10;
    public static final int DPM_RET_NO_MEMORY = -11;
    public static final int DPM_RET_MAX_NO_TRIGGERS = -12;

    // Network status
    public static final int NETWORK_STATE_CONNECTED = 1;
    /**
     * Same codes NetworkStateToInt gives for CONNECTED and DISCONNECTED; the network callbacks
     * compare the cached WWAN state against them.
     */
    public static final int NETWORK_STATE_DISCONNECTED = 4;

    /**
     * Last status the daemon reported (-1 until one arrives) and last status requested. Both are
     * guarded by this object and overwritten by daemon replies, so setTCMFeature skips a request
     * equal to what the daemon last reported.
     */
    private int mTcmRuntimeFeatureStatus = -1;
    private int mTcmRuntimeFeatureRequestedStatus = -1;

    /**
     * Boolean arguments passed to the screen and tethering senders, which encode them as 1 and 0.
     */
    boolean DPM_EVENT_STATE_ON = true;
    boolean DPM_EVENT_STATE_OFF = false;

    /* mwqem consts */
    public static final int MWQEM_S_IPTABLE_INIT = 101;
    public static final int MWQEM_S_IPTABLE_DEINIT = 102;
    public static final int MWQEM_S_IPTABLE_CREATE_FW_MARK_CHAIN = 103;
    public static final int MWQEM_S_IPTABLE_REMOVE_FW_MARK_CHAIN = 104;
    public static final int MWQEM_S_IPTABLE_LQS_CREATE_UID_CHAIN = 105;
    public static final int MWQEM_S_IPTABLE_LQS_REMOVE_UID_CHAIN = 106;
    public static final int MWQEM_S_IPTABLE_LQA_CREATE_UID_CHAIN = 107;
    public static final int MWQEM_S_IPTABLE_LQA_REMOVE_UID_CHAIN = 108;
    public static final int MWQEM_S_IPTABLE_LQA_CREATE_RATIO_CHAIN = 109;
    public static final int MWQEM_S_IPTABLE_LQA_REMOVE_RATIO_CHAIN = 110;
    public static final int MWQEM_S_IPTABLE_LQA_INITIALIZE_CHAIN = 111;
    public static final int MWQEM_S_IPTABLE_LQS_SET_IFACE = 112;

    // feature status setting file
    public static final String systemPath = "/system/etc/dpm/";
    public static final String dataPath = "/data/dpm/";

    private int id = 0;

    private TelephonyManager mTelephonyManager;
    /**
     * Reports the slot of the default data subscription when it changes to an active subscription.
     * currDDSId is updated only after the notice is queued, and only for an active id, so an
     * inactive new id is reported later once it becomes active.
     */
    private final SubscriptionManager.OnSubscriptionsChangedListener mOnSubscriptionsChangedListener =
        new SubscriptionManager.OnSubscriptionsChangedListener() {
            public void onSubscriptionsChanged() {
                int ddsId = SubscriptionManager.getDefaultDataSubscriptionId();
                int slotId = SubscriptionManager.getSlotIndex(ddsId);
                logd(SUB_TYPE, "On sub change currDDSId:" + currDDSId +
                     " new DDS " + ddsId + " slotId " + slotId);

                if ((ddsId != currDDSId) &&
                    (SubscriptionManager.from(mContext).isActiveSubId(ddsId)== true)) {
                    sendDdsChangeId(slotId);
                    currDDSId = ddsId;
                }
            }
        };


    /**
     * Writes queued requests to the dpmd socket on the sender thread.
     */
    public class DpmSender extends Handler implements Runnable {
        private final static String SUB_TYPE = "REQ:SNDR";

        /**
         * Bound to the DPMSender HandlerThread looper, so every socket write happens on that one
         * thread in the order send() posted the messages.
         */
        public DpmSender(Looper looper) {
            super(looper);
        }

        // Only allocated once
        byte[] dataLength = new byte[4];

        //***** Runnable implementation
        @Override
        public void
        run() {
        }


        //***** Handler implementation
        @Override public void
        handleMessage(Message msg) {
            // For EVENT_SEND the message object is the request to write; for EVENT_POSTDPMDINIT it
            // is null and rr is not touched.
            DpmRequest rr = (DpmRequest) msg.obj;
            DpmRequest req = null;
            byte[] data;

            switch(msg.what) {
                case EVENT_SEND:
                    // Tracks whether the pending count has been decremented yet, so the early
                    // return, the normal path, the exception paths and finally together decrement
                    // it exactly once.
                    boolean alreadySubtracted = false;

                    try {
                        LocalSocket s;

                        // One read of the shared field, so a disconnect that nulls mSocket on the
                        // receiver thread does not change the socket used for this write.
                        s = mSocket;

                        // No connection: the request is released and discarded, not kept for a
                        // later connection.
                        if (s == null) {
                            rr.release();
                            mRequestMessagesPending--;
                            alreadySubtracted = true;
                            return;
                        }

                        // The request is listed while it is being written, so a disconnect on the
                        // receiver thread can release it; it is removed again right after a
                        // successful write.
                        synchronized (mRequestsList) {
                            mRequestsList.add(rr);
                        }

                        mRequestMessagesPending--;
                        alreadySubtracted = true;

                        // The parcel is flattened to bytes, then recycled and detached from the
                        // request so it cannot be marshalled or recycled a second time.
                        data = rr.mp.marshall();
                        rr.mp.recycle();
                        rr.mp = null;

                        // A parcel over 8192 bytes raises a RuntimeException that the handler
                        // below catches, removing the request from the list and releasing it.
                        if (data.length > DPM_MAX_COMMAND_BYTES) {
                            throw new RuntimeException(
                              "Parcel larger than max bytes allowed! "
                                                          + data.length);
                        }

                        // parcel length in big endian
                        dataLength[0] = dataLength[1] = 0;
                        // Only the low 16 bits of the length are encoded and the top two bytes
                        // stay zero. This is enough, since 8192 is 0x2000; a 300-byte parcel gets
                        // the header 00 00 01 2C.
                        dataLength[2] = (byte)((data.length >> 8) & 0xff);
                        dataLength[3] = (byte)((data.length) & 0xff);

                        // Header and body are written as two writes on the same stream, matching
                        // the 4-byte big-endian prefix that readDPMMessage expects.
                        s.getOutputStream().write(dataLength);
                        s.getOutputStream().write(data);

                        // Once written, the request leaves the in-flight list, so a later
                        // solicited reply with this serial finds no entry and is logged as
                        // unexpected.
                        findAndRemoveRequestFromList(rr.mSerial);
                    } catch (IOException ex) {
                        logw(SUB_TYPE,"IOException " + ex );
                        // A null result after the count was already decremented means the
                        // disconnect cleanup has already released this request, so it returns
                        // without releasing it a second time.
                        req = findAndRemoveRequestFromList(rr.mSerial);
                        // make sure this request has not already been handled,
                        // eg, if processResponse was notified being socket closed
                        if (req == null && alreadySubtracted) {
                            return;
                        }
                        rr.release();
                        return;
                    } catch (RuntimeException exc) {
                        logw(SUB_TYPE, "Uncaught exception " + exc);
                        req = findAndRemoveRequestFromList(rr.mSerial);
                        // make sure this request has not already been handled,
                        // eg, if processResponse was notified being socket closed
                        if (req == null && alreadySubtracted) {
                            return;
                        }
                        rr.release();
                        return;
                    } finally {
                        // Runs only when an exception escaped before either of the in-path
                        // decrements.
                        if (!alreadySubtracted) {
                            mRequestMessagesPending--;
                        }
                    }
                    break;
                case EVENT_POSTDPMDINIT:
                    // Runs on the sender thread, so the WWAN status it queues is written after the
                    // requests queued at connect time.
                    postDpmdUpInit();
                    break;
            }
        }
    }

    /**
     * Reads one message off the wire: a 4-byte big-endian length followed by
     * the serialized Parcel.
     *
     * @return the message length, or -1 at end of stream
     */
    private static int
    readDPMMessage(InputStream is, byte[] buffer)
            throws IOException {
        int countRead;
        int offset;
        int remaining;
        int messageLength;

        // First, read in the length of the message
        offset = 0;
        // InputStream.read may return fewer bytes than asked for, so it loops until all four
        // header bytes are in; a negative count (end of stream) returns -1.
        remaining = 4;
        do {
            countRead = is.read(buffer, offset, remaining);

            if (countRead < 0 ) {
                logw(DpmService.SUB_TYPE, "Hit EOS reading message length");
                return -1;
            }

            offset += countRead;
            remaining -= countRead;
        } while (remaining > 0);

        // Full 32-bit big-endian decode: bytes 00 00 01 2C give 300.
        messageLength = ((buffer[0] & 0xff) << 24)
            | ((buffer[1] & 0xff) << 16)
            | ((buffer[2] & 0xff) << 8)
            | (buffer[3] & 0xff);

        // Then, re-use the buffer and read in the message itself
        offset = 0;
        // The body is read into the same buffer from offset 0, overwriting the header. A length of
        // 0 does one zero-byte read and returns 0. A length above the 8192-byte buffer makes read
        // throw IndexOutOfBoundsException, which the receiver loop catches as a Throwable.
        remaining = messageLength;
        do {
            countRead = is.read(buffer, offset, remaining);

            if (countRead < 0 ) {
                logw(DpmService.SUB_TYPE, "Hit EOS reading message.  messageLength=" + messageLength
                        + " remaining=" + remaining);
                return -1;
            }

            offset += countRead;
            remaining -= countRead;
        } while (remaining > 0);

        return messageLength;
    }

    class DpmReceiver implements Runnable {
        private final static String SUB_TYPE = "REQ:RCVR";
        byte[] buffer;

        public DpmReceiver() {
            // One buffer reused for every message on every connection; its size sets the largest
            // length readDPMMessage can accept.
            buffer = new byte[DpmService.DPM_MAX_COMMAND_BYTES];
        }

        @Override
        public void
        run() {
            // Counts consecutive failed connects and is reset to 0 after each successful one.
            int retryCount = 0;

            // The outer loop reconnects after every disconnect; the thread ends only if a
            // Throwable escapes the loop body.
            try {for (;;) {
                LocalSocket s = null;
                LocalSocketAddress l;

                try {
                    rlog(SUB_TYPE, "DPM creating socket");
                    s = new LocalSocket();
                    l = new LocalSocketAddress(SOCKET_NAME_DPM,
                                LocalSocketAddress.Namespace.RESERVED);
                    s.connect(l);
                } catch (IOException ex){
                    // A failed connect closes the half-made socket before sleeping; an error while
                    // closing is ignored.
                    try {
                        if (s != null) {
                            s.close();
                        }
                    } catch (IOException ex2) {
                        //ignore failure to close after failure to connect
                    }

                    // don't print an error message after the the first time
                    // or after the 8th time

                    if (retryCount == 8) {
                        // The first failure (count 0) is silent, failures 1 to 7 log at info under
                        // DBG, the eighth logs one warning, and later failures are silent; each is
                        // followed by a 4000 ms sleep.
                        logw(SUB_TYPE,
                            "Couldn't find '" + SOCKET_NAME_DPM
                            + "' socket after " + retryCount
                            + " times, continuing to retry silently");
                    } else if (retryCount > 0 && retryCount < 8) {
                        dlogi(SUB_TYPE,
                            "Couldn't find '" + SOCKET_NAME_DPM
                            + "' socket; retrying after timeout");
                    }

                    try {
                        Thread.sleep(SOCKET_OPEN_RETRY_MILLIS);
                    } catch (InterruptedException er) {
                        dlogi(SUB_TYPE, "dpmd socket open retry timer was interrupted");
                    }

                    retryCount++;
                    continue;
                }

                retryCount = 0;

                // The socket is published before anything is queued, since the sender drops
                // requests while mSocket is null.
                mSocket = s;
                rlog(SUB_TYPE, "Connected to '" + SOCKET_NAME_DPM + "' socket");
                isDpmdUp = true;


                // Connect sequence: init notice queued first, APN map built, post-init WWAN resend
                // scheduled for 1000 ms later, then the TCM feature status request. The sender
                // writes them in that order.
                sendInitReq();
                apnToInt.constructApnMap();
                mSender.sendEmptyMessageDelayed(EVENT_POSTDPMDINIT,1000);
                requestFeaturesSettings();
                int length = 0;

                try {
                    InputStream is = mSocket.getInputStream();
                    for (;;) {
                        Parcel p;

                        length = DpmService.readDPMMessage(is, buffer);

                        if (length < 0) {
                            // End-of-stream reached
                            break;
                        }

                        // Each message gets a fresh Parcel, filled from the buffer and rewound to
                        // position 0 so processResponse reads the type word first.
                        p = Parcel.obtain();
                        p.unmarshall(buffer, 0, length);
                        p.setDataPosition(0);

                        // Every response handler, including the TCM status updates and the sticky
                        // broadcast, runs here on the receiver thread.
                        processResponse(p);
                        p.recycle();
                    }
                } catch (java.io.IOException ex) {
                    // An IOException means the socket closed; any other Throwable, such as an
                    // oversized length, also ends the read loop and leads to the same disconnect
                    // cleanup.
                    rlog(SUB_TYPE, "'" + SOCKET_NAME_DPM + "' socket closed"
                            + ex);
                } catch (Throwable tr) {
                    logw(SUB_TYPE, "Uncaught exception read length=" + length +
                        "Exception:" + tr.toString());
                }

                rlog(SUB_TYPE, "Disconnected from '" + SOCKET_NAME_DPM
                      + "' socket");
                // The flags mark the daemon down before the socket is closed and nulled.
                isDpmdUp = false;
                isDpmdDisconnected = true;
                isDispatched = false;

                try {
                    mSocket.close();
                } catch (IOException ex) {
                }

                // With mSocket null, the sender drops new requests until the next connect
                // publishes a socket.
                mSocket = null;
                // Serial numbering restarts for the next connection.
                DpmRequest.resetSerial();

                // Releases requests that were mid-write when the connection dropped; the sender
                // checks for a null removal so it does not release them again.
                synchronized (mRequestsList) {
                    int sz = mRequestsList.size();
                    for (int i = 0; i < sz; i++) {
                        DpmRequest rr = mRequestsList.get(i);
                        rr.release();
                    }
                    mRequestsList.clear();
                }
            }
            }catch (Throwable tr) {
                logw(SUB_TYPE, "Uncaught exception " + tr);
            }
        }
    }
    /*************/
    private void postDpmdUpInit() {
        logd(SUB_TYPE, "starting initialization of components that require dpmd to have started");

        // Resends the cached WWAN state so a newly connected daemon learns the current mobile
        // link, including an empty one if no mobile network has been seen.
        DpmWwanInfo dpmwwaninfo = getWwanInfo();
        if( dpmwwaninfo != null ) {
            // inform dpmd about the current state
            sendWwanStatus(dpmwwaninfo);
        }
 }

    private void requestFeaturesSettings() {
        requestFeatureSettings(TCM_FEATURE);
    }

    /**
     * Body is a parameter count of 1 followed by the feature id; returning true only means the
     * request was queued.
     */
    private boolean requestFeatureSettings(int featureId) {
        DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_GET_FEATURE_STATUS);
        if (rr == null) {
            logw(SUB_TYPE, "requestFeatureSettings: rr=NULL");
            return false;
        }

        // total number of parameters in request
        rr.mp.writeInt(1);
        // The daemon answers with an unsolicited DPM_S_RSP_GET_FEATURE_STATUS, which sets both TCM
        // status fields.
        rr.mp.writeInt(featureId);
        dlogi(SUB_TYPE, "requestFeatureSettings: featureId: " + featureId);
        send(rr);

        return true;
    }

    /**
     * Creates an instance of the DPM service.
     */

    public DpmService(Context context) {
        // Construction order matters: the sender looper must exist before the receiver thread
        // starts, because the receiver posts to mSender as soon as it connects.
        mRequestMessagesPending = 0;
        mContext = context;

        int value;

        SystemProperties.getInt("persist.vendor.dpm.feature", 0);

        // Create a handler for doing message processing on a separate thread.
        mSenderThread = new HandlerThread("DPMSender");
        // The thread must be started before getLooper, which waits for the looper to be prepared
        // and returns null if the thread is not alive.
        mSenderThread.start();
        value = SystemProperties.getInt("persist.vendor.dpm.loglevel", DPM_DEFAULT_LOGLEVEL);
        if (value == DPM_DEBUG_LOGLEVEL || value == DPM_VERBOSE_LOGLEVEL) {
            DpmMsg.ADDTL_MSG = true;
        }

        Looper looper = mSenderThread.getLooper();
        // On a null looper the constructor returns early, so no receiver, listener, callback or
        // receiver thread is set up and mSender stays null.
        if(looper == null ) {
            loge(SUB_TYPE, "Looper obj is NULL.");
            return;
        }
        mSender = new DpmSender(looper);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("android.intent.action.ANY_DATA_STATE");
        filter.addAction(ConnectivityManager.ACTION_TETHER_STATE_CHANGED);
        filter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");


        loge(SUB_TYPE,"DPM SERVICE REGISTER SERVICE FOR NETWORK CHANGE.");
        // The receiver runs on the app's main thread, separate from both the sender and receiver
        // threads.
        context.registerReceiver(mIntentReceiver, filter);

        mSubscriptionManager = SubscriptionManager.from(mContext);
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mConnectivityManager =(ConnectivityManager) mContext.getSystemService(
                             Context.CONNECTIVITY_SERVICE);
        mobileRequest = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        if( mobileRequest == null )
           loge(SUB_TYPE,"mobileRequest obj is NULL.");

        // initialize wwan info
        _dpmWwanInfo = new DpmWwanInfo();

        mReceiver = new DpmReceiver();
        mReceiverThread = new Thread(mReceiver, "DPMReceiver");
        // The receiver thread starts before the listener and the default network callback are
        // registered, so the first network events may arrive before or after the daemon connects.
        mReceiverThread.start();
        mSubscriptionManager.addOnSubscriptionsChangedListener(mOnSubscriptionsChangedListener);
        // This is a default-network callback: its events concern whatever network is the system
        // default, and the callback acts only when that network is of the mobile type.
        mConnectivityManager.registerDefaultNetworkCallback(mMobileNetworkCallback);
    }

    /**
     * Posts EVENT_SEND with the request to the sender thread and returns at once; the result of
     * the write is not reported back to the caller.
     */
    public synchronized void
    send(DpmRequest rr) {
        Message msg = mSender.obtainMessage(EVENT_SEND, rr);
        msg.sendToTarget();
    }

    /**
     * The first int chooses the route: 1 goes to processUnsolicited, 0 to processSolicited, and
     * any other value is dropped with a log under DBG only.
     */
    private void processResponse (Parcel p) {
        int type;

        type = p.readInt();

        if (type == RESPONSE_UNSOLICITED) {
            processUnsolicited (p);
        } else if (type == RESPONSE_SOLICITED) {
            processSolicited (p);
        } else {
            dlogw(SUB_TYPE,
                "malformed message, expected RESPONSE_UNSOLICITED or RESPONSE_SOLICITED, rejecting");
        }
    }

    /**
     * Linear scan under the list's monitor that removes and returns the first request with that
     * serial, or null when none matches.
     */
    private DpmRequest findAndRemoveRequestFromList(int serial) {
        synchronized (mRequestsList) {
            int s = mRequestsList.size();

            for (int i = 0; i < s; i++) {
                DpmRequest rr = mRequestsList.get(i);
                if (rr.mSerial == serial) {
                    mRequestsList.remove(i);
                    return rr;
                }
            }
        }
        return null;
    }

    /**
     * Solicited body: serial, then error code. A non-zero error calls onError before release; zero
     * only releases; an unknown serial is just logged.
     */
    private void processSolicited (Parcel p) {
        int serial, error;

        serial = p.readInt();
        error = p.readInt();

        DpmRequest rr = findAndRemoveRequestFromList(serial);

        if (rr == null) {
            logw(SUB_TYPE, "Unexpected solicited response! sn: "
                    + serial + " error: " + error);
            return;
        }

        if (error != 0) {
            rr.onError(error);
            rr.release();
            return;
        }

        rr.release();
    }

    /**
     * After the type word comes the response id; only the two feature-status replies are handled,
     * and any other id is logged.
     */
    private void processUnsolicited (Parcel p){
        dlogi(SUB_TYPE, "processUnsolicited called");
        int response;

        response = p.readInt();

        switch(response) {

            case DPM_S_RSP_GET_FEATURE_STATUS:
                rlog(SUB_TYPE, "DPM_S_RSP_GET_FEATURE_STATUS");
                handleFeatureStatusNotification(p);
                break;
            case DPM_S_RSP_SET_FEATURE_STATUS:
                rlog(SUB_TYPE, "DPM_S_RESP_SET_FEATURE_STATUS received");
                handleFeatureStatusSetResponse(p);
                break;

            default:
                logw(SUB_TYPE, "UNKOWN Unsolicited Event " + response);
            return;
        }
    }

    //converts Network State string to int
    private int NetworkStateStringToInt(String state) {
        // Same codes as NetworkStateToInt for the matching names, with any other string giving 5;
        // a null argument makes the string switch throw NullPointerException.
        switch(state) {
            case "CONNECTING":
                return 0;
            case "CONNECTED":
                 return NETWORK_STATE_CONNECTED;
            case "SUSPENDED":
                 return 2;
            case "DISCONNECTING":
                 return 3;
            case "DISCONNECTED":
                 return NETWORK_STATE_DISCONNECTED;
            default:
                 return 5;

        }
    }

    /**
     * Maps CONNECTING 0, CONNECTED 1, SUSPENDED 2, DISCONNECTING 3, DISCONNECTED 4 and UNKNOWN 5;
     * any other constant gives -1.
     */
    private int NetworkStateToInt(NetworkInfo.State state) {
        switch(state) {
            case CONNECTING:
                return 0;
            case CONNECTED:
                return NETWORK_STATE_CONNECTED;
            case SUSPENDED:
                return 2;
            case DISCONNECTING:
                return 3;
            case DISCONNECTED:
                return NETWORK_STATE_DISCONNECTED;
            case UNKNOWN:
                return 5;
           default:
               return -1;
       }
    }

    /**
     * Queues the cached WWAN state unless the TelephonyManager or the argument is null. A
     * NullPointerException raised while building the request is caught and logged.
     */
    private void sendWwanStatus(DpmWwanInfo dpmWwanInfo) {

               if ((mTelephonyManager == null)||(dpmWwanInfo == null )) {
                    dlogw(SUB_TYPE,"sendWwanStatus: null TelephonyManager or dpmWwanInfo");
                        return;
               }
            try {

            DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_WWAN_STATE_CHG);
            if (rr == null) {
                logw(SUB_TYPE,"sendWwanStatus: rr=NULL - no updated");
            }

            dlogi(SUB_TYPE,"sendWwanStatus " +
                    "type=" + dpmWwanInfo.networkType +
                    " state=" + dpmWwanInfo.networkState +
                    " subType=" + dpmWwanInfo.subType +
                    " roaming=" + dpmWwanInfo.roaming  +
                    " apn=" + dpmWwanInfo.apn +
                    " ipV4Addr=" + dpmWwanInfo.ipAddrV4 +
                    " ifNameV4=" + dpmWwanInfo.ifNameV4 +
                    " ipV6Addr=" + dpmWwanInfo.ipAddrV6 +
                    " ifNameV6=" + dpmWwanInfo.ifNameV6 +
                    " mccMnc=" + dpmWwanInfo.mccMnc

            );

            // Body layout is five ints (type, state, subType, roaming, apn) then five strings
            // (IPv4 address and interface, IPv6 address and interface, mccMnc); the receiving side
            // reads by position, so the order must stay in step.
            rr.mp.writeInt(dpmWwanInfo.networkType);
            rr.mp.writeInt(dpmWwanInfo.networkState);
            rr.mp.writeInt(dpmWwanInfo.subType);
            rr.mp.writeInt(dpmWwanInfo.roaming);
            rr.mp.writeInt(dpmWwanInfo.apn);

            rr.mp.writeString(dpmWwanInfo.ipAddrV4);
            rr.mp.writeString(dpmWwanInfo.ifNameV4);
            rr.mp.writeString(dpmWwanInfo.ipAddrV6);
            rr.mp.writeString(dpmWwanInfo.ifNameV6);
            rr.mp.writeString(dpmWwanInfo.mccMnc);

            send(rr);
            } catch (NullPointerException npe) {
            logw(SUB_TYPE, "sendWwanStatus: null pointer " +npe);
         }
    }

    /**
     * Body is a parameter count of 1 and then 1 for screen on or 0 for off.
     */
    private void sendScreenState(boolean state) {
        // DPM_S_NOTIFY_SCREEN_STATE_CHG
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_SCREEN_STATE_CHG);
        if (rr == null) {
            logw(SUB_TYPE, "sendScreenState: rr = NULL");
            return;
        }
        // total number of parameters in request
        rr.mp.writeInt(1);
        rr.mp.writeInt((state)?1:0);
        dlogi(SUB_TYPE, "sendScreenState: state: " + state);
        // send msg to thread processing socket communication
        send(rr);
    }

    /**
     * Same layout as the screen notice: count 1, then 1 if any tether kind is active or 0
     * otherwise.
     */
    private void sendTetheringState(boolean state) {
        // DPM_S_NOTIFY_TETHERING_STATE_CHG
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_TETHERING_STATE_CHG);
        if (rr == null) {
            logw(SUB_TYPE, "sendTetheringState: rr = NULL");
            return;
        }
        // total number of parameters in request
        rr.mp.writeInt(1);
        rr.mp.writeInt((state)?1:0);
        dlogi(SUB_TYPE, "sendTetheringState: state: " + state);
        //send msg to thread processing socket communication
        send(rr);
    }

    /**
     * Carries only the request type with no body; queued first on every connect.
     */
    private boolean sendInitReq()
    {

        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_INIT_DONE);
        if (rr == null) {
            logw(SUB_TYPE, "sendinitReq: rr=NULL");
            return false;
         }
             send(rr);

        return true;
    }

    /**
     * Forwards a request the caller has already filled, without adding a parameter count.
     */
    private void sendAppInfoList(DpmRequest requestdata)
    {

        dlogi(SUB_TYPE,"sendAppInfoList");
        send(requestdata );
    }

    /**
     * Count 1 followed by 1 or 0, the same layout as the screen and tethering notices.
     */
    private void sendSuplState(boolean state) {
        // DPM_S_NOTIFY_SUPL_CHANGE
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_SUPL_CHANGE);
        if (rr == null) {
            logw(SUB_TYPE, "sendTetheringState: rr = NULL");
            return;
        }
        rr.mp.writeInt(1);
        rr.mp.writeInt((state)?1:0);
        dlogi(SUB_TYPE, "sendSuplState: state: " + state);
        //send msg to thread processing socket communication
        send(rr);
    }

    /**
     * The argument is a SIM slot index taken from getSlotIndex, not a subscription id.
     */
    private void sendDdsChangeId(int ddsid) {
        // DPM_S_NOTIFY_DDS_CHANGE
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_DDS_CHANGE);
        if (rr == null) {
            logw(SUB_TYPE, "sendDdsChangeId: rr= NULL");
            return;
        }
        // total number of parameters in request
        rr.mp.writeInt(1);
        rr.mp.writeInt(ddsid);
        dlogi(SUB_TYPE, "sendDdsChangeId: ddsId: " + ddsid);
        // send msg to thread processing socket communication
        send(rr);
    }

    /**
     * Body is a count of 2, then the feature id, then the new value. True only means the request
     * was queued; the daemon's result arrives later as DPM_S_RSP_SET_FEATURE_STATUS.
     */
    public boolean requestFeatureSettingsChange(int featureId, int newValue) {

        DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_SET_FEATURE_STATUS);
        if (rr == null) {
            logw(SUB_TYPE, "requestFeatureSettingsChange: rr=NULL");
            return false;
        }

        // total number of parameters
        rr.mp.writeInt(2);

        // first parameter is the feature id
        rr.mp.writeInt(featureId);

        // second parameter is the new value
        rr.mp.writeInt(newValue);

        dlogi(SUB_TYPE, "requestFeatureSettingsChange: feature id: " + featureId
                + " new value: " + newValue);

        send(rr);

        return true;

    }

    /**
     * Only FD and TCM have branches in checkFeatureEnabled, so CONNTRACK takes the default branch
     * and is reported as not enabled.
     */
    public enum FeatureType {
        FD,
        CONNTRACK,
        TCM
    }

    //Feature Check APIs
    public boolean checkFeatureEnabled(FeatureType feature) {
        int value;
        int dpmFeatureSupported;
        boolean isFeatureEnabled = false;

        // The property is read on every call, so a change to it affects the next Binder call
        // without a restart.
        value = SystemProperties.getInt("persist.vendor.dpm.feature", 0);
        switch (feature) {
            case FD:
                // FD needs bit 1: a property value of 9 gives 9 & 1 = 1 and passes, while 8 gives
                // 0 and fails.
                dpmFeatureSupported = (value & DpmService.DPM_CONFIG_FEATURE_MASK_FD);
                if (dpmFeatureSupported == DpmService.DPM_CONFIG_FEATURE_MASK_FD)
                {
                    isFeatureEnabled = true;
                }
                break;
            case TCM:
                dpmFeatureSupported = (value & DpmService.DPM_CONFIG_FEATURE_MASK_TCM);
                if (dpmFeatureSupported == DpmService.DPM_CONFIG_FEATURE_MASK_TCM)
                {
                    isFeatureEnabled = true;
                }
                break;
            default:
                isFeatureEnabled = false;
                break;
        }
        if(isFeatureEnabled == false)
        {
            DpmMsg.loge(DpmService.SUB_TYPE,"Feature " + feature + " is not enabled");
            return false;
        }
        return true;
    }

    /**
     * Single-slot form: count 4 followed by the four timing values in the order given.
     */
    public boolean updateFdConfigParamsInt(int delayTime, int screenOnTime,
                                           int screenOffTime, int tetheringTime)
    {
            DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_UPDATE_FD_PARAMS);
            if (rr == null) {
                DpmMsg.logw(DpmService.SUB_TYPE, "updateFdConfigParamsInt : rr = NULL");
                return false;
            }
            rr.mp.writeInt(4);
            rr.mp.writeInt(delayTime);
            rr.mp.writeInt(screenOnTime);
            rr.mp.writeInt(screenOffTime);
            rr.mp.writeInt(tetheringTime);
            send(rr);
            return true;
    }

    /**
     * Cross-slot form: count 6, the current default-data slot, the target slot, then the four
     * timing values.
     */
    public boolean updateFdConfigParamsInt(int curSlotId, int slotId, int delayTime,
                                           int screenOnTime, int screenOffTime,
                                           int tetheringTime)
    {
            DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_UPDATE_FD_PARAMS_XSLOT);
            if (rr == null) {
                DpmMsg.logw(DpmService.SUB_TYPE, "updateFdConfigParamsInt : rr = NULL");
                return false;
            }
            rr.mp.writeInt(6);
            rr.mp.writeInt(curSlotId);
            rr.mp.writeInt(slotId);
            rr.mp.writeInt(delayTime);
            rr.mp.writeInt(screenOnTime);
            rr.mp.writeInt(screenOffTime);
            rr.mp.writeInt(tetheringTime);
            send(rr);
            return true;
    }

    /**
     * Rejects the call when the TCM bit is off, and returns success without sending when the value
     * equals the last requested or reported one. Otherwise it records the value and queues the
     * change. With a requested status of -1, a call with 2 sends, and a second call with 2 returns
     * at once.
     */
    @Override
    public int setTCMFeature(int value) {
        DpmMsg.logd(DpmService.SUB_TYPE,"setTCMFeature() tcmSetType "+ value);
        synchronized(this)
        {
           if(checkFeatureEnabled(FeatureType.TCM) == false)
           {
               return DPM_RET_FEATURE_UNSUPPORTED;
           }

           if (mTcmRuntimeFeatureRequestedStatus == value) {
              return DPM_RET_SUCCESS;
           }

           mTcmRuntimeFeatureRequestedStatus = value;
           requestFeatureSettingsChange(TCM_FEATURE, value);
        }

        return DPM_RET_SUCCESS;
    }

    /**
     * Returns the last status the daemon reported; -1 means none has arrived yet, and OFF (1) is
     * returned in its place.
     */
    @Override
    public int getTCMFeatureEnabled() {
        DpmMsg.logd(DpmService.SUB_TYPE,"getTCMFeatureEnabled()");
        synchronized(this)
        {
           if(checkFeatureEnabled(FeatureType.TCM) == false)
           {
             return DPM_RET_FEATURE_UNSUPPORTED;
           }

           if (mTcmRuntimeFeatureStatus != -1) {
               return mTcmRuntimeFeatureStatus;
           }

           return TCMFeatureType.OFF.value();
        }
    }

    /**
     * DPM_RET_ERROR here only means no request could be obtained; success means the request was
     * queued, not that the daemon applied it.
     */
    @Override
    public int updateFdConfigParams(int delayTime, int screenOnTime, int screenOffTime,
                                    int tetheringTime)
    {
        boolean retVal = false;
        synchronized(this)
        {
            if(checkFeatureEnabled(FeatureType.FD) == false)
            {
                return DPM_RET_FEATURE_UNSUPPORTED;
            }
            retVal = updateFdConfigParamsInt(delayTime, screenOnTime, screenOffTime,
                                             tetheringTime);
            if(retVal == false) {
                return DPM_RET_ERROR;
            }
        }

        return DPM_RET_SUCCESS;
    }

    /**
     * The current slot is taken from the default data subscription at call time and sent together
     * with the caller's target slot.
     */
    @Override
    public int updateFdConfigParamsXSlot(int slotId, int delayTime, int screenOnTime,
                                         int screenOffTime, int tetheringTime)
    {
        boolean retVal = false;
        synchronized(this)
        {
            if(checkFeatureEnabled(FeatureType.FD) == false)
            {
                return DPM_RET_FEATURE_UNSUPPORTED;
            }

            int curDdsId = SubscriptionManager.getDefaultDataSubscriptionId();
            int curSlotId = SubscriptionManager.getSlotIndex(curDdsId);
            retVal = updateFdConfigParamsInt(curSlotId, slotId, delayTime, screenOnTime,
                                         screenOffTime, tetheringTime);
            if(retVal == false) {
                return DPM_RET_ERROR;
            }
        }

        return DPM_RET_SUCCESS;
    }

    /**
     * The body starts with the feature id; only TCM is handled, and any other id is logged and the
     * rest of the parcel ignored.
     */
    public void handleFeatureStatusNotification(Parcel p) {

        int feature_id;

        feature_id = p.readInt();

        if(feature_id == TCM_FEATURE) {
             handleTcmFeatureStatusNotification(p);
        } else {
             DpmMsg.loge(DpmService.SUB_TYPE,"handleFeatureStatusNotification(): unknown feature id.");
        }
    }

    /**
     * Sets both the reported and the requested status, so a later setTCMFeature with this value is
     * skipped; unlike the set reply, no broadcast is sent.
     */
    public void handleTcmFeatureStatusNotification(Parcel p) {

        final int feature_status = p.readInt();
        synchronized(this) {
            mTcmRuntimeFeatureStatus =  feature_status;
            mTcmRuntimeFeatureRequestedStatus = feature_status;
        }
    }

    /**
     * Same dispatch as the status notification, but for replies to a set request.
     */
    public void handleFeatureStatusSetResponse(Parcel p) {

        int feature_id;

        feature_id = p.readInt();

        if(feature_id == TCM_FEATURE) {
            handleTcmFeatureStatusSetResponse(p);
        } else {
            DpmMsg.loge(DpmService.SUB_TYPE,"handleFeatureStatusNotification(): unknown feature id.");
        }
    }

    /**
     * Body is the resulting status followed by an error code that is read and dropped.
     */
    public void handleTcmFeatureStatusSetResponse(Parcel p) {

        final int feature_status;
        feature_status = p.readInt();
        // error code, not used
        p.readInt();

        DpmMsg.logi(DpmService.SUB_TYPE, "handleTcmFeatureStatusSetResponse(): feature status: "+ feature_status);

        synchronized(this) {
            mTcmRuntimeFeatureStatus = feature_status;
            mTcmRuntimeFeatureRequestedStatus = feature_status;
        }
        // The broadcast carries the status just stored, read again after the lock is released.
        sendPrefChangedBroadcast(EXTRA_TCM_FEATURE, EXTRA_TCM_FEATURE_ENABLED, mTcmRuntimeFeatureStatus);
    }

    /**
     * Checks BROADCAST_STICKY against the calling or own process; if that is denied, the
     * SecurityException is logged and nothing is sent. A sticky broadcast is also delivered to
     * receivers registered later.
     */
    public synchronized void sendPrefChangedBroadcast(int featureId, int featureParameter, int value){
        Intent intent = new Intent(DPM_PREFERENCE_CHANGED_ACTION);
        intent.putExtra(EXTRA_FEATURE_ID, featureId);
        intent.putExtra(EXTRA_FEATURE_PARAMETER, featureParameter);
        intent.putExtra(EXTRA_PARAMETER_VALUE, value);
        try {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BROADCAST_STICKY,
                 "DPM sendPrefChangedBroadcast()");
            mContext.sendStickyBroadcast(intent);
        } catch (SecurityException se) {
            loge(SUB_TYPE,"sendPrefChangedBroadcast() SecurityException: "+ se);
        }
    }

    /**
     * Only addresses that are neither link-local nor loopback count. When several of one family
     * exist, each one that differs from the cache overwrites it, so the last one wins. A family
     * with no such address is cleared afterwards without setting the changed flag: losing only
     * IPv6 while IPv4 stays the same returns false and sends nothing.
     */
    private synchronized boolean updateLinkPropertiesIfChanged(LinkProperties lp){

        if (lp == null) {
                dloge(SUB_TYPE, "update link properties given null lp");
                return false;
            }

        boolean ipV4Present = false;
        boolean ipV6Present = false;

        boolean lp_changed = false;

        for (LinkAddress address : lp.getLinkAddresses()) {
            InetAddress addr = address.getAddress();
            if (addr instanceof Inet4Address) {
                if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
                    if( _dpmWwanInfo.ifNameV4.equals(lp.getInterfaceName()) &&
                        _dpmWwanInfo.ipAddrV4.equals(addr.getHostAddress())) {
                        logd(SUB_TYPE , "dpm: ipv4 link properties are not changed");
                    } else {
                        _dpmWwanInfo.ifNameV4 = lp.getInterfaceName();
                        _dpmWwanInfo.ipAddrV4 = addr.getHostAddress();
                        logd(SUB_TYPE , "dpm: ipv4 link properties are changed");
                        lp_changed = true;
                    }
                    ipV4Present = true;
                }
            } else if (addr instanceof Inet6Address) {
                if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
                    if( _dpmWwanInfo.ifNameV6.equals(lp.getInterfaceName()) &&
                        _dpmWwanInfo.ipAddrV6.equals(addr.getHostAddress())) {
                        logd(SUB_TYPE , "dpm: ipv6 link properties are not changed");
                    } else {
                        _dpmWwanInfo.ifNameV6 = lp.getInterfaceName();
                        _dpmWwanInfo.ipAddrV6 = addr.getHostAddress();
                        logd(SUB_TYPE , "dpm: ipv6 link properties are changed");
                        lp_changed = true;
                    }
                    ipV6Present = true;
                }
            }
        }

        if( !ipV4Present) {
            _dpmWwanInfo.ifNameV4 = "";
            _dpmWwanInfo.ipAddrV4 = "";
        }

        if( !ipV6Present) {
            _dpmWwanInfo.ifNameV6 = "";
            _dpmWwanInfo.ipAddrV6 = "";
        }

        return lp_changed;
    }

//////////////////////////////////////////////////////////////////////////////////////

    private ConnectivityManager.NetworkCallback mMobileNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
            // Only a mobile default network is acted on. State, subType and apn are set first, but
            // a notice is sent only when the addresses or interface differ from the cache. Because
            // onLost resets the addresses, a mobile network that returns with the same address
            // still counts as changed.
            @Override
            public void onAvailable(Network network) {
                logd(SUB_TYPE, "mMobileNetworkCallback: network available: "+network);
                NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                if (networkInfo == null) {
                    logw(SUB_TYPE, "mMobileNetworkCallback: networkinfo is null");
                    return;
                }

                if ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
                    logd(SUB_TYPE, "mMobileNetworkCallback: mobile network available : "+
                           network);
                    _dpmWwanInfo.subType = mTelephonyManager.getDataNetworkType();
                    _dpmWwanInfo.networkState = NETWORK_STATE_CONNECTED;

                    _dpmWwanInfo.apn = DPM_APN_TYPE_DEFAULT_INT;

                    LinkProperties lp = mConnectivityManager.getLinkProperties(network);
                    if(lp == null) {
                        logw(SUB_TYPE, "mMobileNetworkCallback: Lp is null");
                        return;
                    }
                    boolean isLpChanged = updateLinkPropertiesIfChanged(lp);
                    if(isLpChanged) {
                        DpmWwanInfo dpmwwaninfo = getWwanInfo();
                        if( dpmwwaninfo != null ) {
                            sendWwanStatus(dpmwwaninfo);
                        }
                    }
                }
            }

            @Override
            public void onLost(Network network) {
                logd(SUB_TYPE, "mMobileNetworkCallback: network lost: "+network);

                // The lost network was the mobile one if onAvailable marked it connected; the
                // active network by now may be another one, or none.
                if ( _dpmWwanInfo.networkState == NETWORK_STATE_CONNECTED ) {
                     logd(SUB_TYPE, "mMobileNetworkCallback: mobile network lost: "+network);
                    // The disconnected notice is queued before reset(), so it still carries the
                    // last known addresses; reset clears them afterwards.
                    _dpmWwanInfo.subType = mTelephonyManager.getDataNetworkType();
                    _dpmWwanInfo.networkState = NETWORK_STATE_DISCONNECTED;
                    DpmWwanInfo dpmwwaninfo = getWwanInfo();
                    if( dpmwwaninfo != null ) {
                        sendWwanStatus(dpmwwaninfo);
                    }
                    reset();
                }
            }

            // For a mobile network, a change in addresses queues a notice, and the cached
            // addresses are cleared again if the cached state already says disconnected.
            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
                if(lp == null || network == null) {
                   logd(SUB_TYPE, "Invalid Parameters for onLinkPropertiesChanged");
                   return;
                }
               NetworkInfo networkInfo =
                               mConnectivityManager.getNetworkInfo(network);
               if (networkInfo == null) {
                    logw(SUB_TYPE,
                        "mMobileNetworkCallback: networkinfo is null " + network);
                   return;
               }

               if ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
                    logd(SUB_TYPE,
                        "mMobileNetworkCallback: onLinkPropertiesChanged: "+network+lp);
                    boolean isLpChanged = updateLinkPropertiesIfChanged(lp);
                    if(isLpChanged) {
                         DpmWwanInfo dpmwwaninfo = getWwanInfo();
                         if( dpmwwaninfo != null ) {
                             sendWwanStatus(dpmwwaninfo);
                             if( _dpmWwanInfo.networkState == NETWORK_STATE_DISCONNECTED) {
                                 reset();
                             }
                         }
                    }
                }
            }

            // Compares the data network type of the default data subscription with the cached
            // subType; an UNKNOWN type is ignored, and a known different type is cached and sent.
            // A cached 13 and a new 20 trigger a notice, while 0 does not.
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                if (networkCapabilities == null || network == null) {
                    logw(SUB_TYPE, "Invalid Parameters for onCapabilitiesChanged");
                    return;
                }

                NetworkInfo networkInfo =
                                mConnectivityManager.getNetworkInfo(network);
               if (networkInfo == null) {
                    logw(SUB_TYPE,
                         "mMobileNetworkCallback: networkinfo is null " + network);
                    return;
               }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    logd(SUB_TYPE,
                        "mMobileNetworkCallback: onCapabilitiesChanged: "+network + " " + networkCapabilities);

                    int curDdsId = SubscriptionManager.getDefaultDataSubscriptionId();
                    logd(SUB_TYPE, "mMobileNetworkCallback: subId is " + curDdsId);
                    TelephonyManager tm = mTelephonyManager.createForSubscriptionId(curDdsId);
                    if (tm == null) {
                        return;
                    }
                    int networkType = tm.getDataNetworkType();
                    logd(SUB_TYPE, "mMobileNetworkCallback: cached networkType " +
                          _dpmWwanInfo.subType + " new networkType " + networkType);
                    if (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN &&
                        networkType != _dpmWwanInfo.subType) {
                        DpmWwanInfo dpmwwaninfo = getWwanInfo();
                        if (dpmwwaninfo != null) {
                            _dpmWwanInfo.subType = networkType;
                            logd(SUB_TYPE, "Sending updated n/w type " + networkType);
                            sendWwanStatus(dpmwwaninfo);
                        }
                    }
                }
            }
    };
    /**
     * Clears only the four address and interface strings; state, subType, roaming and apn keep
     * their values.
     */
    private void reset() {
        /* DPM: update ipv4/ipv6 link properties empty as network is disconnected */
        _dpmWwanInfo.ifNameV4 = "";
        _dpmWwanInfo.ipAddrV4 = "";
        _dpmWwanInfo.ifNameV6 = "";
        _dpmWwanInfo.ipAddrV6 = "";
    }
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver(){
    @Override
        public void onReceive(Context context, Intent intent){
            String action;
            if(intent == null ) {
                loge(SUB_TYPE, "received null intent");
                return;
            }
            action = intent.getAction();
            if ( action == null) {
                loge(SUB_TYPE, "received null intent action");
                return;
            }

            logd(SUB_TYPE,"DPM received action " + action);

            // Each screen change queues a notice to the daemon, whether or not the state differs
            // from mScreenOn.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                sendScreenState(DPM_EVENT_STATE_ON);
                mScreenOn = true;

            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                sendScreenState(DPM_EVENT_STATE_OFF);
                mScreenOn = false;

            } else if (action.equals(ConnectivityManager.ACTION_TETHER_STATE_CHANGED)) {
                // The three interface lists come from the tether-state extras; only the active
                // list decides the flags, and the other two are only counted in the log.
                ArrayList<String> available =
                    intent.getStringArrayListExtra(ConnectivityManager.EXTRA_AVAILABLE_TETHER);
                ArrayList<String> active =
                    intent.getStringArrayListExtra(ConnectivityManager.EXTRA_ACTIVE_TETHER);
                ArrayList<String> errored =
                    intent.getStringArrayListExtra(ConnectivityManager.EXTRA_ERRORED_TETHER);
                logd(SUB_TYPE, "available = " + available.size() +
                        " active = " + active.size() + " errored = " + errored.size());

                TetheringManager tetheringManager = (TetheringManager) mContext.getSystemService(
                    Context.TETHERING_SERVICE);

                String[] wifiRegexs = tetheringManager.getTetherableWifiRegexs();
                String[] usbRegexs = tetheringManager.getTetherableUsbRegexs();
                String[] bluetoothRegexs = tetheringManager.getTetherableBluetoothRegexs();

                // String.matches needs the whole interface name to match the regex; a match only
                // ever sets a flag to true here.
                for (String iface: active) {
                    for (String regex: wifiRegexs) {
                        if (iface.matches(regex)) {
                            logd(SUB_TYPE, "wifi tethered");
                            wifiTethered = true;
                        }
                    }
                }

                for (String iface: active) {
                    for (String regex: usbRegexs) {
                        if (iface.matches(regex)) {
                            logd(SUB_TYPE, "usb tethered");
                            usbTethered = true;
                        }
                    }
                }
                for (String iface: active) {
                    for (String regex: bluetoothRegexs) {
                        if (iface.matches(regex)) {
                            logd(SUB_TYPE, "bluetooth tethered");
                            bluetoothTethered = true;
                        }
                    }
                }

                // Flags are cleared only when nothing is active: if wifi and usb were active and
                // only usb stops, active still holds the wifi interface and usbTethered stays
                // true.
                if( active.size()==0) {
                    wifiTethered = false;
                    usbTethered = false;
                    bluetoothTethered = false;
                    logd(SUB_TYPE, "Tethering disabled");

                }

                // A notice is queued on every tether broadcast, ON if any flag is set and OFF
                // otherwise, even when the result has not changed.
                if (wifiTethered || usbTethered || bluetoothTethered) {
                    sendTetheringState(DPM_EVENT_STATE_ON);
                } else {
                    sendTetheringState(DPM_EVENT_STATE_OFF);
                }
            } else if (action.equals("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED")) {
                logi(SUB_TYPE,"Default Data Subscription changed");
                // This branch queues the slot of the current default data subscription every time
                // and does not read or update currDDSId, so the subscription listener may report
                // the same change as well.
                int ddsId = SubscriptionManager.getDefaultDataSubscriptionId();
                int slotId = SubscriptionManager.getSlotIndex(ddsId);
                logd(SUB_TYPE, "On sub change new DDS " + ddsId + " slotId " + slotId);
                sendDdsChangeId(slotId);
            } else {
                logw(SUB_TYPE, "DPM received unexpected action: " + action);
            }
        }
    };

////////////////////////////////////////////////////////////////////////////////
    // This function is the commmon function used for console logging
    /* default versions */
    private static void logd(String subType, String def_msg){
        // The default log helpers forward straight to DpmMsg with the caller's tag.
        DpmMsg.logd(subType, def_msg);
    }

    private static void logv(String subType, String def_msg){
        DpmMsg.logv(subType, def_msg);
    }

    private static void logi(String subType, String def_msg){
        DpmMsg.logi(subType, def_msg);
    }

    private static void logw(String subType, String def_msg){
        DpmMsg.logw(subType, def_msg);
    }

    private static void loge(String subType, String def_msg){
        DpmMsg.loge(subType, def_msg);
    }

    /* debug versions - logged only when DBG is set */
    private static void dlogd(String subType, String dbg_msg){
        // The d-prefixed helpers pass the message on only when DBG is true.
        if (DBG) logd(subType, dbg_msg);
    }

    private static void dlogv(String subType, String dbg_msg){
        if (DBG) logv(subType, dbg_msg);
    }

    private static void dlogi(String subType, String dbg_msg){
        if (DBG) logi(subType, dbg_msg);
    }

    private static void dlogw(String subType, String dbg_msg){
        if (DBG) logw(subType, dbg_msg);
    }

    private static void dloge(String subType, String dbg_msg){
        if (DBG) loge(subType, dbg_msg);
    }

    /* recorder versions */
    private static void rlog(String subType, String rec_msg){
        // Recorder logging used for connection lifecycle events and unsolicited reply types.
        DpmMsg.rlog(subType, rec_msg);
    }
}
