package com.baidu.weipai.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters whose rows are held in mList; subclasses only build the row views.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
    protected Activity mContext;
    protected List<T> mList;

    public ArrayListAdapter(Activity context) {
        mContext = context;
    }

    public void setList(ArrayList<T> list) {
        mList = list;
        doAfterSetList();
        notifyDataSetChanged();
    }

    public List<T> getList() {
        return mList;
    }

    /**
     * Runs after a new list is stored and before the views are refreshed.
     */
    protected void doAfterSetList() {
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
