/*
 * Reads a flat JSON reply into the inherited type and content strings, copying each only when its
 * key is present. Sets type to "error" when the text is not valid JSON.
 */
package com.dalnovex.tiaohuo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Status extends Base {

	private static final long serialVersionUID = 1L;

	public static Status parse(String json) {
		Status status = new Status();
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.has("type"))
				status.setType(jsonObject.getString("type"));
			if (jsonObject.has("content"))
				status.setContent(jsonObject.getString("content"));
		} catch (JSONException e) {
			e.printStackTrace();
			status.setType("error");
		}
		return status;
	}
}
