/*
 * Tests MainActivity through AppHost. It checks what a plain launch sets up: the bridge and
 * bundled page, the notification permission request, transparent bars with light icons, and the
 * two periodic works. It checks how a shared image becomes a scaled JPEG data URL for the page,
 * and how a notification tap's target is handed to the page. The page side is seen only through
 * the scripts the app evaluates, and new intents arrive through the activity controller.
 */
package iq.amazoni.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AppHost host = new AppHost();

    @Test
    public void launchLoadsBridgeEnqueuesWorksAsksPermissionAndClearsBars() throws Exception {
        MainActivity activity = host.launch(AppHost.launcherIntent());

        assertEquals("https://localhost", shadowOf(host.webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("SystemAudio"));
        // A main-frame GET for the site root, which the bridge's local server answers with the
        // page.
        WebResourceRequest pageRequest = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        byte[] page = activity.getBridge().getLocalServer().shouldInterceptRequest(pageRequest).getData().readAllBytes();
        String html = new String(page, StandardCharsets.UTF_8);
        // The heading and the androidBridge reference show it is the app's own page.
        assertTrue(html.contains("<h1>أمازوني</h1>") && html.contains("androidBridge"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        WindowInsetsControllerCompat bars =
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
        // Turning the icons dark and then giving the window focus checks that the activity sets
        // the light appearance again on focus.
        bars.setAppearanceLightStatusBars(false);
        bars.setAppearanceLightNavigationBars(false);
        host.controller.windowFocusChanged(true);
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());

        // A second launch: UPDATE replaces the stored update check (a new generation), KEEP leaves
        // the engagement work as it was.
        WorkManager works = WorkManager.getInstance(activity);
        int updateGeneration = works.getWorkInfosForUniqueWork("amazoni_update_check").get().get(0).getGeneration();
        int engagementGeneration =
            works.getWorkInfosForUniqueWork("amazoni_engagement_3x_daily").get().get(0).getGeneration();
        // recreate runs onCreate again, which enqueues both works a second time.
        host.controller.recreate();
        WorkInfo update = works.getWorkInfosForUniqueWork("amazoni_update_check").get().get(0);
        WorkInfo engagement = works.getWorkInfosForUniqueWork("amazoni_engagement_3x_daily").get().get(0);
        assertEquals(updateGeneration + 1, update.getGeneration());
        assertEquals(engagementGeneration, engagement.getGeneration());
        // 15 min for the update check; 8 h gives the engagement work three runs a day.
        assertEquals(TimeUnit.MINUTES.toMillis(15), update.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(TimeUnit.HOURS.toMillis(8), engagement.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, update.getConstraints().getRequiredNetworkType());
        assertEquals(NetworkType.CONNECTED, engagement.getConstraints().getRequiredNetworkType());
    }

    @Test
    public void sharedImageIsScaledDispatchedAndConsumedOnceOtherSharesIgnored() throws Exception {
        File image = File.createTempFile("receipt", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // 2400×1600 so that the result shows the ratio: 2400 to 1080 is a factor of 0.45, and
            // 1600 × 0.45 = 720 keeps the 3:2 shape.
            Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.launch(AppHost.shareIntent(Uri.fromFile(image)));

        // The app announces the share through a script carrying this event name.
        String script = host.runUntil(() -> host.script("amazoni:native-shared-receipt"));
        String dataUrl = MainActivity.pendingSharedReceiptDataUrl;
        // The data URL appears JSON-quoted in the script and is the same string the static field
        // holds.
        assertTrue(script.contains(JSONObject.quote(dataUrl)));
        // Strips the data URL prefix and decodes the Base64 JPEG to measure it.
        byte[] jpeg = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1080, scaled.getWidth());
        assertEquals(720, scaled.getHeight());

        // The first consume returns the data URL and the second an empty string, so the receipt is
        // handed over once.
        assertEquals(dataUrl, host.call("consumePendingSharedReceipt", "{}").getJSONObject("data").getString("dataUrl"));
        assertEquals("", host.call("consumePendingSharedReceipt", "{}").getJSONObject("data").getString("dataUrl"));

        int seen = host.scripts.size();
        // A text share and an image share without a stream are both ignored.
        host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png"));
        host.runFor(Duration.ofSeconds(1));
        assertEquals(seen, host.scripts.size());
        // Cleared by the consume above and not set again by the ignored shares.
        assertNull(MainActivity.pendingSharedReceiptDataUrl);
    }

    @Test
    public void notificationTapHandsTheTargetToThePageOnce() throws Exception {
        host.launch(AppHost.launcherIntent());
        // The auction id carries a quote and a closing script tag to check the escaping.
        Intent tap = new Intent().putExtra("notif_target", "auction").putExtra("notif_auction_id", "7\"</script>");
        host.controller.newIntent(tap);

        String script = host.runUntil(() -> host.script("amazoni:open-notification-target"));
        // In the page the id reads 7\"<\/script>: the quote is backslash-escaped and the slash
        // written as \/, so the id can close neither the string nor a script element.
        assertTrue(script.contains("{target:\"auction\",auctionId:\"7\\\"<\\/script>\"}"));
        // The extras are removed from the delivered intent once it is handled.
        assertFalse(tap.hasExtra("notif_target") || tap.hasExtra("notif_auction_id"));

        int seen = host.scripts.size();
        // An empty target counts as none, and no script follows.
        host.controller.newIntent(new Intent().putExtra("notif_target", ""));
        host.runFor(Duration.ofSeconds(1));
        assertEquals(seen, host.scripts.size());
    }
}
