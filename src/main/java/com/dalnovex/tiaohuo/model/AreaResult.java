/*
 * Turns a JSON reply listing areas into a list whose element 0 is always a status entry and whose
 * later elements are the areas. The status entry carries the reply's type and, for a reply that is
 * not a success, its content text. A parse failure marks the status as an error instead.
 */
package com.dalnovex.tiaohuo.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaResult extends Base{
	private static final long serialVersionUID = 1L;
	private String fullName;
	private String name;
	private String id;
	private int level;
	private String parentId;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	/**
	 * The level and parentId arguments are copied onto every area rather than read from the JSON.
	 * Example: a success reply whose content holds three areas gives a list of four, with the
	 * areas at indexes 1 to 3.
	 */
	public static ArrayList<AreaResult> parse(String data, int level, String parentId, String parentName){
		ArrayList<AreaResult> results = new ArrayList<AreaResult>();
		JSONObject jsonObject;
		AreaResult status = new AreaResult();
		try {
			jsonObject = new JSONObject(data);
			String content = "";
			if(jsonObject.has("type")){
				status.setType(jsonObject.getString("type"));
			}
			if(jsonObject.has("content")){
				content = jsonObject.getString("content");
			}
			if(status.getType().equals("success")){
				// A success reply with no content key leaves content empty, so this throws and the
				// catch turns the status into an error.
				JSONArray array = new JSONArray(content);
				for(int i = 0; i<array.length(); i++){
					JSONObject item = array.getJSONObject(i);
					AreaResult result = new AreaResult();
					if(item.has("id")){
						result.setId(item.getString("id"));
					}
					if(item.has("name")){
						result.setName(item.getString("name"));
					}
					if(item.has("fullName")){
						result.setFullName(item.getString("fullName"));
					}
					result.setLevel(level);
					result.setParentId(parentId);
					results.add(result);
				}
			}else{
				status.setContent(content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			status.setType("error");
			status.setContent("解析json错误");
		}
		// The status is inserted after the try, so it leads the list even when parsing failed
		// partway and some areas were already added.
		results.add(0, status);
		return results;
	}
}
