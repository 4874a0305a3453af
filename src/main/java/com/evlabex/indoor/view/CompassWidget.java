/*
 * Draws a bitmap rotated about its own center and, when enabled, resets the map's rotation on
 * click. rotateTo takes radians, converts them to degrees, stores the rotation in a matrix and
 * requests a redraw; onDraw paints the bitmap through that matrix at the view's top-left.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;

import com.evlabex.indoor.util.IndoorLog;

public class CompassWidget extends View implements View.OnClickListener {
    private Bitmap bitmap;
    private Matrix rotationMatrix;
    private Paint paint;
    private PaintFlagsDrawFilter drawFilter;
    private NativeMapView mapView;

    private boolean resetEnabled;

    public CompassWidget(Context context) {
        super(context);
        resetEnabled = false;
        rotationMatrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public void setResetEnabled(boolean enabled) {
        resetEnabled = enabled;
    }

    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
        invalidate();
    }

    public void setMap(NativeMapView map) {
        this.mapView = map;
    }

    /**
     * Frees the bitmap and drops the matrix and paint; with the bitmap gone, rotateTo returns
     * early and onDraw draws nothing.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        rotationMatrix = null;
        paint = null;
    }


    public void rotateTo(float rad) {
        if (bitmap == null) return;

        // Radians to degrees, e.g. π/2 becomes 90.
        float degree = (float) (rad * 360.0f / (2 * Math.PI));
        IndoorLog.verbose("CompassWidget", "onRotate: " + degree);
        rotationMatrix.setRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing before a bitmap is set or after recycle.
        if (bitmap == null || rotationMatrix == null) return;

        canvas.drawBitmap(bitmap, rotationMatrix, null);
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing unless reset is enabled and a map has been set.
        if (!resetEnabled) return;

        if (mapView != null) {
            IndoorLog.verbose("CompassWidget", "rotate reset");
            mapView.resetRotateAngle();
        }
    }
}
