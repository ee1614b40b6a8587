package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the beacon SDK, which can't be had here: scans with Android's LE scanner, reads the
 * frames of each result and keeps one beacon object per device address and frame type.
 */
public class BeaconManager {
    /** A beacon unseen this long is reported gone. */
    public static final long EXIT_AFTER_MS = 30000;
    private static final long EXIT_CHECK_MS = 1000;
    public static final ParcelUuid EDDYSTONE_SERVICE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    private final List<BeaconListener> mListeners = new CopyOnWriteArrayList<>();
    private final Set<BeaconType> mIncludedTypes = EnumSet.noneOf(BeaconType.class);
    private final Map<String, Map<BeaconType, Beacon>> mDevices = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            read(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results)
                read(result);
        }
    };

    private final Runnable mExitCheck = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            for (Beacon beacon : getFoundBeacons())
                if (!beacon.hasExited() && now - beacon.getLastSeen() >= EXIT_AFTER_MS)
                    beacon.exit();
            mHandler.postDelayed(this, EXIT_CHECK_MS);
        }
    };

    public BeaconManager(Context context) {
    }

    public void addBeaconListener(BeaconListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeBeaconListener(BeaconListener listener) {
        mListeners.remove(listener);
    }

    public void addRuleToIncludeScanByType(BeaconType type) {
        mIncludedTypes.add(type);
    }

    /** Without an adapter that is on, listeners are told that Bluetooth is not enabled. */
    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            for (BeaconListener listener : mListeners)
                listener.bluetoothIsNotEnabled();
            return;
        }
        stopScan();
        mScanner = adapter.getBluetoothLeScanner();
        mScanner.startScan(mScanCallback);
        mHandler.postDelayed(mExitCheck, EXIT_CHECK_MS);
    }

    public void stopScan() {
        if (mScanner != null)
            mScanner.stopScan(mScanCallback);
        mScanner = null;
        mHandler.removeCallbacks(mExitCheck);
    }

    public List<Beacon> getFoundBeacons() {
        List<Beacon> found = new ArrayList<>();
        for (Map<BeaconType, Beacon> device : mDevices.values())
            found.addAll(device.values());
        return found;
    }

    /** The included frame types that a scan record carries, each with its data. */
    private Map<BeaconType, byte[]> readFrames(ScanRecord record) {
        Map<BeaconType, byte[]> frames = new EnumMap<>(BeaconType.class);
        byte[] data = record.getManufacturerSpecificData(IBeacon.COMPANY_ID);
        if (IBeacon.isFrame(data))
            frames.put(BeaconType.I_BEACON, data);
        data = record.getManufacturerSpecificData(SBeacon.COMPANY_ID);
        if (data != null && data.length >= 3)
            frames.put(BeaconType.S_BEACON, data);
        data = record.getServiceData(EDDYSTONE_SERVICE);
        if (data != null && data.length >= 3) {
            if (data[0] == 0x00 && data.length >= 18)
                frames.put(BeaconType.EDDYSTONE_UID_BEACON, data);
            else if (data[0] == 0x10 && EddystoneURLBeacon.decode(data, 2) != null)
                frames.put(BeaconType.EDDYSTONE_URL_BEACON, data);
            else if (data[0] == 0x20 && data.length >= 6)
                frames.put(BeaconType.EDDYSTONE_TLM_BEACON, data);
        }
        frames.keySet().retainAll(mIncludedTypes);
        return frames;
    }

    /**
     * Updates the device's beacons from one result, then reports the device: its sBeacon when it
     * sends one. Beacons that had been reported gone are reported back after that.
     */
    private void read(ScanResult result) {
        if (result.getScanRecord() == null)
            return;
        Map<BeaconType, byte[]> frames = readFrames(result.getScanRecord());
        if (frames.isEmpty())
            return;
        BluetoothDevice device = result.getDevice();
        Map<BeaconType, Beacon> group = mDevices.get(device.getAddress());
        if (group == null) {
            group = new EnumMap<>(BeaconType.class);
            mDevices.put(device.getAddress(), group);
        }
        for (Map.Entry<BeaconType, byte[]> frame : frames.entrySet()) {
            Beacon beacon = group.get(frame.getKey());
            if (beacon == null) {
                beacon = create(frame.getKey(), device, group);
                group.put(frame.getKey(), beacon);
            }
            beacon.read(frame.getValue());
        }
        long now = System.currentTimeMillis();
        List<Beacon> entered = new ArrayList<>();
        for (Beacon beacon : group.values())
            if (beacon.seen(result.getRssi(), now))
                entered.add(beacon);
        Beacon found = group.containsKey(BeaconType.S_BEACON) ? group.get(BeaconType.S_BEACON)
                : group.get(frames.keySet().iterator().next());
        for (BeaconListener listener : mListeners)
            listener.onBeaconFound(found);
        for (Beacon beacon : entered)
            beacon.enter();
    }

    private static Beacon create(BeaconType type, BluetoothDevice device, Map<BeaconType, Beacon> group) {
        switch (type) {
            case S_BEACON:
                return new SBeacon(device, group);
            case I_BEACON:
                return new IBeacon(device, group);
            case EDDYSTONE_UID_BEACON:
                return new EddystoneUIDBeacon(device, group);
            case EDDYSTONE_URL_BEACON:
                return new EddystoneURLBeacon(device, group);
            default:
                return new EddystoneTLMBeacon(device, group);
        }
    }
}
