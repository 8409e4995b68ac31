// Stand-in for the Neshan map SDK's Marker: a point on a vector element layer.
package org.neshan.vectorelements;

import org.neshan.core.LngLat;
import org.neshan.styles.MarkerStyle;

public class Marker {

    private final LngLat position;

    public Marker(LngLat position, MarkerStyle style) {
        this.position = position;
    }

    public LngLat getPosition() {
        return position;
    }
}
