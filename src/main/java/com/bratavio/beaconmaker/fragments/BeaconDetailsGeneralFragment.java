/*
 * Shows and edits the general details of the beacon that the shared BeaconManagerSingleton holds
 * as current: its name, its type list and its live RSSI, plus a status line and a password field
 * when the singleton reports an S_BEACON type. onCreateView builds the rows, registers the
 * fragment as a status listener and as a change listener on the current beacon, and then fills the
 * rows. onDestroyView removes both registrations. A name edit goes to the singleton's name store
 * and the activity title, and a password edit goes to the current beacon cast to
 * ConfigurableBeacon. RSSI updates arrive through onRssiChanged and are posted to the UI thread.
 */
package com.bratavio.beaconmaker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavio.beaconmaker.R;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;

import java.util.Map;

public class BeaconDetailsGeneralFragment extends BaseFragment implements TextView.OnEditorActionListener, OnBeaconChangeListener, BeaconManagerSingleton.StatusListener {

    private EditText mEditTextBeaconName;
    private EditText mEditTextPassword;
    private TextView mTextBeaconStatus;
    private TextView mTextBeaconRSSI;
    private TextView mTextBeaconType;
    /**
     * Holds the beacon the change listener was added to, so onDestroyView removes it from that
     * same object even if the singleton's current beacon has changed since.
     */
    private Beacon mBeacon;

    /**
     * Kept as the anchor view for the snackbars shown from the name editor.
     */
    private View rootView;

    // Singleton for beacon communication
    private BeaconManagerSingleton mSingleton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the view from the layout
        rootView = inflater.inflate(R.layout.beacon_details_general_fragment, container, false);

        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

        mSingleton.getManager().getFoundBeacons();

        // Set the header title text
        ((TextView) rootView.findViewById(R.id.header)).setText("Beacon General Information");

        //Name
        mEditTextBeaconName = addEditTextView(rootView, inflater, "NAME");
        mEditTextBeaconName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs on the keyboard's Done action or on Enter key-down. Any other action, which
                // may come without an event, returns false, so the default editor handling runs.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_DOWN))) {

                    // Change beacon name
                    if (mEditTextBeaconName != null && !mEditTextBeaconName.getText().toString().isEmpty()) {
                        BeaconManagerSingleton.getSingleton(getActivity()).updateBeaconName(mSingleton.getCurrentBeacon().getDevice().getAddress(), mEditTextBeaconName.getText().toString());
                        getActivity().setTitle(mEditTextBeaconName.getText().toString());
                        BeaconManagerSingleton.snackBar(rootView, "Beacon name changed", 0, 2);
                    } else {
                        BeaconManagerSingleton.snackBar(rootView, "Name cannot be empty", 0, 0);
                    }

                    // Hide keyboard when the action is pressed
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });

        //Type
        mTextBeaconType = addTextView(rootView, inflater, "TYPE");

        //RSSI
        mTextBeaconRSSI = addTextView(rootView, inflater, "RSSI");

        // The status and password rows are created only in this case. Otherwise mTextBeaconStatus
        // and mEditTextPassword stay null, which is why statusChanged, onEditorAction and
        // getPassword check them first.
        if (mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
            // Get the status of the beacon
            mTextBeaconStatus = addTextView(rootView, inflater, "STATUS");

            // Show and edit the password
            mEditTextPassword = addEditTextView(rootView, inflater, "PASSWORD", true);
            // The password field uses the fragment's own onEditorAction, while the name field uses
            // the anonymous listener above.
            mEditTextPassword.setOnEditorActionListener(this);
        }

        // Register for status message changes
        String status = mSingleton.addStatusListener(this);
        // Display the last known status
        if (status != null) {
            // addStatusListener hands back the last known status, which is null when none has been
            // set, so the status row is only pre-filled when one exists.
            statusChanged(status);
        }

        // The listener is registered on the same beacon that mBeacon stores next, and
        // onDestroyView later unregisters it through mBeacon.
        mSingleton.getCurrentBeacon().addOnBeaconChangeListener(this);
        mBeacon = mSingleton.getCurrentBeacon();

        // Must run after the rows above exist, because it writes into the name, RSSI and type
        // views.
        displayGeneralBeaconData();

        // Return the view to be displayed
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are gone: stop following the status and the beacon's RSSI.
        mSingleton.removeStatusListener(this);
        mBeacon.removeOnBeaconChangeListener(this);
    }

    /**
     * Does nothing when there is no current beacon. Each time the view is built, it also sets the
     * shared status to "Disconnected". The type row starts with the beacon's own type and, for an
     * S_BEACON, appends each association's type. For example, a primary type text T with two
     * associations of types A and B becomes "T, A, B".
     */
    private void displayGeneralBeaconData() {
        if (mSingleton.getCurrentBeacon() != null) {
            mEditTextBeaconName.setText(BeaconManagerSingleton.getSingleton(getActivity()).getBeaconName(mSingleton.getCurrentBeacon().getDevice().getAddress()));
            mTextBeaconRSSI.setText(mSingleton.getCurrentBeacon().getRssi() + " dBm");
            mSingleton.setBeaconStatus("Disconnected");
            mTextBeaconType.setText(BeaconManagerSingleton.convertBeaconTypeToString(mSingleton.getCurrentBeacon().getBeaconType()));

            if (mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
                for (Map.Entry<BeaconType,Beacon> entry : mSingleton.getCurrentBeacon().getAssociations().entrySet()) {
                    mTextBeaconType.setText(mTextBeaconType.getText() + ", " + BeaconManagerSingleton.convertBeaconTypeToString(entry.getKey()));
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Uses the same trigger as the name field: the Done action, or an Enter key-down when an
        // event is supplied.
        if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
            // Update the stored password
            if (mEditTextPassword != null) {
                ((ConfigurableBeacon) mSingleton.getCurrentBeacon()).setPassword(mEditTextPassword.getText().toString());
            }

            // Hide keyboard when the action is pressed
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

            return true;
        }
        return false;
    }

    /**
     * Posts to the UI thread so that the TextView is only changed there. The update is skipped
     * once the fragment is detached and getActivity() is null. The text shows beacon.getRssi() as
     * read when the Runnable runs, not the rssi argument.
     */
    @Override
    public void onRssiChanged(final Beacon beacon, int rssi) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextBeaconRSSI.setText(beacon.getRssi() + " dBm");
                }
            });
        }
    }

    /**
     * Range, exit and enter events do not affect this screen.
     */
    @Override public void onRangeChanged(Beacon beacon, Range range) {}
    @Override public void onBeaconExit(Beacon beacon) {}
    @Override public void onBeaconEnter(Beacon beacon) {}

	// Implementation of the status listener interface

    @Override
    public void statusChanged(String status) {
        // This is null when no S_BEACON type was present at view creation, so the status is then
        // ignored.
        if (mTextBeaconStatus != null) {
            mTextBeaconStatus.setText(status);
        }
    }

    /**
     * Returns the password field's current text, or "" when there is no password field or its text
     * is null.
     */
    public String getPassword() {
        if (mEditTextPassword != null) {
            // Get and return the string
            Editable password = mEditTextPassword.getText();
            if (password != null) {
                return password.toString();
            }
        }

        return "";
    }
}
