/*
 * Shows offline map cities one per row, each with a name, a status text, a progress bar and a
 * button whose image and visibility follow the item's download status. Taps on either button image
 * go to doClick, which starts, pauses or offers an update through the hosting OfflineMapActivity.
 * That means the adapter must be created with that activity. Status 0 means not yet downloaded,
 * the other named cases are MKOLUpdateElement status constants from the Baidu map SDK, and any
 * other value is shown as an error.
 */
package com.baidu.weipai.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.weipai.R;
import com.baidu.weipai.api.OfflineCityInfo;
import com.baidu.weipai.ui.OfflineMapActivity;

public class OfflineCityAdapter extends ArrayListAdapter<OfflineCityInfo>{
	private Context context;
	
	/**
	 * The activity goes to the superclass and is also kept here for string lookups in the finished
	 * state.
	 */
	public OfflineCityAdapter(Activity context){
		super(context);
		this.context = context;
	}
	
	@Override  
    public View getView(final int position, View convertView, ViewGroup parent) {
		// mList and mContext come from ArrayListAdapter. The item is final so the click listeners
		// below can capture it.
		final OfflineCityInfo item = mList.get(position);//获取数据项
        ListItemView listItemView = null;
        if (convertView == null) {
        	listItemView = new ListItemView();
			convertView = mContext.getLayoutInflater().inflate(R.layout.listitem_offline_city, 
					null);
			listItemView.tvCity = (TextView) convertView.findViewById(R.id.tv_city);
			listItemView.tvStatus = (TextView) convertView.findViewById(R.id.tv_download_status);
			listItemView.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
			listItemView.downloadImg = (ImageView) convertView.findViewById(R.id.download_img);
			listItemView.downloadImgCover = (ImageView) convertView.findViewById(R.id.download_img_cover);
			listItemView.tvFinished = (TextView) convertView.findViewById(R.id.tv_finishied);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
        
        listItemView.tvCity.setText(item.getCity().getCityName());
        // The normal color is restored on every bind because the error branch sets the error
        // color, and a recycled row would otherwise keep it.
        listItemView.tvStatus.setTextColor(mContext.getResources().getColor(R.color.text_color));
        // Listeners are replaced on every bind so a recycled row's buttons act on the item shown
        // now, not the one it held before.
        listItemView.downloadImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doClick(item);
			}
		});
        
        listItemView.downloadImgCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClick(item);
			}
		});
        
        // Each branch sets the visibility of every widget it touches, because rows are recycled.
        // For example, an item downloading at 37 percent shows "37%", a progress of 37 and the
        // pending button.
        switch (item.getStatus()) {
        	// 未下载
        	case 0:
        		listItemView.tvStatus.setVisibility(View.GONE);
        		listItemView.tvFinished.setVisibility(View.GONE);
        		listItemView.progressBar.setProgress(0);
        		listItemView.progressBar.setVisibility(View.GONE);
        		listItemView.downloadImg.setImageResource(R.drawable.download_button);
        		listItemView.downloadImg.setVisibility(View.VISIBLE);
        		break;
        	// 下载中
        	case MKOLUpdateElement.DOWNLOADING:
        	// 等待中
        	case MKOLUpdateElement.WAITING:
        		// Downloading and waiting look the same: percentage text, progress bar and the
        		// pending button, whose tap pauses.
        		listItemView.tvStatus.setVisibility(View.VISIBLE);
        		listItemView.tvStatus.setText(String.valueOf(item.getPercentage()) + "%");
        		listItemView.tvFinished.setVisibility(View.GONE);
        		listItemView.progressBar.setVisibility(View.VISIBLE);
        		listItemView.progressBar.setProgress(item.getPercentage());
        		listItemView.downloadImg.setImageResource(R.drawable.pending_button);
        		listItemView.downloadImg.setVisibility(View.VISIBLE);
        		break;
        	// 暂停
        	case MKOLUpdateElement.SUSPENDED:
        		// Paused keeps the progress but shows the start button, whose tap resumes through
        		// downloadCityItem.
        		listItemView.tvStatus.setVisibility(View.VISIBLE);
        		listItemView.tvStatus.setText(String.valueOf(item.getPercentage()) + "%");
        		listItemView.tvFinished.setVisibility(View.GONE);
        		listItemView.progressBar.setVisibility(View.VISIBLE);
        		listItemView.progressBar.setProgress(item.getPercentage());
        		listItemView.downloadImg.setImageResource(R.drawable.start_button);
        		listItemView.downloadImg.setVisibility(View.VISIBLE);
        		break;
        	// 完成
        	case MKOLUpdateElement.FINISHED:
        		// Finished hides the status, the bar and the button. tvFinished text depends on
        		// whether isCanUpdate reports an update.
        		listItemView.tvStatus.setVisibility(View.GONE);
        		listItemView.progressBar.setProgress(100);
        		listItemView.progressBar.setVisibility(View.GONE);
        		listItemView.downloadImg.setVisibility(View.GONE);
        		listItemView.tvFinished.setVisibility(View.VISIBLE);
        		if (item.isCanUpdate()){
        			listItemView.tvFinished.setText(context.getString(R.string.already_donwload_can_update_text));
        		} else {
        			listItemView.tvFinished.setText(context.getString(R.string.already_donwload_text));
        		}
        		break;
        	// 出错/暂时不支持
        	default:
        		// Error and unsupported statuses show the percentage in the error color with the
        		// download button, so a tap tries the download again.
        		listItemView.tvStatus.setTextColor(mContext.getResources().getColor(R.color.error_text_color));
        		listItemView.tvStatus.setVisibility(View.VISIBLE);
        		listItemView.tvStatus.setText(String.valueOf(item.getPercentage()) + "%");
        		listItemView.progressBar.setVisibility(View.VISIBLE);
        		listItemView.progressBar.setProgress(item.getPercentage());
        		listItemView.downloadImg.setImageResource(R.drawable.download_button);
        		listItemView.downloadImg.setVisibility(View.VISIBLE);
        		listItemView.tvFinished.setVisibility(View.GONE);
        		break;
        }
        
        return convertView;
    }  
	
	/**
	 * 下载按钮的点击事件
	 * @param item
	 */
	private void doClick(final OfflineCityInfo item){
		// Every branch casts mContext to OfflineMapActivity, so any other host activity throws
		// ClassCastException on the first tap.
		int cityCode = item.getCity().getCityCode();
		switch (item.getStatus()) {
    	// 未下载
		case 0:
			((OfflineMapActivity)mContext).downloadCityItem(item);
			break;
    	// 下载中
    	case MKOLUpdateElement.DOWNLOADING:
    	// 等待中
    	case MKOLUpdateElement.WAITING:
			((OfflineMapActivity)mContext).mOffline.pause(cityCode);
    		// The status is set locally right after pausing so that refreshData redraws the row in
    		// the paused state at once.
    		item.setStatus(MKOLUpdateElement.SUSPENDED);
    		((OfflineMapActivity)mContext).refreshData();
    		break;
    	// 暂停
    	case MKOLUpdateElement.SUSPENDED:
    		((OfflineMapActivity)mContext).downloadCityItem(item);
    		break;
    	// 完成
    	case MKOLUpdateElement.FINISHED:
    		// A finished city reacts only when an update exists, by showing the operation alert;
    		// otherwise the tap does nothing.
    		if (item.isCanUpdate()){
				((OfflineMapActivity)mContext).showOperationListAlert(OfflineMapActivity.OPERATION_NOTSTARTED, item);
			}
    		break;
    	// 出错/暂时不支持
    	default:
			((OfflineMapActivity)mContext).downloadCityItem(item);
			break;
		}
	}
	
	/**
	 * 列表项类
	 */
	static class ListItemView{                //自定义控件集合       
		/**
		 * These fields hold the row's child views. The holder is stored as the row tag so
		 * findViewById runs only once per inflated row.
		 */
		private TextView tvCity;
		private TextView tvStatus;
		private ProgressBar progressBar;
		private ImageView downloadImg;
		private ImageView downloadImgCover;
		private TextView tvFinished;
	}  
}
