/*
 * Binds InvocingDetailBean entries to item_invocing_detail rows, one stock movement per row with
 * its type, time, inbound quantity, outbound quantity and resulting balance. A recycled row is
 * reused when given, and all five text views are overwritten on each bind with the getters' raw
 * values.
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
import com.dalnovex.tiaohuo.model.InvocingDetailBean;

import java.util.List;

public class InvocingDetailAdapter extends BaseListAdapter<InvocingDetailBean> {

	public InvocingDetailAdapter(Context context,
			List<InvocingDetailBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_invocing_detail, null);
		}
		TextView type = ViewHolder.get(convertView, R.id.txv_type);
		TextView time = ViewHolder.get(convertView,
				R.id.item_detailed_jxc_time_text);
		TextView purchase = ViewHolder.get(convertView,
				R.id.item_detailed_jxc_purchase_text);
		TextView shipment = ViewHolder.get(convertView,
				R.id.item_detailed_jxc_shipment_text);
		TextView balance = ViewHolder.get(convertView,
				R.id.item_detailed_jxc_balance_text);

		InvocingDetailBean detail = list.get(position);
		type.setText(detail.getType());
		time.setText(detail.getTime());
		// The inn, out and bal getters feed the purchase, shipment and balance views, in that
		// order.
		purchase.setText(detail.getInn());
		shipment.setText(detail.getOut());
		balance.setText(detail.getBal());
		return convertView;
	}
}
