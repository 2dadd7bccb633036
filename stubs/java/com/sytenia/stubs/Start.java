package com.sytenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine (the README's start command): MainActivity under Robolectric with
 * Bluetooth on, two stand-in Winks in pairing mode in range (C0:FF:EE:00:00:01 at -45 dBm on
 * firmware 1.2.0 with two stored readings, C0:FF:EE:00:00:02 at -80 dBm on 1.3.0), the stand-in
 * firmware server serving stubs/firmware, and the page's part played from the script that the
 * property page names (stubs/sample.page by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FirmwareServer firmware = new FirmwareServer(new File("stubs/firmware"));
        StandInWink near = new StandInWink("C0:FF:EE:00:00:01", -45, true, "1.2.0");
        StandInWink far = new StandInWink("C0:FF:EE:00:00:02", -80, true, "1.3.0");
        long now = System.currentTimeMillis() / 1000;
        near.store(3650, now - 600);
        near.store(3712, now - 300);
        Page page = new Page();
        try (BufferedReader script = Files.newBufferedReader(Paths.get(System.getProperty("page", "stubs/sample.page")))) {
            page.run(script, System.out);
        } finally {
            page.close();
            near.stop();
            far.stop();
            firmware.stop();
        }
    }
}
