/*
 * Adapts the platform SHA-256 MessageDigest to the BaseHash interface, with a 32-byte output and a
 * 64-byte block. Updates, digest and reset go straight to the wrapped digest. clone wraps a clone
 * of it, so the copy continues from the same partial state independently.
 */
package com.velrerio.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 computed by the platform's java.security.MessageDigest.
 */
public class Sha256 extends BaseHash {
    private static final String SELF_TEST_DIGEST = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
    private MessageDigest mDigest;

    public Sha256() {
        super("sha-256", 32, 64);
        try {
            mDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped, so a runtime without SHA-256 fails at
            // construction.
            throw new RuntimeException(e);
        }
    }

    private Sha256(MessageDigest digest) {
        super("sha-256", 32, 64);
        mDigest = digest;
    }

    public void update(byte[] pArray, int pOffset, int pLen) {
        mDigest.update(pArray, pOffset, pLen);
    }

    /**
     * Also resets the digest for a new computation.
     */
    public byte[] digest() {
        return mDigest.digest();
    }

    public void reset() {
        mDigest.reset();
    }

    /**
     * Checks the FIPS 180-2 example: the digest of "abc".
     */
    public boolean selfTest() {
        // Uses a fresh instance, so this object's partial state is left untouched.
        Sha256 h = new Sha256();
        h.update(new byte[] { 'a', 'b', 'c' });
        // Compares lower-case hex, the form BaseHash.toString produces.
        return SELF_TEST_DIGEST.equals(toString(h.digest()));
    }

    public Object clone() {
        try {
            return new Sha256((MessageDigest) mDigest.clone());
        } catch (CloneNotSupportedException e) {
            // Cloning fails here when the provider's digest cannot be cloned.
            throw new RuntimeException(e);
        }
    }
}
