/*
 * Lists the nearby beacons found by the scan, keeping only S_BEACONs and beacons with an S_BEACON
 * association. onCreateView registers the fragment as the manager's beacon listener, adds scan
 * rules for five beacon types, attaches the adapter, and starts a 500 ms loop that drops beacons
 * last seen 30 or more seconds ago. onDestroyView stops that loop and removes the listener, and
 * onResume starts the scan again. Each new beacon goes through the singleton's addBeacon. When
 * addBeacon refuses it, a counter line asks for a pull-to-refresh, and the refresh calls
 * addNotAddedBeacons and sorts by RSSI. Tapping a row opens the beacon's S_BEACON association, or
 * the beacon itself when it has none.
 */
package com.bratavio.beaconmaker.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavio.beaconmaker.AnalyticsApplication;
import com.bratavio.beaconmaker.R;
import com.bratavio.beaconmaker.components.SignalStrength;
import com.bratavio.beaconmaker.constants.FragmentNames;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class BeaconListFragment extends BaseFragment implements BeaconListener, OnBeaconChangeListener {

    // Adapter for holding beacon found through BLE scan
    private BeaconListAdapter mAdapter;

    // Singleton for beacon management
    private BeaconManagerSingleton mSingleton;

    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mSearching;
    private TextView mAmountOfBeaconsToAdd;
    private Filter filter;
    private boolean hasRSSIChanged = false;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment. The stale-beacon loop runs there.
     */
    private Handler rssiChangeHandler = new Handler();

    /**
     * The name is set in the constructor, so it is available before any view exists.
     */
    public BeaconListFragment() {
        // Set the name of this fragment
        setFragmentName(FragmentNames.BEACON_LIST_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beacon_list_fragment, container, false);
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Start the handler
        rssiChangeHandler.postDelayed(runableRssiHandler, 500);

        // Swipe for updating
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Pull-to-refresh passes the adapter to the singleton's addNotAddedBeacons, sorts by RSSI,
        // hides the searching text and stops the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BeaconManagerSingleton.getSingleton(getActivity()).addNotAddedBeacons(mAdapter);

                            // Sorting happens after the additions, so beacons added by the refresh
                            // also take their RSSI place.
                            mAdapter.sort(Beacon.RssiComparator);
                            mAdapter.notifyDataSetChanged();
                            mSearching.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });

        mAmountOfBeaconsToAdd = (TextView) view.findViewById(R.id.txtFoundBeacons);

        // Enable the options menu
        setHasOptionsMenu(true);

        // Set the name for this fragment
        getActivity().setTitle("Beacons");

        // Obtain a reference to the beacon manager
        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

        // Paired with removeBeaconListener in onDestroyView. The five scan rules are added again
        // each time the view is created.
        mSingleton.getManager().addBeaconListener(this);
        mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_URL_BEACON);
        mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_TLM_BEACON);
        mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_UID_BEACON);
        mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.S_BEACON);
        mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.I_BEACON);

        // Obtain a reference to the list view
        mListView = (ListView) view.findViewById(R.id.beaconList);

        // Also for the 'searching' text
        mSearching = (TextView) view.findViewById(R.id.text_searching);

        // The adapter outlives the view, so when the fragment instance is reused, beacons already
        // listed are shown again straight away, re-sorted, and the searching text is hidden.
        if(null == mAdapter) {
            // Initialise the adapter
            mAdapter = new BeaconListAdapter(getActivity());
        }
        mAdapter.sort(Beacon.RssiComparator);
        mAdapter.notifyDataSetChanged();
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(mAdapterClickedHandler);

        if (!mAdapter.isEmpty()) {
            mSearching.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView posts the loop and adds the listener again.
        rssiChangeHandler.removeCallbacks(runableRssiHandler);
        mSingleton.getManager().removeBeaconListener(this);
    }

    /**
     * The scan is started on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        startScan();
    }

    public void startScan() {
        mSingleton.getManager().startScan();
    }

    public void stopScan() {
        mSingleton.getManager().stopScan();
    }

    private AdapterView.OnItemClickListener mAdapterClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            openBeaconDetails(position);
        }
    };

    /**
     * Only sets a flag. The list redraws because the 500 ms loop calls notifyDataSetChanged on
     * every run.
     */
    @Override
    public void onRssiChanged(Beacon beacon, int rssi) {
        // Mark that the RSSI has changed
        hasRSSIChanged = true;
    }

    @Override public void onRangeChanged(Beacon beacon, Range range) {}

    @Override
    public void onBeaconExit(Beacon beacon) {
        BeaconManagerSingleton.getSingleton(getActivity()).getBeaconName(beacon.getDevice().getAddress());
        mAdapter.remove(beacon);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBeaconEnter(Beacon beacon) {
        BeaconManagerSingleton.getSingleton(getActivity()).getBeaconName(beacon.getDevice().getAddress());
        onBeaconFound(beacon);
    }

    /**
     * ArrayAdapter.getPosition returns -1 when no equal item is listed. A beacon that is already
     * listed skips to the final redraw.
     */
    @Override
    public void onBeaconFound(final Beacon beacon) {
        // Ensure the beacon has not been displayed already
        if (mAdapter.getPosition(beacon) == -1) {
            // The change listener is added before the S_BEACON check, so a beacon that is then
            // skipped is still followed.
            beacon.addOnBeaconChangeListener(this);

            boolean sBeaconFound = false;

            // Check if it's an S_BEACON or an S_BEACON association
            for (Map.Entry<BeaconType,Beacon> entry : beacon.getAssociations().entrySet()) {
                if (entry.getValue().getBeaconType().equals(BeaconType.S_BEACON)) {
                    sBeaconFound = true;
                    break;
                }
            }

            // Only an S_BEACON or an association of one is displayed
            if (!sBeaconFound && beacon.getBeaconType() != BeaconType.S_BEACON) {
                return;
            }

            // addBeacon is given the current count. When it returns true, the beacon is added to
            // the adapter on the UI thread. When it returns false, only the counter line is
            // updated.
            if(BeaconManagerSingleton.getSingleton(getActivity()).addBeacon(beacon, mAdapter.getCount())) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Add the beacon
                            mAdapter.add(beacon);
                            mAdapter.notifyDataSetChanged();
                            mSearching.setVisibility(View.GONE);
                        }
                    });
                }
            }
            else {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The counter shows the singleton's number of held-back beacons. For
                            // example, an amount of 3 shows "Found 3 new Beacons. pull down to
                            // refresh", and 0 hides the line.
                            int amount = BeaconManagerSingleton.getSingleton(getActivity()).amountOfBeaconsToAdd();

                            if (amount > 0) {
                                filter = mAdapter.getFilter();

                                if (filter != null) {
                                    filter = null;
                                }

                                mAmountOfBeaconsToAdd.setText(String.format("Found %d new Beacons. pull down to refresh", amount));
                                mAmountOfBeaconsToAdd.setVisibility(View.VISIBLE);
                            } else {
                                mAmountOfBeaconsToAdd.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }

        // Reached for a beacon that is already listed and for every beacon that passed the
        // S_BEACON check.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    // Removes beacons not seen for 30 seconds, every 500 ms
    Runnable runableRssiHandler = new Runnable() {
        @Override
        public void run() {

            // Iterates the singleton's ConcurrentHashMap, whose iterator tolerates the removals
            // made inside the loop without a ConcurrentModificationException. The conversion to
            // seconds truncates: 31500 ms becomes 31 s, so the beacon is removed, while 29999 ms
            // becomes 29 s, so it is kept.
            ConcurrentHashMap<String, Beacon> mBeaconsList = BeaconManagerSingleton.getSingleton(getActivity()).getBeaconsList();

            for (Map.Entry<String, Beacon> beacons : mBeaconsList.entrySet()) {
                if(TimeUnit.SECONDS.convert(System.currentTimeMillis() - beacons.getValue().getLastSeen(), TimeUnit.MILLISECONDS) >= 30){
                    mBeaconsList.remove(beacons.getKey());
                    mAdapter.remove(beacons.getValue());
                }
            }
            mAdapter.notifyDataSetChanged();

            // The Runnable reposts itself, so it repeats every 500 ms until onDestroyView removes
            // it from the handler.
            rssiChangeHandler.postDelayed(this, 500);
        }
    };

    /**
     * Returns early if the fragment is detached. The toast uses the activity captured before
     * posting.
     */
    @Override
    public void bluetoothIsNotEnabled() {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Display a toast to show to the user
                Toast.makeText(activity, "Bluetooth is not enabled...", Toast.LENGTH_LONG).show();
            }
        });
    }

	/*
	 *  ADAPTERS - Display the current state of known beacons
	 */
    private class BeaconListAdapter extends ArrayAdapter<Beacon> {

        public BeaconListAdapter(final Context context) {
            super(context, R.layout.beacon_list_container);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is only used when a new row is inflated. A recycled row reuses the
            // holder stored in its tag.
            ViewHolder viewHolder=new ViewHolder();

            // If a re-usable view was not passed in, create a new object
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.beacon_list_container, parent, false);

                viewHolder.viewTypeBeacon = convertView.findViewById(R.id.viewTypeBeacon);

                viewHolder.pTextName = (TextView) convertView.findViewById(R.id.bcnName);
                viewHolder.signalStrength = (SignalStrength) convertView.findViewById(R.id.signalStrength);
                viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.bacnStatus);
                viewHolder.txtLastSeen = (TextView) convertView.findViewById(R.id.bcnLastSeen);
                viewHolder.txtSid = (TextView) convertView.findViewById(R.id.bcnSid);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder=(ViewHolder)convertView.getTag();
            }

            // Fetch the object from the array
            final Beacon beacon = getItem(position);
            // Builds a string of type initials: the beacon's own initial, plus each association's
            // initial that the string does not already contain. The colour band is then chosen
            // from which of the letters s, e and i appear in it.
            String type = BeaconManagerSingleton.convertBeaconTypeToInitialString(beacon.getBeaconType());
            // The SID is the listed sBeacon's own, or that of its last S_BEACON association that
            // is an SBeacon. It shows "N/A" when there is none.
            String sidBeacon = (beacon instanceof SBeacon) ? ((SBeacon) beacon).getsId() : null;

            for(Map.Entry<BeaconType,Beacon> entry : beacon.getAssociations().entrySet()){
                String tmpType = BeaconManagerSingleton.convertBeaconTypeToInitialString(entry.getValue().getBeaconType());
                if (!type.contains(tmpType)) {
                    type += tmpType;
                }

                if(entry.getValue().getBeaconType().equals(BeaconType.S_BEACON) && entry.getValue() instanceof SBeacon){
                    sidBeacon = ((SBeacon) entry.getValue()).getsId();
                }

            }

            // The three-letter case must be tested first, or the s+i or s+e branches would match
            // it. For example, a string containing s and i but no e turns pink.
            if (type.contains("s") && type.contains("e") && type.contains("i")) {
                viewHolder.viewTypeBeacon.setBackgroundColor(Color.parseColor("#0096FF")); // Blue
            }
            else if (type.contains("s") && type.contains("i")) {
                viewHolder.viewTypeBeacon.setBackgroundColor(Color.parseColor("#F4339E")); // Pink
            }
            else if (type.contains("s") && type.contains("e")) {
                viewHolder.viewTypeBeacon.setBackgroundColor(Color.parseColor("#4CDA64")); // Green
            }
            else if (type.contains("s")) {
                viewHolder.viewTypeBeacon.setBackgroundColor(Color.parseColor("#FFCB00")); // Yellow
            }
            else {
                viewHolder.viewTypeBeacon.setBackgroundColor(Color.parseColor("#908F95")); // Grey
            }

            String name = BeaconManagerSingleton.getSingleton(getActivity()).getBeaconName(beacon.getDevice().getAddress());

            // Give unnamed beacons a default name
            if (name.isEmpty()) {
                // An unnamed beacon gets a 1-based default name, and the name is stored. For
                // example, position 0 gives "Beacon #1", and that name stays with the address
                // after re-sorting.
                name = "Beacon #" + (position+1);
                BeaconManagerSingleton.getSingleton(getActivity()).setBeaconName(beacon.getDevice().getAddress(), name);
            }

            if(sidBeacon == null)
                sidBeacon = "N/A";

            viewHolder.txtSid.setText(sidBeacon);

            viewHolder.pTextName.setText(name);
            viewHolder.signalStrength.setSignalStrength(beacon.getRssi());
            viewHolder.txtStatus.setText("Not connected" + " ( " + beacon.getRange().toString() + " )");

            // Seconds since the beacon was last seen, bucketed with integer division. For example,
            // 90 s shows "1 minute ago", 150 s shows "2 minutes ago", 4000 s shows "1 hour ago",
            // and 9000 s shows "2 hours ago".
            long lastSeen = TimeUnit.SECONDS.convert(System.currentTimeMillis() - beacon.getLastSeen(), TimeUnit.MILLISECONDS);
            if (lastSeen < 10) {
                viewHolder.txtLastSeen.setText("Just seen");
            } else if (lastSeen < 60) {
                viewHolder.txtLastSeen.setText("Last seen " + lastSeen + " seconds ago");
            } else if (lastSeen < 120) {
                viewHolder.txtLastSeen.setText("Last seen " + (lastSeen/60) + " minute ago");
            } else if (lastSeen < 3600) {
                viewHolder.txtLastSeen.setText("Last seen " + (lastSeen/60) + " minutes ago");
            } else if (lastSeen < 7200) {
                viewHolder.txtLastSeen.setText("Last seen " + (lastSeen/3600) + " hour ago");
            } else {
                viewHolder.txtLastSeen.setText("Last seen " + (lastSeen/3600) + " hours ago");
            }

            // Handle button clicks on the container
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBeaconDetails(position);
                }
            });

            return convertView;
        }

        @Override
        public void sort(Comparator<? super Beacon> comparator) {
            super.sort(comparator);
        }

        public class ViewHolder {
            private TextView pTextName;
            private TextView txtStatus;
            private TextView txtSid;
            private TextView txtLastSeen;
            private SignalStrength signalStrength;
            private View viewTypeBeacon;
        }
    }

    /**
     * Sends the first S_BEACON association in the map's iteration order to
     * mInterface.onBeaconSelectedFromList, or the listed beacon itself when it has none.
     */
    private void openBeaconDetails(int position) {
        Beacon beacon = mAdapter.getItem(position);

            for (Map.Entry<BeaconType, Beacon> entry : beacon.getAssociations().entrySet()) {
                if (entry.getValue().getBeaconType().equals(BeaconType.S_BEACON)) {
                    mInterface.onBeaconSelectedFromList(entry.getValue());

                    // Exit
                    return;
                }
            }

            mInterface.onBeaconSelectedFromList(beacon);
    }

    /**
     * On this screen, the scan action is shown and enabled, and the connect action is hidden and
     * disabled.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Set the scan button visible
        menu.findItem(R.id.action_scan).setVisible(true).setEnabled(true);
        menu.findItem(R.id.action_connect).setVisible(false).setEnabled(false);
    }
}
