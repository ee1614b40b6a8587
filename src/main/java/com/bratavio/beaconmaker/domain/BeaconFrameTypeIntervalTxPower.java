/*
 * Holds one advertisement type's transmit powers and advertising values for its energy-saving and
 * standard modes. Configuration builds one per type, replacing a tx power of 127 with 0 first. The
 * advanced settings dialog reads it back in two ways. Each tx power selects the smallest listed
 * power at or above it. Each float value is inverted to find the matching advertising rate, so a
 * stored 2.0 shows as rate 0.5.
 */
package com.bratavio.beaconmaker.domain;

public class BeaconFrameTypeIntervalTxPower {

    private byte advertisementType;
    private byte txEnergySaving;
    private byte txStandard;
    private float advEnergySaving;
    private float advStandard;

    public BeaconFrameTypeIntervalTxPower() {
    }

    public BeaconFrameTypeIntervalTxPower(byte advertisementType, byte txEnergySaving, byte txStandard, float advEnergySaving, float advStandard) {
        this.advertisementType = advertisementType;
        this.txEnergySaving = txEnergySaving;
        this.txStandard = txStandard;
        this.advEnergySaving = advEnergySaving;
        this.advStandard = advStandard;
    }

    public byte getAdvertisementType() {
        return advertisementType;
    }

    public void setAdvertisementType(byte advertisementType) {
        this.advertisementType = advertisementType;
    }

    public byte getTxEnergySaving() {
        return txEnergySaving;
    }

    public void setTxEnergySaving(byte txEnergySaving) {
        this.txEnergySaving = txEnergySaving;
    }

    public byte getTxStandard() {
        return txStandard;
    }

    public void setTxStandard(byte txStandard) {
        this.txStandard = txStandard;
    }

    public float getAdvEnergySaving() {
        return advEnergySaving;
    }

    public void setAdvEnergySaving(float advEnergySaving) {
        this.advEnergySaving = advEnergySaving;
    }

    public float getAdvStandard() {
        return advStandard;
    }

    public void setAdvStandard(float advStandard) {
        this.advStandard = advStandard;
    }
}
