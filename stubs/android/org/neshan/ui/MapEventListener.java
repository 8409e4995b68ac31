// Stand-in for the Neshan map SDK's MapEventListener: told when the map's focal point moves and settles.
package org.neshan.ui;

public interface MapEventListener {

    void onMapMoved();

    void onMapStable();
}
