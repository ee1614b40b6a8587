package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the beacon SDK, which can't be had here: one frame type sent by one device. The
 * objects of one device share a group, and each is the others' association.
 */
public class Beacon {

    /** Strongest signal first. */
    public static final Comparator<Beacon> RssiComparator = new Comparator<Beacon>() {
        @Override
        public int compare(Beacon first, Beacon second) {
            return Integer.compare(second.getRssi(), first.getRssi());
        }
    };

    private final BluetoothDevice mDevice;
    private final BeaconType mBeaconType;
    private final Map<BeaconType, Beacon> mGroup;
    private final Set<OnBeaconChangeListener> mListeners = new CopyOnWriteArraySet<>();
    private int mRssi;
    private Range mRange;
    private long mLastSeen;
    private boolean mExited;
    protected double mTemperature;

    public Beacon(BluetoothDevice device, BeaconType beaconType, Map<BeaconType, Beacon> group) {
        mDevice = device;
        mBeaconType = beaconType;
        mGroup = group;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public BeaconType getBeaconType() {
        return mBeaconType;
    }

    public int getRssi() {
        return mRssi;
    }

    public Range getRange() {
        return mRange;
    }

    public long getLastSeen() {
        return mLastSeen;
    }

    public boolean hasExited() {
        return mExited;
    }

    public double getTemperature() {
        return mTemperature;
    }

    /** The device's other frame types, in BeaconType order. */
    public Map<BeaconType, Beacon> getAssociations() {
        Map<BeaconType, Beacon> associations = new EnumMap<>(BeaconType.class);
        associations.putAll(mGroup);
        associations.remove(mBeaconType);
        return associations;
    }

    public void addOnBeaconChangeListener(OnBeaconChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnBeaconChangeListener(OnBeaconChangeListener listener) {
        mListeners.remove(listener);
    }

    /** Reads this type's frame, as the scan delivered it. */
    public void read(byte[] frame) {
    }

    /**
     * Records a sighting and tells listeners of a changed RSSI or range. Returns true when the
     * beacon had been reported gone, so the caller reports it back with enter().
     */
    public boolean seen(int rssi, long time) {
        boolean wasExited = mExited;
        Range range = Range.fromRssi(rssi);
        boolean rssiChanged = rssi != mRssi;
        boolean rangeChanged = range != mRange;
        mRssi = rssi;
        mRange = range;
        mLastSeen = time;
        mExited = false;
        for (OnBeaconChangeListener listener : mListeners) {
            if (rssiChanged)
                listener.onRssiChanged(this, rssi);
            if (rangeChanged)
                listener.onRangeChanged(this, range);
        }
        return wasExited;
    }

    public void enter() {
        for (OnBeaconChangeListener listener : mListeners)
            listener.onBeaconEnter(this);
    }

    public void exit() {
        mExited = true;
        for (OnBeaconChangeListener listener : mListeners)
            listener.onBeaconExit(this);
    }

    /** Unsigned big-endian value of length bytes from offset. */
    static long unsigned(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++)
            value = (value << 8) | (data[i] & 0xFF);
        return value;
    }
}
