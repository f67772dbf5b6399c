package com.velrerio.security;

import org.apache.commons.codec.Decoder;
import org.apache.commons.codec.DecoderException;

/**
 * Provides the highest level of abstraction for Decoders.
 * <p>
 * This is the sister interface of {@link BinaryEncoder}. All Decoders implement this common generic interface. Allows a user to pass a generic Decoder to a method that will Decode objects without knowing
 * the details of the Decoding.
 */
public interface BinaryDecoder extends Decoder {

    /**
     * Decodes binary data using the Decoder algorithm.
     * 
     * @param pArray
     *            a byte array containing binary data to Decode.
     * @return Decoded binary data.
     * @throws DecoderException
     *             A Decoder Exception is thrown if the Decoder encounters a failure condition during the Decode process.
     */
    public byte[] decode(byte[] pArray) throws DecoderException;
}
