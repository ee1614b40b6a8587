package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the beacon SDK, which can't be had here: the maker's own sBeacon frame. The
 * stand-in's layout is the manufacturer data of company 0xFFFF: device type (1 byte), battery in
 * tenths of a volt (1), temperature in whole degrees Celsius, signed (1), then the SID as ASCII text.
 */
public class SBeacon extends ConfigurableBeacon {
    public static final int COMPANY_ID = 0xFFFF;
    /** Firmware images go to the device in chunks of this many bytes. */
    public static final int FIRMWARE_CHUNK = 20;
    /** Error code for an image the device can't take. */
    public static final int FIRMWARE_ERROR_EMPTY_IMAGE = 1;

    private int mDeviceType;
    private float mBattery;
    private String mSId;

    public SBeacon(BluetoothDevice device, Map<BeaconType, Beacon> group) {
        super(device, BeaconType.S_BEACON, group);
    }

    @Override
    public void read(byte[] frame) {
        mDeviceType = frame[0] & 0xFF;
        mBattery = (frame[1] & 0xFF) / 10f;
        mTemperature = frame[2];
        mSId = new String(Arrays.copyOfRange(frame, 3, frame.length), StandardCharsets.US_ASCII);
    }

    public String getsId() {
        return mSId;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    /** Battery voltage in V. */
    public float getBattery() {
        return mBattery;
    }

    /**
     * Takes the image in chunks, reporting the share sent up to 100, then restarts on it, which
     * drops the link. An empty image fails, and the link drops too.
     */
    public void updateFirmware(byte[] image) {
        if (!connected())
            return;
        if (image == null || image.length == 0) {
            answer(l -> l.onFailedToUpdateFirmware(FIRMWARE_ERROR_EMPTY_IMAGE));
        } else {
            for (int sent = FIRMWARE_CHUNK; sent < image.length + FIRMWARE_CHUNK; sent += FIRMWARE_CHUNK) {
                final double progress = 100.0 * Math.min(sent, image.length) / image.length;
                answer(l -> l.onUpdateFirmware(progress));
            }
        }
        mConnected = false;
        answer(BeaconConfigurationListener::onDisconnect);
    }

    /** Known frame types only. */
    public void setFrameTypeIntervalTxPower(final byte advertisementType, final byte txEnergySaving,
                                            final byte txStandard, final float advEnergySaving,
                                            final float advStandard) {
        if (!connected())
            return;
        if (!mTxPowers.containsKey(advertisementType)) {
            answer(BeaconConfigurationListener::onFailedToSetFrameTypeIntervalTxPower);
        } else {
            mTxPowers.put(advertisementType, new byte[]{txEnergySaving, txStandard});
            mAdvIntervals.put(advertisementType, new float[]{advEnergySaving, advStandard});
            answer(l -> l.onSetFrameTypeIntervalTxPower(advertisementType, txEnergySaving, txStandard,
                    advEnergySaving, advStandard));
        }
    }

    public void setFrameTypeConnectionRates(final byte advertisementType, final byte connectable,
                                            final byte nonConnectable) {
        if (connected()) {
            mConnectionRates.put(advertisementType, new byte[]{connectable, nonConnectable});
            answer(l -> l.onSetFrameTypeConnectionRates(advertisementType, connectable, nonConnectable));
        }
    }
}
