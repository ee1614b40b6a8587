/*
 * Shows the current iBeacon's values. As a connection listener of the shared beacon manager, it
 * shows or hides its button row as the connection changes, from view creation until onDestroyView.
 * The setters store the UUID, major and minor in fields even when no view exists, and those fields
 * seed the configuration dialog that the first button opens. The dialogs it shows are kept so that
 * dismissDialogs can close them from outside.
 */
package com.bratavio.beaconmaker.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavio.beaconmaker.R;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;

import java.util.UUID;

/**
 * Shows the current beacon's iBeacon UUID, major and minor. While connected, its buttons open the
 * iBeacon configuration dialog and the advanced settings for frame type 2.
 */
public class IBeaconDetailsFragment extends BaseFragment implements View.OnClickListener,
        BeaconManagerSingleton.ConnectedListener
{
    private BeaconManagerSingleton mSingleton;

    private LinearLayout mButtonLayout;
    private TextView mTextBeaconUUID;
    private TextView mTextBeaconMajor;
    private TextView mTextBeaconMinor;
    private AppCompatButton mButtonConfiguration;

    /**
     * Last values given to the setters, null and 0 until set; they are passed to the configuration
     * dialog as its starting text.
     */
    private UUID mUUID;
    private int mMajor;
    private int mMinor;

    private IBeaconConfigurationFragment mIBeaconConfigurationFragment;
    private AdvancedSettingBeaconConfigurationFragment mAdvancedSettingBeaconConfigurationFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ibeacon_fragment, container, false);

        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

        mTextBeaconUUID = (TextView) view.findViewById(R.id.txtBeaconUUID);
        mTextBeaconMajor = (TextView) view.findViewById(R.id.txtBeaconMajor);
        mTextBeaconMinor = (TextView) view.findViewById(R.id.txtBeaconMinor);
        mButtonLayout = (LinearLayout) view.findViewById(R.id.container_ibeacon_buttons);

        // Registering returns the present connection state, which is applied at once so the
        // buttons match before any change arrives. It must follow the lookup of mButtonLayout,
        // which connectionChanged uses without a null check.
        connectionChanged(mSingleton.addConnectecListener(this));

        IBeacon iBeacon = mSingleton.getCurrentIBeacon();
        // With no current iBeacon, the texts keep the layout's defaults and the fields stay null
        // and 0.
        if (iBeacon != null)
        {
            setTextUuid(iBeacon.getUUID());
            setMajorAndMinor(iBeacon.getMajor(), iBeacon.getMinor());
        }

        mButtonConfiguration = (AppCompatButton) view.findViewById(R.id.btnWriteIBeaconConfiguration);
        mButtonConfiguration.setOnClickListener(this);
        view.findViewById(R.id.btnWriteIBeaconAdvancedConfiguration).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The views are gone: stop following the connection.
        mSingleton.removeConnectedListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Only the two buttons have this listener, so anything else is the advanced-settings
        // button.
        if (view == mButtonConfiguration)
        {
            mIBeaconConfigurationFragment = new IBeaconConfigurationFragment();
            // A missing UUID is sent as null, not as the text "null". ConnectTest expects the
            // dialog to open with the shown UUID and major 7.
            mIBeaconConfigurationFragment.setData(mUUID == null ? null : mUUID.toString(), mMajor, mMinor);
            // The tag is how the dialog is found again, as ConnectTest does with
            // "ibeaconconfiguration".
            mIBeaconConfigurationFragment.show(getFragmentManager(), "ibeaconconfiguration");
        }
        else
        {
            mAdvancedSettingBeaconConfigurationFragment = new AdvancedSettingBeaconConfigurationFragment();
            mAdvancedSettingBeaconConfigurationFragment.setData((byte) 2);
            mAdvancedSettingBeaconConfigurationFragment.show(getFragmentManager(), "ibeaconadvancedconfiguration");
        }
    }

    public void setTextUuid(UUID uuid)
    {
        mUUID = uuid;
        // The field follows every call, null included, but the text changes only for a non-null
        // UUID on an existing view. A null therefore leaves the old text shown.
        if (mTextBeaconUUID != null && uuid != null)
            mTextBeaconUUID.setText(uuid.toString());
    }

    /**
     * Called after the UUID was written to the beacon.
     */
    public void setUUID(UUID uuid)
    {
        setTextUuid(uuid);
    }

    public void setTextMajor(int major)
    {
        mMajor = major;
        if (mTextBeaconMajor != null)
            mTextBeaconMajor.setText(String.valueOf(major));
    }

    public void setTextMinor(int minor)
    {
        mMinor = minor;
        if (mTextBeaconMinor != null)
            mTextBeaconMinor.setText(String.valueOf(minor));
    }

    public void setMajorAndMinor(int major, int minor)
    {
        setTextMajor(major);
        setTextMinor(minor);
    }

    @Override
    public void connectionChanged(boolean connection)
    {
        // GONE frees the row's space, where INVISIBLE would keep it.
        mButtonLayout.setVisibility(connection ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the dialogs this fragment opened.
     */
    public void dismissDialogs()
    {
        // Each field holds only the latest dialog of its kind and stays set after that dialog
        // closes; earlier dialogs opened from this fragment are not reachable here.
        if (mIBeaconConfigurationFragment != null)
            mIBeaconConfigurationFragment.dismiss();
        if (mAdvancedSettingBeaconConfigurationFragment != null)
            mAdvancedSettingBeaconConfigurationFragment.dismiss();
    }
}
