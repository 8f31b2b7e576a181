/*
 * Shows the picked photos in a pager, starting at the index given by the "ID" extra. The pages
 * come straight from the static lists in SelectedItemData, which the picking screens share. Delete
 * removes the current index from bitmaps and paths and decrements itemIndex. It then closes the
 * screen if nothing is left, or otherwise refreshes the pager.
 */
package com.baidu.weipai.album;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.weipai.R;
import com.baidu.weipai.ui.BaseActivity;

/**
 * Pages through the picked photos from the one tapped; delete drops the shown photo from the
 * selection.
 */
public class PhotoActivity extends BaseActivity {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new BitmapPagerAdapter());
        // false jumps to the page without the scroll animation. If the intent has no "ID", the
        // first photo opens.
        pager.setCurrentItem(getIntent().getIntExtra("ID", 0), false);
        findViewById(R.id.photo_bt_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.photo_bt_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
    }

    private void delete() {
        // bitmaps holds the first itemIndex paths, index for index
        int i = pager.getCurrentItem();
        SelectedItemData.bitmaps.remove(i);
        // Both lists must drop the same index, so each remaining path still matches its bitmap.
        SelectedItemData.paths.remove(i);
        // Keeps the count of loaded paths in step with the shortened lists.
        SelectedItemData.itemIndex--;
        // Closes the screen instead of leaving a pager with no pages.
        if (SelectedItemData.bitmaps.isEmpty()) {
            finish();
        } else {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    private class BitmapPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return SelectedItemData.bitmaps.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(PhotoActivity.this);
            // The bitmap is already decoded; each page shows the object held in the shared list,
            // with no loading step.
            image.setImageBitmap(SelectedItemData.bitmaps.get(position));
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A page leaving the window must be removed from the container, or old views pile up
            // in the pager.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // Every page is rebuilt after a delete, so each shows its new index's bitmap.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
