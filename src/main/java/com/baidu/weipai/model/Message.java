/*
 * OrmLite row for one inbox message, with one mutable field per column. The primary key is set by
 * the caller rather than generated, so storing a second message with the same id refers to the
 * same row. userId can only be set; every other field has a getter and a setter. The strings
 * default to null and the numbers to 0 until set.
 */
package com.baidu.weipai.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An inbox message of user uid about photo pid. The id is the server's msg_id; type 1 is a
 * comment, 2 a like, 3 a reply; duplicate counts the messages it stands for.
 */
@DatabaseTable(tableName = "message")
public class Message {

    /**
     * id = true makes this the primary key. The database does not assign it, so setId must be
     * called before the row is stored.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String uid;
    /**
     * Unlike uid, this is an int and has no getter.
     */
    @DatabaseField
    private int userId;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String userPhoto;
    @DatabaseField
    private int pid;
    @DatabaseField
    private String time;
    @DatabaseField
    private String content;
    @DatabaseField
    private int type;
    /**
     * 0 until set. It stays as given here; nothing in this class changes it.
     */
    @DatabaseField
    private int duplicate;
    /**
     * Stored per message, so each message row carries the photo's thumb address itself.
     */
    @DatabaseField
    private String thumb;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDuplicate() {
        return duplicate;
    }

    public void setDuplicate(int duplicate) {
        this.duplicate = duplicate;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
