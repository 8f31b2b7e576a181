/*
 * Puts groups of area photos on the map as markers and opens a photo viewer when one of them is
 * tapped. markerMap ties each placed Marker to its AreaPhoto, and areaPhotos lists every area that
 * got a marker. addAreaPhotos first runs checkCross, which keeps the markers of areas that come
 * back and drops the rest, then places markers for what remains. The adding flag makes taps do
 * nothing while that runs. After pause, taps, clear and new markers all do nothing until resume is
 * called.
 */
package com.baidu.weipai.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.baidu.weipai.R;
import com.baidu.weipai.model.AreaPhoto;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.utils.IntentCacheHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PhotoOverlay {
    /**
     * Holds each area that got a marker; setAreaPhotos swaps this list without touching markerMap
     * or the map.
     */
    private List<AreaPhoto> areaPhotos = new LinkedList<AreaPhoto>();
    /**
     * Filled only by addAreaPhoto and emptied by clear and checkCross, so its keys are the markers
     * this overlay owns.
     */
    private HashMap<Marker, AreaPhoto> markerMap = new HashMap<Marker, AreaPhoto>();
    private Activity context;
    private BaiduMap mBaiduMap;

    /**
     * Read when a marker is built, so setOverlayZIndex only affects markers added after it.
     */
    private int zIndex = 10;
    private boolean adding = false;
    private boolean pause = false;

    private BaiduMap.OnMarkerClickListener itemClickListener = new BaiduMap.OnMarkerClickListener() {
        public boolean onMarkerClick(Marker marker) {
            // A marker this overlay did not place gives null here and is reported as not handled.
            if (markerMap.get(marker) != null)
                return onTap(markerMap.get(marker));
            return false;
        }
    };

    public PhotoOverlay(BaiduMap baiduMap, Context c) {
        this.mBaiduMap = baiduMap;
        // Throws ClassCastException unless c is an Activity, which onTap needs for startActivity
        // and overridePendingTransition.
        this.context = (Activity) c;
        mBaiduMap.setOnMarkerClickListener(itemClickListener);
    }

    public void pause() {
        pause = true;
    }

    public void resume() {
        pause = false;
    }

    protected boolean onTap(AreaPhoto tapAreaPhoto) {
        boolean handled = false;
        if (!adding && !pause && tapAreaPhoto != null) {
            // the tap is consumed even when the area has no photo list
            handled = true;
            ArrayList<Photo> photos = tapAreaPhoto.getPhotos();
            if (photos != null) {
                // The photo list is not put in the intent; it is left in the IntentCacheHelper
                // instance for ArrayList.class before the activity starts.
                IntentCacheHelper.getInstance(ArrayList.class).setObject(photos);
                Intent intent;
                // One photo opens EventShowActivity at index 0. Any other count, zero included,
                // opens GalleryActivity, so an area with 3 photos goes to the gallery.
                if (photos.size() == 1) {
                    StatService.onEvent(context, "home_thumb_click", "PhotoOverlay");
                    intent = new Intent(context, EventShowActivity.class);
                    intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0 );
                } else {
                    StatService.onEvent(context, "home_thumb_poly_click", "PhotoOverlay");
                    intent = new Intent(context, GalleryActivity.class);
                }
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.pin_stick);
            }
        }

        return handled;
    }

    public void clear() {
        if (!pause) {
            // While paused nothing is cleared, so the markers stay on the map.
            areaPhotos.clear();
            Iterator<Marker> ite = markerMap.keySet().iterator();
            if (null == ite)
                return;
            while (ite.hasNext()) {
                Marker marker = ite.next();
                if (marker != null)
                    marker.remove();
            }
            markerMap.clear();
        }
    }

    /**
     * Matches areas already shown against the incoming batch. A match (same current photo id and
     * same count) keeps its marker, takes the new photo list and is removed from the batch so it
     * is not added twice. Other shown areas leave areaPhotos, and their markers leave the map. Both
     * loops run backwards so removing by index skips nothing.
     */
    private void checkCross(List<AreaPhoto> photos) {
        int size = areaPhotos.size();

        for (int i = size - 1; i >= 0; i--) {
            AreaPhoto p = areaPhotos.get(i);

            if (p.getCurrentPhoto() == null)
                continue;
            int newSize = photos.size();
            boolean has = false;
            for (int j = newSize - 1; j >= 0; j--) {
                AreaPhoto np = photos.get(j);
                // An incoming entry with no current photo (an empty cell) matches nothing.
                if (np.getCurrentPhoto() == null)
                    continue;
                if (np.getCurrentPhoto().getId() == p.getCurrentPhoto().getId() && np.getCount() == p.getCount()) {
                    photos.remove(j);
                    // The kept area takes the new photo list but keeps its old marker, position
                    // and icon.
                    p.setPhotos(np.getPhotos());
                    has = true;
                    break;
                }
            }
            if (!has) {
                // Every marker mapped to this area is removed. Removing through the iterator keeps
                // the key-set walk valid.
                Iterator<Marker> ite = markerMap.keySet().iterator();
                while (ite.hasNext()) {
                    Marker marker = ite.next();
                    if (markerMap.get(marker) == p) {
                        marker.remove();
                        ite.remove();
                    }
                }
                areaPhotos.remove(i);
            }
        }
    }

    public void addAreaPhotos(List<AreaPhoto> photos) {
        // An empty or null batch returns before checkCross, so the shown markers stay as they are.
        if (pause || photos == null || photos.size() == 0)
            return;

        adding = true;
        checkCross(photos);

        for (AreaPhoto ap : photos) {
            if (ap.getCurrentPhoto() == null)
                continue;
            addAreaPhoto(ap);
        }

        adding = false;
    }

    public void addAreaPhoto(AreaPhoto ap) {
        // An area with no current photo or no icon gets no marker and is not recorded in
        // areaPhotos.
        if (pause || mBaiduMap == null || ap.getCurrentPhoto() == null || ap.getIcon() == null)
            return;

        // LatLng takes latitude first, so the photo's Y is used as latitude and X as longitude.
        LatLng latlngLocation = new LatLng(ap.getCurrentPhoto().getY(), ap.getCurrentPhoto().getX());

        // With an anchor of 0.5, 0.5 the icon is centred on the point.
        OverlayOptions item = new MarkerOptions().position(latlngLocation).icon(BitmapDescriptorFactory.fromBitmap(ap.getIcon()))
                .perspective(false).anchor(0.5f, 0.5f).zIndex(zIndex);

        if (item != null) {
            Marker it = (Marker)mBaiduMap.addOverlay(item);
            markerMap.put(it, ap);
            // Nothing here removes duplicates; adding the same area twice gives it two markers.
            areaPhotos.add(ap);
        }
    }

    public List<AreaPhoto> getAreaPhotos() {
        // Returns the live list, so changes the caller makes show up in the overlay's own state.
        return areaPhotos;
    }

    public void setAreaPhotos(List<AreaPhoto> areaPhotos) {
        this.areaPhotos = areaPhotos;
    }

    public void setOverlayZIndex(int zIndex) {
        this.zIndex = zIndex;
    }
}
