/*
 * Reads four order tallies from a JSON object into strings. A value that is missing, empty or JSON
 * null is replaced with "0", so a successful parse leaves no field null.
 */
package com.dalnovex.tiaohuo.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCount implements Serializable {

	private static final long serialVersionUID = -4437105566851502482L;

	private String Shipped;
	private String waitShipping;
	private String waitReturn;
	private String waitPayment;
	
	public String getShipped() {
		return Shipped;
	}
	public void setShipped(String shipped) {
		Shipped = shipped;
	}
	public String getWaitShipping() {
		return waitShipping;
	}
	public void setWaitShipping(String waitShipping) {
		this.waitShipping = waitShipping;
	}
	public String getWaitReturn() {
		return waitReturn;
	}
	public void setWaitReturn(String waitReturn) {
		this.waitReturn = waitReturn;
	}
	public String getWaitPayment() {
		return waitPayment;
	}
	public void setWaitPayment(String waitPayment) {
		this.waitPayment = waitPayment;
	}
	
	public static OrderCount parse(String data){
		OrderCount count=new OrderCount();
		try {
			JSONObject o=new JSONObject(data);
			// The three-part test covers a missing key, an empty string and JSON null, which
			// getString returns as the text "null". For {"Shipped":null} the field becomes "0".
			// Numbers come back as text, so 3 becomes "3".
			if(o.has("Shipped")&&!TextUtils.isEmpty(o.getString("Shipped"))&&!o.getString("Shipped").equals("null")){
				count.setShipped(o.getString("Shipped"));
			}else{
				count.setShipped("0");
			}
			if(o.has("waitShipping")&&!TextUtils.isEmpty(o.getString("waitShipping"))&&!o.getString("waitShipping").equals("null")){
				count.setWaitShipping(o.getString("waitShipping"));
			}else{
				count.setWaitShipping("0");
			}
			if(o.has("waitReturn")&&!TextUtils.isEmpty(o.getString("waitReturn"))&&!o.getString("waitReturn").equals("null")){
				count.setWaitReturn(o.getString("waitReturn"));
			}else{
				count.setWaitReturn("0");
			}
			if(o.has("waitPayment")&&!TextUtils.isEmpty(o.getString("waitPayment"))&& !o.getString("waitPayment").equals("null")){
				count.setWaitPayment(o.getString("waitPayment"));
			}else{
				count.setWaitPayment("0");
			}
		} catch (JSONException e) {
			// The error is only logged. If data is not a JSON object, the OrderCount comes back
			// with all four fields null rather than the "0" defaults.
			e.printStackTrace();
		}
		return count;
	}
}
