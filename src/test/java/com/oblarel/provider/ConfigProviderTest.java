/*
 * Writes values of each type through ConfigProvider and reads them through the main process's
 * ConfigSharePreference singleton, then goes the other way round. Both views of the same stored
 * settings must agree.
 */
package com.oblarel.provider;

import com.oblarel.sharepreferences.ConfigSharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {

    @Test
    public void settingsTheUploadProcessPutsThroughTheProviderAreReadBackByBothProcesses() {
        // Touching the application first has Robolectric set it up before the preference singleton
        // is taken.
        RuntimeEnvironment.getApplication();
        ConfigSharePreference mainProcess = ConfigSharePreference.getInstance();
        // The upload process, which is not the main process, writes through the provider.
        ConfigProvider.putString(ConfigSharePreference.userTokenKey, "Bearer a/b c");
        ConfigProvider.putBoolean("upload_paused", true);
        ConfigProvider.putInt("upload_retries", 3);
        // The value is beyond the int range, so this checks that a long isn't cut down on the way.
        ConfigProvider.putLong("upload_started", 1500000000123L);

        assertEquals("Bearer a/b c", mainProcess.getCookie());
        assertTrue(mainProcess.getBoolean("upload_paused", false));
        assertEquals(3, mainProcess.getInt("upload_retries", 0));
        assertEquals(1500000000123L, mainProcess.getLong("upload_started", 0));

        // And reads through it what the main process stored, or the default.
        mainProcess.putString("spot_draft", "{\"id\":5}");
        assertEquals("{\"id\":5}", ConfigProvider.getString("spot_draft", ""));
        assertEquals("Bearer a/b c", ConfigProvider.getString(ConfigSharePreference.userTokenKey, ""));
        assertTrue(ConfigProvider.getBoolean("upload_paused", false));
        assertEquals(3, ConfigProvider.getInt("upload_retries", 0));
        assertEquals(1500000000123L, ConfigProvider.getLong("upload_started", 0));
        // A key that was never stored gives back the caller's default, here -1 and the empty
        // string.
        assertEquals(-1L, ConfigProvider.getLong("never_set", -1));
        assertEquals("", ConfigProvider.getString("never_set", ""));
    }
}
