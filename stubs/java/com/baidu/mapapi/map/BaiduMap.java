// Stand-in for the map SDK's BaiduMap: keeps the map status, markers, my-location data and ui settings of a MapView; not the real SDK.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map state that MapView draws and hit-tests. Status updates wait in a queue until the
 * first layout with a width marks the map loaded. Then they run in order on the main looper. Each
 * one clamps zoom to 3–19 and reports start, change and finish to the status listener.
 */
public class BaiduMap {
    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 19;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final MapView view;
    // Kept in zIndex order, so the last one is drawn on top.
    final List<Marker> markers = new ArrayList<Marker>();
    final UiSettings uiSettings = new UiSettings();
    boolean myLocationEnabled;
    MyLocationData myLocationData;
    OnMarkerClickListener markerClickListener;
    private MapStatus status = new MapStatus(new LatLng(39.9151, 116.4040), 12, 0);
    private final Projection projection = new Projection(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MapStatusUpdate> pending = new ArrayList<MapStatusUpdate>();
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    private OnMapStatusChangeListener statusListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        view.invalidate();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    // There is no projection until the view has a size.
    public Projection getProjection() {
        return loaded ? projection : null;
    }

    // Changes wait for the map to load, then run on the main looper.
    public void animateMapStatus(MapStatusUpdate update) {
        pending.add(update);
        if (loaded) {
            handler.post(applyPending);
        }
    }

    public Marker addOverlay(OverlayOptions options) {
        Marker m = new Marker(this, (MarkerOptions) options);
        int i = markers.size();
        while (i > 0 && markers.get(i - 1).zIndex > m.zIndex) {
            i--;
        }
        markers.add(i, m);
        view.invalidate();
        return m;
    }

    void removeMarker(Marker m) {
        markers.remove(m);
        view.invalidate();
    }

    void onLayout() {
        if (!loaded && view.getWidth() > 0) {
            loaded = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadedCallback != null) {
                        loadedCallback.onMapLoaded();
                    }
                    applyPending.run();
                }
            });
        }
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        pending.clear();
    }

    private final Runnable applyPending = new Runnable() {
        @Override
        public void run() {
            while (!pending.isEmpty()) {
                MapStatusUpdate u = pending.remove(0);
                MapStatus s = u.status;
                // A zoom step is added to the current zoom, so zoomIn at zoom 19 gives 20, which
                // the clamp below brings back to 19.
                float zoom = Float.isNaN(s.zoom) ? status.zoom + u.zoomBy : s.zoom;
                MapStatus next = new MapStatus(s.target != null ? s.target : status.target,
                        Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)),
                        Float.isNaN(s.overlook) ? status.overlook : s.overlook);
                if (statusListener != null) {
                    statusListener.onMapStatusChangeStart(status);
                }
                status = next;
                view.invalidate();
                if (statusListener != null) {
                    statusListener.onMapStatusChange(status);
                    statusListener.onMapStatusChangeFinish(status);
                }
            }
        }
    };
}
