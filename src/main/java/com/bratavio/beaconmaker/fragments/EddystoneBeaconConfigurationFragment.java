/*
 * Shows a full-width dialog for editing the current beacon's Eddystone UID, typed as hex for a
 * 10-byte namespace and a 6-byte instance id, and its Eddystone URL. It writes either one to the
 * beacon returned by BeaconManagerSingleton. The caller stores the starting values with setData
 * before the dialog is shown, and onCreateView reads them, splitting the 32-character UID string
 * through fillUID. A write hands the bytes or URL to the ConfigurableBeacon and opens an
 * indeterminate progress dialog, which stays up until this dialog is dismissed and onDismiss
 * closes it.
 */
package com.bratavio.beaconmaker.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.bratavio.beaconmaker.R;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

public class EddystoneBeaconConfigurationFragment extends DialogFragment implements View.OnClickListener
{
    private EditText txtUUID;
    private EditText txtNamSpace;
    private EditText txtURL;

    private AppCompatButton btnUIDConfiguration;
    private AppCompatButton btnURLConfiguration;
    private AppCompatButton btnRandomUID;
    private AppCompatButton mCancel;

    private BeaconManagerSingleton mSingleton;
    /**
     * Spinner of the last write started from this dialog; null until a write begins.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Starting values from setData, read only in onCreateView, so setData must run before the
     * dialog's view is built.
     */
    private String URL;
    private String uuid;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The window's attributes are copied, widened to the full screen width with the height
        // wrapping the content, and applied only after show() below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();

        dialog.getWindow().setAttributes(params);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.eddystone_beacon_configuration_fragment, container, false);

        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

        txtUUID = (EditText) view.findViewById(R.id.txtBeaconEddystoneUUID);
        txtNamSpace = (EditText) view.findViewById(R.id.txtBeaconEddystoneNameSpace);
        txtURL = (EditText) view.findViewById(R.id.txtBeaconEddystoneURL);

        // fillUID expects the instance id hex first and the namespace hex after it, so the first
        // 12 characters land in txtUUID and the last 20 in txtNamSpace.
        fillUID(this.uuid);
        txtURL.setText(this.URL);

        btnUIDConfiguration = (AppCompatButton) view.findViewById(R.id.btnUIDConfiguration);
        btnUIDConfiguration.setOnClickListener(this);

        btnURLConfiguration = (AppCompatButton) view.findViewById(R.id.btnURLConfiguration);
        btnURLConfiguration.setOnClickListener(this);

        mCancel = (AppCompatButton) view.findViewById(R.id.btnCancel);
        mCancel.setOnClickListener(this);

        btnRandomUID = (AppCompatButton) view.findViewById(R.id.btnRandomUID);
        btnRandomUID.setOnClickListener(this);

        return view;
    }

    /**
     * Validates by inserting dashes in an 8-4-4-4-12 pattern so UUID.fromString can reject text
     * that is not hex. Any failure, including a null uuid, is swallowed and both fields are left
     * unset. Example: 'aabbccddeeff00112233445566778899' puts 'aabbccddeeff' in the instance id
     * field and '00112233445566778899' in the namespace field.
     */
    public void fillUID(String uuid)
    {
        try
        {
            // validate UUID
            UUID uid = UUID.fromString(uuid.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})",
                    "$1-$2-$3-$4-$5"));

            // create byte array to ead from
            ByteBuffer buffer = ByteBuffer.allocate(16);
            // put UUID in buffer
            buffer.putLong(uid.getMostSignificantBits());
            buffer.putLong(uid.getLeastSignificantBits());
            ((Buffer) buffer).rewind();

            byte[] namespaceBytes = new byte[10];
            buffer.get(namespaceBytes, 0, namespaceBytes.length);

            byte[] instanceIdBytes = new byte[6];
            buffer.get(instanceIdBytes, 0, instanceIdBytes.length);

            // The split is taken from the text as given, not from the parsed UUID, so its letter
            // case is kept.
            txtUUID.setText(uuid.substring(0,12));
            txtNamSpace.setText(uuid.substring(12,32));
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v == btnUIDConfiguration)
        {
            UUID uid;

            try
            {
                // Namespace comes first here, the reverse of the order fillUID receives. 20
                // namespace hex digits plus 12 instance id hex digits make the required 32.
                String tempUUID = txtNamSpace.getText().toString() + txtUUID.getText().toString();
                if (tempUUID.length() != 32)
                {
                    Snackbar.make(v, "Invalid Instance Id or Name Space", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // validate UUID
                uid = UUID.fromString(tempUUID.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})",
                        "$1-$2-$3-$4-$5"));
            }
            catch (Exception ex)
            {
                // Also reached when all 32 characters are word characters but not all hex, for
                // example a 'g' in the namespace, because UUID.fromString then throws.
                Snackbar.make(v, "Invalid Instance Id or Name Space", Snackbar.LENGTH_SHORT).show();
                return;
            }

            // create byte array to ead from
            ByteBuffer buffer = ByteBuffer.allocate(16);
            // put UUID in buffer
            buffer.putLong(uid.getMostSignificantBits());
            buffer.putLong(uid.getLeastSignificantBits());
            ((Buffer) buffer).rewind();

            // The first 10 of the 16 bytes are the namespace and the last 6 the instance id,
            // matching the 20 + 12 digit split of the text. For example, namespace
            // '00112233445566778899' gives bytes 0x00 to 0x99, and instance id 'aabbccddeeff'
            // gives 0xaa to 0xff.
            byte[] namespaceBytes = new byte[10];
            buffer.get(namespaceBytes, 0, namespaceBytes.length);

            byte[] instanceIdBytes = new byte[6];
            buffer.get(instanceIdBytes, 0, instanceIdBytes.length);

            // The cast assumes the singleton's current beacon is a ConfigurableBeacon.
            ConfigurableBeacon sbeacon = (ConfigurableBeacon) mSingleton.getCurrentBeacon();
            sbeacon.setEddystoneUID(namespaceBytes, instanceIdBytes);

            // EddystoneFragment.setEddystoneUID dismisses this dialog once it has the new values,
            // and onDismiss then closes this spinner.
            mProgressDialog = ProgressDialog.show(getActivity(), "",
                    "Writing Eddystone UID configuration...", true);

        }
        else if(v == btnURLConfiguration)
        {
            // Only an empty URL is rejected; any other text goes to the beacon unchanged.
            if (txtURL.getText().toString().isEmpty())
            {
                Snackbar.make(v, "Invalid URL", Snackbar.LENGTH_SHORT).show();
                return;
            }
            else
            {
                ConfigurableBeacon sbeacon = (ConfigurableBeacon)mSingleton.getCurrentBeacon();
                sbeacon.setEddystoneUrl(txtURL.getText().toString());

                mProgressDialog = ProgressDialog.show(getActivity(), "",
                        "Writing Eddystone URL configuration...", true);
            }
        }
        else if(v == mCancel)
        {
            dismiss();
        }
        else if(v == btnRandomUID)
        {
            // Generating  a UUID randomly
            UUID uid = UUID.randomUUID();

            // create byte array to ead from
            ByteBuffer buffer = ByteBuffer.allocate(16);
            // put UUID in buffer
            buffer.putLong(uid.getMostSignificantBits());
            buffer.putLong(uid.getLeastSignificantBits());
            ((Buffer) buffer).rewind();

            byte[] namespaceBytes = new byte[10];
            buffer.get(namespaceBytes, 0, namespaceBytes.length);

            byte[] instanceIdBytes = new byte[6];
            buffer.get(instanceIdBytes, 0, instanceIdBytes.length);

            // The random bytes only fill the two fields as separator-free hex. Nothing is written
            // until the UID button is pressed, which re-reads and validates the fields.
            String sNameSpace = EncryptUtilis.b2hexString(namespaceBytes, 0, namespaceBytes.length, "");
            String sInstanceId= EncryptUtilis.b2hexString(instanceIdBytes, 0, instanceIdBytes.length, "");

            txtUUID.setText(sInstanceId);
            txtNamSpace.setText(sNameSpace);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // A progress dialog exists only if a write was started, and closing it here keeps it from
        // outliving this dialog.
        if(mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * Must be called before show(). uuid is the instance id hex followed by the namespace hex, the
     * order in which fillUID splits it.
     */
    public void setData(String URL, String uuid)
    {
        this.URL  = URL;
        this.uuid = uuid;
    }
}
