/*
 * Lists points of interest near the device's last known location and returns the one the user taps
 * to the calling screen. On creation it builds the list, then asks a PoiLoader for places around
 * the stored coordinates. The response is parsed straight into the list the adapter displays. A
 * tap puts the place's name and uid in the result intent and closes the screen.
 */
package com.baidu.weipai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.AddressAdapter;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.PoiLoader;
import com.baidu.weipai.model.Poi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity {

	private List<Poi> pois = new ArrayList<Poi>();
	private ListView addressListView;
	private AddressAdapter adapter;
	private PoiLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		initViews();
		setTitle(getString(R.string.near_point_text));
		// Runs after initViews so the adapter exists before any results are added to the list.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void initViews() {
		super.initViews();
		addressListView = (ListView) findViewById(R.id.list);
		// The adapter holds this same list, so appending to pois in onSuccess and then notifying
		// is enough to refresh the rows.
		adapter = new AddressAdapter(pois, this);
		addressListView.setAdapter(adapter);
		addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Poi poi = pois.get(position);
				Intent intent = new Intent();
				intent.putExtra("name", poi.getName());
				intent.putExtra("poi_uid", poi.getPoiUid());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void loadData() {
		if(AppContext.getAppContext().getLocData() == null){
			showToast(getString(R.string.can_not_access_current_locate_text));
		}else{
			// Created once and reused; the activity itself registers for the loader events, so
			// onStartLoad and onFinishLoad from the base class drive the loading dialog.
			if (loader == null) {
				loader = new PoiLoader();
				loader.addLoaderListener(this);
			}
			LatLng latlng = AppContext.getAppContext().getLocData();
			// loc_x carries longitude and loc_y latitude, matching the x and y fields read back
			// from each result.
			loader.addArg("loc_x", String.valueOf(latlng.longitude));
			loader.addArg("loc_y", String.valueOf(latlng.latitude));
			loader.load();
		}
	}

	/**
	 * Replaces the base parsing entirely, because this response reports status in error_no; a
	 * missing field defaults to -1 and counts as failure.
	 */
	@Override
	public void onSuccess(InfoLoader loader, String response) {
		try {
			JSONObject info = new JSONObject(response);
			int retCode = info.optInt("error_no", -1);
			if (retCode == 0) {
				JSONObject data = info.getJSONObject("data");
				JSONArray array = data.getJSONArray("poi");
				int len = array.length();
				for (int i = 0; i < len; i++) {
					JSONObject object = array.getJSONObject(i);
					Poi poi = new Poi();
					poi.setName(object.optString("name", ""));
					poi.setX(object.optDouble("loc_x", 0));
					poi.setY(object.optDouble("loc_y", 0));
					poi.setPoiUid(object.optString("uid"));
					poi.setAddress(object.optString("addr", ""));
					// Rows are appended without clearing, so a second successful load adds to the
					// existing list.
					pois.add(poi);
				}
				adapter.notifyDataSetChanged();
			} else {
				showToast(getString(R.string.request_failed_text));
			}
		} catch (JSONException e) {
			showToast(getString(R.string.request_failed_text));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.address, menu);
		return true;
	}

}
