/*
 * Holds one comment on a photo. Content, time and the commenter's name and picture have getters,
 * while audio and userId can only be set. Time is kept as the text given, not parsed.
 */
package com.baidu.weipai.model;

/**
 * A comment on a photo. The audio is the comment's title field.
 */
public class Comment {
    private String audio;
    private String content;
    private String time;
    private String userName;
    private String userPhoto;
    private String userId;

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
