/*
 * Walks the Pictures and DCIM folders of external storage and groups image files by their parent
 * folder. The screen shows a grid of folders first and, after a tap, a grid of that folder's
 * images. Ticks go into the local picked list. The shared SelectedItemData.paths holds earlier
 * choices and is only read here until done appends picked to it and opens PublishedActivity. Back
 * and the title bar's left action go from the image grid to the folder grid before leaving.
 */
package com.baidu.weipai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.adapter.ArrayListAdapter;
import com.baidu.weipai.album.PublishedActivity;
import com.baidu.weipai.album.SelectedItemData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Lists the device's pictures by folder and lets the user tick several; done adds them to the
 * selection and opens the publish screen.
 */
public class PickAlbumActivity extends BaseActivity {

    // folder path -> its image files
    private TreeMap<String, List<String>> buckets = new TreeMap<String, List<String>>();
    /**
     * Paths ticked on this visit only. The list survives moves between folders, so ticks made in
     * several folders add up.
     */
    private List<String> picked = new ArrayList<String>();
    private GridView bucketGrid;
    private GridView imageGrid;
    private Button doneButton;
    /**
     * Thumbnails are kept in memory, so scrolling back over the grids does not decode them again.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_album);
        initViews();
        setTitle(getString(R.string.pick_album_text));
        // A root that does not exist or cannot be listed adds nothing, because scan stops when
        // listFiles returns null.
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));

        // Folder order follows the TreeMap, that is, paths sorted as strings. dirs backs both the
        // adapter and the click handler, so positions match.
        final List<String> dirs = new ArrayList<String>(buckets.keySet());
        bucketGrid = (GridView) findViewById(R.id.album_gridview);
        bucketGrid.setAdapter(new BucketAdapter(dirs));
        bucketGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showBucket(dirs.get(position));
            }
        });
        imageGrid = (GridView) findViewById(R.id.gridview);
        doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paths are appended as they are. toggle already refuses any path that is in the
                // selection.
                SelectedItemData.paths.addAll(picked);
                startActivity(new Intent(PickAlbumActivity.this, PublishedActivity.class));
                // This screen closes, so back from PublishedActivity does not come back here.
                finish();
            }
        });
    }

    private void scan(File dir) {
        // listFiles returns null when the path is not a readable directory.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorting by path makes each folder's list alphabetical, so its first file, which becomes
        // the folder cover, is the alphabetically first image.
        Arrays.sort(files);
        for (File f : files) {
            // Entries whose names start with a dot are skipped, whether file or folder, along with
            // everything a skipped folder contains.
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                scan(f);
            } else if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png|bmp|gif|webp)")) {
                // Keyed by the parent path, so a folder gets an entry only when it directly holds
                // an image. A folder with only subfolders gets none, which keeps every entry's
                // list non-empty for BucketAdapter's get(0).
                if (!buckets.containsKey(f.getParent())) {
                    buckets.put(f.getParent(), new ArrayList<String>());
                }
                buckets.get(f.getParent()).add(f.getAbsolutePath());
            }
        }
    }

    private void showBucket(String dir) {
        // Each opening builds a new adapter, and the click listener is replaced so that toggle
        // goes to this adapter.
        final ImageGridAdapter adapter = new ImageGridAdapter(buckets.get(dir));
        imageGrid.setAdapter(adapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggle(position);
            }
        });
        // The title becomes the folder name; leftAction restores the album title.
        setTitle(new File(dir).getName());
        bucketGrid.setVisibility(View.GONE);
        imageGrid.setVisibility(View.VISIBLE);
    }

    // Back from a folder returns to the folder list.
    @Override
    protected void leftAction() {
        // A visible image grid means the user is inside a folder.
        if (imageGrid.getVisibility() == View.VISIBLE) {
            imageGrid.setVisibility(View.GONE);
            bucketGrid.setVisibility(View.VISIBLE);
            setTitle(getString(R.string.pick_album_text));
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same route as the title bar's left action. Returning true stops
        // the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leftAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class BucketAdapter extends ArrayListAdapter<String> {

        BucketAdapter(List<String> dirs) {
            super(PickAlbumActivity.this);
            mList = dirs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_image_bucket, parent,
                        false);
            }
            // The cover is the folder's first image in sorted order.
            List<String> files = buckets.get(mList.get(position));
            ImageLoader.getInstance().displayImage("file://" + files.get(0),
                    (ImageView) convertView.findViewById(R.id.image), options);
            ((TextView) convertView.findViewById(R.id.name)).setText(new File(mList
                    .get(position)).getName() + " (" + files.size() + ")");
            return convertView;
        }
    }

    private class ImageGridAdapter extends ArrayListAdapter<String> {

        ImageGridAdapter(List<String> files) {
            super(PickAlbumActivity.this);
            mList = files;
        }

        /**
         * Ticks or unticks a picture. A picture already in the selection stays as it is, and no
         * more are ticked once the selection would pass MAX_ITEM_INDEX + 1.
         */
        void toggle(int position) {
            String path = mList.get(position);
            // remove returns true when the path was ticked on this visit, which unticks it.
            // Otherwise the path is considered for adding.
            if (!picked.remove(path)) {
                if (SelectedItemData.paths.contains(path)) {
                    return;
                }
                // The count is checked before adding. If MAX_ITEM_INDEX were 8, with 5 earlier
                // paths and 3 ticked, 5 + 3 = 8 is not above 8, so a ninth is added. At 9 the
                // toast shows. The total can therefore reach MAX_ITEM_INDEX + 1.
                if (SelectedItemData.paths.size() + picked.size() > SelectedItemData.MAX_ITEM_INDEX) {
                    showToast(getString(R.string.reach_max_picked_photo_number_text));
                    return;
                }
                picked.add(path);
            }
            // Redraws the grid's marks and shows this visit's count on the done button, for
            // example "(3)".
            notifyDataSetChanged();
            doneButton.setText(getString(R.string.photo_finish) + " (" + picked.size() + ")");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_image_grid, parent, false);
            }
            String path = mList.get(position);
            ImageLoader.getInstance().displayImage("file://" + path,
                    (ImageView) convertView.findViewById(R.id.image), options);
            // The mark shows both for this visit's ticks and for paths chosen earlier, and those
            // earlier paths cannot be unticked here.
            convertView.findViewById(R.id.isselected).setVisibility(
                    picked.contains(path) || SelectedItemData.paths.contains(path) ? View.VISIBLE
                            : View.GONE);
            return convertView;
        }
    }
}
