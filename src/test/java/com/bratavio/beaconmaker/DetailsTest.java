/*
 * Robolectric tests of the details screen before any connection, fed with advertisements through
 * Scenario.see. openBeacon, also used by ConnectTest and FirmwareTest, starts the app, reports one
 * MAC sending all five frame kinds and taps its row. The tests check the values taken from the
 * advertisements, a live RSSI update and the menu items shown. They also check that Back keeps the
 * list's beacon, and that a new name is stored and retitles the activity while an empty one is
 * refused.
 */
package com.bratavio.beaconmaker;

import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavio.beaconmaker.util.BeaconManagerSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static com.bratavio.beaconmaker.Scenario.detail;
import static com.bratavio.beaconmaker.Scenario.eddystone;
import static com.bratavio.beaconmaker.Scenario.iBeacon;
import static com.bratavio.beaconmaker.Scenario.record;
import static com.bratavio.beaconmaker.Scenario.sBeacon;
import static com.bratavio.beaconmaker.Scenario.see;
import static com.bratavio.beaconmaker.Scenario.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    static final String MAC = "00:11:22:33:44:01";
    static final UUID UUID_1 = UUID.fromString("11111111-2222-3333-4444-555555555555");
    /**
     * Sixteen bytes: the first ten are the Eddystone namespace and the last six the instance,
     * shown later as 0A0B0C0D0E0F10111213 and 010203040506.
     */
    static final byte[] UID = {0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 1, 2, 3, 4, 5, 6};

    /** The app started, a beacon sending every frame type seen, and its row tapped. */
    static MainActivity openBeacon() throws Exception {
        return openBeacon(1);
    }

    /**
     * deviceType goes into the sBeacon frame; FirmwareTest passes 1 for a type with a bundled
     * firmware image and 7 for one without.
     */
    static MainActivity openBeacon(int deviceType) throws Exception {
        MainActivity activity = Scenario.start(true);
        // The first record holds the sBeacon, iBeacon and Eddystone UID frames, and the next two
        // add URL and TLM frames from the same MAC. The screen must therefore merge every frame
        // seen for one address.
        see(MAC, -60, record(sBeacon(deviceType, 30, 21, "SID-1"), iBeacon(UUID_1, 7, 9), eddystone(0x00, UID)));
        see(MAC, -60, record(eddystone(0x10, new byte[]{3, 's', 'h', 'o', 'p', 7})));
        see(MAC, -60, record(eddystone(0x20, new byte[]{0x0B, (byte) 0xB8, 0x15, (byte) 0x80})));
        Scenario.row(activity, "Beacon #1").performClick();
        // Lets the fragment transaction commit before the caller looks at the details views.
        Scenario.idle();
        return activity;
    }

    @Test
    public void tappedBeaconShowsItsDetailsAndBackKeepsTheList() throws Exception {
        MainActivity activity = openBeacon();

        assertEquals("Beacon #1", activity.getTitle().toString());
        assertEquals("Beacon #1", detail(activity, "NAME").getText().toString());
        assertEquals("sBeacon, iBeacon, Eddystone UID, Eddystone URL, Eddystone TLM",
                detail(activity, "TYPE").getText().toString());
        assertEquals("-60 dBm", detail(activity, "RSSI").getText().toString());
        assertEquals("Disconnected", detail(activity, "STATUS").getText().toString());
        // A newer advertisement updates the RSSI on the open details screen.
        see(MAC, -70, record(sBeacon(1, 30, 21, "SID-1")));
        assertEquals("-70 dBm", detail(activity, "RSSI").getText().toString());

        assertEquals("SID-1", text(activity, R.id.txtBeaconSid));
        assertEquals("3.0 V", text(activity, R.id.txtBeaconBattery));
        assertEquals(UUID_1.toString(), text(activity, R.id.txtBeaconUUID));
        assertEquals("7", text(activity, R.id.txtBeaconMajor));
        assertEquals("9", text(activity, R.id.txtBeaconMinor));
        assertEquals("https://shop.com", text(activity, R.id.txtBeaconEddystoneURI));
        assertEquals("0A0B0C0D0E0F10111213", text(activity, R.id.txtBeaconEddystoneNameSpace));
        assertEquals("010203040506", text(activity, R.id.txtBeaconEddystoneUUID));
        // Before connecting, the TLM values appear as plain advertised numbers, unlike the
        // formatted ones ConnectTest sees after connecting.
        assertEquals("3000", text(activity, R.id.txtBeaconEddystoneBatteryVoltage));
        assertEquals("21.5", text(activity, R.id.txtBeaconEddystoneTemperature));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // On the details screen, the connect item is shown and scan is hidden.
        assertTrue(menu.findItem(R.id.action_connect).isVisible());
        assertFalse(menu.findItem(R.id.action_scan).isVisible());

        // Back, as Android's Activity.onBackPressed does it (Robolectric's only finishes).
        activity.getFragmentManager().popBackStackImmediate();
        Scenario.idle();
        assertEquals("Beacons", activity.getTitle().toString());
        // The list still holds its one beacon because MainActivity reuses the same list fragment.
        assertEquals(1, ((ListView) activity.findViewById(R.id.beaconList)).getAdapter().getCount());
    }

    @Test
    public void renamingStoresTheNameAndRetitles() throws Exception {
        MainActivity activity = openBeacon();
        TextView name = detail(activity, "NAME");

        Scenario.done(name, "Kitchen");
        assertEquals("Kitchen", activity.getTitle().toString());
        assertEquals("Beacon name changed", Scenario.snackbar(activity));
        // The name is read back by MAC after a restart, so it was stored and not only shown.
        Scenario.start(true);
        assertEquals("Kitchen", BeaconManagerSingleton.getSingleton(activity).getBeaconName(MAC));

        // An empty name is refused and the title keeps the last valid name.
        Scenario.done(name, "");
        assertEquals("Name cannot be empty", Scenario.snackbar(activity));
        assertEquals("Kitchen", activity.getTitle().toString());

        // Keyboard actions other than Done come without a key event and are left to the editor.
        name.setText("Hall");
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The password field is sent Next as well, and no change follows from it here.
        detail(activity, "PASSWORD").onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Kitchen", activity.getTitle().toString());
    }
}
