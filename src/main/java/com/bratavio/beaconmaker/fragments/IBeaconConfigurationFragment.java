/*
 * Shows a full-width dialog for editing an iBeacon's UUID, major and minor, and writes them to the
 * beacon returned by BeaconManagerSingleton. The caller sets starting values through setData
 * before showing it, and onCreateView copies them into the fields. The configure button validates
 * the UUID, then the minor and the major. Only when all three pass does it write the UUID, then
 * major and minor, to the ConfigurableBeacon and open a progress dialog that onDismiss closes.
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

import java.util.UUID;

public class IBeaconConfigurationFragment extends DialogFragment implements View.OnClickListener
{
    private EditText txtUUID;
    private EditText txtMajor;
    private EditText txtMinor;

    private AppCompatButton btnConfiguration;
    private AppCompatButton btnCancel;

    private BeaconManagerSingleton mSingleton;
    private ProgressDialog mProgressDialog;

    /**
     * Set by setData. If it is never called, major and minor stay 0 and the fields show '0', while
     * uuid stays null and its field is empty.
     */
    private int major;
    private int minor;
    private String uuid;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Widens the window to the screen width with the height wrapping the content, and applies
        // this only after show() below.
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
        View view = inflater.inflate(R.layout.ibeacon_configuration_fragment, container, false);

        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

        txtUUID = (EditText) view.findViewById(R.id.txtBeaconUUID);
        txtMajor = (EditText) view.findViewById(R.id.txtBeaconMajor);
        txtMinor = (EditText) view.findViewById(R.id.txtBeaconMinor);
        btnConfiguration = (AppCompatButton) view.findViewById(R.id.btnIBeaconConfiguration);
        btnConfiguration.setOnClickListener(this);

        btnCancel = (AppCompatButton) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        txtUUID.setText(this.uuid);
        txtMajor.setText(String.valueOf(this.major));
        txtMinor.setText(String.valueOf(this.minor));

        return view;
    }

    @Override
    public void onClick(View v)
    {
        if (v == btnConfiguration)
        {
            // The cast runs before any validation, so it assumes the current beacon is a
            // ConfigurableBeacon even when the input is then rejected.
            ConfigurableBeacon sbeacon = (ConfigurableBeacon) mSingleton.getCurrentBeacon();
            UUID uid;
            try
            {
                // Any text UUID.fromString refuses shows the snackbar and writes nothing.
                uid = UUID.fromString(txtUUID.getText().toString());
            }
            catch (Exception ex)
            {
                Snackbar.make(v, "Invalid UUID", Snackbar.LENGTH_SHORT).show();
                return;
            }

            // Minor is checked before major, so with both invalid only the minor message shows.
            if (!isValidValue(txtMinor.getText().toString()))
            {
                Snackbar.make(v, "Invalid minor value", Snackbar.LENGTH_SHORT).show();
            }
            else if (!isValidValue(txtMajor.getText().toString()))
            {
                Snackbar.make(v, "Invalid major value", Snackbar.LENGTH_SHORT).show();
            }
            else
            {
                sbeacon.setIBeaconUUID(uid);
                // parseInt cannot fail here, because isValidValue already accepted both strings as
                // 1 to 5 digits.
                sbeacon.setIBeaconMajorMinor(Integer.parseInt(txtMajor.getText().toString()),
                        Integer.parseInt(txtMinor.getText().toString()));

                // Kept in mProgressDialog so onDismiss can close it along with this dialog.
                mProgressDialog = ProgressDialog.show(getActivity(), "",
                        "Writing IBeacon configuration...", true);
            }
        }
        else if (v == btnCancel)
            dismiss();
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if(mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * Major and minor are 16-bit values: 1 to 5 digits, at most 65535.
     */
    private static boolean isValidValue(String value)
    {
        // The regex runs first, so parseInt only ever sees digits. For example, '65536' fails the
        // range, '-1' and '' fail the regex, and '007' passes as 7.
        return value.matches("\\d{1,5}") && Integer.parseInt(value) <= 0xFFFF;
    }

    /**
     * Must be called before show(). A null or empty uuid becomes a random one, so the UUID field
     * opens with text that UUID.fromString accepts.
     */
    public void setData(String uuid, int major, int minor)
    {
        // set UUID
        if (uuid == null || uuid.isEmpty())
        {
            // create random UUID
            uuid = UUID.randomUUID().toString();
        }

        this.uuid  = uuid;
        this.major = major;
        this.minor = minor;
    }
}
