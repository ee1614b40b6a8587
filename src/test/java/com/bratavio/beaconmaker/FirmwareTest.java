/*
 * Robolectric tests of the firmware update started from the sBeacon panel's button on a connected
 * beacon. With device type 1, the bundled image is sent and the beacon ends disconnected. With
 * device type 7, the test plays the beacon by calling the details fragment's failure and
 * disconnect callbacks, checking that each failure reconnects and retries until a third attempt,
 * after which the app gives up. Leaving the screen also resets the attempt count.
 */
package com.bratavio.beaconmaker;

import android.app.ProgressDialog;

import com.bratavio.beaconmaker.fragments.BeaconDetailsFragment;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.bratavio.beaconmaker.Scenario.detail;
import static com.bratavio.beaconmaker.Scenario.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    @Test
    public void updateSendsTheBundledImage() throws Exception {
        MainActivity activity = DetailsTest.openBeacon(1);
        Scenario.connect(activity, Scenario.PASSWORD);

        Scenario.click(activity, R.id.btnUpdateFirmware);

        // By the time the click returns the update has finished, so its progress dialog is already
        // closed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Updating firmware ...", shadowOf(progress).getMessage().toString());
        assertEquals(100, progress.getMax());
        assertFalse(progress.isShowing());
        assertEquals("Firmware updated successfully", snackbar(activity));
        // A finished update resets the attempt count and ends disconnected.
        assertEquals(0, BeaconManagerSingleton.getSingleton(activity).getUpdateCount());
        assertEquals("Disconnected", detail(activity, "STATUS").getText().toString());
    }

    /** A device type with no bundled image: nothing is sent, and the test answers as the beacon. */
    @Test
    public void failedUpdateReconnectsAndRetriesThreeTimes() throws Exception {
        MainActivity activity = DetailsTest.openBeacon(7);
        Scenario.connect(activity, Scenario.PASSWORD);
        BeaconManagerSingleton singleton = BeaconManagerSingleton.getSingleton(activity);
        BeaconDetailsFragment details = (BeaconDetailsFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);

        Scenario.click(activity, R.id.btnUpdateFirmware);
        // Traced: attempt 1 fails with code 5, the snackbar says retrying 1/3, and the disconnect
        // triggers a reconnect. Attempt 2 gives 2/3, and then the count is 3.
        for (int attempt = 1; attempt <= 2; attempt++) {
            assertEquals(attempt, singleton.getUpdateCount());
            details.onFailedToUpdateFirmware(5);
            Scenario.idle();
            assertEquals("Error updating firmware: 5, retrying " + attempt + "/3...", snackbar(activity));
            details.onDisconnect();
            Scenario.idle();
            assertEquals("Connected", detail(activity, "STATUS").getText().toString());
        }
        assertEquals(3, singleton.getUpdateCount());
        // The third failure is reported without a retry, the next disconnect is final and the
        // count is back to 0.
        details.onFailedToUpdateFirmware(5);
        Scenario.idle();
        assertEquals("Error updating firmware: 5", snackbar(activity));
        details.onDisconnect();
        Scenario.idle();
        assertEquals("Disconnected", detail(activity, "STATUS").getText().toString());
        assertEquals(0, singleton.getUpdateCount());
    }

    @Test
    public void leavingTheScreenEndsTheRetries() throws Exception {
        MainActivity activity = DetailsTest.openBeacon(7);
        Scenario.connect(activity, Scenario.PASSWORD);
        Scenario.click(activity, R.id.btnUpdateFirmware);

        // Leaving the details screen mid-update clears the count, so no retry follows.
        activity.getFragmentManager().popBackStackImmediate();
        Scenario.idle();
        assertEquals("Beacons", activity.getTitle().toString());
        assertEquals(0, BeaconManagerSingleton.getSingleton(activity).getUpdateCount());
    }
}
