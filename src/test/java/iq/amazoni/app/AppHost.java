/*
 * Drives MainActivity the way a device would. launch() sets a WebView package, runs the manifest's
 * content providers and sets the activity up. step() advances the main looper 10 ms at a time,
 * collects each script the app evaluates in the page and accepts biometric prompts. Bridge calls
 * go in through post(), which invokes androidBridge.postMessage by reflection. answer() steps
 * until a script naming that callbackId appears and parses its argument. runUntil and runFor both
 * step the app, so launch must come first for anything that touches the activity.
 */
package iq.amazoni.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.provider.FirebaseInitProvider;

import iq.amazoni.stubs.ShadowCredentialManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The Android host under Robolectric: does what a device and Android do for the app, and plays the
 * bundled page's side of the Capacitor bridge. The README's start command runs {@link #start()}
 * with these system properties:
 * <ul>
 *   <li>{@code calls}: a file of bridge calls, one JSON {@code {pluginId, methodName, options}} a line;</li>
 *   <li>{@code share}: an image file that another app shares at launch (ACTION_SEND image/*);</li>
 *   <li>{@code target} and {@code auctionId}: a notification tap's {@code notif_target}/{@code notif_auction_id}.</li>
 * </ul>
 * The tests drive the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCredentialManager.class)
public class AppHost {

    /**
     * Set by launch(); tests use it to recreate the activity or to deliver new intents.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The bridge's WebView; step() reads its last evaluated script, and while it is null before
     * launch no scripts are collected.
     */
    WebView webView;
    /** Every script that the app evaluated in the page, in order. */
    final List<String> scripts = new ArrayList<>();
    /** When a biometric prompt opens, a finger that the sensor accepts touches it. */
    boolean acceptFinger = true;
    /**
     * True only in start(); with it off, step() neither prints nor drains started activities, so
     * tests can still inspect them.
     */
    private boolean echo;
    /**
     * Last callbackId handed out; ids run 1, 2, 3 for the life of this host.
     */
    private int callbackIds;
    /**
     * Kept so each script is recorded once, since the shadow keeps reporting the last evaluated
     * script on every step.
     */
    private String lastScript;
    /**
     * Ids already printed; a notification reposted under the same id, such as the update check's,
     * is printed only the first time.
     */
    private final Set<Integer> notified = new HashSet<>();

    @Test
    public void start() throws Exception {
        // Set before launch so that the launch's own scripts and notifications are printed too.
        echo = true;
        Intent intent = launcherIntent();
        String share = System.getProperty("share");
        if (share != null) {
            // A share replaces the launcher intent rather than adding to it, so such a launch is
            // ACTION_SEND.
            intent = shareIntent(Uri.fromFile(new File(share).getAbsoluteFile()));
        }
        String target = System.getProperty("target");
        if (target != null) {
            // Added to whichever intent was chosen, so a share launch can carry a notification
            // target as well.
            intent.putExtra("notif_target", target);
            intent.putExtra("notif_auction_id", System.getProperty("auctionId", ""));
        }
        // Biometrics can authenticate from the start, so isBiometricAvailable answers true for
        // calls read from the file.
        fingerEnrolled(true);
        say("launching MainActivity with " + intent);
        launch(intent);
        say("bridge loaded " + shadowOf(webView).getLastLoadedUrl() + ", plugin SystemAudio "
            + (activity.getBridge().getPlugin("SystemAudio") != null ? "registered" : "missing"));
        say("permissions requested: "
            + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        for (String name : new String[] {"amazoni_update_check", "amazoni_engagement_3x_daily"}) {
            // Blocks on WorkManager's future and takes the first entry, so it throws if the launch
            // enqueued no work under that name.
            WorkInfo work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get().get(0);
            say("work " + name + ": " + work.getState() + ", every "
                + Duration.ofMillis(work.getPeriodicityInfo().getRepeatIntervalMillis()).toMinutes()
                + " min, network " + work.getConstraints().getRequiredNetworkType());
        }
        // One second of device time, which is 100 steps, for the page's startup scripts before any
        // call.
        runFor(Duration.ofSeconds(1));
        String calls = System.getProperty("calls");
        if (calls == null) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Each non-blank line is one call; blank lines are skipped.
            if (line.trim().isEmpty()) continue;
            JSONObject c = new JSONObject(line);
            say("page calls " + c.getString("pluginId") + "." + c.getString("methodName"));
            // A missing options object is null here, and post() sends an empty object instead.
            call(c.getString("pluginId"), c.getString("methodName"), c.optJSONObject("options"));
            // call() has already waited for the answer; the extra 300 ms lets follow-up work, such
            // as notifications or started activities, show up.
            runFor(Duration.ofMillis(300));
        }
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("iq.amazoni.app", MainActivity.class.getName());
    }

    static Intent shareIntent(Uri image) {
        return new Intent(Intent.ACTION_SEND)
            .setClassName("iq.amazoni.app", MainActivity.class.getName())
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, image);
    }

    /** Whether the device has a biometric enrolled that can authenticate. */
    static void fingerEnrolled(boolean enrolled) {
        ShadowBiometricManager sensor = Shadow.extract(
            RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(enrolled);
    }

    /** Process start (a WebView on the device, the manifest's providers), then the launch. */
    MainActivity launch(Intent intent) {
        // Gives the shadow a current WebView package for code that asks which WebView the device
        // has.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The Firebase provider runs first and the androidx startup provider second, both before
        // the activity is built, so their initialization is done when MainActivity is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "iq.amazoni.app.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "iq.amazoni.app.androidx-startup");
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the bridge and its WebView exist when it returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        return activity;
    }

    /** Forgets the activities started so far, such as the launch's own permission request. */
    void forgetStartedActivities() {
        // Tests that check the next started activity call this first, so the permission request
        // made at launch isn't taken for their call's intent.
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
            // Each call takes one off the list.
        }
    }

    /** Calls the plugin as the page does and returns what the bridge hands back (fromNative's argument). */
    JSONObject call(String method, String options) throws Exception {
        // Always addresses SystemAudio; options is JSON text, so {} sends no options.
        return call("SystemAudio", method, new JSONObject(options));
    }

    JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        return answer(post(pluginId, method, options));
    }

    /** Runs the app until the bridge answers the call callbackId; returns fromNative's argument. */
    JSONObject answer(String callbackId) throws Exception {
        // Matches the exact text "callbackId":"3" for id 3; the closing quote keeps id 3 from
        // matching id 30.
        String answer = runUntil(() -> script("\"callbackId\":\"" + callbackId + "\""));
        // Keeps what lies between the first '(' and the last character, so a script ending in
        // fromNative({...}) yields {...}; the script must end with the call's closing parenthesis.
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.length() - 1));
    }

    /** The first script evaluated in the page that contains text, or null. */
    String script(String text) {
        // Searches in evaluation order, so the earliest script wins when several contain the text.
        return scripts.stream().filter(s -> s.contains(text)).findFirst().orElse(null);
    }

    /** Posts a bridge message as the page's androidBridge.postMessage does; returns its callbackId. */
    String post(String pluginId, String method, JSONObject options) throws Exception {
        // Pre-increment: the first call of a host gets "1".
        String id = String.valueOf(++callbackIds);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", pluginId)
            .put("methodName", method)
            .put("options", options == null ? new JSONObject() : options);
        // Fetches the object the app registered as androidBridge and invokes its
        // postMessage(String) by reflection, as the page's JavaScript would.
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        return id;
    }

    /** Runs the app, 10 ms of device time a step, until done gives a value; returns it. */
    <T> T runUntil(Supplier<T> done) throws InterruptedException {
        // The 20 s limit is wall-clock time, not device time; each pass steps 10 ms of device time
        // and then sleeps 2 ms.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            step();
            T result = done.get();
            // Null and Boolean.FALSE both mean not yet, so a Boolean condition and a nullable
            // lookup both work as done.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
        }
        throw new AssertionError("the app did not get there in 20 s");
    }

    void runFor(Duration deviceTime) throws InterruptedException {
        // Device time is cut into 10 ms steps, rounding down: 1 s is 100 steps, 300 ms is 30, and
        // anything under 10 ms is none.
        for (long steps = deviceTime.toMillis() / 10; steps > 0; steps--, Thread.sleep(2)) step();
    }

    private void step() {
        // Runs every main-looper task that falls due within the next 10 ms of device time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        String script = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != lastScript) {
            lastScript = script;
            scripts.add(script);
            // A script longer than 300 chars prints as its first 300 chars plus its total length.
            say("page gets " + (script.length() > 300 ? script.substring(0, 300) + "... (" + script.length() + " chars)" : script));
        }
        if (echo) {
            // Draining here uses up the started activities, which is why it happens only while
            // echoing.
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                say("app starts " + started + " " + started.getExtras());
            }
            for (StatusBarNotification n : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (notified.add(n.getId())) {
                    say("notification " + n.getId() + " on " + n.getNotification().getChannelId() + ": "
                        + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
                }
            }
        }
        // Accepts any prompt open at a step; with acceptFinger off, a prompt stays open until a
        // test acts on it.
        if (acceptFinger && ShadowBiometricPrompt.getCurrentPrompt() != null) {
            say("biometric prompt open: a finger the sensor accepts");
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        }
    }

    private void say(String line) {
        if (echo) System.out.println(line);
    }
}
