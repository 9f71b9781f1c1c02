package com.dalnovex.tiaohuo.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bank card of the member, as ajax/member/bank/list.jhtml lists it and bank/save.jhtml takes it:
 * id, type (debit), cardNo (account), depositBank (bank), depositUser (name), validity and
 * repaymentDay. type is the card type; count is the card's position in the list.
 */
public class CardResult extends Base {
	private static final long serialVersionUID = 1L;
	private String id;
	private String account;
	private String bank;
	private String name;
	private String validity;
	private String repaymentDay;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public String getRepaymentDay() {
		return repaymentDay;
	}

	public void setRepaymentDay(String repaymentDay) {
		this.repaymentDay = repaymentDay;
	}

	/**
	 * Parses {type:"success", content:[{id, type, cardNo, depositBank, depositUser, validity,
	 * repaymentDay}]}. Any other type gives an empty list; a parse error keeps the cards read
	 * before it.
	 */
	public static ArrayList<CardResult> parse(String data) {
		ArrayList<CardResult> list = new ArrayList<CardResult>();
		try {
			JSONArray array = contentList(data);
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CardResult card = new CardResult();
				card.setId(str(o, "id"));
				if (str(o, "type") != null) {
					card.setType(str(o, "type"));
				}
				card.setAccount(str(o, "cardNo"));
				card.setBank(str(o, "depositBank"));
				card.setName(str(o, "depositUser"));
				card.setValidity(str(o, "validity"));
				card.setRepaymentDay(str(o, "repaymentDay"));
				card.setCount(i);
				list.add(card);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
