/*
 * Keeps one process-wide instance that holds a BeaconManager, the selected beacon, every scanned
 * beacon keyed by device address, the saved beacon names and the stored password. Scanned beacons
 * enter through addBeacon. Once the display cap is reached they wait in a holding list until
 * addNotAddedBeacons hands them to an adapter and raises the cap. The getCurrent lookups return
 * the selected beacon when its type matches, and otherwise the first associated beacon of that
 * type. Status and connection changes are pushed to registered listeners, while names and the
 * password are mirrored between memory and storage (InfoBeacon records and SharedPreferences).
 * getSingleton must be called with a Context before anything that uses mContext or mManager.
 */
package com.bratavio.beaconmaker.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.bratavio.beaconmaker.domain.Configuration;
import com.bratavio.beaconmaker.domain.InfoBeacon;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.util.BeaconManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class BeaconManagerSingleton {

    /**
     * Created lazily by getSingleton, which also sets the static mManager and mContext on that
     * first call only.
     */
    private static BeaconManagerSingleton mSingleton = null;
    private List<StatusListener> mStatusListeners = new ArrayList<>();
    private List<ConnectedListener> mConnectedListener = new ArrayList<>();
    private String defaultPassword;

    private static BeaconManager mManager = null;
    private Beacon mCurrentBeacon;
    private String mStatus;
    private boolean mConnected;
    /**
     * Beacons that addBeacon accepted after the display cap was reached; addNotAddedBeacons drains
     * this list.
     */
    private List<Beacon> mTemporalBeaconList = new ArrayList<>();
    /**
     * Every beacon seen, keyed by its device address; removeUnseenBeacons prunes entries not seen
     * for 30 seconds.
     */
    private ConcurrentHashMap<String, Beacon> mBeaconsList = new ConcurrentHashMap<>();
    // Strings to load and save the name of the beacons
    private ConcurrentHashMap<String, String> mBeaconNames = new ConcurrentHashMap<>();
    /**
     * Counts updateFirmware calls since the last reset. It goes back to 0 on a success report, on
     * an explicit reset or when reading the asset fails.
     */
    private int mUpdateCount = 0;
    /**
     * The cap that addBeacon compares with the caller's total. It grows by the number of beacons
     * released in addNotAddedBeacons, so 25 becomes 28 after three are released.
     */
    private int maximumDisplayBeacons = 25;
    private int numberOfAddedBeacons = 0;
    private static Context mContext;
    private Configuration beaconConfiguration = new Configuration();

    /**
     * Stored names are read once, when the single instance is built.
     */
    private BeaconManagerSingleton() {
        loadBeaconNames();
    }

    /**
     * Only the first caller's context is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static BeaconManagerSingleton getSingleton(Context context) {
        if (mSingleton == null) {
            mSingleton = new BeaconManagerSingleton();
            mManager = new BeaconManager(context);
            mContext = context;
        }
        return mSingleton;
    }

    /**
     * Fills the name map from all stored InfoBeacon records, keyed by MAC; a later record with the
     * same MAC overwrites an earlier one.
     */
    private void loadBeaconNames() {
        // Find all records
        List<InfoBeacon> infoBeacons = InfoBeacon.listAll(InfoBeacon.class);
        if (infoBeacons != null) {
            for (InfoBeacon b : infoBeacons) {
                Log.e("Load:", "Mac:" + b.getMac() + " Name:" + b.getName());
                mBeaconNames.put(b.getMac(), b.getName());
            }
        }
    }

    public BeaconManager getManager() {
        return mManager;
    }

    public Beacon getCurrentBeacon() {
        return mCurrentBeacon;
    }

    /**
     * Returns null when the selected beacon is not a motion beacon. Like the other getCurrent
     * lookups it reads mCurrentBeacon directly, so a beacon must be selected first.
     */
    public MotionBeacon getCurrentMotionBeacon() {
        return (mCurrentBeacon.getBeaconType() == BeaconType.MOTION) ? (MotionBeacon) mCurrentBeacon : null;
    }


    /**
     * If the selected beacon is itself an sBeacon it is returned. Otherwise the values of its
     * associations map are scanned, and the first one whose type is S_BEACON is returned, or null
     * if none matches. The iBeacon, Eddystone URL, UID and TLM lookups below follow the same
     * pattern.
     */
    public SBeacon getCurrentSBeacon() {
        if (mCurrentBeacon.getBeaconType() != BeaconType.S_BEACON) {
            Set set = getCurrentBeacon().getAssociations().entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                if (((Beacon) me.getValue()).getBeaconType().equals(BeaconType.S_BEACON))
                    return ((SBeacon) me.getValue());
            }
            return null;
        } else {
            return (SBeacon) mCurrentBeacon;
        }
    }


    public IBeacon getCurrentIBeacon() {
        if (mCurrentBeacon.getBeaconType() != BeaconType.I_BEACON) {
            Set set = getCurrentBeacon().getAssociations().entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                if (((Beacon) me.getValue()).getBeaconType().equals(BeaconType.I_BEACON))
                    return ((IBeacon) me.getValue());
            }
            return null;
        } else {
            return (IBeacon) mCurrentBeacon;
        }
    }

    public EddystoneURLBeacon getCurrentEddystoneUrlBeacon() {
        if (mCurrentBeacon.getBeaconType() != BeaconType.EDDYSTONE_URL_BEACON) {
            Set set = getCurrentBeacon().getAssociations().entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                if (((Beacon) me.getValue()).getBeaconType().equals(BeaconType.EDDYSTONE_URL_BEACON))
                    return ((EddystoneURLBeacon) me.getValue());
            }
            return null;
        } else {
            return (EddystoneURLBeacon) mCurrentBeacon;
        }
    }

    public EddystoneUIDBeacon getCurrentEddystoneUIDBeacon() {
        if (mCurrentBeacon.getBeaconType() != BeaconType.EDDYSTONE_UID_BEACON) {
            Set set = getCurrentBeacon().getAssociations().entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                if (((Beacon) me.getValue()).getBeaconType().equals(BeaconType.EDDYSTONE_UID_BEACON))
                    return ((EddystoneUIDBeacon) me.getValue());
            }
            return null;
        } else {
            return (EddystoneUIDBeacon) mCurrentBeacon;
        }
    }

    public EddystoneTLMBeacon getCurrentEddystoneTLMBeacon() {
        if (mCurrentBeacon.getBeaconType() != BeaconType.EDDYSTONE_TLM_BEACON) {
            Set set = getCurrentBeacon().getAssociations().entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                if (((Beacon) me.getValue()).getBeaconType().equals(BeaconType.EDDYSTONE_TLM_BEACON))
                    return ((EddystoneTLMBeacon) me.getValue());
            }
            return null;
        } else {
            return (EddystoneTLMBeacon) mCurrentBeacon;
        }
    }

    /**
     * Runs the same search as the getCurrent lookups but only reports whether a match exists, and
     * returns false rather than reading a null beacon when none is selected.
     */
    public boolean hasBeaconType(BeaconType type) {
        if (getCurrentBeacon() == null) return false;
        if (getCurrentBeacon().getBeaconType() != type) {
            Set set = getCurrentBeacon().getAssociations().entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                if (((Beacon) me.getValue()).getBeaconType().equals(type))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    public void setCurrentBeacon(Beacon beacon) {
        mCurrentBeacon = beacon;
    }

    /**
     * The status is stored before listeners are notified, so a listener added later receives it
     * back from addStatusListener.
     */
    public void setBeaconStatus(String status) {
        mStatus = status;
        for (StatusListener listener : mStatusListeners) {
            listener.statusChanged(status);
        }
    }

    /**
     * A registration keeps receiving setBeaconStatus calls until removeStatusListener. Returns
     * the last status set, or null before any.
     */
    public String addStatusListener(StatusListener listener) {
        mStatusListeners.add(listener);
        return mStatus;
    }

    public void removeStatusListener(StatusListener listener) {
        mStatusListeners.remove(listener);
    }

    /**
     * Returns the current connection state so a new listener can sync without waiting for the next
     * setConnected.
     */
    public boolean addConnectecListener(ConnectedListener listener) {
        mConnectedListener.add(listener);
        return mConnected;
    }

    public void removeConnectedListener(ConnectedListener listener) {
        mConnectedListener.remove(listener);
    }

    /**
     * Listeners are called synchronously, in the order they were registered.
     */
    public void setConnected(boolean connected) {
        mConnected = connected;
        for (ConnectedListener listener : mConnectedListener) {
            listener.connectionChanged(connected);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Chooses a firmware asset from the sBeacon's device type: 255 and 1 share one image, 2 has
     * its own, and 34 and 35 share a third. Any other type leaves the name empty, so nothing is
     * sent but true is still returned. The counter is raised before the attempt, so repeated calls
     * count attempts.
     */
    public boolean updateFirmware(Activity activity) {
        mUpdateCount++;
        try {
            String filename = "";
            Log.e("Detail", "Device type:" + getCurrentSBeacon().getDeviceType());
            switch (getCurrentSBeacon().getDeviceType()) {
                case 255:
                case 1:
                    filename = "bleTag_enc_363.bin";
                    break;
                case 2:
                    filename = "bleTag27_enc_363.bin";
                    break;
                case 34:
                case 35:
                    filename = "bleTag_cc_27_nl_enc_371.bin";
                    break;
                default:
                    filename = "";
                    break;
            }
            if (!filename.isEmpty()) {
                // The whole asset is read into one buffer sized by available() and then passed to
                // the sBeacon's updateFirmware.
                InputStream is = activity.getAssets().open(filename);
                byte[] fileBytes = new byte[is.available()];
                is.read(fileBytes);
                is.close();
                getCurrentSBeacon().updateFirmware(fileBytes);
            }
        } catch (IOException e) {
            // A failed asset read clears the attempt count and reports false.
            e.printStackTrace();
            mUpdateCount = 0;
            return false;
        }
        return true;
    }

    public void setUpdatedFirmwareSuccessful() {
        mUpdateCount = 0;
    }

    public int getUpdateCount() {
        return mUpdateCount;
    }

    public void resetUpdateCount() {
        mUpdateCount = 0;
    }

    /**
     * Maps each type to a display label; null or any unlisted type gives "unknown".
     */
    public static String convertBeaconTypeToString(BeaconType beaconType) {
        if (beaconType == null) {
            return "unknown";
        }
        switch (beaconType) {
            case S_BEACON:
                return "sBeacon";
            case I_BEACON:
                return "iBeacon";
            case CONFIGURABLE_BEACON:
                return "configurable";
            case EDDYSTONE_UID_BEACON:
                return "Eddystone UID";
            case EDDYSTONE:
                return "Eddystone";
            case EDDYSTONE_TLM_BEACON:
                return "Eddystone TLM";
            case EDDYSTONE_URL_BEACON:
                return "Eddystone URL";
            case MOTION:
                return "Motion";
        }
        return "unknown";
    }

    /**
     * Gives one-letter tags: CONFIGURABLE_BEACON shares "s" with sBeacon, all four Eddystone kinds
     * give "e", and MOTION, null or any other type gives "u".
     */
    public static String convertBeaconTypeToInitialString(BeaconType beaconType) {
        if (beaconType == null) {
            return "u";
        }
        switch (beaconType) {
            case S_BEACON:
                return "s";
            case I_BEACON:
                return "i";
            case CONFIGURABLE_BEACON:
                return "s";
            case EDDYSTONE_UID_BEACON:
            case EDDYSTONE:
            case EDDYSTONE_TLM_BEACON:
            case EDDYSTONE_URL_BEACON:
                return "e";
        }
        return "u";
    }

    /**
     * Deduplicates by device address: a known address returns false and changes nothing. A new
     * beacon is always stored in the map. It returns true while total is below the cap; otherwise
     * it is queued in the holding list and false is returned. For example, total 25 with a cap of
     * 25 queues it.
     */
    public boolean addBeacon(Beacon beacon, int total) {
        if (!mBeaconsList.containsKey(beacon.getDevice().getAddress())) {
            mBeaconsList.put(beacon.getDevice().getAddress(), beacon);
            if (total < maximumDisplayBeacons) {
                return true;
            } else {
                mTemporalBeaconList.add(beacon);
                return false;
            }
        }
        return false;
    }

    /**
     * Drops any beacon whose last-seen time is 30 or more whole seconds behind now, after
     * converting the millisecond gap to seconds. Removing entries during the loop is allowed by
     * ConcurrentHashMap's iterators.
     */
    public void removeUnseenBeacons() {
        for (Map.Entry beacons : mBeaconsList.entrySet()) {
            //if the last time beacon was seen is 30 seconds or more, then lets remove it
            if (TimeUnit.SECONDS.convert(System.currentTimeMillis() - ((Beacon) beacons.getValue()).getLastSeen(), TimeUnit.MILLISECONDS) >= 30) {
                Log.e("LastSeen", "last Seen:" + beacons.getKey());
                mBeaconsList.remove(beacons.getKey());
            }
        }
    }

    /**
     * Hands all held beacons to the adapter at once and raises the cap by their count, so later
     * totals are measured against the larger list. It then empties the holding list.
     */
    public void addNotAddedBeacons(ArrayAdapter<Beacon> beaconAdapter) {
        if (mTemporalBeaconList.size() > 0) {
            beaconAdapter.addAll(mTemporalBeaconList);
            maximumDisplayBeacons += mTemporalBeaconList.size();
            mTemporalBeaconList.clear();
        }
    }

    public int amountOfBeaconsToAdd() {
        return mTemporalBeaconList.size();
    }

    /**
     * Stores a name only for a MAC that has no record yet and leaves an existing record unchanged,
     * so renaming goes through updateBeaconName. The in-memory map changes only when a record is
     * saved.
     */
    public void setBeaconName(String key, String name) {

        List<InfoBeacon> infoBeaconList = InfoBeacon.find(InfoBeacon.class, "mac = ?", key);
        //check if this mac exists
        if (infoBeaconList != null) {
            //if it doesn't, save it
            if (infoBeaconList.size() == 0) {
                InfoBeacon infoBeacon = new InfoBeacon(key, name);
                infoBeacon.save();
                mBeaconNames.put(key, name);
            }
        } else {
            InfoBeacon infoBeacon = new InfoBeacon(key, name);
            infoBeacon.save();
            mBeaconNames.put(key, name);
        }
    }

    /**
     * Acts only when exactly one record has this MAC; zero or several matches leave both storage
     * and the map unchanged.
     */
    public void updateBeaconName(String mac, String name) {
        //update the name for this beacon
        List<InfoBeacon> infoBeaconList = InfoBeacon.find(InfoBeacon.class, "mac = ?", mac);
        //check if this mac exists
        if (infoBeaconList != null && infoBeaconList.size() == 1) {
            InfoBeacon info = infoBeaconList.get(0);
            info.setName(name);
            info.save();
            mBeaconNames.put(mac, name);
        }
    }

    public String getBeaconName(String mac) {
        // An unknown MAC yields an empty string rather than null.
        return mBeaconNames.containsKey(mac) ? mBeaconNames.get(mac) : "";
    }

    /**
     * Color codes 0, 1 and 2 pick one of three fixed backgrounds; any other value keeps the
     * default. If building or showing the snackbar throws, the message falls back to a long Toast
     * that uses the stored context.
     */
    public static void snackBar(View view, String message, int duration, int color) {

        try {
            Snackbar snackbar = Snackbar.make(view, message, duration);
            View snackBarView = snackbar.getView();
            if (color == 0) {
                snackBarView.setBackgroundColor(Color.parseColor("#ff5722"));
            } else if (color == 1) {
                snackBarView.setBackgroundColor(Color.parseColor("#b2ff59"));
            } else if (color == 2) {
                snackBarView.setBackgroundColor(Color.parseColor("#03a9f4"));
            }
            snackbar.show();
        } catch (Exception e) {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
    }

    public static interface StatusListener {
        void statusChanged(String status);
    }

    public static interface ConnectedListener {
        void connectionChanged(boolean connected);
    }

    public Configuration getBeaconConfiguration() {
        return beaconConfiguration;
    }

    public ConcurrentHashMap<String, Beacon> getBeaconsList() {
        return mBeaconsList;
    }

    public void saveCredentials(String password) {
        // commit writes synchronously, so a later loadCredentials reading this preferences file
        // finds the password.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BEEKS_PREFF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("password", password);
        editor.commit();
        getBeaconConfiguration().setPassword(password);
    }

    /**
     * Clears every key in the preferences file, not just the password, and sets the
     * configuration's password to empty. Any exception is swallowed.
     */
    public void deleteCredentials() {
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("BEEKS_PREFF", Context.MODE_PRIVATE);
            sharedPreferences.edit().clear().apply();
            getBeaconConfiguration().setPassword("");
        } catch (Exception e) {

        }
    }

    /**
     * Returns true and sets the configuration's password only when a saved password exists;
     * otherwise the configuration is left as it was.
     */
    public boolean loadCredentials() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BEEKS_PREFF", Context.MODE_PRIVATE);
        String password = sharedPreferences.getString("password", null);
        if (password != null) {
            getBeaconConfiguration().setPassword(password);
            return true;
        }
        return false;
    }
}
