package com.sytenia.wink.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.sytenia.stubs.FirmwareServer;
import com.sytenia.stubs.Page;
import com.sytenia.stubs.StandInWink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as it runs: MainActivity under Robolectric, Bluetooth on, the stand-in firmware server. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithApp {

    static final String NEAR = "C0:FF:EE:00:00:01";
    static final String FAR = "C0:FF:EE:00:00:02";
    private static final String EVENT = "Jjavascript:KWPInterface.KWP.from_plugin(";

    FirmwareServer firmware;
    Page page;
    /**
     * Holds every Wink made through inRange, so that close can take each one out of range.
     */
    private final List<StandInWink> mWinks = new ArrayList<>();

    @Before
    public void bluetoothOnAndFirmwareServed() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        firmware = new FirmwareServer(new File("stubs/firmware"));
    }

    @After
    public void close() {
        // page stays null when a test never calls start.
        if (page != null) {
            page.close();
        }
        for (StandInWink wink : mWinks) {
            wink.stop();
        }
        firmware.stop();
    }

    StandInWink inRange(String address, int rssi, boolean pairingMode, String firmware) {
        StandInWink wink = new StandInWink(address, rssi, pairingMode, firmware);
        mWinks.add(wink);
        return wink;
    }

    Page start() {
        page = new Page();
        return page;
    }

    SharedPreferences pluginPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WinkPlugin", Context.MODE_PRIVATE);
    }

    /** The events of that name (null: all) that reached the page so far. */
    List<JSONObject> events(String name) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String message : page.messages) {
            if (message.startsWith(EVENT)) {
                // Cuts off the prefix and the last two characters, leaving the JSON object between
                // them.
                JSONObject event = new JSONObject(message.substring(EVENT.length(), message.length() - 2));
                if (name == null || event.getString("Event").equals(name)) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /** Waits up to 10 s for the count-th event of that name. */
    JSONObject await(String name, int count) throws Exception {
        // Re-parses all messages on each pass and polls in 20 ms steps; waited counts those steps,
        // so the test fails after about 500 polls.
        for (int waited = 0; events(name).size() < count; waited += 20) {
            if (waited > 10000) {
                fail("no " + name + " in " + page.messages);
            }
            page.waitFor(20);
        }
        // count is 1-based, so count 2 returns the second matching event.
        return events(name).get(count - 1);
    }

    JSONObject await(String name) throws Exception {
        return await(name, 1);
    }

    /** The callback result of that call, without its callback id, as "S01 n87". */
    String result(String action, String args) throws Exception {
        for (String message : page.exec(action, args)) {
            // Skips "J" statements, so the first "S"/"F" callback result wins; for example, "S01
            // WinkPlugin3 n87" becomes "S01 n87".
            if (!message.startsWith("J")) {
                return message.replaceFirst(" WinkPlugin\\d+ ", " ");
            }
        }
        // Reached when the call queued only statements and no callback result.
        return null;
    }

    StandInWink connected(String address, String firmware) throws Exception {
        // Uses a fixed -50 dBm and keeps the Wink out of pairing mode.
        StandInWink wink = inRange(address, -50, false, firmware);
        start().exec("connect", "[\"" + address + "\"]");
        await("connected");
        return wink;
    }
}
