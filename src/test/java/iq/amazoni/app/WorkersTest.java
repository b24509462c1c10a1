/*
 * Runs the app's two background workers the way WorkManager would and checks what they post. The
 * engagement checks fake the local hour by changing the JVM default time zone. The update checks
 * serve a JSON body from a local HTTP server and point the app's update-check URL at it. Both
 * kinds of check read results back from Robolectric's notification manager and the saved tap
 * intent.
 */
package iq.amazoni.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/** The two background workers, each run as WorkManager runs it. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * Captured before any test changes the default zone, because localHourIs changes it for the
     * whole JVM and later tests would inherit the shifted clock.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private HttpServer server;

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        // Only the update tests start a server, so the engagement test leaves this null.
        if (server != null) server.stop(0);
    }

    private ListenableWorker.Result run(Class<? extends ListenableWorker> worker) throws Exception {
        // startWork returns a future, and get blocks until the worker has produced its Result.
        return TestListenableWorkerBuilder.from(context, worker).build().startWork().get();
    }

    /** Sets the device's local time to the given hour, through the default time zone. */
    private static void localHourIs(int hour) {
        // Picks the whole-hour offset, between -12 and +11, that moves the current UTC hour to the
        // wanted one. For example, wanting 12 at UTC hour 20 gives floorMod(12-20+12, 24)-12 =
        // 4-12 = -8, and 20-8 = 12.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    private static String title(StatusBarNotification posted) {
        return posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void engagementPostsTheNextOfNineMessagesByDayAndNothingAtNight() throws Exception {
        // The worker keeps its position in the message cycle under msg_idx in this preferences
        // file.
        SharedPreferences prefs = context.getSharedPreferences("amazoni_engagement", Context.MODE_PRIVATE);
        localHourIs(12);
        String[] titles = new String[10];
        // Each run reposts under id 3001, replacing the last one, so index 0 is always the newest
        // message.
        for (int run = 0; run < 10; run++) {
            assertEquals(ListenableWorker.Result.success(), run(EngagementNotificationWorker.class));
            StatusBarNotification posted = notifications.getActiveNotifications()[0];
            assertEquals(3001, posted.getId());
            assertEquals("amazoni_engagement", posted.getNotification().getChannelId());
            titles[run] = title(posted);
        }
        // After nine distinct runs the tenth title repeats the first, which shows a cycle of nine.
        // The stored index is then 10 mod 9 = 1.
        assertNotEquals(titles[0], titles[1]);
        assertNotEquals(titles[0], titles[8]);
        assertEquals(titles[0], titles[9]);
        assertEquals(1, prefs.getInt("msg_idx", -1));
        Intent tap = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("home", tap.getStringExtra("notif_target"));

        // Cleared so that the night run can be seen to post nothing.
        notifications.cancelAll();
        // At 3 a.m. the worker still reports success but posts nothing and leaves the index where
        // it was.
        localHourIs(3);
        assertEquals(ListenableWorker.Result.success(), run(EngagementNotificationWorker.class));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(1, prefs.getInt("msg_idx", -1));
    }

    /** Serves the update endpoint on 127.0.0.1 and points the app's setting at it. */
    private void updateEndpointAnswers(int status, String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Overrides the manifest meta-data that the worker reads for its endpoint in the installed
        // package info.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("iq.amazoni.app").applicationInfo
            .metaData.putString("iq.amazoni.app.UPDATE_CHECK_URL",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/amazoni/version.json");
    }

    @Test
    public void newerVersionPostsTheUpdateNotification() throws Exception {
        // The "same version" test shows that versionCode 1 counts as not newer, so 2 triggers the
        // notification.
        updateEndpointAnswers(200, "{\"versionCode\":2}");
        assertEquals(ListenableWorker.Result.success(), run(UpdateCheckWorker.class));
        StatusBarNotification posted = notifications.getActiveNotifications()[0];
        assertEquals("amazoni_updates", posted.getNotification().getChannelId());
        Intent tap = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("update", tap.getStringExtra("notif_target"));

        // A repeat check with the same answer leaves a single notification, not a second one.
        run(UpdateCheckWorker.class);
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void sameVersionOrFailedRequestPostsNothing() throws Exception {
        updateEndpointAnswers(200, "{\"versionCode\":1}");
        run(UpdateCheckWorker.class);
        server.stop(0);
        // A 500 status must be ignored even though its body names a higher version.
        updateEndpointAnswers(500, "{\"versionCode\":9}");
        run(UpdateCheckWorker.class);
        server.stop(0);
        // With the server stopped the request fails to connect, and the worker still returns
        // success instead of a failure or retry.
        assertEquals(ListenableWorker.Result.success(), run(UpdateCheckWorker.class));
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
