package com.bratavio.beaconmaker.domain;

import com.orm.SugarRecord;

/**
 * The name given to a beacon, stored by its MAC address.
 */
public class InfoBeacon extends SugarRecord {

    private String mac;
    private String name;

    public InfoBeacon() {
    }

    public InfoBeacon(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
