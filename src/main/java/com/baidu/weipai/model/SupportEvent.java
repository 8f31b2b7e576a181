/*
 * ORMLite entity for the supportevent table that pairs a user id with an event id. getPid and
 * setPid read and write the eventId column.
 */
package com.baidu.weipai.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "supportevent")
public class SupportEvent {

	/**
	 * Assigned by the database on insert.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private int eventId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return eventId;
	}

	public void setPid(int pid) {
		this.eventId = pid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
