// Stand-in for the Neshan map SDK's NeshanServices: makes the layers a MapView shows.
package org.neshan.services;

import org.neshan.layers.Layer;
import org.neshan.layers.VectorElementLayer;

public class NeshanServices {

    public static Layer createBaseMap(NeshanMapStyle style) {
        return new Layer();
    }

    public static VectorElementLayer createVectorElementLayer() {
        return new VectorElementLayer();
    }
}
