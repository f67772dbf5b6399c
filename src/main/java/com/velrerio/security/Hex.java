package com.velrerio.security;

/**
 * Hex codec of commons-codec; encodeHexString gives lower-case digits.
 */
public class Hex extends org.apache.commons.codec.binary.Hex implements BinaryEncoder, BinaryDecoder {
}
