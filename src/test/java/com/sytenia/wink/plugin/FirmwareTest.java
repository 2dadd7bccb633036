package com.sytenia.wink.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytenia.stubs.FirmwareServer;
import com.sytenia.stubs.StandInWink;
import com.sytenia.wink.api.WinkGattProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareTest extends WithApp {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aNewerFirmwareIsAvailableForAnOlderWinkOnly() throws Exception {
        connected(NEAR, "1.2.0");
        page.exec("isFirmwareAvailable", "[]");
        assertTrue(await("firmwareAvailable").getBoolean("Value"));

        inRange(FAR, -50, false, "1.3.0");
        page.exec("connect", "[\"" + FAR + "\"]");
        // A second Wink that already runs 1.3.0 is not offered the same image.
        assertEquals(FAR, await("connected", 2).getString("Value"));
        page.exec("isFirmwareAvailable", "[]");
        assertFalse(await("firmwareAvailable", 2).getBoolean("Value"));
    }

    @Test
    public void otaUpgradeSendsTheNewestImageThatTheAppMayTakeAndTheWinkRestarts() throws Exception {
        StandInWink wink = connected(NEAR, "1.2.0");
        page.exec("isFirmwareAvailable", "[]");
        await("firmwareAvailable");
        page.exec("otaUpgrade", "[]");
        await("otaFinished");
        List<org.json.JSONObject> progress = events("otaProgress");
        assertEquals(15, progress.size());
        assertEquals(100, progress.get(14).getInt("Percent"));

        byte[] image = Files.readAllBytes(new File("stubs/firmware/firmware/wink_1_3_0.ota.bin").toPath());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The data blocks, each at most 20 bytes, must join to exactly the served image file.
        for (byte[] block : wink.writes(WinkGattProfile.UUID_UPGRADE_DATA)) {
            assertTrue(block.length <= 20);
            received.write(block);
        }
        assertArrayEquals(image, received.toByteArray());
        List<byte[]> commands = wink.writes(WinkGattProfile.UUID_UPGRADE_CONTROL_POINT);
        // Control commands come in this order: 0x01, then 0x02 with 300 as two little-endian
        // bytes, then 0x03 with the image's CRC32 as four little-endian bytes.
        assertArrayEquals(new byte[]{0x01}, commands.get(0));
        assertArrayEquals(new byte[]{0x02, (byte) 300, 300 >> 8}, commands.get(1));
        CRC32 crc = new CRC32();
        crc.update(image);
        assertArrayEquals(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x03).putInt((int) crc.getValue()).array(),
                commands.get(2));
    }

    /**
     * Serves the given version list from the temporary folder, sets the firmware version the
     * plugin has stored for the Wink, and waits for the next firmwareAvailable answer.
     */
    private boolean available(String versions, String winkFirmware) throws Exception {
        Files.write(new File(folder.getRoot(), "winkfw.get").toPath(), versions.getBytes());
        pluginPreferences().edit().putString("firmwareVersion", winkFirmware).commit();
        int asked = events("firmwareAvailable").size() + 1;
        page.exec("isFirmwareAvailable", "[]");
        return await("firmwareAvailable", asked).getBoolean("Value");
    }

    @Test
    public void theFirmwareMustBeNewerAndTakenByTheAppsVersion() throws Exception {
        // The default server is replaced, before the app starts, by one that reads the temporary
        // folder.
        firmware.stop();
        firmware = new FirmwareServer(folder.getRoot());
        start();
        String newer = "{\"versions\":[{\"version\":10300,\"versionString\":\"1.3.0\"%s}]}";
        assertTrue(available(String.format(newer, ""), "1.2.0"));
        // An equal version, or an empty stored version, gets no offer.
        assertFalse(available(String.format(newer, ""), "1.3.0"));
        assertFalse(available(String.format(newer, ""), ""));
        // The app-version bounds are inclusive. These asserts hold only if the app's version is
        // 7.4.3, since a minimum of 7.4.4 or a maximum of 7.4.2 each rule the entry out.
        assertTrue(available(String.format(newer, ",\"minAndroidVersion\":[7,4,3],\"maxAndroidVersion\":[7,4,3]"), "1.2.0"));
        assertFalse(available(String.format(newer, ",\"minAndroidVersion\":[7,4,4]"), "1.2.0"));
        assertFalse(available(String.format(newer, ",\"maxAndroidVersion\":[7,4,2]"), "1.2.0"));
        // An entry ruled out by the app version is skipped for a later one, and 10210 (1.2.10)
        // counts as newer than 1.2.9.
        assertTrue(available("{\"versions\":[{\"version\":10300,\"versionString\":\"1.3.0\",\"maxAndroidVersion\":[7,4,2]},"
                + "{\"version\":10210,\"versionString\":\"1.2.10\"}]}", "1.2.9"));

        // Without the version file the answer is false.
        new File(folder.getRoot(), "winkfw.get").delete();
        int asked = events("firmwareAvailable").size() + 1;
        page.exec("isFirmwareAvailable", "[]");
        assertFalse(await("firmwareAvailable", asked).getBoolean("Value"));
    }
}
