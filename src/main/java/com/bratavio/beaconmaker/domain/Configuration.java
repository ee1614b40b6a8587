/*
 * Keeps a beacon's settings per advertisement type in two Hashtables keyed by the type byte: one
 * for interval and tx power, one for connection rates. A password string sits beside them. Each
 * setter builds a new value object and replaces any entry already stored for that type. The
 * getters return null for a type with no entry, and the advanced settings dialog checks for that
 * before filling its fields.
 */
package com.bratavio.beaconmaker.domain;

import java.util.Hashtable;

public class Configuration {

    private Hashtable<Byte, BeaconFrameTypeIntervalTxPower> mFrameTypeIntervalTxPower;
    private Hashtable<Byte, BeaconFrameTypeConnectionRate> mFrameTypeConnectionRate;
    private String password;

    public Configuration() {
        mFrameTypeIntervalTxPower = new Hashtable<Byte, BeaconFrameTypeIntervalTxPower>();
        mFrameTypeConnectionRate = new Hashtable<Byte, BeaconFrameTypeConnectionRate>();
    }


    public void setFrameTypeConnectionRate(byte advType, byte connectable, byte nonConnectable) {
        mFrameTypeConnectionRate.put(advType, new BeaconFrameTypeConnectionRate(advType, connectable, nonConnectable));
    }

    public void setFrameTypeIntervalTxPower(byte advertisementType, byte txEnergySaving, byte txStandard, float advEnergySaving, float advStandard) {
        // A tx power of 127 is stored as 0, so the dialog then selects the 0 entry of its tx list.
        byte savingTx = (txEnergySaving == (byte) 127) ? 0 : txEnergySaving;
        byte standard = (txStandard == (byte) 127) ? 0 : txStandard;

        mFrameTypeIntervalTxPower.put(advertisementType, new BeaconFrameTypeIntervalTxPower(advertisementType, savingTx, standard, advEnergySaving, advStandard));
    }

    public BeaconFrameTypeIntervalTxPower getFrameTypeIntervalTxPower(byte advertisementType) {
        return mFrameTypeIntervalTxPower.containsKey(advertisementType) ?
                mFrameTypeIntervalTxPower.get(advertisementType) : null;
    }

    public BeaconFrameTypeConnectionRate getFrameTypeConnectionRate(byte advertisementType) {
        return mFrameTypeConnectionRate.containsKey(advertisementType) ?
                mFrameTypeConnectionRate.get(advertisementType) : null;
    }


    public String getPassword() {
        return password;
    }


    public void setPassword(String password) {
        this.password = password;
    }

}
