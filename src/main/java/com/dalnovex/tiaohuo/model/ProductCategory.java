/*
 * Parses product categories from JSON, either as a list inside a success envelope or as a single
 * category object. parse needs an object whose "type" is "success" and whose "content" holds an
 * array of categories; parseObj reads the same fields from one bare object. Only id, name,
 * createDate, modifyDate and image are filled; order and childList keep their defaults.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory implements Serializable {

	private static final long serialVersionUID = -5580321686017992581L;
	private int id;
	private long createDate;
	private long modifyDate;
	private int order;
	private String name;
	private String image;
	/**
	 * Sub-categories. Neither parse method fills this field, so it stays null until setChildList
	 * is called.
	 */
	private List<ProductCategory> childList;
	
	
	public List<ProductCategory> getChildList() {
		return childList;
	}


	public void setChildList(List<ProductCategory> childList) {
		this.childList = childList;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public long getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(long modifyDate) {
		this.modifyDate = modifyDate;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Returns an empty list, never null, in three cases: type is missing or not "success", content
	 * is absent, or the text cannot be parsed. An error partway through the array keeps the
	 * categories already added.
	 */
	public static List<ProductCategory> parse(String data) {
		List<ProductCategory> list = new ArrayList<ProductCategory>();
		JSONObject o;
		try {
			o = new JSONObject(data);
			if (o.has("type") && o.getString("type").equals("success")) {
				if (o.has("content")) {
					String re = o.getString("content");
					JSONArray a = new JSONArray(re);
					for (int i = 0; i < a.length(); i++) {
						JSONObject o1 = a.getJSONObject(i);
						ProductCategory result = new ProductCategory();
						if (o1.has("id")) {
							result.setId(o1.getInt("id"));
						}
						if (o1.has("name")) {
							result.setName(o1.getString("name"));
						}
						if (o1.has("createDate")) {
							result.setCreateDate(o1.getLong("createDate"));
						}
						if (o1.has("modifyDate")) {
							result.setModifyDate(o1.getLong("modifyDate"));
						}
						if (o1.has("image")) {
							result.setImage(o1.getString("image"));
						}
						list.add(result);
					}
					return list;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Always returns a category object. On a JSON error, the fields read before it stay set and
	 * the rest keep their defaults, such as 0 for id.
	 */
	public static ProductCategory parseObj(String data) {
		ProductCategory category = new ProductCategory();
		JSONObject o;
		try {
			o = new JSONObject(data);
			if (o.has("id")) {
				category.setId(o.getInt("id"));
			}
			if (o.has("name")) {
				category.setName(o.getString("name"));
			}
			if (o.has("createDate")) {
				category.setCreateDate(o.getLong("createDate"));
			}
			if (o.has("modifyDate")) {
				category.setModifyDate(o.getLong("modifyDate"));
			}
			if (o.has("image")) {
				category.setImage(o.getString("image"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return category;
	}

}
