/*
 * Tests downloadAndInstallApk against a local HTTP server that redirects /latest to the archive
 * and answers 404 for anything else. Before each test the app is launched and its installed
 * package gets APP_CERTIFICATE as signer. The download target in the cache directory is fixed.
 * archiveIs then tells the package manager shadow which package and signer that path holds. One
 * test checks the downloaded bytes and the install intent; the other walks the rejections in order
 * and grants the install permission midway.
 */
package iq.amazoni.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The in-app update against a server on 127.0.0.1. Reading an archive's package and signers is
 * Android's part: the package manager's shadow reports them for the downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndInstallApkTest {

    /**
     * These bytes are only compared with the downloaded file; what the archive holds is whatever
     * archiveIs reports for its path.
     */
    private static final byte[] ARCHIVE = "PK archive of the update".getBytes(StandardCharsets.UTF_8);
    /**
     * Two unequal signatures: the installed app gets APP_CERTIFICATE, and an archive signed with
     * OTHER_CERTIFICATE must be refused.
     */
    private static final Signature APP_CERTIFICATE = new Signature("30820122a0030201");
    private static final Signature OTHER_CERTIFICATE = new Signature("30820122a0030202");

    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;
    private ShadowPackageManager packages;
    private File apk;

    @Before
    public void launchAndServe() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/latest")) {
                // A 302 to the file, so a download from /latest passes only if redirects are
                // followed.
                exchange.getResponseHeaders().add("Location", "/files/amazoni.apk");
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/files/amazoni.apk")) {
                // The exact length means the body goes out with a Content-Length header rather
                // than chunked.
                exchange.sendResponseHeaders(200, ARCHIVE.length);
                exchange.getResponseBody().write(ARCHIVE);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host.launch(AppHost.launcherIntent());
        // Drops the launch's permission request, so getNextStartedActivity later returns the
        // plugin's own intent.
        host.forgetStartedActivities();
        packages = shadowOf(host.activity.getPackageManager());
        packages.getInternalMutablePackageInfo("iq.amazoni.app").signingInfo = signedBy(APP_CERTIFICATE);
        // The plugin downloads to this cache file, and archiveIs registers archive info for
        // exactly this path.
        apk = new File(host.activity.getCacheDir(), "Amazoni-update.apk");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static SigningInfo signedBy(Signature certificate) {
        SigningInfo signers = new SigningInfo();
        shadowOf(signers).setSignatures(new Signature[] {certificate});
        return signers;
    }

    private void archiveIs(String packageName, Signature certificate) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signingInfo = signedBy(certificate);
        // Keyed by path, so the info applies to whatever the next download writes there.
        packages.setPackageArchiveInfo(apk.getPath(), archive);
    }

    private String error(String options) throws Exception {
        JSONObject answer = host.call("downloadAndInstallApk", options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void signedUpdateOfThisAppReachesTheInstaller() throws Exception {
        // The app may install unknown apps; without this the call stops at PERMISSION_REQUIRED.
        packages.setCanRequestPackageInstalls(true);
        archiveIs("iq.amazoni.app", APP_CERTIFICATE);
        // Success needs the redirect followed, the package name matched and the signer matched.
        assertTrue(host.call("downloadAndInstallApk", "{\"url\":\"" + base + "/latest\"}").getBoolean("success"));
        assertArrayEquals(ARCHIVE, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the file through the app's FileProvider under the cache root, with
        // the read grant checked below.
        assertEquals(Uri.parse("content://iq.amazoni.app.fileprovider/cache/Amazoni-update.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void rejectsMissingUrlNoPermissionHttpErrorAndArchivesNotOfThisApp() throws Exception {
        // A missing url fails before the permission check, so no settings screen opens.
        assertEquals("Missing APK url", error("{}"));

        // With the install permission not yet granted, the call fails and opens the
        // unknown-sources settings for this package.
        assertEquals("PERMISSION_REQUIRED", error("{\"url\":\"" + base + "/latest\"}"));
        Intent settings = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(Uri.parse("package:iq.amazoni.app"), settings.getData());

        packages.setCanRequestPackageInstalls(true);
        // The HTTP status appears in the message.
        assertEquals("Download failed: HTTP 404", error("{\"url\":\"" + base + "/gone\"}"));

        archiveIs("iq.amazoni.app", OTHER_CERTIFICATE);
        assertEquals("Install failed: APK is not a signed update of this app",
            error("{\"url\":\"" + base + "/latest\"}"));
        // A rejected archive is deleted from the cache.
        assertFalse(apk.exists());
        // The right signer on another package is refused the same way.
        archiveIs("com.example.other", APP_CERTIFICATE);
        assertEquals("Install failed: APK is not a signed update of this app",
            error("{\"url\":\"" + base + "/latest\"}"));
        assertFalse(apk.exists());
        // Only the settings screen was started; no rejected archive reached the installer.
        assertEquals(null, shadowOf(host.activity.getApplication()).getNextStartedActivity());
    }
}
