/*
 * Shows each ProductCategory name in a plain TextView built in code, with no layout inflation.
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
import com.dalnovex.tiaohuo.model.ProductCategory;

import java.util.List;

public class ProductCategoryAdapter extends BaseListAdapter<ProductCategory> {
	/**
	 * One instance is shared by every row: full width and 48 dp tall, converted to pixels once in
	 * the constructor by Helper.dip2px.
	 */
	AbsListView.LayoutParams lp;

	public ProductCategoryAdapter(Context context, List<ProductCategory> list) {
		super(context, list);
		lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				Helper.dip2px(context, 48.0F));
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		// A fresh TextView is built on every call and convertView is ignored. The left padding of
		// 30 is in pixels, not dp.
		TextView t = new TextView(mContext);
		t.setLayoutParams(lp);
		t.setText(list.get(position).getName());
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setPadding(30, 0, 0, 0);
		return t;
	}

}
