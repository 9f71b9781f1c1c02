/*
 * Binds a list of AddressBean entries to rows built from the item_address layout, showing the
 * contact, the phone and the area plus the street address. The first request for a position
 * inflates a row, stores its widgets in a ViewHolder set as the row's tag, and caches the row in a
 * map keyed by position. Later requests for that position reuse the cached row and ignore the
 * recycled view the list passes in. Default addresses get coloured icons and their own background;
 * the others get grey icons.
 */
package com.dalnovex.tiaohuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.model.AddressBean;

import java.util.HashMap;
import java.util.List;

public class AddressAdapter extends BaseAdapter {

	private Context context;
	private List<AddressBean> dataList;
	/**
	 * Row views keyed by list position. Entries are only added, in getView, and never removed, so
	 * each position keeps one row for the adapter's lifetime.
	 */
	private HashMap<Integer, View> map;
	private LayoutInflater inflater;
	/**
	 * Holder of the row being bound right now; each getView call reassigns it. Each row also keeps
	 * its own holder in its tag.
	 */
	private ViewHolder holder;

	public AddressAdapter(Context context, List<AddressBean> dataList) {
		this.context = context;
		this.dataList = dataList;
		map = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList == null ? null : dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id; with no list the id is 0.
		return dataList == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A cache miss inflates a new row even when convertView is non-null, so the list's
		// recycled view is never used here.
		if (null == map.get(position)) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_address, null);
			holder = new ViewHolder();
			holder.txvContact = (TextView) convertView
					.findViewById(R.id.txv_item_contact);
			holder.txvPhone = (TextView) convertView
					.findViewById(R.id.txv_item_phone);
			holder.txvDetailAddress = (TextView) convertView
					.findViewById(R.id.txv_item_detail_address);
			holder.imgContact = (ImageView) convertView
					.findViewById(R.id.img_fragment_cargo_receiver);
			holder.imgDetailAddress = (ImageView) convertView
					.findViewById(R.id.img_detail_address);
			holder.imgPhone = (ImageView) convertView
					.findViewById(R.id.img_fragment_phone);
			holder.linearAddress = (LinearLayout) convertView
					.findViewById(R.id.linear_address);
			convertView.setTag(holder);
			convertView.setBackgroundResource(R.drawable.shape_item);
			map.put(position, convertView);
		} else {
			convertView = map.get(position);
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {
			AddressBean address = dataList.get(position);
			// Icons and background are set in both branches, so a cached row never keeps the
			// default styling after its entry stops being the default.
			if (address.isDefault()) {
				holder.imgContact.setImageResource(R.drawable.icon_person);
				holder.imgPhone.setImageResource(R.drawable.icon_phone);
				holder.imgDetailAddress.setImageResource(R.drawable.icon_location);
				holder.linearAddress.setBackgroundResource(R.drawable.shape_bg_default);
			} else {
				holder.imgContact.setImageResource(R.drawable.icon_person_gray);
				holder.imgPhone.setImageResource(R.drawable.icon_phone_gray);
				holder.imgDetailAddress.setImageResource(R.drawable.icon_location_gray);
				holder.linearAddress.setBackgroundResource(R.drawable.shape_bg_address);
				
			}
			holder.txvContact.setText(address.getConsignee());
			holder.txvPhone.setText(address.getPhone());
			// Area name and street address are joined with no separator, e.g. area "East District"
			// and address "12 Road" show as "East District12 Road".
			holder.txvDetailAddress.setText(address.getAreaName() + address.getAddress());
		}
		return convertView;
	}

	public class ViewHolder {
		TextView txvContact;
		TextView txvPhone;
		TextView txvDetailAddress;
		ImageView imgContact;
		ImageView imgDetailAddress;
		ImageView imgPhone;
		LinearLayout linearAddress;
	}
}
