/*
 * Fakes device discovery: a discover call schedules one notification, 500 ms later on the timer's
 * thread, that passes either the fixed "WinkAddress" or the given address to every listener. The
 * mScanTimer field doubles as a busy flag, and only stopDiscovery clears it.
 */
package com.sytenia.wink.api.mock;

import com.sytenia.wink.api.WinkScanner;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MockWinkScanner implements WinkScanner {
    private List<Listener> mScanListeners;
    private Timer mScanTimer;

    public MockWinkScanner() {
        mScanListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void discoverClosestWink() {
        // The timer is not cleared after it fires, so once a discovery has been scheduled, further
        // discover calls do nothing until stopDiscovery runs.
        if (mScanTimer == null) {
            mScanTimer = new Timer();
            mScanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notifyListeners("WinkAddress");
                }
            }, 500);
        }
    }

    @Override
    public void discoverPairedWink(final String deviceAddress) {
        if (mScanTimer == null) {
            mScanTimer = new Timer();
            mScanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notifyListeners(deviceAddress);
                }
            }, 500);
        }
    }

    @Override
    public void stopDiscovery() {
        if (mScanTimer != null) {
            // Cancelling also drops a notification that has not yet been delivered.
            mScanTimer.cancel();
            mScanTimer = null;
        }
    }

    @Override
    public void addWinkScannerListener(Listener listener) {
        mScanListeners.add(listener);
    }

    @Override
    public void removeWinkScannerListener(Listener listener) {
        mScanListeners.remove(listener);
    }

    private void notifyListeners(String address) {
        for (Listener listener : mScanListeners) {
            listener.onWinkDiscovered(address);
        }
    }
}
