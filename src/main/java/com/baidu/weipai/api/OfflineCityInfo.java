/*
 * Serializable holder that pairs a City with its download status code, its progress percentage and
 * a can-update flag, each exposed through a getter and a setter.
 */
package com.baidu.weipai.api;

import java.io.Serializable;

public class OfflineCityInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * city info
	 */
	private City _city = null;

	/**
	 * downloading status
	 */
	int _status = 0;

	/**
	 * downloading progress
	 */
	int _percentage = 0;
	
	private boolean canUpdate;

	public OfflineCityInfo(City city, int status, int percentage) {
		super();
		this._city = city;
		this._status = status;
		this._percentage = percentage;
	}

	
	
	/**
	 * Leaves status and percentage at 0 and canUpdate false.
	 */
	public OfflineCityInfo(City city) {
		super();
		this._city = city;
	}



	public boolean isCanUpdate() {
		return canUpdate;
	}



	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}



	public City getCity() {
		return _city;
	}

	public void setCity(City _city) {
		this._city = _city;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int _status) {
		this._status = _status;
	}

	public int getPercentage() {
		return _percentage;
	}

	public void setPercentage(int _percentage) {
		this._percentage = _percentage;
	}
}
