/*
 * Shows one StockBean per list row, using the same item_search_result layout as the sales summary.
 * It fills the same label slots with stock quantity and unit, sellable amount, purchase unit price
 * and purchase cost. bindView reuses a recycled row when given one and looks up its nine text
 * views through ViewHolder.get.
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
import com.dalnovex.tiaohuo.model.StockBean;

import java.util.List;

/**
 * 库存统计结果适配器
 *
 */
@SuppressLint("InflateParams")
public class StockAdapter extends BaseListAdapter<StockBean> {

	public StockAdapter(Context context, List<StockBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A fresh row is inflated without a parent only when no recycled row is passed in.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_result, null);
		}
		TextView title = ViewHolder.get(convertView, R.id.item_search_title_text);
		
		TextView count = ViewHolder.get(convertView, R.id.item_search_text1);
		TextView countvalue = ViewHolder.get(convertView, R.id.item_search_text2);
		TextView sale = ViewHolder.get(convertView, R.id.item_search_text3);
		TextView salevalue = ViewHolder.get(convertView, R.id.item_search_text4);
		TextView price = ViewHolder.get(convertView, R.id.item_search_text5);
		TextView pricevalue = ViewHolder.get(convertView, R.id.item_search_text6);
		TextView cost = ViewHolder.get(convertView, R.id.item_search_text7);
		TextView costvalue = ViewHolder.get(convertView, R.id.item_search_text8);
		
		// position must be a valid index into the list from the constructor. A null entry would
		// fail on the next line.
		StockBean stock = list.get(position);
		title.setText(stock.getName());
		count.setText("库存数量");
		// Concatenating onto "" turns the amount into text before the unit is added, for example
		// 30 and "件" give "30件".
		countvalue.setText(""+stock.getAmt() + stock.getUnitName());
		sale.setText("可销售额");
		salevalue.setText(stock.getSale());
		price.setText("进货单价");
		pricevalue.setText(stock.getPrice());
		cost.setText("进货成本");
		costvalue.setText(stock.getCost());
		
		return convertView;
	}
}
