/*
 * Hosts the Capacitor web bridge and passes native Android events to the page inside its WebView.
 * onCreate sets up transparent edge-to-edge bars, asks for notification permission, schedules two
 * periodic workers and subscribes to a push topic, then handles the launching intent; onNewIntent
 * repeats the handling for later intents. Shared images are decoded and shrunk on a background
 * thread into a JPEG data URL, while notification taps pass a target. Both payloads are stored on
 * window and also sent as a custom event, so the page receives them whether or not its listener is
 * registered yet.
 */
package iq.amazoni.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The static volatile field below is written on the UI thread each time a shared image is
 * dispatched. It outlives this activity instance, so it still holds the last image when the bridge
 * or WebView was not ready.
 */
public class MainActivity extends BridgeActivity {

    /** Last shared image as a data URL. */
    public static volatile String pendingSharedReceiptDataUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native SystemAudioPlugin before super.onCreate.
        registerPlugin(SystemAudioPlugin.class);
        super.onCreate(savedInstanceState);
        // edge-to-edge: أشرطة النظام شفافة
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Once the decor no longer fits system windows, transparent bars let the page draw
        // underneath them, so the web content must leave room for the insets itself.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        // أيقونات الشريط داكنة على خلفية فاتحة
        WindowInsetsControllerCompat ic =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Dark icons are chosen for light page content behind the transparent bars;
        // onWindowFocusChanged applies the same setting again.
        if (ic != null) {
            ic.setAppearanceLightStatusBars(true);
            ic.setAppearanceLightNavigationBars(true);
        }

        // Request POST_NOTIFICATIONS on Android 13+ (no-op below API 33)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // If the user denies this, the reminders posted by EngagementNotificationWorker
                // are not shown.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }

        // Schedule the background update-check worker (runs every 15 min, only when network available)
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        // 15 minutes is the shortest interval WorkManager allows for periodic work. The shared
        // network constraint delays both workers while the device is offline.
        PeriodicWorkRequest updateCheckRequest =
            new PeriodicWorkRequest.Builder(UpdateCheckWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // UPDATE applies this request's settings to the already-scheduled work on every launch
        // without cancelling it, so changes to the interval or constraints take effect.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "amazoni_update_check",
            ExistingPeriodicWorkPolicy.UPDATE,
            updateCheckRequest
        );
        // 📣 إعادة جذب خفيف: إشعار محلي كل 8 ساعات
        // لا يجمع أي محتوى شخصي — رسائل عامة ثابتة نفسها لكل المستخدمين
        PeriodicWorkRequest engagementRequest =
            new PeriodicWorkRequest.Builder(EngagementNotificationWorker.class, 8, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already-enqueued job untouched, so reopening the app does not restart the
        // 8-hour cycle. Because the worker skips runs outside its daytime window, fewer than three
        // reminders may arrive in a day.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "amazoni_engagement_3x_daily",
            ExistingPeriodicWorkPolicy.KEEP,
            engagementRequest
        );

        // 🔄 الاشتراك في موضوع التحديثات
        FirebaseMessaging.getInstance().subscribeToTopic("amazoni_updates");

        // One intent can be checked by both handlers; each one looks only at its own fields and
        // clears them after use.
        handleShareIntent(getIntent());
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        handleShareIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * يعالج ضغط المستخدم على إشعار محلي: يمرّر الوجهة للويب بعد تحميل الصفحة.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null) return;
        String target = intent.getStringExtra("notif_target");
        String itemId = intent.getStringExtra("notif_auction_id");
        // Nothing happens without a non-empty target; a missing auction id is sent as an empty
        // string.
        if (target == null || target.isEmpty()) return;
        // نمسحها فوراً حتى لا تُطلق مرة ثانية.
        intent.removeExtra("notif_target");
        // The extras are cleared before the bridge checks, so a tap that arrives while the bridge
        // or WebView is not ready is dropped rather than replayed later.
        intent.removeExtra("notif_auction_id");
        if (getBridge() == null) return;
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        // الحدث قد يُطلق قبل تسجيل المستمع — نخزن الوجهة في window أيضاً.
        final String js = "(function(){"
            + "var detail={target:" + JSONObject.quote(target) + ",auctionId:" + JSONObject.quote(itemId == null ? "" : itemId) + "};"
            + "window.__amazoniPendingNotificationTarget=detail;"
            + "window.dispatchEvent(new CustomEvent('amazoni:open-notification-target',{detail:detail}));"
            + "})();";
        // JSONObject.quote turns both values into valid JavaScript string literals. The 400 ms
        // delay gives the page time before the script runs.
        wv.postDelayed(() -> wv.evaluateJavascript(js, null), 400);
    }

    /**
     * Listens for Android share (ACTION_SEND image/*). Dispatches {@code amazoni:native-shared-receipt}
     * with a data URL in detail.{@code dataUrl}.
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String type = intent.getType();
        // Only single-item image shares pass this check; other actions and MIME types are ignored.
        if (!Intent.ACTION_SEND.equals(action) || type == null || !type.startsWith("image/")) {
            return;
        }
        Uri stream;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // API 33 added the typed getParcelableExtra overload; older versions use the
            // deprecated untyped one.
            stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        } else {
            @SuppressWarnings("deprecation")
            Uri legacy = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            stream = legacy;
        }
        // Clearing the action makes the check above fail if this same intent is handled again, so
        // one share is never imported twice.
        intent.setAction(null);
        if (stream == null) return;
        Uri uriToRead = stream;
        // Decoding and encoding run off the UI thread, and the WebView is touched only back on it
        // through runOnUiThread. A null result is dropped silently.
        new Thread(() -> {
            String dataUrl = readImageAsDataUrl(uriToRead);
            if (dataUrl == null) return;
            runOnUiThread(() -> dispatchSharedReceiptToWebView(dataUrl));
        }).start();
    }

    @Nullable
    private String readImageAsDataUrl(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            // The bounds are read first, so a full-size camera photo is never held in memory: it is
            // decoded at the largest power-of-two reduction whose longer side still reaches 1080.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // A separate stream is used for the bounds pass because decoding consumes its input,
            // which leaves in unread for the real decode.
            try (InputStream bounds = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(bounds, null, opts);
            }
            opts.inJustDecodeBounds = false;
            // Example: for a 4000×3000 photo, 4000/2 = 2000 ≥ 1080 sets the size to 2, then 4000/4
            // = 1000 < 1080 stops the loop, so the image decodes at about 2000×1500. If the bounds
            // pass fails, outWidth is -1 and the size stays 1.
            opts.inSampleSize = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= 1080) opts.inSampleSize *= 2;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            if (bmp == null) return null;
            int max = 1080;
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // Scaling keeps the aspect ratio: the 2000×1500 example gets scale 0.54 and becomes
            // 1080×810. Math.max(1, …) keeps very thin images from rounding to a zero width or
            // height.
            if (w > max || h > max) {
                float scale = Math.min((float) max / w, (float) max / h);
                int nw = Math.max(1, Math.round(w * scale));
                int nh = Math.max(1, Math.round(h * scale));
                bmp = Bitmap.createScaledBitmap(bmp, nw, nh, true);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, baos);
            // NO_WRAP keeps line breaks out of the Base64 text, so the data URL stays one unbroken
            // string.
            String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            return "data:image/jpeg;base64," + b64;
        } catch (Exception e) {
            // Any exception, such as a revoked read grant on the URI, yields null, and the share
            // is ignored.
            return null;
        }
    }

    private void dispatchSharedReceiptToWebView(String dataUrl) {
        // The value is stored before the bridge checks, so it is kept even when the page cannot be
        // reached right now.
        pendingSharedReceiptDataUrl = dataUrl;
        if (getBridge() == null) return;
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        String js = "(function(){var d=" + JSONObject.quote(dataUrl) + ";"
            + "window.__amazoniPendingSharedReceipt=d;"
            + "window.dispatchEvent(new CustomEvent('amazoni:native-shared-receipt',{detail:{dataUrl:d}}));})();";
        // As with notification targets, the window variable covers a listener that registers after
        // the event has fired.
        wv.postDelayed(() -> wv.evaluateJavascript(js, null), 350);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The dark-icon setting from onCreate is applied again each time the window regains focus.
        if (hasFocus) {
            WindowInsetsControllerCompat ic =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (ic != null) {
                ic.setAppearanceLightStatusBars(true);
                ic.setAppearanceLightNavigationBars(true);
            }
        }
    }
}
