/*
 * Binds PurchaseBean entries to item_search_purchase rows with a title and three fixed-label
 * pairs: quantity with its unit, unit price, and total money. Recycled rows are reused, and
 * widgets are looked up via ViewHolder.get.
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
import com.dalnovex.tiaohuo.model.PurchaseBean;

import java.util.List;

public class PurchaseAdapter extends BaseListAdapter<PurchaseBean> {

	public PurchaseAdapter(Context context, List<PurchaseBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_search_purchase, null);
		}
		TextView title = ViewHolder.get(convertView,
				R.id.item_search_purchase_title_text);
		TextView text1 = ViewHolder
				.get(convertView, R.id.item_search_purchase_text1);
		TextView textvalue1 = ViewHolder.get(convertView,
				R.id.item_search_purchase_text2);
		// The variable names are offset from the ids: text3 reads id text5 and text4 reads id
		// text7. Each value view reads the id one above its label's id.
		TextView text3 = ViewHolder.get(convertView,
				R.id.item_search_purchase_text5);
		TextView textvalue3 = ViewHolder.get(convertView,
				R.id.item_search_purchase_text6);
		TextView text4 = ViewHolder.get(convertView,
				R.id.item_search_purchase_text7);
		TextView textvalue4 = ViewHolder.get(convertView,
				R.id.item_search_purchase_text8);

		PurchaseBean purchase = list.get(position);
		title.setText(purchase.getName());
		text1.setText("数量");
		// Amount and unit name are joined with no space, so an amount of 12 with unit "kg" shows
		// "12kg". Price and money are shown exactly as the getters return them.
		textvalue1.setText(String.valueOf(purchase.getAmount()) + purchase.getUnitName());
		text3.setText("单价");
		textvalue3.setText(purchase.getPrice());
		text4.setText("金额");
		textvalue4.setText(purchase.getMoney());
		return convertView;
	}

}
