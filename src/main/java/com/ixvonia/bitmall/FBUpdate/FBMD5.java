/*
 * Turns digest bytes into lowercase hex, two digits each, so 16 bytes give 32 characters.
 */
package com.ixvonia.bitmall.FBUpdate;

public class FBMD5 {

    public static String getString(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
