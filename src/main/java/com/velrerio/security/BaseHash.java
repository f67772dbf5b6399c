/*
 * Keeps a digest's name, output size and block size. It routes the single-byte and whole-array
 * update forms into the subclass's update(byte[], int, int). Subclasses supply that range update,
 * digest, reset and clone.
 */
package com.velrerio.security;

/**
 * Common part of the message digests: name and sizes, and the single-byte and whole-array
 * updates expressed through update(byte[], int, int).
 */
public abstract class BaseHash implements IMessageDigest {
    protected String mName;
    protected int mHashSize;
    protected int mBlockSize;

    protected BaseHash(String name, int hashSize, int blockSize) {
        mName = name;
        mHashSize = hashSize;
        mBlockSize = blockSize;
    }

    /**
     * Lower-case hex of the bytes, as digests are usually written.
     */
    public static String toString(byte[] pArray) {
        return Hex.encodeHexString(pArray);
    }

    public String name() {
        return mName;
    }

    public int hashSize() {
        return mHashSize;
    }

    public int blockSize() {
        return mBlockSize;
    }

    public void update(byte pByte) {
        // Allocates a new one-byte array per call, so feeding a large input byte by byte allocates
        // for every byte.
        update(new byte[] { pByte }, 0, 1);
    }

    public void update(byte[] pArray) {
        // Hashes the whole array; a null array throws NullPointerException here.
        update(pArray, 0, pArray.length);
    }

    public abstract Object clone();
}
