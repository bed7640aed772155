/*
 * Each getter returns a fixed array, unlike TetheringManager, which reads its regexes from the
 * tethering service's config.
 */
package com.cysara.dpm;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the tethering service behind TetheringManager, whose regex getters would wait for
 * ever for it under Robolectric: the tetherable interfaces of a device's usual config.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {
    @Implementation
    protected String[] getTetherableWifiRegexs() {
        return new String[] {"wlan\\d"};
    }

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[] {"rndis\\d"};
    }

    @Implementation
    protected String[] getTetherableBluetoothRegexs() {
        return new String[] {"bt-pan"};
    }
}
