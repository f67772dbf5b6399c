/*
 * Computes a 64-bit CRC of a string's UTF-8 bytes one byte at a time. It uses a 256-entry table
 * built once when the class loads.
 */
package com.velrerio.security;

import java.io.UnsupportedEncodingException;

/**
 * CRC-64 with the ECMA-182 polynomial in reflected form, initial value and final xor all ones
 * (the CRC-64/XZ variant: "123456789" gives 0x995dc9bbdf1939faL). The value is stable across runs
 * and devices, so it can key persistent data.
 */
public class CrcUtils {
    private static final long POLY = 0xc96c5795d7870f42L;
    private static final long[] sTable = new long[256];

    static {
        // Each entry is byte value i run through eight one-bit reflected shifts, so the main loop
        // handles eight bits per lookup.
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ POLY : crc >>> 1;
            }
            sTable[i] = crc;
        }
    }

    /**
     * The CRC of the UTF-8 bytes of the string.
     */
    public static long Crc64Long(String in) {
        byte[] data;
        try {
            data = in.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = in.getBytes();
        }
        long crc = -1L;
        for (byte b : data) {
            // The mask keeps the index within 0 to 255, even though a negative byte sign-extends
            // in the xor.
            crc = sTable[(int) (crc ^ b) & 0xff] ^ (crc >>> 8);
        }
        // An empty string leaves crc at -1, and ~(-1) gives 0.
        return ~crc;
    }
}
