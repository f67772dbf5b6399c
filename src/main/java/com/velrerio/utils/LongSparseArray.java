package com.velrerio.utils;

/**
 * A map from long keys to objects: the platform's android.util.LongSparseArray.
 */
public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
