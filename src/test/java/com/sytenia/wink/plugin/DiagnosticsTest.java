/*
 * Checks that reading the plugin's log gives only lines at the set minimum level or above, each in
 * a fixed line format.
 */
package com.sytenia.wink.plugin;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.sytenia.wink.api.ble.BleWinkApi;

import org.junit.After;
import org.junit.Test;

public class DiagnosticsTest extends WithApp {

    @After
    public void everyLevelAgain() {
        BleWinkApi.setMinLogLevel(Log.VERBOSE);
    }

    @Test
    public void getLogMessagesGivesTheBufferedLinesAtOrAboveTheMinimumLevel() throws Exception {
        inRange(NEAR, -50, false, "1.2.0");
        start().exec("setMinLogLevel", "[" + Log.WARN + "]");
        // This first read discards lines logged before the level was raised.
        result("getLogMessages", "[]");
        page.exec("connect", "[\"" + NEAR + "\"]");
        await("connected");
        page.exec("disconnect", "[]");
        await("disconnected");
        String log = result("getLogMessages", "[]");
        assertTrue(log, log.matches("S01 s(\\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d [-+]\\d{4} [WE] [^\\n]*\\n)+"));
        assertTrue(log, log.contains(" E BleWinkApi.mBtGattCallback.onConnectionStateChange(): disconnected"));
    }
}
