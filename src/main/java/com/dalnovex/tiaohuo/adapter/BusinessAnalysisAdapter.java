/*
 * Fills the item_search_result row layout with one BusinessAnalysis entry: a title from its name,
 * then four label/value pairs for customer traffic, sales, average spend per customer and category
 * count. A row is inflated only when the list hands in no recycled view. Widgets are found through
 * ViewHolder.get on the row, and the entries come from the list held by BaseListAdapter.
 */
package com.dalnovex.tiaohuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ViewHolder;
import com.dalnovex.tiaohuo.model.BusinessAnalysis;

import java.util.List;

public class BusinessAnalysisAdapter extends BaseListAdapter<BusinessAnalysis> {

	public BusinessAnalysisAdapter(Context context, List<BusinessAnalysis> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_search_result, null);
		}
		// Ids text1..text8 alternate label and value slots.
		TextView title = ViewHolder.get(convertView,
				R.id.item_search_title_text);
		TextView count = ViewHolder.get(convertView, R.id.item_search_text1);
		TextView countvalue = ViewHolder.get(convertView,
				R.id.item_search_text2);
		TextView sale = ViewHolder.get(convertView, R.id.item_search_text3);
		TextView salevalue = ViewHolder
				.get(convertView, R.id.item_search_text4);
		TextView price = ViewHolder.get(convertView, R.id.item_search_text5);
		TextView pricevalue = ViewHolder.get(convertView,
				R.id.item_search_text6);
		TextView categories = ViewHolder.get(convertView, R.id.item_search_text7);
		TextView categoriesvalue = ViewHolder
				.get(convertView, R.id.item_search_text8);

		// Values are shown exactly as the getters return them, with no number formatting. Only the
		// four labels are fixed strings, and they are rewritten on every bind together with the
		// values.
		BusinessAnalysis data = list.get(position);
		title.setText(data.getName());
		count.setText("客流量");
		countvalue.setText(data.getKll());
		sale.setText("销售额");
		salevalue.setText(data.getMny());
		price.setText("客单价");
		pricevalue.setText(data.getPrice());
		categories.setText("品类数");
		categoriesvalue.setText(data.getAmt());
		return convertView;
	}
}
