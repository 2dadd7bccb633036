package com.sytenia.wink.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiscoveryTest extends WithApp {

    @Test
    public void discoverClosestWinkNamesTheStrongestWinkInPairingMode() throws Exception {
        // The -30 Wink is the strongest but not in pairing mode, so NEAR at -45 wins over FAR at
        // -80.
        inRange(FAR, -80, true, "1.2.0");
        inRange(NEAR, -45, true, "1.2.0");
        inRange("C0:FF:EE:00:00:03", -30, false, "1.2.0");
        start().exec("discoverClosestWink", "[]");
        assertEquals(NEAR, await("winkDiscovered").getString("Value"));
    }

    @Test
    public void stopDiscoveryCancels() throws Exception {
        inRange(NEAR, -45, true, "1.2.0");
        start().exec("discoverClosestWink", "[]");
        page.waitFor(500);
        page.exec("stopDiscovery", "[]");
        // No winkDiscovered event may arrive in the 3.5 s after stopping.
        page.waitFor(3500);
        assertTrue(events("winkDiscovered").isEmpty());
    }
}
