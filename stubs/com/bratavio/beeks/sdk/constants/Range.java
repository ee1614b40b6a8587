package com.bratavio.beeks.sdk.constants;

/**
 * Stand-in for the beacon SDK, which can't be had here: how near a beacon is, judged by its RSSI.
 */
public enum Range {
    IMMEDIATE,
    NEAR,
    FAR;

    /** At -55 dBm or stronger a beacon is immediate, at -75 dBm or stronger near, else far. */
    public static Range fromRssi(int rssi) {
        return rssi >= -55 ? IMMEDIATE : rssi >= -75 ? NEAR : FAR;
    }
}
