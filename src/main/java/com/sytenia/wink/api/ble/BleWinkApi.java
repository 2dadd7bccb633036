/*
 * Talks to a Wink device over Bluetooth LE. connectWink opens a GATT link, and the callback object
 * then discovers services, turns on indications and reads configuration, battery, serial number
 * and firmware before telling listeners onConnected. Setters, getters, the connect sequence and
 * the OTA upgrade all send their GATT requests as Runnables through one GattOperationQueue, and
 * the GATT result callbacks report operationComplete to it. A CountDownTimer bounds each
 * connection attempt, and a status 133 disconnect schedules a reconnect. startOta splits a patch
 * into 20-byte writes between control-point commands and a CRC-32 check, while a static,
 * size-capped text buffer keeps log lines until they are fetched.
 */
package com.sytenia.wink.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.sytenia.wink.api.WinkApi;
import com.sytenia.wink.api.WinkGattProfile;
import com.sytenia.wink.api.WinkTemp;
import com.sytenia.wink.api.utils.ByteUtils;
import com.sytenia.wink.api.utils.GattOperationQueue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Perform Wink specific operations via Bluetooth LE transmission
 */
public class BleWinkApi implements WinkApi {

    /**
     * Milliseconds the connection timer waits for STATE_CONNECTED before closing the link and
     * reporting onConnectionFailed; status 133 retries all fall inside this one window because the
     * timer is not restarted for them.
     */
    private static final int CONNECTION_TIMEOUT = 15000;

    /**
     * Largest number of patch bytes sent in one OTA data write; the last block of a patch may be
     * shorter.
     */
    private static final int DATA_BLOCK_SIZE = 20;

    /**
     * First byte of each OTA control-point write; the queueOtaCommand overloads append any
     * argument after it, low byte first.
     */
    private static final int COMMAND_PREPARE_DOWNLOAD = 0x01;
    private static final int COMMAND_DOWNLOAD = 0x02;
    private static final int COMMAND_VERIFY = 0x03;

    /**
     * Converts between numbers and byte arrays for the time and temperature fields, so its byte
     * order decides how those values are read and written.
     */
    private ByteUtils mByteUtils;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Current GATT link. connectWink and a status 133 retry replace it, a disconnect or the
     * timeout closes it, and every queued task uses whatever value it holds when the task runs.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Handles found in onServicesDiscovered; the disconnect branch clears most of them, and queued
     * reads and writes that receive a null handle skip their GATT call.
     */
    private BluetoothGattCharacteristic mSppReadCharacteristic;
    private BluetoothGattCharacteristic mTimeCharacteristic;
    private BluetoothGattCharacteristic mPacketCharacteristic;
    private BluetoothGattDescriptor mPacketDescriptor;
    private BluetoothGattCharacteristic mTemperatureCharacteristic;
    private BluetoothGattDescriptor mTemperatureDescriptor;
    private BluetoothGattCharacteristic mConfigurationCharacteristic;
    private BluetoothGattCharacteristic mBatteryCharacteristic;
    private BluetoothGattCharacteristic mSerialNumberCharacteristic;
    private BluetoothGattCharacteristic mFirmwareCharacteristic;

    /**
     * OTA control-point and data handles, set only when the upgrade service exists; startOta
     * writes to both.
     */
    private BluetoothGattCharacteristic mOtaControlCharacteristic;
    private BluetoothGattCharacteristic mOtaDataCharacteristic;

    /**
     * A CopyOnWriteArrayList, so each dispatch loop iterates a snapshot and a listener may add or
     * remove itself while it is being called.
     */
    private List<WinkApi.Listener> mWinkApiListeners;
    private GattOperationQueue mOperationQueue;

    /**
     * True from STATE_CONNECTED until the first read or descriptor callback that leaves the queue
     * empty; that callback clears it and fires onConnected, so listeners hear it once per link.
     */
    private boolean mIsConnecting;
    /**
     * Set by startOta so that a disconnect during the upgrade is reported as onOtaFinish instead
     * of onDisconnected; each new connection clears it.
     */
    private boolean mIsOtaUpgrading;
    /**
     * Set when the connection timeout fires, so a status 133 retry still pending does not connect.
     */
    private boolean mIsConnectionTimedOut;

    /**
     * Number of OTA data blocks queued and number already written; handleProgress divides them to
     * get the percentage.
     */
    private int mTotalTransfers;
    private int mTransfersComplete;

    /**
     * Last value read from the configuration characteristic, with bit 0x01 for the LED, 0x02 for
     * the temperature unit, 0x04 for precision and 0x10 for the LRA; each setter changes one bit
     * of it and writes the whole byte back.
     */
    private byte mConfigurationByte;

    /**
     * Count of patch bytes already split into blocks; once transferData returns it equals
     * mPatchSize.
     */
    private int mOffset;
    private byte[] mPatchBytes;
    private int mPatchSize;
    /**
     * Running CRC over the blocks in the order they are queued; its final value travels with the
     * verify command.
     */
    private CRC32 mCrc32;

    /**
     * Address passed to onConnected and onConnectionFailed; set only after the remote device
     * lookup succeeds.
     */
    private String mWinkAddress;
    private Context mContext;

    /**
     * Sequence number given to each temperature indication; a packet-count indication resets it to
     * 0.
     */
    private int mPacketIndex = 0;

    /**
     * Shared by all instances; log() appends to it while holding its lock and trims it once it
     * passes 10000 characters.
     */
    private static StringBuffer sLogMessages = new StringBuffer();
    /**
     * This shared formatter is only called while the sLogMessages lock is held.
     */
    private static SimpleDateFormat sLogDateFormat = new SimpleDateFormat(
            "dd/MMM/yyyy:HH:mm:ss Z", Locale.US);
    /**
     * Indexed by Android log level, so VERBOSE (2) maps to 'V', INFO (4) to 'I', ERROR (6) to 'E'
     * and ASSERT (7) to 'A'.
     */
    private static final char[] sLogLevels = "01VDIWEA".toCharArray();
    /**
     * Minimum level kept in the buffer; logcat output is not filtered by it.
     */
    private static int sMinLogLevel = Log.VERBOSE;

    /**
     * Fires once per start, since its tick interval equals the whole timeout; connectWink starts
     * it and STATE_CONNECTED cancels it.
     */
    private CountDownTimer mConnectionTimeoutTimer;

    /**
     * Callback for when bytes have been sent or received via the Wink API
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        // Only the connected and disconnected states are acted on; any other state is only logged.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleWinkApi.log(Log.VERBOSE, "BleWinkApi.mBtGattCallback.onConnectionStateChange(): " +
                    gatt.toString() + " - " + status + "/" + newState);

            // A new link starts from an empty queue holding only service discovery; the rest of
            // the setup is queued later from onServicesDiscovered, after the services are known.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mIsOtaUpgrading = false;
                mOperationQueue.reset();
                mOperationQueue.queueOperation(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothGatt.discoverServices();
                    }
                });
                mConnectionTimeoutTimer.cancel();
                // Arms the onConnected check in onCharacteristicRead and onDescriptorWrite, which
                // fires once the setup operations have drained the queue.
                mIsConnecting = true;
                BleWinkApi.log(Log.INFO, "BleWinkApi.mBtGattCallback.onConnectionStateChange(): connected to Wink " + gatt.toString());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onConnectionStateChange(): disconnected " + gatt.toString() + " - " + status);
                // Pending operations are dropped and the link is closed, so a later connection
                // needs a fresh connectGatt call.
                mOperationQueue.reset();
                mBluetoothGatt.close();

                // Until discovery sets these handles again, queued reads and writes built from
                // them skip their GATT call.
                mPacketCharacteristic = null;
                mPacketDescriptor = null;
                mTemperatureCharacteristic = null;
                mTemperatureDescriptor = null;
                mTimeCharacteristic = null;
                mConfigurationCharacteristic = null;
                mBatteryCharacteristic = null;
                mSerialNumberCharacteristic = null;
                mFirmwareCharacteristic = null;

                // Status 133 connects to the same Wink again after 1000 ms on a Timer thread, within
                // the timeout that connectWink started, and listeners are not told of the disconnect.
                if (status == 133) {
                    // A one-shot Timer; cancelling it inside its own task ends its thread after
                    // the single reconnect attempt.
                    final Timer retryTimer = new Timer();
                    retryTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // If the timeout fired during the 1000 ms wait, the retry is dropped,
                            // since onFinish has already closed the link and reported failure.
                            if (!mIsConnectionTimedOut) {
                                mBluetoothGatt = gatt.getDevice().connectGatt(mContext, false, mBluetoothGattCallback);
                            }
                            retryTimer.cancel();
                        }
                    }, 1000);
                } else if (mIsOtaUpgrading) {
                    // A disconnect while an upgrade is under way ends it, and listeners receive
                    // onOtaFinish rather than onDisconnected.
                    mIsOtaUpgrading = false;
                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onOtaFinish();
                    }
                } else {
                    // Plain disconnects, including those that onServicesDiscovered triggers when a
                    // required service is missing, end up here.
                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onDisconnected();
                    }
                }
            }
        }

        // Walks the services in a fixed order and queues setup work: packet indication,
        // configuration read, temperature indication, battery read, serial and firmware reads,
        // then the OTA control-point notification and SPP indication when those services exist. A
        // missing required service or characteristic disconnects and returns at once. The upgrade
        // and SPP services are optional and their absence is only logged, but a missing
        // characteristic inside either still disconnects.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            BleWinkApi.log(Log.VERBOSE, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): " +
                    gatt.toString() + " - " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService winkService = gatt.getService(WinkGattProfile.WINK_SERVICE);
                if (winkService != null) {
                    // The descriptor lookup runs inside the queued task, so it happens in queue
                    // order after the operations queued before it.
                    mPacketCharacteristic = winkService.getCharacteristic(WinkGattProfile.PACKET_CHAR);
                    if (mPacketCharacteristic != null) {
                        mOperationQueue.queueOperation(new Runnable() {
                            @Override
                            public void run() {
                                // Writing the client configuration descriptor makes the device
                                // send indications, and setCharacteristicNotification makes the
                                // local stack route them to onCharacteristicChanged; both are
                                // needed. A failed local enable disconnects.
                                mPacketDescriptor = mPacketCharacteristic.getDescriptor(WinkGattProfile.CHARACTERISTIC_CONFIG_DESCRIPTOR);
                                if (mPacketDescriptor != null) {
                                    mPacketDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    mBluetoothGatt.writeDescriptor(mPacketDescriptor);
                                    if (!mBluetoothGatt.setCharacteristicNotification(mPacketCharacteristic, true)) {
                                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not set ENABLE_INDICATION_VALUE on PACKET_CHAR for " + gatt.toString());
                                        gatt.disconnect();
                                    }
                                } else {
                                    BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get CHARACTERISTIC_CONFIG_DESCRIPTOR on PACKET_CHAR for " + gatt.toString());
                                    gatt.disconnect();
                                }
                            }
                        });
                    } else {
                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic PACKET_CHAR for " + gatt.toString());
                        gatt.disconnect();
                        return;
                    }

                    mConfigurationCharacteristic = winkService.getCharacteristic(WinkGattProfile.CONFIGURATION_CHAR);
                    if (mConfigurationCharacteristic != null) {
                        queueReadCharacteristic(mConfigurationCharacteristic);
                    } else {
                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic CONFIGURATION_CHAR for " + gatt.toString());
                        gatt.disconnect();
                        return;
                    }

                    // The time characteristic needs no setup step here; it is only kept for
                    // setTime.
                    BluetoothGattService storeForwardService = gatt.getService(WinkGattProfile.STORE_FORWARD_SERVICE);
                    if (storeForwardService != null) {
                        mTemperatureCharacteristic = storeForwardService.getCharacteristic(WinkGattProfile.TEMPERATURE_CHAR);
                        if (mTemperatureCharacteristic != null) {
                            mOperationQueue.queueOperation(new Runnable() {
                                @Override
                                public void run() {
                                    mTemperatureDescriptor = mTemperatureCharacteristic.getDescriptor(WinkGattProfile.CHARACTERISTIC_CONFIG_DESCRIPTOR);
                                    if (mTemperatureDescriptor != null) {
                                        mTemperatureDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        mBluetoothGatt.writeDescriptor(mTemperatureDescriptor);
                                        if (!mBluetoothGatt.setCharacteristicNotification(mTemperatureCharacteristic, true)) {
                                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not set ENABLE_INDICATION_VALUE on TEMPERATURE_CHAR for " + gatt.toString());
                                            gatt.disconnect();
                                        }
                                    } else {
                                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get CHARACTERISTIC_CONFIG_DESCRIPTOR on TEMPERATURE_CHAR for " + gatt.toString());
                                        gatt.disconnect();
                                    }
                                }
                            });
                        } else {
                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic TEMPERATURE_CHAR for " + gatt.toString());
                            gatt.disconnect();
                            return;
                        }
                        mTimeCharacteristic = storeForwardService.getCharacteristic(WinkGattProfile.TIME_CHAR);
                        if (mTimeCharacteristic == null) {
                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic TIME_CHAR for " + gatt.toString());
                            gatt.disconnect();
                            return;
                        }
                    } else {
                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get service STORE_FORWARD_SERVICE for " + gatt.toString());
                        gatt.disconnect();
                        return;
                    }

                    BluetoothGattService batteryService = gatt.getService(WinkGattProfile.BATTERY_SERVICE);
                    if (batteryService != null) {
                        mBatteryCharacteristic = batteryService.getCharacteristic(WinkGattProfile.BATTERY_LEVEL_CHAR);
                        if (mBatteryCharacteristic != null) {
                            queueReadCharacteristic(mBatteryCharacteristic);
                        } else {
                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic BATTERY_LEVEL_CHAR for " + gatt.toString());
                            gatt.disconnect();
                            return;
                        }
                    } else {
                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get service BATTERY_SERVICE for " + gatt.toString());
                        gatt.disconnect();
                        return;
                    }

                    BluetoothGattService deviceInfoService = gatt.getService(WinkGattProfile.DEVICE_INFO_SERVICE);
                    if (deviceInfoService != null) {
                        mSerialNumberCharacteristic = deviceInfoService.getCharacteristic(WinkGattProfile.SERIAL_NUMBER_CHAR);
                        if (mSerialNumberCharacteristic != null) {
                            queueReadCharacteristic(mSerialNumberCharacteristic);
                        } else {
                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic SERIAL_NUMBER_CHAR for " + gatt.toString());
                            gatt.disconnect();
                            return;
                        }

                        mFirmwareCharacteristic = deviceInfoService.getCharacteristic(WinkGattProfile.FIRMWARE_REV_CHAR);
                        if (mFirmwareCharacteristic != null) {
                            queueReadCharacteristic(mFirmwareCharacteristic);
                        } else {
                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic FIRMWARE_REV_CHAR for " + gatt.toString());
                            gatt.disconnect();
                            return;
                        }
                    } else {
                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get service DEVICE_INFO_SERVICE for " + gatt.toString());
                        gatt.disconnect();
                        return;
                    }

                    // The control point is set up here with the notification value; startOta later
                    // writes the indication value to the same descriptor just before the verify
                    // command.
                    BluetoothGattService upgradeService = mBluetoothGatt.getService(WinkGattProfile.UUID_UPGRADE_SERVICE);
                    if (upgradeService != null) {
                        mOtaControlCharacteristic = upgradeService.getCharacteristic(WinkGattProfile.UUID_UPGRADE_CONTROL_POINT);
                        if (mOtaControlCharacteristic != null) {
                            mOperationQueue.queueOperation(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothGattDescriptor descriptor =
                                            mOtaControlCharacteristic.getDescriptor(WinkGattProfile.UUID_CLIENT_CONFIGURATION);
                                    if (descriptor != null) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        mBluetoothGatt.writeDescriptor(descriptor);
                                        if (!mBluetoothGatt.setCharacteristicNotification(mOtaControlCharacteristic, true)) {
                                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not set ENABLE_INDICATION_VALUE on UUID_UPGRADE_CONTROL_POINT for " + gatt.toString());
                                            gatt.disconnect();
                                        }
                                    } else {
                                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get UUID_CLIENT_CONFIGURATION on UUID_UPGRADE_CONTROL_POINT for " + gatt.toString());
                                        gatt.disconnect();
                                    }
                                }
                            });
                        } else {
                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic UUID_UPGRADE_CONTROL_POINT for " + gatt.toString());
                            gatt.disconnect();
                            return;
                        }

                        mOtaDataCharacteristic = upgradeService.getCharacteristic(WinkGattProfile.UUID_UPGRADE_DATA);
                        if (mOtaDataCharacteristic == null) {
                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic UUID_UPGRADE_DATA for " + gatt.toString());
                            gatt.disconnect();
                            return;
                        }
                    } else {
                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get service UUID_UPGRADE_SERVICE for " + gatt.toString());
                    }

                    // Optional service: when it is absent only a log line is written and setup
                    // goes on.
                    BluetoothGattService sppService = mBluetoothGatt.getService(WinkGattProfile.SPP_SERVICE);
                    if (sppService != null) {
                        mSppReadCharacteristic = sppService.getCharacteristic(WinkGattProfile.SPP_READ_INDICATE_CHAR);
                        if (mSppReadCharacteristic != null) {
                            mOperationQueue.queueOperation(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothGattDescriptor descriptor =
                                            mSppReadCharacteristic.getDescriptor(WinkGattProfile.CHARACTERISTIC_CONFIG_DESCRIPTOR);
                                    if (descriptor != null) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        mBluetoothGatt.writeDescriptor(descriptor);
                                        if (!mBluetoothGatt.setCharacteristicNotification(mSppReadCharacteristic, true)) {
                                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not set ENABLE_INDICATION_VALUE on SPP_READ_INDICATE_CHAR for " + gatt.toString());
                                            gatt.disconnect();
                                        }
                                    } else {
                                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get CHARACTERISTIC_CONFIG_DESCRIPTOR on SPP_READ_INDICATE_CHAR for " + gatt.toString());
                                        gatt.disconnect();
                                    }
                                }
                            });
                        } else {
                            BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get characteristic SPP_READ_INDICATE_CHAR for " + gatt.toString());
                            gatt.disconnect();
                            return;
                        }
                    } else {
                        BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get service SPP_SERVICE for " + gatt.toString());
                    }

                    // Marks the discoverServices operation queued on connect as done; the setup
                    // tasks queued above come after it.
                    mOperationQueue.operationComplete();
                } else {
                    BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): could not get service WINK_SERVICE for " + gatt.toString());
                    gatt.disconnect();
                    return;
                }
            } else {
                BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onServicesDiscovered(): status not GATT_SUCCESS for " + gatt.toString());
                gatt.disconnect();
                return;
            }
        }

        // Dispatches a read result by UUID. A value shorter than each branch needs is ignored, and
        // a failed status sends nothing to listeners but still completes the operation.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(WinkGattProfile.CONFIGURATION_CHAR)
                        && hasLength(characteristic.getValue(), 1)) {
                    // Each flag is a separate bit; for example 0x05 gives LED on, unit 0,
                    // precision 1 and LRA off.
                    mConfigurationByte = characteristic.getValue()[0];
                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onReceiveLEDState((mConfigurationByte &
                                0x01) > 0);
                    }
                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onReceiveTemperatureUnit((mConfigurationByte &
                                0x02) > 0 ? 1
                                : 0);
                    }
                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onReceiveTemperaturePrecision((mConfigurationByte &
                                0x04) > 0 ?
                                1 : 0);
                    }

                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onReceiveLRAState((mConfigurationByte &
                                0x10) > 0);
                    }
                }

                if (characteristic.getUuid().equals(WinkGattProfile.BATTERY_LEVEL_CHAR)
                        && hasLength(characteristic.getValue(), 1)) {
                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onReceiveBatteryLevel(characteristic.getValue()[0]);
                    }
                }

                if (characteristic.getUuid().equals(WinkGattProfile.SERIAL_NUMBER_CHAR)
                        && characteristic.getValue() != null) {
                    // Decoded with the platform default charset; the firmware string below is
                    // decoded the same way.
                    final String serialNumberString = new String(characteristic.getValue());
                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onReceiveSerialNumber(serialNumberString);
                    }
                }

                if (characteristic.getUuid().equals(WinkGattProfile.FIRMWARE_REV_CHAR)
                        && characteristic.getValue() != null) {
                    final String firmwareVersion = new String(characteristic.getValue());
                    for (WinkApi.Listener listener : mWinkApiListeners) {
                        listener.onReceiveFirmwareVersion(firmwareVersion);
                    }
                }
            }
            // Completes the read, then fires onConnected if this result finished the last setup
            // operation. Whichever of this callback and onDescriptorWrite empties the queue sends
            // it; with neither optional service present the firmware read is the last task queued.
            mOperationQueue.operationComplete();
            if (mIsConnecting && mOperationQueue.isEmpty()) {
                mIsConnecting = false;
                for (WinkApi.Listener listener : mWinkApiListeners) {
                    listener.onConnected(mWinkAddress);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only OTA data writes advance progress; control commands, configuration writes and
            // time writes just complete.
            if (characteristic.getUuid().equals(WinkGattProfile.UUID_UPGRADE_DATA)) {
                handleProgress();
            }
            mOperationQueue.operationComplete();
        }

        @Override
        // Characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Bytes 11 and 12 hold the stored packet count, high byte first, so 0x01 then 0x2C
            // gives 300. Resetting the index numbers the temperature indications that follow from
            // 0.
            if (characteristic.getUuid().equals(WinkGattProfile.PACKET_CHAR)) {
                if (!hasLength(characteristic.getValue(), 13)) {
                    BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onCharacteristicChanged(): PACKET_CHAR value too short for " + gatt.toString());
                    return;
                }
                final int storedPacketCount = ((characteristic.getValue()[11] & 0xFF) << 8) | (characteristic.getValue()[12] & 0xFF);
                for (WinkApi.Listener listener : mWinkApiListeners) {
                    listener.onReceiveStoredPacketCount(storedPacketCount);
                }
                mPacketIndex = 0;
            }
            if (characteristic.getUuid().equals(WinkGattProfile.TEMPERATURE_CHAR)) {
                if (!hasLength(characteristic.getValue(), 6)) {
                    BleWinkApi.log(Log.ERROR, "BleWinkApi.mBtGattCallback.onCharacteristicChanged(): TEMPERATURE_CHAR value too short for " + gatt.toString());
                    return;
                }
                // Bytes 0-1 hold hundredths of a degree, so a raw 2345 becomes 23.45, and bytes
                // 2-5 hold the timestamp; ByteUtils decodes both.
                WinkTemp temp = new WinkTemp();
                temp.PacketIndex = mPacketIndex;
                temp.Timestamp = mByteUtils.getLongFrom4ByteArray(Arrays.copyOfRange(characteristic.getValue(), 2, 6));
                temp.Temperature = mByteUtils.getIntFromTwoByteArray(Arrays.copyOfRange(characteristic.getValue(), 0, 2)) / 100.0f;
                mPacketIndex++;
                for (WinkApi.Listener listener : mWinkApiListeners) {
                    listener.onReceiveTemperature(temp);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes are setup steps too, so this callback also checks whether
            // connection setup has drained the queue.
            mOperationQueue.operationComplete();
            if (mIsConnecting && mOperationQueue.isEmpty()) {
                mIsConnecting = false;
                for (WinkApi.Listener listener : mWinkApiListeners) {
                    listener.onConnected(mWinkAddress);
                }
            }
        }
    };

    /**
     * Creates the API on the Bluetooth adapter of the given context, or the default adapter
     */
    public BleWinkApi(Context context) {
        // A null context, or one without a BluetoothManager, falls back to the default adapter;
        // the context is still kept for connectGatt.
        if (context != null) {
            BluetoothManager bluetoothManager = (BluetoothManager)
                    context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        mWinkApiListeners = new CopyOnWriteArrayList<WinkApi.Listener>();
        mOperationQueue = new GattOperationQueue();
        mContext = context;
        mByteUtils = new ByteUtils();

        // onTick is empty; onFinish marks the timeout so a pending 133 retry is dropped, closes
        // any link and reports onConnectionFailed.
        mConnectionTimeoutTimer = new CountDownTimer(CONNECTION_TIMEOUT, CONNECTION_TIMEOUT) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                BleWinkApi.log(Log.INFO, "BleWinkApi.mConnectionTimeoutTimer(): failed to connect");
                mIsConnectionTimedOut = true;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }

                for (WinkApi.Listener listener : mWinkApiListeners) {
                    listener.onConnectionFailed(mWinkAddress);
                }
            }
        };
    }

    @Override
    public void connectWink(String winkAddress) {
        // Drops pending operations and closes any earlier link before opening a new one, so only
        // one link is open at a time.
        mOperationQueue.reset();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        BluetoothDevice winkDevice = mBluetoothAdapter.getRemoteDevice(winkAddress);
        // On this failure mWinkAddress keeps its earlier value and listeners receive the address
        // argument instead.
        if (winkDevice == null) {
            BleWinkApi.log(Log.ERROR, "BleWinkApi.connectWink(): could not get remote device " + winkAddress);
            for (WinkApi.Listener listener : mWinkApiListeners) {
                listener.onConnectionFailed(winkAddress);
            }
            return;
        }
        // Stored for listeners and the timeout.
        mWinkAddress = winkAddress;
        BleWinkApi.log(Log.INFO, "BleWinkApi.connectWink(): connecting to Wink " + winkAddress);
        mBluetoothGatt = winkDevice.connectGatt(mContext, false, mBluetoothGattCallback);
        // The flag is cleared and the timer started right after connectGatt, so the 15 s window
        // counts from this attempt.
        mIsConnectionTimedOut = false;
        mConnectionTimeoutTimer.start();
    }

    @Override
    public void disconnectWink() {
        // Needs a link from an earlier connectWink; cleanup and the listener call come from the
        // disconnect callback.
        mBluetoothGatt.disconnect();
    }

    @Override
    public void startOta(byte[] patchBytes) {
        // Queues the whole upgrade at once, in this order: prepare command, download command with
        // the size, every data block, control-point indication enable, then verify with the CRC.
        // Needs a connected link with the upgrade service and a non-null patch.
        mOffset = 0;
        mCrc32 = new CRC32();
        mPatchBytes = patchBytes;
        mPatchSize = patchBytes.length;
        mIsOtaUpgrading = true;

        // Counters restart at 0 so that progress percentages refer only to this patch.
        mTotalTransfers = 0;
        mTransfersComplete = 0;

        // Send command to prepare for download
        queueOtaCommand(COMMAND_PREPARE_DOWNLOAD);

        // Send command to start download transfer with patch size
        queueOtaCommand(COMMAND_DOWNLOAD, (short) mPatchSize);

        // Transfer image data
        transferData();

        // Queued after the data blocks and before verify. The verify line below reads mCrc32 only
        // after transferData has fed it every block, so the value covers the whole patch.
        mOperationQueue.queueOperation(new Runnable() {
            @Override
            public void run() {
                BluetoothGattDescriptor descriptor =
                        mOtaControlCharacteristic.getDescriptor(WinkGattProfile.UUID_CLIENT_CONFIGURATION);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                    mBluetoothGatt.setCharacteristicNotification(
                            mOtaControlCharacteristic, true);
                }
            }
        });

        // Send command to verify download
        queueOtaCommand(COMMAND_VERIFY, mCrc32.getValue());
    }

    /**
     * Registers listener to Wink API to receive async callbacks when data has been sent or received
     */
    @Override
    public void addWinkApiListener(WinkApi.Listener listener) {
        mWinkApiListeners.add(listener);
    }

    /**
     * Unregisters listener to Wink API
     */
    @Override
    public void removeWinkApiListener(WinkApi.Listener listener) {
        mWinkApiListeners.remove(listener);
    }

    @Override
    public void setLEDState(boolean ledState) {
        // Each setter queues a one-bit write followed by a read, so the cached byte and the
        // listeners get the device's new value; with 0x05 cached, setTemperatureUnit(1) writes
        // 0x07.
        queueConfigurationWriteCharacteristic((byte) 0x01, ledState);
        queueReadCharacteristic(mConfigurationCharacteristic);
    }

    @Override
    public void setTemperaturePrecision(int precision) {
        // Any precision other than 1 clears bit 0x04.
        queueConfigurationWriteCharacteristic((byte) 0x04, precision == 1);
        queueReadCharacteristic(mConfigurationCharacteristic);
    }

    @Override
    public void setTemperatureUnit(int unit) {
        // Any unit other than 1 clears bit 0x02.
        queueConfigurationWriteCharacteristic((byte) 0x02, unit == 1);
        queueReadCharacteristic(mConfigurationCharacteristic);
    }

    @Override
    public void setLRAState(boolean lraState) {
        queueConfigurationWriteCharacteristic((byte) 0x10, lraState);
        queueReadCharacteristic(mConfigurationCharacteristic);
    }

    @Override
    public void setTime(long timestamp) {
        // The four bytes ByteUtils produces are reversed before the write.
        queueWriteCharacteristic(mTimeCharacteristic, mByteUtils.reverseArray(
                mByteUtils.getFourByteArrayFromLong(timestamp)));
    }

    @Override
    public void getWinkConfiguration() {
        queueReadCharacteristic(mConfigurationCharacteristic);
    }

    @Override
    public void getBatteryLevel() {
        queueReadCharacteristic(mBatteryCharacteristic);
    }

    @Override
    public void getSerialNumber() {
        queueReadCharacteristic(mSerialNumberCharacteristic);
    }

    @Override
    public void getFirmwareVersion() {
        queueReadCharacteristic(mFirmwareCharacteristic);
    }

    /**
     * The handle and value are captured when queued; if setValue returns false the write is
     * skipped.
     */
    private void queueWriteCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        mOperationQueue.queueOperation(new Runnable() {
            @Override
            public void run() {
                if (characteristic != null) {
                    if (characteristic.setValue(value)) {
                        mBluetoothGatt.writeCharacteristic(characteristic);
                    }
                }
            }
        });
    }

    /**
     * Reads mConfigurationByte when the task runs, not when it is queued, so two setters in a row
     * run as write 1, then read 1 updating the byte, then write 2 built on that result.
     */
    private void queueConfigurationWriteCharacteristic(final byte bit, final boolean enabled) {
        mOperationQueue.queueOperation(new Runnable() {
            @Override
            public void run() {
                byte[] value;
                if (enabled) {
                    value = new byte[]{(byte) (mConfigurationByte | bit)};
                } else {
                    value = new byte[]{(byte) (mConfigurationByte & ~bit)};
                }
                if (mConfigurationCharacteristic != null) {
                    if (mConfigurationCharacteristic.setValue(value)) {
                        mBluetoothGatt.writeCharacteristic(mConfigurationCharacteristic);
                    }
                }
            }
        });
    }

    /**
     * Null-safe minimum length test; for example hasLength(null, 1) and hasLength(new byte[5], 6)
     * are both false.
     */
    private static boolean hasLength(byte[] value, int minLength) {
        return value != null && value.length >= minLength;
    }

    /**
     * Only the handle is captured here; the result arrives later in onCharacteristicRead.
     */
    private void queueReadCharacteristic(final BluetoothGattCharacteristic characteristic) {
        mOperationQueue.queueOperation(new Runnable() {
            @Override
            public void run() {
                if (characteristic != null) {
                    mBluetoothGatt.readCharacteristic(characteristic);
                }
            }
        });
    }

    /**
     * One-byte command with no argument, used for prepare.
     */
    private void queueOtaCommand(int command) {

        byte[] value = new byte[]{
                (byte) (command & 0xff)
        };
        queueWriteCharacteristic(mOtaControlCharacteristic, value);
    }

    /**
     * startOta casts the patch size to short to select this overload, so the length travels as its
     * low 16 bits, low byte first: 300 bytes gives 02 2C 01.
     */
    private void queueOtaCommand(int command, short number16) {
        byte[] value = new byte[]{
                (byte) (command & 0xff),
                (byte) (number16 & 0xff),
                (byte) ((number16 >> 8) & 0xff)
        };
        queueWriteCharacteristic(mOtaControlCharacteristic, value);
    }

    /**
     * Used for verify with the CRC; each byte is masked after the shift, so the sign is irrelevant
     * and 0xFFFFFFFF gives FF FF FF FF after the command byte.
     */
    private void queueOtaCommand(int command, int number32) {
        byte[] value = new byte[]{
                (byte) (command & 0xff),
                (byte) (number32 & 0xff),
                (byte) ((number32 >> 8) & 0xff),
                (byte) ((number32 >> 16) & 0xff),
                (byte) ((number32 >> 24) & 0xff)
        };
        queueWriteCharacteristic(mOtaControlCharacteristic, value);
    }

    /**
     * Splits the patch into blocks of at most DATA_BLOCK_SIZE bytes and queues one write for each.
     * A 45-byte patch gives blocks of 20, 20 and 5, so mTotalTransfers becomes 3. The CRC is
     * updated in the same order the blocks are sent.
     */
    private void transferData() {
        // Blocks are copied and fed to the CRC now, at queue time; only the writes happen later.
        while (mOffset < mPatchSize) {
            int size = mPatchSize - mOffset;
            if (size > DATA_BLOCK_SIZE) {
                size = DATA_BLOCK_SIZE;
            }

            // Each block gets its own copy because each queued task runs after mOffset has moved
            // on.
            final byte[] data = Arrays.copyOfRange(mPatchBytes, mOffset, mOffset + size);

            mCrc32.update(data, size);
            mOffset += size;

            mTotalTransfers += 1;

            mOperationQueue.queueOperation(new Runnable() {
                @Override
                public void run() {
                    if (mOtaDataCharacteristic != null) {
                        if (mOtaDataCharacteristic.setValue(data)) {
                            try {
                                // Waits 100 ms on the thread running the queue before each data
                                // write.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mBluetoothGatt.writeCharacteristic(mOtaDataCharacteristic);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called once for each completed OTA data write, so 3 blocks report 33, 66 and 100 through
     * integer division. The first argument is mOffset, which transferData has already advanced to
     * the patch size. An empty patch queues no data writes, so this is never reached with
     * mTotalTransfers at 0.
     */
    private void handleProgress() {
        mTransfersComplete += 1;

        int percentage = mTransfersComplete * 100 / mTotalTransfers;
        for (WinkApi.Listener listener : mWinkApiListeners) {
            listener.onOtaProgress(mOffset, percentage);
        }
    }

    /**
     * Implementation of the standard CRC-32 algorithm.
     */
    private final class CRC32 {
        /**
         * The start value and the final XOR are both all ones.
         */
        private static final int FINAL_XOR_VALUE = 0xFFFFFFFF;
        private static final int INITIAL_REMAINDER = 0xFFFFFFFF;

        /**
         * Poly value in normal (non-reflected) bit order
         */
        private static final int POLYNOMIAL = 0x04C11DB7;
        /**
         * Number of remainder bits that getValue reflects.
         */
        private static final int WIDTH = (8 * 4);
        private static final int MSB_BIT = 0x80000000;

        /**
         * Remainder kept unreflected between update calls.
         */
        private int mRemainder;

        public CRC32() {
            mRemainder = INITIAL_REMAINDER;
        }

        /**
         * Reflects each input byte, places it in the top 8 bits and shifts eight times,
         * subtracting the polynomial whenever the top bit is set; reflecting input and output this
         * way gives the reflected CRC-32 without a reflected polynomial. length must not exceed
         * data.length.
         */
        public void update(byte[] data, int length) {
            for (int i = 0; i < length; i++) {
                // data[i] is sign-extended to int, but reflect reads only its low 8 bits, so 0xFF
                // is treated as 255.
                mRemainder = mRemainder ^ (reflectData(data[i]) << 24);
                for (int j = 8; j > 0; j--) {
                    if ((mRemainder & MSB_BIT) == 0) {
                        mRemainder = (mRemainder << 1);
                    } else {
                        mRemainder = (mRemainder << 1) ^ POLYNOMIAL;
                    }
                }
            }
        }

        /**
         * Reflects all 32 bits and applies the final XOR without changing the remainder, so it can
         * be called again after more updates.
         */
        public int getValue() {
            return (reflectRemainder(mRemainder) ^ FINAL_XOR_VALUE);
        }

        private int reflectData(int inByte) {
            return reflect(inByte, 8);
        }

        private int reflectRemainder(int remainder) {
            return reflect(remainder, WIDTH);
        }

        /**
         * Reverses the low fillLen bits and drops the rest; reflect(0x0B, 8) turns 00001011 into
         * 11010000, that is 0xD0.
         */
        private int reflect(int inByte, int fillLen) {
            int i;
            int ulRefVal = 0;

            for (i = 0; i < fillLen; i++) {
                if ((inByte & 0x01) == 1) {
                    ulRefVal |= (1 << ((fillLen - 1) - i));
                }
                inByte >>= 1;
            }
            return ulRefVal;
        }
    }

    /**
     * Every message goes to logcat under the tag WinkApi; only those at sMinLogLevel or above are
     * also buffered with a timestamp and a level letter.
     */
    public static void log(int level, String message) {
        Log.println(level, "WinkApi", message);
        if (level >= sMinLogLevel) {
            synchronized(sLogMessages) {
                sLogMessages.append(sLogDateFormat.format(new Date())).append(" ");
                sLogMessages.append(level < sLogLevels.length ? sLogLevels[level] : '?');
                sLogMessages.append(" ").append(message).append(System.lineSeparator());
                // Past 10000 characters, drops the text up to the first line separator at or after
                // index 2000, or exactly 2000 characters if none is found, then appends a line
                // noting the cut.
                if (sLogMessages.length() > 10000) {
                    int end = sLogMessages.indexOf(System.lineSeparator(), 2000);
                    sLogMessages.delete(0, end != -1 ? end : 2000);
                    sLogMessages.append(sLogDateFormat.format(new Date())).append(" I truncated log buffer").append(System.lineSeparator());
                }
            }
        }
    }

    /**
     * Copies and clears the buffer under the lock, then logs its own INFO line after releasing it,
     * so that line starts the new buffer whenever INFO passes the filter.
     */
    public static String getLogMessages() {
        String logMessages;
        synchronized(sLogMessages) {
            logMessages = sLogMessages.toString();
            sLogMessages.setLength(0);
        }
        log(Log.INFO, "BleWinkApi: return log messages (size " + logMessages.length() + ")");
        return logMessages;
    }

    /**
     * The notice is logged before the change, so the old level decides whether it is buffered.
     */
    public static void setMinLogLevel(int level) {
        log(Log.INFO, "BleWinkApi: changing log level from " + sMinLogLevel + " to " + level);
        sMinLogLevel = level;
    }
}
