/*
 * Drives BleWinkApi against Robolectric's Bluetooth shadows: each test connects to one address,
 * then feeds characteristic and connection-state changes straight into the GATT callback. Listener
 * calls are recorded in mCalls as the method name and first argument, so each test compares one
 * list of strings. The last test works on the static log buffer, which other tests share.
 */
package com.sytenia.wink.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.util.Log;

import com.sytenia.wink.api.WinkApi;
import com.sytenia.wink.api.WinkGattProfile;
import com.sytenia.wink.api.WinkTemp;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleWinkApiTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:09";
    /**
     * Copy-on-write, so the test can read the list while callbacks add to it.
     */
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    /**
     * Every BluetoothGatt the shadow device has handed out, in order; a reconnect adds one.
     */
    private List<BluetoothGatt> mGatts;

    private BleWinkApi mApi;
    private WinkApi.Listener mLeaving;

    /**
     * Builds a recording listener as a dynamic proxy. equals answers by identity, so the proxy can
     * be found again when it is removed. A call without arguments records an empty value, giving
     * "onDisconnected ", and a WinkTemp is recorded as temperature@timestamp#index.
     */
    private WinkApi.Listener listener() {
        return (WinkApi.Listener) Proxy.newProxyInstance(WinkApi.Listener.class.getClassLoader(),
                new Class<?>[]{WinkApi.Listener.class}, (listener, method, args) -> {
                    if (method.getName().equals("equals")) {
                        return listener == args[0];
                    }
                    if (listener == mLeaving) {
                        mApi.removeWinkApiListener(mLeaving);
                    }
                    Object value = args == null ? "" : args[0];
                    if (value instanceof WinkTemp) {
                        WinkTemp temp = (WinkTemp) value;
                        value = temp.Temperature + "@" + temp.Timestamp + "#" + temp.PacketIndex;
                    }
                    mCalls.add(method.getName() + " " + value);
                    return null;
                });
    }

    @Before
    public void connecting() {
        mApi = new BleWinkApi(RuntimeEnvironment.getApplication());
        mApi.addWinkApiListener(listener());
        mApi.connectWink(ADDRESS);
        mGatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
    }

    /**
     * Delivers the bytes as a changed characteristic on the first GATT, as if the Wink had sent
     * them.
     */
    private void changed(UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        characteristic.setValue(value);
        shadowOf(mGatts.get(0)).getGattCallback().onCharacteristicChanged(mGatts.get(0), characteristic);
    }

    @Test
    public void packetAndTemperatureIndicationsAreReadAndShortOnesDropped() {
        // A 12-byte packet and a 5-byte temperature are each one byte short, so neither may cause
        // a call.
        changed(WinkGattProfile.PACKET_CHAR, new int[12]);
        changed(WinkGattProfile.TEMPERATURE_CHAR, 0x0E, 0x42, 0x6B, 0x24, 0xB8);
        assertTrue(mCalls.isEmpty());

        // The last two bytes 0x01,0x2C give a count of 300. A temperature of 0x0E42 = 3650 gives
        // 36.5, and the next four bytes give timestamp 1797568640. Packet indexes start at 0 and
        // go back to 0 when a new count arrives.
        changed(WinkGattProfile.PACKET_CHAR, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0x2C);
        changed(WinkGattProfile.TEMPERATURE_CHAR, 0x0E, 0x42, 0x6B, 0x24, 0xB8, 0x80);
        changed(WinkGattProfile.TEMPERATURE_CHAR, 0x0E, 0x74, 0x6B, 0x24, 0xB9, 0xAC);
        changed(WinkGattProfile.PACKET_CHAR, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        changed(WinkGattProfile.TEMPERATURE_CHAR, 0x0E, 0x74, 0x6B, 0x24, 0xB9, 0xAC);
        assertEquals(Arrays.asList("onReceiveStoredPacketCount 300", "onReceiveTemperature 36.5@1797568640#0",
                "onReceiveTemperature 37.0@1797568940#1", "onReceiveStoredPacketCount 1", "onReceiveTemperature 37.0@1797568940#0"), mCalls);
    }

    @Test
    public void status133RetriesWithinTheConnectionTimeoutWhereOtherDisconnectsAreReported() throws Exception {
        // Ten seconds pass before the status 133 disconnect, so the retry has to fall inside the
        // 15-second limit. The new GATT is expected after 1.3 s of real time, and listeners hear
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(mGatts.get(0)).getGattCallback().onConnectionStateChange(mGatts.get(0), 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, mGatts.size());
        Thread.sleep(1300);
        assertEquals(2, mGatts.size());
        assertTrue(mCalls.isEmpty());

        // Any other status, 8 here, is reported at once; when the 15 seconds run out,
        // connectionFailed follows with the address.
        shadowOf(mGatts.get(1)).getGattCallback().onConnectionStateChange(mGatts.get(1), 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("onDisconnected "), mCalls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("onDisconnected ", "onConnectionFailed " + ADDRESS), mCalls);
    }

    @Test
    public void aListenerMayRemoveItselfWhileTheListenersAreCalled() {
        // This listener removes itself during the same dispatch, yet both listeners are still
        // expected to get onDisconnected once.
        mLeaving = listener();
        mApi.addWinkApiListener(mLeaving);
        shadowOf(mGatts.get(0)).getGattCallback().onConnectionStateChange(mGatts.get(0), 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("onDisconnected ", "onDisconnected "), mCalls);
    }

    @Test
    public void theLogBufferKeepsItsNewestTextPast10000Characters() {
        // This first read drops what earlier tests logged, as the later checks assume.
        BleWinkApi.getLogMessages();
        for (int i = 0; i < 200; i++) {
            BleWinkApi.log(Log.INFO, "message " + i + " of a long log");
        }
        String log = BleWinkApi.getLogMessages();
        // Past the limit the oldest text is dropped and an info-level truncation note is added, so
        // the result may exceed 10000 characters by a small margin.
        assertTrue(log.length() <= 10000 + 100);
        assertFalse(log.contains("message 0 "));
        assertTrue(log.contains("message 199 "));
        assertTrue(log.contains(" I truncated log buffer"));
    }
}
