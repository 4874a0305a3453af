/*
 * Provides a pair of zoom-in and zoom-out image buttons for the map, each with a normal, a pressed
 * and a disabled image. The constructor wires the touch handling, and setIcons supplies the six
 * images and adds both buttons. setMap must be called before refresh and before any zoom touch
 * reaches the map. refresh compares the map's current zoom ratio with the range the map reports
 * and turns each button on or off; a disabled button ignores presses. Zooming happens only on
 * release and only after setScaleOnTouch(true); otherwise the buttons change images but do not
 * scale.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlabex.indoor.util.IndoorLog;

public class ZoomWidget extends LinearLayout
{
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private Bitmap zoomInBitmap;
    private Bitmap zoomInPressedBitmap;
    private Bitmap zoomInDisabledBitmap;
    private Bitmap zoomOutBitmap;
    private Bitmap zoomOutPressedBitmap;
    private Bitmap zoomOutDisabledBitmap;
    /**
     * Set by refresh; while false the button keeps its disabled image and its release does
     * nothing.
     */
    private boolean zoomInEnabled = true;
    private boolean zoomOutEnabled = true;
    
    /**
     * When false, releases only restore the normal image and the map is not scaled.
     */
    private boolean scaleOnTouch = false;
    
    private NativeMapView map;
    
    public ZoomWidget(Context context)
    {
        super(context);
        this.zoomInButton = new ImageView(context);
        this.zoomOutButton = new ImageView(context);
        this.zoomInButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The press is claimed even when the button is disabled, so the release is still
                // delivered here and the gesture does not pass to views below.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (ZoomWidget.this.zoomInEnabled)
                    {
                        ZoomWidget.this.zoomInButton.setImageBitmap(ZoomWidget.this.zoomInPressedBitmap);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (ZoomWidget.this.zoomInEnabled)
                    {
                        ZoomWidget.this.zoomInButton.setImageBitmap(ZoomWidget.this.zoomInBitmap);
                        if (ZoomWidget.this.scaleOnTouch)
                        {
                            // Scales by +3.0 on release; the zoom-out button uses -3.0.
                            ZoomWidget.this.map.scaleMap(3.0f);
                        }
                    }
                }
                return false;
            }
        });
        this.zoomOutButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (ZoomWidget.this.zoomOutEnabled)
                    {
                        ZoomWidget.this.zoomOutButton.setImageBitmap(ZoomWidget.this.zoomOutPressedBitmap);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (ZoomWidget.this.zoomOutEnabled)
                    {
                        ZoomWidget.this.zoomOutButton.setImageBitmap(ZoomWidget.this.zoomOutBitmap);
                        
                        if (ZoomWidget.this.scaleOnTouch)
                        {
                            ZoomWidget.this.map.scaleMap(-3.0f);
                        }
                    }
                }
                return false;
            }
        });
    }
    
    public void setIcons(Bitmap[] zoomInIcons, Bitmap[] zoomOutIcons)
    {
        // Needs exactly three images per button, normal, pressed and disabled in that order;
        // anything else returns before any view is added.
        if (zoomInIcons == null || zoomInIcons.length != 3 || zoomOutIcons == null || zoomOutIcons.length != 3)
        {
            return;
        }
        this.zoomInBitmap = zoomInIcons[0];
        this.zoomInPressedBitmap = zoomInIcons[1];
        this.zoomInDisabledBitmap = zoomInIcons[2];
        this.zoomOutBitmap = zoomOutIcons[0];
        this.zoomOutPressedBitmap = zoomOutIcons[1];
        this.zoomOutDisabledBitmap = zoomOutIcons[2];
        this.zoomInButton.setImageBitmap(this.zoomInBitmap);
        this.zoomOutButton.setImageBitmap(this.zoomOutBitmap);
        // The bar is two zoom-in images wide and one tall, taking both buttons to be that size: a
        // 60x60 px image gives a 120x60 px bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(2 * this.zoomInBitmap.getWidth(), this.zoomInBitmap.getHeight());
        lp.gravity = Gravity.CENTER;
        this.setLayoutParams(lp);
        this.setOrientation(HORIZONTAL);
        this.addView(this.zoomInButton);
        this.addView(this.zoomOutButton);
    }
    
    public void setScaleOnTouch(boolean scaleOnTouch)
    {
        this.scaleOnTouch = scaleOnTouch;
    }
    
    public void setMap(NativeMapView map)
    {
        this.map = map;
    }
    
    public void refresh()
    {
        // Nothing changes if the map gives no two-element range, so the buttons keep their last
        // state.
        float[] range = this.map.getMaxAndMinZoomRatio();
        if (range == null || range.length != 2)
        {
            return;
        }
        float zoomRatio = this.map.getCurrentZoomRatio();
        IndoorLog.verbose("ZoomWidget", "zoom updated: %.2f, range: [%.2f, %.2f]", zoomRatio, range[0], range[1]);
        IndoorLog.verbose("ZoomWidget", "proportion %f map %dx%d", this.map.getCurrentProportion(),
                (int) this.map.getCurrentMapSize()[0], (int) this.map.getCurrentMapSize()[1]);
        // Strict comparisons: with range {4.0, 1.0}, a ratio of 2.5 enables both buttons. A ratio
        // equal to 4.0 disables zoom-in, and one equal to 1.0 disables zoom-out.
        this.zoomInEnabled = zoomRatio < range[0];
        this.zoomOutEnabled = zoomRatio > range[1];
        this.zoomInButton.setImageBitmap(this.zoomInEnabled ? this.zoomInBitmap : this.zoomInDisabledBitmap);
        this.zoomOutButton.setImageBitmap(this.zoomOutEnabled ? this.zoomOutBitmap : this.zoomOutDisabledBitmap);
    }

    /**
     * Recycles each of the six images that is present, then drops them and both button references.
     */
    public void release()
    {
        if (this.zoomInBitmap != null)
        {
            this.zoomInBitmap.recycle();
            this.zoomInBitmap = null;
        }
        if (this.zoomInPressedBitmap != null)
        {
            this.zoomInPressedBitmap.recycle();
            this.zoomInPressedBitmap = null;
        }
        if (this.zoomInDisabledBitmap != null)
        {
            this.zoomInDisabledBitmap.recycle();
            this.zoomInDisabledBitmap = null;
        }
        if (this.zoomOutBitmap != null)
        {
            this.zoomOutBitmap.recycle();
            this.zoomOutBitmap = null;
        }
        if (this.zoomOutPressedBitmap != null)
        {
            this.zoomOutPressedBitmap.recycle();
            this.zoomOutPressedBitmap = null;
        }
        if (this.zoomOutDisabledBitmap != null)
        {
            this.zoomOutDisabledBitmap.recycle();
            this.zoomOutDisabledBitmap = null;
        }
        this.zoomInButton = null;
        this.zoomOutButton = null;
    }
}
