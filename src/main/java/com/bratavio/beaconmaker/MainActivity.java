/*
 * Hosts every screen in android.R.id.content. onCreate shows the beacon list without a back-stack
 * entry. Picking a beacon stores it as the shared current beacon, then a new details fragment
 * replaces the list on the back stack, so Back brings the kept list instance back. Menu items
 * other than scan are passed on to super.
 */
package com.bratavio.beaconmaker;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.bratavio.beaconmaker.constants.FragmentNames;
import com.bratavio.beaconmaker.fragments.BaseFragment;
import com.bratavio.beaconmaker.fragments.BeaconDetailsFragment;
import com.bratavio.beaconmaker.fragments.BeaconListFragment;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beaconmaker.util.UncaughtExceptionHelper;
import com.bratavio.beeks.sdk.domainobjects.Beacon;

/**
 * The app's one activity. It opens the beacon list, swaps in the details screen for a selected
 * beacon and holds the options menu that the fragments prepare.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.FragmentInterface {

    // The list is kept, so its beacons are still there when the user comes back to it.
    private BeaconListFragment mBeaconListFragment = new BeaconListFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set again on every onCreate. The handler covers each thread of the process that has no
        // handler of its own, and CrashCredentialsParcelTest shows it appending each crash to a
        // log file.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHelper(getApplicationContext()));
        // The first screen is not put on the back stack; only the details screen is, with its enum
        // name as the entry name.
        swapFragment(FragmentNames.BEACON_LIST_FRAGMENT, false);
    }

    @Override
    public Fragment getFragment(FragmentNames fragmentName) {
        switch (fragmentName) {
            case BEACON_LIST_FRAGMENT:
                // The same list instance every time, unlike details, which is built fresh for each
                // selection.
                return mBeaconListFragment;
            case BEACON_DETAILS_FRAGMENT:
                return new BeaconDetailsFragment();
            default:
                return null;
        }
    }

    @Override
    public void swapFragment(FragmentNames fragment, boolean addToBackStack) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, getFragment(fragment));
        if (addToBackStack)
            ft.addToBackStack(fragment.name());
        // commit only schedules the transaction on the main thread, so the new fragment's views
        // exist only after it runs; this is why the tests idle after a tap.
        ft.commit();
    }

    @Override
    public void onBeaconSelectedFromList(Beacon beacon) {
        // Must come before the swap, because the details fragments read the current beacon from
        // the singleton while building their views.
        BeaconManagerSingleton.getSingleton(this).setCurrentBeacon(beacon);
        swapFragment(FragmentNames.BEACON_DETAILS_FRAGMENT, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Scanning again starts the list's scan afresh.
        if (item.getItemId() == R.id.action_scan) {
            mBeaconListFragment.stopScan();
            mBeaconListFragment.startScan();
            // Consumed here. Any other item falls to super, after which Android offers it to the
            // fragments' own handlers.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
