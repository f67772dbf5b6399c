/*
 * Adds a public constructor over the platform pair, so instances are made with new.
 */
package com.velrerio.utils;

/**
 * Two values with value equality (equals and hashCode of both), so it can key a map: the
 * platform's android.util.Pair.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {
    public Pair(F first, S second) {
        super(first, second);
    }
}
