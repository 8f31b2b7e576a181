/*
 * Shows one or more published photos in a ViewPager. Beneath it are the selected photo's author,
 * text, place, time, like count and comments, fetched by three loaders whose results all arrive in
 * onSuccess and are told apart by reference. The photo list comes either from intent extras naming
 * a single event or from IntentCacheHelper with a start position. The position field is the shared
 * index that loadEvent, like, sendComment, showEvent and onSuccess all read. Comments and replies
 * are posted on background UploadThreads, and a broadcast receiver handles their outcome as well
 * as reply taps. Likes are also recorded in a local SupportEvent table, which decides whether a
 * photo shows as already liked.
 */
package com.baidu.weipai.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.sapi2.ui.LoginActivity;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.CommentAdapter;
import com.baidu.weipai.loader.GetCommentLoader;
import com.baidu.weipai.loader.GetEventLoader;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LikePhotoLoader;
import com.baidu.weipai.model.Comment;
import com.baidu.weipai.model.CrowdEvent;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.model.SupportEvent;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.net.UploadFile;
import com.baidu.weipai.utils.ImageUtils;
import com.baidu.weipai.utils.IntentCacheHelper;
import com.baidu.weipai.utils.JsonParseUtil;
import com.baidu.weipai.utils.UploadThread;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Detail of published photos: a pager over the photos handed in, and for the shown one its author,
 * text, place, time, likes and comments. A signed-in user comments, or replies to a comment.
 */
public class EventShowActivity extends BaseActivity {

    /**
     * Keys of the extras put on the intent to ShowPhotoActivity. GalleryActivity writes the
     * IMAGE_POSITION key as a literal, so the two strings must stay equal.
     */
    private static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
    private static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
    private static final String IDS = "com.nostra13.example.universalimageloader.IDS";
    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_SHOW_PHOTO = 1;
    private static final int REQUEST_LOGIN = 2;

    /**
     * Set once in onCreate and indexed by position everywhere. Later, only a photo's path is
     * filled in, by showEvent.
     */
    private ArrayList<Photo> photos;
    private int position;
    private ViewPager pager;
    private ImageView avatarImage;
    private ImageView likeImage;
    private TextView nameText;
    private TextView timeText;
    private TextView desText;
    private TextView placeText;
    private TextView likeText;
    private EditText commentEdit;
    private CommentAdapter commentAdapter;
    private DisplayImageOptions options = ImageUtils.placeholderOptions(R.drawable.def);

    private GetEventLoader eventLoader = new GetEventLoader();
    private GetCommentLoader commentLoader = new GetCommentLoader();
    private LikePhotoLoader likeLoader = new LikePhotoLoader();
    /**
     * Like state of the photo at position. Each showEvent resets it from the local table and the
     * event's count, and a successful like updates it.
     */
    private int likeCnt;
    private boolean liked;
    /**
     * Photo id the pending like request was sent for. onSuccess compares it with the current photo
     * because the user may have paged away while the request ran.
     */
    private int likePid;
    // the user a reply goes to, set by a tap on a comment's reply icon
    private String atPeople;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply tap pre-fills "@name " with the cursor at the end. sendComment later checks
            // that the text still starts with "@" + atPeople before sending it as a reply.
            if ("com.baidu.weipai.reply".equals(intent.getAction())) {
                atPeople = intent.getStringExtra("userName");
                commentEdit.setText("@" + atPeople + " ");
                commentEdit.setSelection(commentEdit.length());
                commentEdit.requestFocus();
                return;
            }
            // Commit broadcasts for any other upload type are ignored, and a missing type reads as
            // 0.
            int type = intent.getIntExtra("type", 0);
            if (type != UploadFile.TYPE_COMMENT_TEXT && type != UploadFile.TYPE_REPLY_COMMENT) {
                return;
            }
            // On success, the box and the reply target are cleared and only the comments are
            // reloaded, so the new comment appears.
            if (intent.getBooleanExtra("result", false)) {
                commentEdit.setText("");
                atPeople = null;
                commentLoader.load();
            } else {
                showToast(getString(R.string.commit_fail));
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_new);
        initViews();
        setTitle(getString(R.string.photo_details_text));

        Intent intent = getIntent();
        // Single-event entry. An int "id" takes precedence. Otherwise "event_id" arrives as a
        // string, is parsed to an int, and brings its cover path with it. The list then holds
        // exactly one photo at position 0.
        if (intent.hasExtra("id") || intent.hasExtra("event_id")) {
            Photo photo = new Photo();
            if (intent.hasExtra("id")) {
                photo.setId(intent.getIntExtra("id", 0));
            } else {
                photo.setId(Integer.parseInt(intent.getStringExtra("event_id")));
                photo.setPath(intent.getStringExtra("coverPath"));
            }
            photos = new ArrayList<Photo>();
            photos.add(photo);
        } else {
            // Otherwise the caller left the list in IntentCacheHelper, as GalleryActivity does. It
            // is read before the helper's recycle call, and the start page comes from
            // IMAGE_POSITION, defaulting to 0.
            photos = (ArrayList<Photo>) IntentCacheHelper.getInstance(ArrayList.class).getObject();
            IntentCacheHelper.getInstance(ArrayList.class).recycle();
            position = intent.getIntExtra(IMAGE_POSITION, 0);
        }

        // The photo and its details scroll away with the comments as the list's header.
        View top = findViewById(R.id.topBoard);
        ((ViewGroup) top.getParent()).removeView(top);
        ListView commentList = (ListView) findViewById(R.id.comment_list);
        commentList.addHeaderView(top);
        commentAdapter = new CommentAdapter(this, new ArrayList<Comment>());
        commentList.setAdapter(commentAdapter);

        avatarImage = (ImageView) findViewById(R.id.avatar);
        nameText = (TextView) findViewById(R.id.txt_name);
        timeText = (TextView) findViewById(R.id.time_show);
        desText = (TextView) findViewById(R.id.des);
        placeText = (TextView) findViewById(R.id.locName);
        likeImage = (ImageView) findViewById(R.id.img_like_cnt);
        likeText = (TextView) findViewById(R.id.txt_like_cnt);
        commentEdit = (EditText) findViewById(R.id.event_edt);
        findViewById(R.id.likeLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });
        findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // All three loaders report to this activity, and onSuccess tells them apart by reference.
        eventLoader.addLoaderListener(this);
        commentLoader.addLoaderListener(this);
        likeLoader.addLoaderListener(this);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new PhotoPagerAdapter());
        // The start page is set before the page listener is attached, so no onPageSelected fires
        // for it. The explicit loadEvent below loads that first photo instead.
        pager.setCurrentItem(position, false);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // position is updated before loadEvent, which reads it.
                position = pos;
                loadEvent();
            }
        });
        loadEvent();

        // One receiver serves both reply taps and commit results. It is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.baidu.weipai.reply");
        filter.addAction("com.baidu.weipai.commit.finish");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void loadEvent() {
        // Details and comments for the photo at position are requested together under the same
        // event_id, and each result lands in onSuccess.
        String id = String.valueOf(photos.get(position).getId());
        eventLoader.addArg("event_id", id);
        eventLoader.load();
        commentLoader.addArg("event_id", id);
        commentLoader.load();
    }

    private void like() {
        // liked describes the current photo, as last set by showEvent or by a successful like, so
        // a repeat tap only shows a toast.
        if (liked) {
            showToast(getString(R.string.already_commend_note_text));
            return;
        }
        likePid = photos.get(position).getId();
        likeLoader.addArg("pid", String.valueOf(likePid));
        // The request carries whatever BDUSS value ConfigUtils currently holds, as a cookie.
        likeLoader.addCookieToHeader(NetUtils.generateBDUSSCookieItemString(ConfigUtils
                .getInstance().getBduss()));
        likeLoader.load();
    }

    private void sendComment() {
        // The text is trimmed, so a box holding only whitespace counts as empty.
        String text = commentEdit.getText().toString().trim();
        if (text.length() == 0) {
            showToast(getString(R.string.err_noinput));
            return;
        }
        // Without a uid, the user signs in first. The text stays in the box, and it must be sent
        // again after REQUEST_LOGIN returns.
        if (TextUtils.isEmpty(ConfigUtils.getInstance().getUid())) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
            return;
        }
        int id = photos.get(position).getId();
        // The text goes as a reply only while it still begins with "@" + atPeople. For example,
        // with atPeople "tom", the text "@tom thanks" is a reply, but "thanks" becomes a plain
        // comment.
        if (atPeople != null && text.startsWith("@" + atPeople)) {
            // The upload runs off the UI thread. The receiver handles the matching commit-finish
            // broadcast for both upload types.
            new Thread(new UploadThread(id, text, atPeople, UploadFile.TYPE_REPLY_COMMENT)).start();
        } else {
            new Thread(new UploadThread(id, text, UploadFile.TYPE_COMMENT_TEXT)).start();
        }
    }

    private Dao<SupportEvent, Integer> supportDao() throws SQLException {
        return getDBHelper().getDao(SupportEvent.class);
    }

    private void showLike() {
        likeImage.setImageResource(liked ? R.drawable.supportted : R.drawable.support);
        likeText.setText(String.valueOf(likeCnt));
    }

    private void showEvent(CrowdEvent event) throws SQLException {
        Photo photo = photos.get(position);
        // A photo that arrived without a path takes the event's picture path. The pager is then
        // told to rebuild its pages so the picture appears.
        if (TextUtils.isEmpty(photo.getPath())) {
            photo.setPath(event.getPicPath());
            pager.getAdapter().notifyDataSetChanged();
        }
        ImageLoader.getInstance().displayImage(event.getUserPhoto(), avatarImage, options);
        nameText.setText(event.getUserName());
        timeText.setText(event.getHappenTime());
        desText.setText(event.getEventContent());
        // The place name is preferred; when it is empty, the address is shown instead.
        placeText.setText(TextUtils.isEmpty(event.getPoiName()) ? event.getAddress() : event
                .getPoiName());
        // The photo counts as liked when the local table holds a row with this user id and this
        // photo's id as eventId.
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("userId", ConfigUtils.getInstance().getUid());
        fields.put("eventId", photo.getId());
        liked = !supportDao().queryForFieldValuesArgs(fields).isEmpty();
        // The count comes from the server on every load. Later local increments last only until
        // the next showEvent.
        likeCnt = event.getLikeCnt();
        showLike();
    }

    @Override
    public void onSuccess(InfoLoader loader, String data) {
        try {
            // Loaders are matched by reference; the like loader is the remaining case.
            if (loader == eventLoader) {
                showEvent(JsonParseUtil.parseResult2DetailEvent(data));
            } else if (loader == commentLoader) {
                List<Comment> comments = JsonParseUtil.parseResult2CommentList(data);
                // The adapter receives a fresh copy of the parsed list.
                commentAdapter.setData(new ArrayList<Comment>(comments));
                commentAdapter.notifyDataSetChanged();
            } else if (new JSONObject(data).getInt("error_no") == 0) {
                SupportEvent support = new SupportEvent();
                support.setUserId(ConfigUtils.getInstance().getUid());
                support.setPid(likePid);
                supportDao().create(support);
                // The display changes only if the user is still on the liked photo. The local row
                // is stored either way.
                if (likePid == photos.get(position).getId()) {
                    liked = true;
                    likeCnt++;
                    showLike();
                }
            } else {
                showToast(getString(R.string.request_failed_text));
            }
        } catch (Exception e) {
            // Any parse or database error picks its toast according to which loader answered.
            showToast(getString(loader == eventLoader ? R.string.get_event_failed_text
                    : loader == commentLoader ? R.string.comment_load_failed_text
                            : R.string.request_failed_text));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a result without data changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SHOW_PHOTO) {
            // ShowPhotoActivity can return the page it ended on, defaulting to the current one. If
            // that page differs, the jump fires onPageSelected, which loads that photo.
            pager.setCurrentItem(data.getIntExtra("position", position), false);
        } else if (requestCode == REQUEST_LOGIN) {
            // Stores the login result so that the next sendComment passes the uid check.
            ConfigUtils config = ConfigUtils.getInstance();
            config.setUname(data.getStringExtra("username"));
            config.setUid(data.getStringExtra("uid"));
            config.setBduss(data.getStringExtra("bduss"));
            config.setPtoken(data.getStringExtra("ptoken"));
            config.setStoken(data.getStringExtra("stoken"));
        }
    }

    /**
     * One ImageView per photo, filling the page and cropped to the center.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            ImageView image = new ImageView(EventShowActivity.this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(photos.get(pos).getPath(), image, options);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds parallel arrays of every photo's path and id. The start index sent is
                    // the activity's current page, which is the page whose image was tapped.
                    String[] urls = new String[photos.size()];
                    int[] ids = new int[photos.size()];
                    for (int i = 0; i < urls.length; i++) {
                        urls[i] = photos.get(i).getPath();
                        ids[i] = photos.get(i).getId();
                    }
                    Intent intent = new Intent(EventShowActivity.this, ShowPhotoActivity.class);
                    intent.putExtra(IMAGES, urls);
                    intent.putExtra(IDS, ids);
                    intent.putExtra(IMAGE_POSITION, position);
                    startActivityForResult(intent, REQUEST_SHOW_PHOTO);
                }
            });
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // Rebuilt on notifyDataSetChanged, when a photo's path has arrived with its event.
        @Override
        public int getItemPosition(Object object) {
            // Every page is destroyed and recreated on each change notice. Visible images load
            // again, but a newly filled path is picked up.
            return POSITION_NONE;
        }
    }
}
