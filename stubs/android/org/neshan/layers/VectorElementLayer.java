// Stand-in for the Neshan map SDK's VectorElementLayer: keeps the markers added until cleared.
package org.neshan.layers;

import org.neshan.vectorelements.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VectorElementLayer extends Layer {

    private final List<Marker> elements = new ArrayList<>();

    public void add(Marker marker) {
        elements.add(marker);
    }

    public void clear() {
        elements.clear();
    }

    public List<Marker> getAll() {
        return Collections.unmodifiableList(elements);
    }
}
