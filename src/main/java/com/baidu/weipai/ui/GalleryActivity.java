/*
 * Shows a photo list handed over through IntentCacheHelper as a grid, and a tap opens
 * EventShowActivity at that photo. The list is taken in onCreate, then put back into the same
 * helper before each launch, because EventShowActivity reads it from there and calls recycle
 * again.
 */
package com.baidu.weipai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.baidu.weipai.R;
import com.baidu.weipai.adapter.GalleryAdapter;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.utils.IntentCacheHelper;

import java.util.ArrayList;

/**
 * The photos of one map cell as a grid; a tap opens the detail at that photo.
 */
public class GalleryActivity extends BaseActivity {

    private ArrayList<Photo> photos;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        initViews();
        setTitle(getString(R.string.title_activity_gallery));
        // The list is read before the helper's recycle call, so this activity keeps its own
        // reference for later taps.
        photos = (ArrayList<Photo>) IntentCacheHelper.getInstance(ArrayList.class).getObject();
        IntentCacheHelper.getInstance(ArrayList.class).recycle();

        GridView grid = (GridView) findViewById(R.id.gridView);
        grid.setAdapter(new GalleryAdapter(photos, this));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is re-stored on every tap because the previous launch's reader recycled
                // the helper.
                IntentCacheHelper.getInstance(ArrayList.class).setObject(photos);
                Intent intent = new Intent(GalleryActivity.this, EventShowActivity.class);
                // Same key string as EventShowActivity's IMAGE_POSITION. The grid index is the
                // pager page because the same list is passed.
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION",
                        position);
                startActivity(intent);
            }
        });
    }
}
