/*
 * Robolectric tests of the details screen once a connection is tried, each built on
 * DetailsTest.openBeacon and the Scenario helpers that press buttons, enter passwords and read
 * snackbars. They cover a wrong and a right password, disconnecting by the menu or by leaving the
 * screen, and a password change. They also cover the validation and writes of the iBeacon and
 * Eddystone dialogs, and the advanced settings dialogs under a comma-decimal locale. connected()
 * is the shared start point: the beacon opened and connected with Scenario.PASSWORD.
 */
package com.bratavio.beaconmaker;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratavio.beaconmaker.domain.Configuration;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static com.bratavio.beaconmaker.Scenario.click;
import static com.bratavio.beaconmaker.Scenario.connect;
import static com.bratavio.beaconmaker.Scenario.detail;
import static com.bratavio.beaconmaker.Scenario.dialog;
import static com.bratavio.beaconmaker.Scenario.press;
import static com.bratavio.beaconmaker.Scenario.snackbar;
import static com.bratavio.beaconmaker.Scenario.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    static String title(MainActivity activity) {
        // The connect item's title shows which action it will take next, "Connect" or
        // "Disconnect".
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_connect).getTitle().toString();
    }

    static MainActivity connected() throws Exception {
        MainActivity activity = DetailsTest.openBeacon();
        connect(activity, Scenario.PASSWORD);
        return activity;
    }

    @Test
    public void connectReadsTheBeaconAndDisconnects() throws Exception {
        MainActivity activity = DetailsTest.openBeacon();
        BeaconManagerSingleton singleton = BeaconManagerSingleton.getSingleton(activity);

        // A wrong password leaves the beacon disconnected and the manager reporting so.
        connect(activity, "wrong");
        assertEquals("Authentication failed, make sure you have used the correct password.", snackbar(activity));
        assertEquals("Disconnected", detail(activity, "STATUS").getText().toString());
        assertFalse(singleton.isConnected());

        connect(activity, Scenario.PASSWORD);
        assertEquals("Connected", detail(activity, "STATUS").getText().toString());
        assertEquals("Disconnect", title(activity));
        assertEquals("successfully connected!", snackbar(activity));
        // After connecting, values read from the beacon replace the advertised ones. DetailsTest
        // sees battery "3000" and temperature "21.5" from the advertisement, while here they read
        // "3.0 V" and "21.0 °C".
        assertEquals(DetailsTest.UUID_1.toString(), text(activity, R.id.txtBeaconUUID));
        assertEquals("https://shop.com", text(activity, R.id.txtBeaconEddystoneURI));
        assertEquals("010203040506", text(activity, R.id.txtBeaconEddystoneUUID));
        assertEquals("3.0 V", text(activity, R.id.txtBeaconEddystoneBatteryVoltage));
        assertEquals("21.0 \u00B0C", text(activity, R.id.txtBeaconEddystoneTemperature));
        assertEquals("363", text(activity, R.id.txtBeaconFirmware));
        Configuration configuration = singleton.getBeaconConfiguration();
        // Each of these five frame types has interval and tx power settings in the configuration
        // read on connect.
        for (byte type : new byte[]{1, 2, 10, 12, 13})
            assertNotNull(configuration.getFrameTypeIntervalTxPower(type));
        // Type 10's connectable rate is 5, the same value the Eddystone advanced dialog shows
        // below.
        assertEquals(5, configuration.getFrameTypeConnectionRate((byte) 10).getConnectable());

        // While connected, the same menu item disconnects and its title returns to Connect.
        Scenario.menu(activity, R.id.action_connect);
        assertEquals("Disconnected", detail(activity, "STATUS").getText().toString());
        assertEquals("Connect", title(activity));

        connect(activity, Scenario.PASSWORD);
        assertTrue(singleton.isConnected());
        // Leaving the details screen disconnects as well.
        activity.getFragmentManager().popBackStackImmediate();
        Scenario.idle();
        assertFalse(singleton.isConnected());
    }

    @Test
    public void passwordChangeIsNeededForTheNextConnect() throws Exception {
        MainActivity activity = connected();

        // The new password takes effect for the next connection.
        Scenario.done(detail(activity, "PASSWORD"), "s3cret");
        assertEquals("Password changed", snackbar(activity));

        Scenario.menu(activity, R.id.action_connect);
        // The old password now fails, and only the new one connects.
        connect(activity, Scenario.PASSWORD);
        assertEquals("Disconnected", detail(activity, "STATUS").getText().toString());
        connect(activity, "s3cret");
        assertEquals("Connected", detail(activity, "STATUS").getText().toString());
    }

    @Test
    public void iBeaconDialogWritesUuidMajorAndMinor() throws Exception {
        MainActivity activity = connected();
        click(activity, R.id.btnWriteIBeaconConfiguration);
        // Found by the tag IBeaconDetailsFragment gives it when showing.
        Dialog dialog = dialog(activity, "ibeaconconfiguration");
        EditText uuid = dialog.findViewById(R.id.txtBeaconUUID);
        EditText major = dialog.findViewById(R.id.txtBeaconMajor);
        EditText minor = dialog.findViewById(R.id.txtBeaconMinor);
        // The dialog opens with the UUID and major read from the beacon.
        assertEquals(DetailsTest.UUID_1.toString(), uuid.getText().toString());
        assertEquals("7", major.getText().toString());

        // Each bad field gets its own message on the dialog's window, and the dialog stays open.
        uuid.setText("not a uuid");
        press(dialog, R.id.btnIBeaconConfiguration);
        assertEquals("Invalid UUID", snackbar(dialog.getWindow().getDecorView()));
        uuid.setText("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee");
        // With the UUID fixed, an empty minor is refused even though the major is valid.
        minor.setText("");
        press(dialog, R.id.btnIBeaconConfiguration);
        assertEquals("Invalid minor value", snackbar(dialog.getWindow().getDecorView()));
        minor.setText("400");
        major.setText("");
        press(dialog, R.id.btnIBeaconConfiguration);
        assertEquals("Invalid major value", snackbar(dialog.getWindow().getDecorView()));
        // A major too big even for an int is refused, and below a minor of 70000, past 65535, is
        // refused too.
        major.setText("99999999999");
        press(dialog, R.id.btnIBeaconConfiguration);
        assertEquals("Invalid major value", snackbar(dialog.getWindow().getDecorView()));
        major.setText("300");
        minor.setText("70000");
        press(dialog, R.id.btnIBeaconConfiguration);
        assertEquals("Invalid minor value", snackbar(dialog.getWindow().getDecorView()));
        // Refused writes leave the screen's values unchanged.
        assertEquals(DetailsTest.UUID_1.toString(), text(activity, R.id.txtBeaconUUID));
        minor.setText("400");

        major.setText("300");
        press(dialog, R.id.btnIBeaconConfiguration);
        // A valid write updates the details screen, reports both numbers and closes the dialog.
        assertEquals("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee", text(activity, R.id.txtBeaconUUID));
        assertEquals("300", text(activity, R.id.txtBeaconMajor));
        assertEquals("400", text(activity, R.id.txtBeaconMinor));
        assertEquals("Major set: 300, Minor set: 400", snackbar(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eddystoneDialogWritesUidAndUrl() throws Exception {
        MainActivity activity = connected();
        click(activity, R.id.btnWriteEddystoneBeaconConfiguration);
        Dialog dialog = dialog(activity, "eddystoneBeacon");
        EditText nameSpace = dialog.findViewById(R.id.txtBeaconEddystoneNameSpace);
        EditText instance = dialog.findViewById(R.id.txtBeaconEddystoneUUID);
        // The 16-byte UID of DetailsTest splits into a 10-byte namespace of 20 hex digits and a
        // 6-byte instance of 12 hex digits, both shown in capitals.
        assertEquals("0A0B0C0D0E0F10111213", nameSpace.getText().toString());
        assertEquals("010203040506", instance.getText().toString());

        // Random values keep those lengths.
        press(dialog, R.id.btnRandomUID);
        assertEquals(20, nameSpace.getText().length());
        assertEquals(12, instance.getText().length());
        nameSpace.setText("00112233445566778899");
        // "zz" is not hex, so the write is refused with one message covering both fields.
        instance.setText("zz");
        press(dialog, R.id.btnUIDConfiguration);
        assertEquals("Invalid Instance Id or Name Space", snackbar(dialog.getWindow().getDecorView()));
        instance.setText("aabbccddeeff");
        press(dialog, R.id.btnUIDConfiguration);
        assertEquals("00112233445566778899", text(activity, R.id.txtBeaconEddystoneNameSpace));
        // Lower-case input is written and shown in capitals.
        assertEquals("AABBCCDDEEFF", text(activity, R.id.txtBeaconEddystoneUUID));
        assertFalse(dialog.isShowing());

        // The UID write closed the dialog, so it is opened again for the URL.
        click(activity, R.id.btnWriteEddystoneBeaconConfiguration);
        dialog = dialog(activity, "eddystoneBeacon");
        EditText url = dialog.findViewById(R.id.txtBeaconEddystoneURL);
        url.setText("");
        press(dialog, R.id.btnURLConfiguration);
        assertEquals("Invalid URL", snackbar(dialog.getWindow().getDecorView()));
        url.setText("http://www.example.org/");
        press(dialog, R.id.btnURLConfiguration);
        assertEquals("http://www.example.org/", text(activity, R.id.txtBeaconEddystoneURI));
        assertEquals("Eddystone URL set successfully", snackbar(activity));
    }

    /** Under a locale that writes a half as "0,5". */
    @Test
    public void advancedSettingsShowWhatWasReadAndSave() throws Exception {
        // The default locale is restored in finally, because it is shared with every later test in
        // the same JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            advancedSettings();
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static void advancedSettings() throws Exception {
        MainActivity activity = connected();
        click(activity, R.id.btnWriteSBeaconAdvancedConfiguration);
        Dialog dialog = dialog(activity, "sbeaconconfiguration");
        Spinner dayTx = dialog.findViewById(R.id.spinnerEddystoneTxPower);
        Spinner nightRate = dialog.findViewById(R.id.spinnerEddystoneNigthAdvRates);
        // The spinners open at the positions matching the configuration read on connect.
        assertEquals(7, dayTx.getSelectedItemPosition());
        assertEquals(4, nightRate.getSelectedItemPosition());

        // Saved choices come back when the dialog is reopened, so the save reached the stored
        // configuration.
        dayTx.setSelection(9);
        nightRate.setSelection(13);
        press(dialog, R.id.btnSaveAdvancedConfiguration);
        assertEquals("Frame type interval tx power set successfully", snackbar(activity));
        assertFalse(dialog.isShowing());
        click(activity, R.id.btnWriteSBeaconAdvancedConfiguration);
        dialog = dialog(activity, "sbeaconconfiguration");
        assertEquals(9, ((Spinner) dialog.findViewById(R.id.spinnerEddystoneTxPower)).getSelectedItemPosition());
        assertEquals(13, ((Spinner) dialog.findViewById(R.id.spinnerEddystoneNigthAdvRates)).getSelectedItemPosition());
        // Cancel closes the dialog without writing.
        press(dialog, R.id.btnCancel);

        click(activity, R.id.btnWriteEddystoneBeaconAdvancedConfiguration);
        dialog = dialog(activity, "eddystoneconfiguration");
        Spinner types = dialog.findViewById(R.id.spinnerEddystoneBeacons);
        // The frame-type spinner starts at its first entry, whose connectable rate shows as 5.
        assertEquals(0, types.getSelectedItemPosition());
        EditText connectable = dialog.findViewById(R.id.txtConnectableRate);
        assertEquals("5", connectable.getText().toString());
        // 200 is refused and the dialog stays open for a correction.
        connectable.setText("200");
        press(dialog, R.id.btnSaveAdvancedConfiguration);
        assertEquals("Invalid connection rate", snackbar(dialog.getWindow().getDecorView()));
        assertTrue(dialog.isShowing());
        connectable.setText("5");
        Spinner dayRate = dialog.findViewById(R.id.spinnerEddystoneAdvRates);
        assertEquals(10, dayRate.getSelectedItemPosition());
        // Choosing another frame type reloads the day rate from that type's stored settings. The
        // idle lets the spinner's selection callback run before the check.
        types.setSelection(2);
        Scenario.idle();
        assertEquals(4, dayRate.getSelectedItemPosition());
        press(dialog, R.id.btnSaveAdvancedConfiguration);
        assertFalse(dialog.isShowing());
    }
}
