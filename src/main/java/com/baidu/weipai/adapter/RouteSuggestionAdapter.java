/*
 * Lists suggestion strings in a row layout chosen by the caller, with one TextView per row found
 * by R.id.key_route and cached in a DataWrapper tag.
 */
package com.baidu.weipai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.weipai.R;

import java.util.List;

/**
 * 搜索建议框input输入框适配器
 * 
 */
public class RouteSuggestionAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<String> data = null;
	private int listviewItem;

	public RouteSuggestionAdapter(Context context, List<String> data,
			int listviewItem) {
		layoutInflater = LayoutInflater.from(context);
		this.data = data;
		// Inserts a fixed entry at position 0 of the caller's own list. That list is modified and
		// grows by one each time an adapter is built on it, and a list that rejects add throws
		// here.
		this.data.add(0, "\ufffd\u04b5\ufffd\u03bb\ufffd\ufffd");
		this.listviewItem = listviewItem;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<String> getData() {
		return data;
	}

	/**
	 * Replaces the list without inserting the fixed first entry and without calling
	 * notifyDataSetChanged, so the caller must refresh the view.
	 */
	public void setData(List<String> data) {
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView key;
		if (convertView == null) {
			// The layout passed to the constructor must contain R.id.key_route; otherwise key is
			// null and setText below throws.
			convertView = layoutInflater.inflate(listviewItem, null);
			key = (TextView) convertView.findViewById(R.id.key_route);
			DataWrapper dataWrapper = new DataWrapper(key);
			convertView.setTag(dataWrapper);

		} else {
			DataWrapper dataWrapper = (DataWrapper) convertView.getTag();

			key = dataWrapper.key;
		}
		String item = data.get(position);

		key.setText(item);

		return convertView;
	}

	private final class DataWrapper {

		public TextView key;

		public DataWrapper(TextView key) {
			this.key = key;
		}
	}

}
