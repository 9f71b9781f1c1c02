/*
 * Copies fileType, local and url from a JSON response into a ProductImage, but only when the
 * response's nested "message" object has type "success".
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductImage implements Serializable {

	private static final long serialVersionUID = -3078519634946053928L;
	private String fileType;
	private String local;
	private String url;
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getLocal() {
		return local;
	}
	public void setLocal(String local) {
		this.local = local;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * Returns null when message is absent, when its type is not "success", or when any JSON error
	 * occurs. The three fields are read from the top-level object, not from message, and any of
	 * them may stay null.
	 */
	public static ProductImage parse(String data) {
		ProductImage img=new ProductImage();
		JSONObject o;
		try {
			o = new JSONObject(data);
			if(o.has("message")){
				String msg=o.getString("message");
				// message is fetched as text and parsed again, so it must itself be a JSON object;
				// otherwise the method returns null.
				JSONObject msgObject=new JSONObject(msg);
				if(msgObject.has("type")&&msgObject.getString("type").equals("success")){
					if(o.has("fileType")){
						img.setFileType(o.getString("fileType"));
					}
					if(o.has("local")){
						img.setLocal(o.getString("local"));
					}
					if(o.has("url")){
						img.setUrl(o.getString("url"));
					}
					return img;
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
