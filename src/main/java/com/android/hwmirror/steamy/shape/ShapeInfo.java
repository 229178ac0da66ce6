/*
 * Holds one finished stroke: the constructor takes its two end points, colour and thickness, and
 * setPath later adds the path. The getters return the stored values unchanged, so a shape can
 * redraw the stroke at any time.
 */
package com.android.hwmirror.steamy.shape;

import android.graphics.Path;

/**
 * What a finished stroke needs to be drawn again: its ends, colour, width and its own copy of the
 * path.
 */
public class ShapeInfo {

    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private int color;
    private float thickness;
    /**
     * Null until setPath is called, and getPath returns that null before then.
     */
    private Path path;

    public ShapeInfo(float startX, float startY, float endX, float endY, int color, float thickness) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.color = color;
        this.thickness = thickness;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public int getColor() {
        return color;
    }

    public float getThickness() {
        return thickness;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Keeps a copy, since the caller resets its path right after.
     */
    public void setPath(Path path) {
        // The Path(Path) constructor copies the points, so resetting or reusing the caller's path
        // afterwards leaves this one unchanged.
        this.path = new Path(path);
    }
}
