package com.sytenia.wink.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.sytenia.stubs.StandInWink;
import com.sytenia.wink.api.WinkGattProfile;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Test;

public class ConnectedWinkTest extends WithApp {

    @Test
    public void deviceInfoIsRefreshedAsEventsAndGivenFromWhatWasStored() throws Exception {
        connected(NEAR, "1.2.0");
        page.exec("refreshBatteryLevel", "[]");
        // await with a count waits for that many events of the name. Connecting already sent one
        // battery event and one firmware event, so each refresh has to wait for the second.
        assertEquals(87, await("receiveBatteryLevel", 2).getInt("Value"));
        page.exec("refreshFirmwareVersion", "[]");
        assertEquals("1.2.0", await("receiveFirmwareVersion", 2).getString("Value"));

        // Results read as a status code, a type letter and the value: n before a number, s before
        // a string, and t or f for a boolean.
        assertEquals("S01 n87", result("getBatteryLevel", "[]"));
        assertEquals("S01 s1.2.0", result("getFirmwareVersion", "[]"));
        assertEquals("S01 sWK000001", result("getSerialNumber", "[]"));
        assertEquals("S01 t", result("isWinkConnected", "[]"));
        page.exec("disconnect", "[]");
        await("disconnected");
        assertEquals("S01 f", result("isWinkConnected", "[]"));
    }

    @Test
    public void settingsAreWrittenIntoTheConfigurationByteAndReadBack() throws Exception {
        StandInWink wink = connected(NEAR, "1.2.0");
        page.exec("setTempUnit", "[\"C\"]");
        page.exec("setTempPrecision", "[1]");
        page.exec("setLEDState", "[false]");
        page.exec("setLRAState", "[false]");
        // Connecting reported the LRA state once, so waiting for the fifth event expects one more
        // after each of the four setters.
        await("receiveLRAState", 5);
        // These settings give the configuration byte 0x06; the opposite settings below give 0x11.
        assertArrayEquals(new byte[]{0x06}, wink.value(WinkGattProfile.CONFIGURATION_CHAR));
        assertEquals("[{\"Value\":\"C\",\"Event\":\"receiveTemperatureUnit\"}, {\"Value\":1,\"Event\":\"receiveTemperaturePrecision\"}, "
                + "{\"Value\":false,\"Event\":\"receiveLEDState\"}, {\"Value\":false,\"Event\":\"receiveLRAState\"}]",
                lastOf("receiveTemperatureUnit", "receiveTemperaturePrecision", "receiveLEDState", "receiveLRAState"));
        assertEquals("S01 sC", result("getTempUnit", "[]"));
        assertEquals("S01 n1", result("getTempPrecision", "[]"));

        page.exec("setTempUnit", "[\"F\"]");
        page.exec("setTempPrecision", "[2]");
        page.exec("setLEDState", "[true]");
        page.exec("setLRAState", "[true]");
        await("receiveLRAState", 9);
        assertArrayEquals(new byte[]{0x11}, wink.value(WinkGattProfile.CONFIGURATION_CHAR));
        assertEquals("S01 sF", result("getTempUnit", "[]"));
        assertEquals("S01 n2", result("getTempPrecision", "[]"));
    }

    /**
     * Joins the newest event of each name, in the given order, into one bracketed list that can be
     * compared as text.
     */
    private String lastOf(String... names) throws Exception {
        StringBuilder last = new StringBuilder();
        for (String name : names) {
            List<JSONObject> events = events(name);
            last.append(last.length() == 0 ? "[" : ", ").append(events.get(events.size() - 1));
        }
        return last.append("]").toString();
    }

    @Test
    public void theStoredReadingsReachThePage() throws Exception {
        StandInWink wink = inRange(NEAR, -50, false, "1.2.0");
        // Readings stored before connecting arrive first as a count of 2, then as temperatures in
        // hundredths: 3650 is 36.5 and 3712 is 37.12, with packet indexes 0 and 1.
        wink.store(3650, 1797500000);
        wink.store(3712, 1797500300);
        start().exec("connect", "[\"" + NEAR + "\"]");
        assertEquals(2, await("receiveStoredPacketCount").getInt("Value"));
        await("receiveTemperature", 2);
        assertEquals("[{\"PacketIndex\":0,\"Timestamp\":1797500000,\"Temperature\":36.5,\"Event\":\"receiveTemperature\"}, "
                + "{\"PacketIndex\":1,\"Timestamp\":1797500300,\"Temperature\":37.12,\"Event\":\"receiveTemperature\"}]",
                events("receiveTemperature").toString());
    }

    @Test
    public void theClockIsSetOnConnectAndOnAnyActionFiveMinutesAfterTheLastSync() throws Exception {
        StandInWink wink = connected(NEAR, "1.2.0");
        List<byte[]> writes = wink.writes(WinkGattProfile.TIME_CHAR);
        waitForWrites(writes, 1);
        // The time write holds Unix seconds in little-endian order and must be within 2 s of now.
        long seconds = ByteBuffer.wrap(writes.get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) <= 2);

        // An action right after connecting doesn't sync the clock again.
        page.exec("getBatteryLevel", "[]");
        page.waitFor(100);
        assertEquals(1, writes.size());

        Field lastSync = WinkPlugin.class.getDeclaredField("mLastSyncTime");
        lastSync.setAccessible(true);
        WebView webView = page.app.get().findViewById(100);
        Object plugin = ((SystemWebView) webView).getCordovaWebView().getPluginManager().getPlugin("WinkPlugin");
        // Moving the last sync 301 seconds back, past the five-minute limit, makes the next action
        // write the time again.
        lastSync.setLong(plugin, seconds - 301);
        page.exec("getBatteryLevel", "[]");
        waitForWrites(writes, 2);
    }

    /**
     * Polls every 20 ms for up to 5 s, then checks the exact count, so an extra write also fails.
     */
    private void waitForWrites(List<byte[]> writes, int count) throws Exception {
        for (int waited = 0; writes.size() < count && waited < 5000; waited += 20) {
            page.waitFor(20);
        }
        assertEquals(count, writes.size());
    }
}
