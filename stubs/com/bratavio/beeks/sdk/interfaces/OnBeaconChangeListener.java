package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;

/**
 * Stand-in for the beacon SDK, which can't be had here: told when a beacon's signal changes, when
 * it goes out of sight and when it is seen again.
 */
public interface OnBeaconChangeListener {
    void onRssiChanged(Beacon beacon, int rssi);

    void onRangeChanged(Beacon beacon, Range range);

    void onBeaconExit(Beacon beacon);

    void onBeaconEnter(Beacon beacon);
}
