package com.cysara.dpm;

import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * Stand-in for the telephony service's answer to isActiveSubId, which is false whatever is set
 * under Robolectric: a subscription is active when Robolectric's active list holds it.
 */
@Implements(SubscriptionManager.class)
public class ShadowActiveSubscriptionManager extends ShadowSubscriptionManager {
    @Implementation
    protected boolean isActiveSubId(int subId) {
        return getActiveSubscriptionInfo(subId) != null;
    }
}
