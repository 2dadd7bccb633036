/*
 * Finds nearby BLE devices through the BluetoothAdapter LE scan calls, in one of two modes.
 * Closest mode collects advertisers that are in pairing mode and, after a delay, reports the one
 * with the highest RSSI. Paired mode reports the first advertisement from one given address. Each
 * scan callback hands its result to a single-thread executor that builds a WinkDevice from the
 * parsed scan record. The caller's thread, that worker and the Timer threads share mWinkDevices
 * and mDiscoveryStopped, which change under mWinkDeviceSync with the stop flag checked again
 * inside the lock. Every discover call runs stopDiscovery first, so only one mode is active and
 * the list starts empty.
 */
package com.sytenia.wink.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.sytenia.wink.api.WinkDevice;
import com.sytenia.wink.api.WinkScanner;
import com.sytenia.wink.api.utils.AdRecordUtils;
import com.sytenia.wink.api.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * @see WinkScanner
 *
 */
public class BleWinkScanner implements WinkScanner {

	/**
	 * Delay in ms from adding the first pairing-mode device to the single RSSI comparison: devices
	 * added within those 3000 ms compete, later ones do not.
	 */
	private static final int CONNECT_TIMER_INTERVAL = 3000;
	/**
	 * Period in ms of the watchdog task that decides whether the closest-mode scan should be
	 * restarted.
	 */
	private static final int SCAN_TIMER_INTERVAL = 750;
	/**
	 * Quiet time in ms after which the watchdog restarts the scan: after a restart at time t, the
	 * next restart happens on the first 750 ms tick past t + 3500.
	 */
	private static final int SCAN_INTERVAL = 3500;
	
	/**
	 * Candidates for the current discovery. Closest mode keeps pairing-mode devices here, and
	 * paired mode keeps the matched device so it is reported once. contains and remove rely on
	 * WinkDevice.equals.
	 */
	private List<WinkDevice> mWinkDevices;
	/**
	 * One worker thread with a one-slot queue, so at most one result runs and one waits; the
	 * handler below discards the rest.
	 */
	private ThreadPoolExecutor mCallbackExecutor;
	private Object mWinkDeviceSync = new Object();
	/**
	 * Copy-on-write so notifyListeners can iterate while listeners are added or removed from other
	 * threads.
	 */
	private List<WinkScanner.Listener> mScanListeners;
	/**
	 * Set by stopDiscovery and cleared by both discover methods; readers check it once without the
	 * lock to skip work early and check again inside it.
	 */
	private boolean mDiscoveryStopped;
    private AdRecordUtils mAdRecordUtils = new AdRecordUtils(new ByteUtils());
    private BluetoothAdapter mBluetoothAdapter = null;

    // This is only available on API 21 and above
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback mClosestScanCallback;
	private ScanCallback mPairedScanCallback;

    private Timer mClosestWinkScanTimer;
    private Timer mClosestWinkConnectTimer;
    /**
     * Time of the last watchdog restart; reset to 0 by each discover call, so the first watchdog
     * tick always restarts the scan.
     */
    private long mLastScanEvent;
    /**
     * Address the paired callbacks match against; it is only replaced when discoverPairedWink
     * receives a usable address.
     */
    private String mPairedWinkAddress;
	
    /**
     * Takes the adapter from the BluetoothManager system service and falls back to the default
     * adapter when the context or that service is null.
     */
    public BleWinkScanner(Context context){
    	
    	if(context != null){
	        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        if(bluetoothManager != null){
	        	this.mBluetoothAdapter = bluetoothManager.getAdapter();
	        }
    	}
    	
    	if(mBluetoothAdapter == null){
    		this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	}

    	mWinkDevices = new ArrayList<WinkDevice>();
    	
        // With one core thread equal to the maximum, results are handled strictly one at a time in
        // arrival order.
        mCallbackExecutor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));
        mCallbackExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // Callbacks are dropped silently while the queue is full.
            }
        });
    	
    	// Listeners are notified on the worker thread or the connect Timer thread, never on the
    	// caller's thread.
    	mScanListeners = new CopyOnWriteArrayList<WinkScanner.Listener>();
    }
    
	@Override
	public void discoverClosestWink() {
		// Stopping first cancels both timers, stops either LE scan and empties the list, so an
		// earlier search cannot report into this one.
		this.stopDiscovery();
		this.mLastScanEvent = 0;
		this.mDiscoveryStopped = false;

        BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.discoverClosestWink: using BtAdapter");
        // Results arrive on mClosestLeScanCallback, and the first result also arms the watchdog
        // timer.
        this.mBluetoothAdapter.startLeScan(mClosestLeScanCallback);
	}

	@Override
	public void discoverPairedWink(String winkAddress) {
        // The literal text "null" counts as no address, and both cases fall back to closest
        // discovery.
        if( winkAddress != null && !winkAddress.equals("null")) {
            this.stopDiscovery();
            this.mLastScanEvent = 0;
            this.mDiscoveryStopped = false;
            // Stored before the scan starts so the first callback already compares against the new
            // address.
            this.mPairedWinkAddress = winkAddress;

            BleWinkApi.log(Log.INFO,"BleWinkScanner.discoverPairedWink(" + winkAddress + "): using BtAdapter");
            this.mBluetoothAdapter.startLeScan(mPairedLeScanCallback);
        } else {
            BleWinkApi.log(Log.WARN,"BleWinkScanner.discoverPairedWink: null address");
            discoverClosestWink();
        }
	}

	@Override
	public void stopDiscovery() {
        BleWinkApi.log(Log.VERBOSE,"BleWinkScanner.stopDiscovery");
        // The timers are cancelled before the lock is taken, because the connect task itself takes
        // mWinkDeviceSync.
        stopClosestWinkScanTimer();
        stopClosestWinkConnectTimer();

        synchronized (mWinkDeviceSync) {
            // Setting the flag inside the lock means a worker that passed its unlocked check will
            // fail the locked check and add nothing after the clear below.
            this.mDiscoveryStopped = true;

            // Both callbacks are stopped whichever mode is running.
            this.mBluetoothAdapter.stopLeScan(mClosestLeScanCallback);
            this.mBluetoothAdapter.stopLeScan(mPairedLeScanCallback);

            this.mWinkDevices.clear();
        }
	}
	
	@Override
	public void addWinkScannerListener(WinkScanner.Listener listener) {
		this.mScanListeners.add(listener);
	}

	@Override
	public void removeWinkScannerListener(WinkScanner.Listener listener) {
		this.mScanListeners.remove(listener);
	}

    /**
     * Called with mWinkDeviceSync held, so listeners run under the lock.
     */
    private void notifyListeners(String address){
        for(WinkScanner.Listener listener : this.mScanListeners){
            listener.onWinkDiscovered(address);
        }
    }
    
    /**
     * Does nothing while a watchdog exists. Every closest-mode result calls it, so the next result
     * re-arms the watchdog after it cancels itself.
     */
    private void startClosestWinkScanTimer(){
    	if(this.mClosestWinkScanTimer == null){
	        this.mClosestWinkScanTimer = new Timer();
	        this.mClosestWinkScanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Example: the scan starts with mLastScanEvent 0, so the first tick at 750 ms
					// always restarts and stamps the time. After that, ticks restart only once
					// more than 3500 ms have passed since the stamp.
					if((System.currentTimeMillis() - BleWinkScanner.this.mLastScanEvent) > SCAN_INTERVAL){
						BleWinkApi.log(Log.INFO,"BleWinkScanner.startClosestWinkScanTimer(): stopping discovery");
						// The task cancels its own timer and nulls the field before restarting, so
						// a later scan result schedules a fresh watchdog.
						BleWinkScanner.this.stopClosestWinkScanTimer();
						if(!BleWinkScanner.this.mDiscoveryStopped){
							synchronized (BleWinkScanner.this.mWinkDeviceSync){
								if(!BleWinkScanner.this.mDiscoveryStopped){
                                    // Restart the LE scan
                                    BleWinkScanner.this.mBluetoothAdapter.stopLeScan(mClosestLeScanCallback);
                                    BleWinkScanner.this.mBluetoothAdapter.startLeScan(mClosestLeScanCallback);
									// The stamp is taken inside the lock together with the
									// restart, so a stopDiscovery racing here cannot be undone.
									BleWinkScanner.this.mLastScanEvent = System.currentTimeMillis();
								}
							}
						}
					}
				}
	        }, SCAN_TIMER_INTERVAL, SCAN_TIMER_INTERVAL);
    	}
    }

    private void stopClosestWinkScanTimer(){
    	if(this.mClosestWinkScanTimer != null){
    		this.mClosestWinkScanTimer.cancel();
    		this.mClosestWinkScanTimer = null;
    	}
    }
    
    /**
     * One-shot task. While it is pending, the field is non-null and more pairing-mode devices only
     * join the same comparison.
     */
    private void startClosestWinkConnectTimer(){
    	if(this.mClosestWinkConnectTimer == null){
    		this.mClosestWinkConnectTimer = new Timer();
    		this.mClosestWinkConnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.startClosestConnectTimer(): looking for strongest signal");
					WinkDevice closestWink = null;
					synchronized(BleWinkScanner.this.mWinkDeviceSync){
						for(WinkDevice winkDevice : BleWinkScanner.this.mWinkDevices){
							// Strictly greater, so ties keep the earlier list entry. Example: RSSI
							// values -70 then -55 choose -55, the stronger signal.
							if(closestWink == null || winkDevice.getRssi() > closestWink.getRssi()){
								closestWink = winkDevice;
							}
						}
						if(closestWink != null){
							BleWinkApi.log(Log.INFO,"BleWinkScanner.startClosestConnectTimer(): found " + closestWink.getName() + " - " + closestWink.getAddress());
							// The field still holds the fired Timer afterwards, so no second
							// report is scheduled unless the list empties, which nulls it, and
							// then refills.
							BleWinkScanner.this.notifyListeners(closestWink.getAddress());
						}
					}
				}
    		}, CONNECT_TIMER_INTERVAL);	
    	}
    }
    
    private void stopClosestWinkConnectTimer(){
    	if(this.mClosestWinkConnectTimer != null){
    		this.mClosestWinkConnectTimer.cancel();
    		this.mClosestWinkConnectTimer = null;
    	}
    }

    // This is only available on API 21 and above
    private void setScanCallbacks() {
        // ScanCallback versions of the two legacy callbacks below. They copy the device, RSSI and
        // raw record bytes before handing off to the executor.
        this.mClosestScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.mClosestScanCallback.onScanResult(): " + result.toString() + " - " + callbackType);
                final BluetoothDevice bluetoothDevice = result.getDevice();
                final int rssi = result.getRssi();
                // A result without a scan record passes null to the parser.
                final byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;

                mCallbackExecutor.execute(new Runnable() {
                    public void run() {
                        // Classic-only devices are skipped, while dual-mode devices count as LE.
                        if (bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE && bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
                            BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.mClosestScanCallback.onScanResult(): wrong device type - " + bluetoothDevice.getType());
                        } else {
                            WinkDevice winkDevice = new WinkDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), rssi, mAdRecordUtils.parseScanRecordAsList(scanRecord));
                            if (!BleWinkScanner.this.mDiscoveryStopped) {
                                synchronized (BleWinkScanner.this.mWinkDeviceSync) {
                                    if (!BleWinkScanner.this.mDiscoveryStopped) {
                                        // Only a device newly in pairing mode is added and arms
                                        // the connect timer; a repeat advertisement changes
                                        // nothing.
                                        if (winkDevice.isInPairingMode()) {
                                            if (!BleWinkScanner.this.mWinkDevices.contains(winkDevice)) {
                                                BleWinkApi.log(Log.INFO, "BleWinkScanner.mClosestScanCallback.onScanResult(): new Wink in pairing mode found");
                                                BleWinkScanner.this.mWinkDevices.add(winkDevice);
                                                BleWinkScanner.this.startClosestWinkConnectTimer();
                                            }
                                        } else {
                                            BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.mClosestScanCallback.onScanResult(): Wink not in pairing mode");
                                            if (BleWinkScanner.this.mWinkDevices.contains(winkDevice)) {
                                                // A device that leaves pairing mode drops out of the
                                                // candidates.
                                                BleWinkScanner.this.mWinkDevices.remove(winkDevice);
                                            }
                                            // With no candidates left, the pending comparison is
                                            // cancelled and the next pairing-mode device starts a
                                            // fresh 3000 ms window.
                                            if (BleWinkScanner.this.mWinkDevices.isEmpty()) {
                                                BleWinkScanner.this.stopClosestWinkConnectTimer();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are only logged and never become candidates.
                for (ScanResult result : results) {
                    BleWinkApi.log(Log.INFO, "BleWinkScanner.mClosestScanCallback.onBatchScanResult(): " + result.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                BleWinkApi.log(Log.ERROR,"BleWinkScanner.mClosestScanCallback.onScanFailed(): " + errorCode);
            }
        };

        this.mPairedScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.mPairedScanCallback.onScanResult(): " + result.toString() + " - " + callbackType);
                final BluetoothDevice bluetoothDevice = result.getDevice();
                final int rssi = result.getRssi();
                final byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;

                mCallbackExecutor.execute(new Runnable() {
                    public void run() {
                        if (bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE && bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
                            BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.mPairedScanCallback.onScanResult(): wrong device type - " + bluetoothDevice.getType());
                        } else {
                            WinkDevice winkDevice = new WinkDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), rssi, mAdRecordUtils.parseScanRecordAsList(scanRecord));
                            // The contains check makes the matched address reported only once per
                            // discovery.
                            if (winkDevice.getAddress().equals(BleWinkScanner.this.mPairedWinkAddress) && !BleWinkScanner.this.mWinkDevices.contains(winkDevice) && !BleWinkScanner.this.mDiscoveryStopped) {
                                synchronized (BleWinkScanner.this.mWinkDeviceSync) {
                                    if (!BleWinkScanner.this.mDiscoveryStopped) {
                                        BleWinkApi.log(Log.INFO, "BleWinkScanner.mPairedScanCallback(): Wink " + BleWinkScanner.this.mPairedWinkAddress + " found");
                                        BleWinkScanner.this.mWinkDevices.add(winkDevice);
                                        BleWinkScanner.this.notifyListeners(BleWinkScanner.this.mPairedWinkAddress);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    BleWinkApi.log(Log.INFO, "BleWinkScanner.mPairedScanCallback.onBatchScanResult(): " + result.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                BleWinkApi.log(Log.ERROR, "BleWinkScanner.mPairedScanCallback.onScanFailed(): " + errorCode);
            }

        };
    }

    /**
     * Used by discoverClosestWink. It arms the watchdog on the Bluetooth callback thread before
     * the handoff, so results the executor discards still keep it armed.
     */
    BluetoothAdapter.LeScanCallback mClosestLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
            BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.mClosestLeScanCallback(): " + bluetoothDevice.toString() + " - " + Integer.toHexString(rssi));
            BleWinkScanner.this.startClosestWinkScanTimer();
            mCallbackExecutor.execute(new Runnable(){
                public void run() {
                    if(bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE && bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
                        BleWinkApi.log(Log.VERBOSE,"BleWinkScanner.mClosestLeScanCallback.onScanResult(): wrong device type - " + bluetoothDevice.getType());
                        return; // not BLE device
                    }

                    WinkDevice winkDevice = new WinkDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), rssi, mAdRecordUtils.parseScanRecordAsList(scanRecord));
                    // Advertisers whose record yields no service record are ignored entirely, even
                    // when they were earlier candidates.
                    if(winkDevice.getServiceRecord() != null && !BleWinkScanner.this.mDiscoveryStopped){
                        synchronized(BleWinkScanner.this.mWinkDeviceSync){
                            if(!BleWinkScanner.this.mDiscoveryStopped) {
                                // Same pairing-mode bookkeeping as in the ScanCallback version:
                                // add once and arm the timer, or remove and cancel the timer when
                                // the list is empty.
                                if (winkDevice.isInPairingMode()) {
                                    if (!BleWinkScanner.this.mWinkDevices.contains(winkDevice)) {
                                        BleWinkApi.log(Log.INFO, "BleWinkScanner.mClosestLeScanCallback(): new Wink in pairing mode found");
                                        BleWinkScanner.this.mWinkDevices.add(winkDevice);
                                        BleWinkScanner.this.startClosestWinkConnectTimer();
                                    }
                                } else {
                                    BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.mClosestLeScanCallback(): Wink not in pairing mode");
                                    if (BleWinkScanner.this.mWinkDevices.contains(winkDevice)) {
                                        BleWinkScanner.this.mWinkDevices.remove(winkDevice);
                                    }
                                    if (BleWinkScanner.this.mWinkDevices.isEmpty()) {
                                        BleWinkScanner.this.stopClosestWinkConnectTimer();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Used by discoverPairedWink. There is no watchdog in this mode, so the scan runs until
     * stopDiscovery.
     */
    BluetoothAdapter.LeScanCallback mPairedLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
            BleWinkApi.log(Log.VERBOSE, "BleWinkScanner.mPairedLeScanCallback(): " + bluetoothDevice.toString() + " - " + Integer.toHexString(rssi));
            mCallbackExecutor.execute(new Runnable(){
                public void run() {
                    if(bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE && bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
                        BleWinkApi.log(Log.VERBOSE,"BleWinkScanner.mPairedLeScanCallback.onScanResult(): wrong device type - " + bluetoothDevice.getType());
                        return; // not BLE device
                    }

                    WinkDevice winkDevice = new WinkDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), rssi, mAdRecordUtils.parseScanRecordAsList(scanRecord));
                    // The address must match exactly, with case and format as passed to
                    // discoverPairedWink.
                    if(winkDevice.getAddress().equals(BleWinkScanner.this.mPairedWinkAddress) && !BleWinkScanner.this.mWinkDevices.contains(winkDevice) && !BleWinkScanner.this.mDiscoveryStopped) {
                        synchronized (BleWinkScanner.this.mWinkDeviceSync) {
                            if(!BleWinkScanner.this.mDiscoveryStopped) {
                                BleWinkApi.log(Log.INFO, "BleWinkScanner.mPairedLeScanCallback(): Wink " + BleWinkScanner.this.mPairedWinkAddress + " found");
                                BleWinkScanner.this.mWinkDevices.add(winkDevice);
                                // Reports the stored address, and the device added to the list
                                // stops later matches from reporting again.
                                BleWinkScanner.this.notifyListeners(BleWinkScanner.this.mPairedWinkAddress);
                            }
                        }
                    }
                }
            });
        }
    };

}
