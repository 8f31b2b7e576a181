/*
 * Wraps a Baidu LocationClient and rebroadcasts each usable fix as an Intent with the
 * GET_LOCATION_DONE action. The constructor registers this object as the listener and sets GPS,
 * full address data, bd09ll coordinates and a ten-second scan interval. onResume starts the client
 * and onStop stops it, while searchPoi asks for an immediate fix. Receivers read latitude,
 * longitude, city, street and accuracy from extras keyed by the GET_*_RES constants.
 */
package com.baidu.weipai.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocSearchApi implements BDLocationListener {
	public static final String GET_LOCATION_DONE = "com.baidu.mbus.widget.getlocationdone";
	public static final String GET_LONGITUDE_RES = "com.baidu.mbus.widget.getlongituderes";
	public static final String GET_LATITUDE_RES = "com.baidu.mbus.widget.getlatituderes";
	public static final String GET_CITY_RES = "com.baidu.mbus.widget.getcity";
	public static final String GET_STREET_RES = "com.baidu.mbus.widget.getstreet";
	public static final String GET_ACCURACY_RES = "com.baidu.mbus.widget.getaccuracy";
	
	private static final String TAG = "LocSearchApi";
	
	private static final boolean debug = true;
	private LocationClient mLocationClient = null;
	private Context mContext;
	
	public LocSearchApi(Context app) {
		this.mContext = app;
		mLocationClient = new LocationClient(app);
		mLocationClient.registerLocationListener(this);				
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");		
		option.setCoorType("bd09ll");
		// Interval in milliseconds: 1000*10 = 10000, so ten seconds.
		option.setScanSpan(1000*10);
		option.disableCache(true);
		
		option.setPoiNumber(5);
		option.setPoiDistance(1000);
		option.setPoiExtraInfo(true);
				
		mLocationClient.setLocOption(option);
	}
	
	public void onResume() {
		mLocationClient.start();
	}
	
	public void onStop() {
		mLocationClient.stop();
	}
	
	public void searchPoi() {
		// If the client is null or not started, no request is made and only a debug log is
		// written.
		if(mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		} else {
			if(debug) {
				Log.d(TAG,"locClient is null or not started");
			}
		}
	}
		
	@Override
	public void onReceiveLocation(BDLocation location) {
		if(location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			// Drops a fix when longitude is within 1E-6 of zero and latitude is below 1E-6, as
			// with (0.0, 0.0); latitude is compared without Math.abs, so (0.0, -30.0) is dropped
			// as well.
			if((Math.abs(longitude) < 1E-6d) && (latitude < 1E-6d)) {
				return;
			}
			String locAddr = location.getStreet();
			String city = location.getCity();
			Log.d(TAG,"outdoor mode" + location.getStreet() + "+" + location.getStreetNumber());
			// send broadcast..., to obtain current location.
			Intent intent = new Intent();
			intent.setAction(GET_LOCATION_DONE);
			
			intent.putExtra(GET_LATITUDE_RES, latitude);
			intent.putExtra(GET_LONGITUDE_RES, longitude);
			intent.putExtra(GET_CITY_RES, city);
			intent.putExtra(GET_STREET_RES, locAddr);
			// The fix's radius is passed as the accuracy value.
			intent.putExtra(GET_ACCURACY_RES, location.getRadius());
			Log.d(TAG,"outdoor mode" + latitude + "+" + longitude);
			// Delivered to any receiver registered for the GET_LOCATION_DONE action.
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public void onReceivePoi(BDLocation poiLocation) {
		//ignore now
	}

}
