/*
 * Collects, for one photo id, the user ids that liked, commented on or replied to it, plus a
 * thumbnail string and one photo string for each of those three kinds of activity. The add methods
 * append to lists created empty with the object. The getters return those same lists, so a
 * caller's changes to a returned list change this object.
 */
package com.baidu.weipai.api;

import java.util.ArrayList;
import java.util.List;

public class SummaryMessage {
	
	//this member is photo id
	private int pid;
	private List<String> userLikeList=new ArrayList<String>();
	private List<String> userCommentList=new ArrayList<String>();
	private List<String> userReplyList=new ArrayList<String>();
	private String thumb;
	private String userCommentPhoto;
	private String userReplyPhoto;
	private String userLikePhoto;
	
	
	public SummaryMessage(int pid){
		this.pid=pid;
	}
	public int getPid(){
		return pid;
	}
	
	/**
	 * Duplicates are kept, so the same uid added twice appears twice.
	 */
	public void addUserLike(String uid){
		userLikeList.add(uid);
	}
	
	public void addUserComment(String uid){
		userCommentList.add(uid);
	}
	
	public void addUserReply(String uid){
		userReplyList.add(uid);
	}
	
	public List<String> getUserLike(){
		return userLikeList;
	}
	
	public List<String> getUserComment(){
		return userCommentList;
	}
	
	public List<String> getUserReply(){
		return userReplyList;
	}
	
	public void setThumb(String thumb){
		this.thumb=thumb;
	}
	
	public String getThumb(){
		return thumb;
	}
	
	public void setCommentUserPhoto(String url){
		this.userCommentPhoto=url;
	}
	
	public String getCommentUserPhoto(){
		return userCommentPhoto;
	}
	
	public void setReplyUserPhoto(String url){
		this.userReplyPhoto=url;
	}
	
	
	public String getReplyUserPhoto(){
		return userReplyPhoto;
	}
	
	public void setLikeUserPhoto(String url){
		this.userLikePhoto=url;
	}
	
	public String getLikeUserPhoto(){
		return userLikePhoto;
	}
}
