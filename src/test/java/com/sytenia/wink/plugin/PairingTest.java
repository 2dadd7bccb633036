/*
 * Tests pairing through the plugin: the stored paired address decides which Wink is connected,
 * unpair forgets it, and the app's lifecycle reconnects and releases it.
 */
package com.sytenia.wink.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class PairingTest extends WithApp {

    @Test
    public void setPairedAddressStoresAndConnectsItAndUnpairForgetsAndDisconnects() throws Exception {
        inRange(FAR, -40, true, "1.2.0");
        inRange(NEAR, -70, false, "1.2.0");
        // FAR is stronger and in pairing mode, yet setting NEAR stores NEAR and connects to it.
        start().exec("setPairedAddress", "[\"" + NEAR + "\"]");
        assertEquals(NEAR, pluginPreferences().getString("pairedDeviceAddress", null));
        assertEquals(NEAR, await("connected").getString("Value"));
        assertEquals("S01 t", result("isWinkConnected", "[]"));

        page.exec("unpair", "[]");
        await("disconnected");
        assertNull(pluginPreferences().getString("pairedDeviceAddress", null));
        // A second of waiting after unpairing must bring no new connection.
        page.waitFor(1000);
        assertEquals(1, events("connected").size());
    }

    @Test
    public void theStoredWinkIsReconnectedOnResumeAndDisconnectedOnDestroy() throws Exception {
        pluginPreferences().edit().putString("pairedDeviceAddress", NEAR).commit();
        start();
        // The stored Wink comes into range only after start, and it must be connected once it
        // does.
        inRange(NEAR, -70, false, "1.2.0");
        assertEquals(NEAR, await("connected").getString("Value"));

        page.close();
        page = null;
        // After the page is closed, the latest GATT must be disconnected and then closed within 5
        // s of real time.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(NEAR)).getBluetoothGatts();
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        assertFalse(gatt.isConnected());
        for (int waited = 0; !gatt.isClosed() && waited < 5000; waited += 20) {
            Thread.sleep(20);
        }
        assertTrue(gatt.isClosed());
    }
}
