/*
 * Lets the user pick a city and search places in it by keyword through PlaceSearch. The chosen
 * place's name, the city and the coordinates are returned to the caller as an activity result. One
 * list, resultList, shows either the current city's search history or the latest results. The
 * places field tells which: null means history. Each keyword is saved to the local history table
 * before the search is sent, and results come back through onResult.
 */
package com.baidu.weipai.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PlaceSearch;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.RouteSuggestionAdapter;
import com.baidu.weipai.utils.SQLiteAccess;
import com.baidu.weipai.widget.SearchEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a place by name in a chosen city and returns it to PhotoMapFragment. The list shows
 * the city's earlier searches until a search has results.
 */
public class LocationSearchActivity extends BaseActivity implements PlaceSearch.Listener {

    private SearchEditText searchBar;
    private ListView resultList;
    private ListView cityList;
    private SQLiteAccess db;
    /**
     * Its listener is set to this activity in onCreate, before any search can run.
     */
    private PlaceSearch placeSearch = new PlaceSearch();
    /**
     * Non-null only while resultList shows search results. The click handler uses it to decide how
     * to read a tapped row.
     */
    private List<PlaceSearch.Place> places;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);
        initViews();
        setTitle(getString(R.string.title_activity_location_search));
        db = SQLiteAccess.getInstance(getApplicationContext());
        placeSearch.setListener(this);
        // The caller's current city becomes the starting city, and the history is then read for
        // that city.
        searchBar.setLocationButtonText(getIntent().getStringExtra(PhotoMapFragment.CUR_LOCATION_CITY));
        showHistory();
    }

    @Override
    protected void initViews() {
        super.initViews();
        searchBar = (SearchEditText) findViewById(R.id.search_edit_text);
        resultList = (ListView) findViewById(R.id.location_list_view);
        cityList = (ListView) findViewById(R.id.location_city_list_view);
        // City picker list. It appears when the city button is tapped and hides once a city is
        // chosen.
        cityList.setAdapter(new ArrayAdapter<String>(this, R.layout.location_city_item,
                getResources().getStringArray(R.array.city_data)));
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Changing the city switches the history shown and the city that later searches
                // use.
                searchBar.setLocationButtonText((String) parent.getItemAtPosition(position));
                cityList.setVisibility(View.GONE);
                showHistory();
            }
        });
        searchBar.setSetLocationButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityList.setVisibility(View.VISIBLE);
            }
        });
        searchBar.setSearchButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchBar.setSearchEditEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Other actions return false so
                // their default handling proceeds.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                search();
                return true;
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (places != null) {
                    // The row index equals the result index because onResult builds the rows in
                    // the same order.
                    PlaceSearch.Place p = places.get(position);
                    returnPlace(p.name, p.lat, p.lng);
                } else if (position == 0) {
                    // The adapter's fixed first row: the last location fix.
                    LatLng loc = AppContext.getAppContext().getLocData();
                    // With no location fix yet, nothing is returned and the screen stays open.
                    if (loc == null) {
                        showToast(getString(R.string.can_not_access_current_locate_text));
                    } else {
                        // The row's own text is returned as the place name, together with the
                        // fix's coordinates.
                        returnPlace((String) parent.getItemAtPosition(0), loc.latitude, loc.longitude);
                    }
                } else {
                    // A history row refills the box and searches again, which also moves that
                    // keyword to the top of the history.
                    searchBar.setSearchEditText((String) parent.getItemAtPosition(position));
                    search();
                }
            }
        });
    }

    private String city() {
        // The city lives only in the search bar's button text, so every read of it goes through
        // here.
        return searchBar.getLocationButtonText();
    }

    /** Lists the earlier searches in the current city, newest first. */
    private void showHistory() {
        // Clearing places first makes later clicks read the list as history.
        places = null;
        List<String> keys = new ArrayList<String>();
        // Selects key from history where city matches, newest _id first. Because search deletes
        // and re-inserts a keyword, a repeated search moves it to the top.
        Cursor c = db.select("history", new String[] {"key"}, new String[] {"city"},
                new String[] {city()}, "_id desc");
        while (c.moveToNext()) {
            keys.add(c.getString(0));
        }
        // The cursor is closed once all keywords are copied out.
        c.close();
        resultList.setAdapter(new RouteSuggestionAdapter(this, keys, R.layout.routesuggestionitem));
    }

    private void search() {
        String key = searchBar.getSearchEditText().trim();
        // An empty or whitespace-only keyword is rejected before anything is stored.
        if (key.length() == 0) {
            showToast(getString(R.string.ask_user_input_suitable_keywords));
            return;
        }
        // Delete, then insert, keeps one row per keyword and city. For example, searching "park"
        // twice in the same city leaves a single "park" row with the newer _id.
        db.delete("history", new String[] {"key", "city"}, new String[] {key, city()});
        db.insert("history", new String[] {null, key, city()});
        // The search uses the same city that the history row was stored under.
        placeSearch.search(city(), key);
    }

    @Override
    public void onResult(List<PlaceSearch.Place> result) {
        // With no results, a toast is shown and the history list returns, which also resets places
        // to null.
        if (result.isEmpty()) {
            showToast(getString(R.string.search_address_error));
            showHistory();
            return;
        }
        places = result;
        List<String> rows = new ArrayList<String>();
        for (PlaceSearch.Place p : result) {
            // Each row shows the place name and its address on two lines.
            rows.add(p.name + "\n" + p.address);
        }
        resultList.setAdapter(new ArrayAdapter<String>(this, R.layout.poi_search_result_item,
                R.id.poi_result_item_info_textview, rows));
    }

    private void returnPlace(String info, double lat, double lng) {
        Intent data = new Intent();
        data.putExtra(PhotoMapFragment.SEARCH_LOCATION_CITY, city());
        data.putExtra(PhotoMapFragment.SEARCH_LOCATION_INFO, info);
        // The coordinates travel as one "lat,lng" string. For example, 39.9 and 116.4 give
        // "39.9,116.4", so a reader splits it at the comma.
        data.putExtra(PhotoMapFragment.SEARCH_LOCATION_GEO_POINT, lat + "," + lng);
        setResult(RESULT_OK, data);
        finish();
    }
}
