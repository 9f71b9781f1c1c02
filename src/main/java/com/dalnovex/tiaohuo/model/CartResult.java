/*
 * Reads a cart count reply: on success the content text is parsed as an object and its count
 * taken, otherwise the content text is kept as the message.
 */
package com.dalnovex.tiaohuo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CartResult extends Base {
	private static final long serialVersionUID = 1L;
	
	public static CartResult parse(String data){
		JSONObject jsonObject;
		CartResult status = new CartResult();
		try {
			jsonObject = new JSONObject(data);
			if(jsonObject.has("type")){
				status.setType(jsonObject.getString("type"));
			}
			if(jsonObject.has("content")){
				String content = jsonObject.getString("content");
				if(status.getType().equals("success")){
					JSONObject countObject = new JSONObject(content);
					if(countObject.has("count")){
						status.setCount(countObject.getInt("count"));
					}else{
						status.setCount(0);
					}
				}else{
					status.setContent(content);
				}
			}else{
				// With no content key the count is zero, whatever the type.
				status.setCount(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure marks the result as an error with a fixed message.
			status.setType("error");
			status.setContent("解析json错误");
		}
		return status;
	}
}
