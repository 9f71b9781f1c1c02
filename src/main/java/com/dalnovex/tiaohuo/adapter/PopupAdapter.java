/*
 * Rows of a drop-down picker: each BaseItem becomes a plain TextView, full width and 48dp high,
 * showing the item's name vertically centred with 16dp of left padding.
 */
package com.dalnovex.tiaohuo.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.model.BaseItem;

import java.util.List;

/**
 * 下拉选择框的数据适配器: one 48dp row per item, showing its name.
 */
public class PopupAdapter extends BaseListAdapter<BaseItem> {
	private AbsListView.LayoutParams lp;

	public PopupAdapter(Context context, List<BaseItem> list) {
		super(context, list);
		// The row size is turned into pixels once and the same LayoutParams object is shared by
		// every row.
		lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				Helper.dip2px(context, 48));
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is already a TextView; otherwise a new one is
		// made.
		TextView t = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		t.setLayoutParams(lp);
		t.setText(list.get(position).getName());
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setPadding(Helper.dip2px(mContext, 16), 0, 0, 0);
		return t;
	}
}
