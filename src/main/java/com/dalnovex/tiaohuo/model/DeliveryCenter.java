package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delivery centre of the member's store (ajax/deliveryCenter/list.jhtml), with the keys
 * deliveryCenter/save.jhtml takes: id, sn, name, area, address, location and isDefault. Its
 * area and location are the AreaBean and LocationBean of CenterAddressBean.
 */
public class DeliveryCenter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String sn;
	private String address;
	private boolean isDefault;
	private AreaBean area;
	private LocationBean location;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AreaBean getArea() {
		return area;
	}

	public void setArea(AreaBean area) {
		this.area = area;
	}

	public LocationBean getLocation() {
		return location;
	}

	public void setLocation(LocationBean location) {
		this.location = location;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * Parses {type:"success", content:[centre...]}. Returns null for another type or a parse
	 * error.
	 */
	public static List<DeliveryCenter> parse(String data) {
		try {
			JSONArray array = Base.contentList(data);
			if (array == null) {
				return null;
			}
			List<DeliveryCenter> list = new ArrayList<DeliveryCenter>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				DeliveryCenter center = new DeliveryCenter();
				center.setId(Base.str(o, "id"));
				center.setName(Base.str(o, "name"));
				center.setSn(Base.str(o, "sn"));
				center.setAddress(Base.str(o, "address"));
				center.setIsDefault(o.optBoolean("isDefault", false));
				fill(center, o);
				list.add(center);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the area {id, fullName, name...} and location {lat, lng, exists} of one centre; each
	 * may be an object or JSON text.
	 */
	private static void fill(DeliveryCenter center, JSONObject o) throws JSONException {
		JSONObject a = Base.obj(o, "area");
		if (a != null) {
			AreaBean area = new AreaBean();
			area.setId(a.optInt("id"));
			area.setCreateDate(Base.str(a, "createDate"));
			area.setModifyDate(Base.str(a, "modifyDate"));
			area.setName(Base.str(a, "name"));
			area.setCode(Base.str(a, "code"));
			area.setFullName(Base.str(a, "fullName"));
			center.setArea(area);
		}
		JSONObject l = Base.obj(o, "location");
		if (l != null) {
			LocationBean location = new LocationBean();
			location.setLng(l.optDouble("lng", 0));
			location.setLat(l.optDouble("lat", 0));
			location.setExists(l.optBoolean("exists", false));
			center.setLocation(location);
		}
	}
}
