/*
 * Shows one SaleBean per list row as a sales summary: a title, then four label and value pairs for
 * quantity with unit, sales amount, gross profit and profit margin. It plugs into BaseListAdapter
 * by overriding bindView. That method reuses a recycled row when one is passed in, and finds its
 * nine text views through ViewHolder.get.
 */
package com.dalnovex.tiaohuo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ViewHolder;
import com.dalnovex.tiaohuo.model.SaleBean;

import java.util.List;

/**
 * 销售统计/统计结果适配器
 *
 */
@SuppressLint("InflateParams")
public class SaleResultAdapter extends BaseListAdapter<SaleBean> {

	public SaleResultAdapter(Context context, List<SaleBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated with no parent, which the class-level SuppressLint allows. It is
			// built only when the list has no recycled row to hand over.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_result, null);
		}
		TextView title = ViewHolder.get(convertView, R.id.item_search_title_text);
		
		TextView count = ViewHolder.get(convertView, R.id.item_search_text1);
		TextView countvalue = ViewHolder.get(convertView, R.id.item_search_text2);
		TextView sale = ViewHolder.get(convertView, R.id.item_search_text3);
		TextView salevalue = ViewHolder.get(convertView, R.id.item_search_text4);
		TextView profit = ViewHolder.get(convertView, R.id.item_search_text5);
		TextView profitvalue = ViewHolder.get(convertView, R.id.item_search_text6);
		TextView rate = ViewHolder.get(convertView, R.id.item_search_text7);
		TextView ratevalue = ViewHolder.get(convertView, R.id.item_search_text8);
		
		// list and mContext come from BaseListAdapter, so position must be a valid index into the
		// list given to the constructor.
		SaleBean saleBean = list.get(position);
		title.setText(saleBean.getName());
		count.setText("销量");
		// The leading "" makes this string concatenation whatever type getAmount returns, so an
		// amount of 12 with unit "箱" shows "12箱".
		countvalue.setText(""+saleBean.getAmount() + saleBean.getUnitName());
		sale.setText("销售额");
		salevalue.setText(saleBean.getMoney());
		profit.setText("毛利");
		profitvalue.setText(saleBean.getProfit());
		rate.setText("毛利率");
		ratevalue.setText(saleBean.getProfitRate());
		
		return convertView;
	}

}
