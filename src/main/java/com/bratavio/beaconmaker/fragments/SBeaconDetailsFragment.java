/*
 * Shows the current sBeacon's advertised values when its views are built, then takes later values
 * only through its public setters. Unlike the iBeacon panel, it registers no connection listener:
 * the button row is set from isConnected once in onCreateView, and afterwards only through
 * setButtonVisibility. Nothing is cached, so setter calls made before the views exist are lost.
 * The firmware revision appears only through setFirmwareText.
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
import com.bratavio.beeks.sdk.domainobjects.SBeacon;

/**
 * Shows the current sBeacon's SID, battery, temperature and firmware revision. While connected,
 * its buttons open the advanced settings for frame type 1 and start a firmware update.
 */
public class SBeaconDetailsFragment extends BaseFragment implements View.OnClickListener
{
    private BeaconManagerSingleton mSingleton;

    private LinearLayout mButtonLayout;
    private TextView mTextBeaconSid;
    private TextView mTextBeaconBattery;
    private TextView mTextBeaconTemperature;
    private TextView mTextBeaconFirmware;
    private AppCompatButton mButtonAdvanced;

    private AdvancedSettingBeaconConfigurationFragment mAdvancedSettingBeaconConfigurationFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sbeacon_fragment, container, false);

        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

        mTextBeaconSid = (TextView) view.findViewById(R.id.txtBeaconSid);
        mTextBeaconBattery = (TextView) view.findViewById(R.id.txtBeaconBattery);
        mTextBeaconTemperature = (TextView) view.findViewById(R.id.txtBeaconTemperature);
        mTextBeaconFirmware = (TextView) view.findViewById(R.id.txtBeaconFirmware);
        mButtonLayout = (LinearLayout) view.findViewById(R.id.container_sbeacon_buttons);

        SBeacon sBeacon = mSingleton.getCurrentSBeacon();
        if (sBeacon != null)
        {
            mTextBeaconSid.setText(sBeacon.getsId());
            // String concatenation uses the number's own text; DetailsTest expects "3.0 V" for the
            // beacon it advertises.
            setBatteryText("" + sBeacon.getBattery());
            setTemperatureText("" + sBeacon.getTemperature());
        }
        // A snapshot of the connection at view creation; later changes must arrive through
        // setButtonVisibility.
        setButtonVisibility(mSingleton.isConnected() ? View.VISIBLE : View.GONE);

        mButtonAdvanced = (AppCompatButton) view.findViewById(R.id.btnWriteSBeaconAdvancedConfiguration);
        mButtonAdvanced.setOnClickListener(this);
        view.findViewById(R.id.btnUpdateFirmware).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view)
    {
        // Only two buttons carry this listener, so the other one is the firmware button.
        if (view == mButtonAdvanced)
        {
            mAdvancedSettingBeaconConfigurationFragment = new AdvancedSettingBeaconConfigurationFragment();
            mAdvancedSettingBeaconConfigurationFragment.setData((byte) 1);
            mAdvancedSettingBeaconConfigurationFragment.show(getFragmentManager(), "sbeaconconfiguration");
        }
        else
        {
            updateFirmware();
        }
    }

    /**
     * Sends the bundled image for the beacon's device type; progress and failures come back to
     * BeaconDetailsFragment.
     */
    public void updateFirmware()
    {
        // Hands the activity to the manager. FirmwareTest shows the outcome: a progress dialog
        // with a maximum of 100, then either a success snackbar and a disconnect, or up to three
        // attempts on failure.
        mSingleton.updateFirmware(getActivity());
    }

    public void setBatteryText(String status)
    {
        // The fields are null only before the first onCreateView, so calls made then do nothing;
        // the same holds for the other setters.
        if (mTextBeaconBattery != null)
            mTextBeaconBattery.setText(status + " V");
    }

    public void setTemperatureText(String status)
    {
        // Appends a space, the degree sign and C to the given text.
        if (mTextBeaconTemperature != null)
            mTextBeaconTemperature.setText(status + " \u00B0C");
    }

    public void setFirmwareText(short revision)
    {
        // Plain decimal text, e.g. 363 as ConnectTest reads after connecting.
        if (mTextBeaconFirmware != null)
            mTextBeaconFirmware.setText(String.valueOf(revision));
    }

    public void setButtonVisibility(int visibility)
    {
        if (mButtonLayout != null)
            mButtonLayout.setVisibility(visibility);
    }

    /**
     * Closes the advanced settings dialog if this fragment opened one.
     */
    public void dismissDialog()
    {
        // Only the latest dialog opened here is kept, and the field stays set after that dialog
        // closes.
        if (mAdvancedSettingBeaconConfigurationFragment != null)
            mAdvancedSettingBeaconConfigurationFragment.dismiss();
    }
}
