/*
 * Reads one product's detail object into a bean. Unlike the list parsers, it expects the product
 * fields at the top level with no type or content envelope. Nested collections and categories are
 * passed as raw JSON text to the parse methods of GoodImage, SpecificationValuesBean,
 * ProductCategory and SpecificationsProductBean, and whatever they return is stored as is. Price,
 * stock and the other amounts are kept as strings, exactly as the JSON gives them.
 */
package com.dalnovex.tiaohuo.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodDetailBean implements Serializable {

	private static final long serialVersionUID = 8633561890029907468L;
	private String name;
	/**
	 * Price, memberPrices, stock, wholePrice and fee are stored as the JSON text, with no
	 * conversion to numbers here.
	 */
	private String price;
	private String memberPrices;
	private String id;
	private String stock;
	private List<GoodImage> productImages;
	/**
	 * productCategory and productCategoryTenant share the ProductCategory type and are both built
	 * with ProductCategory.parseObj.
	 */
	private ProductCategory productCategory;
	private List<SpecificationValuesBean> specificationValues;
	private List<SpecificationsBean> specifications;
	private List<SpecificationsProductBean> products;
	private String tags;
	private String unit;
	private String descriptionapp;
	private ProductCategory productCategoryTenant;
	private String fullName;
	private String wholePrice;
	private String fee;

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public ProductCategory getProductCategory() {
		return productCategory;
	}

	public void setProductCategory(ProductCategory productCategory) {
		this.productCategory = productCategory;
	}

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

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getDescriptionapp() {
		return descriptionapp;
	}

	public void setDescriptionapp(String descriptionapp) {
		this.descriptionapp = descriptionapp;
	}

	public List<GoodImage> getProductImages() {
		return productImages;
	}

	public void setProductImages(List<GoodImage> productImages) {
		this.productImages = productImages;
	}

	public List<SpecificationValuesBean> getSpecificationValues() {
		return specificationValues;
	}

	public void setSpecificationValues(
			List<SpecificationValuesBean> specificationValues) {
		this.specificationValues = specificationValues;
	}

	public List<SpecificationsBean> getSpecifications() {
		return specifications;
	}

	public void setSpecifications(List<SpecificationsBean> specifications) {
		this.specifications = specifications;
	}

	public List<SpecificationsProductBean> getProducts() {
		return products;
	}

	public void setProducts(List<SpecificationsProductBean> products) {
		this.products = products;
	}

	public String getStock() {
		return stock;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getMemberPrices() {
		return memberPrices;
	}

	public void setMemberPrices(String memberPrices) {
		this.memberPrices = memberPrices;
	}

	public ProductCategory getProductCategoryTenant() {
		return productCategoryTenant;
	}

	public void setProductCategoryTenant(ProductCategory productCategoryTenant) {
		this.productCategoryTenant = productCategoryTenant;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getWholePrice() {
		return wholePrice;
	}

	public void setWholePrice(String wholePrice) {
		this.wholePrice = wholePrice;
	}

	public static GoodDetailBean parse(String data) {
		JSONObject o;
		// Created before the try, so the method never returns null. Input that is not a JSON
		// object leaves every field null, and a JSONException partway keeps the fields read before
		// it.
		GoodDetailBean good = new GoodDetailBean();
		try {
			o = new JSONObject(data);
			if (o.has("tags")) {
				good.setTags(o.getString("tags"));
			}
			if (o.has("unit")) {
				good.setUnit(o.getString("unit"));
			}
			if (o.has("descriptionapp")) {
				good.setDescriptionapp(o.getString("descriptionapp"));
			}
			// Each nested value is read with getString and handed over as text, so the nested
			// parser does its own JSON parsing.
			if (o.has("productImages")) {
				good.setProductImages(GoodImage.parse(o
						.getString("productImages")));
			}
			if (o.has("specificationValues")) {
				good.setSpecificationValues(SpecificationValuesBean.parse(o
						.getString("specificationValues")));
			}
			if (o.has("stock")) {
				good.setStock(o.getString("stock"));
			}
			if (o.has("price")) {
				good.setPrice(o.getString("price"));
			}
			if (o.has("memberPrices")) {
				good.setMemberPrices(o.getString("memberPrices"));
			}
			if (o.has("productCategory")) {
				good.setProductCategory(ProductCategory.parseObj(o
						.getString("productCategory")));
			}
			if (o.has("name")) {
				good.setName(o.getString("name"));
			}
			// Unlike productCategory, the tenant category is parsed only when its text is
			// non-empty and does not read as null; such a value leaves the field null instead of
			// reaching parseObj.
			if (o.has("productCategoryTenant")
					&& !TextUtils.isEmpty(o
							.getString("productCategoryTenant"))
					&& !o.getString("productCategoryTenant").equals("null")) {
				good.setProductCategoryTenant(ProductCategory.parseObj(o
						.getString("productCategoryTenant")));
			}
			// fullName, products, id, fee and wholePrice are read last, so an exception in any
			// earlier read leaves them unset.
			if(o.has("fullName")){
				good.setFullName(o.getString("fullName"));
			}
			// This method calls no setter for specifications, so after parse that field holds
			// null.
			if(o.has("products")){
				good.setProducts(SpecificationsProductBean.parse(o.getString("products")));
			}
			if(o.has("id")){
				good.setId(o.getString("id"));
			}
			if(o.has("fee")){
				good.setFee(o.getString("fee"));
			}
			if(o.has("wholePrice")){
				good.setWholePrice(o.getString("wholePrice"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return good;
	}
}
