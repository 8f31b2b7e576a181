/*
 * Turns JSON response text into app models (a CrowdEvent, lists of AbstractEvent or Comment) or
 * single values (a url, an error_no integer, a road_query_text string). Every method treats null
 * or whitespace-only input as nothing to parse and returns its default. Otherwise it parses the
 * top-level object and reads fixed keys. Most methods catch a top-level parse failure and return
 * null (or -1), but a missing or mistyped required key propagates to the caller as JSONException.
 * The methods share no state and can be called in any order.
 */
package com.baidu.weipai.utils;

import android.util.Log;

import com.baidu.weipai.AppContext;
import com.baidu.weipai.model.AbstractEvent;
import com.baidu.weipai.model.Comment;
import com.baidu.weipai.model.CrowdEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要用于JSON的解析
 */
public final class JsonParseUtil {

	/**
	 * Blank or null input returns an empty CrowdEvent, but text that does not parse, or an "event"
	 * value that does not parse, returns null.
	 * A missing "event" or a missing or mistyped field throws JSONException.
	 */
	public static CrowdEvent parseResult2DetailEvent(String rtn)
			throws JSONException {
		CrowdEvent event = new CrowdEvent();
		if (rtn == null || rtn.trim().equals("")) {

		} else {
			JSONObject jo = null;
			try {
				jo = new JSONObject(rtn);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jo == null) {
				return null;
			}

			// The "event" value is read as a string and parsed again as a second JSON document, so
			// the payload nests one JSON object inside another.
			String jsonData = jo.getString("event");
			Log.d("######", jsonData);
			try {
				jo = new JSONObject(jsonData);

			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}
			event.setEventContent(jo.getString("text"));
			event.setAddress(jo.getString("address"));
			event.setPoiName(jo.getString("poi_name"));
			event.setPicName(jo.getString("pic"));
			event.setPicPath(jo.getString("path"));
			event.setUserName(jo.getString("user_name"));
			event.setUserId(jo.getString("user_id"));
			event.setUserPhoto(jo.getString("user_photo"));
			event.setHappenTime(jo.getString("happen_time"));
			// "like" must convert to an int. loc_x is stored as longitude and loc_y as latitude,
			// the same pairing the list parser uses.
			event.setLikeCnt(jo.getInt("like"));
			event.setLongi(jo.getDouble("loc_x"));
			event.setLat(jo.getDouble("loc_y"));
		}
		return event;
	}

	/**
	 * Reads the "photos" array into AbstractEvent entries. Blank input gives an empty list and
	 * unparseable text gives null. A missing or non-array "photos" key is caught here and also
	 * gives an empty list.
	 */
	public static List<AbstractEvent> parseResult2EventList(String rtn)
			throws JSONException {
		List<AbstractEvent> eventList = new ArrayList<AbstractEvent>();
		if (rtn == null || rtn.trim().equals("")) {

		} else {
			JSONObject jo = null;
			try {
				jo = new JSONObject(rtn);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jo == null) {
				return null;
			}

			JSONArray ja = null;
			try {
				ja = jo.getJSONArray("photos");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					// Each element has its own try, so one bad entry is logged with its index and
					// skipped instead of failing the call. For example, if element 2 of 5 lacks
					// "80_path", the list holds 4 events.
					try {
						JSONObject arrayJo = ja.getJSONObject(i);
						AbstractEvent temp = new AbstractEvent();
						temp.setEventId(arrayJo.getInt("event_id"));
						temp.setPic(arrayJo.getString("path"));
						temp.setPic80(arrayJo.getString("80_path"));
						temp.setPic160(arrayJo.getString("160_path"));
						temp.setLongitude(arrayJo.getDouble("loc_x"));
						temp.setLatitude(arrayJo.getDouble("loc_y"));

						eventList.add(temp);
					} catch (Exception e) {

						AppContext.log("JSON ERROR" + i);
					}

				}
			}

		}
		return eventList;
	}

	/**
	 * Unlike the sibling parsers, malformed top-level text is not caught here and throws
	 * JSONException. A missing "event" array gives an empty list. An element without an int
	 * "event_id" aborts the whole call, discarding entries already read. Only the id is filled in.
	 */
	public static List<AbstractEvent> parseResult2GridEventList(String rtn)
			throws JSONException {
		List<AbstractEvent> eventList = new ArrayList<AbstractEvent>();
		if (rtn == null || rtn.trim().equals("")) {

		} else {
			JSONObject jo = new JSONObject(rtn);
			JSONArray ja = null;
			try {
				ja = jo.getJSONArray("event");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					JSONObject arrayJo = ja.getJSONObject(i);
					AbstractEvent temp = new AbstractEvent();
					temp.setEventId(arrayJo.getInt("event_id"));
					eventList.add(temp);
				}
			}

		}
		return eventList;
	}

	/**
	 * Blank input gives an empty list, unparseable text gives null, and a missing "comment" array
	 * gives an empty list. Within an element, title, content, create_time and user_id are
	 * required, and any missing one throws and abandons the whole list. user_name and user_photo
	 * fall back to "".
	 */
	public static List<Comment> parseResult2CommentList(String rtn)
			throws JSONException {
		List<Comment> commentList = new ArrayList<Comment>();
		AppContext.log("################################1");
		if (rtn == null || rtn.trim().equals("")) {

		} else {
			JSONObject jo = null;
			try {
				jo = new JSONObject(rtn);
				AppContext.log("################################2");

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jo == null) {
				return null;
			}

			JSONArray ja = null;

			try {
				AppContext.log("################################3");

				ja = jo.getJSONArray("comment");
				AppContext.log("################################4");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					JSONObject arrayJo = ja.getJSONObject(i);
					Comment temp = new Comment();
					// The server's "title" value is what gets stored as the comment's audio field.
					temp.setAudio(arrayJo.getString("title"));
					temp.setContent(arrayJo.getString("content"));
					temp.setTime(arrayJo.getString("create_time"));
					temp.setUserName(arrayJo.optString("user_name", ""));
					temp.setUserPhoto(arrayJo.optString("user_photo", ""));
					temp.setUserId(arrayJo.getString("user_id"));

					commentList.add(temp);
				}
			}

		}
		return commentList;
	}

	/**
	 * Returns null both for blank input and for unparseable text, so callers cannot tell these
	 * apart. Parsed text without "url" throws JSONException.
	 */
	public static String parseResult2Url(String rtn) throws JSONException {
		String url = null;
		if (rtn == null || rtn.trim().equals("")) {

		} else {
			JSONObject jo = null;
			try {
				jo = new JSONObject(rtn);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jo == null) {
				return null;
			}
			url = jo.getString("url");
		}
		return url;
	}

	/**
	 * -1 is returned for blank or unparseable input. Otherwise the server's error_no is returned,
	 * and a missing or non-integer error_no throws.
	 */
	public static int parseAudioResult(String rtn) throws JSONException {

		int error_no = -1;
		if (rtn == null || rtn.trim().equals("")) {

		} else {
			JSONObject jo = null;
			try {
				jo = new JSONObject(rtn);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jo == null) {
				return error_no;
			}

			error_no = jo.getInt("error_no");
		}
		return error_no;
	}

	/**
	 * Blank input returns "" while unparseable text returns null, so callers must handle both
	 * empty results.
	 */
	public static String parseAudioEvent(String rtn) throws JSONException {
		String road_query_text = "";
		if (rtn == null || rtn.trim().equals("")) {

		} else {
			JSONObject jo = null;
			try {
				jo = new JSONObject(rtn);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jo == null) {
				return null;
			}

			road_query_text = jo.getString("road_query_text");
		}
		return road_query_text;
	}

}
