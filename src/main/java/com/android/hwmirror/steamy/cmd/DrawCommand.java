/*
 * Command whose execution adds its shape to the FogView; both are fixed at construction.
 */
package com.android.hwmirror.steamy.cmd;

import com.android.hwmirror.steamy.shape.Shape;
import com.android.hwmirror.steamy.views.FogView;

public class DrawCommand extends Command {

    private Shape shape;
    private FogView fogView;

    public DrawCommand(Shape shape, FogView fogView) {
        this.shape = shape;
        this.fogView = fogView;

    }

    @Override
    public void doExecute() {
        fogView.addShape(shape);
    }
}
