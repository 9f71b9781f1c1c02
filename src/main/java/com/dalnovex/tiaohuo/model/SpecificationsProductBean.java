/*
 * Turns a JSON array of product variants into beans: parse reads each object's id, price and stock
 * as text through Base.str and hands the nested specificationValues text to
 * SpecificationValuesBean.parse. Each bean starts with an empty value list, so the list stays
 * non-null unless a caller sets null.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of a product: its id, price, stock and specification values (model, colour).
 */
public class SpecificationsProductBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String price;
	private String stock;
	private List<SpecificationValuesBean> specificationValues = new ArrayList<SpecificationValuesBean>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getStock() {
		return stock;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public List<SpecificationValuesBean> getSpecificationValues() {
		return specificationValues;
	}

	public void setSpecificationValues(List<SpecificationValuesBean> specificationValues) {
		this.specificationValues = specificationValues;
	}

	/**
	 * Parses the products array of a product detail [{id, price, stock, specificationValues:[...]}].
	 * A parse error keeps the variants read before it.
	 */
	public static List<SpecificationsProductBean> parse(String data) {
		List<SpecificationsProductBean> list = new ArrayList<SpecificationsProductBean>();
		try {
			// Input that is not a JSON array throws here, so the method returns an empty list.
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				SpecificationsProductBean product = new SpecificationsProductBean();
				product.setId(Base.str(o, "id"));
				product.setPrice(Base.str(o, "price"));
				product.setStock(Base.str(o, "stock"));
				// The nested array arrives as text and is parsed a second time; when Base.str
				// gives null, the empty default list is kept.
				String values = Base.str(o, "specificationValues");
				if (values != null) {
					product.setSpecificationValues(SpecificationValuesBean.parse(values));
				}
				list.add(product);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
