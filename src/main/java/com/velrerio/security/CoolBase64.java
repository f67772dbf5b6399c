package com.velrerio.security;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64 codec of commons-codec; encodeBase64String writes one line without breaks, and
 * decodeBase64(String) reads it back.
 */
public class CoolBase64 extends Base64 implements BinaryEncoder, BinaryDecoder {
}
