/*
 * Shows the Eddystone data of the beacon held by BeaconManagerSingleton, each part in its own
 * container: the URL, the UID as instance id and namespace hex, and TLM temperature and battery
 * readings. onCreateView fills these from the singleton according to the beacon types it reports.
 * It also registers this fragment as a connection listener that shows or hides the write buttons,
 * and onDestroyView removes it. The buttons open EddystoneBeaconConfigurationFragment with the
 * displayed values, or the advanced settings dialog. The public read and set methods refresh the
 * display afterwards, and the set methods and dismissDialog close the dialogs this fragment
 * opened.
 */
package com.bratavio.beaconmaker.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavio.beaconmaker.R;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

public class EddystoneFragment extends BaseFragment implements View.OnClickListener,
        BeaconManagerSingleton.ConnectedListener
{
    private BeaconManagerSingleton mSingleton;

    private LinearLayout mURLContainer;
    private LinearLayout mUUIDContainer;
    private LinearLayout mTLMContainer;
    private LinearLayout mButtonLayout;
    private TextView mTextBeaconEddystoneURI;
    private TextView mTextBeaconEddystoneUUID;
    private TextView mTextBeaconEddystoneNameSpace;
    private TextView mTextBeaconEddystoneTemperature;
    private TextView mTextBeaconEddystoneBatteryVoltage;

    /**
     * Kept so setEddystoneUID and setEddystoneURL can close the dialog after a write. It holds the
     * last one opened, or null before any.
     */
    private EddystoneBeaconConfigurationFragment mEddystoneBeaconConfigurationFragment;
    private AdvancedSettingBeaconConfigurationFragment mAdvancedSettingBeaconConfigurationFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.eddystone_fragment, container, false);

        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

        mTLMContainer = (LinearLayout)view.findViewById(R.id.containerTLMBeacon);
        mURLContainer = (LinearLayout)view.findViewById(R.id.containerURLBeacon);
        mUUIDContainer = (LinearLayout)view.findViewById(R.id.containerUUIDBeacon);

        mTextBeaconEddystoneUUID = (TextView) view.findViewById(R.id.txtBeaconEddystoneUUID);
        mTextBeaconEddystoneNameSpace = (TextView) view.findViewById(R.id.txtBeaconEddystoneNameSpace);
        mTextBeaconEddystoneURI = (TextView) view.findViewById(R.id.txtBeaconEddystoneURI);
        mTextBeaconEddystoneTemperature = (TextView) view.findViewById(R.id.txtBeaconEddystoneTemperature);
        mTextBeaconEddystoneBatteryVoltage = (TextView) view.findViewById(R.id.txtBeaconEddystoneBatteryVoltage);
        mButtonLayout = (LinearLayout)view.findViewById(R.id.container_eddystonebeacon_buttons);

        // The return value of the registration is applied at once as the connection state, so the
        // write buttons start out matching it without waiting for a change.
        boolean connection = mSingleton.addConnectecListener(this);
        connectionChanged(connection);

        // These type checks only ever make containers visible, never hide them. An S_BEACON shows
        // all three.
        if (mSingleton.hasBeaconType(BeaconType.S_BEACON))
        {
            mURLContainer.setVisibility(View.VISIBLE);
            mUUIDContainer.setVisibility(View.VISIBLE);
            mTLMContainer.setVisibility(View.VISIBLE);
        }

        if (mSingleton.hasBeaconType(BeaconType.EDDYSTONE_URL_BEACON))
        {
            mTextBeaconEddystoneURI.setText(mSingleton.getCurrentEddystoneUrlBeacon().getURL());
            mURLContainer.setVisibility(View.VISIBLE);
        }

        if (mSingleton.hasBeaconType(BeaconType.EDDYSTONE_UID_BEACON))
        {
            // The instance id fills the field named UUID and the namespace its own field, both as
            // hex with an empty separator. The log lines below use ':' between bytes instead.
            mTextBeaconEddystoneUUID.setText(EncryptUtilis.b2hexString(mSingleton.getCurrentEddystoneUIDBeacon().getInstanceId(), 0,
                    mSingleton.getCurrentEddystoneUIDBeacon().getInstanceId().length, ""));
            mTextBeaconEddystoneNameSpace.setText(EncryptUtilis.b2hexString(mSingleton.getCurrentEddystoneUIDBeacon().getNameSpace(), 0,
                    mSingleton.getCurrentEddystoneUIDBeacon().getNameSpace().length, ""));

            Log.d("Name Space:", EncryptUtilis.b2hexString(mSingleton.getCurrentEddystoneUIDBeacon().getNameSpace(), 0,
                    mSingleton.getCurrentEddystoneUIDBeacon().getNameSpace().length, ":"));
            Log.d("Instance Id:", EncryptUtilis.b2hexString(mSingleton.getCurrentEddystoneUIDBeacon().getInstanceId(), 0,
                    mSingleton.getCurrentEddystoneUIDBeacon().getInstanceId().length, ":"));
            mUUIDContainer.setVisibility(View.VISIBLE);
        }

        // TLM values are filled only when the singleton has a TLM beacon, but the container is
        // shown either way. The button layout is then hidden for these types even if
        // connectionChanged(true) just showed it, and a later connectionChanged(true) shows it
        // again.
        if (mSingleton.hasBeaconType(BeaconType.EDDYSTONE_TLM_BEACON) || mSingleton.hasBeaconType(BeaconType.S_BEACON))
        {
            if (mSingleton.getCurrentEddystoneTLMBeacon() != null)
            {
                mTextBeaconEddystoneTemperature.setText("" + mSingleton.getCurrentEddystoneTLMBeacon().getTemperature());
                mTextBeaconEddystoneBatteryVoltage.setText("" + mSingleton.getCurrentEddystoneTLMBeacon().getBattery());
            }
            mTLMContainer.setVisibility(View.VISIBLE);
            mButtonLayout.setVisibility(View.GONE);
        }

        // One local variable serves both buttons; onClick tells them apart by view id.
        AppCompatButton mButton = (AppCompatButton)view.findViewById(R.id.btnWriteEddystoneBeaconConfiguration);
        mButton.setOnClickListener(this);

        mButton = (AppCompatButton)view.findViewById(R.id.btnWriteEddystoneBeaconAdvancedConfiguration);
        mButton.setOnClickListener(this);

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
        switch (view.getId())
        {
            case R.id.btnWriteEddystoneBeaconConfiguration:
                mEddystoneBeaconConfigurationFragment = new EddystoneBeaconConfigurationFragment();
                // Instance id text first, then namespace, as the dialog's fillUID splits it into
                // 12 + 20 characters. For example, 'aabbccddeeff' + '00112233445566778899'.
                mEddystoneBeaconConfigurationFragment.setData(mTextBeaconEddystoneURI.getText().toString(),
                        mTextBeaconEddystoneUUID.getText().toString() + mTextBeaconEddystoneNameSpace.getText().toString());
                mEddystoneBeaconConfigurationFragment.show(getFragmentManager(), "eddystoneBeacon");
                break;
            case R.id.btnWriteEddystoneBeaconAdvancedConfiguration:
                mAdvancedSettingBeaconConfigurationFragment = new AdvancedSettingBeaconConfigurationFragment();
                mAdvancedSettingBeaconConfigurationFragment.setData((byte) -1);
                mAdvancedSettingBeaconConfigurationFragment.show(getFragmentManager(), "eddystoneconfiguration");
                break;
        }
    }

    /**
     * Packs the namespace, then the instance id, into a 16-byte buffer. Together they must fit in
     * 16 bytes or put throws BufferOverflowException, and shorter arrays leave zero bytes at the
     * end. The UUID is read back as two longs, bytes 0 to 7 and then 8 to 15, while the fields
     * show the raw arrays as hex.
     */
    public void readEddystoneUID(byte[] nameSpace, byte[] instanceId)
    {
        Log.d("Name Space:", EncryptUtilis.b2hexString(nameSpace, 0, nameSpace.length, ":"));
        Log.d("Instace Id:", EncryptUtilis.b2hexString(instanceId, 0, instanceId.length, ":"));

        // create byte array to ead from
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.put(nameSpace);
        buffer.put(instanceId);
        ((Buffer) buffer).rewind();

        UUID fromBytes = new UUID(buffer.getLong(), buffer.getLong());

        mUUIDContainer.setVisibility(View.VISIBLE);
        mTextBeaconEddystoneUUID.setText(EncryptUtilis.b2hexString(instanceId, 0, instanceId.length, ""));
        mTextBeaconEddystoneNameSpace.setText(EncryptUtilis.b2hexString(nameSpace, 0, nameSpace.length, ""));
    }

    public void readEddystoneURL(String URL)
    {
        mURLContainer.setVisibility(View.VISIBLE);
        mTextBeaconEddystoneURI.setText(URL);
    }

    /**
     * Same display update as readEddystoneUID, then closes the configuration dialog, whose
     * onDismiss also closes its write spinner.
     */
    public void setEddystoneUID(byte[] nameSpace, byte[] instanceId)
    {
        Log.d("Name Space:", EncryptUtilis.b2hexString(nameSpace, 0, nameSpace.length, ":"));
        Log.d("Instace Id:", EncryptUtilis.b2hexString(instanceId, 0, instanceId.length, ":"));

        // create byte array to ead from
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.put(nameSpace);
        buffer.put(instanceId);
        ((Buffer) buffer).rewind();

        UUID fromBytes = new UUID(buffer.getLong(), buffer.getLong());

        mUUIDContainer.setVisibility(View.VISIBLE);
        mTextBeaconEddystoneUUID.setText(EncryptUtilis.b2hexString(instanceId, 0, instanceId.length, ""));
        mTextBeaconEddystoneNameSpace.setText(EncryptUtilis.b2hexString(nameSpace, 0, nameSpace.length, ""));

        if (mEddystoneBeaconConfigurationFragment != null)
            mEddystoneBeaconConfigurationFragment.dismiss();
    }

    /**
     * The null check covers calls made before the write button has ever opened a dialog.
     */
    public void setEddystoneURL(String URL)
    {
        mURLContainer.setVisibility(View.VISIBLE);
        mTextBeaconEddystoneURI.setText(URL);

        if (mEddystoneBeaconConfigurationFragment != null)
            mEddystoneBeaconConfigurationFragment.dismiss();
    }

    /**
     * Called once from onCreateView with the current state and again through the listener
     * registered there. Buttons are visible only while connected.
     */
    @Override
    public void connectionChanged(boolean connection)
    {
        if (connection)
            mButtonLayout.setVisibility(View.VISIBLE);
        else
            mButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Null checks cover calls made before onCreateView has found the views. The unit is appended,
     * so '3.0' becomes '3.0 V'.
     */
    public void setBatteryText(String status)
    {
        if (mTextBeaconEddystoneBatteryVoltage != null)
            mTextBeaconEddystoneBatteryVoltage.setText(status + " V");
    }
    /**
     * For example, '21.5' becomes '21.5 °C'.
     */
    public void setTemperatureText(String status)
    {
        if (mTextBeaconEddystoneTemperature != null)
            mTextBeaconEddystoneTemperature.setText(status + " \u00B0C");
    }

    /**
     * Closes the advanced settings dialog opened by onClick, and does nothing if none has been
     * opened.
     */
    public void dismissDialog()
    {
        if(mAdvancedSettingBeaconConfigurationFragment != null)
            mAdvancedSettingBeaconConfigurationFragment.dismiss();
    }
}
