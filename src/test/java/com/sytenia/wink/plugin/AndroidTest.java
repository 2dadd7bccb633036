/*
 * Tests the plugin's Bluetooth and permission requests through the running app. Each test executes
 * a page action, answers Android's dialogs and activity results through Robolectric shadows, and
 * checks the events the page receives.
 */
package com.sytenia.wink.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.sytenia.pgap.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class AndroidTest extends WithApp {

    /**
     * Clicks a button on the newest dialog, then gives the page 20 ms to take the resulting event.
     */
    private void answer(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        page.waitFor(20);
    }

    @Test
    public void checkBluetoothEnabledAsksAndroidToEnableItUnlessItIsOnOrTheUserCancels() throws Exception {
        start();
        // With Bluetooth already on, no dialog appears and the first event is true.
        page.exec("checkBluetoothEnabled", "[]");
        assertTrue(events("bluetoothEnabled").get(0).getBoolean("Value"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page.exec("checkBluetoothEnabled", "[]");
        // Accepting the dialog must start the system enable request. The adapter is turned on
        // before the result comes back, so the second bluetoothEnabled event is true.
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(page.app.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(page.app.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(await("bluetoothEnabled", 2).getBoolean("Value"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page.exec("checkBluetoothEnabled", "[]");
        // Declining the dialog reports false on enableBluetooth instead.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(await("enableBluetooth").getBoolean("Value"));
    }

    /** Bluetooth that Android is still turning on when its answer comes back. */
    @Implements(BluetoothAdapter.class)
    public static class TurningOn extends ShadowBluetoothAdapter {
        /**
         * Leaves the adapter in STATE_TURNING_ON rather than on, so the test decides the final
         * state.
         */
        @Implementation
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }
    }

    @Test
    @Config(shadows = TurningOn.class)
    public void bluetoothThatFallsBackOffWhileTurningOnIsAskedForAgain() throws Exception {
        start().exec("checkBluetoothEnabled", "[]");
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(page.app.get()).getNextStartedActivityForResult();
        shadowOf(page.app.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Clearing the old dialog lets the loop below see the new one, which appears once the
        // adapter falls back to off; the loop waits up to 10 s in 20 ms steps.
        ShadowAlertDialog.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        for (int waited = 0; waited < 10000 && ShadowAlertDialog.getLatestAlertDialog() == null; waited += 20) {
            page.waitFor(20);
        }
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(await("enableBluetooth").getBoolean("Value"));
    }

    @Test
    public void requestPermissionsAnswersAtOnceWhenLocationIsGrantedElseAsksAndroid() throws Exception {
        // With fine location granted, the answer comes without any request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start().exec("requestPermissions", "[]");
        assertTrue(events("permissionsGranted").get(0).getBoolean("Value"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = page.app.get();
        // Once fine location is denied, all six permissions are requested in this order. new
        // int[6] holds only PERMISSION_GRANTED, which is 0, so the second event is true.
        page.exec("requestPermissions", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[6]);
        assertTrue(await("permissionsGranted", 2).getBoolean("Value"));
    }

    @Test
    public void aDeniedPermissionGivesFalse() throws Exception {
        start().exec("requestPermissions", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(page.app.get()).getLastRequestedPermission();
        // Denying only index 4, which is ACCESS_FINE_LOCATION in the requested order, is enough
        // for a false answer.
        int[] answers = new int[6];
        answers[4] = PackageManager.PERMISSION_DENIED;
        page.app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        page.read();
        assertFalse(events("permissionsGranted").get(0).getBoolean("Value"));
    }
}
