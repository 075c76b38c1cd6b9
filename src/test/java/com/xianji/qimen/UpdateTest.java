/*
 * Robolectric tests for the in-app update: a local server serves a 150000-byte archive, and the
 * shadow package manager is told which signature the installed app and the downloaded archive
 * carry. Each test goes through download(), which calls startUpdate and waits until either an
 * activity is started or the failure toast shows, then returns the started intent or null. Setup
 * order matters: signArchive needs both activity and packages, so it runs last in serveAndStart.
 */
package com.xianji.qimen;

import static com.xianji.qimen.StartTest.await;
import static com.xianji.qimen.StartTest.mainScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String FAILED = "下载失败，请到官网 app-portal.example 下载安装";
    private final byte[] apk = new byte[150000];
    private HttpServer server;
    private MainActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void serveAndStart() throws Exception {
        Arrays.fill(apk, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /small.apk is cut to 99999 bytes, and every other path gets all 150000.
            byte[] body = Arrays.copyOf(apk, exchange.getRequestURI().getPath().equals("/small.apk") ? 99999 : apk.length);
            // /gone.apk answers 404 but still sends a body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone.apk") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = mainScreen().get();
        packages = shadowOf(activity.getPackageManager());
        // The installed app is given the same certificate the archive gets on the next line, so by
        // default the signatures match.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
        signArchive("0a0b0c");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** What the package manager reads from the downloaded archive's signing block. */
    private void signArchive(String certificate) {
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{new Signature(certificate)};
        // Registered under the path ApkProvider.apkFile returns, so the fake signing info applies
        // to the file the download writes.
        packages.setPackageArchiveInfo(ApkProvider.apkFile(activity).getAbsolutePath(), archive);
    }

    private Intent download(String path) throws Exception {
        activity.bridge.startUpdate("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity to take;
        // when only the toast appears, that returns null.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || FAILED.equals(ShadowToast.getTextOfLatestToast()));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void installsASignedUpdateThroughTheProvider() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        Intent install = download("/update.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载中 "));
        // Reading through the content resolver shows that the provider hands out exactly the
        // downloaded bytes.
        try (InputStream served = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, served.readAllBytes());
        }
        assertEquals(Uri.parse("content://com.xianji.qimen.apkprovider/update.apk"), install.getData());
    }

    @Test
    public void dropsAShortFailedOrForeignDownload() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        // Three ways to fail: a truncated body, a 404, and an archive signed with a different
        // certificate.
        for (String path : new String[]{"/small.apk", "/gone.apk", "/foreign.apk"}) {
            if (path.equals("/foreign.apk")) {
                signArchive("0d0e0f");
            }
            // Without the reset, the failure toast from the previous path would end the next wait
            // at once.
            ShadowToast.reset();
            assertEquals(null, download(path));
            // After each failure the downloaded file must no longer exist.
            assertFalse(ApkProvider.apkFile(activity).exists());
        }
    }

    @Test
    public void asksForTheInstallPermission() throws Exception {
        // Without install permission, the download ends by opening the unknown-sources settings
        // for this package instead of the installer.
        packages.setCanRequestPackageInstalls(false);
        Intent settings = download("/update.apk");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.xianji.qimen", settings.getDataString());
        assertEquals("请开启「允许安装未知应用」后，再点一次更新", ShadowToast.getTextOfLatestToast());
        // The same settings screen can also be opened directly, and it shows its own toast.
        activity.bridge.openInstallSettings();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("请开启「允许安装未知应用」，再返回点一次更新", ShadowToast.getTextOfLatestToast());
    }
}
