/*
 * Runs one network request chosen by mType on a worker thread, then broadcasts whether it
 * succeeded. Each constructor fills only the fields its request types read: the draft constructor
 * fills the photo and location fields, the id constructors set the event id, and the content
 * constructor stores one string for the text types. run() takes a static lock shared by every
 * instance, so only one request runs at a time across all UploadThreads. It dispatches to one
 * request method and, after releasing the lock, sends a finish broadcast carrying the type and the
 * boolean result. Each request method returns true only when the parsed server code is 0, and it
 * prints and swallows IOException and JSONException, returning false.
 */
package com.baidu.weipai.utils;

import android.content.Intent;
import android.util.Log;

import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.model.DraftEvent;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.net.UploadFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UploadThread implements Runnable {

    private static final String TAG = UploadThread.class.getSimpleName();

    /**
     * Static, so it is one monitor for the whole process: a second UploadThread waits in run()
     * until the first one's request, network wait included, has finished.
     */
    private static final Object uploadLock = new Object(); // 上传锁

    /**
     * Holds a file path for the photo and audio uploads, but for the text comment and reply types
     * it holds the text itself, which run() passes on as the comment content.
     */
    private String mFilePath;
    private int mType;
    private double mLat;
    private double mLng;
    private String mDes;
    private String mEvent;
    private String mPoi;
    /**
     * Stays 0 for the draft and content constructors; it is sent as event_id for comments and
     * replies, and as pid for likes.
     */
    private int mEventId = 0;// 评论的事件ID
    private String mAtPeople;

    public UploadThread(int id, String filePath, int type) {
        this.mFilePath = filePath;
        this.mType = type;
        this.mEventId = id;
    }

    /**
     * The only constructor that sets mAtPeople, which replyComment sends as at_people.
     */
    public UploadThread(int id, String filePath, String people, int type) {
        this.mFilePath = filePath;
        this.mType = type;
        this.mEventId = id;
        this.mAtPeople = people;

    }

    /**
     * Always the photo type; the location, description and poi kept here are read later by
     * commitEvent after the image upload succeeds.
     */
    public UploadThread(DraftEvent draft) {
        this.mType = UploadFile.TYPE_EVENT_PIC;
        this.mFilePath = draft.getPath();
        this.mLat = draft.getLat();
        this.mLng = draft.getLng();
        this.mDes = draft.getDes();
        this.mPoi = draft.getPoi();
    }

    /**
     * The same string goes into both fields, because the comment types read mFilePath and the
     * audio-event type reads mEvent.
     */
    public UploadThread(String content, int type) {
        this.mType = type;
        this.mFilePath = content;
        this.mEvent = content;
    }

    @Override
    public void run() {
        // Stays false when mType matches none of the branches, and the finish broadcast is still
        // sent with false.
        boolean result = false;

        synchronized (uploadLock) {
            Log.i(TAG, "Upload file lock!");

            if (mType == UploadFile.TYPE_EVENT_PIC) {
                result = doUploadPhoto();
            } else if (mType == UploadFile.TYPE_EVENT_AUDIO || mType == UploadFile.TYPE_COMMENT_AUDIO) {
                result = doUpLoadAudio();
            } else if (mType == UploadFile.TYPE_EVENT_TXT) {
                result = commitEvent();
            } else if (mType == UploadFile.TYPE_COMMENT_TEXT) {
                // Plain text goes into the content parameter and the audio argument becomes an
                // empty title.
                result = commitComment(mFilePath, null);
            } else if (mType == UploadFile.TYPE_COMMENT_AUDIO_RESULT) {
                // Here the stored string goes into the title parameter and content is sent empty.
                result = commitComment(null, mFilePath);
            } else if (mType == UploadFile.TYPE_AUDIO_EVENT) {
                result = commitAudioEvent();
            } else if (mType == UploadFile.TYPE_REPLY_COMMENT) {
                result = replyComment(mFilePath, null);
            } else if (mType == UploadFile.TYPE_LIKE_PHOTO) {
                // The event id is sent as the photo id for a like.
                result = likePhoto(String.valueOf(mEventId));
            }

        }
        Log.i(TAG, "Upload file unlock!");

        // Sent outside the lock on every run, so listeners also hear about failed or unmatched
        // types; the type extra tells them which request finished.
        Intent brd = new Intent();
        brd.setAction("com.baidu.weipai.commit.finish");
        brd.putExtra("type", this.mType);
        brd.putExtra("result", result);
        AppContext.getAppContext().sendBroadcast(brd);

    }

    /**
     * Posts the event fields as a form; the picture id comes from AppContext, not from the upload
     * response, and longitude is sent as loc_x and latitude as loc_y.
     */
    private boolean commitEvent() {
        ConfigUtils config = ConfigUtils.getInstance();
        String pic_id = AppContext.getAppContext().getPicId();
        Map<String, String> map = new HashMap<String, String>();
        map.put("pic", pic_id);
        map.put("loc_x", String.valueOf(mLng));
        map.put("loc_y", String.valueOf(mLat));
        map.put("text", mDes);
        // poi_name is left out completely when the poi is null or empty, rather than sent as an
        // empty string.
        if (StringUtils.isEmpty(mPoi) == false) {
            map.put("poi_name", mPoi);
        }
        map.put("user_id", config.getUid());
        map.put("BDUSS", config.getBduss());
        map.put("platform", "6666");
        NetUtils httpAction = new NetUtils();
        httpAction.setHttpMethod("post");
        httpAction.setHttpUrl("http://weipai.example/photo/addevent");
        httpAction.setParams(map);

        // The BDUSS value goes both into the form parameters and into a cookie header.
        httpAction.addCookieHeader(NetUtils.generateBDUSSCookieItemString(config
                .getBduss()));

        String result = null;
        boolean isPostOK = false;
        try {
            result = httpAction.doAction();
            try {
                // A non-zero code, for example 1, leaves isPostOK false, just as a parse failure
                // or an IOException from doAction does.
                int commitResult = JsonParseUtil.parseAudioResult(result);
                if (commitResult == 0) {
                    isPostOK = true;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return isPostOK;

    }

    /**
     * Posts only the content, with no user id or cookie, and reports the raw server code in a
     * separate broadcast before returning the boolean.
     */
    private boolean commitAudioEvent() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("content", mEvent);

        NetUtils httpAction = new NetUtils();
        httpAction.setHttpMethod("post");
        httpAction
                .setHttpUrl("http://weipai.example/photo/addaudioevent");
        httpAction.setParams(map);

        String result = null;
        boolean isPostOK = false;
        try {
            result = httpAction.doAction();
            // Starts at -1 so that a JSON parse failure is broadcast as a non-zero code instead of
            // as success.
            int commitResult = -1;

            try {
                commitResult = JsonParseUtil.parseAudioResult(result);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // Only reached when doAction returned; on IOException no audiocommit broadcast is sent
            // and the method returns false.
            Intent brd = new Intent();
            brd.setAction("com.baidu.weipai.audiocommit");
            brd.putExtra("ret", commitResult);
            AppContext.getAppContext().sendBroadcast(brd);

            if (commitResult == 0) {
                isPostOK = true;
            }

            return isPostOK;
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return isPostOK;
    }

    private boolean doUpLoadAudio() {
        File resFile = new File(mFilePath);
        // Sends the file under a fixed upload name with no extra form parameters, and passes mType
        // so UploadFile.post knows which kind of upload it is.
        FormFile formFile = new FormFile("mmmm.amr", resFile, "file",
                "application/octet-stream");

        Map<String, String> params = new HashMap<String, String>();
        boolean isPostOK = false;

        try {
            isPostOK = UploadFile.post("http://weipai.example/photo/addaudio",
                    params, formFile, mType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isPostOK;
    }

    /**
     * Two steps: upload the image, and only if that succeeds commit the event, so the result is
     * the commit's result, not the upload's.
     */
    private boolean doUploadPhoto() {
        File resFile = new File(mFilePath);
        FormFile formFile = new FormFile("iiii.jpg", resFile, "file",
                "application/octet-stream");
        Map<String, String> params = new HashMap<String, String>();
        boolean isPostOK = false;
        try {
            isPostOK = UploadFile.post("http://weipai.example/photo/addpic",
                    params, formFile, mType);
            if (isPostOK == false) {
                return false;
            } else {
                return commitEvent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only reached through the catch; it returns whatever post had returned before the
        // exception, which is false when post itself threw.
        return isPostOK;
    }

    public boolean commitComment(String text, String audio) {

        // Null text and audio become empty strings, so content and title are always both sent.
        if (text == null) {
            text = "";
        }
        if (audio == null) {
            audio = "";
        }
        ConfigUtils config = ConfigUtils.getInstance();
        Map<String, String> map = new HashMap<String, String>();
        map.put("content", text);
        map.put("title", audio);
        // Comments are tied to mEventId, so the id constructors must have set it.
        map.put("event_id", String.valueOf(mEventId));
        map.put("user_id", config.getUid());
        map.put("BDUSS", config.getBduss());
        map.put("user_ip", "127.0.0.1");
        NetUtils httpAction = new NetUtils();
        httpAction.setHttpMethod("post");
        httpAction.setHttpUrl("http://weipai.example/photo/addcomment");
        httpAction.setParams(map);

        httpAction.addCookieHeader(NetUtils.generateBDUSSCookieItemString(config
                .getBduss()));
        String result = null;
        boolean isPostOK = false;
        try {
            result = httpAction.doAction();
            try {
                int commitResult = JsonParseUtil.parseAudioResult(result);
                if (commitResult == 0) {
                    isPostOK = true;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return isPostOK;
    }

    /*
     * 增加@功能
     */
    public boolean replyComment(String text, String audio) {

        // Same request as commitComment plus at_people; it reads the BDUSS value from ConfigUtils
        // again for the parameter and the cookie.
        if (text == null) {
            text = "";
        }
        if (audio == null) {
            audio = "";
        }

        ConfigUtils config = ConfigUtils.getInstance();
        Map<String, String> map = new HashMap<String, String>();
        map.put("content", text);
        map.put("title", audio);
        map.put("event_id", String.valueOf(mEventId));
        map.put("user_id", config.getUid());
        map.put("BDUSS", ConfigUtils.getInstance().getBduss());
        map.put("user_ip", "127.0.0.1");
        // mAtPeople stays null unless the four-argument constructor was used.
        map.put("at_people", mAtPeople);

        NetUtils httpAction = new NetUtils();
        httpAction.setHttpMethod("post");
        httpAction.setHttpUrl("http://weipai.example/photo/addcomment");
        httpAction.setParams(map);

        httpAction.addCookieHeader(NetUtils
                .generateBDUSSCookieItemString(ConfigUtils.getInstance()
                        .getBduss()));
        String result = null;
        boolean isPostOK = false;
        try {
            result = httpAction.doAction();

            try {
                int commitResult = JsonParseUtil.parseAudioResult(result);
                if (commitResult == 0) {
                    isPostOK = true;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return isPostOK;
    }

    /**
     * Sends only pid, with no user id or cookie; success again means a parsed code of 0.
     */
    public boolean likePhoto(String id) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("pid", id);

        NetUtils httpAction = new NetUtils();
        httpAction.setHttpMethod("post");
        httpAction.setHttpUrl("http://weipai.example/photo/likephoto");
        httpAction.setParams(map);

        String result = null;
        boolean isPostOK = false;
        try {
            result = httpAction.doAction();
            try {
                int commitResult = JsonParseUtil.parseAudioResult(result);
                if (commitResult == 0) {
                    isPostOK = true;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return isPostOK;
    }

}
