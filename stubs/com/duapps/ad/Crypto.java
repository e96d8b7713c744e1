/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. The SDK's cipher is not rebuilt: decrypt()
 * decodes nothing and gives back no bytes.
 */
package com.duapps.ad;

public class Crypto {
    public static long seedFrom(byte[] bytes, int offset) {
        long seed = 0;
        for (int i = offset; i < bytes.length; i++) {
            seed = seed * 31 + bytes[i];
        }
        return seed;
    }

    public static byte[] decrypt(byte[] data, byte[] key, long seed) {
        return new byte[0];
    }
}
