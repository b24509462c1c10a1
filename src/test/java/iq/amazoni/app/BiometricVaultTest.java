/*
 * Tests SystemAudio's biometric vault calls through AppHost. isBiometricAvailable follows whether
 * the sensor can authenticate, and saveBiometricVault and readBiometricVault round-trip a value.
 * Empty values and prompt errors come back as results the page can read. Each test launches a
 * fresh MainActivity; while acceptFinger is on, AppHost's step accepts every prompt the app opens.
 */
package iq.amazoni.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Biometric quick login through the bridge; Robolectric's biometric shadows play the sensor. */
@RunWith(RobolectricTestRunner.class)
public class BiometricVaultTest {

    private final AppHost host = new AppHost();

    @Before
    public void launch() {
        host.launch(AppHost.launcherIntent());
    }

    @Test
    public void availableOnlyWhenABiometricCanAuthenticate() throws Exception {
        // Flipping the sensor between calls changes the answer without a relaunch.
        AppHost.fingerEnrolled(false);
        assertFalse(host.call("isBiometricAvailable", "{}").getJSONObject("data").getBoolean("available"));
        AppHost.fingerEnrolled(true);
        assertTrue(host.call("isBiometricAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void valueSavedAfterTheFingerIsReadBackAfterTheFinger() throws Exception {
        AppHost.fingerEnrolled(true);
        // Both the save and the read open a prompt that step() accepts, since acceptFinger is
        // still true.
        JSONObject saved = host.call("saveBiometricVault", "{\"key\":\"login\",\"value\":\"token-123\"}");
        assertTrue(saved.getJSONObject("data").getBoolean("saved"));
        JSONObject read = host.call("readBiometricVault", "{\"key\":\"login\"}").getJSONObject("data");
        assertTrue(read.getBoolean("found"));
        assertEquals("token-123", read.getString("value"));
    }

    @Test
    public void emptyValuesNothingStoredAndPromptErrors() throws Exception {
        AppHost.fingerEnrolled(true);
        // From here on no prompt is accepted, so the error case below is driven by hand.
        host.acceptFinger = false;
        assertEquals("Missing vault value", host.call("saveBiometricVault", "{\"key\":\"login\",\"value\":\"\"}")
            .getJSONObject("error").getString("message"));
        // An empty value to cacheBiometricVault answers saved=false rather than an error, unlike
        // saveBiometricVault above.
        assertFalse(host.call("cacheBiometricVault", "{\"key\":\"login\",\"value\":\"\"}")
            .getJSONObject("data").getBoolean("saved"));
        // Neither empty call stored anything.
        assertFalse(host.call("readBiometricVault", "{\"key\":\"login\"}").getJSONObject("data").getBoolean("found"));

        // cacheBiometricVault answers even with acceptFinger off.
        assertTrue(host.call("cacheBiometricVault", "{\"key\":\"login\",\"value\":\"token-123\"}")
            .getJSONObject("data").getBoolean("saved"));
        // Uses post rather than call, because the answer comes only after the prompt, which this
        // test fails itself.
        String read = host.post("SystemAudio", "readBiometricVault", new JSONObject("{\"key\":\"login\"}"));
        host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The error's code and message reach the page as BIOMETRIC_ERROR:<code>:<message>.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        assertEquals("BIOMETRIC_ERROR:7:Too many attempts",
            host.answer(read).getJSONObject("error").getString("message"));
    }
}
