/*
 * Holds the two byte-sized connection rates, connectable and non-connectable, for one
 * advertisement type. Configuration stores one per type, keyed by advType. The advanced settings
 * dialog shows both values as text in its connection-rate fields.
 */
package com.bratavio.beaconmaker.domain;

public class BeaconFrameTypeConnectionRate {

    private byte advType;
    private byte connectable;
    private byte nonConnectable;

    public BeaconFrameTypeConnectionRate(){

    }
    public BeaconFrameTypeConnectionRate(byte advType, byte connectable, byte nonConnectable) {
        this.advType = advType;
        this.connectable = connectable;
        this.nonConnectable = nonConnectable;
    }

    public byte getAdvType() {
        return advType;
    }

    public void setAdvType(byte advType) {
        this.advType = advType;
    }

    public byte getConnectable() {
        return connectable;
    }

    public void setConnectable(byte connectable) {
        this.connectable = connectable;
    }

    public byte getNonConnectable() {
        return nonConnectable;
    }

    public void setNonConnectable(byte nonConnectable) {
        this.nonConnectable = nonConnectable;
    }
}
