package com.velrerio.security;

/**
 * Incremental hash: call update any number of times with input, then digest for the result; reset
 * starts a fresh computation.
 */
public interface IMessageDigest extends Cloneable {

    public int hashSize();

    public int blockSize();

    /**
     * @param pByte
     *            a single byte of input data to update the internal state of the digest.
     */
    public void update(byte pByte);

    /**
     * @param pArray
     *            an input array of data to update the internal state of the digest.
     */
    public void update(byte[] pArray);

    /**
     * @param pArray
     *            an input array of data to update the internal state of the digest.
     * @param pOffset
     *            the offset within the input array that this function uses to source input data.
     * @param pLen
     *            the length of data from the input buffer that this function processes.
     */
    public void update(byte[] pArray, int pOffset, int pLen);

    /**
     * @return the resulting hash value.
     */
    public byte[] digest();

    public void reset();

    public String name();

    public boolean selfTest();

    /**
     * clone is redeclared public because Object.clone is protected and could not otherwise be
     * called through this interface.
     */
    public Object clone();
}
