/*
 * Dialog for editing one advertisement type's advertising rates, tx powers and connection rates.
 * setData picks the type before the view exists. onCreateView binds the spinners and fields, shows
 * the Eddystone chooser only for type 10, and prefills everything through fillSavedSettings from
 * the configuration held by BeaconManagerSingleton. Picking another entry in the Eddystone chooser
 * switches the type and refills. Save checks the connection-rate text, writes the chosen values to
 * the current SBeacon and shows a progress dialog, which onDismiss closes.
 */
package com.bratavio.beaconmaker.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bratavio.beaconmaker.R;
import com.bratavio.beaconmaker.domain.BeaconFrameTypeConnectionRate;
import com.bratavio.beaconmaker.domain.BeaconFrameTypeIntervalTxPower;
import com.bratavio.beaconmaker.domain.Configuration;
import com.bratavio.beaconmaker.util.BeaconManagerSingleton;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AdvancedSettingBeaconConfigurationFragment extends DialogFragment implements View.OnClickListener {

    private AppCompatButton btnConfiguration, mSave, mCancel;
    private View rootView;
    private Spinner spinnerDayRate, spinnerNightRate, spinnerDayTx, spinnerNightTx;
    /**
     * The type being edited. setData sets it, and setBeaconTypeSelection replaces it whenever a
     * listed Eddystone type is loaded, so Save writes for the type the chooser shows.
     */
    private byte advType;
    private EditText txtUUID, txtURL;
    private EditText txtConnetableRate;
    private EditText txtNonConnectableRate;
    private String[] advRatesDescriptions;
    private String[] txPowerDescriptions;

    private Configuration configuration;

    private ProgressDialog mProgressDialog;

    private Spinner cmbEddystoneBeacons;

    /**
     * Spinner positions index this list directly, so its order must match the tx power spinners'
     * entries. It must also stay ascending, because setTxSelection places saved values between
     * neighbouring entries.
     */
    private byte[] txPowers = {(byte) (-50), (byte) (-40), (byte) (-20), (byte) (-16), (byte) (-12), (byte) (-8), (byte) (-4), (byte) (0), (byte) (4), (byte) (5)};
    /**
     * Rates are chosen by spinner position. Save stores 1 divided by the rate, so position 0
     * writes 1f/0f, which float arithmetic turns into Infinity instead of throwing.
     */
    private float[] advRates = {0f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 2f, 3f, 5f, 10f};

    /**
     * Types offered by the Eddystone chooser, by position. Position 2, type 13, is the one shown
     * without connection rates.
     */
    private byte advEddystones[] = {10, 12, 13};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is dropped before show(), because a window feature must be requested
        // before content is added. The widened width is applied after the dialog is shown.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }

    public AdvancedSettingBeaconConfigurationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.advanced_beacon_configuration_fragment, container, false);
        Log.e("Rates", "rates: " + advRates.length);
        advRatesDescriptions = getResources().getStringArray(R.array.advertisement_rates);
        txPowerDescriptions = getResources().getStringArray(R.array.transmition_power);

        spinnerDayRate = (Spinner) rootView.findViewById(R.id.spinnerEddystoneAdvRates);

        spinnerNightRate = (Spinner) rootView.findViewById(R.id.spinnerEddystoneNigthAdvRates);

        spinnerDayTx = (Spinner) rootView.findViewById(R.id.spinnerEddystoneTxPower);

        spinnerNightTx = (Spinner) rootView.findViewById(R.id.spinnerEddystoneNightTxPower);

        cmbEddystoneBeacons = (Spinner) rootView.findViewById(R.id.spinnerEddystoneBeacons);

        txtConnetableRate = (EditText) rootView.findViewById(R.id.txtConnectableRate);
        txtNonConnectableRate = (EditText) rootView.findViewById(R.id.txtNonConnectableRate);

        cmbEddystoneBeacons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 2 hides the connection-rate fields and any other position shows them.
                // getView() returns the rootView built in this method.
                if(position == 2){
                    LinearLayout llconnection_rates_container = (LinearLayout) getView().findViewById(R.id.connection_rates_container);
                    llconnection_rates_container.setVisibility(View.GONE);
                }else{
                    LinearLayout llconnection_rates_container = (LinearLayout) getView().findViewById(R.id.connection_rates_container);
                    llconnection_rates_container.setVisibility(View.VISIBLE);
                }
                // Each pick reloads the stored settings for that type, replacing what the spinners
                // and fields showed.
                fillSavedSettings(advEddystones[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        mSave = (AppCompatButton) rootView.findViewById(R.id.btnSaveAdvancedConfiguration);
        mSave.setOnClickListener(this);

        mCancel = (AppCompatButton) rootView.findViewById(R.id.btnCancel);
        mCancel.setOnClickListener(this);

        // Type 10 shows the Eddystone chooser. Every other type hides both the chooser and the
        // connection-rate fields, leaving only rates and tx powers.
        if (advType == 10) {
            LinearLayout container_eddystones = (LinearLayout) rootView.findViewById(R.id.container_eddystones);
            container_eddystones.setVisibility(View.VISIBLE);
        } else {

            LinearLayout llconnection_rates_container = (LinearLayout) rootView.findViewById(R.id.connection_rates_container);
            llconnection_rates_container.setVisibility(View.GONE);

            LinearLayout container_eddystones = (LinearLayout) rootView.findViewById(R.id.container_eddystones);
            container_eddystones.setVisibility(View.GONE);
        }

        Log.e("Dialog", "was called: " + advType);
        // Prefilling here needs setData to have run first; otherwise advType still holds its
        // default 0.
        fillSavedSettings(advType);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == mSave) {

            if (advType == -1) {
                advType = advEddystones[cmbEddystoneBeacons.getSelectedItemPosition()];
            }

            // Values go to the beacon the singleton holds as current, not to the Configuration the
            // fields were filled from.
            SBeacon sbeacon = (SBeacon) BeaconManagerSingleton.getSingleton(this.getActivity()).getCurrentBeacon();

            // Connection rates must be whole numbers within -128..127; other text is refused
            // before anything is written.
            try {
                if (!txtConnetableRate.getText().toString().isEmpty() && !txtNonConnectableRate.getText().toString().isEmpty()) {
                    Byte.valueOf(txtConnetableRate.getText().toString());
                    Byte.valueOf(txtNonConnectableRate.getText().toString());
                }
            } catch (NumberFormatException e) {
                Snackbar.make(v, "Invalid connection rate", Snackbar.LENGTH_SHORT).show();
                return;
            }

            Log
                    .e("TxAdvanced:", "AdvType:" + advType
                            + " txEnergySaving:" + txPowers[spinnerNightTx.getSelectedItemPosition()]
                            + " txStandard:" + txPowers[spinnerDayTx.getSelectedItemPosition()]
                            + " advenergySaving:" + 1 / (advRates[spinnerNightRate.getSelectedItemPosition()])
                            + " advSatndard:" + 1 / (advRates[spinnerDayRate.getSelectedItemPosition()]));
            // Night spinners feed the energy-saving fields and day spinners the standard ones.
            // Rates are inverted, so choosing 0.5 writes 2.0 and choosing 2 writes 0.5.
            sbeacon.setFrameTypeIntervalTxPower(
                    advType,
                    txPowers[spinnerNightTx.getSelectedItemPosition()],
                    txPowers[spinnerDayTx.getSelectedItemPosition()],
                    1f / (advRates[spinnerNightRate.getSelectedItemPosition()]),
                    1f / (advRates[spinnerDayRate.getSelectedItemPosition()])
            );

            //validate connection rates
            if(!txtConnetableRate.getText().toString().isEmpty() && !txtNonConnectableRate.getText().toString().isEmpty()){
                // Both fields must be non-empty, and only types 12, 10 and 3 get connection rates.
                // Their text was checked above.
                if(txtConnetableRate.getVisibility() == View.VISIBLE) {
                    if (advType == 12) {
                        sbeacon.setFrameTypeConnectionRates(
                                (byte) 12,
                                Byte.valueOf(txtConnetableRate.getText().toString()),
                                Byte.valueOf(txtNonConnectableRate.getText().toString())
                        );
                    } else if (advType == 10) {
                        sbeacon.setFrameTypeConnectionRates(
                                (byte) 10,
                                Byte.valueOf(txtConnetableRate.getText().toString()),
                                Byte.valueOf(txtNonConnectableRate.getText().toString())
                        );
                    } else if (advType == 3) {
                        sbeacon.setFrameTypeConnectionRates(
                                (byte) 3,
                                Byte.valueOf(txtConnetableRate.getText().toString()),
                                Byte.valueOf(txtNonConnectableRate.getText().toString())
                        );
                    }
                }
            }

            // This indeterminate progress dialog stays up until this fragment is dismissed, and
            // onDismiss then closes it.
            mProgressDialog = ProgressDialog.show(this.getActivity(), "", "Writing advanced configuration...", true);

        } else {
            // Cancel, or any view other than Save, closes the dialog without writing anything.
            this.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // mProgressDialog stays null until Save has been pressed, hence the check.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void setData(byte advType) {
        // -1 becomes 10, the type that shows the Eddystone chooser. onCreateView reads advType, so
        // this must be called before the dialog is shown.
        this.advType = (advType == -1) ? 10 : advType;
    }

    public void fillSavedSettings(byte advType) {

        // The configuration is fetched again on every call, and fetched first because the three
        // methods after setBeaconTypeSelection read it.
        configuration = BeaconManagerSingleton.getSingleton(this.getActivity()).getBeaconConfiguration();

        // Runs first so that this.advType and the chooser match the type being loaded.
        setBeaconTypeSelection(advType);

        setRateSelection(advType);

        setConnectionrates(advType);

        setTxSelection(advType);

    }

    private void setBeaconTypeSelection(byte advType) {
        for (int i = 0; i < this.advEddystones.length; i++) {
            // A type outside advEddystones leaves both this.advType and the chooser as they were.
            if (this.advEddystones[i] == advType) {
                this.advType = advType;
                cmbEddystoneBeacons.setSelection(i);
                break;
            }
        }
    }

    /**
     * For each tx power, selects the first list entry at or above it. A saved -10 lies above -12
     * and at most -8, so position 5 is chosen, and a saved 0 picks position 7.
     */
    public void setTxSelection(byte advType) {
        BeaconFrameTypeIntervalTxPower beaconIntervalTxPower = configuration.getFrameTypeIntervalTxPower(advType);
        if (beaconIntervalTxPower != null) {

            // Lower bound of the first bucket, so a saved value of -127 or less matches no entry
            // and leaves the spinner where it was.
            byte previous = (byte) (-127);

            byte current;
            for (int i = 0; i < txPowers.length; i++) {
                current = txPowers[i];

                if (beaconIntervalTxPower.getTxStandard() > previous && beaconIntervalTxPower.getTxStandard() <= current) {
                    spinnerDayTx.setSelection(i);
                }

                if (beaconIntervalTxPower.getTxEnergySaving() > previous && beaconIntervalTxPower.getTxEnergySaving() <= current) {
                    spinnerNightTx.setSelection(i);
                }

                previous = current;
            }

            // Values above 5, the last entry, fall in no bucket, so they are set to the last
            // position here.
            if (beaconIntervalTxPower.getTxStandard() > 5)
                spinnerDayTx.setSelection(txPowers.length - 1);
            if (beaconIntervalTxPower.getTxEnergySaving() > 5)
                spinnerNightTx.setSelection(txPowers.length - 1);

        }
    }

    /**
     * Turns each stored float back into a rate and selects the entry equal to it. The conversion
     * does not depend on i, so every pass computes the same adStandar and adSaving.
     */
    public void setRateSelection(byte advType) {
        BeaconFrameTypeIntervalTxPower beaconIntervalTxPower = configuration.getFrameTypeIntervalTxPower(advType);
        if (beaconIntervalTxPower != null) {

            float adStandar = 0;
            float adSaving = 0;
            for (int i = 0; i < advRates.length; i++) {

                // A stored value below 1 but not zero is inverted and truncated to a whole rate,
                // so 0.5 gives 2, position 10. A stored zero stays 0, position 0.
                if (beaconIntervalTxPower.getAdvStandard() < 1) {
                    adStandar = (beaconIntervalTxPower.getAdvStandard() != 0) ? (int) (1 / beaconIntervalTxPower.getAdvStandard()) : 0;
                } else {
                    // From 1 up, the inverse is at most 1: a stored 1 gives rate 1 at position 9,
                    // and 2.0 gives 0.5 at position 4. Fractions are rounded half up to one
                    // decimal, so 3.0 gives 0.333 and then 0.3, position 2. Infinity gives 0,
                    // position 0.
                    adStandar = 1 / beaconIntervalTxPower.getAdvStandard();
                    if (adStandar < 1) {
                        // Locale.US fixes the decimal point, so Float.parseFloat can read the
                        // formatted text back whatever the device locale.
                        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                        df.setRoundingMode(RoundingMode.HALF_UP);
                        String formattedRate = df.format(adStandar);

                        adStandar = Float.parseFloat(formattedRate);
                    }
                }

                if (beaconIntervalTxPower.getAdvEnergySaving() < 1) {
                    adSaving = (beaconIntervalTxPower.getAdvEnergySaving() != 0) ? (int) (1 / beaconIntervalTxPower.getAdvEnergySaving()) : 0;
                } else {
                    adSaving = 1 / beaconIntervalTxPower.getAdvEnergySaving();
                    if (adSaving < 1) {
                        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                        df.setRoundingMode(RoundingMode.HALF_UP);
                        String formattedRate = df.format(adSaving);

                        adSaving = Float.parseFloat(formattedRate);
                    }
                }


                // Equality is exact, so a converted rate that is not in advRates selects nothing
                // and leaves the spinner as it was.
                if (advRates[i] == adStandar) {
                    spinnerDayRate.setSelection(i);
                }

                if (advRates[i] == adSaving) {
                    spinnerNightRate.setSelection(i);

                }

            }


        }
    }


    /**
     * Fills the two text fields only when a rate is stored for the type. Otherwise they keep
     * whatever text they held before.
     */
    public void setConnectionrates(byte advType) {

        BeaconFrameTypeConnectionRate beaconFrameTypeConnectionRate = configuration.getFrameTypeConnectionRate(advType);

        if (beaconFrameTypeConnectionRate != null) {
            txtConnetableRate.setText(String.valueOf(beaconFrameTypeConnectionRate.getConnectable()));
            txtNonConnectableRate.setText(String.valueOf(beaconFrameTypeConnectionRate.getNonConnectable()));
        }

    }
}
