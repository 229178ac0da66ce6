/*
 * Turns recorded stroke info into drawable shapes; every ShapeInfo becomes a PathShape that erases
 * its path from the canvas.
 */
package com.android.hwmirror.steamy.shape;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ShapeFactory {

    public static Shape createShape(ShapeInfo info) {
        return new PathShape(info);
    }

    /**
     * Clears its kept path from the fog canvas, so a finished stroke stays wiped.
     */
    static class PathShape extends Shape {
        /**
         * One shared instance; CLEAR mode makes every pixel under the drawn path fully
         * transparent.
         */
        private static final PorterDuffXfermode CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        PathShape(ShapeInfo info) {
            super(info);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // Set after super.draw, so the clear mode is in place for the path draw that follows.
            paint.setXfermode(CLEAR);
            canvas.drawPath(info.getPath(), paint);
        }
    }
}
