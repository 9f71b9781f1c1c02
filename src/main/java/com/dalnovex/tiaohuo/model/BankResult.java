/*
 * Reads a JSON reply into a bank holder, keeping the reply's type and the depositBank value of the
 * first element of its content array.
 */
package com.dalnovex.tiaohuo.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankResult extends Base{
	private String bank;

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}
	
	public static BankResult parse(String data){
		JSONObject jsonObject;
		BankResult bank = new BankResult();
		try {
			jsonObject = new JSONObject(data);
			if(jsonObject.has("type"))
				bank.setType(jsonObject.getString("type"));
			
			if(jsonObject.has("content")){
				String re = jsonObject.getString("content");
				JSONArray jsonArray = new JSONArray(re);
				// An empty array leaves the bank null, and a parse failure returns the object as
				// filled so far, so the method never returns null.
				if(jsonArray.length() > 0){
					jsonObject = jsonArray.getJSONObject(0);
					if(jsonObject.has("depositBank")){
						bank.setBank(jsonObject.getString("depositBank"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bank;
	}
}
