package com.velrerio.security;

import org.apache.commons.codec.Encoder;
import org.apache.commons.codec.EncoderException;

/**
 * Provides the highest level of abstraction for Encoders.
 * <p>
 * This is the sister interface of {@link BinaryDecoder}. Every implementation of Encoder provides this simple common interface method.
 * <p>
 * Allows a user to pass a generic Encoder to a method that will Encode objects without knowing the details of the Encoder.
 */
public interface BinaryEncoder extends Encoder {

    /**
     * Encodes binary data using the Encoder algorithm.
     * 
     * @param pArray
     *            a byte array containing binary data to Encode.
     * @return Encoded binary data.
     * @throws EncoderException
     */
    public byte[] encode(byte[] pArray) throws EncoderException;
}
