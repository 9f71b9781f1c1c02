/*
 * Turns a goods-list reply into GoodBean objects. The list sits two levels deep: the reply's
 * content is an object whose own content field holds the array of goods. Numeric fields that are
 * missing or empty are set to zero instead of being parsed. A null result stands for any reply
 * that is not a success, lacks either content level, or fails to parse.
 */
package com.dalnovex.tiaohuo.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodBean implements Serializable {

	private static final long serialVersionUID = 2150234252064061362L;
	private int id;
	/**
	 * Read with getLong, so it holds the number the JSON gives, not a date string.
	 */
	private long createDate;
	private String fullName;
	private String medium;
	private double price;
	private double marketPrice;
	private String specification_value;
	private int stock;
	private long sales;
	private long hits;

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public long getSales() {
		return sales;
	}

	public void setSales(long sales) {
		this.sales = sales;
	}

	public long getHits() {
		return hits;
	}

	public void setHits(long hits) {
		this.hits = hits;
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

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public String getSpecification_value() {
		return specification_value;
	}

	public void setSpecification_value(String specification_value) {
		this.specification_value = specification_value;
	}
	/**
	 * Returns null rather than an empty list on every failure path, while a success reply whose
	 * inner array is empty gives an empty list.
	 */
	public static List<GoodBean> parse(String data){
		JSONObject o;
		try {
			o = new JSONObject(data);
			if (o.has("type")
					&& o.getString("type").equals("success")) {
				if (o.has("content")) {
					String content = o.getString("content");
					JSONObject c = new JSONObject(content);
					if (c.has("content")) {
						content = c.getString("content");
						JSONArray goodArray = new JSONArray(content);
						// The list is built locally and returned only after the loop, so a
						// JSONException on any one item discards all goods, not just that item.
						List<GoodBean> list = new ArrayList<GoodBean>();
						for (int i = 0; i < goodArray.length(); i++) {
							JSONObject goodObject = goodArray.getJSONObject(i);
							GoodBean good = new GoodBean();
							if (goodObject.has("id")) {
								good.setId(goodObject.getInt("id"));
							}
							if (goodObject.has("createDate")) {
								good.setCreateDate(goodObject
										.getLong("createDate"));
							}
							if (goodObject.has("fullName")) {
								good.setFullName(goodObject.getString("fullName"));
							}
							if (goodObject.has("medium")) {
								good.setMedium(goodObject.getString("medium"));
							}
							// Checking for empty text first keeps getDouble from failing on a
							// blank value; for example "price":"" gives a price of 0.
							if (goodObject.has("price")
									&& !TextUtils.isEmpty(goodObject
											.getString("price"))) {
								good.setPrice(goodObject.getDouble("price"));
							} else {
								good.setPrice((double) 0);
							}
							if (goodObject.has("marketPrice")
									&& !TextUtils.isEmpty(goodObject
											.getString("marketPrice"))) {
								good.setMarketPrice(goodObject
										.getDouble("marketPrice"));
							} else {
								good.setMarketPrice((double) 0);
							}
							if (goodObject.has("specification_value")) {
								good.setSpecification_value(goodObject
										.getString("specification_value"));
							}
							// Stock is also guarded against a value that reads as the text null,
							// which the other numeric fields do not check; such a stock becomes 0.
							if (goodObject.has("stock")
									&& !TextUtils.isEmpty(goodObject
											.getString("stock"))
									&& !goodObject.getString("stock").equals(
											"null")) {
								good.setStock(goodObject.getInt("stock"));
							} else {
								good.setStock(0);
							}
							// Sales and hits are read as longs, and the same zero default applies
							// when they are missing or empty.
							if (goodObject.has("sales")
									&& !TextUtils.isEmpty(goodObject
											.getString("sales"))) {
								good.setSales(goodObject.getLong("sales"));
							} else {
								good.setSales(0);
							}
							if (goodObject.has("hits")
									&& !TextUtils.isEmpty(goodObject
											.getString("hits"))) {
								good.setHits(goodObject.getLong("hits"));
							} else {
								good.setHits(0);
							}
							list.add(good);
						}
						return list;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
