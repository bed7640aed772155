package com.cysara.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Each test starts the service through DpmBinderService next to its own dpmd stand-in, which stays
 * up after the test so that the service's receiver thread never reaches another test's dpmd.
 */
@RunWith(RobolectricTestRunner.class)
public class DpmServiceTest {
    private DpmHost host;
    private Dpmd dpmd;

    @Before
    public void setUp() throws Exception {
        host = new DpmHost(9);
    }

    @After
    public void tearDown() {
        DpmMsg.ADDTL_MSG = false;
    }

    /** Starts dpmd and the service, with the manifest's permissions, up to the feature query. */
    private IDpmService started() throws Exception {
        dpmd = host.startDpmd();
        host.grantManifestPermissions();
        return connected(host.start());
    }

    private IDpmService connected(IDpmService dpm) throws Exception {
        assertEquals("INIT_DONE", dpmd.next());
        assertEquals("GET_FEATURE_STATUS 1 4", dpmd.next());
        return dpm;
    }

    // the start

    @Test
    public void startSendsInitThenFeatureQueryThenWwanStatusASecondLater() throws Exception {
        started();
        assertNull(dpmd.next(300));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals("WWAN_STATE_CHG 0 5 -1 0 -1 \"\" \"\" \"\" \"\" \"\"", dpmd.next());
    }

    @Test
    public void retriesUntilDpmdListensAndReportsOffUntilThen() throws Exception {
        IDpmService dpm = host.start();
        assertEquals(1, dpm.getTCMFeatureEnabled());
        Thread.sleep(500);
        dpmd = host.startDpmd();
        assertEquals("INIT_DONE", dpmd.next(10000));
    }

    @Test
    public void debugAndVerboseLogLevelsTurnOnAdditionalMessages() throws Exception {
        for (int level : new int[] {7, 0xf86, 0x1e91}) {
            DpmMsg.ADDTL_MSG = false;
            ShadowSystemProperties.override("persist.vendor.dpm.loglevel", String.valueOf(level));
            host = new DpmHost(9);
            dpmd = host.startDpmd();
            connected(host.start());
            assertEquals(level != 7, DpmMsg.ADDTL_MSG);
        }
    }

    // the binder calls

    @Test
    public void setTcmFeatureSendsTheValueOnce() throws Exception {
        IDpmService dpm = started();
        assertEquals(DpmService.DPM_RET_SUCCESS, dpm.setTCMFeature(2));
        assertEquals("SET_FEATURE_STATUS 2 4 2", dpmd.next());
        // once dpmd's answers are in, its report of the value is what was asked for
        DpmHost.await(() -> dpm.getTCMFeatureEnabled() == 2);
        assertEquals(DpmService.DPM_RET_SUCCESS, dpm.setTCMFeature(2));
        dpm.updateFdConfigParams(1, 2, 3, 4);
        assertEquals("UPDATE_FD_PARAMS 4 1 2 3 4", dpmd.next());
    }

    @Test
    public void getTcmFeatureEnabledGivesTheStatusDpmdLastReported() throws Exception {
        IDpmService dpm = started();
        dpmd.send(1, DpmService.DPM_S_RSP_GET_FEATURE_STATUS, DpmService.TCM_FEATURE, 2);
        DpmHost.await(() -> dpm.getTCMFeatureEnabled() == 2);
        dpmd.send(1, DpmService.DPM_S_RSP_SET_FEATURE_STATUS, DpmService.TCM_FEATURE, 1, 0);
        DpmHost.await(() -> dpm.getTCMFeatureEnabled() == 1);
    }

    @Test
    public void dpmdsAnswerToSetIsBroadcastSticky() throws Exception {
        IDpmService dpm = started();
        dpm.setTCMFeature(2);
        IntentFilter filter = new IntentFilter(DpmService.DPM_PREFERENCE_CHANGED_ACTION);
        DpmHost.await(() -> host.app.registerReceiver(null, filter) != null);
        Intent sticky = host.app.registerReceiver(null, filter);
        assertEquals(2, sticky.getIntExtra(DpmService.EXTRA_FEATURE_ID, 0));
        assertEquals(1, sticky.getIntExtra(DpmService.EXTRA_FEATURE_PARAMETER, 0));
        assertEquals(2, sticky.getIntExtra(DpmService.EXTRA_PARAMETER_VALUE, 0));
        assertEquals(2, dpm.getTCMFeatureEnabled());
    }

    @Test
    public void withoutBroadcastStickyTheStatusIsKeptButNotBroadcast() throws Exception {
        IDpmService dpm = started();
        shadowOf(host.app).denyPermissions(Manifest.permission.BROADCAST_STICKY);
        dpm.setTCMFeature(2);
        DpmHost.await(() -> dpm.getTCMFeatureEnabled() == 2);
        // a later report is handled after the first answer, broadcast and all
        dpmd.send(1, DpmService.DPM_S_RSP_GET_FEATURE_STATUS, DpmService.TCM_FEATURE, 1);
        DpmHost.await(() -> dpm.getTCMFeatureEnabled() == 1);
        assertNull(host.app.registerReceiver(null,
                new IntentFilter(DpmService.DPM_PREFERENCE_CHANGED_ACTION)));
    }

    @Test
    public void updateFdConfigParamsSendsTheFourValues() throws Exception {
        IDpmService dpm = started();
        assertEquals(DpmService.DPM_RET_SUCCESS, dpm.updateFdConfigParams(30, 10, 5, 60));
        assertEquals("UPDATE_FD_PARAMS 4 30 10 5 60", dpmd.next());
    }

    @Test
    public void updateFdConfigParamsXSlotLeadsWithTheDefaultDataSlot() throws Exception {
        IDpmService dpm = started();
        activeSubscription(2, 1);
        defaultDataSubscription(2);
        assertEquals("DDS_CHANGE 1 1", dpmd.next());
        assertEquals(DpmService.DPM_RET_SUCCESS, dpm.updateFdConfigParamsXSlot(0, 30, 10, 5, 60));
        assertEquals("UPDATE_FD_PARAMS_XSLOT 6 1 0 30 10 5 60", dpmd.next());
    }

    @Test
    public void featureBitsGateEachCall() throws Exception {
        IDpmService dpm = started();
        ShadowSystemProperties.override("persist.vendor.dpm.feature", "4");
        assertEquals(DpmService.DPM_RET_FEATURE_UNSUPPORTED, dpm.setTCMFeature(2));
        assertEquals(DpmService.DPM_RET_FEATURE_UNSUPPORTED, dpm.getTCMFeatureEnabled());
        assertEquals(DpmService.DPM_RET_FEATURE_UNSUPPORTED, dpm.updateFdConfigParams(1, 2, 3, 4));
        assertEquals(DpmService.DPM_RET_FEATURE_UNSUPPORTED,
                dpm.updateFdConfigParamsXSlot(0, 1, 2, 3, 4));
        ShadowSystemProperties.override("persist.vendor.dpm.feature", "1");
        assertEquals(DpmService.DPM_RET_FEATURE_UNSUPPORTED, dpm.setTCMFeature(2));
        assertEquals(DpmService.DPM_RET_SUCCESS, dpm.updateFdConfigParams(1, 2, 3, 4));
        ShadowSystemProperties.override("persist.vendor.dpm.feature", "8");
        assertEquals(DpmService.DPM_RET_FEATURE_UNSUPPORTED, dpm.updateFdConfigParams(5, 6, 7, 8));
        assertEquals(DpmService.DPM_RET_SUCCESS, dpm.setTCMFeature(2));
        assertEquals("UPDATE_FD_PARAMS 4 1 2 3 4", dpmd.next());
        assertEquals("SET_FEATURE_STATUS 2 4 2", dpmd.next());
    }

    // the system broadcasts and the subscriptions listener

    @Test
    public void screenChangesAreSent() throws Exception {
        started();
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("SCREEN_STATE_CHG 1 0", dpmd.next());
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("SCREEN_STATE_CHG 1 1", dpmd.next());
    }

    @Test
    public void tetheringStaysOnUntilNoInterfaceIsActive() throws Exception {
        started();
        tether("wlan0");
        assertEquals("TETHERING_STATE_CHG 1 1", dpmd.next());
        tether("eth0");
        assertEquals("TETHERING_STATE_CHG 1 1", dpmd.next());
        tether();
        assertEquals("TETHERING_STATE_CHG 1 0", dpmd.next());
        tether("eth0");
        assertEquals("TETHERING_STATE_CHG 1 0", dpmd.next());
        tether("bt-pan", "rndis0");
        assertEquals("TETHERING_STATE_CHG 1 1", dpmd.next());
    }

    private void tether(String... active) {
        Intent intent = new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED);
        intent.putStringArrayListExtra(ConnectivityManager.EXTRA_AVAILABLE_TETHER,
                new ArrayList<>());
        intent.putStringArrayListExtra(ConnectivityManager.EXTRA_ACTIVE_TETHER,
                new ArrayList<>(Arrays.asList(active)));
        intent.putStringArrayListExtra(ConnectivityManager.EXTRA_ERRORED_TETHER,
                new ArrayList<>());
        host.broadcast(intent);
    }

    @Test
    public void defaultDataSubscriptionBroadcastAlwaysSendsTheSlot() throws Exception {
        started();
        activeSubscription(2, 1);
        defaultDataSubscription(2);
        assertEquals("DDS_CHANGE 1 1", dpmd.next());
        host.broadcast(new Intent(
                "android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED"));
        assertEquals("DDS_CHANGE 1 1", dpmd.next());
    }

    @Test
    public void subscriptionsListenerSendsOnlyANewActiveDefaultDataSub() throws Exception {
        started();
        // each change of the default is broadcast too, and that path always sends
        defaultDataSubscription(3);
        assertEquals("DDS_CHANGE 1 -1", dpmd.next());
        activeSubscription(2, 1);
        defaultDataSubscription(2);
        assertEquals("DDS_CHANGE 1 1", dpmd.next());
        // the listener: sub 3 was not active, sub 2 is new and active, then unchanged
        activeSubscription(2, 1);
        assertEquals("DDS_CHANGE 1 1", dpmd.next());
        activeSubscription(2, 1);
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("SCREEN_STATE_CHG 1 1", dpmd.next());
    }

    /** Robolectric broadcasts the change, as Android does. */
    private void defaultDataSubscription(int subId) {
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(subId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void activeSubscription(int subId, int slot) {
        SubscriptionManager manager = host.service.getSystemService(SubscriptionManager.class);
        shadowOf(manager).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(subId).setSimSlotIndex(slot).buildSubscriptionInfo());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the mobile network

    private ConnectivityManager.NetworkCallback callback;
    private final Network network = ShadowNetwork.newInstance(100);

    /** Makes the network a mobile one, with the given link properties, and finds the callback. */
    private void mobileNetwork(LinkProperties lp) {
        ConnectivityManager cm = host.service.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(network, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setLinkProperties(network, lp);
        callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        shadowOf(host.service.getSystemService(TelephonyManager.class))
                .setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    }

    private static LinkProperties link(String iface, String... addresses) {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(iface);
        for (String address : addresses) {
            lp.addLinkAddress(new LinkAddress(address));
        }
        return lp;
    }

    private static final String V4 = "\"10.0.0.5\" \"rmnet0\"";
    private static final String V6 = "\"2001:db8:0:0:0:0:0:5\" \"rmnet0\"";

    @Test
    public void mobileNetworkChangesAreSent() throws Exception {
        started();
        mobileNetwork(link("rmnet0", "10.0.0.5/24", "2001:db8::5/64"));
        callback.onAvailable(network);
        assertEquals("WWAN_STATE_CHG 0 1 13 0 0 " + V4 + " " + V6 + " \"\"", dpmd.next());

        TelephonyManager tm = host.service.getSystemService(TelephonyManager.class);
        defaultDataSubscription(2);
        assertEquals("DDS_CHANGE 1 -1", dpmd.next());
        shadowOf(tm).setTelephonyManagerForSubscriptionId(2, tm);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        callback.onCapabilitiesChanged(network, new NetworkCapabilities());
        assertEquals("WWAN_STATE_CHG 0 1 20 0 0 " + V4 + " " + V6 + " \"\"", dpmd.next());

        // no network is active once the mobile one is lost
        shadowOf(host.service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        callback.onLost(network);
        assertEquals("WWAN_STATE_CHG 0 4 20 0 0 " + V4 + " " + V6 + " \"\"", dpmd.next());
    }

    @Test
    public void linkPropertiesAreSentOnlyWhenTheirAddressesChange() throws Exception {
        started();
        LinkProperties lp = link("rmnet0", "10.0.0.5/24", "fe80::1/64", "127.0.0.1/8", "::1/128");
        mobileNetwork(lp);
        callback.onAvailable(network);
        assertEquals("WWAN_STATE_CHG 0 1 13 0 0 " + V4 + " \"\" \"\" \"\"", dpmd.next());
        callback.onLinkPropertiesChanged(network, lp);
        callback.onLinkPropertiesChanged(network, link("rmnet0", "10.0.0.5/24", "2001:db8::5/64"));
        assertEquals("WWAN_STATE_CHG 0 1 13 0 0 " + V4 + " " + V6 + " \"\"", dpmd.next());

        callback.onLost(network);
        assertEquals("WWAN_STATE_CHG 0 4 13 0 0 " + V4 + " " + V6 + " \"\"", dpmd.next());
        // the addresses were cleared after the loss, so the same ones count as a change
        callback.onLinkPropertiesChanged(network, lp);
        assertEquals("WWAN_STATE_CHG 0 4 13 0 0 " + V4 + " \"\" \"\" \"\"", dpmd.next());
    }

    @Test
    public void aParcelOverEightKibIsDropped() throws Exception {
        started();
        mobileNetwork(link("x".repeat(9000), "10.0.0.5/24"));
        callback.onAvailable(network);
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("SCREEN_STATE_CHG 1 0", dpmd.next());
    }

    // dpmd's side of the socket

    @Test
    public void reconnectsWithSerialsFromZeroWhenDpmdCloses() throws Exception {
        IDpmService dpm = started();
        // a message cut short by the end of the stream is not handled
        byte[] frame = Dpmd.frame(1, DpmService.DPM_S_RSP_GET_FEATURE_STATUS,
                DpmService.TCM_FEATURE, 2);
        dpmd.write(Arrays.copyOf(frame, frame.length - 1));
        dpmd.drop();
        assertEquals("INIT_DONE", dpmd.next());
        assertEquals(0, dpmd.serial());
        assertEquals("GET_FEATURE_STATUS 1 4", dpmd.next());
        assertEquals(1, dpm.getTCMFeatureEnabled());
        dpm.setTCMFeature(2);
        assertEquals("SET_FEATURE_STATUS 2 4 2", dpmd.next());
    }

    @Test
    public void malformedAndUnknownResponsesAreDropped() throws Exception {
        IDpmService dpm = started();
        int tcm = DpmService.TCM_FEATURE;
        dpmd.send(2, DpmService.DPM_S_RSP_GET_FEATURE_STATUS, tcm, 2);
        dpmd.send(1, 99, tcm, 2);
        dpmd.send(1, DpmService.DPM_S_RSP_GET_FEATURE_STATUS, 7, 2);
        dpmd.send(1, DpmService.DPM_S_RSP_SET_FEATURE_STATUS, 7, 2, 0);
        dpmd.send(0, 77, 5);
        // a length split across reads
        byte[] frame = Dpmd.frame(1, DpmService.DPM_S_RSP_SET_FEATURE_STATUS, tcm, 2, 0);
        dpmd.write(Arrays.copyOf(frame, 2));
        Thread.sleep(100);
        assertEquals(1, dpm.getTCMFeatureEnabled());
        dpmd.write(Arrays.copyOfRange(frame, 2, frame.length));
        DpmHost.await(() -> dpm.getTCMFeatureEnabled() == 2);
        dpm.updateFdConfigParams(1, 2, 3, 4);
        assertEquals("UPDATE_FD_PARAMS 4 1 2 3 4", dpmd.next());
    }
}
