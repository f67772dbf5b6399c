/*
 * A mutable pair of slot indexes; MediaFeed's loader reads end as exclusive.
 */
package com.velrerio.media;

public final class IndexRange {
    public int begin;
    public int end;

    public IndexRange(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }
}
