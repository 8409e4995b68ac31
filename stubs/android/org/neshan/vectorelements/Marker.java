// Stand-in for the Neshan map SDK's Marker: a point on a vector element layer with its style.
package org.neshan.vectorelements;

import org.neshan.core.LngLat;
import org.neshan.styles.MarkerStyle;

public class Marker {

    private final LngLat position;
    private final MarkerStyle style;

    public Marker(LngLat position, MarkerStyle style) {
        this.position = position;
        this.style = style;
    }

    public LngLat getPosition() {
        return position;
    }
}
