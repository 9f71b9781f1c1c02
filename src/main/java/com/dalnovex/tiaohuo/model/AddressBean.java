/*
 * Holds one receiver address and turns the address list reply into beans. parse gets the list from
 * Base.contentList, reads each key with Base.str (null when the key is missing or JSON null), and
 * only then falls back to the nested area object for the two area keys that are still null.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receiver address of the member, with the keys that receiver save/update take: id, consignee,
 * phone, address, isDefault, areaId, areaName, zipCode, communityId, communityName.
 */
public class AddressBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String consignee;
	private String phone;
	private String address;
	private boolean isDefault;
	private String areaId;
	private String areaName;
	private String zipCode;
	private String communityId;
	private String communityName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCommunityId() {
		return communityId;
	}

	public void setCommunityId(String communityId) {
		this.communityId = communityId;
	}

	public String getCommunityName() {
		return communityName;
	}

	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}

	/**
	 * Parses the ajax/member/receiver/getReceivers.jhtml reply {type:"success", content:[...]}.
	 * When an address has no areaId/areaName, they are taken from a nested area {id, fullName}.
	 * Returns null for another type or a parse error.
	 */
	public static List<AddressBean> parse(String data) {
		try {
			JSONArray array = Base.contentList(data);
			// A type other than success, or a content that is neither an array nor a page object
			// with one, gives null here rather than an empty list.
			if (array == null) {
				return null;
			}
			List<AddressBean> list = new ArrayList<AddressBean>();
			for (int i = 0; i < array.length(); i++) {
				// Any element that is not an object throws JSONException, so the whole call
				// returns null and drops the addresses already read; CardResult and GoodImage keep
				// theirs instead.
				JSONObject o = array.getJSONObject(i);
				AddressBean bean = new AddressBean();
				bean.setId(Base.str(o, "id"));
				bean.setConsignee(Base.str(o, "consignee"));
				bean.setPhone(Base.str(o, "phone"));
				bean.setAddress(Base.str(o, "address"));
				// A missing or non-boolean isDefault counts as false.
				bean.setDefault(o.optBoolean("isDefault", false));
				bean.setAreaId(Base.str(o, "areaId"));
				bean.setAreaName(Base.str(o, "areaName"));
				// Base.obj accepts the area either as a nested object or as JSON text starting
				// with "{"; anything else yields null and skips the fallback.
				JSONObject area = Base.obj(o, "area");
				if (area != null) {
					if (bean.getAreaId() == null) {
						bean.setAreaId(Base.str(area, "id"));
					}
					if (bean.getAreaName() == null) {
						bean.setAreaName(Base.str(area, "fullName"));
					}
				}
				// After this step areaName is never null: it is "" when neither the top level nor
				// area gave one. areaId gets no such default and may stay null.
				if (bean.getAreaName() == null) {
					bean.setAreaName("");
				}
				bean.setZipCode(Base.str(o, "zipCode"));
				bean.setCommunityId(Base.str(o, "communityId"));
				bean.setCommunityName(Base.str(o, "communityName"));
				list.add(bean);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
