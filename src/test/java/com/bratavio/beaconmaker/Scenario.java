/*
 * Drives the app in tests as a user would. It resets the manager singleton, launches MainActivity
 * through Robolectric and plays advertisements into the scan callbacks the app registered. Those
 * advertisements are raw records built byte by byte from AD structures. It also finds rows, card
 * details, snackbars and dialogs in the view tree and performs taps, menu picks and typed input.
 * Most actions end with idle(), so work the app posts to the main thread is done before a test
 * asserts. The static controller keeps the last launched activity, so a test can recreate it.
 */
package com.bratavio.beaconmaker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.ListView;

import com.bratavio.beaconmaker.util.BeaconManagerSingleton;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user would and plays the beacons around it. */
public final class Scenario {
    /**
     * Same value as the configurable beacon stub's factory password, so connecting with it
     * authenticates.
     */
    public static final String PASSWORD = "123456";
    /**
     * Controller from the last start(); tests use it to recreate the activity, and each start
     * overwrites it.
     */
    public static ActivityController<MainActivity> controller;

    /** The app from its launcher activity, with Bluetooth on or off. */
    public static MainActivity start(boolean bluetoothOn) throws Exception {
        // Nulls the singleton's static fields so each start builds a fresh singleton instead of
        // reusing one bound to an earlier test's activity; set(null, null) works only because
        // these fields are static.
        for (String name : new String[]{"mSingleton", "mManager", "mContext"}) {
            Field field = BeaconManagerSingleton.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Set before the activity is built, since its start-up check reads it; StartTest expects a
        // toast when it is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // setup() drives the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Runs only the tasks already due on the main looper; delayed tasks need idleFor, as ListTest
     * uses.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One advertisement of the device at mac, heard at rssi. */
    public static void see(String mac, int rssi, byte[] record) {
        // Delivers to every callback the app registered with the shadow scanner; with none
        // registered, the sighting is silently dropped. Callback type 1 is
        // ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(mac),
                    ScanRecord.parseFromBytes(record), rssi, System.nanoTime()));
        // Runs the UI work the callback posted before the test asserts.
        idle();
    }

    /** An advertising record made of the given AD structures. */
    public static byte[] record(byte[]... structures) {
        // Concatenates the structures in the given order into one record, for
        // ScanRecord.parseFromBytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] structure : structures)
            out.write(structure, 0, structure.length);
        return out.toByteArray();
    }

    /**
     * Layout: length byte, AD type, 16-bit id with the low byte first, then the payload; the
     * length byte counts type, id and payload. For sBeacon(1, 90, 22, "S") the payload is 4 bytes,
     * giving length 7 and 8 bytes in all; lengths over 255 wrap in the byte cast.
     */
    private static byte[] structure(int type, int id, byte[] payload) {
        return ByteBuffer.allocate(payload.length + 4).put((byte) (payload.length + 3)).put((byte) type)
                .put((byte) id).put((byte) (id >> 8)).put(payload).array();
    }

    /**
     * Manufacturer-data structure (AD type 0xFF) under id 0xFFFF: device type, battery,
     * temperature, then the SID in ASCII, where String.getBytes turns characters outside ASCII
     * into '?'.
     */
    public static byte[] sBeacon(int deviceType, int battery, int temperature, String sid) {
        byte[] text = sid.getBytes(StandardCharsets.US_ASCII);
        return structure(0xFF, 0xFFFF, ByteBuffer.allocate(3 + text.length).put((byte) deviceType)
                .put((byte) battery).put((byte) temperature).put(text).array());
    }

    /**
     * Under id 0x004C come bytes 2 and 0x15, where 0x15 = 21 counts the 16 UUID bytes, 2 for
     * major, 2 for minor and a final byte -59. UUID, major and minor go in big-endian,
     * ByteBuffer's default order, and the 23 payload bytes give 27 in all.
     */
    public static byte[] iBeacon(UUID uuid, int major, int minor) {
        return structure(0xFF, 0x004C, ByteBuffer.allocate(23).put((byte) 2).put((byte) 0x15)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array());
    }

    /**
     * Service-data structure (AD type 0x16) for the 16-bit id 0xFEAA: frame type, a fixed -20,
     * then the payload.
     */
    public static byte[] eddystone(int frameType, byte[] payload) {
        return structure(0x16, 0xFEAA, ByteBuffer.allocate(2 + payload.length).put((byte) frameType)
                .put((byte) -20).put(payload).array());
    }

    /** The row of the listed beacons that shows name. */
    public static View row(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.beaconList);
        // Measure and layout make the ListView create its child rows; with a 0 spec (UNSPECIFIED)
        // and a height of 4000 px, only rows that fit that height exist to be found.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.bcnName)).getText().toString()))
                return list.getChildAt(i);
        // No laid-out row shows that name.
        return null;
    }

    /** The value beside the card row titled title. */
    public static TextView detail(Activity activity, String title) {
        // Depth-first search of the whole window for title views; the first one with matching text
        // wins, and its detail view is looked up in the same parent.
        for (TextView view : views(activity.getWindow().getDecorView(), R.id.title))
            if (title.equals(view.getText().toString()))
                return ((View) view.getParent()).findViewById(R.id.detail);
        // null when no card row has that title.
        return null;
    }

    /** The text of the snackbar on show. */
    public static String snackbar(Activity activity) {
        return snackbar(activity.getWindow().getDecorView());
    }

    public static String snackbar(View root) {
        List<TextView> shown = views(root, android.support.design.R.id.snackbar_text);
        // Takes the last match in depth-first order as the snackbar on show; null when none is in
        // the view tree.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pre-order collection of every view with that id; a match that isn't a TextView throws
     * ClassCastException.
     */
    static List<TextView> views(View view, int id) {
        List<TextView> found = new ArrayList<>();
        if (view.getId() == id)
            found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), id));
        return found;
    }

    /** Types text into a card field and presses Done. */
    public static void done(TextView field, String text) {
        field.requestFocus();
        // Robolectric's activity then reports the field from getCurrentFocus, for code that reads
        // focus when Done is pressed.
        shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        field.setText(text);
        // Fires the field's editor action listener, as the keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Connects to the open beacon with password, from the general card and the menu. */
    public static void connect(Activity activity, String password) {
        // Throws NullPointerException if no card row is titled PASSWORD.
        detail(activity, "PASSWORD").setText(password);
        menu(activity, R.id.action_connect);
    }

    /** Taps the options menu item id. */
    public static void menu(Activity activity, int id) {
        // Goes through the activity's own menu handling, with the item taken from the options menu
        // the shadow recorded; findItem gives null for an id not in it.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
        idle();
    }

    public static void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The dialog opened under tag. */
    public static Dialog dialog(Activity activity, String tag) {
        // null if no fragment has the tag or its dialog isn't created yet; a fragment that isn't a
        // DialogFragment fails the cast.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Only static helpers; no instances.
     */
    private Scenario() {
    }
}
