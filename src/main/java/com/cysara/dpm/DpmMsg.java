package com.cysara.dpm;

import android.util.Log;

/**
 * Console logging of the DPM service under one tag, with the sub type of the part that logs.
 */
public final class DpmMsg {
    private final static String TAG = "DPM";

    /**
     * Turned on by the debug and verbose log levels. Debug and verbose lines print only when set.
     */
    public static boolean ADDTL_MSG = false;

    private DpmMsg() {
    }

    private static String format(String subType, String msg) {
        return "[" + subType + "] " + msg;
    }

    public static void logd(String subType, String msg) {
        if (ADDTL_MSG) Log.d(TAG, format(subType, msg));
    }

    public static void logv(String subType, String msg) {
        if (ADDTL_MSG) Log.v(TAG, format(subType, msg));
    }

    public static void logi(String subType, String msg) {
        Log.i(TAG, format(subType, msg));
    }

    public static void logw(String subType, String msg) {
        Log.w(TAG, format(subType, msg));
    }

    public static void loge(String subType, String msg) {
        Log.e(TAG, format(subType, msg));
    }

    /**
     * Connection events, always recorded.
     */
    public static void rlog(String subType, String msg) {
        logi(subType, msg);
    }
}
