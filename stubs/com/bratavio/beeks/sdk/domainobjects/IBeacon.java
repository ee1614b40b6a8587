package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the beacon SDK, which can't be had here: an iBeacon frame, the manufacturer data of
 * company 0x004C: 0x02 0x15, UUID (16 bytes), major (2), minor (2), tx power (1).
 */
public class IBeacon extends Beacon {
    public static final int COMPANY_ID = 0x004C;

    private UUID mUUID;
    private int mMajor;
    private int mMinor;

    public IBeacon(BluetoothDevice device, Map<BeaconType, Beacon> group) {
        super(device, BeaconType.I_BEACON, group);
    }

    public static boolean isFrame(byte[] data) {
        return data != null && data.length >= 23 && data[0] == 0x02 && data[1] == 0x15;
    }

    @Override
    public void read(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame, 2, 16);
        mUUID = new UUID(buffer.getLong(), buffer.getLong());
        mMajor = (int) unsigned(frame, 18, 2);
        mMinor = (int) unsigned(frame, 20, 2);
    }

    public UUID getUUID() {
        return mUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }
}
