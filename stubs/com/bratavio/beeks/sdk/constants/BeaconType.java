package com.bratavio.beeks.sdk.constants;

/**
 * Stand-in for the beacon SDK, which can't be had here: the frame types a beacon can send.
 */
public enum BeaconType {
    S_BEACON,
    I_BEACON,
    CONFIGURABLE_BEACON,
    EDDYSTONE,
    EDDYSTONE_UID_BEACON,
    EDDYSTONE_URL_BEACON,
    EDDYSTONE_TLM_BEACON,
    MOTION
}
