/*
 * Tests the cloud credential calls on SystemAudio. saveCloudCredential stores an id and a
 * password, and readCloudCredential returns them. Both report failures inside data, with a false
 * flag and an error string. The ShadowCredentialManager named in the Config takes the place of the
 * credential service.
 */
package iq.amazoni.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iq.amazoni.stubs.ShadowCredentialManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Passwords through androidx.credentials to the system's credential service (its stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCredentialManager.class)
public class CloudCredentialTest {

    private final AppHost host = new AppHost();

    @Before
    public void launch() {
        // Reset before launch, so each test starts from the shadow's reset state whatever an
        // earlier test saved.
        ShadowCredentialManager.reset();
        host.launch(AppHost.launcherIntent());
    }

    @Test
    public void savedPasswordIsReadBack() throws Exception {
        JSONObject saved = host.call("saveCloudCredential", "{\"id\":\"user@example.com\",\"password\":\"s3cret\"}");
        assertTrue(saved.getJSONObject("data").getBoolean("saved"));
        JSONObject read = host.call("readCloudCredential", "{}").getJSONObject("data");
        assertTrue(read.getBoolean("found"));
        assertEquals("user@example.com", read.getString("id"));
        assertEquals("s3cret", read.getString("password"));
    }

    @Test
    public void nothingSavedOrAMissingFieldIsReportedNotThrown() throws Exception {
        // With nothing saved, the read still answers as a call and reports found=false with the
        // error text in data.
        JSONObject read = host.call("readCloudCredential", "{}").getJSONObject("data");
        assertFalse(read.getBoolean("found"));
        assertEquals("No credentials available", read.getString("error"));
        // Without a password field the answer is saved=false with an error in data, not a rejected
        // call.
        JSONObject saved = host.call("saveCloudCredential", "{\"id\":\"user@example.com\"}").getJSONObject("data");
        assertFalse(saved.getBoolean("saved"));
        assertEquals("Missing credentials", saved.getString("error"));
    }
}
