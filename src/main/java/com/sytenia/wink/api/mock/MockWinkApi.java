/*
 * Stands in for a Wink device: each call answers the registered listeners with fixed values and
 * never talks to hardware. Connect, disconnect and the setters reply from a one-shot Timer after
 * 250 ms, so those callbacks arrive on that timer's own thread. The get methods reply at once on
 * the caller's thread. All calls share one copy-on-write listener list, and each notification loop
 * walks a snapshot of it.
 */
package com.sytenia.wink.api.mock;

import com.sytenia.wink.api.WinkApi;
import com.sytenia.wink.api.WinkTemp;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MockWinkApi implements WinkApi {
    /**
     * Copy-on-write lets listeners be added or removed from another thread, or from inside a
     * callback, while a timer task is iterating; a change made during a loop is not seen by that
     * loop.
     */
    private List<Listener> mWinkApiListeners;

    public MockWinkApi() {
        mWinkApiListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void connectWink(String deviceAddress) {
        // A fresh Timer for each call, so overlapping calls run on separate threads and their
        // callbacks may interleave.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {

                // Each listener gets the whole sequence before the next one starts; the sleeps add
                // up to about one second per listener, so with two listeners the second sees
                // onConnected roughly a second after the first.
                for (Listener listener : mWinkApiListeners) {
                    listener.onConnected(deviceAddress);

                    try {
                        // An interrupt only prints the trace, and the sequence carries on.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    listener.onReceiveBatteryLevel(80);
                    listener.onReceiveFirmwareVersion("9.99.99");
                    listener.onReceiveLEDState(false);
                    listener.onReceiveLRAState(false);
                    listener.onReceiveSerialNumber("MockSerialNumber");
                    listener.onReceiveTemperaturePrecision(0);
                    listener.onReceiveTemperatureUnit(0);

                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    listener.onReceiveStoredPacketCount(3);

                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    WinkTemp temp = new WinkTemp();
                    // The three readings are stamped 10, 3 and 1.5 minutes before delivery
                    // (600000, 180000 and 90000 ms), and each carries packet index 1.
                    temp.Timestamp = System.currentTimeMillis() - 600000;
                    temp.PacketIndex = 1;
                    temp.Temperature = 34.25f;
                    listener.onReceiveTemperature(temp);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    WinkTemp temp2 = new WinkTemp();
                    temp2.Timestamp = System.currentTimeMillis() - 180000;
                    temp2.PacketIndex = 1;
                    temp2.Temperature = 35.25f;
                    listener.onReceiveTemperature(temp2);

                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    WinkTemp temp3 = new WinkTemp();
                    temp3.Timestamp = System.currentTimeMillis() - 90000;
                    temp3.PacketIndex = 1;
                    temp3.Temperature = 34.9f;
                    listener.onReceiveTemperature(temp3);
                }
                // Cancelling from inside the task ends the timer's non-daemon thread once this run
                // returns; without it, each call would leave a thread alive.
                t.cancel();
            }
        }, 250);
    }

    @Override
    public void disconnectWink() {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Listener listener : mWinkApiListeners) {
                    listener.onDisconnected();
                }
                t.cancel();
            }
        }, 250);
    }

    @Override
    public void setLEDState(final boolean ledOn) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Listener listener : mWinkApiListeners) {
                    listener.onReceiveLEDState(ledOn);
                }
                t.cancel();
            }
        }, 250);
    }

    @Override
    public void setTemperaturePrecision(final int temperaturePrecision) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Listener listener : mWinkApiListeners) {
                    listener.onReceiveTemperaturePrecision(temperaturePrecision);
                }
                t.cancel();
            }
        }, 250);
    }

    @Override
    public void setTemperatureUnit(final int temperatureUnit) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Listener listener : mWinkApiListeners) {
                    listener.onReceiveTemperatureUnit(temperatureUnit);
                }
                t.cancel();
            }
        }, 250);
    }

    @Override
    public void setLRAState(final boolean lraOn) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Listener listener : mWinkApiListeners) {
                    listener.onReceiveLRAState(lraOn);
                }
                t.cancel();
            }
        }, 250);
    }

    @Override
    public void getWinkConfiguration() {
        // Replies synchronously on the calling thread, so every callback fires before this method
        // returns.
        for (Listener listener : mWinkApiListeners) {
            listener.onReceiveLRAState(false);
            listener.onReceiveTemperatureUnit(0);
            listener.onReceiveLEDState(false);
            listener.onReceiveTemperaturePrecision(0);
        }

    }

    @Override
    public void getBatteryLevel() {
        // Sends the same device-info values that connectWink sends, without the temperature
        // settings.
        for (Listener listener : mWinkApiListeners) {
            listener.onReceiveBatteryLevel(80);
            listener.onReceiveFirmwareVersion("9.99.99");
            listener.onReceiveLEDState(false);
            listener.onReceiveLRAState(false);
            listener.onReceiveSerialNumber("MockSerialNumber");
        }
    }

    @Override
    public void getSerialNumber() {
        for (Listener listener : mWinkApiListeners) {
            listener.onReceiveSerialNumber("MockSerialNumber");
        }
    }

    @Override
    public void getFirmwareVersion() {
        for (Listener listener : mWinkApiListeners) {
            listener.onReceiveFirmwareVersion("9.99.99");
        }
    }

    /**
     * Takes the value and notifies no listener; startOta below behaves the same way.
     */
    @Override
    public void setTime(long timestamp) {

    }

    @Override
    public void startOta(byte[] parsedFirmwareFile) {

    }

    @Override
    public void addWinkApiListener(Listener listener) {
        // The list allows duplicates, so a listener added twice receives each callback twice, and
        // one remove call drops only one copy.
        mWinkApiListeners.add(listener);
    }

    @Override
    public void removeWinkApiListener(Listener listener) {
        mWinkApiListeners.remove(listener);
    }

    /**
     * Test hook: after msDelay ms, each listener in turn gets a stored packet count of 1 and then
     * one reading with the given temperature, 250 ms apart, stamped 3 seconds before delivery. As
     * in connectWink, a second listener waits about 500 ms longer than the first.
     */
    public void simulateTemperatureTaken(long msDelay, final float temperature) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {

                for (Listener listener : mWinkApiListeners) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    listener.onReceiveStoredPacketCount(1);

                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    WinkTemp temp = new WinkTemp();
                    temp.Timestamp = System.currentTimeMillis() - 3000;
                    temp.PacketIndex = 1;
                    temp.Temperature = temperature;
                    listener.onReceiveTemperature(temp);


                }
                t.cancel();
            }
        }, msDelay);
    }
}
