/*
 * Plain data holder exposing the public arrays ids, thumbids, timestamp and orientation.
 */
package com.velrerio.data;

public class ImageList {
    public long ids[];
    public long thumbids[];
    public long timestamp[];

    public int orientation[];
}
