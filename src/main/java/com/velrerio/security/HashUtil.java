package com.velrerio.security;

public class HashUtil {

    public static final int ALGORITHM_SHA256 = 0;

    public HashUtil() {
    }

    public static String hashString(String pStr, int pAlgIndex) {

        // pStr.getBytes() uses the platform default charset, so the same text can hash differently
        // where that charset differs.
        return BaseHash.toString(hash(pStr.getBytes(), pAlgIndex));
    }

    // Returns null for an unknown algorithm index.
    public static byte[] hash(byte[] pArray, int pAlgIndex) {

        // Only ALGORITHM_SHA256 is recognised; any other index makes hash return null.
        if (pAlgIndex == ALGORITHM_SHA256) {
            IMessageDigest h = new Sha256();

            h.update(pArray);
            pArray = h.digest();
        } else
            pArray = null;

        return pArray;
    }
}
