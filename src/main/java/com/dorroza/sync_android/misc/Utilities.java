package com.dorroza.sync_android.misc;

public class Utilities {
    /**
     * True for six two-digit hex pairs joined by colons, as Bluetooth reports addresses, for
     * example "00:11:22:AA:BB:CC". False for null and anything else.
     */
    public static boolean isValidMacAddress(String address) {
        return address != null && address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }
}
