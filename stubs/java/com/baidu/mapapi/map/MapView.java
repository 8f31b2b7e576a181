// Stand-in for the map SDK's MapView: a plain view that draws markers; not the real SDK.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Draws a flat background with no map tiles, then the my-location dot and accuracy ring, then
 * markers in zIndex order, then an optional compass. A tap goes to the topmost marker whose icon
 * rectangle holds it.
 */
public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    // This map draws no zoom controls of its own.
    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        map.onLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEDEAE2);
        Projection p = map.getProjection();
        if (p == null) {
            return;
        }
        MyLocationData d = map.myLocationData;
        if (map.myLocationEnabled && d != null) {
            Point pt = p.toScreenLocation(new LatLng(d.latitude, d.longitude));
            paint.setColor(0x332F7BE5);
            canvas.drawCircle(pt.x, pt.y, p.metersToEquatorPixels(d.accuracy), paint);
            paint.setColor(0xFF2F7BE5);
            canvas.drawCircle(pt.x, pt.y, 8, paint);
        }
        for (Marker m : map.markers) {
            Rect r = iconRect(m, p);
            canvas.drawBitmap(m.icon.getBitmap(getResources()), r.left, r.top, null);
        }
        if (map.uiSettings.compassEnabled) {
            Point c = map.uiSettings.compassPosition;
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(c.x + 20, c.y + 20, 20, paint);
            paint.setColor(0xFFD03030);
            paint.setTextSize(24);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("N", c.x + 20, c.y + 29, paint);
        }
    }

    // The icon placed so that its anchor point sits on the marker's position.
    private Rect iconRect(Marker m, Projection p) {
        Bitmap b = m.icon.getBitmap(getResources());
        Point pt = p.toScreenLocation(m.position);
        int left = pt.x - (int) (m.anchorX * b.getWidth());
        int top = pt.y - (int) (m.anchorY * b.getHeight());
        return new Rect(left, top, left + b.getWidth(), top + b.getHeight());
    }

    // A tap is given to the click listener with the topmost marker under it.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Projection p = map.getProjection();
        if (event.getAction() == MotionEvent.ACTION_UP && p != null && map.markerClickListener != null) {
            for (int i = map.markers.size() - 1; i >= 0; i--) {
                Marker m = map.markers.get(i);
                if (iconRect(m, p).contains((int) event.getX(), (int) event.getY())) {
                    map.markerClickListener.onMarkerClick(m);
                    break;
                }
            }
        }
        return true;
    }
}
