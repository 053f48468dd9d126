// Stand-in for the Maps API's Circle: the circle drawn on a GoogleMap stand-in, with the values
// it was added with.
package com.google.android.gms.maps.model;

public final class Circle {
    public final LatLng center;
    public final double radius;
    public final int fillColor;
    public final int strokeColor;
    public final float strokeWidth;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }
}
