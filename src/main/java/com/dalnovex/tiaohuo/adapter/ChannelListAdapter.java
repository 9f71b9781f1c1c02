/*
 * Shows cameras in a ListView, one android simple_list_item_1 row per map in the list given to
 * setData, which also refreshes the view. Until setData is called the list counts as empty. Each
 * row shows the map's cameraName, or its cameraId when the name is missing or blank.
 */
package com.dalnovex.tiaohuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 摄像头列表适配器: one row per camera showing its "cameraName" (the "cameraId" when it has no
 * name). Each map also holds "cameraId" and "active".
 */
public class ChannelListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> dataList;

	public ChannelListAdapter(Context context) {
		this.context = context;
	}

	public void setData(ArrayList<HashMap<String, String>> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its text is set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		TextView txvName = (TextView) convertView.findViewById(android.R.id.text1);
		HashMap<String, String> item = dataList.get(position);
		String name = item.get("cameraName");
		// A name made only of spaces counts as missing, so "  " falls back to cameraId; if that is
		// also null the row shows no text.
		if (name == null || name.trim().length() == 0) {
			name = item.get("cameraId");
		}
		txvName.setText(name);
		return convertView;
	}
}
