/*
 * Binds system messages to item_system_message rows, showing the title, the content, the formatted
 * creation time and a read or unread label. Each child view is fetched through ViewHolder.get on
 * the row, and a row is inflated only when no recycled view is given.
 */
package com.dalnovex.tiaohuo.ui.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ViewHolder;
import com.dalnovex.tiaohuo.ui.chat.entity.MsgBean;
import com.dalnovex.tiaohuo.ui.chat.tools.TimeFormat;

import java.util.List;

public class SysMsgAdapter extends BaseListAdapter<MsgBean> {

	public SysMsgAdapter(Context context, List<MsgBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_system_message, null);
		}
		TextView txvTitle = ViewHolder.get(convertView, R.id.txv_title);
		TextView txvTime = ViewHolder.get(convertView, R.id.txv_time);
		TextView txvContent = ViewHolder.get(convertView, R.id.txv_content);
		TextView txvRead = ViewHolder.get(convertView, R.id.txv_read);

		MsgBean msg = list.get(position);
		// For a null entry nothing is set, so the row keeps whatever it showed before.
		if (msg != null) {
			txvTitle.setText(msg.getTitle());
			txvContent.setText(msg.getContent());
			long createTime = msg.getCreateTime();
			// The time text is set only for a nonzero creation time.
			if (createTime != 0) {
				TimeFormat timeFormat = new TimeFormat(mContext, createTime);
				txvTime.setText(timeFormat.getTime());
			}
			// The read flag that SysMsgActivity sets after a tap changes this label on the next
			// notifyDataSetChanged.
			if (msg.isRead()) {
				txvRead.setText("已读");
			} else {
				txvRead.setText("未读");
			}
		}
		return convertView;
	}

}
