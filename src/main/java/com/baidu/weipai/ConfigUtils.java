/*
 * Stores the app's persistent user settings in one private SharedPreferences file, reached through
 * a single eagerly built instance. Yes/no flags are written as the ints 1 or 0 and read with a
 * default of 0, so a key that was never written reads as false. Text values such as account
 * fields, the last city and the last coordinates go through get and set. These turn null into an
 * empty string, and get also writes that empty string back for an absent key. The last-notified
 * message id is stored under a key built from the current uid, so its value depends on what setUid
 * last saved.
 */
package com.baidu.weipai;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;

/**
 * 用户配置文件
 */
public class ConfigUtils {
	private static final String perferencesName = "baiduweipai";
	/**
	 * Built once when the class initializes, capturing whatever AppContext.getAppContext() returns
	 * at that moment; every method then reads preferences through that one context.
	 */
	private static final ConfigUtils instance = new ConfigUtils(
			AppContext.getAppContext());

	public static final ConfigUtils getInstance() {
		return instance;
	}

	private Context mContext;

	private ConfigUtils(Context context) {
		mContext = context;
	}

	/**
	 * 保存QQ微博分享结果
	 */
	public void setShareQqweibo(boolean bShare) {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putInt("ShareQqweibo", bShare ? 1 : 0);
		// commit() writes synchronously on the calling thread; its boolean result is ignored, so a
		// failed write goes unnoticed.
		mEditor.commit();
	}

	/**
	 * 判断QQ微博是否已经分享
	 * 
	 * @return true：分享过 false:没分享
	 */
	public boolean isShareQqweibo() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		int result = mPerferences.getInt("ShareQqweibo", 0);
		return result != 0;
	}

	/**
	 * 保存新浪微博分享结果
	 */
	public void setShareSinaweibo(boolean bShare) {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putInt("ShareSinaweibo", bShare ? 1 : 0);
		mEditor.commit();
	}

	/**
	 * 判断新浪微博是否已经分享
	 * 
	 * @return true：分享过 false:没分享
	 */
	public boolean isShareSinaweibo() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		int result = mPerferences.getInt("ShareSinaweibo", 0);
		return result != 0;
	}

	/**
	 * 设置“本地存盘”已经提示过
	 */
	public void setTipSaveShowed() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		// Only 1 is ever written, and no method here clears TipSaveShowed, so once set the tip
		// stays marked as shown.
		mEditor.putInt("TipSaveShowed", 1);
		mEditor.commit();
	}

	/**
	 * 判断“本地存盘”是否已经提示过
	 * 
	 * @return true：提示过 false:没提示
	 */
	public boolean isTipSaveShowed() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		int result = mPerferences.getInt("TipSaveShowed", 0);
		return result != 0;
	}

	/**
	 * 添加“不在提示底部广告”
	 */
	public void setAdNomoreBTM() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putInt("AdNomoreBTM", 1);
		mEditor.commit();
	}

	/**
	 * 判断是否“不再提示底部广告”
	 * 
	 * @return true:不再提示 false:提示
	 */
	public boolean isAdNomoreBTM() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		int result = mPerferences.getInt("AdNomoreBTM", 0);
		return result != 0;
	}

	/**
	 * 获取最后一次定位坐标
	 */
	public LatLng getLastLoc() {
		LatLng loc = null;
		String lat = get("lastLocLat");
		String lon = get("lastLocLon");
		// Both parts must be non-empty. Because get turns a missing key into an empty string, a
		// device that never called setLastLoc gets null here.
		if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
			try {
				loc = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return loc;
	}

	/**
	 * 保存最后一次定位坐标
	 */
	public void setLastLoc(LatLng loc) {
		set("lastLocLat", String.valueOf(loc.latitude));
		set("lastLocLon", String.valueOf(loc.longitude));
	}

	/**
	 * 保存最后一次定位城市
	 */
	public void setLastLocCity(String city) {
		set("lastLocCity", city);
	}

	/**
	 * 获取最后一次定位城市
	 */
	public String getLastLocCity() {
		return get("lastLocCity");
	}

	/**
	 * 获得用户昵称
	 */
	public String getUname() {
		return get("uname");
	}

	/**
	 * 保存用户昵称
	 */
	public void setUname(String uname) {
		set("uname", uname);
	}

	/**
	 * 获得用户ID
	 */
	public String getUid() {
		return get("uid");
	}

	/**
	 * 保存用户ID
	 */
	public void setUid(String uid) {
		set("uid", uid);
	}

	/**
	 * 获得用户登陆源
	 */
	public String getUfrom() {
		return get("ufrom");
	}

	/**
	 * 保存用户登陆源
	 */
	public void setUfrom(String ufrom) {
		set("ufrom", ufrom);
	}

	/**
	 * 获得用户ptoken
	 */
	public String getPtoken() {
		return get("Ptoken");
	}

	/**
	 * 保存用户ptoken
	 */
	public void setPtoken(String Ptoken) {
		set("Ptoken", Ptoken);
	}

	/**
	 * 获得用户stoken
	 */
	public String getStoken() {
		return get("Stoken");
	}

	/**
	 * 保存用户stoken
	 */
	public void setStoken(String Stoken) {
		set("Stoken", Stoken);
	}

	/**
	 * 获得用户bduss
	 */
	public String getBduss() {
		return get("bduss");
	}

	/**
	 * 保存用户bduss
	 */
	public void setBduss(String bduss) {
		set("bduss", bduss);
	}

	/**
	 * 保存用户点击离线图片
	 */
	public void setOfflineClicked() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putInt("offlineclicked", 1);
		mEditor.commit();
	}

	/**
	 * 判断用户是否点击过离线图片
	 * 
	 * @return true：点过 false:没有 第一次启动显示用
	 */
	public boolean isOfflineClicked() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		int result = mPerferences.getInt("offlineclicked", 0);
		return result != 0;
	}

	/**
	 * 获得上一次显示通知的消息mid
	 */
	public int getLastMid() {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		// The key is the uid plus a suffix, so uid "1234" reads "1234_lastMid". With no uid saved,
		// the key is "_lastMid".
		return mPerferences.getInt(getUid() + "_lastMid", 0);
	}

	/**
	 * 保存上一次显示通知的消息mid
	 */
	public void setLastMid(int mid) {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putInt(getUid() + "_lastMid", mid);
		mEditor.commit();
	}

	/**
	 * Never returns null. A null or empty key gives an empty string. An absent key is read as
	 * empty, and that empty string is persisted, which costs a synchronous write on the first
	 * read.
	 */
	private String get(String key) {
		String result = "";
		if (key == null || key.equals("")) {
			return result;
		}
		result = readPreferences(key);
		if (result == null) {
			result = "";
			writePreferences(key, result);
		}
		return result;
	}

	/**
	 * Null or empty keys are silently ignored. A null value is stored as an empty string, which
	 * get later reads back just like an unset key.
	 */
	private void set(String key, String value) {
		if (key == null || key.equals(""))
			return;
		if (value == null)
			value = "";
		writePreferences(key, value);
	}

	/**
	 * Returns null when the key is absent, and get relies on that null to detect missing keys. A
	 * key holding an int, such as one of the flags, makes getString throw ClassCastException.
	 */
	protected String readPreferences(String key) {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		return mPerferences.getString(key, null);
	}

	/**
	 * Each write is its own synchronous commit, so setLastLoc saves its two coordinates in two
	 * separate commits.
	 */
	protected void writePreferences(String key, String value) {
		SharedPreferences mPerferences = mContext.getSharedPreferences(
				perferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putString(key, value);
		mEditor.commit();
	}

}
