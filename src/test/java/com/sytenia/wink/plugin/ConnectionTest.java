/*
 * Tests connecting through the plugin: the events sent while a Wink is set up, the 15-second
 * connection timeout, and the errors returned for bad page calls.
 */
package com.sytenia.wink.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class ConnectionTest extends WithApp {

    @Test
    public void connectReportsTheSetupReadsThenConnectedAndDisconnectReportsDisconnected() throws Exception {
        inRange(NEAR, -50, false, "1.2.0");
        start().exec("connect", "[\"" + NEAR + "\"]");
        assertEquals(NEAR, await("connected").getString("Value"));
        // events(null) takes every event in order: the four settings, then battery, serial and
        // firmware, with connected last.
        assertEquals("[{\"Value\":true,\"Event\":\"receiveLEDState\"}, {\"Value\":\"F\",\"Event\":\"receiveTemperatureUnit\"}, "
                + "{\"Value\":2,\"Event\":\"receiveTemperaturePrecision\"}, {\"Value\":true,\"Event\":\"receiveLRAState\"}, "
                + "{\"Value\":87,\"Event\":\"receiveBatteryLevel\"}, {\"Value\":\"WK000001\",\"Event\":\"receiveSerialNumber\"}, "
                + "{\"Value\":\"1.2.0\",\"Event\":\"receiveFirmwareVersion\"}, {\"Value\":\"C0:FF:EE:00:00:01\",\"Event\":\"connected\"}]",
                events(null).toString());

        page.exec("disconnect", "[]");
        await("disconnected");
    }

    @Test
    public void noConnectionWithin15SecondsFails() throws Exception {
        start().exec("connect", "[\"" + NEAR + "\"]");
        // At 14.9 s of main-looper time nothing has failed; 100 ms more reaches 15 s, and
        // connectionFailed then names the address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        page.read();
        assertTrue(events("connectionFailed").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        page.read();
        assertEquals(NEAR, events("connectionFailed").get(0).getString("Value"));
    }

    @Test
    public void thePagesMistakesComeBackAsErrors() throws Exception {
        start();
        // An unknown action gives F07, a missing argument gives F08, and an address that doesn't
        // parse gives F09 with the address in the text.
        assertEquals("F07 sInvalid action", result("connectWink", "[]"));
        assertEquals("F08 sJSON error", result("connect", "[]"));
        assertEquals("F09 s00:11:22:33:44:ZZ is not a valid Bluetooth address", result("connect", "[\"00:11:22:33:44:ZZ\"]"));
    }
}
