/*
 * Binds DeliveryCenter entries to item_data_update rows showing the centre name, its sn behind a
 * code label, its address and, when present, its coordinates. A check box marks the default centre
 * by swapping its button drawable, not its checked state. Rows are reused when the list passes a
 * recycled view, and every field is rewritten on each bind.
 */
package com.dalnovex.tiaohuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ViewHolder;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.model.DeliveryCenter;

import java.util.List;

public class DeliveryCenterAdapter extends BaseListAdapter<DeliveryCenter> {

	public DeliveryCenterAdapter(Context context, List<DeliveryCenter> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_data_update, null);
		}
		TextView txvStoreName = ViewHolder.get(convertView,
				R.id.item_data_update_storename_text);
		TextView txvCode = ViewHolder.get(convertView,
				R.id.item_data_update_code_text);
		TextView txvAddress = ViewHolder.get(convertView,
				R.id.item_data_update_addrsss_text);
		TextView txvGPS = ViewHolder.get(convertView,
				R.id.item_data_update_gps_text);
		CheckBox check = ViewHolder.get(convertView,
				R.id.item_data_update_ok_check);

		DeliveryCenter center = list.get(position);
		txvStoreName.setText(center.getName());
		// The sn is appended straight after the fixed label with no space.
		txvCode.setText("编码:" + center.getSn());
		txvAddress.setText(center.getAddress());
		// Coordinates are written only when a location exists, as lat then lng joined by a comma.
		// Helper formats each part. Without one the field is cleared, so a recycled row shows no
		// other centre's coordinates.
		if (center.getLocation() != null) {
			txvGPS.setText(new StringBuilder().append(
					Helper.formatLat(center.getLocation().getLat())).append(",")
					.append(Helper.formatLng(center.getLocation().getLng()))
					.toString());
		} else {
			txvGPS.setText("");
		}
		// Both branches set a drawable, so a recycled row never carries over another centre's
		// default mark; setChecked is not called here.
		if (center.getIsDefault()) {
			check.setButtonDrawable(R.drawable.ic_ok_down);
		} else {
			check.setButtonDrawable(R.drawable.ic_ok);
		}
		return convertView;
	}

}
