/*
 * Computes the MD5 digest of a byte array, returning the 16-byte hash, or null when the platform
 * offers no MD5.
 */
package com.dorroza.sync_android.misc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static byte[] hashBytes(byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        digest.update(bytes);

        return digest.digest();
    }
}
