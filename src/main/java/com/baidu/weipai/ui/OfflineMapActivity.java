/*
 * Lists cities whose offline map packages can be downloaded, and lets the user start, pause,
 * resume or cancel each download through the offline map SDK. onCreate builds the list once:
 * prepareData merges hot cities, offline cities and stored download progress into OfflineCityInfo
 * rows, and bindData hands them to the adapter. Tapping a row opens an option dialog chosen by the
 * row's status; each choice calls the SDK, updates the row and redraws it. SDK progress arrives
 * through onGetOfflineMapState, which patches the matching row, and onPause suspends every row
 * still downloading.
 */
package com.baidu.weipai.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mobstat.StatService;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.OfflineCityAdapter;
import com.baidu.weipai.api.City;
import com.baidu.weipai.api.OfflineCityInfo;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapActivity extends BaseActivity implements
		MKOfflineMapListener, OnItemClickListener {

	/**
	 * Dialog kinds passed to showOperationListAlert; each selects which option list the user sees
	 * and how the chosen index is acted on.
	 */
	public final static int OPERATION_SUSPENDED = 0;
	public final static int OPERATION_DOWNLOADING = 1;
	public final static int OPERATION_NOTSTARTED = 2;

	/**
	 * Created in initOfflineMap with this activity as its listener; every download call and status
	 * query in this class goes through it.
	 */
	public MKOfflineMap mOffline = null;

	private OfflineCityAdapter adapter = null;
	private ListView _lvOfflineCity = null;
	
	/**
	 * Time in milliseconds of the last progress-driven redraw; starting at -1 makes the first
	 * update always pass the one-second throttle.
	 */
	long _lastRefreshTime = -1;
	
	/**
	 * ----------------------------------------------------------------------
	 * Activity lifecycle related
	 * ----------------------------------------------------------------------
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_offline_map);

		this.setTitle(getString(R.string.offlinemap));

		initViews();
		// initLayout must precede bindData, which sets the adapter on the list found here, and
		// initOfflineMap must precede prepareData, which queries the SDK.
		initLayout();
		initOfflineMap();
		List<OfflineCityInfo> cityList = prepareData();
		bindData(cityList);
		
		// Check if the sdcard is ready
		boolean isSDcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); 
		if (!isSDcardExist) {
			// The list is still built when no card is mounted; only a toast is shown.
			showToast(getString(R.string.no_sdcard_alert));
		}
	}

	private void initLayout() {
		_lvOfflineCity = (ListView) this.findViewById(R.id.lv_offline_city);
		_lvOfflineCity.setCacheColorHint(0);
		_lvOfflineCity.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				OfflineCityInfo item = (OfflineCityInfo) parent.getAdapter()
						.getItem(position);

				if (item != null) {
					// Downloading or waiting offers pause/cancel, suspended offers
					// continue/cancel, finished rows get a dialog only when an update exists, and
					// any other status offers start.
					switch (item.getStatus()) {
					case MKOLUpdateElement.DOWNLOADING:
					case MKOLUpdateElement.WAITING:
						showOperationListAlert(OPERATION_DOWNLOADING, item);
						break;
					case MKOLUpdateElement.SUSPENDED:
						showOperationListAlert(OPERATION_SUSPENDED, item);
						break;
					case MKOLUpdateElement.FINISHED:
						if (item.isCanUpdate()) {
							showOperationListAlert(OPERATION_NOTSTARTED, item);
						}
						break;
					default:
						showOperationListAlert(OPERATION_NOTSTARTED, item);
						break;
					}
				}
			}
		});
	}

	private void initOfflineMap() {
		mOffline = new MKOfflineMap();
		// Registers this activity as the MKOfflineMapListener, so progress reaches
		// onGetOfflineMapState.
		mOffline.init(this);
	}

	private List<OfflineCityInfo> prepareData() {
		List<OfflineCityInfo> cityList = new ArrayList<OfflineCityInfo>();

		// Get supported cities by offlinemap SDK
		for (MKOLSearchRecord r : mOffline.getHotCityList()) {
			City city = new City(r.cityName, r.cityID);
			OfflineCityInfo cs = new OfflineCityInfo(city);
			cityList.add(cs);
		}
		for (MKOLSearchRecord taskCity : mOffline.getOfflineCityList()) {
			appendCity(new City(taskCity.cityName, taskCity.cityID), cityList);
		}

		// Get city download status from offlinemap SDK
		List<MKOLUpdateElement> infoList = mOffline.getAllUpdateInfo();
		// Each saved update element updates the row with the same city code, or adds a new row for
		// a city not yet listed, so a city with saved progress appears even if neither city list
		// named it.
		if (infoList != null && infoList.size() > 0) {
			for (MKOLUpdateElement e : infoList) {
				OfflineCityInfo ci = null;
				for (OfflineCityInfo c : cityList) {
					if (c.getCity().getCityCode() == e.cityID) {
						ci = c;
						break;
					}
				}
				if (ci == null) {
					ci = new OfflineCityInfo(new City(e.cityName, e.cityID));
					cityList.add(ci);
				}
				ci.setPercentage(e.ratio);
				ci.setStatus(e.status);
				ci.setCanUpdate(e.update);
			}
		}
		return cityList;
	}

	/**
	 * Adds the city only if no row has the same code and a search by its name returns a record
	 * with that exact code; a null search result, or name matches that all carry other codes,
	 * leave the city out.
	 */
	private void appendCity(City city, List<OfflineCityInfo> cityList) {
		if (city != null) {
			boolean isAdded = false;
			for (OfflineCityInfo addedCity : cityList) {
				if (city.getCityCode() == addedCity.getCity().getCityCode()) {
					isAdded = true;
					break;
				}
			}
			if (!isAdded) {
				ArrayList<MKOLSearchRecord> records = mOffline.searchCity(city
						.getCityName());
				if (records != null) {
					boolean foundPackage = false;
					for (int i = 0; i < records.size(); i++) {
						if (city.getCityCode() == (records.get(i)).cityID) {
							foundPackage = true;
							break;
						}
					}
					if (foundPackage) {
						OfflineCityInfo cs = new OfflineCityInfo(city);
						cityList.add(cs);
					}
				}
			}
		}
	}

	private void bindData(List<OfflineCityInfo> data) {
		adapter = new OfflineCityAdapter(this);
		// The cast holds because prepareData builds an ArrayList.
		adapter.setList((ArrayList<OfflineCityInfo>) data);
		_lvOfflineCity.setAdapter(adapter);
	}

	public void refreshData() {
		adapter.notifyDataSetChanged();
	}

	public void showOperationListAlert(final int type,
			final OfflineCityInfo item) {
		final String[] arrayPending = new String[] {
				getString(R.string.pending_continue_status_text),
				getString(R.string.pending_cancel_status_text) };
		final String[] arrayDownloading = new String[] {
				getString(R.string.download_pause_status_text),
				getString(R.string.download_cancel_status_text) };
		final String[] arrayNotstarted = new String[] { getString(R.string.start_download_status_text) };

		String[] tempArray = null;
		// type picks the option array, and the click handler below reads the same type, so indices
		// 0 and 1 mean pause/cancel when downloading, continue/cancel when suspended, and 0 means
		// start when not started.
		switch (type) {
		case OPERATION_DOWNLOADING:
			tempArray = arrayDownloading;
			break;
		case OPERATION_NOTSTARTED:
			tempArray = arrayNotstarted;
			break;
		case OPERATION_SUSPENDED:
			tempArray = arrayPending;
			break;
		}
		final String[] operationList = tempArray;
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.option_title_text))
				.setIcon(R.drawable.ic_launcher)
				.setItems(operationList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (type) {
						case OPERATION_DOWNLOADING:
							if (which == 0) {
								// pause download of offline package
								mOffline.pause(item.getCity().getCityCode());
								// SUSPENDED is the same status onPause writes after pausing a city.
								item.setStatus(MKOLUpdateElement.SUSPENDED);
								refreshData();
							} else if (which == 1) {
								cancelDownloadCityItem(item);
							}
							break;
						case OPERATION_NOTSTARTED:
							if (which == 0) {
								downloadCityItem(item);
							}
							break;
						case OPERATION_SUSPENDED:
							if (which == 0) {
								downloadCityItem(item);
							} else if (which == 1) {
								cancelDownloadCityItem(item);
							}
							break;
						}

					}
				})
				.setNegativeButton(getString(R.string.cancel_button_text),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}

	private void showMobileNetworkQuestionAlert(final OfflineCityInfo item) {
		new AlertDialog.Builder(this)
				.setMessage(
						getString(R.string.ask_user_if_use_mobile_data_to_download_text))
				.setTitle(getString(R.string.note_title_text))
				.setPositiveButton(getString(R.string.download_action_text),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								downloadCityItem(item);
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel_button_text),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * downloadCity shows a toast when the SDK refuses to start; the row is then marked DOWNLOADING
	 * and redrawn.
	 */
	public void downloadCityItem(OfflineCityInfo item) {
		int cityCode = item.getCity().getCityCode();
		downloadCity(cityCode);
		item.setStatus(MKOLUpdateElement.DOWNLOADING);
		refreshData();
	}

	private void cancelDownloadCityItem(OfflineCityInfo item) {
		int cityCode = item.getCity().getCityCode();
		cancelDownload(cityCode);
		// Status and percentage go back to 0 after the remove request, and the list is redrawn.
		item.setStatus(0);
		item.setPercentage(0);
		refreshData();
	}

	private void cancelDownload(int cityCode) {
		if (!mOffline.remove(cityCode)) {
			showToast(getString(R.string.delete_failed_note_text));
		}
	}

	private void downloadCity(int cityCode) {
		if (!mOffline.start(cityCode)) {
			showToast(getString(R.string.download_failed_note_text));
		}
	}

	@Override
	protected void onPause() {
		// Pauses each row still DOWNLOADING and marks it SUSPENDED, so on return those rows offer
		// continue/cancel; WAITING rows are left as they are.
		for (OfflineCityInfo ci : adapter.getList()) {
			if (ci.getStatus() == MKOLUpdateElement.DOWNLOADING) {
				mOffline.pause(ci.getCity().getCityCode());
				ci.setStatus(MKOLUpdateElement.SUSPENDED);
			}
		}
		this.refreshData();
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// When activity was destroyed, invoke mOffline.destroy() releases
		// resources
		try {
			mOffline.destroy();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * ----------------------------------------------------------------------
	 * OfflineMap callback related
	 * ----------------------------------------------------------------------
	 */

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			// For download updates, state is the city ID whose update info is fetched.
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			if (update != null) {
				for (OfflineCityInfo ci : adapter.getList()) {
					if (ci.getCity().getCityCode() == update.cityID) {
						ci.setStatus(update.status);
						// Downloading, waiting, finished and 0 statuses are all shown as
						// DOWNLOADING with the reported ratio, and a ratio of 100 turns the row
						// FINISHED; other statuses keep the value set just above.
						if(update.status == MKOLUpdateElement.DOWNLOADING
								|| update.status == MKOLUpdateElement.WAITING
								|| update.status == MKOLUpdateElement.FINISHED
								|| update.status == 0){
							ci.setStatus(MKOLUpdateElement.DOWNLOADING);
							ci.setPercentage(update.ratio);
							
							if(update.ratio == 100){
								ci.setStatus(MKOLUpdateElement.FINISHED);
							}
						}
						
						//do not update so often
						long currentTime = System.currentTimeMillis();
						// Redraws at most once per second unless the SDK reports FINISHED; for
						// example, updates at 0, 400 and 1200 ms redraw only at 0 and 1200.
						if(update.status == MKOLUpdateElement.FINISHED
								|| (currentTime - _lastRefreshTime > 1000)){
							this.refreshData();
							_lastRefreshTime = currentTime;
						}
						
						break;
					}
				}
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		OfflineCityInfo item = (OfflineCityInfo) parent.getAdapter().getItem(
				position);

		if (item != null) {
			switch (item.getStatus()) {
			case MKOLUpdateElement.DOWNLOADING:
			case MKOLUpdateElement.WAITING:
				showOperationListAlert(OPERATION_DOWNLOADING, item);
				break;
			case MKOLUpdateElement.SUSPENDED:
				showOperationListAlert(OPERATION_SUSPENDED, item);
				break;
			case MKOLUpdateElement.FINISHED:
				break;
			default:
				showOperationListAlert(OPERATION_NOTSTARTED, item);
				break;
			}
		}

	}

}
