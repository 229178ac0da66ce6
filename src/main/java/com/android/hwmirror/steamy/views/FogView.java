/*
 * Renders a fog image into an offscreen bitmap and lets touch strokes erase it, like wiping a
 * steamed-up mirror. drawFog must run first: it scales the fog image to the given width and height
 * and creates the canvas on which strokes are drawn. The host forwards touches to
 * onTouchEventDelegate. Each touch builds a Path, and on lift it becomes a Shape passed to a
 * DrawCommand. onDraw paints the fog bitmap to the screen, then stamps every stored shape and the
 * live path into that bitmap with an erasing paint. release frees the bitmap.
 */
package com.android.hwmirror.steamy.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.android.hwmirror.steamy.cmd.DrawCommand;
import com.android.hwmirror.steamy.shape.Shape;
import com.android.hwmirror.steamy.shape.ShapeFactory;
import com.android.hwmirror.steamy.shape.ShapeInfo;
import com.android.hwmirror.util.ResourceUtil;
import com.android.hwmirror.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Lint's ViewConstructor check is suppressed because the only constructor needs a width and
 * height, so the view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class FogView extends View {

    Paint paint;

    Path path;

    /**
     * Holds the decoded fog image only while drawFog scales it into fore_bitmap, and is recycled
     * right after.
     */
    Bitmap temp_bitmap;

    Bitmap fore_bitmap;

    Matrix matrix;

    /**
     * Draws into fore_bitmap, so everything drawn here changes the fog layer itself, not the
     * screen.
     */
    Canvas canvasTemp;

    private List<Shape> shapes;

    /**
     * When true, the next ACTION_MOVE starts a new contour with moveTo instead of joining the old
     * path with lineTo.
     */
    boolean bResetPath = false;

    /**
     * Field initializers run after super(context), so getContext() is already valid here.
     */
    private float strokeWidth = Util.dip2px(getContext(), 50);

    private float moveX = -10f;

    private float moveY = -10f;

    private float startX = -10f;

    private float startY = -10f;

    private float endX = -10f;

    private float endY = -10f;

    private OnPaintListener onPaintListener;

    private ArrayList<Integer> xList;

    private ArrayList<Integer> yList;

    public void setOnPaintListener(OnPaintListener onPaintListener) {
        this.onPaintListener = onPaintListener;
    }

    int width;

    int height;

    public FogView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        init();
    }

    void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);

        // The INNER blur softens the inner edge of each stroke, and the corner effect rounds sharp
        // turns in the path.
        BlurMaskFilter bmf = new BlurMaskFilter(10f, BlurMaskFilter.Blur.INNER);
        paint.setMaskFilter(bmf);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setStyle(Paint.Style.STROKE);
        // DST_OUT removes destination alpha where the stroke lands, so drawing with this paint
        // erases fog instead of adding white.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        paint.setStrokeJoin(Paint.Join.ROUND); // 结合处为圆弧
        paint.setStrokeCap(Paint.Cap.ROUND); // 设置线冒样式

        path = new Path();

        shapes = new LinkedList<>();

        xList = new ArrayList<>();
        yList = new ArrayList<>();
    }

    /**
     * fogalpha is a paint alpha from 0 to 255 and sets how opaque the whole fog layer is. Each
     * call builds a fresh bitmap and canvas from width and height, which must both be positive or
     * createBitmap throws.
     */
    public void drawFog(int fogalpha) {
        temp_bitmap = BitmapFactory.decodeResource(this.getResources(),
                ResourceUtil.getDrawableId(getContext(), "ck_fog_005"));

        // ARGB_4444 keeps an alpha channel, which the DST_OUT erasing needs.
        fore_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        Paint pp = new Paint();
        pp.setAntiAlias(true);
        pp.setDither(true);
        pp.setAlpha(fogalpha);
        canvasTemp = new Canvas(fore_bitmap);
        canvasTemp.drawColor(Color.TRANSPARENT);

        matrix = new Matrix();

        // The image is stretched to fill the view exactly. For example, a 540-pixel-wide image on
        // a width of 1080 gives a scale of 2.0, and the aspect ratio is not kept.
        float scaleWidth = width * 1.0f / temp_bitmap.getWidth();
        float scaleHeight = height * 1.0f / temp_bitmap.getHeight();
        matrix.setScale(scaleWidth, scaleHeight);

        canvasTemp.drawBitmap(temp_bitmap, matrix, pp);
        temp_bitmap.recycle();
        // Clears any half-drawn stroke, so erasing that started before the fog was redrawn does
        // not carry over.
        path.reset();
        bResetPath = true;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fore_bitmap != null) {
            canvas.drawBitmap(fore_bitmap, 0, 0, null);
        }

        // canvasTemp is null before drawFog and after release, so shapes and the path are drawn
        // only while a fog bitmap exists. All shapes are redrawn on every frame.
        if (canvasTemp != null) {
            // 绘制在路径前面
            Iterator<Shape> iterator = shapes.iterator();
            while (iterator.hasNext()) {
                Shape shape = iterator.next();
                shape.draw(canvasTemp);
            }
            canvasTemp.drawPath(path, paint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the view consumes no touches itself. Input arrives only through
        // onTouchEventDelegate.
        return false;
    }

    public void onTouchEventDelegate(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startX = event.getX();
                startY = event.getY();
                // The listener fires once per stroke, at finger-down, before any point is
                // recorded.
                if (onPaintListener != null) onPaintListener.onPaint();
                xList.add((int) startX);
                yList.add((int) startY);
                path.moveTo(startX, startY);
                bResetPath = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                moveX = event.getX();
                moveY = event.getY();
                xList.add((int) moveX);
                yList.add((int) moveY);
                if (true == bResetPath) {
                    path.moveTo(moveX, moveY);
                    bResetPath = false;
                } else {
                    path.lineTo(moveX, moveY);
                }

                //画圆计算刷新区域
                int r = (int) Math.sqrt((startX - moveX) * (startX - moveX) + (startY - moveY) * (startY - moveY));
                r = r * 2;
                // The redraw area is a square around the current point, with half-side twice the
                // distance from the stroke start. For example, start (100,100) and move (130,140)
                // give a distance of 50, so r is 100 and the rectangle is (30,40)-(230,240).
                invalidate((int) (moveX - r), (int) (moveY - r), (int) (moveX + r),
                        (int) (moveY + r));
                break;
            }
            case MotionEvent.ACTION_UP: {
                endX = event.getX();
                endY = event.getY();
                xList.add((int) startX);
                xList.add((int) startY);
                yList.add((int) endX);
                yList.add((int) endY);
                // The stroke's start and end points and the touch-major size of the contact
                // describe the shape. The current path is attached before the factory picks a
                // Shape for it.
                ShapeInfo shapeInfo = new ShapeInfo(startX, startY, endX, endY,
                        0, event.getTouchMajor());
                shapeInfo.setPath(path);
                Shape shape = ShapeFactory.createShape(shapeInfo);
                DrawCommand drawCommand = new DrawCommand(shape, this);
                drawCommand.execute();
                // After the command runs, the live path and point lists are cleared so the next
                // stroke starts empty.
                path.reset();
                xList.clear();
                yList.clear();
                // Parks all coordinates off the view until the next ACTION_DOWN.
                endX = endY = moveX = moveY = startX = startY = -100;
                invalidate();
                break;
            }
        }
    }

    public void release() {
        // Nulling the canvas first stops onDraw from drawing into the bitmap that is about to be
        // recycled. drawFog must be called again to show fog after this.
        canvasTemp = null;
        if (fore_bitmap != null) {
            if (!fore_bitmap.isRecycled()) {
                fore_bitmap.recycle();
                fore_bitmap = null;
            }
        }
    }

    public void addShape(Shape shape) {
        // Shapes stay in this list and are stamped into the fog on every onDraw.
        this.shapes.add(shape);
    }

    public interface OnPaintListener {
        void onPaint();
    }

}
