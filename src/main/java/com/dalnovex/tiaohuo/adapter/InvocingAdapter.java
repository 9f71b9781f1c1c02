/*
 * Binds InvocingBean entries to the item_search_result layout that BusinessAnalysisAdapter also
 * uses. Each row gets a name as title and four fixed-label pairs: opening stock, inbound, outbound
 * and closing balance, taken from org, inn, out and bal. Recycled rows are reused, and all nine
 * text views are rewritten on every bind, so no old values remain.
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
import com.dalnovex.tiaohuo.model.InvocingBean;

import java.util.List;

public class InvocingAdapter extends BaseListAdapter<InvocingBean> {

	public InvocingAdapter(Context context, List<InvocingBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_search_result, null);
		}
		TextView title = ViewHolder.get(convertView,
				R.id.item_search_title_text);
		TextView text1 = ViewHolder.get(convertView, R.id.item_search_text1);
		TextView textvalue1 = ViewHolder.get(convertView,
				R.id.item_search_text2);
		TextView text2 = ViewHolder.get(convertView, R.id.item_search_text3);
		TextView textvalue2 = ViewHolder
				.get(convertView, R.id.item_search_text4);
		TextView text3 = ViewHolder.get(convertView, R.id.item_search_text5);
		TextView textvalue3 = ViewHolder.get(convertView,
				R.id.item_search_text6);
		TextView text4 = ViewHolder.get(convertView, R.id.item_search_text7);
		TextView textvalue4 = ViewHolder
				.get(convertView, R.id.item_search_text8);

		// Values are set exactly as the getters return them, unformatted. The pairs follow the
		// layout's text1 to text8 order, with the label in each odd id and the value in the next
		// even one.
		InvocingBean invocing = list.get(position);
		title.setText(invocing.getName());
		text1.setText("期初");
		textvalue1.setText(invocing.getOrg());
		text2.setText("入库");
		textvalue2.setText(invocing.getInn());
		text3.setText("出库");

		textvalue3.setText(invocing.getOut());
		text4.setText("结存");
		textvalue4.setText(invocing.getBal());

		return convertView;
	}
}
