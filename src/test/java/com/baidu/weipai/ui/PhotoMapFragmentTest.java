/*
 * Tests PhotoMapFragment inside HomeActivity, with the device location set through the weipai.lat
 * and weipai.lng system properties. Setup seeds four photos around that point unless the server
 * already has some within a degree, opens the map and waits for it to centre on the device at zoom
 * 13. Most tests tap a photo's projected screen point until a screen starts. A single photo opens
 * its detail, and photos sharing a spot open the gallery. Other tests feed loader replies
 * directly, or use a PhotoOverlay, to check which markers survive. Markers arrive through
 * AsyncTask's serial executor and the main looper, so the helpers wait on both.
 */
package com.baidu.weipai.ui;

import static com.baidu.weipai.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.weipai.R;
import com.baidu.weipai.loader.PhotoGridRedisLoader;
import com.baidu.weipai.model.AreaPhoto;
import com.baidu.weipai.model.Photo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoMapFragmentTest {
    // The device stands in Shanghai, away from the photos other tests publish in Beijing.
    private static final double LAT = 31.2304;
    /**
     * LAT and LNG are the device position. The offsets below place photos relative to them in
     * degrees.
     */
    private static final double LNG = 121.4737;

    private HomeActivity home;
    private BaiduMap map;

    @Before
    public void openTheMap() throws Exception {
        // Set before HomeActivityTest.start so the first location fix reads them. They are cleared
        // after each test so later tests use their own location.
        System.setProperty("weipai.lat", String.valueOf(LAT));
        System.setProperty("weipai.lng", String.valueOf(LNG));
        // Seeding only when the one-degree box is empty keeps repeated runs from piling duplicate
        // photos on the same spots.
        if (photosAround().getJSONArray("photos").length() == 0) {
            // One photo alone, two in one spot, one outside the first box.
            HomeActivityTest.publish(LNG + 0.004, LAT + 0.004);
            HomeActivityTest.publish(LNG - 0.006, LAT - 0.005);
            // Only 0.00001 degrees from the previous photo, so both fall under one marker, and
            // tapping it opens the gallery.
            HomeActivityTest.publish(LNG - 0.006, LAT - 0.00501);
            // 0.04 degrees east lies beyond the screen's right edge at zoom 13, as asserted
            // further down.
            HomeActivityTest.publish(LNG + 0.04, LAT);
        }
        home = HomeActivityTest.start();
        home.findViewById(R.id.gotoMap).performClick();
        idleMainLooper();
        map = ((MapView) home.findViewById(R.id.bmapView)).getMap();
        // The first fix centres the map on the device.
        waitFor(() -> map.getMapStatus().target.latitude == LAT && map.getMapStatus().zoom == 13);
    }

    /** The server's answer for the box of a degree around the device, as the map's loader gets it. */
    private static JSONObject photosAround() throws Exception {
        // Each bound is computed as a double and then turned into a string by the + "". For
        // example, LNG - 1 gives "120.4737".
        return ServerData.call("geteventbygridredis", "minX", LNG - 1 + "", "maxX", LNG + 1 + "",
                "minY", LAT - 1 + "", "maxY", LAT + 1 + "");
    }

    @After
    public void moveTheDeviceBack() {
        System.clearProperty("weipai.lat");
        System.clearProperty("weipai.lng");
    }

    @Test
    public void markersOfTheVisibleBoxOpenDetailOrGalleryAndZoomReloads() throws Exception {
        assertEquals(EventShowActivity.class.getName(), tapUntilOpened(LNG + 0.004, LAT + 0.004));
        assertEquals(GalleryActivity.class.getName(), tapUntilOpened(LNG - 0.006, LAT - 0.005));
        // The fourth photo lies outside the box until the map zooms out.
        Point outside = map.getProjection().toScreenLocation(new LatLng(LAT, LNG + 0.04));
        // An x beyond the view's width means the fourth photo's point is off screen at zoom 13.
        assertTrue(outside.x > home.findViewById(R.id.bmapView).getWidth());

        home.findViewById(R.id.zoomOutMap2).performClick();
        waitFor(() -> map.getMapStatus().zoom == 12);
        assertEquals(EventShowActivity.class.getName(), tapUntilOpened(LNG + 0.04, LAT));

        // A photo published now shows only if zooming in loads the box again.
        HomeActivityTest.publish(LNG - 0.004, LAT + 0.006);
        home.findViewById(R.id.zoomInMap2).performClick();
        waitFor(() -> map.getMapStatus().zoom == 13);
        assertEquals(EventShowActivity.class.getName(), tapUntilOpened(LNG - 0.004, LAT + 0.006));
    }

    @Test
    public void markersOfAReplacedLoadDoNotStay() throws Exception {
        assertEquals(EventShowActivity.class.getName(), tapUntilOpened(LNG + 0.004, LAT + 0.004));
        PhotoMapFragment fragment = fragment();
        String photos = photosAround().toString();
        // The first load's markers are posted but not yet added when a load with no photos replaces it.
        fragment.onSuccess(loader(fragment), photos);
        backgroundWorkDone();
        fragment.onSuccess(loader(fragment), "{\"error_no\":0,\"photos\":[]}");
        backgroundWorkDone();
        idleMainLooper();
        tap(map.getProjection().toScreenLocation(new LatLng(LAT + 0.004, LNG + 0.004)));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aLateReplyToAnOlderBoxLeavesTheNewMarkers() throws Exception {
        assertEquals(EventShowActivity.class.getName(), tapUntilOpened(LNG + 0.004, LAT + 0.004));
        PhotoMapFragment fragment = fragment();
        // Taken before the map moves, because moving starts a new request and the field then holds
        // a different loader.
        PhotoGridRedisLoader first = loader(fragment);
        // The map moves on far enough to show the fourth photo, then the first box's reply comes late.
        map.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(LAT, LNG + 0.02)));
        assertEquals(EventShowActivity.class.getName(), tapUntilOpened(LNG + 0.04, LAT));
        fragment.onSuccess(first, "{\"error_no\":0,\"photos\":[]}");
        backgroundWorkDone();
        idleMainLooper();
        tap(map.getProjection().toScreenLocation(new LatLng(LAT, LNG + 0.04)));
        // The empty reply came from the superseded loader, so the new markers stay and the tap
        // still opens a screen.
        assertNotNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void anAreaMissingFromTheNextBatchLosesItsMarker() throws Exception {
        // Drives a PhotoOverlay directly. The second batch holds only area 2, so after it, area
        // 1's point opens nothing while area 2's point opens a screen.
        PhotoOverlay overlay = new PhotoOverlay(map, home);
        overlay.addAreaPhotos(areaAndEmptyCell(1, LAT - 0.015));
        overlay.addAreaPhotos(areaAndEmptyCell(2, LAT - 0.025));
        tap(map.getProjection().toScreenLocation(new LatLng(LAT - 0.025, LNG + 0.015)));
        assertNotNull(shadowOf(home).getNextStartedActivity());
        tap(map.getProjection().toScreenLocation(new LatLng(LAT - 0.015, LNG + 0.015)));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A batch as the map's grid gives it: a cell with one photo, then an empty cell. */
    private static List<AreaPhoto> areaAndEmptyCell(int id, double lat) {
        Photo photo = new Photo();
        photo.setId(id);
        photo.setX(LNG + 0.015);
        photo.setY(lat);
        AreaPhoto area = new AreaPhoto();
        area.addPhoto(photo);
        area.setIcon(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // The icon gives the area's marker an image, and the second AreaPhoto has no photos.
        return new ArrayList<AreaPhoto>(Arrays.asList(area, new AreaPhoto()));
    }

    private PhotoMapFragment fragment() {
        return (PhotoMapFragment) home.getSupportFragmentManager().findFragmentByTag("PhotoMapFragment");
    }

    /** The loader of the fragment's latest request. */
    private static PhotoGridRedisLoader loader(PhotoMapFragment fragment) throws Exception {
        // Reads the private photoLoader field by reflection. It holds the loader of the fragment's
        // most recent request.
        Field field = PhotoMapFragment.class.getDeclaredField("photoLoader");
        field.setAccessible(true);
        return (PhotoGridRedisLoader) field.get(fragment);
    }

    private static void backgroundWorkDone() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it. The wait fails after 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void locateReturnsToTheDeviceAndOutOfMapReturnsToTheGrid() throws Exception {
        map.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(LAT + 0.1, LNG + 0.1)));
        // The map first moves well away from the device, so the locate button has a real move to
        // make back.
        waitFor(() -> map.getMapStatus().target.latitude == LAT + 0.1);
        home.findViewById(R.id.btn_loc).performClick();
        waitFor(() -> map.getMapStatus().target.latitude == LAT && map.getMapStatus().target.longitude == LNG);

        // Leaving the map shows RecommendFragment again and hides the map fragment.
        home.findViewById(R.id.btn_outofmap).performClick();
        idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("RecommendFragment").isVisible());
        assertFalse(home.getSupportFragmentManager().findFragmentByTag("PhotoMapFragment").isVisible());
    }

    /** Taps the map where the photo lies until a screen opens (the markers come in a while); returns its class. */
    private String tapUntilOpened(double lng, double lat) throws Exception {
        // A one-element array lets the lambda pass the started intent out of waitFor.
        final Intent[] opened = new Intent[1];
        waitFor(() -> {
            // Each poll taps again, since the markers may not be on the map yet.
            // getNextStartedActivity consumes the intent, so a later call sees only newer starts.
            tap(map.getProjection().toScreenLocation(new LatLng(lat, lng)));
            opened[0] = shadowOf(home).getNextStartedActivity();
            return opened[0] != null;
        });
        return opened[0].getComponent().getClassName();
    }

    private void tap(Point p) {
        // A lone ACTION_UP with zero times at the point. The map treats it as a tap on whatever
        // marker lies there.
        home.findViewById(R.id.bmapView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }
}
