// Stand-in for the Neshan map SDK's Bounds: a box given by its two corners, each longitude first.
package org.neshan.core;

public class Bounds {

    private final LngLat min;
    private final LngLat max;

    public Bounds(LngLat min, LngLat max) {
        this.min = min;
        this.max = max;
    }

    public LngLat getMin() {
        return min;
    }

    public LngLat getMax() {
        return max;
    }
}
