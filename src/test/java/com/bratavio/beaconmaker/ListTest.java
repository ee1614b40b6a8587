/*
 * Robolectric tests of the beacon list on MainActivity, driven through Scenario. Each test starts
 * the app, which resets the manager singleton, then hands raw advertising records to the scan
 * callbacks the app registered. It then checks the list adapter, the row views and the banners.
 * Scenario's helpers idle the main looper after each step, so assertions see the posted UI
 * updates. Timed work, such as dropping beacons no longer heard, runs only when a test advances
 * the clock with idleFor.
 */
package com.bratavio.beaconmaker;

import android.bluetooth.BluetoothAdapter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavio.beaconmaker.components.SignalStrength;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.domainobjects.Beacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

import static com.bratavio.beaconmaker.Scenario.eddystone;
import static com.bratavio.beaconmaker.Scenario.iBeacon;
import static com.bratavio.beaconmaker.Scenario.record;
import static com.bratavio.beaconmaker.Scenario.sBeacon;
import static com.bratavio.beaconmaker.Scenario.see;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    /**
     * Address for the single-device tests; two sightings from it must still give one row.
     */
    static final String MAC = "00:11:22:33:44:01";

    /**
     * Casts the found view to TextView, so a missing id throws NullPointerException and a non-text
     * view throws ClassCastException, either one failing the test.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void seenSBeaconIsListedOnceWithItsDetails() throws Exception {
        MainActivity activity = Scenario.start(true);
        // One record carrying three frame types from the same device: the sBeacon with SID
        // "SID-7", an iBeacon, and an Eddystone frame of type 0x00 whose 16 zero bytes fill its
        // namespace and instance fields.
        byte[] full = record(sBeacon(1, 90, 22, "SID-7"), iBeacon(UUID.randomUUID(), 1, 2),
                eddystone(0x00, new byte[16]));
        // The second identical sighting checks that a repeat from one address updates the row
        // instead of adding another.
        see(MAC, -60, full);
        see(MAC, -60, full);

        ListView list = activity.findViewById(R.id.beaconList);
        // One row, although the record held three frame types: only the sBeacon frame is listed.
        assertEquals(1, list.getAdapter().getCount());
        // Scenario.row lays out the list first; "Beacon #1" is the default name expected for the
        // first device.
        View row = Scenario.row(activity, "Beacon #1");
        assertNotNull(row);
        assertEquals("SID-7", text(row, R.id.bcnSid));
        // Range.fromRssi puts -60 below -55 but at or above -75, which gives NEAR.
        assertEquals("Not connected ( NEAR )", text(row, R.id.bacnStatus));
        assertEquals("Just seen", text(row, R.id.bcnLastSeen));
        SignalStrength signal = row.findViewById(R.id.signalStrength);
        assertEquals(-60, signal.getSignalStrength());
        // battery() draws the view and keeps only the drawn image's name; before any level is set,
        // the unknown-battery image is expected.
        assertTrue(battery(signal).endsWith("/batteryunknown"));
        signal.setBatteryLevel(55);
        assertTrue(battery(signal).endsWith("/battery6"));
        // Expected opaque ARGB color of the type strip for this NEAR beacon; the FAR beacon in the
        // next test expects 0xFFFFCB00 instead.
        assertEquals(0xFF0096FF, ((ColorDrawable) row.findViewById(R.id.viewTypeBeacon).getBackground()).getColor());
        // The searching text hides once the list holds a beacon.
        assertEquals(View.GONE, activity.findViewById(R.id.text_searching).getVisibility());

        // The default name is stored: a new singleton reads it back.
        Scenario.start(true);
        // The old activity still serves as the Context here; start() nulled the singleton's static
        // fields, so the name can't come from memory.
        assertEquals("Beacon #1", BeaconManagerSingleton.getSingleton(activity).getBeaconName(MAC));
    }

    /** The battery image that the view draws. */
    static String battery(SignalStrength view) {
        // The view must already be measured, as Scenario.row ensures: Bitmap.createBitmap throws
        // IllegalArgumentException on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // Under Robolectric the bitmap keeps a text description of what was drawn on it, instead
        // of pixels.
        view.draw(new Canvas(bitmap));
        // Cuts everything from " at (" onward, dropping the drawing position so callers can match
        // the image name with endsWith.
        return shadowOf(bitmap).getDescription().replaceAll(" at \\(.*", "");
    }

    @Test
    public void onlySBeaconsAreListed() throws Exception {
        MainActivity activity = Scenario.start(true);
        // A device sending only an iBeacon frame: not listed.
        see("00:11:22:33:44:02", -60, record(iBeacon(UUID.randomUUID(), 1, 2)));
        // A device sending only an Eddystone frame of type 0x10: not listed.
        see("00:11:22:33:44:03", -60, record(eddystone(0x10, new byte[]{3, 'a', 0})));
        // A bare AD structure of type 1, with no beacon data: not listed.
        see("00:11:22:33:44:04", -60, record(new byte[]{2, 1, 6}));
        // -80 is below -75, so Range.fromRssi gives FAR, and the row's status text and color
        // follow it.
        see(MAC, -80, record(sBeacon(1, 90, 22, "S")));

        ListView list = activity.findViewById(R.id.beaconList);
        assertEquals(1, list.getAdapter().getCount());
        View row = Scenario.row(activity, "Beacon #1");
        assertEquals("Not connected ( FAR )", text(row, R.id.bacnStatus));
        assertEquals(0xFFFFCB00, ((ColorDrawable) row.findViewById(R.id.viewTypeBeacon).getBackground()).getColor());
    }

    @Test
    public void pastTwentyFiveBeaconsPullingDownAddsThemStrongestFirst() throws Exception {
        MainActivity activity = Scenario.start(true);
        // Device i is heard at -90 + i, so the first sighting is the weakest (-90) and the 27th
        // the strongest (-64); %02X keeps all 27 addresses distinct (00 to 1A).
        for (int i = 0; i < 27; i++)
            see(String.format("00:11:22:33:45:%02X", i), -90 + i, record(sBeacon(1, 90, 22, "S" + i)));

        ListView list = activity.findViewById(R.id.beaconList);
        // Only 25 rows: the 26th and 27th sightings, at -65 and -64, wait in the queue that the
        // banner counts.
        assertEquals(25, list.getAdapter().getCount());
        TextView banner = activity.findViewById(R.id.txtFoundBeacons);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Found 2 new Beacons. pull down to refresh", banner.getText().toString());

        pullDown(activity.findViewById(R.id.activity_main_swipe_refresh_layout));

        assertEquals(27, list.getAdapter().getCount());
        // The whole list is re-sorted by RSSI, not just extended with the two queued beacons: item
        // 0 is device 26 at -64 and item 26 is device 0 at -90.
        assertEquals(-64, ((Beacon) list.getAdapter().getItem(0)).getRssi());
        assertEquals(-90, ((Beacon) list.getAdapter().getItem(26)).getRssi());
    }

    /** The pull-down gesture ends by calling the layout's refresh listener. */
    static void pullDown(View layout) throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls it directly,
        // skipping the touch gesture; this throws NoSuchFieldException if the support library
        // names the field differently.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Lets the work posted by onRefresh finish before the caller asserts.
        Scenario.idle();
    }

    @Test
    public void unseenBeaconLeavesTheListAndScanRestarts() throws Exception {
        MainActivity activity = Scenario.start(true);
        see(MAC, -60, record(sBeacon(1, 90, 22, "S")));
        ListView list = activity.findViewById(R.id.beaconList);
        assertEquals(1, list.getAdapter().getCount());

        // Last heard 31 s ago.
        for (Beacon beacon : BeaconManagerSingleton.getSingleton(activity).getManager().getFoundBeacons())
            beacon.seen(-60, System.currentTimeMillis() - 31000);
        // seen() overwrites each beacon's last-seen time and keeps its RSSI at -60. Advancing the
        // main looper's clock by one second runs the delayed tasks due in that time, and the
        // list's periodic check must drop the backdated beacon within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list.getAdapter().getCount());

        // A new sighting after removal must list the device again.
        see(MAC, -60, record(sBeacon(1, 90, 22, "S")));
        assertEquals(1, list.getAdapter().getCount());

        // Tapping scan restarts scanning; exactly one registered callback shows the old one was
        // unregistered rather than left beside the new one.
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void listKeepsOnePruningLoopAfterTheDetailsScreen() throws Exception {
        // DetailsTest.openBeacon leaves the details screen on top of the list; popping the back
        // stack returns to the list.
        MainActivity activity = DetailsTest.openBeacon();
        activity.getFragmentManager().popBackStackImmediate();
        Scenario.idle();

        // A one-element array, since the anonymous observer can only capture final locals.
        final int[] changes = {0};
        ((ListView) activity.findViewById(R.id.beaconList)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Half a second of clock time. One change is expected, so a second loop surviving from the
        // first visit to the list, notifying on its own, would raise the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, changes[0]);
    }

    @Test
    public void recreatedActivityListsNewBeacons() throws Exception {
        Scenario.start(true);
        // recreate destroys the activity and builds a new instance; scan results must now reach
        // this new one.
        MainActivity activity = Scenario.controller.recreate().get();
        Scenario.idle();

        see(MAC, -60, record(sBeacon(1, 90, 22, "S")));
        assertEquals(1, ((ListView) activity.findViewById(R.id.beaconList)).getAdapter().getCount());
    }
}
