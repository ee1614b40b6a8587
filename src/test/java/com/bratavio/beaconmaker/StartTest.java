/*
 * Checks the state of MainActivity right after launch. With Bluetooth on, it checks the title, the
 * searching text, an options menu offering scan but not connect, and a single registered scan
 * callback. With Bluetooth off, it checks the toast text.
 */
package com.bratavio.beaconmaker;

import android.bluetooth.BluetoothAdapter;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheListAndScans() throws Exception {
        MainActivity activity = Scenario.start(true);

        assertEquals("Beacons", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_searching).getVisibility());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_scan).isVisible());
        assertFalse(menu.findItem(R.id.action_connect).isVisible());
        // One callback means scanning started exactly once at launch.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void startWithBluetoothOffSaysSo() throws Exception {
        // start(false) disables the shadow adapter before the activity is built.
        Scenario.start(false);

        assertEquals("Bluetooth is not enabled...", ShadowToast.getTextOfLatestToast());
    }
}
