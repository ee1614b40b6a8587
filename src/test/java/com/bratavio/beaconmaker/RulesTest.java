/*
 * Tests the rules behind the app's screens, mostly apart from the list itself. Configuration
 * stores settings per frame type, BeaconManagerSingleton caps the list at 25 beacons, queues the
 * rest and keeps names, and two configuration dialogs fill their widgets from stored or malformed
 * values. Tests that need a Context start the app first, which gives each of them a fresh
 * singleton.
 */
package com.bratavio.beaconmaker;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratavio.beaconmaker.domain.Configuration;
import com.bratavio.beaconmaker.fragments.AdvancedSettingBeaconConfigurationFragment;
import com.bratavio.beaconmaker.fragments.EddystoneBeaconConfigurationFragment;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Each call gives a new SBeacon with its own empty group, so an equal i means an equal address
     * but a distinct object; i becomes the last address byte, in hex.
     */
    static Beacon beacon(int i) {
        return new SBeacon(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("00:11:22:33:46:%02X", i)), new EnumMap<BeaconType, Beacon>(BeaconType.class));
    }

    @Test
    public void configurationKeepsOneEntryPerTypeAndStores127AsZero() {
        Configuration configuration = new Configuration();
        // First entry for frame type 1: tx energy saving -4, standard 0.
        configuration.setFrameTypeIntervalTxPower((byte) 1, (byte) -4, (byte) 0, 1f, 1f);
        // The same frame type again, with 127 as the energy-saving tx power; it replaces the first
        // entry.
        configuration.setFrameTypeIntervalTxPower((byte) 1, (byte) 127, (byte) -8, 2f, 1f);

        // The replaced entry reads back 0: neither the earlier -4 nor 127, which is stored as
        // zero.
        assertEquals(0, configuration.getFrameTypeIntervalTxPower((byte) 1).getTxEnergySaving());
        assertEquals(-8, configuration.getFrameTypeIntervalTxPower((byte) 1).getTxStandard());
        // A type never set has no entry, and setting interval and tx power creates no
        // connection-rate entry either.
        assertNull(configuration.getFrameTypeIntervalTxPower((byte) 2));
        assertNull(configuration.getFrameTypeConnectionRate((byte) 1));
    }

    @Test
    public void singletonQueuesBeaconsPastTheLimitAndKeepsNames() throws Exception {
        MainActivity activity = Scenario.start(true);
        BeaconManagerSingleton singleton = BeaconManagerSingleton.getSingleton(activity);
        // A fresh singleton holds no sBeacon type before anything is added.
        assertFalse(singleton.hasBeaconType(BeaconType.S_BEACON));

        // The second argument acts as the list's current size; at 0 the beacon is taken.
        assertTrue(singleton.addBeacon(beacon(1), 0));
        // A different object with the same address is refused, so duplicates are judged by device
        // address.
        assertFalse(singleton.addBeacon(beacon(1), 1));
        // At size 25 the beacon is refused and queued, as amountOfBeaconsToAdd then shows.
        assertFalse(singleton.addBeacon(beacon(2), 25));
        assertEquals(1, singleton.amountOfBeaconsToAdd());
        ArrayAdapter<Beacon> adapter = new ArrayAdapter<>(activity, 0);
        // Moves the queued beacons into the adapter and empties the queue.
        singleton.addNotAddedBeacons(adapter);
        assertEquals(1, adapter.getCount());
        assertEquals(0, singleton.amountOfBeaconsToAdd());
        // Once the queue has been drained, a beacon offered at size 25 is expected to be accepted.
        assertTrue(singleton.addBeacon(beacon(3), 25));

        // An address with no name reads as the empty string, not null.
        assertEquals("", singleton.getBeaconName("00:11:22:33:46:09"));
        singleton.setBeaconName("00:11:22:33:46:09", "Door");
        // setBeaconName keeps the first name: "Window" does not replace "Door".
        singleton.setBeaconName("00:11:22:33:46:09", "Window");
        assertEquals("Door", singleton.getBeaconName("00:11:22:33:46:09"));
        // updateBeaconName stores nothing for an address that has no name yet.
        singleton.updateBeaconName("00:11:22:33:46:0A", "Roof");
        assertEquals("", singleton.getBeaconName("00:11:22:33:46:0A"));
    }

    @Test
    public void advancedSettingsRoundStoredValuesToTheTables() throws Exception {
        MainActivity activity = Scenario.start(true);
        // Stored for frame type 2: tx powers -30 and 7, and adv intervals 1/0.3 (about 3.33) and
        // positive infinity. The dialog must map each of these, even infinity, to a spinner
        // position.
        BeaconManagerSingleton.getSingleton(activity).getBeaconConfiguration()
                .setFrameTypeIntervalTxPower((byte) 2, (byte) -30, (byte) 7, 1f / 0.3f, Float.POSITIVE_INFINITY);
        AdvancedSettingBeaconConfigurationFragment fragment = new AdvancedSettingBeaconConfigurationFragment();
        // Selects the frame type whose stored settings the dialog loads.
        fragment.setData((byte) 2);
        fragment.show(activity.getFragmentManager(), "advanced");
        // Lets the dialog be created and shown, so getDialog returns it.
        Scenario.idle();
        Dialog dialog = fragment.getDialog();

        assertEquals(2, ((Spinner) dialog.findViewById(R.id.spinnerEddystoneNightTxPower)).getSelectedItemPosition());
        assertEquals(9, ((Spinner) dialog.findViewById(R.id.spinnerEddystoneTxPower)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.spinnerEddystoneNigthAdvRates)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinnerEddystoneAdvRates)).getSelectedItemPosition());
    }

    @Test
    public void eddystoneDialogOpensBlankOnAMalformedUid() throws Exception {
        MainActivity activity = Scenario.start(true);
        EddystoneBeaconConfigurationFragment fragment = new EddystoneBeaconConfigurationFragment();
        // A four-character UID, far short of a 10-byte namespace plus 6-byte instance; the URL is
        // well formed.
        fragment.setData("https://x.org", "0A0B");
        fragment.show(activity.getFragmentManager(), "eddystone");
        Scenario.idle();

        // The malformed UID leaves the namespace field empty, while the URL field is still filled.
        assertEquals("", ((EditText) fragment.getDialog().findViewById(R.id.txtBeaconEddystoneNameSpace)).getText().toString());
        assertEquals("https://x.org", ((EditText) fragment.getDialog().findViewById(R.id.txtBeaconEddystoneURL)).getText().toString());
    }
}
