/*
 * Binds Order entries to item_order rows: a thumbnail from the first order item, the order sn
 * behind a fixed label, a receiver label, the creation date, and the description of the first
 * final-status entry. Recycled rows are reused, and widgets are found through ViewHolder.get.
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
import com.dalnovex.tiaohuo.model.Order;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseListAdapter<Order> {
	public OrderListAdapter(Context context, List<Order> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_order, null);
		}
		ImageView imgOrder = ViewHolder.get(convertView, R.id.img_order);
		TextView txvOrderId = ViewHolder.get(convertView, R.id.txv_order_id);
		TextView txvRecevier = ViewHolder.get(convertView, R.id.txv_receiver);
		TextView txvCreateDate = ViewHolder.get(convertView,
				R.id.txv_create_date);
		TextView txvStatus = ViewHolder.get(convertView, R.id.txv_status);

		Order order = list.get(position);
		// A null entry returns the row as it was passed in, without binding any of its views.
		if (order != null) {
			// Only the first order item's thumbnail is used. With no items, or a null item list,
			// the image loader is not called at all.
			if (order.getOrderItems() != null
					&& order.getOrderItems().size() > 0) {
				ImageManager
						.from(mContext)
						.displayImage(imgOrder,
								order.getOrderItems().get(0).getThumbnail(), -1,
								80, 80);
			}
			txvOrderId.setText("订单号:" + order.getSn());
			txvRecevier.setText("收件人:");
			// A new formatter is built on each bind. createDate is read as epoch milliseconds and
			// printed as year-month-day in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			txvCreateDate.setText(sdf.format(new Date(order.getCreateDate())));
			// Status text comes only from the first final-status entry. It is cleared when the list
			// is null or empty, so a recycled row does not keep another order's status.
			if (order.getFinalOrderStatus() != null
					&& order.getFinalOrderStatus().size() > 0) {
				txvStatus.setText(order.getFinalOrderStatus().get(0).getDesc());
			} else {
				txvStatus.setText("");
			}
		}
		return convertView;
	}

}
