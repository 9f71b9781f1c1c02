/*
 * Reads a center's details from a JSON reply into a bean, including a nested area and a nested
 * location. Each of these arrives as JSON text inside the content object and is parsed on its own.
 * The bean is created only when the reply's type is success and a content field exists, so any
 * other reply yields null. Fields absent from the JSON keep their defaults.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterAddressBean implements Serializable {

	private static final long serialVersionUID = -8111138467502818077L;
	private String name;
	private String id;
	private String createDate;
	private String modifyDate;
	private String code;
	/**
	 * Filled from the area object, whose id is read as an int while the center's own id is kept as
	 * a string.
	 */
	private AreaBean area;
	private String status;
	private String image;
	private String enterprise;
	private LocationBean location;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public AreaBean getArea() {
		return area;
	}

	public void setArea(AreaBean area) {
		this.area = area;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public LocationBean getLocation() {
		return location;
	}

	public void setLocation(LocationBean location) {
		this.location = location;
	}

	public static CenterAddressBean parse(String data) {
		JSONObject jsonObject;
		// Stays null unless the success and content checks pass, so a null return covers both a
		// non-success reply and a reply with no content.
		CenterAddressBean center = null;
		try {
			jsonObject = new JSONObject(data);

			if (jsonObject.has("type")
					&& jsonObject.getString("type").equals("success")) {
				if (jsonObject.has("content")) {
					String content = jsonObject.getString("content");
					JSONObject o = new JSONObject(content);
					// Created before any field is read, so a JSONException later returns a partly
					// filled bean rather than null. For example, malformed area text leaves
					// status, image, enterprise and location unset.
					center = new CenterAddressBean();
					if (o.has("id")) {
						center.setId(o.getString("id"));
					}
					if (o.has("createDate")) {
						center.setCreateDate(o.getString("createDate"));
					}
					if (o.has("modifyDate")) {
						center.setModifyDate(o.getString("modifyDate"));
					}
					if (o.has("code")) {
						center.setCode(o.getString("code"));
					}
					if (o.has("name")) {
						center.setName(o.getString("name"));
					}
					if (o.has("area")) {
						// The outer reply object is no longer needed, so the variable is reused
						// for the area. Reading the area through getString means its value is
						// parsed again as JSON text.
						jsonObject = new JSONObject(o.getString("area"));
						AreaBean area = new AreaBean();
						if (jsonObject.has("id")) {
							area.setId(jsonObject.getInt("id"));
						}
						if (jsonObject.has("createDate")) {
							area.setCreateDate(jsonObject
									.getString("createDate"));
						}
						if (jsonObject.has("modifyDate")) {
							area.setModifyDate(jsonObject
									.getString("modifyDate"));
						}
						if (jsonObject.has("name")) {
							area.setName(jsonObject.getString("name"));
						}
						if (jsonObject.has("code")) {
							area.setCode(jsonObject.getString("code"));
						}
						if (jsonObject.has("fullName")) {
							area.setFullName(jsonObject.getString("fullName"));
						}
						center.setArea(area);
					}
					if (o.has("status")) {
						center.setStatus(o.getString("status"));
					}
					if (o.has("image")) {
						center.setImage(o.getString("image"));
					}
					if (o.has("enterprise")) {
						center.setEnterprise(o.getString("enterprise"));
					}
					if (o.has("location")) {
						// The location uses the same reuse: lng and lat become doubles and exists
						// a boolean, each left at its default when missing.
						jsonObject = new JSONObject(o.getString("location"));
						LocationBean location = new LocationBean();
						if (jsonObject.has("lng")) {
							location.setLng(jsonObject.getDouble("lng"));
						}
						if (jsonObject.has("lat")) {
							location.setLat(jsonObject.getDouble("lat"));
						}
						if (jsonObject.has("exists")) {
							location.setExists(jsonObject.getBoolean("exists"));
						}
						center.setLocation(location);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return center;
	}
}
