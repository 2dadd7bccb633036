package com.sytenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.sytenia.wink.api.WinkGattProfile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Wink Bluetooth thermometer: a device, so a plain stand-in and not a rebuilt one,
 * written from what BleWinkScanner, BleWinkApi, WinkDevice, AdRecord and WinkGattProfile ask of it,
 * on Robolectric's Bluetooth shadows.
 *
 * While in range and not connected it advertises to the LE scans every 100 ms at its RSSI. On
 * connect it offers the services that BleWinkApi looks up, answers reads with its own values, keeps
 * every write, uploads its stored readings as packet and temperature indications once its clock is
 * set, and restarts (disconnects) after an OTA verify whose CRC-32 matches the image it received.
 * Robolectric runs GATT callbacks inside the call; this stand-in hands each one to the app on its own
 * radio thread, later, as a radio does.
 */
public class StandInWink {

    public final String address;
    private final int mRssi;
    private final boolean mPairingMode;
    private final String mFirmwareRevision;
    private final BluetoothDevice mDevice;
    private final ScheduledExecutorService mRadio;
    private final List<int[]> mStoredReadings = new CopyOnWriteArrayList<>();
    private final Map<UUID, List<byte[]>> mWrites = new ConcurrentHashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new ConcurrentHashMap<>();
    /** LED on, Fahrenheit, precision bit clear, LRA on; kept across connections */
    private volatile byte mConfiguration = 0x11;
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mApp;

    /**
     * @param rssi        signal strength in dBm, as the LE scans see it
     * @param pairingMode first byte of its manufacturer data: 1 in pairing mode
     * @param firmware    its firmware revision string
     */
    public StandInWink(String address, int rssi, boolean pairingMode, String firmware) {
        this.address = address;
        mRssi = rssi;
        mPairingMode = pairingMode;
        mFirmwareRevision = firmware;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName("Wink");
        shadowOf(mDevice).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        mRadio = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Wink " + address + " radio"));
        mRadio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** Keeps a reading (hundredths of a degree, seconds) for the next upload. */
    public void store(int hundredths, long seconds) {
        mStoredReadings.add(new int[]{hundredths, (int) seconds});
    }

    /** Every value written to that characteristic, in order. */
    public List<byte[]> writes(UUID characteristic) {
        return mWrites.computeIfAbsent(characteristic, k -> new CopyOnWriteArrayList<>());
    }

    /** The characteristic's value as the Wink holds it now. */
    public byte[] value(UUID characteristic) {
        return mCharacteristics.get(characteristic).getValue();
    }

    /** Goes out of range. */
    public void stop() {
        mRadio.shutdownNow();
    }

    private boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    private void advertise() {
        if (isConnected()) {
            return;
        }
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[]{2, 0x01, 0x06});
        // 128-bit service UUID, least significant byte first
        UUID service = WinkGattProfile.WINK_SERVICE;
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        record.put((byte) 17).put((byte) 0x07).put(uuid);
        record.put(new byte[]{2, (byte) 0xff, (byte) (mPairingMode ? 1 : 0)});
        record.put(new byte[]{5, 0x09, 'W', 'i', 'n', 'k'});
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return; // a scan started or stopped meanwhile: the next advertisement reaches it
        }
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(mDevice, mRssi, record.array());
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        if (mRadio.isShutdown()) {
            return; // out of range: the attempt times out
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mApp = shadow.getGattCallback();
        mGatt = gatt;
        shadow.setGattCallback(mLink);
        addService(shadow, WinkGattProfile.WINK_SERVICE,
                indicated(WinkGattProfile.PACKET_CHAR),
                characteristic(WinkGattProfile.CONFIGURATION_CHAR, new byte[]{mConfiguration}));
        addService(shadow, WinkGattProfile.STORE_FORWARD_SERVICE,
                indicated(WinkGattProfile.TEMPERATURE_CHAR),
                characteristic(WinkGattProfile.TIME_CHAR, null));
        addService(shadow, WinkGattProfile.BATTERY_SERVICE,
                characteristic(WinkGattProfile.BATTERY_LEVEL_CHAR, new byte[]{87}));
        addService(shadow, WinkGattProfile.DEVICE_INFO_SERVICE,
                characteristic(WinkGattProfile.SERIAL_NUMBER_CHAR, ("WK" + address.replace(":", "").substring(6)).getBytes()),
                characteristic(WinkGattProfile.FIRMWARE_REV_CHAR, mFirmwareRevision.getBytes()));
        addService(shadow, WinkGattProfile.UUID_UPGRADE_SERVICE,
                indicated(WinkGattProfile.UUID_UPGRADE_CONTROL_POINT),
                characteristic(WinkGattProfile.UUID_UPGRADE_DATA, null));
        addService(shadow, WinkGattProfile.SPP_SERVICE,
                indicated(WinkGattProfile.SPP_READ_INDICATE_CHAR),
                characteristic(WinkGattProfile.SPP_WRITE_CHAR, null));
        // the link comes up a moment later
        mRadio.schedule(() -> shadow.notifyConnection(address), 100, TimeUnit.MILLISECONDS);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        mCharacteristics.put(uuid, characteristic);
        return characteristic;
    }

    private BluetoothGattCharacteristic indicated(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid, null);
        characteristic.addDescriptor(new BluetoothGattDescriptor(WinkGattProfile.CHARACTERISTIC_CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private void addService(ShadowBluetoothGatt shadow, UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
            if (characteristic.getDescriptors().size() > 0) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.addDiscoverableService(service);
    }

    private boolean isIndicating(UUID uuid) {
        BluetoothGattDescriptor descriptor = mCharacteristics.get(uuid).getDescriptor(WinkGattProfile.CHARACTERISTIC_CONFIG_DESCRIPTOR);
        return Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private void indicate(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
        characteristic.setValue(value);
        mApp.onCharacteristicChanged(mGatt, characteristic, value);
    }

    /** The stored readings, as one packet indication with their count, then a temperature indication each. */
    private void upload() {
        if (mStoredReadings.isEmpty() || !isIndicating(WinkGattProfile.PACKET_CHAR) || !isIndicating(WinkGattProfile.TEMPERATURE_CHAR)) {
            return;
        }
        List<int[]> readings = new ArrayList<>(mStoredReadings);
        mStoredReadings.removeAll(readings);
        byte[] packet = new byte[13];
        packet[11] = (byte) (readings.size() >> 8);
        packet[12] = (byte) readings.size();
        indicate(WinkGattProfile.PACKET_CHAR, packet);
        for (int[] reading : readings) {
            indicate(WinkGattProfile.TEMPERATURE_CHAR,
                    ByteBuffer.allocate(6).putShort((short) reading[0]).putInt(reading[1]).array());
        }
    }

    private void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(WinkGattProfile.UUID_UPGRADE_CONTROL_POINT) && value[0] == 0x01) {
            writes(WinkGattProfile.UUID_UPGRADE_DATA).clear(); // prepare: a new image follows
        }
        writes(uuid).add(value);
        if (uuid.equals(WinkGattProfile.CONFIGURATION_CHAR)) {
            mConfiguration = value[0];
        }
        if (uuid.equals(WinkGattProfile.TIME_CHAR)) {
            mRadio.execute(this::upload);
        }
        if (uuid.equals(WinkGattProfile.UUID_UPGRADE_CONTROL_POINT) && value.length == 5 && value[0] == 0x03) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            for (byte[] block : writes(WinkGattProfile.UUID_UPGRADE_DATA)) {
                image.write(block, 0, block.length);
            }
            CRC32 crc = new CRC32();
            crc.update(image.toByteArray());
            long verify = ByteBuffer.wrap(value, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            if (verify == crc.getValue()) {
                final BluetoothGatt gatt = mGatt;
                mRadio.schedule(() -> shadowOf(gatt).notifyDisconnection(address), 200, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** What the shadows call back; each call reaches the app later, on the radio thread. */
    private final BluetoothGattCallback mLink = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mRadio.execute(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mRadio.execute(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            mRadio.execute(() -> mApp.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onWrite(characteristic.getUuid(), characteristic.getValue().clone());
            mRadio.execute(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mRadio.execute(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
        }
    };
}
