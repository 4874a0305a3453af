/*
 * Hosts a native indoor map view and a set of optional overlay widgets in one FrameLayout, and
 * passes map engine events on to those widgets and to a MapProxy. init builds the map view first,
 * then the widgets that MapOptions enables, and binds each widget to that same view. Load requests
 * made before the view reports ready are parked in pending fields, and the view's ready callback
 * replays them. Engine callbacks become Handler messages. When those messages are handled, load
 * results, building and floor switches, POI selection and route changes update widget visibility
 * and margins and notify the MapProxy.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cc.maps.MapEventListener;
import com.cc.maps.MapView;
import com.evlabex.indoor.sdk.MapOptions;
import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.model.BitmapOverlay;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.InfoWindow;
import com.evlabex.indoor.sdk.model.RouteInfo;
import com.evlabex.indoor.util.FileUtils;
import com.evlabex.indoor.util.ImageUtils;
import com.evlabex.indoor.util.IndoorLog;
import com.evlabex.indoor.util.OrientationSensor;
import com.evlabex.indoor.util.SdkStatsReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructors only set up the FrameLayout, so mapOptions, mapView and the widgets stay null
 * until init runs. init must therefore be called before any other public method is used.
 */
public class MapLayers extends FrameLayout {
    /**
     * Application context taken in init. It is used for resources, assets, file paths and system
     * services in place of the context the caller passed.
     */
    private Context appContext;
    /**
     * Set in initMapView and cleared in destroy. While it is null the Handler drops every message
     * and sensor angles no longer reach the map.
     */
    private NativeMapView mapView;

    private MapProxy mapProxy;
    private MapOptions mapOptions;

    /**
     * At most one info window exists at a time: its view is a child of this layout and its marker
     * is drawn by infoWindowOverlay.
     */
    private InfoWindow infoWindow;
    private BitmapOverlay infoWindowOverlay;
    /**
     * True while the current floor matches the overlay's floor. While it is false,
     * updateInfoWindowPosition does nothing.
     */
    private boolean infoWindowOnFloor = false;

    /**
     * Display density used to turn dp margins into pixels, e.g. 20 dp at density 2.0 becomes 40
     * px.
     */
    private float density;
    /**
     * Full display size in pixels, read once in init. It serves as the visible bounds for the info
     * window and as the POI widget width.
     */
    private int screenWidth, screenHeight;

    /**
     * Becomes true once the native view's ready callback has run. Until then the load methods park
     * their request in the pending fields instead of calling the view.
     */
    private boolean mapReady = false;
    /**
     * Parked load request, with -1 meaning none. A later call before ready overwrites an earlier
     * one, so only the last request is replayed. A pending floor above zero selects the
     * load-and-go-to-label path.
     */
    private int pendingSubject = -1;
    private int pendingFloor = -1;
    private String pendingLabel = null;
    /**
     * Target floor and label of a routing request. onMapLoaded consumes them when the next load
     * result is handled.
     */
    private int routingFloor = -1;
    private String routingLabel = null;
    /**
     * Rule handed to doRoute when a routing request is served. It can be changed through
     * setRouteRule.
     */
    private int routeRule = MapProxy.ROUTE_RULE_ELEVATOR_FIRST;
    /**
     * Set by onMapLoaded after either load outcome. The next load call then clears the old route
     * and info window before loading. The orientation listener also forwards angles only while
     * this is true.
     */
    private boolean pendingReset = false; // map is ready but not reset

    /**
     * Each widget stays null unless its MapOptions flag is on. Every use checks both the field and
     * the flag.
     */
    private ScaleView scaleWidget;
    private ZoomWidget zoomWidget;
    private LocationWidget locationWidget;
    private FloorWidget floorWidget;
    private PoiWidget poiWidget;
    private RouteWidget routeWidget;
    private CompassWidget compassWidget;
    /**
     * Created in init. Its listener stores each reading in degree and, once a map has loaded,
     * passes it on to the map view.
     */
    private OrientationSensor orientationSensor;
    /**
     * 角度
     */
    private float degree = 0.f;

    /**
     * When true, each map load error also sends a report through SdkStatsReporter. It defaults to
     * on.
     */
    private boolean errorReportEnabled = true;

    /**
     * All three constructors leave the layout empty; init adds the map view and the widgets.
     */
    public MapLayers(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapLayers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapLayers(Context context) {
        super(context);
    }

    /**
     * Order matters here. The context, options and display metrics must be set before initMapView
     * and initWidgets. The map view must exist before the widgets, because each widget is bound to
     * it with setMap. Registering with the proxy and starting the sensor listener come last.
     */
    public void init(Context context, MapProxy mapProxy, MapOptions options) {
        this.appContext = context.getApplicationContext();
        this.mapProxy = mapProxy;
        this.mapOptions = options;
        // Density and screen size are cached here; every later margin and bounds calculation uses
        // these values.
        this.density = this.appContext.getResources().getDisplayMetrics().density;
        this.screenWidth = this.appContext.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = this.appContext.getResources().getDisplayMetrics().heightPixels;
        IndoorLog.verbose("MapLayers", "init, screen: %dx%d", screenWidth, screenHeight);
        this.initMapView();
        this.initWidgets();

        this.mapProxy.setMapLayers(this);

        this.orientationSensor = new OrientationSensor(appContext);
        this.orientationSensor.addListener(this.orientationListener);
    };

    /**
     * Creates the native view and registers its ready callback. It then prepares the on-disk
     * resource and data directories, points the view at them, and subscribes mapEventListener.
     */
    private void initMapView() {
        this.mapView = new NativeMapView(this.appContext);
        this.mapView.setListener(new NativeMapView.OnReadyListener() {
            @Override
            public void onReady() {
                // A pending subject above zero means a load was requested before the view was
                // ready. It is replayed here, before mapReady is set.
                if(pendingSubject > 0) {
                    // Only loadMapWithPoi and loadMapForRouting store a floor, and that floor
                    // needs the label lookup. Plain loadMap leaves the floor at -1, which takes
                    // the plain load below.
                    if(pendingFloor > 0) {
                        IndoorLog.verbose("MapLayers", "wake up pending: subject<%d> floor<%d> label<%s>", pendingSubject, pendingFloor, pendingLabel);
                        mapView.loadMapAndGotoLabel(pendingSubject, pendingFloor, pendingLabel);
                        // Floor and label are reset once used, so the stored request is not
                        // replayed a second time.
                        pendingFloor = -1;
                        pendingLabel = null;
                    } else {
                        IndoorLog.verbose("MapLayers", "wake up pending: subject<%d>", pendingSubject);
                        mapView.loadMap(pendingSubject);
                    }
                    pendingSubject = -1;
                }
                // Set after the replay, so any load call from here on goes straight to the view.
                mapReady = true;
            }
        });
        // Added first, so it sits at the bottom of the FrameLayout's drawing order and every
        // widget added later draws above it.
        this.addView(this.mapView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Both directories sit under the ibt_indoor/maps root that clearCache deletes.
        String resPath = FileUtils.getFilePath(this.appContext, "ibt_indoor/maps/res");
        String dataPath = FileUtils.getFilePath(this.appContext, "ibt_indoor/maps/data");
        File resDir = new File(resPath);
        // mkdirs also creates missing parent directories; its return value is not checked.
        if (!resDir.exists()) {
            resDir.mkdirs();
        }
        File dataDir = new File(dataPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        IndoorLog.verbose("MapLayers", "initResources");
        // Runs after both directories exist and before the view is pointed at the resource path.
        ImageUtils.copyMapResources(this.appContext);
        this.mapView.setResourceDirectory(resPath);
        this.mapView.setMapDataDirectory(dataPath);
        // From here on, engine events only reach this class through mapEventListener, which queues
        // Handler messages.
        this.mapView.registerMapEventlistener(mapEventListener);
    }

    /**
     * Clear cached files
     */
    public void clearCache() {
        // Deletes the whole maps tree, which includes the res and data directories created in
        // initMapView.
        File cacheDir = new File(FileUtils.getFilePath(this.appContext, "ibt_indoor/maps"));
        if (cacheDir.exists()) {
            IndoorLog.verbose("MapLayers", "clearCache, delete: " + cacheDir.getPath());
            FileUtils.delete(cacheDir.getPath());
        }
    }

    /**
     * Widgets are added in this order, so where they overlap, later ones draw on top of earlier
     * ones. Each starts hidden (GONE, or INVISIBLE for the compass) until onMapLoaded shows it.
     */
    private void initWidgets() {
        if (this.mapOptions.isZoomWidgetEnabled()) {
            this.initZoomWidget();
        }

        if (this.mapOptions.isCompassEnabled()) {
            this.initCompassWidget();
        }

        if (this.mapOptions.isScaleWidgetEnabled()) {
            this.initScaleWidget();
        }

        if (this.mapOptions.isLocationWidgetEnabled()) {
            this.initLocationWidget();
        }

        if (this.mapOptions.isFloorWidgetEnabled()) {
            this.initFloorWidget();
        }

        if (this.mapOptions.isPOIWidgetEnabled()) {
            this.initPoiWidget();
        }

        if (this.mapOptions.isRouteWidgetEnabled()) {
            this.initRouteWidget();
        }
    }

    private void initZoomWidget() {
        this.zoomWidget = new ZoomWidget(this.appContext);
        // Both arrays are indexed 0 normal, 1 selected, 2 disabled, matching the asset names
        // loaded below.
        Bitmap[] ziBitmaps = new Bitmap[3];
        Bitmap[] zoBitmaps = new Bitmap[3];
        ziBitmaps[0] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_zoomin_normal.png"));
        ziBitmaps[1] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_zoomin_selected.png"));
        ziBitmaps[2] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_zoomin_disable.png"));

        zoBitmaps[0] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_zoomout_normal.png"));
        zoBitmaps[1] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_zoomout_selected.png"));
        zoBitmaps[2] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_zoomout_disable.png"));
        this.zoomWidget.setIcons(ziBitmaps, zoBitmaps);

        // The widget is two icons wide and one icon high, anchored bottom right. For example,
        // 48x48 px icons give a 96x48 px widget.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ziBitmaps[0].getWidth() * 2,
                ziBitmaps[0].getHeight());
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // The 20 dp default becomes 100 dp in setPoiWidgetShown while the POI bar is visible.
        // onRouteEnter hides this widget and onRouteExit shows it again.
        layoutParams.rightMargin = layoutParams.bottomMargin = (int) (20 * this.density);
        this.zoomWidget.setLayoutParams(layoutParams);
        this.zoomWidget.setVisibility(View.GONE);
        this.zoomWidget.setMap(this.mapView);
        this.addView(this.zoomWidget);
    }

    /**
     * Builds the compass from one density-scaled bitmap. The widget is sized exactly to that
     * bitmap and handles its own clicks.
     */
    private void initCompassWidget() {
        this.compassWidget = new CompassWidget(this.appContext);
        Bitmap bmpCompass = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_compass.png"));
        this.compassWidget.setBitmap(bmpCompass);
        this.compassWidget.setMap(this.mapView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bmpCompass.getWidth(),
                bmpCompass.getHeight());
        // No gravity is set, so FrameLayout places the compass at the top left, 6 dp in from both
        // edges.
        layoutParams.leftMargin = layoutParams.topMargin = (int) (6 * this.density);
        this.compassWidget.setLayoutParams(layoutParams);
        this.compassWidget.setClickable(true);
        this.compassWidget.setOnClickListener(this.compassWidget);
        // INVISIBLE rather than GONE; onMapLoaded makes it visible once a load result arrives.
        this.compassWidget.setVisibility(View.INVISIBLE);
        this.addView(this.compassWidget);
    }

    private void initScaleWidget() {
        // The scale bar fills the whole layout but is not clickable. Only its bottom margin is
        // changed later.
        this.scaleWidget = new ScaleView(this.appContext);
        this.scaleWidget.setMap(this.mapView);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        // The bottom margin is 6 dp normally, 86 dp while the POI bar is shown, and 56 dp in route
        // mode.
        layoutParams.bottomMargin = (int) (6 * this.density);
        this.scaleWidget.setLayoutParams(layoutParams);
        this.scaleWidget.setClickable(false);
        this.scaleWidget.setVisibility(View.GONE);
        this.addView(this.scaleWidget);
    }

    /**
     * Returns null when the location widget is disabled in MapOptions, or after destroy.
     */
    public LocationWidget getLocationWidget() {
        return this.locationWidget;
    }

    /**
     * Uses two bitmaps, a normal one and a searching one. The widget is sized to the normal bitmap
     * and anchored bottom left.
     */
    private void initLocationWidget() {
        this.locationWidget = new LocationWidget(this.appContext);
        Bitmap bmpLoc = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_location_normal.png"));
        Bitmap bmpLocSearching = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_location_searching.png"));
        this.locationWidget.setBitmaps(bmpLoc, bmpLocSearching);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bmpLoc.getWidth(),
                bmpLoc.getHeight());
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        layoutParams.leftMargin = (int) (16 * this.density);
        // The bottom margin is 32 dp normally, 112 dp while the POI bar is shown, and 82 dp in
        // route mode.
        layoutParams.bottomMargin = (int) (32 * this.density);
        this.locationWidget.setLayoutParams(layoutParams);
        this.locationWidget.setVisibility(View.GONE);
        this.locationWidget.setMap(this.mapView);
        this.addView(this.locationWidget);
    }

    /**
     * Prev and next button images use the same normal, selected, disabled indexing as the zoom
     * icons. No layout params are set here, unlike the other widgets.
     */
    private void initFloorWidget() {
        this.floorWidget = new FloorWidget(this.appContext);
        Bitmap[] prevFloorBitmaps = new Bitmap[3];
        Bitmap[] nextFloorBitmaps = new Bitmap[3];
        prevFloorBitmaps[0] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_floor_prev_normal.png"));
        prevFloorBitmaps[1] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_floor_prev_selected.png"));
        prevFloorBitmaps[2] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_floor_prev_disable.png"));
        nextFloorBitmaps[0] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_floor_next_normal.png"));
        nextFloorBitmaps[1] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_floor_next_selected.png"));
        nextFloorBitmaps[2] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_floor_next_disable.png"));
        this.floorWidget.setButtonImages(prevFloorBitmaps, nextFloorBitmaps);
        this.floorWidget.setVisibility(View.GONE);
        this.floorWidget.setMap(this.mapView);
        this.addView(this.floorWidget);
    }

    /**
     * Returns null when the POI widget is disabled in MapOptions, or after destroy.
     */
    public PoiWidget getPOIWidget() {
        return poiWidget;
    }

    private void initPoiWidget() {
        Bitmap[] poiBitmaps = new Bitmap[3];
        // Index 0 holds the start marker and index 1 the end marker.
        poiBitmaps[0] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_poi_mark_start.png"));
        poiBitmaps[1] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_poi_mark_end.png"));
        this.poiWidget = new PoiWidget(this.appContext);
        this.poiWidget.setIcons(poiBitmaps);

        // Full screen width and 80 dp high at the bottom. That 80 dp is how far setPoiWidgetShown
        // raises the other bottom widgets.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth,
                (int) (80 * this.density));
        layoutParams.gravity = Gravity.BOTTOM;
        this.poiWidget.setLayoutParams(layoutParams);
        this.poiWidget.setVisibility(View.GONE);
        this.poiWidget.setMap(this.mapView);
        this.addView(this.poiWidget);
    }

    /**
     * Shows or hides the POI bar and moves the bottom widgets so they stay above it. Each bottom
     * margin grows by 80 dp when the bar is shown (zoom 20 to 100, scale 6 to 86, location 32 to
     * 112) and returns to its default when hidden. At density 2.0 the zoom margin goes from 40 px
     * to 200 px. Every caller checks that poiWidget is non-null first.
     */
    private void setPoiWidgetShown(boolean shown) {
        poiWidget.setVisibility(shown ? View.VISIBLE : View.GONE);

        if (this.zoomWidget != null && this.mapOptions.isZoomWidgetEnabled()) {
            LayoutParams layoutParams = (LayoutParams) this.zoomWidget
                    .getLayoutParams();
            // The margin is set to an absolute value rather than added to, so calling this twice
            // with the same flag gives the same layout.
            layoutParams.bottomMargin = shown ? (int) (100 * this.density)
                    : (int) (20 * this.density);
            this.zoomWidget.setLayoutParams(layoutParams);
        }

        if (this.scaleWidget != null && this.mapOptions.isScaleWidgetEnabled()) {
            LayoutParams layoutParams = (LayoutParams) this.scaleWidget
                    .getLayoutParams();
            layoutParams.bottomMargin = shown ? (int) (86 * this.density)
                    : (int) (6 * this.density);
            this.scaleWidget.setLayoutParams(layoutParams);
            this.scaleWidget.resetLines();
        }

        if (this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            LayoutParams layoutParams = (LayoutParams) this.locationWidget.getLayoutParams();
            layoutParams.bottomMargin = shown ? (int) (112 * density) : (int) (32 * density);
            this.locationWidget.setLayoutParams(layoutParams);
        }
    }

    private void initRouteWidget() {
        // Indexed 0 previous, 1 next, 2 exit, 3 floor background, matching the asset names.
        Bitmap[] routeBitmaps = new Bitmap[4];
        routeBitmaps[0] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_route_prev.png"));
        routeBitmaps[1] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_route_next.png"));
        routeBitmaps[2] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_route_exit.png"));
        routeBitmaps[3] = ImageUtils.scaleBitmapForDensity(this.appContext,
                ImageUtils.loadBitmapFromAssets(this.appContext, "assets_widget_route_floor_bg.png"));
        this.routeWidget = new RouteWidget(this.appContext);
        this.routeWidget.setIcons(routeBitmaps);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        this.routeWidget.setLayoutParams(layoutParams);
        this.routeWidget.setVisibility(View.GONE);
        this.routeWidget.setMap(this.mapView);
        this.addView(this.routeWidget);
    }

    /**
     * Replaces any current info window. The old overlay and view are removed first, then the
     * marker overlay is attached at the window's map position and its view is added on top of the
     * widgets. The window counts as being on the current floor until the next floor switch
     * recomputes that, and its screen position is set immediately.
     */
    public void showInfoWindow(final InfoWindow infoWindow) {
        // A null window is ignored, and any window already shown stays as it is.
        if(infoWindow == null) {
            return;
        }
        this.clearInfoWindow();
        this.infoWindowOverlay = new BitmapOverlay()
                .bitmap(infoWindow.getMarker())
                .position(infoWindow.getPosition().x, infoWindow.getPosition().y);
        this.infoWindowOverlay.attach();
        this.addView(infoWindow.getView());
        this.infoWindow = infoWindow;
        this.infoWindowOnFloor = true;
        this.updateInfoWindowPosition();
    }

     /**
      * The overlay is detached before it is destroyed. Each part is cleared only if present, so
      * calling this with nothing shown just resets the floor flag.
      */
     public void clearInfoWindow() {
         if (this.infoWindowOverlay != null) {
             this.infoWindowOverlay.detach();
             this.infoWindowOverlay.destroy();
             this.infoWindowOverlay = null;
         }
         if(this.infoWindow != null) {
             this.removeView(this.infoWindow.getView());
             this.infoWindow = null;
         }
         this.infoWindowOnFloor = false;
     }

    /**
     * Returns the native view through its MapView type; it is null after destroy.
     */
    public MapView getMap() {
        return this.mapView;
    }

    /**
     * Clears the previous map's state if a load has already finished. If the view is not ready,
     * the subject is stored as the pending request with no floor or label, replacing any earlier
     * one; otherwise the map is loaded directly.
     */
    public void loadMap(int subject) {
        IndoorLog.verbose("MapLayers", "loadMap, %d", subject);
        if(this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            // The location widget is flagged for a first load before the request is either parked
            // or sent.
            this.locationWidget.setFirstLoad(true);
        }

        // pendingReset is true after any earlier load result, so the old route and info window are
        // removed before the new load starts.
        if(this.pendingReset) {
            this.onMapReset();
            this.pendingReset = false;
        }

        if(!this.mapReady) {
            IndoorLog.verbose("MapLayers", "subject<%d> load pending...", subject);
            pendingSubject = subject;
            pendingFloor = -1;
            pendingLabel = null;
        } else {
            // Clears any stale parked subject, because this request goes straight to the view.
            pendingSubject = -1;
            this.mapView.loadMap(subject);
        }
    }

    /**
     * Follows the same parking rules as loadMap, but keeps floor and label so the view can go to
     * that label. Example: loadMap(5) followed by loadMapWithPoi(7, 2, "A") before ready leaves
     * subject 7, floor 2, label A pending, and only that request is loaded.
     */
    public void loadMapWithPoi(int subject, int floor, String label) {
        IndoorLog.verbose("MapLayers", "loadMapWithPoiSelected, subject<%d> floor<%d> label<%s>", subject, floor, label);
        if(this.pendingReset) {
            this.onMapReset();
            this.pendingReset = false;
        }

        if(!this.mapReady) {
            IndoorLog.verbose("MapLayers", "subject<%d> floor<%d> label<%s> pending...", subject, floor, label);
            pendingSubject = subject;
            pendingFloor = floor;
            pendingLabel = label;
        } else {
            // The chained assignment sets both pendingSubject and pendingFloor to -1.
            pendingSubject = pendingFloor = -1;
            pendingLabel = null;
            this.mapView.loadMapAndGotoLabel(subject, floor, label);
        }
    }

    /**
     * Loads exactly like loadMapWithPoi. It also records floor and label so that onMapLoaded
     * starts a route to that label when the load result is handled, whether the load was sent
     * directly or parked.
     */
    public void loadMapForRouting(int subject, int floor, String label) {
        IndoorLog.verbose("MapLayers", "loadMapWithPoiRouting, subject<%d> floor<%d> label<%s>", subject, floor, label);
        if(this.pendingReset) {
            this.onMapReset();
            this.pendingReset = false;
        }

        if(!this.mapReady) {
            IndoorLog.verbose("MapLayers", "subject<%d> floor<%d> label<%s> pending...", subject, floor, label);
            pendingSubject = subject;
            pendingFloor = floor;
            pendingLabel = label;
        } else {
            pendingSubject = pendingFloor = -1;
            pendingLabel = null;
            this.mapView.loadMapAndGotoLabel(subject, floor, label);
        }

        // Stored whether the load was sent or parked; onMapLoaded reads these values when the load
        // result message is handled.
        this.routingFloor = floor;
        this.routingLabel = label;
    }

    /**
     * Does nothing after destroy. The outcome comes back as status 1 or 2, which the Handler turns
     * into notifyMapDownloaded.
     */
    public void downloadMap(int subject) {
        if (this.mapView != null)
        {
            IndoorLog.verbose("MapLayers", "downloadMap: %d", subject);
            this.mapView.downloadMap(subject);
        }
    }

    /**
     * The rule is stored for the next routing request served in onMapLoaded, and is passed to the
     * POI widget when that widget is enabled.
     */
    public void setRouteRule(int rule) {
        if(this.poiWidget != null && this.mapOptions.isPOIWidgetEnabled()) {
            this.poiWidget.setRouteRule(rule);
        }

        this.routeRule = rule;
    }

    /**
     * Forwards the agent only when the location widget exists and is enabled; otherwise the call
     * has no effect.
     */
    public void setLocationAgent(LocateAgent agent) {
        if(this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            this.locationWidget.setLocationAgent(agent);
        }
    }

    /**
     * Forwards the active flag to the location widget as its auto-start setting; has no effect
     * when the widget is disabled.
     */
    public void setLocationActive(boolean active) {
        if (this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            this.locationWidget.setAutoStart(active);
        }
    }

    /**
     * Forwards the flag to the location widget as its route setting; has no effect when the widget
     * is disabled.
     */
    public void setLocationHeadingEnabled(boolean enabled) {
        if(this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            this.locationWidget.setRouteEnabled(enabled);
        }
    }

    /**
     * Read each time a load error arrives, so a change here applies to the next error.
     */
    public void setErrorReportEnabled(boolean enabled) {
        this.errorReportEnabled = enabled;
    }

    /**
     * Returns the last raw sensor reading in degrees, or 0 before any reading arrives.
     */
    public float getDegree() {
        return degree;
    }

    /**
     * Stops the sensor first so no further angles arrive. It then destroys the native map and
     * nulls it, which makes the Handler ignore any queued or later message. Finally each widget is
     * released and its field set to null.
     */
    public void destroy() {
        if (this.orientationSensor != null) {
            this.orientationSensor.removeListener(this.orientationListener);
            this.orientationSensor.release();
        }

        if (this.mapView != null) {
            this.mapView.destroyMap();
            // With mapView null, a queued message 4 returns before it re-posts itself, which ends
            // the 30-second tracking cycle.
            this.mapView = null;
        }

        if (this.zoomWidget != null) {
            this.zoomWidget.release();
            this.zoomWidget = null;
        }

        if (this.compassWidget != null) {
            this.compassWidget.recycle();
            this.compassWidget = null;
        }

        if (this.scaleWidget != null) {
            this.scaleWidget.release();
            this.scaleWidget = null;
        }

        if (this.locationWidget != null) {
            this.locationWidget.release();
            this.locationWidget = null;
        }

        if(this.floorWidget != null) {
            this.floorWidget.release();
            this.floorWidget = null;
        }

        if(this.poiWidget != null) {
            this.poiWidget.release();
            this.poiWidget = null;
        }

        if(this.routeWidget != null) {
            this.routeWidget.release();
            this.routeWidget = null;
        }
    }

    /**
     * Runs from the load methods once a previous load has finished. It leaves route mode if the
     * route widget is showing, clears the route in the map view and removes the info window.
     */
    private void onMapReset() {
        IndoorLog.verbose("MapLayers", "onMapReset");

        if(this.routeWidget != null && this.routeWidget.getVisibility() == View.VISIBLE) {
            this.routeWidget.exitRoute();
        }

        this.mapView.clearRoute();
        this.clearInfoWindow();
    }

    /**
     * Handles both load outcomes: result is true for success (message 1) and false for an error
     * (message 2). A pending routing request is served first. Then each enabled widget is shown
     * and told the outcome, the proxy is notified, and pendingReset is set.
     */
    private void onMapLoaded(boolean result) {
        // Routing is tried only when the floor is above zero and the label is non-null. The
        // request is dropped after this one attempt, whether the label resolved or not and whether
        // the load succeeded or failed.
        if(this.routingFloor > 0 && this.routingLabel != null) {
            IndoorLog.verbose("MapLayers", "pending on routing to floor<%d> label<%s>", this.routingFloor, this.routingLabel);
            long poiId = this.mapView.getUnitIDByLabel(this.routingFloor, this.routingLabel);
            // A zero id is treated as no matching unit, so no route end is set and no route is
            // started.
            if (poiId != 0) {
                IndoorLog.verbose("MapLayers", "routing to POI<%d>", poiId);
                this.mapView.setRouteEndByID(poiId);
                this.mapView.doRoute(this.routeRule);
            }
            this.routingFloor = -1;
            this.routingLabel = null;
        }

        if (this.zoomWidget != null && this.mapOptions.isZoomWidgetEnabled()) {
            IndoorLog.verbose("MapLayers", "enable zoom widget...");
            this.zoomWidget.setVisibility(View.VISIBLE);
            this.zoomWidget.setScaleOnTouch(result);
            this.refreshZoomWidget();
        }

        if (this.compassWidget != null && this.mapOptions.isCompassEnabled()) {
            IndoorLog.verbose("MapLayers", "enable compass widget...");
            this.compassWidget.setVisibility(View.VISIBLE);
            this.compassWidget.setResetEnabled(result);
            this.refreshCompassWidget();
        }

        if (this.scaleWidget != null && this.mapOptions.isScaleWidgetEnabled()) {
            IndoorLog.verbose("MapLayers", "enable scale widget...");
            this.scaleWidget.setVisibility(View.VISIBLE);
        }

        if(this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            IndoorLog.verbose("MapLayers", "enable location widget...");
            this.locationWidget.setVisibility(View.VISIBLE);
            this.locationWidget.setLocatingEnabled(result);
            // Only a successful load starts tracking. Queued message 4 is removed first, so
            // repeated loads keep a single 30-second cycle rather than stacking several.
            if(result) {
                this.uiHandler.removeMessages(4);
                this.uiHandler.sendEmptyMessage(4);
            }
        }

        if(this.floorWidget != null && this.mapOptions.isFloorWidgetEnabled()) {
            IndoorLog.verbose("MapLayers", "enable floor widget...");
            this.floorWidget.setVisibility(View.VISIBLE);
            this.floorWidget.setActive(result);
        }

        if(this.poiWidget != null && this.mapOptions.isPOIWidgetEnabled()) {
            IndoorLog.verbose("MapLayers", "enable poi widget...");
            this.poiWidget.setPoiMode(result);
        }

        if(this.routeWidget != null && this.mapOptions.isRouteWidgetEnabled()) {
            IndoorLog.verbose("MapLayers", "enable route widget...");
            this.routeWidget.setRouteMode(result);
        }

        if(this.mapProxy != null) {
            this.mapProxy.notifyMapLoaded(result);
        }

        // Set after either outcome, so the next load call resets this map's route and info window.
        this.pendingReset = true;
    }

    /**
     * Reloads the floor list before notifying. The proxy then receives a Building built from the
     * id and from the view's current building name and floor info. Nothing happens when no proxy
     * is set.
     */
    private void onBuildingSwitch(long buildingId) {
        if (this.mapProxy != null) {
            if(this.floorWidget != null && this.mapOptions.isFloorWidgetEnabled()) {
                this.floorWidget.loadFloors();
            }
            this.mapProxy.notifyBuildingSwitch(
                    new Building(buildingId, this.mapView.getCurBuildingName(),
                            this.mapView.getFloorInfo()));
        }
    }

    /**
     * Moves the floor and route widgets to the new floor and shows the info window only if its
     * overlay is on that floor. It then refreshes the zoom, scale and compass readings, hides the
     * POI bar if it is showing, and notifies the proxy. Nothing happens when no proxy is set.
     */
    private void onFloorSwitch(long floor) {
        if (this.mapProxy != null) {
            if(this.floorWidget != null && this.mapOptions.isFloorWidgetEnabled()) {
                this.floorWidget.switchFloor(floor);
            }

            if (this.routeWidget != null && this.mapOptions.isRouteWidgetEnabled() &&
                    this.routeWidget.getVisibility() == View.VISIBLE) {
                this.routeWidget.switchFloor(floor);
            }

            if(this.infoWindow != null && this.infoWindowOverlay != null) {
                // Example: with the overlay on floor 3, switching to floor 3 shows and repositions
                // the view. Switching to floor 4 hides it, and the cleared flag keeps later
                // position updates from showing it again.
                this.infoWindowOnFloor = (floor == this.infoWindowOverlay.getFloorId());
                this.infoWindow.getView().setVisibility(this.infoWindowOnFloor ? View.VISIBLE : View.GONE);
                if(this.infoWindowOnFloor) {
                    this.updateInfoWindowPosition();
                }
            }

            this.refreshZoomWidget();
            this.refreshCompassWidget();
            if(this.poiWidget != null && this.mapOptions.isPOIWidgetEnabled()
                    && this.poiWidget.getVisibility() == View.VISIBLE) {
                this.setPoiWidgetShown(false);
            }
            this.mapProxy.notifyFloorSwitch(floor);

        }
    }

    /**
     * The proxy is told about every selection, including id 0. A nonzero id shows the POI bar if
     * it is hidden, and 0 hides it if it is shown. Visibility and margins therefore only change
     * when the bar's state actually differs.
     */
    private void onPoiSelected(long poiId) {
        if(this.mapProxy != null) {
            this.mapProxy.notifyPOISelected(poiId);
        }

        if(this.poiWidget != null && this.mapOptions.isPOIWidgetEnabled()) {
            this.poiWidget.setPoiId(poiId);
            if(poiId != 0 && this.poiWidget.getVisibility() != View.VISIBLE) {
                this.setPoiWidgetShown(true);
            } else if(poiId == 0 && this.poiWidget.getVisibility() == View.VISIBLE) {
                this.setPoiWidgetShown(false);
            }
        }
    }

    /**
     * Also sets the scale bar from the map's current proportion, so zoom changes (status 10) and
     * floor switches update both widgets together.
     */
    private void refreshZoomWidget() {
        if(this.zoomWidget != null && this.mapOptions.isZoomWidgetEnabled()) {
            this.zoomWidget.refresh();
        }
        if (this.scaleWidget != null && this.mapOptions.isScaleWidgetEnabled()) {
            this.scaleWidget.setMeters(this.mapView.getCurrentProportion());
        }
    }

    /**
     * Rotates the compass to the map view's global angle; it is called after load, floor switch
     * and rotation (status 12).
     */
    private void refreshCompassWidget() {
        if (this.compassWidget != null && this.mapOptions.isCompassEnabled()) {
            this.compassWidget.rotateTo(this.mapView.getGlobalAngle());
        }
    }


    /**
     * Switches the overlay into route mode. It hides the POI bar, floor and zoom widgets, enters
     * route mode on the route widget, and moves the scale bar to 56 dp and the location button to
     * 82 dp from the bottom. It then passes per-floor route data to the proxy.
     */
    private void onRouteEnter() {
        IndoorLog.verbose("MapLayers", "onRouteEnter");
        if(this.poiWidget != null && this.mapOptions.isPOIWidgetEnabled()
                && this.poiWidget.getVisibility() == View.VISIBLE) {
            this.setPoiWidgetShown(false);
        }

        if(this.routeWidget != null && this.mapOptions.isRouteWidgetEnabled()) {
            this.routeWidget.enterRoute();
        }

        if (this.floorWidget != null && this.mapOptions.isFloorWidgetEnabled()) {
            this.floorWidget.setVisibility(View.GONE);
        }

        if (this.zoomWidget != null && this.mapOptions.isZoomWidgetEnabled()) {
            this.zoomWidget.setVisibility(View.GONE);
        }

        if (this.scaleWidget != null && this.mapOptions.isScaleWidgetEnabled()) {
            LayoutParams layoutParams = (LayoutParams) this.scaleWidget.getLayoutParams();
            layoutParams.bottomMargin = (int) (56 * density);
            this.scaleWidget.setLayoutParams(layoutParams);
            this.scaleWidget.resetLines();
        }

        if(this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            this.locationWidget.setRouteMode(true);
            LayoutParams layoutParams = (LayoutParams) this.locationWidget.getLayoutParams();
            layoutParams.bottomMargin = (int)(82 * density);
            this.locationWidget.setLayoutParams(layoutParams);
        }

        // route result transfer
        int[] mapResult = this.mapView.getRouteResult();
        // Floor names and results are paired by index and forwarded only when both arrays exist
        // and have equal length. For example, names {"F1","F2"} with results {120, 45} give
        // RouteInfo("F1",120) and RouteInfo("F2",45). Unequal lengths send nothing.
        String[] routeFloorNames = this.mapView.getRouteFloorNames();
        if (mapResult != null && routeFloorNames != null && mapResult.length == routeFloorNames.length) {
            List<RouteInfo> routeInfoList = new ArrayList<>();
            for (int i = 0; i < routeFloorNames.length; i++) {
                routeInfoList.add(new RouteInfo(routeFloorNames[i], mapResult[i]));
            }
            this.mapProxy.notifyRouteInfo(routeInfoList.toArray(new RouteInfo[0]));
        }
    }

    /**
     * Undoes onRouteExit's counterpart onRouteEnter: it hides the route widget, shows the floor
     * and zoom widgets, and puts the scale bar back at 6 dp and the location button at 32 dp. The
     * POI bar is not shown again here.
     */
    private void onRouteExit() {
        if(this.routeWidget != null && this.mapOptions.isRouteWidgetEnabled()) {
            this.routeWidget.setVisibility(View.GONE);
        }

        if (this.floorWidget != null && this.mapOptions.isFloorWidgetEnabled()) {
            this.floorWidget.setVisibility(View.VISIBLE);
        }

        if (this.zoomWidget != null && this.mapOptions.isZoomWidgetEnabled()) {
            this.zoomWidget.setVisibility(View.VISIBLE);
        }

        if (this.scaleWidget != null && this.mapOptions.isScaleWidgetEnabled()) {
            LayoutParams layoutParams = (LayoutParams) this.scaleWidget.getLayoutParams();
            layoutParams.bottomMargin = (int) (6 * this.density);
            this.scaleWidget.setLayoutParams(layoutParams);
            this.scaleWidget.resetLines();
        }

        if(this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            this.locationWidget.setRouteMode(false);

            LayoutParams layoutParams = (LayoutParams) this.locationWidget.getLayoutParams();
            layoutParams.bottomMargin = (int)(32 * density);
            this.locationWidget.setLayoutParams(layoutParams);
        }
    }

    /**
     * Notifies the proxy before asking the map view to compute the route again.
     */
    private void onRouteOutOfPath() {
        this.mapProxy.notifyRouteOutOfPath();
        this.mapView.reRoute();
    }

    /**
     * After notifying the proxy, it stops locating on the location widget when that widget is
     * enabled.
     */
    private void onLocateNotInBuilding() {
        this.mapProxy.notifyLocateNotInBuilding();
        if(this.locationWidget != null && this.mapOptions.isLocationWidgetEnabled()) {
            this.locationWidget.stopLocating();
        }
    }

    /**
     * Handles status 30, where the map loaded but the requested label was not found.
     */
    private void onPoiLabelNotFound() {
        this.mapProxy.notifyMapLoadPoiLabelNotFound();
    }

    /**
     * Converts the window's map position to screen pixels and places its view there with margins;
     * a point off screen hides the view instead. It is called on show, on floor switch, and on
     * status 9, 10 and 12.
     */
    private void updateInfoWindowPosition() {
        if(this.infoWindow != null && this.infoWindowOverlay != null && this.infoWindowOnFloor) {
            float[] screenPos = this.mapView.convMapPosToScreen(
                    this.infoWindow.getPosition().x, this.infoWindow.getPosition().y);
            // A null or wrong-length result is logged, and the view keeps its last position and
            // visibility.
            if(screenPos == null || screenPos.length != 2) {
                IndoorLog.error("MapLayers", "convert position error...");
                return;
            }

            // The point must lie strictly inside the screen; the edges count as outside. On a
            // 1080x1920 screen, (500, 2000) hides the view and (500, 800) shows it.
            boolean visibility = screenPos[0] > 0 && screenPos[0] < this.screenWidth &&
                    screenPos[1] > 0 && screenPos[1] < this.screenHeight;
            if(visibility) {
                this.infoWindow.getView().setVisibility(View.VISIBLE);
                // The offsets are added before the int casts, which truncate toward zero. For
                // example, (500, 800) with offsets (-100, -200) gives left 400 and top 600.
                float x = screenPos[0] + this.infoWindow.getXOffset();
                float y = screenPos[1] + this.infoWindow.getYOffset();
                // Fresh params without gravity each time, so the margins are measured from the
                // layout's top left.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = (int)x;
                layoutParams.topMargin = (int)y;
                this.infoWindow.getView().setLayoutParams(layoutParams);
            } else {
                this.infoWindow.getView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Engine callbacks only log and queue messages, and all widget work happens in uiHandler.
     * Message codes are 1 for load finished, 2 for load error, and 3 for a status change with the
     * code in arg1 and targetId in arg2.
     */
    private MapEventListener mapEventListener = new MapEventListener() {
        @Override
        public void onMapLoadFinished(int subjectId, int floorId) {
            IndoorLog.verbose("MapLayers", "mapLoadFinished, %d-%d", subjectId, floorId);
            // Subject and floor ride along in arg1 and arg2, but the success branch of the Handler
            // does not read them.
            uiHandler.sendMessage(uiHandler.obtainMessage(1, subjectId, floorId));
        }

        @Override
        public void onMapLoadError(final int subjectId, final int errorCode) {
            IndoorLog.verbose("MapLayers", "mapLoadError(%d), %d", errorCode, subjectId);
            // Message 2 is queued ahead of the report runnable on the same Handler, so the
            // failed-load state is applied before the report is built.
            uiHandler.sendMessage(uiHandler.obtainMessage(2));

            if(errorReportEnabled) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // uuid stays null if the Wi-Fi service is missing or the lookup throws;
                        // the report is sent either way.
                        String uuid = null;
                        try {
                            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                            if(wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                uuid = wifiInfo.getMacAddress();
                            }
                        } catch (Exception e) {
                            IndoorLog.error("MapLayers", e.toString());
                        }

                        new SdkStatsReporter()
                                .setUuid(uuid)
                                .setSeverity(SdkStatsReporter.Severity.FATAL)
                                .setStatus(errorCode)
                                .setTags("loadmap")
                                .setLog("building: " + subjectId).send();
                    }
                });
            }
        }

        @Override
        public void onMapStatusChange(final int statusCode, long buildingId, long floorId, long poiId,
                      long targetId, long mapStatus, long status) {
            // Codes 9 and 29 are left out of verbose logging but are still dispatched below.
            if (statusCode != 9 && statusCode != 29) {
                IndoorLog.verbose("MapLayers", "mapStatusChange(%d), %d %d %d %d %d %d",
                        statusCode, buildingId, floorId, poiId, targetId, mapStatus, status);
            }
            // targetId is narrowed to int to fit arg2. Depending on the code, the handlers use it
            // as a building id, floor or POI id.
            uiHandler.sendMessage(uiHandler.obtainMessage(3, statusCode, (int)targetId));
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this layout, so
     * messages and posted runnables run on that thread. Every message is dropped once mapView is
     * null.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(mapView == null) {
                return;
            }
            switch (msg.what) {
                case 3:
                    // Codes without a case only lead to the invalidate below.
                    switch (msg.arg1) {
                        case 1: //download finished
                            mapProxy.notifyMapDownloaded(true, msg.arg2);
                            break;
                        case 2: //download failed
                            mapProxy.notifyMapDownloaded(false, msg.arg2);
                            break;
                        case 4: //building switched
                            onBuildingSwitch(msg.arg2);
                            break;
                        case 5: //floor switched
                            onFloorSwitch(msg.arg2);
                            break;
                        case 6: //force goto building
                            mapView.gotoBuilding(msg.arg2);
                            break;
                        case 8: // poi selected
                            onPoiSelected(msg.arg2);
                            break;
                        // Status 9 only repositions the info window; it carries no widget update.
                        case 9:
                            updateInfoWindowPosition();
                            break;
                        case 10: // map scaled
                            refreshZoomWidget();
                            updateInfoWindowPosition();
                            break;
                        case 12: // map rotated
                            refreshCompassWidget();
                            updateInfoWindowPosition();
                            break;
                        case 14:
                            mapView.enterRouteShowingMode();
                            break;
                        case 18: // route entered
                            onRouteEnter();
                            break;
                        case 21: // route exited
                            onRouteExit();
                            break;
                        case 22: // route out of path
                            onRouteOutOfPath();
                            break;
                        case 27: // locate not in this building
                          onLocateNotInBuilding();
                            break;
                        case 30: //map load finished but poi label not found
                            onPoiLabelNotFound();
                            break;
                        default:
                            break;
                    }
                    // Runs after every status message, handled or not.
                    mapView.invalidate();
                    break;
                case 2: //map load error
                    onMapLoaded(false);
                    break;
                case 1: //map load success
                    // The view is invalidated before onMapLoaded shows the widgets.
                    mapView.invalidate();
                    onMapLoaded(true);
                    break;
                // Turns tracking on and schedules itself again in 30 000 ms, forming a repeating
                // cycle. The cycle starts in onMapLoaded and stops once mapView is null.
                case 4:
                    if(locationWidget != null && mapOptions.isLocationWidgetEnabled()) {
                        locationWidget.setTracking(true);
                    }
                    uiHandler.sendEmptyMessageDelayed(4, 30 * 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Forwards readings to the map only after the first load result (pendingReset true) and while
     * the map exists, converting degrees to radians. For example, 90 degrees gives 90 * 2π / 360 ≈
     * 1.5708. The raw degree is stored on every call.
     */
    private OrientationSensor.OrientationListener orientationListener = new OrientationSensor.OrientationListener() {
        @Override
        public void onOrientationChanged(float degree) {
            if(mapView != null && pendingReset) {
                // degrees to radians
                mapView.setSensorAngle((float)(degree * 2 * Math.PI / 360));
            }

            MapLayers.this.degree = degree;
        }
    };
}
