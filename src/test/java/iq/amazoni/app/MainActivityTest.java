package iq.amazoni.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AppHost host = new AppHost();

    @Test
    public void launchLoadsBridgeEnqueuesWorksAsksPermissionAndClearsBars() throws Exception {
        MainActivity activity = host.launch(AppHost.launcherIntent());

        assertEquals("https://localhost", shadowOf(host.webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("SystemAudio"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        WindowInsetsControllerCompat bars =
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());

        // A second launch: UPDATE replaces the stored update check (a new generation), KEEP leaves
        // the engagement work as it was.
        host.controller.recreate();
        WorkManager works = WorkManager.getInstance(activity);
        WorkInfo update = works.getWorkInfosForUniqueWork("amazoni_update_check").get().get(0);
        WorkInfo engagement = works.getWorkInfosForUniqueWork("amazoni_engagement_3x_daily").get().get(0);
        assertEquals(1, update.getGeneration());
        assertEquals(0, engagement.getGeneration());
        assertEquals(TimeUnit.MINUTES.toMillis(15), update.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(TimeUnit.HOURS.toMillis(8), engagement.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, update.getConstraints().getRequiredNetworkType());
        assertEquals(NetworkType.CONNECTED, engagement.getConstraints().getRequiredNetworkType());
    }
}
