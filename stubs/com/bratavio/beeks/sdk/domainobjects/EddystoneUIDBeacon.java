package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the beacon SDK, which can't be had here: an Eddystone-UID frame, 0x00, tx power,
 * namespace (10 bytes), instance id (6).
 */
public class EddystoneUIDBeacon extends Beacon {
    private byte[] mNameSpace;
    private byte[] mInstanceId;

    public EddystoneUIDBeacon(BluetoothDevice device, Map<BeaconType, Beacon> group) {
        super(device, BeaconType.EDDYSTONE_UID_BEACON, group);
    }

    @Override
    public void read(byte[] frame) {
        mNameSpace = Arrays.copyOfRange(frame, 2, 12);
        mInstanceId = Arrays.copyOfRange(frame, 12, 18);
    }

    public byte[] getNameSpace() {
        return mNameSpace;
    }

    public byte[] getInstanceId() {
        return mInstanceId;
    }
}
