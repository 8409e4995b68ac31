// Stand-in for Play services maps' BitmapDescriptor: the image of a marker.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
