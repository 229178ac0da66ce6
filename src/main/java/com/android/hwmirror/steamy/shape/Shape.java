/*
 * Base for drawn strokes, copying start and end points, color and thickness from a ShapeInfo. All
 * shapes share one static Paint set to anti-aliased stroke style, and draw only loads this shape's
 * width and color into that shared Paint without drawing anything itself. Because the Paint is
 * shared, its width and color are those of whichever shape last called draw.
 */
package com.android.hwmirror.steamy.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Shape {

    protected float startX;
    protected float startY;
    protected float endX;
    protected float endY;
    protected int color;
    protected float thickness;
    protected ShapeInfo info;
    protected static final Paint paint = new Paint();

    public Shape(ShapeInfo info) {

        this.info = info;
        this.startX = info.getStartX();
        this.startY = info.getStartY();
        this.endX = info.getEndX();
        this.endY = info.getEndY();
        this.color = info.getColor();
        this.thickness = info.getThickness();

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

    }

    public void draw(Canvas canvas) {
        paint.setStrokeWidth(thickness);
        paint.setColor(color);
    }

}
