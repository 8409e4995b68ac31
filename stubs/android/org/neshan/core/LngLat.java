// Stand-in for the Neshan map SDK's LngLat: a point as x = longitude, y = latitude.
package org.neshan.core;

public class LngLat {

    private final double x;
    private final double y;

    public LngLat(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
