/*
 * Builds one OrderDetail from a JSON object describing a single order: address, consignee, dates,
 * money figures, payment method, user, line items and status history. Every scalar is kept as the
 * text getString returns, so an amount of 12.5 arrives as "12.5" and callers convert it. parse
 * fills only the keys that are present and leaves the rest null; line items become OrderItemBean
 * objects and statuses become OrderStatus objects. A JSON error stops parsing at that point, but
 * the partly filled object is still returned, never null.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so a filled detail can be handed on as one object; the OrderItemBean and
 * OrderStatus objects in its lists must be serializable too for that to succeed.
 */
public class OrderDetail implements Serializable {

	private static final long serialVersionUID = 3744874546613990225L;
	private String tradeSn;
	private String offsetAmount;
	private String address;
	private String consignee;
	private String createDate;
	private String shippingDate;
	private String freight;
	private String memo;
	private String paymentMethodName;
	private String phone;
	private String promotionDiscount;
	private String sn;
	private String tax;
	private String amount;
	private String totalProfit;
	private String username;
	private List<OrderStatus> finalOrderStatus;
	private List<OrderItemBean> orderItems;
	
	public List<OrderItemBean> getOrderItems() {
		return orderItems;
	}
	public void setOrderItems(List<OrderItemBean> orderItems) {
		this.orderItems = orderItems;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getConsignee() {
		return consignee;
	}
	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}
	public String getTotalProfit() {
		return totalProfit;
	}
	public void setTotalProfit(String totalProfit) {
		this.totalProfit = totalProfit;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPaymentMethodName() {
		return paymentMethodName;
	}
	public void setPaymentMethodName(String paymentMethodName) {
		this.paymentMethodName = paymentMethodName;
	}
	public List<OrderStatus> getFinalOrderStatus() {
		return finalOrderStatus;
	}
	public void setFinalOrderStatus(List<OrderStatus> finalOrderStatus) {
		this.finalOrderStatus = finalOrderStatus;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getFreight() {
		return freight;
	}
	public void setFreight(String freight) {
		this.freight = freight;
	}
	public String getPromotionDiscount() {
		return promotionDiscount;
	}
	public void setPromotionDiscount(String promotionDiscount) {
		this.promotionDiscount = promotionDiscount;
	}
	public String getTax() {
		return tax;
	}
	public void setTax(String tax) {
		this.tax = tax;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public String getShippingDate() {
		return shippingDate;
	}
	public void setShippingDate(String shippingDate) {
		this.shippingDate = shippingDate;
	}
	public String getOffsetAmount() {
		return offsetAmount;
	}
	public void setOffsetAmount(String offsetAmount) {
		this.offsetAmount = offsetAmount;
	}
	public String getTradeSn() {
		return tradeSn;
	}
	public void setTradeSn(String tradeSn) {
		this.tradeSn = tradeSn;
	}
	/**
	 * data must be the text of a JSON object. A non-object text such as an array makes the
	 * constructor throw; the exception is caught, and an OrderDetail with every field null is
	 * returned.
	 */
	public static OrderDetail parse(String data){
		OrderDetail detail=new OrderDetail();
		try {
			JSONObject o=new JSONObject(data);
			
			if(o.has("offsetAmount")){
				detail.setOffsetAmount(o.getString("offsetAmount"));
			}
			if(o.has("tradeSn")){
				detail.setTradeSn(o.getString("tradeSn"));
			}
			if(o.has("address")){
				detail.setAddress(o.getString("address"));
			}
			if(o.has("address")){
				detail.setAddress(o.getString("address"));
			}
			if(o.has("amount")){
				detail.setAmount(o.getString("amount"));
			}
			if(o.has("consignee")){
				detail.setConsignee(o.getString("consignee"));
			}
			// createDate is filled only from the key "creaDate"; no other key sets it.
			if(o.has("creaDate")){
				detail.setCreateDate(o.getString("creaDate"));
			}
			if(o.has("freight")){
				detail.setFreight(o.getString("freight"));
			}
			if(o.has("memo")){
				detail.setMemo(o.getString("memo"));
			}
			if(o.has("paymentMethodName")){
				detail.setPaymentMethodName(o.getString("paymentMethodName"));
			}
			if(o.has("phone")){
				detail.setPhone(o.getString("phone"));
			}
			if(o.has("promotionDiscount")){
				detail.setPromotionDiscount(o.getString("promotionDiscount"));
			}
			if(o.has("shippingDate")){
				detail.setShippingDate(o.getString("shippingDate"));
			}
			if(o.has("sn")){
				detail.setSn(o.getString("sn"));
			}
			if(o.has("tax")){
				detail.setTax(o.getString("tax"));
			}
			if(o.has("totalProfit")){
				detail.setTotalProfit(o.getString("totalProfit"));
			}
			if(o.has("username")){
				detail.setUsername(o.getString("username"));
			}
			
			
			// Each line item keeps only its name, price, quantity, thumbnail and packing unit
			// name. price and quantity are read as numbers, so a non-numeric value throws and ends
			// parsing before the items list is set.
			if(o.has("orderItems")){
				List<OrderItemBean> items=new ArrayList<OrderItemBean>();
				// orderItems is fetched as JSON text and parsed again into an array; an empty
				// array gives an empty, non-null list.
				JSONArray array=new JSONArray(o.getString("orderItems"));
				for(int i=0;i<array.length();i++){
					JSONObject item=array.getJSONObject(i);
					OrderItemBean orderItem=new OrderItemBean();
					
					if(item.has("fullName")){
						orderItem.setFullName(item.getString("fullName"));
					}
					if(item.has("price")){
						orderItem.setPrice(item.getDouble("price"));
					}
					if(item.has("quantity")){
						orderItem.setQuantity(item.getInt("quantity"));
					}
					if(item.has("thumbnail")){
						orderItem.setThumbnail(item.getString("thumbnail"));
					}
					if(item.has("packagUnitName")){
						orderItem.setPackagUnitName(item.getString("packagUnitName"));
					}
					items.add(orderItem);
				}
				detail.setOrderItems(items);
			}
			
			// Statuses are parsed after the items, so an error inside the item loop also leaves
			// finalOrderStatus null. Each entry keeps status and desc when they are present.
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
				detail.setFinalOrderStatus(orderstatus);
			}
			
		} catch (JSONException e) {
			// The error is only logged. Fields set before the failing step keep their values and
			// the rest stay null, so callers should expect partial data.
			e.printStackTrace();
		}
		return detail;
	}
}
