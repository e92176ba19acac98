/*
 * Writes a boolean and an int through HawkPreferenceStore, reads them back, then removes one and
 * checks the defaults for absent keys.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.orhanobut.hawk.Hawk;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings are kept in Hawk; booleans are stored as text and read back either way. */
@RunWith(RobolectricTestRunner.class)
public class HawkPreferenceStoreTest {

    @Test
    public void storedSettingsReadBackAndRemovedOnesFallBackToDefaults() {
        // Hawk has to be initialised with the application context before the store touches it.
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        PreferenceStore store = new HawkPreferenceStore();
        store.putBoolean("wifi_only", true);
        store.putInt("threads", 4);
        assertTrue(store.getBoolean("wifi_only"));
        assertEquals(4, store.getInt("threads"));

        store.remove("wifi_only");
        assertFalse(store.contains("wifi_only"));
        // A removed boolean reads as false rather than failing.
        assertFalse(store.getBoolean("wifi_only"));
        // A key that was never written reads as an empty string, not null.
        assertEquals("", store.getString("missing"));
    }
}
