package com.dalnovex.tiaohuo.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One specification value of a product (its model name, or its colour).
 */
public class SpecificationValuesBean extends BaseItem {
	private static final long serialVersionUID = 1L;

	/**
	 * Parses an array [{id, name}]. A parse error keeps the values read before it.
	 */
	public static List<SpecificationValuesBean> parse(String data) {
		List<SpecificationValuesBean> list = new ArrayList<SpecificationValuesBean>();
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				SpecificationValuesBean value = new SpecificationValuesBean();
				value.setId(Base.str(o, "id"));
				value.setName(Base.str(o, "name"));
				list.add(value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
