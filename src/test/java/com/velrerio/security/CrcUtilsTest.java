/*
 * Pins the outputs of CrcUtils.Crc64Long for fixed inputs, including 0 for the empty string.
 */
package com.velrerio.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** CRC-64 (XZ) keys persistent data, so its values must never change; strings count as UTF-8. */
public class CrcUtilsTest {
    @Test
    public void crc64GivesTheStandardCheckValues() {
        assertEquals(0x995dc9bbdf1939faL, CrcUtils.Crc64Long("123456789"));
        assertEquals(0L, CrcUtils.Crc64Long(""));
        // The é is encoded as two UTF-8 bytes, so this input is hashed as five bytes, not four
        // characters.
        assertEquals(0x94d8b66ea3dd41b4L, CrcUtils.Crc64Long("caf\u00e9"));
    }
}
