/*
 * Binds IncomeBean entries to item_search_income rows: a title, six payment-type label/value
 * pairs, and a top pair for total sales and cash. Payment labels come from the separate
 * paymentList, read at fixed indexes 1 to 6 and paired with PAY_B to PAY_G. That list must
 * therefore be set with at least seven entries before any row is bound; with the initial empty
 * list the first bind throws IndexOutOfBoundsException. The total and cash strings are parsed and
 * scaled for display.
 */
package com.dalnovex.tiaohuo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ViewHolder;
import com.dalnovex.tiaohuo.model.IncomeBean;
import com.dalnovex.tiaohuo.model.Payment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class InComeAdapter extends BaseListAdapter<IncomeBean> {

	/**
	 * Starts empty. setPaymentList replaces the reference with the caller's list, without copying
	 * it and without refreshing rows already on screen.
	 */
	private List<Payment> paymentList = new ArrayList<Payment>();

	public InComeAdapter(Context context, List<IncomeBean> list) {
		super(context, list);
	}

	public void setPaymentList(List<Payment> paymentList) {
		this.paymentList = paymentList;
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_search_income, null);
		}
		TextView title = ViewHolder.get(convertView,
				R.id.item_search_income_title_text);
		TextView text1 = ViewHolder
				.get(convertView, R.id.item_search_income_text1);
		TextView textvalue1 = ViewHolder.get(convertView,
				R.id.item_search_income_text2);
		TextView text2 = ViewHolder.get(convertView,
				R.id.item_search_income_text3);
		TextView textvalue2 = ViewHolder.get(convertView,
				R.id.item_search_income_text4);
		TextView text3 = ViewHolder.get(convertView,
				R.id.item_search_income_text5);
		TextView textvalue3 = ViewHolder.get(convertView,
				R.id.item_search_income_text6);
		TextView text4 = ViewHolder
				.get(convertView, R.id.item_search_income_text7);
		TextView textvalue4 = ViewHolder.get(convertView,
				R.id.item_search_income_text8);
		TextView text5 = ViewHolder
				.get(convertView, R.id.item_search_income_text9);
		TextView textvalue5 = ViewHolder.get(convertView,
				R.id.item_search_income_text10);
		TextView text6 = ViewHolder.get(convertView,
				R.id.item_search_income_text11);
		TextView textvalue6 = ViewHolder.get(convertView,
				R.id.item_search_income_text12);

		TextView top1 = ViewHolder.get(convertView,
				R.id.item_search_income_top_text1);
		TextView top2 = ViewHolder.get(convertView,
				R.id.item_search_income_top_text3);
		TextView topvalue1 = ViewHolder.get(convertView,
				R.id.item_search_income_top_text2);
		TextView topvalue2 = ViewHolder.get(convertView,
				R.id.item_search_income_top_text4);

		IncomeBean income = list.get(position);
		title.setText(income.getName());
		// Index 0 of paymentList is never read. Index i labels the PAY field i letters after A:
		// index 1 goes with PAY_B, index 6 with PAY_G.
		text1.setText(paymentList.get(1).getName());
		textvalue1.setText(income.getPAY_B());
		text2.setText(paymentList.get(2).getName());
		textvalue2.setText(income.getPAY_C());
		text3.setText(paymentList.get(3).getName());
		textvalue3.setText(income.getPAY_D());
		text4.setText(paymentList.get(4).getName());
		textvalue4.setText(income.getPAY_E());
		text5.setText(paymentList.get(5).getName());
		textvalue5.setText(income.getPAY_F());
		text6.setText(paymentList.get(6).getName());
		textvalue6.setText(income.getPAY_G());

		top1.setText("销售额");
		String total = "";
		// Keeps one decimal place. Above 10000 the value is divided by 10000 and gets the 万
		// (ten-thousand) suffix, so "25600" shows "2.6万". Exactly "10000" is not above the limit
		// and shows "10000.0", and "1234.56" shows "1234.6". An empty or null string leaves the
		// field blank, while a non-numeric string makes parseDouble throw NumberFormatException.
		DecimalFormat df = new DecimalFormat("######0.0");
		if (!TextUtils.isEmpty(income.getTotal())) {
			if (Double.parseDouble(income.getTotal()) > 10000) {
				total = df
						.format((Double.parseDouble(income.getTotal()) / 10000))
						+ "万";
			} else {
				total = df.format((Double.parseDouble(income.getTotal())));
			}
		}
		topvalue1.setText(total);

		top2.setText("现金");
		// Cash follows the same blank, scale and suffix rules and uses the same formatter as the
		// total.
		String cash = "";
		if (!TextUtils.isEmpty(income.getCash())) {
			if (Double.parseDouble(income.getCash()) > 10000) {
				cash = df
						.format((Double.parseDouble(income.getCash()) / 10000))
						+ "万";
			} else {
				cash = df.format((Double.parseDouble(income.getCash())));
			}
		}
		topvalue2.setText(cash);
		return convertView;
	}

}
