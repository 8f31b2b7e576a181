/*
 * Runs the location search end to end under Robolectric. The home screen's map-mode search button
 * starts LocationSearchActivity. There, an empty search only toasts, and a city is picked and a
 * keyword searched. Picking the single result finishes the screen with the city and a
 * "latitude,longitude" string. The test then checks two things: a fresh search screen for that
 * city lists the keyword as history, and handing the result back to HomeActivity moves its map
 * centre to exactly that point.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.weipai.R;
import com.baidu.weipai.TestSupport;
import com.baidu.weipai.widget.SearchEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchActivityTest {

    @Test
    public void mapSearchButtonFindsPlaceAndCentresMap() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.gotoMapMode();
        // Runs the work that gotoMapMode posts on the main looper, so the map screen's search
        // button exists before it is looked up and clicked.
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.btn_loc_search).performClick();
        // This consumes the intent that HomeActivity started. The same object is used again at the
        // end as the request that the result answers.
        Intent started = shadowOf(home).getNextStartedActivity();
        LocationSearchActivity screen = Robolectric.buildActivity(LocationSearchActivity.class, started)
                .setup().get();

        // No keyword has been typed yet, so the search button only shows the ask-for-keywords
        // toast and starts no search.
        screen.findViewById(R.id.search_btn).performClick();
        assertEquals(screen.getString(R.string.ask_user_input_suitable_keywords),
                ShadowToast.getTextOfLatestToast());

        // Pick the city from the list, then search a place in it.
        screen.findViewById(R.id.set_location_btn).performClick();
        ListView cities = (ListView) screen.findViewById(R.id.location_city_list_view);
        // Tapping position 0 of the city list sets the search bar's location button to that city's
        // name, which the next assertion reads.
        cities.performItemClick(null, 0, 0);
        SearchEditText bar = (SearchEditText) screen.findViewById(R.id.search_edit_text);
        assertEquals("北京市", bar.getLocationButtonText());
        bar.setSearchEditText("palace");
        screen.findViewById(R.id.search_btn).performClick();
        ListView results = (ListView) screen.findViewById(R.id.location_list_view);
        // The keyword "palace" in that city yields exactly one row, and tapping it ends the
        // screen.
        assertEquals(1, results.getCount());
        results.performItemClick(null, 0, 0);

        assertTrue(screen.isFinishing());
        Intent data = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("北京市", data.getStringExtra(PhotoMapFragment.SEARCH_LOCATION_CITY));
        // The geo point is latitude then longitude, separated by a comma. These are the same two
        // values the map centre must reach below.
        assertEquals("39.9242,116.4034", data.getStringExtra(PhotoMapFragment.SEARCH_LOCATION_GEO_POINT));

        // The search is kept as history of that city, below the fixed first row.
        Intent inBeijing = new Intent().putExtra(PhotoMapFragment.CUR_LOCATION_CITY, "北京市");
        // A new screen built only from the current-city extra. It shows the history saved for that
        // city, not anything carried over from the first screen.
        LocationSearchActivity again = Robolectric.buildActivity(LocationSearchActivity.class, inBeijing)
                .setup().get();
        results = (ListView) again.findViewById(R.id.location_list_view);
        assertEquals("palace", results.getItemAtPosition(1));

        // Delivers the search screen's RESULT_OK and data to HomeActivity as the answer to the
        // intent it started earlier.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, data);
        final MapView map = (MapView) home.findViewById(R.id.bmapView);
        // The centring happens asynchronously, so the target is polled. The comparison uses exact
        // double equality, so the map must end on the very values carried in the result string.
        TestSupport.waitFor(() -> {
            LatLng target = map.getMap().getMapStatus().target;
            return target.latitude == 39.9242 && target.longitude == 116.4034;
        });
    }
}
