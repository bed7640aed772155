package com.cysara.dpm;

import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the service as Android would, next to the dpmd stand-in, and prints what dpmd receives
 * and what the binder calls return. Run it with {@code mvn -q test -Dtest=DpmExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class DpmExample {
    @Test
    public void run() throws Exception {
        DpmHost host = new DpmHost(9);
        Dpmd dpmd = host.startDpmd();
        host.grantManifestPermissions();
        IDpmService dpm = host.start();
        print(dpmd);
        print(dpmd);
        // the WWAN status follows a second later on the service's clock
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        print(dpmd);

        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        print(dpmd);

        System.out.println("setTCMFeature(2) = " + dpm.setTCMFeature(2));
        print(dpmd);
        // dpmd's answer comes back on the service's receiver thread
        DpmHost.await(() -> dpm.getTCMFeatureEnabled() == 2);
        System.out.println("getTCMFeatureEnabled() = " + dpm.getTCMFeatureEnabled());

        System.out.println("updateFdConfigParams(30, 10, 5, 60) = "
                + dpm.updateFdConfigParams(30, 10, 5, 60));
        print(dpmd);
    }

    private static void print(Dpmd dpmd) throws InterruptedException {
        String line = dpmd.next();
        System.out.println("dpmd received #" + dpmd.serial() + ": " + line);
    }
}
