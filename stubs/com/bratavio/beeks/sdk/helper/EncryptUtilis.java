package com.bratavio.beeks.sdk.helper;

/**
 * Stand-in for the beacon SDK, which can't be had here: byte helpers.
 */
public class EncryptUtilis {
    /** Two upper-case hex digits for each of length bytes from offset, joined by separator. */
    public static String b2hexString(byte[] bytes, int offset, int length, String separator) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset)
                hex.append(separator);
            hex.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return hex.toString();
    }
}
