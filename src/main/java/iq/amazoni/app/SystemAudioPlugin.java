/*
 * Exposes native device services to a Capacitor web layer: a synthesized strike sound, vibration,
 * settings shortcuts, notifications, a share sheet, a version lookup, a self-update installer, and
 * credential storage behind a biometric prompt or the platform credential manager. Each plugin
 * method reads its arguments from the PluginCall and settles it with resolve or reject. Blocking
 * work (audio playback, the HTTP download) runs on a fresh thread. Biometric prompts are posted to
 * the activity's UI thread and answered through main-executor callbacks. The vault methods share
 * one private SharedPreferences file keyed by the caller's key, so a key must be written by
 * saveBiometricVault or cacheBiometricVault before readBiometricVault can return it.
 */
package iq.amazoni.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The name given here is the identifier the JavaScript side uses to reach every method annotated
 * with PluginMethod below.
 */
@CapacitorPlugin(name = "SystemAudio")
public class SystemAudioPlugin extends Plugin {
    /**
     * Resolves at once in both branches, so the JavaScript promise never waits for the sound to
     * finish. A silent or vibrate ringer skips playback, while a null AudioManager falls through
     * to playing.
     */
    @PluginMethod
    public void playGavelStrike(PluginCall call) {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            call.resolve();
        } else {
            // A separate thread is needed because playGavelStrikeTone fills the sample buffer and
            // then sleeps 190 ms, which would otherwise hold up the thread handling the plugin
            // call.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playGavelStrikeTone();
                }
            }).start();
            call.resolve();
        }
    }

    // Synthesizes a short decaying two-tone strike and plays it once.
    private void playGavelStrikeTone() {
        // The rate here must match the 44100 passed to the AudioFormat below, or the clip would
        // play at the wrong pitch and length.
        double sampleRate = 44100.0d;
        // 0.16 s at 44100 Hz gives 7056 frames, which at 16-bit mono is the 14112-byte buffer
        // requested below.
        int frames = (int) (0.16d * sampleRate);
        // Any failure while building or playing the track is dropped silently, because the caller
        // has already been resolved.
        try {
            short[] pcm = new short[frames];
            double phase1 = 0.0d;
            double phase2 = 0.0d;
            for (int i = 0; i < frames; i++) {
                double t = i / sampleRate;
                // The two envelopes decay at different speeds: at t = 0.05 s env1 is about 0.25
                // while env2 is about 0.014, so the high crack dies out well before the low body.
                double env1 = Math.exp((-t) * 28.0d);
                double env2 = Math.exp((-t) * 85.0d);
                // The pitch sweeps linearly from 148 Hz at t = 0 down to 90 Hz at t = 0.06 s and
                // holds at 90 Hz after that; for example, t = 0.03 s gives 148 − 29 = 119 Hz.
                double freq = 148.0d - (Math.min(1.0d, t / 0.06d) * 58.0d);
                // The phase is accumulated step by step instead of computed as sin(2πft), so the
                // sweeping frequency produces a continuous wave with no jumps between samples.
                phase1 += 2 * Math.PI * freq / sampleRate;
                phase2 += 2 * Math.PI * 520.0d / sampleRate;
                double body = env1 * 0.72d * Math.sin(phase1);
                double crack = env2 * 0.28d * Math.sin(phase2);
                // The weights 0.72 and 0.28 add up to 1.0, so the peak is about 28000; the clamp
                // keeps every sample inside the signed 16-bit range before the cast.
                pcm[i] = (short) Math.max(-32767.0d, Math.min(32767.0d, 28000.0d * (body + crack)));
            }
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            AudioFormat format = new AudioFormat.Builder().setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
            // MODE_STATIC with a buffer of exactly frames × 2 bytes means the whole clip is
            // written once, before play starts.
            AudioTrack track = new AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(format).setBufferSizeInBytes(frames * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
            track.write(pcm, 0, frames);
            track.play();
            // Waiting 190 ms, slightly longer than the 160 ms clip, lets playback finish before
            // release frees the track.
            Thread.sleep(190L);
            track.release();
        } catch (Exception e) {
        }
    }

    /**
     * Downloads an APK, checks that it is a signed update of this app, and hands it to the system
     * installer. The call resolves once the installer activity is launched, not when the install
     * completes.
     */
    @PluginMethod
    public void downloadAndInstallApk(final PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Missing APK url");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(settings);
            } catch (Exception e) {
            }
            call.reject("PERMISSION_REQUIRED");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        // One fixed cache file is reused. Any earlier copy is deleted first, so a
                        // failed run never leaves a previous download behind to be verified.
                        File apk = new File(getContext().getCacheDir(), "Amazoni-update.apk");
                        if (apk.exists()) {
                            apk.delete();
                        }
                        String nextUrl = url;
                        int redirects = 0;
                        // Redirects are followed by hand, at most 8 hops.
                        while (redirects < 8) {
                            connection = (HttpURLConnection) new URL(nextUrl).openConnection();
                            // Automatic following is turned off so every hop passes through this
                            // loop, including hops between http and https, which HttpURLConnection
                            // does not follow on its own.
                            connection.setInstanceFollowRedirects(false);
                            connection.setRequestProperty("User-Agent", "AmazoniApp/1.0");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(30000);
                            connection.connect();
                            int code = connection.getResponseCode();
                            // Any status that is not a redirect ends the loop and leaves that
                            // connection open for the status check and the body read below.
                            if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) {
                                break;
                            }
                            String location = connection.getHeaderField("Location");
                            connection.disconnect();
                            // A redirect with no Location header rejects the call; the finally
                            // block still disconnects the connection.
                            if (location == null || location.isEmpty()) {
                                call.reject("Redirect without Location");
                                return;
                            }
                            // Location is resolved against the current URL, so a relative value
                            // such as a bare path keeps the current scheme and host.
                            nextUrl = new URL(new URL(nextUrl), location).toString();
                            redirects++;
                        }
                        // Any status of 400 or above rejects with that code. The -1 branch only
                        // covers a null connection.
                        if (connection == null || connection.getResponseCode() >= 400) {
                            call.reject("Download failed: HTTP " + (connection != null ? connection.getResponseCode() : -1));
                            return;
                        }
                        // Try-with-resources closes both streams, so the file is complete and
                        // flushed before the signature check reads it.
                        try (InputStream in = connection.getInputStream();
                             FileOutputStream out = new FileOutputStream(apk)) {
                            byte[] buffer = new byte[16384];
                            while (true) {
                                int len = in.read(buffer);
                                if (len == -1) {
                                    break;
                                }
                                out.write(buffer, 0, len);
                            }
                        }
                        // The archive is checked before any install intent is built; a mismatch
                        // deletes the file and rejects.
                        if (!isSignedUpdateOfThisApp(apk)) {
                            apk.delete();
                            call.reject("Install failed: APK is not a signed update of this app");
                            return;
                        }
                        // The authority string must equal the one the app's FileProvider is
                        // registered under, or getUriForFile throws and the catch below rejects.
                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        // The installer reads the APK through the content URI, so it needs this
                        // temporary read grant.
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(install);
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("Install failed: " + e.getMessage());
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }).start();
        }
    }

    // The archive must carry this app's package name and be signed by this app's certificate (or a rotation of it).
    private boolean isSignedUpdateOfThisApp(File apk) {
        // Every failure path, including an archive that cannot be parsed or any thrown exception,
        // returns false.
        try {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // From Android P the SigningInfo API is used, since it reports key rotation; older
            // versions compare the plain signature arrays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                // The archive must parse, carry signing info, and declare the same package name as
                // this app.
                if (archive == null || archive.signingInfo == null || installed.signingInfo == null || !packageName.equals(archive.packageName)) {
                    return false;
                }
                Signature[] expected = installed.signingInfo.getApkContentsSigners();
                if (expected == null || expected.length == 0) {
                    return false;
                }
                // An archive with several signers passes only if its signer set equals the
                // installed set exactly; one extra or one missing certificate fails.
                if (archive.signingInfo.hasMultipleSigners()) {
                    Signature[] actual = archive.signingInfo.getApkContentsSigners();
                    return actual != null && new HashSet<>(Arrays.asList(actual)).equals(new HashSet<>(Arrays.asList(expected)));
                }
                // With a single signer, the rotation history must hold every current signer of the
                // installed app. For example, installed signer A and archive history {A, B} after
                // a rotation from A to B passes.
                Signature[] history = archive.signingInfo.getSigningCertificateHistory();
                return history != null && new HashSet<>(Arrays.asList(history)).containsAll(Arrays.asList(expected));
            }
            // Before Android P the archive's signature set must equal the installed one exactly.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null || !packageName.equals(archive.packageName)) {
                return false;
            }
            Set<Signature> actual = new HashSet<>(Arrays.asList(archive.signatures));
            return actual.equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void vibrate(PluginCall call) {
        Vibrator vibrator;
        // The duration is in milliseconds and defaults to 25 when not given.
        int duration = call.getInt("duration", 25);
        try {
            // From Android S the default vibrator comes from VibratorManager; earlier versions get
            // the Vibrator service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect exists only from Android O; older devices use the long overload
                // with the same duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(duration);
                }
            }
        } catch (Exception e) {
        }
        // The call always resolves, even when there is no vibrator or vibrating throws.
        call.resolve();
    }

    @PluginMethod
    public void consumePendingSharedReceipt(PluginCall call) {
        // The pending value is read and then cleared, so each receipt is handed to the web layer
        // only once; a later call gets an empty string.
        String dataUrl = MainActivity.pendingSharedReceiptDataUrl;
        MainActivity.pendingSharedReceiptDataUrl = null;
        JSObject result = new JSObject();
        // A missing receipt is reported as an empty string, never as null.
        result.put("dataUrl", dataUrl == null ? "" : dataUrl);
        call.resolve(result);
    }

    @PluginMethod
    public void openAppNotificationSettings(PluginCall call) {
        try {
            Intent settings = new Intent();
            // From Android O the app's own notification settings page is opened; older versions
            // fall back to the app details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                settings.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            } else {
                settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settings.setData(Uri.parse("package:" + getContext().getPackageName()));
            }
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(settings);
        } catch (Exception e) {
        }
        // Resolves whether or not a settings screen could be opened.
        call.resolve();
    }

    @PluginMethod
    public void isBiometricAvailable(PluginCall call) {
        // BIOMETRIC_WEAK matches the authenticator level the prompts below request, so "available"
        // reflects whether those prompts can run.
        int canAuth = BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        JSObject result = new JSObject();
        // Any status other than success, such as no hardware or nothing enrolled, is reported as
        // false.
        result.put("available", canAuth == BiometricManager.BIOMETRIC_SUCCESS);
        call.resolve(result);
    }

    @PluginMethod
    public void saveBiometricVault(final PluginCall call) {
        // The key defaults to default_login, and readBiometricVault uses the same default, so
        // callers that omit it read and write one shared entry.
        final String key = call.getString("key", "default_login");
        final String value = call.getString("value", "");
        final String title = call.getString("title", "تفعيل البصمة في أمازوني");
        final String subtitle = call.getString("subtitle", "تحقق من بصمتك لحفظ الدخول السريع");
        // An empty value rejects before any prompt is shown.
        if (value == null || value.isEmpty()) {
            call.reject("Missing vault value");
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable");
        } else {
            // BiometricPrompt has to be built and shown on the main thread, and the plugin method
            // may be called on another thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSaveVaultPrompt(activity, call, key, value, title, subtitle);
                }
            });
        }
    }

    private void showSaveVaultPrompt(FragmentActivity activity, final PluginCall call, final String key, final String value, String title, String subtitle) {
        // Callbacks arrive on the main executor, which is also where the PluginCall is settled.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // The value is written only after the user authenticates. apply() writes to disk
                // asynchronously, and the call resolves without waiting for it.
                getContext().getSharedPreferences("amazoni_biometric_vault", Context.MODE_PRIVATE).edit().putString(key, value).apply();
                JSObject response = new JSObject();
                response.put("saved", true);
                call.resolve(response);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors, including the user pressing the negative button, reject with the code
                // and message joined by colons so the caller can split them apart.
                call.reject("BIOMETRIC_ERROR:" + errorCode + ":" + errString);
            }

            // A single unrecognized attempt leaves the prompt open, so the call stays pending
            // until a success or an error arrives.
            @Override
            public void onAuthenticationFailed() {
            }
        });
        // A negative button text is required when device-credential fallback is not among the
        // allowed authenticators.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle).setNegativeButtonText("إلغاء").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).build();
        prompt.authenticate(promptInfo);
    }

    /**
     * Writes to the same store as saveBiometricVault but with no biometric prompt.
     */
    @PluginMethod
    public void cacheBiometricVault(PluginCall call) {
        String key = call.getString("key", "default_login");
        String value = call.getString("value", "");
        // Unlike saveBiometricVault, an empty value resolves with saved false instead of
        // rejecting.
        if (value == null || value.isEmpty()) {
            JSObject result = new JSObject();
            result.put("saved", false);
            call.resolve(result);
            return;
        }
        getContext().getSharedPreferences("amazoni_biometric_vault", Context.MODE_PRIVATE).edit().putString(key, value).apply();
        JSObject result = new JSObject();
        result.put("saved", true);
        call.resolve(result);
    }

    @PluginMethod
    public void readBiometricVault(final PluginCall call) {
        String key = call.getString("key", "default_login");
        final String title = call.getString("title", "تسجيل الدخول بالبصمة");
        final String subtitle = call.getString("subtitle", "ضع إصبعك لفتح حسابك في أمازوني");
        // The stored value is read before the prompt, and the prompt only gates whether it is
        // returned. A missing or empty entry resolves with found false and shows no prompt.
        final String stored = getContext().getSharedPreferences("amazoni_biometric_vault", Context.MODE_PRIVATE).getString(key, null);
        if (stored == null || stored.isEmpty()) {
            JSObject result = new JSObject();
            result.put("found", false);
            call.resolve(result);
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReadVaultPrompt(activity, call, stored, title, subtitle);
                }
            });
        }
    }

    private void showReadVaultPrompt(FragmentActivity activity, final PluginCall call, final String stored, String title, String subtitle) {
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                JSObject response = new JSObject();
                response.put("found", true);
                // Returns the value captured when the call started, not a fresh read made after
                // authentication.
                response.put("value", stored);
                call.resolve(response);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancellation and lockout come through here and reject in the same colon-joined
                // format as the save prompt.
                call.reject("BIOMETRIC_ERROR:" + errorCode + ":" + errString);
            }

            @Override
            public void onAuthenticationFailed() {
            }
        });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle).setNegativeButtonText("إلغاء").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).build();
        prompt.authenticate(promptInfo);
    }

    @PluginMethod
    public void saveCloudCredential(final PluginCall call) {
        String id = call.getString("id", "");
        String password = call.getString("password", "");
        // Missing input resolves with saved false and an error message instead of rejecting; every
        // outcome of this method resolves, so the caller has to check the saved flag.
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
            JSObject result = new JSObject();
            result.put("saved", false);
            result.put("error", "Missing credentials");
            call.resolve(result);
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            JSObject result = new JSObject();
            result.put("saved", false);
            result.put("error", "Activity unavailable");
            call.resolve(result);
            return;
        }
        // The CancellationSignal is created here and never triggered, so the request runs until
        // the credential manager answers on the main executor.
        CredentialManager.create(activity).createCredentialAsync(activity, new CreatePasswordRequest(id, password), new CancellationSignal(), ContextCompat.getMainExecutor(activity), new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
            @Override
            public void onResult(CreateCredentialResponse result) {
                JSObject response = new JSObject();
                response.put("saved", true);
                call.resolve(response);
            }

            @Override
            public void onError(CreateCredentialException e) {
                JSObject response = new JSObject();
                response.put("saved", false);
                // A null exception message is replaced with a fixed text, so the error field is
                // never null.
                response.put("error", e.getMessage() != null ? e.getMessage() : "Create credential failed");
                call.resolve(response);
            }
        });
    }

    @PluginMethod
    public void readCloudCredential(final PluginCall call) {
        // With no activity the call resolves with found false and no error field.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            JSObject result = new JSObject();
            result.put("found", false);
            call.resolve(result);
            return;
        }
        // Only password credentials are requested, through a single GetPasswordOption.
        CredentialManager.create(activity).getCredentialAsync(activity, new GetCredentialRequest.Builder().addCredentialOption(new GetPasswordOption()).build(), new CancellationSignal(), ContextCompat.getMainExecutor(activity), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse response) {
                Credential credential = response.getCredential();
                // Any credential that is not a PasswordCredential is reported as found false.
                if (credential instanceof PasswordCredential) {
                    PasswordCredential cred = (PasswordCredential) credential;
                    JSObject out = new JSObject();
                    out.put("found", true);
                    out.put("id", cred.getId());
                    out.put("password", cred.getPassword());
                    call.resolve(out);
                    return;
                }
                JSObject out = new JSObject();
                out.put("found", false);
                call.resolve(out);
            }

            @Override
            public void onError(GetCredentialException e) {
                // Dismissal and the case with no saved credentials both end here and resolve with
                // found false plus a message, not a rejection.
                JSObject out = new JSObject();
                out.put("found", false);
                out.put("error", e.getMessage() != null ? e.getMessage() : "Get credential failed");
                call.resolve(out);
            }
        });
    }

    @PluginMethod
    public void showSystemNotification(PluginCall call) {
        String title = call.getString("title", "أمازوني");
        String body = call.getString("body", "");
        String target = call.getString("target", "home");
        String auctionId = call.getString("auctionId", "");
        Context context = getContext();
        // A missing context or notification service resolves silently with no notification shown.
        if (context == null) {
            call.resolve();
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            call.resolve();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call. Re-creating an existing id does not reset an
            // importance the user has changed.
            NotificationChannel channel = new NotificationChannel("amazoni_alerts", "تنبيهات أمازوني", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        Intent launchIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity instead of stacking a new one, and the extras
        // tell it what to open.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("notif_target", target != null ? target : "home");
        launchIntent.putExtra("notif_auction_id", auctionId != null ? auctionId : "");
        // The current time is masked to a non-negative int and used as both the PendingIntent
        // request code and the notification id, so each notification stands alone. Two posted in
        // the same millisecond would share an id, and the second would replace the first.
        int requestId = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        // FLAG_IMMUTABLE is required for PendingIntents from Android S onward. The distinct
        // request code keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "amazoni_alerts").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(contentIntent);
        manager.notify(requestId, builder.build());
        call.resolve();
    }

    @PluginMethod
    public void share(PluginCall call) {
        String title = call.getString("title", "");
        String text = call.getString("text", "");
        String url = call.getString("url", "");
        StringBuilder shareText = new StringBuilder();
        // Text and URL are joined by a newline: text "Bid" with a URL gives "Bid", a newline, then
        // the URL, and a URL alone is shared as is. The title is never part of the payload.
        if (text != null && !text.isEmpty()) {
            shareText.append(text);
        }
        if (url != null && !url.isEmpty()) {
            if (shareText.length() > 0) {
                shareText.append("\n");
            }
            shareText.append(url);
        }
        String payload = shareText.toString();
        // A title with no text and no URL counts as nothing to share.
        if (payload.isEmpty()) {
            call.reject("Nothing to share");
            return;
        }
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            if (title != null && !title.isEmpty()) {
                send.putExtra(Intent.EXTRA_SUBJECT, title);
                send.putExtra(Intent.EXTRA_TITLE, title);
            }
            send.putExtra(Intent.EXTRA_TEXT, payload);
            // A null chooser title lets the system show its default heading.
            CharSequence chooserTitle = (title == null || title.isEmpty()) ? null : title;
            Intent chooser = Intent.createChooser(send, chooserTitle);
            // NEW_TASK is needed for the fallback that starts the chooser from a non-activity
            // context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.startActivity(chooser);
            } else {
                getContext().startActivity(chooser);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Share failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getAppVersionCode(PluginCall call) {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // Casting getLongVersionCode to int keeps its low 32 bits, which equal the classic
            // versionCode and drop any major part.
            int versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
            JSObject result = new JSObject();
            result.put("versionCode", versionCode);
            call.resolve(result);
        } catch (Exception e) {
            // A lookup failure rejects with the underlying message.
            call.reject("Unable to read versionCode: " + e.getMessage());
        }
    }
}
