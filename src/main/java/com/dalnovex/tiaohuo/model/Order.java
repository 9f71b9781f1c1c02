/*
 * Turns a JSON array of orders into Order objects, each with its tenant, status list and line
 * items with their products. parse walks each element, fills the order's scalar fields, then
 * builds Tenant, OrderStatus, OrderItems and GoodBean objects from the nested values. Nested
 * values are read with getString and parsed again; this works because org.json returns a nested
 * object or array as its JSON text. Any JSON error, in any element, makes parse return null
 * instead of a partial list.
 */
package com.dalnovex.tiaohuo.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable so a parsed order can be passed on whole; Java serialization then also
 * needs the nested Tenant, OrderStatus, OrderItems and GoodBean objects to be serializable.
 */
public class Order implements Serializable{

	private static final long serialVersionUID = 1102490633526179281L;
	private int id;
	private long createDate;
	private String order;
	private double price;
	private int quantity;
	private Tenant tenant;
	private String sn;
	private double amount;
	private List<OrderStatus> finalOrderStatus;
	private List<OrderItems> orderItems;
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
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public Tenant getTenant() {
		return tenant;
	}
	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public List<OrderStatus> getFinalOrderStatus() {
		return finalOrderStatus;
	}
	public void setFinalOrderStatus(List<OrderStatus> finalOrderStatus) {
		this.finalOrderStatus = finalOrderStatus;
	}
	public List<OrderItems> getOrderItems() {
		return orderItems;
	}
	public void setOrderItems(List<OrderItems> orderItems) {
		this.orderItems = orderItems;
	}
	/**
	 * data must be the text of a JSON array whose elements are objects; a top-level object, or an
	 * element that is not an object, raises JSONException and the call returns null. The input
	 * "[]" yields an empty list, not null.
	 */
	public static List<Order> parse(String data) {
		List<Order> orders = new ArrayList<Order>();
		JSONArray jsonArray;

		try {
			jsonArray = new JSONArray(data);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				Order order = new Order();
				// Absent scalar keys get 0 or the empty string, so id, createDate, order, price,
				// quantity, sn and amount are always set after parse. tenant, finalOrderStatus and
				// orderItems get no default and stay null when their keys are missing.
				if(o.has("id")){
					order.setId(o.getInt("id"));
				}else{
					order.setId(0);
				}
				if(o.has("createDate")){
					order.setCreateDate(o.getLong("createDate"));
				}else{
					order.setCreateDate(0);
				}
				if(o.has("order")){
					order.setOrder(o.getString("order"));
				}else{
					order.setOrder("");
				}
				if(o.has("price")){
					order.setPrice(o.getDouble("price"));
				}else{
					order.setPrice(0);
				}
				if(o.has("quantity")){
					order.setQuantity(o.getInt("quantity"));
				}else{
					order.setQuantity(0);
				}
				// The tenant value is fetched as text and parsed again. If it is JSON null,
				// getString gives "null", new JSONObject rejects it, and the whole parse returns
				// null. Tenant fields are all read as strings, so a numeric id of 42 is stored as
				// "42".
				if(o.has("tenant")){
					String re=o.getString("tenant");
					JSONObject t=new JSONObject(re);
					Tenant tenant=new Tenant();
					if(t.has("id")){
						tenant.setId(t.getString("id"));
					}
					if(t.has("createDate")){
						tenant.setCreateDate(t.getString("createDate"));
					}
					if(t.has("name")){
						tenant.setName(t.getString("name"));
					}
					if(t.has("logo")){
						tenant.setLogo(t.getString("logo"));
					}
					if(t.has("thumbnail")){
						tenant.setThumbnail(t.getString("thumbnail"));
					}
					if(t.has("score")){
						tenant.setScore(t.getString("score"));
					}
					if(t.has("telephone")){
						tenant.setTelephone(t.getString("telephone"));
					}
					// The list is created before the key is checked, so any parsed tenant gets a
					// non-null category list that may be empty.
					List<ProductCategoryTenants> productCategoryTenantsList=new ArrayList<ProductCategoryTenants>();
					if(t.has("productCategoryTenants")){
						String tmp=t.getString("productCategoryTenants");
						JSONArray pArray= new JSONArray(tmp);
						for(int j=0;j<pArray.length();j++){
							ProductCategoryTenants productCategoryTenants=new ProductCategoryTenants();
							JSONObject pObject=pArray.getJSONObject(j);
							if(pObject.has("id")){
								productCategoryTenants.setId(pObject.getString("id"));
							}
							if(pObject.has("createDate")){
								productCategoryTenants.setCreateDate(pObject.getString("createDate"));
							}
							if(pObject.has("name")){
								productCategoryTenants.setName(pObject.getString("name"));
							}
							productCategoryTenantsList.add(productCategoryTenants);
						}
					}
					tenant.setProducts(productCategoryTenantsList);	
					order.setTenant(tenant);
				}	
				if(o.has("sn")){
					order.setSn(o.getString("sn"));
				}else{
					order.setSn("");
				}
				if(o.has("amount")){
					order.setAmount(o.getDouble("amount"));
				}else{
					order.setAmount(0);
				}
				if(o.has("finalOrderStatus")){
					String re=o.getString("finalOrderStatus");
					JSONArray sArray=new JSONArray(re);
					List<OrderStatus> orderstatus=new ArrayList<OrderStatus>();
					for(int s=0;s<sArray.length();s++){
						JSONObject sObject=sArray.getJSONObject(s);
						OrderStatus status=new OrderStatus();
						if(sObject.has("status")){
							status.setStatus(sObject.getString("status"));
						}
						if(sObject.has("desc")){
							status.setDesc(sObject.getString("desc"));
						}
						orderstatus.add(status);
					}
					order.setFinalOrderStatus(orderstatus);
				}
				
				if(o.has("orderItems")){
					String re=o.getString("orderItems");
					JSONArray itemArray=new JSONArray(re);
					List<OrderItems> items= new ArrayList<OrderItems>();
					for(int index=0;index<itemArray.length();index++){
						JSONObject itemObject=itemArray.getJSONObject(index);
						OrderItems item=new OrderItems();
						if(itemObject.has("id")){
							item.setId(itemObject.getInt("id"));
						}
						if(itemObject.has("createDate")){
							item.setCreateDate(itemObject.getLong("createDate"));
						}
						if(itemObject.has("thumbnail")){
							item.setThumbnail(itemObject.getString("thumbnail"));
						}
						if(itemObject.has("fullName")){
							item.setFullName(itemObject.getString("fullName"));
						}
						// The product object becomes a GoodBean. getInt, getLong and getDouble
						// throw on non-numeric text, which aborts the whole parse.
						if(itemObject.has("product")){
							String tmp=itemObject.getString("product");
							JSONObject productObject=new JSONObject(tmp);
							GoodBean good=new GoodBean();
							if(productObject.has("id")){
								good.setId(productObject.getInt("id"));
							}
							if(productObject.has("createDate")){
								good.setCreateDate(productObject.getLong("createDate"));
							}
							if(productObject.has("fullName")){
								good.setFullName(productObject.getString("fullName"));
							}
							
							if(productObject.has("medium")){
								good.setMedium(productObject.getString("medium"));
							}
							if(productObject.has("price")){
								good.setPrice(productObject.getDouble("price"));
							}
							if(productObject.has("marketPrice")){
								good.setMarketPrice(productObject.getDouble("marketPrice"));
							}
							// has() is true for a JSON null, and getString then returns the text
							// "null", which getInt would reject. For {"stock":null} or
							// {"stock":""}, setStock is skipped and parsing continues.
							if(productObject.has("stock")&&!TextUtils.isEmpty(productObject.getString("stock"))&&!productObject.getString("stock").equals("null")){
								good.setStock(productObject.getInt("stock"));
							}
							if(productObject.has("sales")){
								good.setSales(productObject.getLong("sales"));
							}
							if(productObject.has("hits")){
								good.setHits(productObject.getLong("hits"));
							}
							item.setProduct(good);
						}
						
						items.add(item);
					}
					order.setOrderItems(items);
				}
				orders.add(order);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A failure at any element also discards the orders already built, so callers get null
			// and must check for it rather than expect an empty list.
			orders = null;
		}

		return orders;
	}

}
