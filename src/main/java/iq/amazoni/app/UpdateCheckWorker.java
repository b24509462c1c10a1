/*
 * Runs as a WorkManager worker: it reads an update URL from the app's manifest meta-data, fetches
 * it, takes the versionCode from the JSON reply and compares it with the installed package's
 * version code. doWork does the request and the comparison on the worker's background thread. It
 * calls notifyUpdate only when the served code is strictly greater. notifyUpdate creates the
 * channel, builds the tap intent and posts the notification. The two methods share only the
 * constants below, and nothing is stored from one run to the next.
 */
package iq.amazoni.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * يسأل خادم التحديثات عن أحدث إصدار، وينبّه المستخدم إن كان أحدث من المثبّت.
 * The endpoint is the manifest meta-data {@code iq.amazoni.app.UPDATE_CHECK_URL} and answers JSON
 * with {@code versionCode}. A newer version posts one notification (fixed id, so a later run
 * replaces it) whose tap opens MainActivity with {@code notif_target=update}, where the page offers
 * downloadAndInstallApk. A failed request or a version that is not newer posts nothing.
 */
public class UpdateCheckWorker extends Worker {

    /**
     * Channel id for the update notification; on API 26 and later notifyUpdate creates it with a
     * user-visible name and default importance.
     */
    private static final String CHANNEL_ID = "amazoni_updates";
    /**
     * Serves as both the notification id and the PendingIntent request code, so every run uses the
     * same notification slot and the same tap intent.
     */
    private static final int NOTIFICATION_ID = 3002;
    private static final String URL_KEY = "iq.amazoni.app.UPDATE_CHECK_URL";

    public UpdateCheckWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        HttpURLConnection connection = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            // A missing meta-data bundle throws here, and a missing key gives a null url that
            // makes new URL throw; either way the run ends in the catch.
            String url = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(URL_KEY);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", "AmazoniApp/1.0");
            // 15 s to connect and 30 s to read, so a stalled server ends the run with an exception
            // instead of holding the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 ends the run without reading the body; the finally block
            // still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return Result.success();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The whole reply is collected in 4 KB chunks before decoding, so a multi-byte
                // UTF-8 character split across two reads still decodes correctly.
                for (int len; (len = in.read(buffer)) != -1; ) body.write(buffer, 0, len);
            }
            // A reply without a numeric versionCode throws JSONException, which is handled like a
            // failed request.
            long latest = new JSONObject(body.toString("UTF-8")).getLong("versionCode");
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 the long code also carries versionCodeMajor in its high 32 bits; before
            // that only the int versionCode exists.
            long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            // Strictly greater: a served 5 against an installed 4 notifies, while 4 against 4
            // posts nothing.
            if (latest > installed) notifyUpdate(ctx);
        } catch (Exception e) {
            // No answer or an unreadable one: nothing to offer until the next period.
        } finally {
            // Runs on every path, including the early return on a non-200 status.
            if (connection != null) connection.disconnect();
        }
        // Every outcome reports success, so WorkManager never retries with backoff; the periodic
        // schedule alone decides the next run.
        return Result.success();
    }

    private void notifyUpdate(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service the update is skipped without any notice.
        if (nm == null) return;
        // Android accepts re-creating an existing channel id, so this runs on every notify without
        // a separate setup step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                "تحديثات التطبيق",
                NotificationManager.IMPORTANCE_DEFAULT
            ));
        }

        Intent intent = new Intent(ctx, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP removes
        // activities above an existing MainActivity so the tap lands on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notif_target", "update");
        // UPDATE_CURRENT refreshes the extras of a matching pending intent; IMMUTABLE is required
        // for pending intents on Android 12 and later.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(ctx, NOTIFICATION_ID, intent, piFlags);

        Notification nf = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("تحديث جديد لأمازوني")
            .setContentText("إصدار أحدث من التطبيق متوفر — اضغط للتحديث.")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build();
        nm.notify(NOTIFICATION_ID, nf);
    }
}
