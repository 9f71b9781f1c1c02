package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {type, content} envelope of the server's replies, plus a count for replies that carry one.
 * type starts as "" so callers may call getType().equals(...) when the reply had no type.
 */
public class Base implements Serializable {
	private static final long serialVersionUID = 1L;
	private String type = "";
	private String content = "";
	private int count;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The list inside a success reply {type:"success", content:[...]}. content may also be JSON
	 * text of the array, or a page object holding the array under "content". Returns null when
	 * the type is not success or there is no list.
	 */
	static JSONArray contentList(String data) throws JSONException {
		JSONObject o = new JSONObject(data);
		if (!o.has("type") || !o.getString("type").equals("success") || !o.has("content")) {
			return null;
		}
		String content = o.getString("content").trim();
		if (content.startsWith("[")) {
			return new JSONArray(content);
		}
		if (content.startsWith("{")) {
			JSONObject page = new JSONObject(content);
			if (page.has("content")) {
				return new JSONArray(page.getString("content"));
			}
		}
		return null;
	}

	/**
	 * The value of key as text, or null when the key is missing or holds JSON null.
	 */
	static String str(JSONObject o, String key) {
		if (!o.has(key) || o.isNull(key)) {
			return null;
		}
		return o.optString(key);
	}

	/**
	 * The object under key, given either as an object or as JSON text; null otherwise.
	 */
	static JSONObject obj(JSONObject o, String key) throws JSONException {
		Object v = o.opt(key);
		if (v instanceof JSONObject) {
			return (JSONObject) v;
		}
		if (v instanceof String && ((String) v).trim().startsWith("{")) {
			return new JSONObject((String) v);
		}
		return null;
	}
}
