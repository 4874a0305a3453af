/*
 * Calls its listener's onReady at most once: the first time the view gets a size with positive
 * width and height. Later resizes never call it, and neither does a first size that arrives before
 * a listener is set.
 */
package com.evlabex.indoor.view;

import android.content.Context;

import com.cc.maps.MapView;

/**
 * 地图视图：首次获得尺寸（引擎已知分辨率）时通知监听者，此后才可加载地图
 */
public class NativeMapView extends MapView {
    private OnReadyListener listener;
    private boolean ready = false;

    public interface OnReadyListener {
        void onReady();
    }

    public NativeMapView(Context context) {
        super(context);
    }

    public void setListener(OnReadyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base view handles the new size before the ready check, so it already has the size
        // when onReady fires.
        super.onSizeChanged(w, h, oldw, oldh);
        if (!ready && w > 0 && h > 0) {
            // The flag is set even when no listener is attached, so a listener set afterwards is
            // never called.
            ready = true;
            if (listener != null) {
                listener.onReady();
            }
        }
    }
}
