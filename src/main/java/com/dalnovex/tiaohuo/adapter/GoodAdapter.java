/*
 * Binds GoodBean entries to item_good rows: an image loaded through ImageManager, the full name,
 * the price behind a yuan sign, sales and stock counts behind fixed labels, and the creation date.
 * Recycled rows are reused, and widgets are found via ViewHolder.get.
 */
package com.dalnovex.tiaohuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ViewHolder;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.model.GoodBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GoodAdapter extends BaseListAdapter<GoodBean> {

	public GoodAdapter(Context context, List<GoodBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_good, null);
		}

		ImageView imgGood = ViewHolder.get(convertView, R.id.img_good);
		TextView txvName = ViewHolder.get(convertView, R.id.txv_good_name);
		TextView txvPrice = ViewHolder.get(convertView, R.id.txv_good_price);
		TextView txvSale = ViewHolder.get(convertView, R.id.txv_sale);
		TextView txvStock = ViewHolder.get(convertView, R.id.txv_stock);
		TextView txvTime = ViewHolder.get(convertView, R.id.txv_time);

		GoodBean good = list.get(position);
		// The medium image is requested on every bind, so a recycled row's image view gets this
		// good's image rather than keeping the previous one.
		ImageManager.from(mContext).displayImage(imgGood, good.getMedium(), -1,
				80, 80);
		txvName.setText(good.getFullName());
		txvPrice.setText("¥" + good.getPrice());
		txvSale.setText("销量:" + good.getSales());
		txvStock.setText("库存:" + good.getStock());
		// A new formatter is built on each bind. createDate is read by Date as milliseconds since
		// the epoch and printed as year-month-day in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		txvTime.setText(sdf.format(new Date(good.getCreateDate())));
		return convertView;
	}

}
