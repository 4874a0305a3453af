/*
 * Builds a translucent bottom panel for a selected map point: a name line above a row of two
 * buttons that mark the point as the route start or the route end. setIcons creates the whole view
 * tree and the touch handling, so it must run before the panel is useful. setMap, setPoiMode,
 * setRouteRule and setPoiId then fill the state that the touch handlers read. Releasing the start
 * button passes the stored poiId to the map as the route start. Releasing the end button sets it
 * as the route end and at once asks the map to compute a route with the stored rule.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.util.IndoorLog;

public class PoiWidget extends LinearLayout
{
    
    private Context context;
    /**
     * Gate for both buttons: while false, taps only flash the pressed colour and never reach the
     * map.
     */
    private boolean poiMode = false;
    /**
     * Pixels per dp, used to turn the 80, 10 and 40 dp sizes below into pixels.
     */
    private float density = 1.0f;
    private TextView startText;
    private TextView endText;
    private TextView hintText;
    private ImageView startIcon;
    private ImageView endIcon;
    private Bitmap startBitmap;
    private Bitmap endBitmap;
    private LinearLayout startButton;
    private LinearLayout endButton;
    private NativeMapView map;
    /**
     * Full display width in pixels, read once in the constructor; the panel and its rows are sized
     * to it rather than to the parent.
     */
    private int screenWidth;
    /**
     * Id of the point the panel shows; 0 means none, and both setPoiId and the end button skip it.
     */
    private long poiId = 0;
    /**
     * Rule passed to doRoute when the end button is released; it stays the elevator-first constant
     * until setRouteRule changes it.
     */
    private int routeRule = MapProxy.ROUTE_RULE_ELEVATOR_FIRST;
    
    public PoiWidget(Context context)
    {
        super(context);
        this.context = context;
        this.density = this.getContext().getResources().getDisplayMetrics().density;
        this.screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
        this.startText = new TextView(context);
        this.hintText = new TextView(context);
        this.endText = new TextView(context);
        this.startIcon = new ImageView(context);
        this.endIcon = new ImageView(context);
        this.startButton = new LinearLayout(context);
        this.endButton = new LinearLayout(context);
    }
    
    /**
     * Keeps the icons only when at least two are given (index 0 for start, 1 for end); otherwise
     * the earlier bitmaps, or null, stay. It then appends every child view either way.
     */
    public void setIcons(Bitmap[] icons)
    {
        if (icons != null && icons.length >= 2)
        {
            this.startBitmap = icons[0];
            this.endBitmap = icons[1];
        }
        // Fixed height of 80 dp: at density 2.0 that is 160 px. The 4 px top line and the 2 px
        // divider take 6 px, and the name text and button row share the other 154 px by weight 1
        // each, 77 px apiece.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.screenWidth, (int)(this.density * 80));
        this.setLayoutParams(lp);
        this.setOrientation(VERTICAL);
        this.setBackgroundColor(0xe0f0f0f0);
        View line = new View(this.context);
        line.setBackgroundColor(0xffdfdfdf);
        lp = new LinearLayout.LayoutParams(this.screenWidth, 4);
        lp.gravity = Gravity.TOP;
        this.addView(line, lp);
        this.startText.setTextColor(0xff666666);
        this.startText.setTextSize(20);
        this.startText.setGravity(Gravity.CENTER_VERTICAL);
        // Height 0 with weight 1 lets this row take its share of the leftover height instead of
        // its own measured height.
        lp = new LinearLayout.LayoutParams(this.screenWidth, 0);
        lp.leftMargin = (int)(this.density * 10);
        lp.weight = 1;
        this.addView(startText, lp);
        line = new View(this.context);
        line.setBackgroundColor(0xffdfdfdf);
        // Inner divider 40 px narrower than the screen and centred, so it leaves 20 px at each
        // side.
        lp = new LinearLayout.LayoutParams(this.screenWidth - 40, 2);
        lp.gravity = Gravity.CENTER;
        this.addView(line, lp);
        this.hintText.setTextColor(0xff333333);
        this.hintText.setTextSize(20);
        this.hintText.setText("设为起点");
        this.hintText.setGravity(Gravity.CENTER);
        // The bitmap may be null when setIcons got fewer than two icons, leaving the button with
        // text only.
        this.startIcon.setImageBitmap(this.startBitmap);
        this.startIcon.setPadding(0, 0, 16, 0);
        this.startButton.setOrientation(HORIZONTAL);
        this.startButton.setGravity(Gravity.CENTER);
        this.startButton.addView(this.startIcon);
        this.startButton.addView(this.hintText);
        this.startButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true on the press claims the gesture, so the matching release is
                // delivered to this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    PoiWidget.this.startButton.setBackgroundColor(0xe0bebebe);
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    PoiWidget.this.startButton.setBackgroundColor(0xe0f0f0f0);
                    // The pressed colour is restored before the mode check, so a release restores
                    // it whether or not poiMode is on.
                    if (PoiWidget.this.poiMode)
                    {
                        IndoorLog.verbose("POIWidget", "start POI: " + PoiWidget.this.poiId);
                        PoiWidget.this.map.setRouteStartByID(PoiWidget.this.poiId);
                    }
                    return true;
                }
                return false;
            }
        });
        this.endText.setTextColor(0xff333333);
        this.endText.setTextSize(20);
        this.endText.setText("设为终点");
        this.endText.setGravity(Gravity.CENTER);
        this.endIcon.setImageBitmap(this.endBitmap);
        this.endIcon.setPadding(0, 0, 16, 0);
        this.endButton.setOrientation(HORIZONTAL);
        this.endButton.setGravity(Gravity.CENTER);
        this.endButton.addView(this.endIcon);
        this.endButton.addView(this.endText);
        this.endButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    PoiWidget.this.endButton.setBackgroundColor(0xe0bebebe);
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    PoiWidget.this.endButton.setBackgroundColor(0xe0f0f0f0);
                    if (PoiWidget.this.poiMode)
                    {
                        IndoorLog.verbose("POIWidget", "end POI: " + PoiWidget.this.poiId);
                        // The end is only set when a point is selected. doRoute runs right after
                        // it, so the route uses whatever start was set earlier with the start
                        // button.
                        if (PoiWidget.this.poiId != 0)
                        {
                            PoiWidget.this.map.setRouteEndByID(PoiWidget.this.poiId);
                            PoiWidget.this.map.doRoute(PoiWidget.this.routeRule);
                            return true;
                        }
                    }
                }
                // Releases that did not start a route, and all other actions, fall through to
                // false.
                return false;
            }
        });
        LinearLayout poiButtonGroup = new LinearLayout(this.context);
        line = new View(context);
        line.setBackgroundColor(0xffe6e6e6);
        // Vertical separator 4 px wide and 40 dp minus 10 px tall: at density 2.0 it is 80 - 10 =
        // 70 px.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(4, (int)(40.0 * this.density) - 10);

        // Width 0 with weight 1 on both buttons splits the row width evenly on either side of the
        // separator.
        lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.weight = 1;
        poiButtonGroup.setOrientation(HORIZONTAL);
        poiButtonGroup.addView(this.startButton, lp);
        poiButtonGroup.addView(line, dividerLp);
        poiButtonGroup.addView(this.endButton, lp);
        lp = new LinearLayout.LayoutParams(this.screenWidth, 0);
        lp.weight = 1;
        this.addView(poiButtonGroup, lp);
    }
    
    public void setPoiMode(boolean poiMode)
    {
        this.poiMode = poiMode;
    }
    
    public void setMap(NativeMapView map)
    {
        this.map = map;
    }
    
    public void setRouteRule(int routeRule)
    {
        this.routeRule = routeRule;
    }
    
    /**
     * Needs setMap first when poiId is nonzero, because the name shown in the upper row comes from
     * the map. A 0 id is stored but leaves the previous name on screen.
     */
    public void setPoiId(long poiId)
    {
        this.poiId = poiId;
        if (poiId != 0)
        {
            this.startText.setText(this.map.getUnitName(poiId));
        }
    }
    
    /**
     * Recycles the icons handed to setIcons and drops the references; the null checks turn a
     * repeated call into a no-op.
     */
    public void release()
    {
        if (this.startBitmap != null)
        {
            this.startBitmap.recycle();
            this.startBitmap = null;
        }
        if (this.endBitmap != null)
        {
            this.endBitmap.recycle();
            this.endBitmap = null;
        }
    }
}
