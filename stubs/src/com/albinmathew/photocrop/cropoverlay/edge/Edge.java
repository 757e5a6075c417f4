// Stand-in for the PhotoCrop library's Edge (no published artifact): the four edges of the one
// crop window on screen, in view pixels. CropOverlayView places them when it is laid out; the
// crop code reads them.
package com.albinmathew.photocrop.cropoverlay.edge;

public enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    private float coordinate;

    public float getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    /** Width of the crop window. */
    public static float getWidth() {
        return RIGHT.coordinate - LEFT.coordinate;
    }

    /** Height of the crop window. */
    public static float getHeight() {
        return BOTTOM.coordinate - TOP.coordinate;
    }
}
