/*
 * Shows the current beacon's details as cards and runs a configuration connection to it.
 * onCreateView mounts a card sub-fragment for each beacon type reported by the shared
 * BeaconManagerSingleton. The connect menu item calls connectToBeacon, which registers this
 * fragment as the beacon's BeaconConfigurationListener, so read, set, connection and firmware
 * callbacks all arrive here. onConnect issues a batch of reads; their answers are passed to the
 * matching card or stored in the singleton's beacon configuration. Connection state, status text
 * and the firmware update count live in the singleton, so other screens share them.
 */
package com.bratavio.beaconmaker.fragments;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.bratavio.beaconmaker.R;
import com.bratavio.beaconmaker.constants.FragmentNames;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.crashlytics.android.Crashlytics;

import java.util.UUID;

public class BeaconDetailsFragment extends BaseFragment
        implements BeaconConfigurationListener {

    /**
     * Application-wide beacon state, set in onCreateView. The menu and listener callbacks read it,
     * so they depend on the view having been created first.
     */
    private BeaconManagerSingleton mSingleton;
    private View rootView;
    private ProgressDialog mProgressDialog;
    /**
     * The Connect/Disconnect item. It is first set in onPrepareOptionsMenu, and the connection
     * callbacks change its title and visibility, so it must be set before connectToBeacon or
     * onConnect runs.
     */
    private MenuItem itemConnect;
    private BeaconDetailsGeneralFragment mBeaconDetailsGeneralFragment;
    /**
     * Each card field stays null when onCreateView does not create that card. Callbacks that use a
     * card without a null check depend on the beacon's types.
     */
    private SBeaconDetailsFragment mSBeaconDetailsFragment;
    private IBeaconDetailsFragment mIBeaconDetailsFragment;
    private EddystoneFragment mEddystoneFragment;
    private AdvancedSettingBeaconConfigurationFragment mAdvancedSettingBeaconConfigurationFragment;
    private IBeaconConfigurationFragment iBeaconConfigurationFragment;

    public BeaconDetailsFragment() {
        // The tag lets the host activity find and swap this screen by name.
        setFragmentName(FragmentNames.BEACON_DETAILS_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.beacon_details_fragment,
                container, false);
        // The application context is passed, so the singleton is not tied to this activity.
        mSingleton = BeaconManagerSingleton.getSingleton(getActivity()
                .getApplicationContext());
        setHasOptionsMenu(true);

        // All cards are added in one transaction. The general card is always shown. An S_BEACON
        // also gets the iBeacon and Eddystone cards, so it shows all four. A beacon with only
        // I_BEACON shows the general and iBeacon cards, and one with only an Eddystone type shows
        // the general and Eddystone cards.
        FragmentTransaction ft = getActivity().getFragmentManager()
                .beginTransaction();
        rootView.findViewById(R.id.beacon_card).setVisibility(View.VISIBLE);
        mBeaconDetailsGeneralFragment = new BeaconDetailsGeneralFragment();
        ft.replace(R.id.beacon_container, mBeaconDetailsGeneralFragment);

        if (mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
            rootView.findViewById(R.id.sbeacon_card).setVisibility(View.VISIBLE);
            mSBeaconDetailsFragment = new SBeaconDetailsFragment();
            ft.replace(R.id.sbeacon_container, mSBeaconDetailsFragment);
        }

        if (mSingleton.hasBeaconType(BeaconType.I_BEACON)
                || mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
            rootView.findViewById(R.id.ibeacon_card).setVisibility(View.VISIBLE);
            mIBeaconDetailsFragment = new IBeaconDetailsFragment();
            ft.replace(R.id.ibeacon_container, mIBeaconDetailsFragment);
        }

        if (mSingleton.hasBeaconType(BeaconType.EDDYSTONE_URL_BEACON)
                || mSingleton.hasBeaconType(BeaconType.EDDYSTONE_TLM_BEACON)
                || mSingleton.hasBeaconType(BeaconType.EDDYSTONE_UID_BEACON)
                || mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
            rootView.findViewById(R.id.eddystone_card).setVisibility(View.VISIBLE);
            mEddystoneFragment = new EddystoneFragment();
            ft.replace(R.id.eddystone_container, mEddystoneFragment);
        }

        // commitAllowingStateLoss lets the commit go ahead even after the activity has saved its
        // state. The cost is that the change may be lost if that state is restored.
        ft.commitAllowingStateLoss();
        // The title lookup needs the singleton to hold a current beacon before this view is built.
        getActivity().setTitle(getKnownBeaconName());
        return rootView;
    }

    private String getKnownBeaconName() {
        BeaconManagerSingleton knownBeaconsSingleton = BeaconManagerSingleton.getSingleton(getActivity());
        // Known names are looked up by the beacon's Bluetooth device address.
        String address = mSingleton.getCurrentBeacon().getDevice().getAddress();
        return knownBeaconsSingleton.getBeaconName(address);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Scanning is hidden on this screen. The connect item is shown only when the singleton
        // reports an S_BEACON type.
        menu.findItem(R.id.action_scan).setVisible(false).setEnabled(false);
        itemConnect = menu.findItem(R.id.action_connect);
        if (mSingleton.hasBeaconType(BeaconType.S_BEACON))
            itemConnect.setVisible(true).setEnabled(true);
        else
            itemConnect.setVisible(false).setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        // The single item toggles. It connects when the singleton says no link is open and
        // disconnects otherwise. The result arrives later in onConnect or onDisconnect, which
        // update the item.
        if (item.getItemId() == R.id.action_connect) {
            itemConnect = item;
            if (!mSingleton.isConnected()) {
                connectToBeacon();
            } else {
                if (mSingleton.getCurrentBeacon() != null)
                    mSingleton.getCurrentSBeacon().disconnect();
            }
            // Closes the soft keyboard of whichever view has focus. getCurrentFocus returns null
            // when no view has focus, hence the check.
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), 0);
        } else {
            // Other items go to the default handling, which decides the return value.
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    private void connectToBeacon() {
        // The item stays hidden until onConnect shows it again, so the user cannot start a second
        // connect while one is pending.
        itemConnect.setVisible(false).setEnabled(false);
        // The listener is registered before connect is called, so the onConnect answer and every
        // later callback reach this fragment.
        mSingleton.setBeaconStatus("Connecting...");
        ((ConfigurableBeacon) mSingleton.getCurrentBeacon())
                .setBeaconConfigurationListener(this);

        // The password comes from the general card's field. The alert is sent before connecting,
        // and the connection is opened with the application context.
        String password = mBeaconDetailsGeneralFragment.getPassword();
        ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).alert(true, true);
        ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).connect(
                getActivity().getApplicationContext(), password);
        // The battery and temperature shown here are the values the singleton already holds. Fresh
        // ones arrive later through onReadDeviceStatus. This step also needs the sBeacon card to
        // exist.
        if (mSingleton.getCurrentSBeacon() != null) {
            mSBeaconDetailsFragment.setBatteryText("" + mSingleton.getCurrentSBeacon().getBattery());
            mSBeaconDetailsFragment.setTemperatureText("" + mSingleton.getCurrentBeacon().getTemperature());
        }
    }

    @Override
    public void onConnect(boolean connected, boolean authenticatd) {

        // The item is shown again on every outcome, because connectToBeacon hid it.
        itemConnect.setVisible(true).setEnabled(true);
        // A link without authentication only raises the snackbar here. Because authenticatd is
        // false, the else-if below then runs too, so the state ends as Disconnected. With
        // connected=false and authenticatd=false, only that else-if branch runs.
        if (connected && !authenticatd) {

            BeaconManagerSingleton.snackBar(rootView,
                    "Authentication failed, make sure you have used the correct password.",
                    Snackbar.LENGTH_LONG, 0);
        }
        if (connected && authenticatd) {
            // The session is marked connected in the singleton before the reads are requested.
            // Each answer comes back through its matching onRead or onFailedToRead callback.
            Crashlytics.setString("Connection", "Connected and Authenticated");
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).alert(true, true);
            itemConnect.setTitle("Disconnect");
            mSingleton.setBeaconStatus("Connected");
            mSingleton.setConnected(true);

            // Read the beacon settings for each frame type.
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeConnectionRates((byte) 1);
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeConnectionRates((byte) 10);
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeConnectionRates((byte) 12);
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeConnectionRates((byte) 13);

            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeIntervalTxPower((byte) 1);
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeIntervalTxPower((byte) 2);
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeIntervalTxPower((byte) 12);
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeIntervalTxPower((byte) 10);
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readFrameTypeIntervalTxPower((byte) 13);

            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readEddystoneURL();
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readEddystoneUID();
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readIBeaconUUID();
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readIBeaconMajorMinor();
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readDeviceStatus();
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readTemperature();
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).readAdvertisementSettings();
            // If a firmware update is pending (count above zero), it restarts right after
            // connecting. Together with the reconnect in onDisconnect, this forms the retry loop.
            if (mSBeaconDetailsFragment != null) {
                mSBeaconDetailsFragment.setButtonVisibility(View.VISIBLE);
                if (mSingleton.getUpdateCount() > 0)
                    mSBeaconDetailsFragment.updateFirmware();
            }
            BeaconManagerSingleton.snackBar(rootView,
                    "successfully connected!", Snackbar.LENGTH_LONG, 1);
        } else if (!authenticatd) {
            // Clearing the update count means no firmware retry follows a refused or failed
            // connection.
            mSingleton.resetUpdateCount();
            itemConnect.setVisible(true).setEnabled(true);
            mSingleton.setConnected(false);
            mSingleton.setBeaconStatus("Disconnected");
            itemConnect.setTitle("Connect");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The link is closed only if the singleton records one, and the flag is cleared so other
        // screens see it closed.
        if (mSingleton.isConnected()) {
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon())
                    .disconnect();
            mSingleton.setConnected(false);
        }
        // Answers still on their way no longer reach this screen, and firmware retries, which
        // it drives, end with it.
        if (mSingleton.getCurrentBeacon() instanceof ConfigurableBeacon)
            ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).setBeaconConfigurationListener(null);
        // With the count at zero, no later connect or disconnect starts another firmware attempt.
        mSingleton.resetUpdateCount();
    }

    @Override
    public void onDisconnect() {
        // The open sBeacon dialog is closed first. The menu item and shared state are then reset
        // to Disconnected, the same as in the failure branch of onConnect.
        if (mSBeaconDetailsFragment != null)
            mSBeaconDetailsFragment.dismissDialog();
        itemConnect.setVisible(true).setEnabled(true);
        mSingleton.setConnected(false);
        mSingleton.setBeaconStatus("Disconnected");
        itemConnect.setTitle("Connect");
        if (mSBeaconDetailsFragment != null)
            mSBeaconDetailsFragment.setButtonVisibility(View.GONE);
        // Firmware retry: a count of 1 or 2 reconnects, and onConnect then restarts the update.
        // Any other count, such as 0 or 3, is reset to zero and the beacon stays disconnected.
        if (mSingleton.getUpdateCount() > 0 && mSingleton.getUpdateCount() < 3)
            connectToBeacon();
        else
            mSingleton.resetUpdateCount();

    }

    @Override
    public void onReadConnectionSettings(
            int smallestAcceptableInterval, int highestAcceptableInterval,
            int connectionLatency, int connectionLostTimeout) {
    }

    @Override
    public void onSetConnectionSettings(int smallestAcceptableInterval,
                                        int highestAcceptableInterval, int connectionLatency,
                                        int connectionLostTimeout) {
        // Only the set result is reported; the read result for connection settings is ignored.
        BeaconManagerSingleton.snackBar(rootView,
                "Connection settings set successfully", Snackbar.LENGTH_LONG, 2);
    }

    /**
     * Read failures for this and the other settings are ignored. Only set failures reach the user.
     */
    @Override
    public void onFailedToReadConnectionSettings() {
    }

    @Override
    public void onFailedToSetConnectionSettings() {
        BeaconManagerSingleton.snackBar(rootView,
                "Failed to set connection settings", Snackbar.LENGTH_LONG, 0);
    }

    @Override
    public void onReadTemperature(double temperature) {

        // The temperature only goes to the log and to Crashlytics keys; the cards get temperature
        // from onReadDeviceStatus. The device-type key needs getCurrentSBeacon to be non-null.
        Log.e("Temperature", "Temp: " + temperature);
        Crashlytics.setString("Temperature", String.valueOf(temperature));
        Crashlytics.setString("Device Type", String.valueOf(mSingleton.getCurrentSBeacon().getDeviceType()));
    }

    @Override
    public void onFailedToReadTemperature() {
    }

    @Override
    public void onConnectionExist() {

    }

    @Override
    public void onReadIBeaconUUID(UUID uuid) {
        // A null UUID leaves the iBeacon card unchanged.
        if (uuid != null) {
            Crashlytics.setString("IBeacon UUID", uuid.toString());
            mIBeaconDetailsFragment.setTextUuid(uuid);
        }
    }

    @Override
    public void onSetIBeaconUUID(UUID uuid) {

        BeaconManagerSingleton.snackBar(rootView,
                "UUID set successfully", Snackbar.LENGTH_LONG, 2);
        // After a write, the card gets the new value through setUUID rather than the setTextUuid
        // used for reads, and then closes its dialogs.
        mIBeaconDetailsFragment.setUUID(uuid);
        mIBeaconDetailsFragment.dismissDialogs();
    }

    @Override
    public void onFailedToReadIBeaconUUID() {
    }

    @Override
    public void onFailedToSetIBeaconUUID() {
        BeaconManagerSingleton.snackBar(rootView,
                "Failed to set iBeacon UUID", Snackbar.LENGTH_LONG, 0);
    }

    @Override
    public void onReadIBeaconMajorAndMinor(int major, int minor) {
        // Each target is null-checked, so a beacon without the iBeacon card, or with no open
        // configuration dialog, just skips that step.
        if (mIBeaconDetailsFragment != null) {
            mIBeaconDetailsFragment.setTextMajor(major);
            mIBeaconDetailsFragment.setTextMinor(minor);
        }
        if (iBeaconConfigurationFragment != null)
            iBeaconConfigurationFragment.dismiss();

    }

    @Override
    public void onSetIBeaconMajorAndMinor(int major, int minor) {
        BeaconManagerSingleton.snackBar(rootView,
                "Major set: " + major + ", Minor set: " + minor,
                Snackbar.LENGTH_LONG, 2);
        if (mIBeaconDetailsFragment != null)
            mIBeaconDetailsFragment.setMajorAndMinor(major, minor);
    }

    @Override
    public void onFailedToReadIBeaconMajorAndMinor() {
    }

    @Override
    public void onFailedToSetIBeaconMajorAndMinor() {
        BeaconManagerSingleton.snackBar(rootView,
                "failed to set iBeacon major and minor", Snackbar.LENGTH_LONG, 0);
    }

    @Override
    public void onReadEddystoneUID(byte[] namespaceId, byte[] instanceId) {
        // Passed to the Eddystone card, which exists for the Eddystone types and for S_BEACON.
        mEddystoneFragment.readEddystoneUID(namespaceId, instanceId);
    }

    @Override
    public void onSetEddystoneUID(byte[] namespaceId, byte[] instanceId) {
        BeaconManagerSingleton.snackBar(rootView,
                "Eddystone UID set successfully", Snackbar.LENGTH_LONG, 2);
        // After a write, the card gets the confirmed namespace and instance ids through its set
        // method, separate from the read path.
        mEddystoneFragment.setEddystoneUID(namespaceId, instanceId);
    }

    @Override
    public void onFailedToReadEddystoneUID() {
    }

    @Override
    public void onFailedToSetEddystoneUID() {
        BeaconManagerSingleton.snackBar(rootView, "Failed to set Eddystone UID",
                Snackbar.LENGTH_LONG, 0);
    }

    @Override
    public void onReadEddystoneURL(String url) {
        // The URL string is passed to the card unchanged.
        mEddystoneFragment.readEddystoneURL(url);
    }

    @Override
    public void onSetEddystoneURL(String url) {
        BeaconManagerSingleton.snackBar(rootView,
                "Eddystone URL set successfully", Snackbar.LENGTH_LONG, 2);
        mEddystoneFragment.setEddystoneURL(url);
    }

    @Override
    public void onFailedToReadEddystoneURL() {
    }

    @Override
    public void onFailedToSetEddystoneURL() {
        BeaconManagerSingleton.snackBar(rootView, "Failed to set Eddystone URL",
                Snackbar.LENGTH_LONG, 0);
    }

    @Override
    public void onReadDeviceStatus(float battery, float temperature, short revision) {
        // The firmware revision goes to the sBeacon card, and battery and temperature to both the
        // sBeacon and Eddystone cards; both cards must exist.
        mSBeaconDetailsFragment.setFirmwareText(revision);
        mSBeaconDetailsFragment.setBatteryText("" + battery);
        mSBeaconDetailsFragment.setTemperatureText("" + temperature);
        mEddystoneFragment.setBatteryText("" + battery);
        mEddystoneFragment.setTemperatureText("" + temperature);
    }

    @Override
    public void onFailedToReadDeviceStatus() {
    }


    @Override
    public void onReadFrameTypeIntervalTxPower(byte advertisementType, byte txEnergySaving,
                                               byte txStandard, float advEnergySaving, float advStandard) {

        // The values are stored in the shared beacon configuration together with
        // advertisementType, so other code can read what the beacon holds.
        // onSetFrameTypeIntervalTxPower writes to the same store.
        BeaconManagerSingleton.getSingleton(getActivity())
                .getBeaconConfiguration().setFrameTypeIntervalTxPower(advertisementType,
                txEnergySaving, txStandard, advEnergySaving, advStandard);

        Log.e("Tx Intervals", advertisementType + " " + "txEnergySaving:" + txEnergySaving + " txStandar:" + txStandard +
                " advEnergySaving:" + advEnergySaving + " advEnergyStandar:" + advStandard);

        // The advanced-settings dialog is closed, with a confirmation, only when this fragment
        // holds one.
        if (mAdvancedSettingBeaconConfigurationFragment != null) {
            mAdvancedSettingBeaconConfigurationFragment.dismiss();
            BeaconManagerSingleton.snackBar(rootView,
                    "Advertisement Settings were saved", Snackbar.LENGTH_LONG, 2);
        }


    }

    @Override
    public void onSetFrameTypeIntervalTxPower(byte advertisementType, byte txEnergySaving,
                                              byte txStandard, float advEnergySaving, float advStandard) {

        Log.e("Tx:", "AdvType:" + advertisementType + " txEnergySaving:" + txEnergySaving +
                " txStandard:" + txStandard + " advenergySaving:" + advEnergySaving + " advSatndard:" + advStandard);

        // The confirmed values replace the stored ones, the same way the read path does.
        BeaconManagerSingleton.getSingleton(getActivity())
                .getBeaconConfiguration().setFrameTypeIntervalTxPower(advertisementType,
                txEnergySaving, txStandard, advEnergySaving, advStandard);

        BeaconManagerSingleton.snackBar(rootView,
                "Frame type interval tx power set successfully", Snackbar.LENGTH_LONG, 2);
        // Closes the edit dialogs of all three type cards. All three must exist, which holds for
        // an S_BEACON.
        mSBeaconDetailsFragment.dismissDialog();
        mIBeaconDetailsFragment.dismissDialogs();
        mEddystoneFragment.dismissDialog();
    }

    @Override
    public void onFailedToReadFrameTypeIntervalTxPower() {

    }

    @Override
    public void onFailedToSetFrameTypeIntervalTxPower() {

        BeaconManagerSingleton.snackBar(rootView,
                "Failed to set frame type interval tx power set", Snackbar.LENGTH_LONG, 0);
        // The same dialogs close on failure as on success.
        mSBeaconDetailsFragment.dismissDialog();
        mIBeaconDetailsFragment.dismissDialogs();
        mEddystoneFragment.dismissDialog();

    }

    @Override
    public void onSetFrameTypeConnectionRates(byte advertisementType, byte connectable,
                                              byte nonConnetable) {
        BeaconManagerSingleton.snackBar(rootView,
                "Frame type connection rates set successfully", Snackbar.LENGTH_LONG, 2);
        // Only the sBeacon and Eddystone dialogs are closed here, not the iBeacon one. The stored
        // rate is updated after the UI.
        mSBeaconDetailsFragment.dismissDialog();
        mEddystoneFragment.dismissDialog();
        BeaconManagerSingleton.getSingleton(getActivity()).getBeaconConfiguration()
                .setFrameTypeConnectionRate(advertisementType, connectable, nonConnetable);
    }

    @Override
    public void onReadFrameTypeConnectionRates(byte advertisementType, byte connectable,
                                               byte nonConnetable) {

        Log.e("Rates", advertisementType + " Connectable:" + connectable + " Non-connectable:" + nonConnetable);

        // Reads only feed the shared configuration; nothing on screen changes.
        BeaconManagerSingleton.getSingleton(getActivity()).getBeaconConfiguration()
                .setFrameTypeConnectionRate(advertisementType, connectable, nonConnetable);

    }

    @Override
    public void onFailedToReadFrameTypeConnectionRates() {

    }

    @Override
    public void onFailedToSetFrameTypeConnectionRates() {

        BeaconManagerSingleton.snackBar(rootView, "Failed to set frame type connection rates", Snackbar.LENGTH_LONG, 0);

    }

    @Override
    public void onReadAdvertisementSettings(float disconnectInterval, float disconnectTimeOut,
                                            float energySavingTimeOut) {

    }

    @Override
    public void onSetAdvertisementSettings(float disconnectInterval, float disconnectTimeOut,
                                           float energySavingTimeOut) {
        BeaconManagerSingleton.snackBar(rootView,
                "Advertisement settings set successfully", Snackbar.LENGTH_LONG, 2);
    }

    @Override
    public void onFailedToReadAdvertisementSettings() {

    }

    @Override
    public void onFailedToSetAdvertisementSettings() {
        BeaconManagerSingleton.snackBar(rootView,
                "Failed to set advertisement settings", Snackbar.LENGTH_LONG, 0);
    }

    @Override
    public void onSetPassword(boolean success) {
        // success picks between the confirmation and the failure message; no other state changes.
        if (success)
            BeaconManagerSingleton.snackBar(rootView, "Password changed", Snackbar.LENGTH_LONG, 1);
        else
            BeaconManagerSingleton.snackBar(rootView, "Password change failed", Snackbar.LENGTH_LONG, 0);
    }

    @Override
    public void onUpdateFirmware(double progress) {

        Log.e("Tag", "update " + progress);

        mSBeaconDetailsFragment.dismissDialog();

        // The dialog is created once and reused. Each progress callback reapplies the message,
        // style and maximum and resets progress to 0 before setting the real value. For example,
        // progress 42.7 shows 42 of 100.
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Updating firmware ...");

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Progress of 100 or more means the update is done: the singleton records the success, the
        // beacon gets an alert and the dialog closes. The snackbar is skipped once the fragment is
        // detached.
        if (progress < 100)
            mProgressDialog.setProgress((int) progress);
        else {
            mSingleton.setUpdatedFirmwareSuccessful();

            mSingleton.getCurrentSBeacon().alert(true, true);
            mProgressDialog.cancel();

            if (getActivity() != null)
                BeaconManagerSingleton.snackBar(rootView, "Firmware updated successfully", Snackbar.LENGTH_LONG, 1);
        }

    }

    @Override
    public void onFailedToUpdateFirmware(int errorCode) {
        Log.e("Tag", "failed " + errorCode);

        mSBeaconDetailsFragment.dismissDialog();

        // The dialog is still null if the failure comes before any progress callback.
        if (mProgressDialog != null)
            mProgressDialog.cancel();
        // A count below 3 reports a retry, so a count of 2 shows "retrying 2/3...". The retry
        // itself starts from onDisconnect and onConnect. At 3 or more, only the error is shown.
        if (mSingleton.getUpdateCount() < 3) {
            if (getActivity() != null)
                BeaconManagerSingleton.snackBar(rootView, "Error updating firmware: " + errorCode +
                    ", retrying " + mSingleton.getUpdateCount() + "/3...", Snackbar.LENGTH_LONG, 2);
        } else {
            if (getActivity() != null)
                BeaconManagerSingleton.snackBar(rootView, "Error updating firmware: " + errorCode, Snackbar.LENGTH_LONG, 2);
        }
    }

    @Override
    public void onCommandToNotConnectedBeacon() {
        // Only logged; the user sees no message.
        Log.e("Error", "#%#%%#Command sent to not connected beacon");

    }

    /**
     * Accelerometer results are not used on this screen.
     */
    @Override
    public void onSetAccelerometerConfiguration() {

    }

    @Override
    public void onFailedToSetAccelerometerConfiguration() {

    }


}
