/*
 * Fills address_item rows with the name and address of each Poi, reusing recycled rows through a
 * holder kept in the view tag.
 */
package com.baidu.weipai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.model.Poi;

import java.util.List;

public class AddressAdapter extends BaseAdapter {
    List<Poi> pois;
    Context context;
    LayoutInflater inflater;

    public AddressAdapter(List<Poi> pois, Context context) {
        this.pois = pois;
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows as empty, but getItem and getView index the list directly and need it
        // to be non-null.
        return pois == null ? 0 : pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only when a row is first inflated; later binds reuse the holder and
        // just reset both texts.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.address_item, null);
            holder = new ViewHolder();
            holder.addressView = (TextView) convertView
                    .findViewById(R.id.poi_address);
            holder.nameView = (TextView) convertView.findViewById(R.id.poi_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Poi p = pois.get(position);
        holder.nameView.setText(p.getName());
        holder.addressView.setText(p.getAddress());
        return convertView;
    }


    static class ViewHolder {
        TextView addressView;
        TextView nameView;
        ImageView imageView;
    }
}
