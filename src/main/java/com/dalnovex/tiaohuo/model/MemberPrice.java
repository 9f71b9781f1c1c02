/*
 * Builds member price entries in two steps. The list overload of parse reads id and name pairs
 * from a JSON array, and the second overload then fills each entry's value by looking up its id as
 * a key in a JSON object. The second step therefore needs the list from the first, and entries
 * whose id is not a key keep their current value.
 */
package com.dalnovex.tiaohuo.model;

import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberPrice implements Serializable{

	private static final long serialVersionUID = -4173005312140461462L;
	private String id;
	private String name;
	private String value;
	/**
	 * References to the widgets for this entry's name and value are kept alongside the data.
	 */
	private EditText edtValue;
	private TextView txvName;
	public TextView getTxvName() {
		return txvName;
	}
	public void setTxvName(TextView txvName) {
		this.txvName = txvName;
	}
	public EditText getEdtValue() {
		return edtValue;
	}
	public void setEdtValue(EditText edtValue) {
		this.edtValue = edtValue;
	}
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
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public static List<MemberPrice> parse(String data){
		JSONArray array;
		JSONObject o;
		List<MemberPrice> list = new ArrayList<MemberPrice>();
		try {
			array = new JSONArray(data);
			for(int i=0; i<array.length(); i++){
				o = array.getJSONObject(i);
				MemberPrice price = new MemberPrice();
				if(o.has("id")){
					price.setId(o.getString("id"));
				}
				if(o.has("name")){
					price.setName(o.getString("name"));
				}
				list.add(price);
			}
			// Both returns give the same list, so a parse failure still returns the entries read
			// before it.
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static void parse(List<MemberPrice> list, String data){
		JSONObject o;
		try {
			o = new JSONObject(data);
			for(int i=0; i<list.size(); i++){
				if(o.has(list.get(i).getId())){
					list.get(i).setValue(o.getString(list.get(i).getId()));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
