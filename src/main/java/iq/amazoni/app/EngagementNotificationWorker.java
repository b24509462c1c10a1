/*
 * Posts one rotating reminder notification per run, but only during daytime hours. doWork reads a
 * counter from private shared preferences, uses it to pick one of nine fixed title/body pairs, and
 * advances the counter. It then makes sure the notification channel exists and posts a
 * notification that opens MainActivity with notif_target set to "home", which MainActivity
 * forwards to the web page. Every path returns success, so runs that are skipped or that find no
 * notification manager are never retried.
 */
package iq.amazoni.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

/**
 * يُرسل إشعاراً بسيطاً لإعادة جذب المستخدم نحو المزادات.
 * • لا يحفظ أي محتوى شخصي — النصوص عامة ومرتبطة بهوية التطبيق فقط
 */
public class EngagementNotificationWorker extends Worker {

    private static final String CHANNEL_ID  = "amazoni_engagement";

    /**
     * Each row is {title, body}, and the body doubles as the expanded big-text. Rotation is modulo
     * the row count, so the stored index is wrapped again on read in case the row count shrinks.
     */
    private static final String[][] MESSAGES = {
        {"مزادات أمازوني بانتظارك 🔥",
         "عروض جديدة بدأت الآن — زايد واقتنص فرصتك قبل الجميع!"},
        {"فرصة لا تعوض في أمازوني ⚡",
         "منتجات أصلية بأسعار تبدأ من الصفر تقريباً، تصفح المزادات الآن."},
        {"هل راقبت مزادات اليوم؟ 👀",
         "بعض المزادات تقترب من الحسم — قد تكون أنت الفائز القادم!"},
        {"لا تفوّت لحظة الحسم ⏳",
         "المزايدات تشتعل الآن على أمازوني — ادخل وشارك في السباق!"},
        {"وصلت بضائع أمازون جديدة 📦",
         "قطع مميزة وبكميات محدودة بانتظار أعلى مزايد اليوم."},
        {"وقتك الذهبي للمزايدة ✨",
         "استثمر رصيدك الآن واظفر بأفضل الصفقات على أمازوني."},
        {"تنبيه ذكي من أمازوني 🎯",
         "منافسون جدد دخلوا المزاد — تفقد العروض النشطة الآن!"},
        {"صفقات المساء الساخنة 🔥",
         "مزادات اليوم على وشك الإغلاق — ألقِ نظرة سريعة الآن."},
        {"ابدأ يومك بصفقة رابحة ☀️",
         "تصفح أحدث مزادات أمازوني واختر منتجك المفضل."},
    };

    public EngagementNotificationWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Posting happens only from hour 9 through 22. For example, a run at 23:10 or 08:59
        // returns without posting and without advancing the rotation.
        if (hour < 9 || hour >= 23) return Result.success(); // لا إزعاج ليلي

        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("amazoni_engagement", Context.MODE_PRIVATE);
        // Example with nine rows: a stored value of 8 picks row 8 and stores (8+1)%9 = 0, so the
        // next run starts over at the first row.
        int idx = prefs.getInt("msg_idx", 0);
        String[] msg = MESSAGES[idx % MESSAGES.length];
        prefs.edit().putInt("msg_idx", (idx + 1) % MESSAGES.length).apply();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return Result.success();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                "تنبيهات المزادات والعروض",
                NotificationManager.IMPORTANCE_DEFAULT
            ));
        }

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notif_target", "home");
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 3001 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras. Apps targeting API 31+ must state mutability, hence FLAG_IMMUTABLE.
        PendingIntent pi = PendingIntent.getActivity(ctx, 3001, intent, piFlags);

        Notification nf = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(msg[0])
            .setContentText(msg[1])
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg[1]))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build();

        // The fixed id 3001 makes each post replace the previous reminder instead of stacking.
        nm.notify(3001, nf);
        return Result.success();
    }
}
