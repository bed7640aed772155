package com.cysara.dpm;

import android.os.Parcel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to dpmd. Its Parcel already holds the request id and the serial when it is
 * obtained, so a sender writes only the body.
 */
public final class DpmRequest {
    private final static String SUB_TYPE = "REQ";

    private static final AtomicInteger sNextSerial = new AtomicInteger(0);

    int mRequest;
    int mSerial;
    Parcel mp;

    private DpmRequest() {
    }

    public static DpmRequest obtain(int request) {
        DpmRequest rr = new DpmRequest();
        rr.mRequest = request;
        rr.mSerial = sNextSerial.getAndIncrement();
        rr.mp = Parcel.obtain();
        rr.mp.writeInt(request);
        rr.mp.writeInt(rr.mSerial);
        return rr;
    }

    /**
     * Serials start again from 0, as they do when dpmd reconnects.
     */
    static void resetSerial() {
        sNextSerial.set(0);
    }

    void release() {
        if (mp != null) {
            mp.recycle();
            mp = null;
        }
    }

    void onError(int error) {
        DpmMsg.loge(SUB_TYPE, "request " + mRequest + " serial " + mSerial
                + " failed with error " + error);
    }
}
