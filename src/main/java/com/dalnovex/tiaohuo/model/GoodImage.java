package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One picture of a product, in its source, large, medium and thumbnail sizes; local is the path
 * the upload reply gave.
 */
public class GoodImage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String source;
	private String large;
	private String medium;
	private String thumbnail;
	private String local;
	private String title;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getLarge() {
		return large;
	}

	public void setLarge(String large) {
		this.large = large;
	}

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Parses the productImages array of a product detail. A parse error keeps the pictures read
	 * before it.
	 */
	public static List<GoodImage> parse(String data) {
		List<GoodImage> list = new ArrayList<GoodImage>();
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				GoodImage img = new GoodImage();
				img.setSource(Base.str(o, "source"));
				img.setLarge(Base.str(o, "large"));
				img.setMedium(Base.str(o, "medium"));
				img.setThumbnail(Base.str(o, "thumbnail"));
				img.setLocal(Base.str(o, "local"));
				img.setTitle(Base.str(o, "title"));
				list.add(img);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
