// Stand-in for Play services maps' BitmapDescriptor: the image of a marker, which the blank map draws nothing of.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
