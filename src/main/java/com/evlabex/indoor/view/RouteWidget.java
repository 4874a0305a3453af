/*
 * Shows step-by-step navigation for a computed route: a floor badge above a bar with previous and
 * next buttons and the walking distance of the current step. setIcons builds the views once, and
 * setMap and setRouteMode must be set before enterRoute. enterRoute copies the route's per-step
 * distances, floor names and floor ids out of the map and shows the widget. The buttons ask the
 * map to move to the previous or next routing floor, and switchFloor rereads the map's current
 * step and redraws. At either end of the route the matching button becomes an exit button, and
 * exitRoute clears the route on the map and hides the widget.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlabex.indoor.util.IndoorLog;

import java.util.ArrayList;
import java.util.List;

public class RouteWidget extends LinearLayout
{
    
    private Context context;
    /**
     * While false, enterRoute and exitRoute return at once and leave both the map and the widget
     * untouched.
     */
    private boolean routeMode = false;
    private float density = 1.0f;
    private TextView stepLabel;
    private TextView floorLabel;
    private NativeMapView map;
    private ImageView prevButton;
    private ImageView nextButton;
    private Bitmap prevBitmap;
    private Bitmap nextBitmap;
    private Bitmap exitBitmap;
    private Bitmap floorBadgeBitmap;
    private LinearLayout controlBar;
    
    /**
     * Walking distance per route step; its length is the step count, and exitRoute sets it to
     * null.
     */
    private int[] stepDistances;
    /**
     * Floor name per step, indexed like stepDistances; enterRoute only shows the widget when both
     * arrays have the same length.
     */
    private String[] floorNames;
    private List<Long> floorIds = new ArrayList<Long>();
    /**
     * Index into stepDistances and floorNames, always read from the map rather than counted here.
     */
    private int currentStep = 0;
    
    public RouteWidget(Context context)
    {
        super(context);
        this.context = context;
        this.density = this.getContext().getResources().getDisplayMetrics().density;
        this.floorLabel = new TextView(context);
        this.stepLabel = new TextView(context);
        this.prevButton = new ImageView(context);
        this.nextButton = new ImageView(context);
        this.controlBar = new LinearLayout(context);
    }
    
    /**
     * Takes icons only when at least four are given: previous, next, exit and floor badge, in that
     * order. The layout is built either way.
     */
    public void setIcons(Bitmap[] icons)
    {
        if (icons != null && icons.length >= 4)
        {
            this.prevBitmap = icons[0];
            this.nextBitmap = icons[1];
            this.exitBitmap = icons[2];
            this.floorBadgeBitmap = icons[3];
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(lp);
        this.setOrientation(VERTICAL);
        // Transparent background, so only the floor badge and the control bar cover the map.
        this.setBackgroundColor(0);
        LinearLayout titleBar = new LinearLayout(this.context);
        titleBar.setOrientation(VERTICAL);
        this.floorLabel.setTextColor(0xffffffff);
        this.floorLabel.setTextSize(20);
        this.floorLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.floorLabel.setGravity(Gravity.CENTER);
        this.floorLabel.setBackground(new BitmapDrawable(this.floorBadgeBitmap));
        // Square badge 45 dp on a side, pinned top right with 6 dp margins; at density 3.0 that is
        // 135 px with 18 px margins.
        lp = new LinearLayout.LayoutParams((int) (45f * this.density), (int) (45f * this.density));
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.topMargin = (int) (6f * this.density);
        lp.rightMargin = (int) (6f * this.density);
        titleBar.addView(this.floorLabel, lp);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(titleBar, lp);
        View divider = new View(this.context);
        divider.setBackgroundColor(0xffd0d0d0);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);
        this.addView(divider, lp);
        this.prevButton.setImageBitmap(this.prevBitmap);
        // Both buttons start hidden; refresh makes them visible once a route is entered.
        this.prevButton.setVisibility(View.GONE);
        this.prevButton.setPadding(10, 10, 10, 10);
        this.prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // At step 0 the left button shows the exit icon, so pressing it leaves the route
                // instead of stepping back.
                if (RouteWidget.this.currentStep != 0)
                {
                    RouteWidget.this.map.gotoPreviousRoutingFloor();
                }
                else
                {
                    RouteWidget.this.exitRoute();
                }
            }
        });
        this.nextButton.setImageBitmap(this.nextBitmap);
        this.nextButton.setVisibility(View.GONE);
        this.nextButton.setPadding(10, 10, 10, 10);
        this.nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // On the last step the right button shows the exit icon; with a single step that
                // is step 0, so pressing it exits.
                if (RouteWidget.this.currentStep != RouteWidget.this.stepDistances.length - 1)
                {
                    RouteWidget.this.map.gotoNextRoutingFloor();
                }
                else
                {
                    RouteWidget.this.exitRoute();
                }
            }
        });
        // Shared 30 dp square params for both buttons, each with 10 dp on either side; the label
        // between them takes the remaining width by weight.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams((int) (30 * this.density), (int) (30 * this.density));
        iconLp.leftMargin = (int) (10 * this.density);
        iconLp.rightMargin = (int) (10 * this.density);
        iconLp.gravity = Gravity.CENTER_VERTICAL;
        stepLabel.setTextColor(0xff333333);
        stepLabel.setTextSize(18);
        stepLabel.setGravity(Gravity.CENTER);
        lp = new LinearLayout.LayoutParams(0, (int) (50f * this.density));
        lp.weight = 1;
        lp.gravity = Gravity.CENTER;
        controlBar.setOrientation(HORIZONTAL);
        controlBar.setBackgroundColor(0xe0f0f0f0);
        controlBar.addView(this.prevButton, iconLp);
        controlBar.addView(this.stepLabel, lp);
        controlBar.addView(this.nextButton, iconLp);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50f * this.density));
        this.addView(controlBar, lp);
        
    }
    
    public void setRouteMode(boolean routeMode)
    {
        this.routeMode = routeMode;
    }
    
    public void setMap(NativeMapView map)
    {
        this.map = map;
    }
    
    public void enterRoute()
    {
        if (!this.routeMode)
        {
            return;
        }
        // The route fields are overwritten before the check below, so a rejected route still
        // replaces the stored arrays while the widget's visibility stays as it was.
        this.stepDistances = this.map.getRouteResult();
        this.floorNames = this.map.getRouteFloorNames();
        int[] floorIDs = this.map.getRouteFloorIDs();
        this.floorIds.clear();
        // A null id array adds nothing here and is then rejected by the check below.
        for (int i = 0; floorIDs != null && i < floorIDs.length; i++)
        {
            this.floorIds.add((long) floorIDs[i]);
        }
        this.currentStep = this.map.getCurrentRoutingStep();
        // Rejects missing data and distance and name arrays of different lengths, since refresh
        // indexes both with the same step.
        if (this.stepDistances == null || this.floorNames == null || floorIDs == null || this.stepDistances.length != this.floorNames.length)
        {
            // bad data
            return;
        }
        IndoorLog.verbose("RouteWidget", "onRouteEnter, size: " + this.stepDistances.length);
        this.refresh();
        this.setVisibility(View.VISIBLE);
    }
    
    public void exitRoute()
    {
        if (!this.routeMode)
        {
            return;
        }
        IndoorLog.verbose("RouteWidget", "onRouteExit");
        // Leaves the map's route display before clearing the route, then nulls stepDistances so
        // the widget holds no route.
        this.map.exitRouteShowingMode();
        this.map.clearRoute();
        this.stepDistances = null;
        this.setVisibility(View.GONE);
    }
    
    public void switchFloor(long floorID)
    {
        // The step is read back from the map after a floor change, so the shown distance and floor
        // follow the map rather than the button that was pressed.
        this.currentStep = this.map.getCurrentRoutingStep();
        IndoorLog.verbose("RouteWidget", "onFloorSwitch, floor(%d) index(%d)", floorID, this.currentStep);
        this.refresh();
    }
    
    private void refresh()
    {
        // Missing data ends the route, which also hides the widget when routeMode is on.
        if (this.stepDistances == null || this.floorNames == null)
        {
            // invalid route data
            this.exitRoute();
            return;
        }
        // A one-step route hides the previous button and turns the next button into the exit.
        if (this.stepDistances.length == 1)
        {
            // only one step
            this.prevButton.setVisibility(View.GONE);
            this.nextButton.setImageBitmap(this.exitBitmap);
            this.nextButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // Example with three steps: step 0 shows exit and next, step 1 shows previous and
            // next, and step 2 shows previous and exit.
            if (this.currentStep == 0)
            {
                this.prevButton.setImageBitmap(this.exitBitmap);
                this.nextButton.setImageBitmap(this.nextBitmap);
            }
            else if (this.currentStep == this.stepDistances.length - 1)
            {
                this.prevButton.setImageBitmap(this.prevBitmap);
                this.nextButton.setImageBitmap(this.exitBitmap);
            }
            else
            {
                this.prevButton.setImageBitmap(this.prevBitmap);
                this.nextButton.setImageBitmap(this.nextBitmap);
            }
            this.prevButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        }
        // Example: distances {120, 45} at step 1 put 45 between the fixed prefix and suffix and
        // show the second floor name.
        this.stepLabel.setText("步行" + this.stepDistances[this.currentStep] + "米");
        this.floorLabel.setText(this.floorNames[this.currentStep]);
    }
    
    /**
     * Recycles the previous and next icons and forgets the route arrays; a repeated call only
     * nulls the arrays again.
     */
    public void release()
    {
        if (this.prevBitmap != null)
        {
            this.prevBitmap.recycle();
            this.prevBitmap = null;
        }
        if (this.nextBitmap != null)
        {
            this.nextBitmap.recycle();
            this.nextBitmap = null;
        }
        this.stepDistances = null;
        this.floorNames = null;
    }
    
}
