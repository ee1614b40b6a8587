package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.domainobjects.Beacon;

/**
 * Stand-in for the beacon SDK, which can't be had here: told of each beacon a scan sees.
 */
public interface BeaconListener {
    void onBeaconFound(Beacon beacon);

    void bluetoothIsNotEnabled();
}
