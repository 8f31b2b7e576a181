package com.baidu.weipai.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Photo grid cells. In edit mode each cell shows whether its photo is selected; with the examine
 * flag on it also shows the photo's review status.
 */
public class GalleryAdapter extends ArrayListAdapter<Photo> {
    /**
     * The status the server gives a published photo (and the default of a missing one).
     */
    private static final int STATUS_PASSED = 5;

    private boolean editable;
    private boolean examineFlag;
    private DisplayImageOptions options = ImageUtils.placeholderOptions(R.drawable.def);

    public GalleryAdapter(ArrayList<Photo> photos, Activity context) {
        super(context);
        mList = photos;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setPhotos(ArrayList<Photo> photos) {
        mList = photos;
    }

    public void enableExamineFlag(boolean enable) {
        examineFlag = enable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.gallery_item, parent,
                    false);
        }
        Photo p = mList.get(position);
        ImageView selected = (ImageView) convertView.findViewById(R.id.isselected);
        selected.setVisibility(editable ? View.VISIBLE : View.GONE);
        selected.setImageResource(p.isSelected() ? R.drawable.photoselected
                : R.drawable.photonotselected);
        TextView flag = (TextView) convertView.findViewById(R.id.flag);
        flag.setVisibility(examineFlag ? View.VISIBLE : View.GONE);
        flag.setText(p.getStatus() == STATUS_PASSED ? R.string.already_pass_the_examine_text
                : R.string.waitting_to_the_examine_text);
        // map-cell photos carry only the 80 px picture
        String url = TextUtils.isEmpty(p.getPath160()) ? p.getPath80() : p.getPath160();
        ImageLoader.getInstance().displayImage(url,
                (ImageView) convertView.findViewById(R.id.image), options);
        return convertView;
    }
}
