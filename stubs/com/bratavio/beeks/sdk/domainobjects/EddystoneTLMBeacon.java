package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.util.Map;

/**
 * Stand-in for the beacon SDK, which can't be had here: an Eddystone-TLM frame, 0x20, version,
 * battery in mV (2 bytes), temperature in signed 8.8 fixed point (2), then counters.
 */
public class EddystoneTLMBeacon extends Beacon {
    private int mBattery;

    public EddystoneTLMBeacon(BluetoothDevice device, Map<BeaconType, Beacon> group) {
        super(device, BeaconType.EDDYSTONE_TLM_BEACON, group);
    }

    @Override
    public void read(byte[] frame) {
        mBattery = (int) unsigned(frame, 2, 2);
        mTemperature = (short) unsigned(frame, 4, 2) / 256.0;
    }

    /** Battery voltage in mV. */
    public int getBattery() {
        return mBattery;
    }
}
