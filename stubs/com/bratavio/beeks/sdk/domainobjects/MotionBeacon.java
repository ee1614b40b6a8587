package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.util.Map;

/**
 * Stand-in for the beacon SDK, which can't be had here: a motion beacon. The stand-in reads no
 * motion frame, so it makes none.
 */
public class MotionBeacon extends Beacon {
    public MotionBeacon(BluetoothDevice device, Map<BeaconType, Beacon> group) {
        super(device, BeaconType.MOTION, group);
    }
}
