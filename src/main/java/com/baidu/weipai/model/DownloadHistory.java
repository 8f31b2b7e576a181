/*
 * ORMLite entity for the downloadhistory table, with each row recording a thread id, a download
 * path and a length.
 */
package com.baidu.weipai.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 保存下载进度数据库的coloum
 */
@DatabaseTable(tableName = "downloadhistory")
public class DownloadHistory{
	
	/**
	 * generatedId lets the database assign the id on insert, so the class gives it no setter or
	 * getter.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int threadId;
	@DatabaseField
	private String downloadPath;
	@DatabaseField
	private int downloadLen;
	
	public String getDownloadPath() {
		return downloadPath;
	}
	
	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
	
	public void setThreadId(int threadId)
	{
		this.threadId = threadId;
	}
	
	public int getThreadId()
	{
		return threadId;
	}
	
	public void setDownloadLen(int len)
	{
		this.downloadLen = len;	
	}
	
	public int getDownloadLen()
	{
		return downloadLen;
	}	
	
}
