/*
 * Checks two start-up paths against the cloud the tests run on. An I18N init followed by sign-up
 * must store a long region key in preferences, and the login state must depend on that key.
 * configGlobal must report the region, the environment and a router equal to the test cloud's base
 * URL.
 */
package galbetia.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import galbetia.matrix.app.Matrix;
import galbetia.matrix.util.PreferencesUtils;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends CloudTest {

    @Test
    public void startsAndFetchesTheRegionKeyAfterAnI18NLogin() throws Exception {
        // This account check runs before initI18N and must report the address as not registered.
        assertFalse(await(cb -> Matrix.accountManager().checkAccountExist("nobody@example.com", cb)));
        Application app = RuntimeEnvironment.getApplication();
        Matrix.initI18N(app, "galbetia", 7L, "nb", "NO", "Europe/Oslo", "eu-key");
        signUp(newPhone());
        // A stored value longer than 100 characters shows that a real key was written, not an
        // empty or short value.
        assertTrue(PreferencesUtils.getString(app, "eu-key").length() > 100);
        assertTrue(Matrix.accountManager().isLogin());
        // Removing only the stored key turns isLogin false, so login state depends on that
        // preference.
        PreferencesUtils.remove(app, "eu-key");
        assertFalse(Matrix.accountManager().isLogin());
    }

    @Test
    public void findsTheRegion() throws Exception {
        String reply = await(cb -> Matrix.configGlobal("galbetia", 2, "NO", cb));
        JsonObject region = JsonParser.parseString(reply).getAsJsonObject();
        assertEquals("eu", region.get("region").getAsString());
        assertEquals("dev", region.get("environment").getAsString());
        // The router must point back at the same test cloud, so later calls reach the server these
        // tests run against.
        assertEquals(cloud.baseUrl(), region.get("router").getAsString());
    }
}
