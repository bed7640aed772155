package com.cysara.dpm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host's part, as Android plays it for the service: a socket folder for dpmd, the feature
 * property, the permissions the manifest asks for, and the start of DpmBinderService.
 */
final class DpmHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Path folder;
    DpmBinderService service;

    DpmHost(int feature) throws IOException {
        folder = Files.createTempDirectory("dpm");
        System.setProperty(ShadowLocalSocket.SOCKET_FOLDER, folder.toString());
        ShadowSystemProperties.override("persist.vendor.dpm.feature", String.valueOf(feature));
    }

    Dpmd startDpmd() throws IOException {
        return new Dpmd(folder);
    }

    void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Creates DpmBinderService and binds to it.
     */
    IDpmService start() {
        Intent intent = new Intent(app, DpmBinderService.class);
        service = Robolectric.buildService(DpmBinderService.class, intent).create().get();
        return IDpmService.Stub.asInterface(service.onBind(intent));
    }

    /** Waits up to 5 s for a condition that another thread makes true. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }
}
