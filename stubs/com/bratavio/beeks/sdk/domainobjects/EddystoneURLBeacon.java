package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Stand-in for the beacon SDK, which can't be had here: an Eddystone-URL frame, 0x10, tx power,
 * scheme code, then the URL with the standard expansion codes.
 */
public class EddystoneURLBeacon extends Beacon {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private String mURL;

    public EddystoneURLBeacon(BluetoothDevice device, Map<BeaconType, Beacon> group) {
        super(device, BeaconType.EDDYSTONE_URL_BEACON, group);
    }

    @Override
    public void read(byte[] frame) {
        mURL = decode(frame, 2);
    }

    public String getURL() {
        return mURL;
    }

    /** The URL from its scheme code at offset on, or null for an unknown scheme. */
    public static String decode(byte[] data, int offset) {
        if (data[offset] < 0 || data[offset] >= SCHEMES.length)
            return null;
        StringBuilder url = new StringBuilder(SCHEMES[data[offset]]);
        for (int i = offset + 1; i < data.length; i++)
            url.append(data[i] >= 0 && data[i] < EXPANSIONS.length ? EXPANSIONS[data[i]] : String.valueOf((char) data[i]));
        return url.toString();
    }

    /** Scheme code followed by the encoded URL, or null when no scheme matches. */
    public static byte[] encode(String url) {
        for (int scheme = 0; scheme < SCHEMES.length; scheme++) {
            if (!url.startsWith(SCHEMES[scheme]))
                continue;
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            encoded.write(scheme);
            for (int i = SCHEMES[scheme].length(); i < url.length(); i++) {
                int code = expansionAt(url, i);
                encoded.write(code >= 0 ? code : url.charAt(i));
                if (code >= 0)
                    i += EXPANSIONS[code].length() - 1;
            }
            return encoded.toByteArray();
        }
        return null;
    }

    private static int expansionAt(String url, int index) {
        for (int code = 0; code < EXPANSIONS.length; code++)
            if (url.startsWith(EXPANSIONS[code], index))
                return code;
        return -1;
    }
}
