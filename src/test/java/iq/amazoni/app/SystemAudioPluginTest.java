/*
 * Tests SystemAudio's device-facing calls through AppHost after a plain launch: the gavel sound
 * against the ringer mode, vibration, the version code, the notification settings screen, an alert
 * notification and the share chooser. Activities started by the launch are forgotten first, so
 * each test's getNextStartedActivity sees only what its own call started. Audio output is observed
 * through the counters of RecordingAudioTrack, which only the gavel test installs.
 */
package iq.amazoni.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.VibratorManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The page's calls on SystemAudio that need no server or sensor, each through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SystemAudioPluginTest {

    private final AppHost host = new AppHost();

    @Before
    public void launch() {
        host.launch(AppHost.launcherIntent());
        host.forgetStartedActivities();
    }

    /** Records the strike: Robolectric's AudioTrack takes no 16-bit writes of its own. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Sample count across all writes, and the number of play() calls; they are static so the
         * test can read them without a handle to the shadow instance.
         */
        static final AtomicInteger written = new AtomicInteger();
        static final AtomicInteger played = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Counts the samples and reports them all written, like a blocking write that took the
            // whole buffer.
            written.addAndGet(size);
            return size;
        }

        @Implementation
        @Override
        protected void play() {
            // The superclass keeps the shadow's play state before the count goes up.
            super.play();
            played.incrementAndGet();
        }
    }

    @Test
    @Config(shadows = RecordingAudioTrack.class)
    public void gavelStrikePlaysOnlyWhenTheRingerIsNormal() throws Exception {
        AudioManager audio = host.activity.getSystemService(AudioManager.class);
        // In vibrate mode the call still succeeds, but nothing plays even after a second of device
        // time.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(host.call("playGavelStrike", "{}").getBoolean("success"));
        host.runFor(Duration.ofSeconds(1));
        assertEquals(0, RecordingAudioTrack.played.get());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertTrue(host.call("playGavelStrike", "{}").getBoolean("success"));
        // Waits for the single play; by then written holds 44100 × 0.16 = 7056 samples.
        host.runUntil(() -> RecordingAudioTrack.played.get() == 1);
        // 0.16 s of mono samples at 44.1 kHz.
        assertEquals(7056, RecordingAudioTrack.written.get());
    }

    @Test
    public void vibrateIsOneShotOfTheGivenDurationOr25Ms() throws Exception {
        VibratorManager vibrators = host.activity.getSystemService(VibratorManager.class);
        // With no duration the default of 25 ms applies; an explicit 60 is passed through.
        host.call("vibrate", "{}");
        assertEquals(25, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
        host.call("vibrate", "{\"duration\":60}");
        assertEquals(60, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
    }

    @Test
    public void appVersionCodeIsTheManifests() throws Exception {
        // The package's version code under test is 1.
        assertEquals(1, host.call("getAppVersionCode", "{}").getJSONObject("data").getInt("versionCode"));
    }

    @Test
    public void notificationSettingsOpenForThisPackage() throws Exception {
        // Opens the system notification settings screen with this package named in APP_PACKAGE.
        host.call("openAppNotificationSettings", "{}");
        Intent settings = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("iq.amazoni.app", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void systemNotificationIsPostedOnAlertsWithItsTarget() throws Exception {
        // Title and body become the notification text; target and auctionId become the tap
        // intent's notif_target and notif_auction_id extras.
        host.call("showSystemNotification",
            "{\"title\":\"مزاد\",\"body\":\"بدأ المزاد\",\"target\":\"auction\",\"auctionId\":\"42\"}");
        Notification posted = host.activity.getSystemService(NotificationManager.class)
            .getActiveNotifications()[0].getNotification();
        // Alerts go on amazoni_alerts, separate from the update channel.
        assertEquals("amazoni_alerts", posted.getChannelId());
        assertEquals("مزاد", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("بدأ المزاد", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow exposes the intent that the PendingIntent wraps.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("auction", tap.getStringExtra("notif_target"));
        assertEquals("42", tap.getStringExtra("notif_auction_id"));
    }

    @Test
    public void shareOpensAChooserAndNothingToShareRejects() throws Exception {
        // Text and url are joined by a newline as EXTRA_TEXT, the title becomes the subject, and
        // the send intent is wrapped in a chooser.
        host.call("share", "{\"title\":\"أمازوني\",\"text\":\"زايد معي\",\"url\":\"https://example.com/a/42\"}");
        Intent chooser = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("زايد معي\nhttps://example.com/a/42", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("أمازوني", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A title alone is nothing to share: the call is rejected and no activity starts.
        JSONObject nothing = host.call("share", "{\"title\":\"أمازوني\"}");
        assertFalse(nothing.getBoolean("success"));
        assertEquals("Nothing to share", nothing.getJSONObject("error").getString("message"));
        assertNull(shadowOf(host.activity.getApplication()).getNextStartedActivity());
    }
}
