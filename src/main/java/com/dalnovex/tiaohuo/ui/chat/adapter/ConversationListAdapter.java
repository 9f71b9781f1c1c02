/*
 * Binds IM conversations to list rows that show an avatar, a name, a last-message preview, a time
 * and an unread count. The constructor decodes each single-chat avatar file once, scaled to 50dp,
 * and stores it in NativeImageLoader keyed by target id. bindView reads single-chat avatars only
 * from that memory cache and shows the default head on a miss.
 */
package com.dalnovex.tiaohuo.ui.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.enums.ConversationType;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ui.chat.tools.BitmapLoader;
import com.dalnovex.tiaohuo.ui.chat.tools.NativeImageLoader;
import com.dalnovex.tiaohuo.ui.chat.tools.TimeFormat;
import com.dalnovex.tiaohuo.view.RoundImageView;

import java.io.File;
import java.util.List;

public class ConversationListAdapter extends BaseListAdapter<Conversation> {
	/**
	 * Screen density used to turn the 50dp avatar size into pixels; for example, a density of 2.0
	 * gives 100x100.
	 */
	private double mDensity;

	public ConversationListAdapter(Context context, List<Conversation> list) {
		super(context, list);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		for (Conversation conv : list) {
			if (conv.getType().equals(ConversationType.single)) {
				File file = conv.getAvatar();
				if (file != null) {
					Bitmap bitmap = BitmapLoader.getBitmapFromFile(file.getAbsolutePath(), (int) (50 * mDensity), (int) (50 * mDensity));
					NativeImageLoader.getInstance().updateBitmapFromCache(conv.getTargetId(), bitmap);

				}
			}

		}
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		Conversation convItem = list.get(position);

		if (convertView == null) {
			// A row is inflated only when no recycled view is offered, and its children are looked
			// up by id on every bind.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.conv_item_row, null);
		}

		RoundImageView headIcon = ((RoundImageView) convertView.findViewById(R.id.msg_item_head_icon));
		TextView groupName = ((TextView) convertView.findViewById(R.id.conv_item_group_name));
		TextView content = (TextView) convertView.findViewById(R.id.msg_item_content);
		TextView datetime = (TextView) convertView.findViewById(R.id.msg_item_date);
		TextView newMsgNumber = (TextView) convertView.findViewById(R.id.new_msg_number);

		TimeFormat timeFormat = new TimeFormat(mContext, convItem.getLastMsgDate());
		// A last-message date of 0 means the conversation has no history, so the time text is
		// cleared rather than left over from a reused row.
		if (convItem.getLastMsgDate() != 0) {
			// 有消息记录的才显示时间，否则为空
			datetime.setText(timeFormat.getTime());
		} else {
			datetime.setText("");
		}

		// 显示该会话的最后一条消息
		switch (convItem.getLatestType()) {
		case image:
			content.setText(mContext.getString(R.string.picture));
			break;
		case voice:
			content.setText(mContext.getString(R.string.voice));
			break;
		case location:
			content.setText(mContext.getString(R.string.location));
			break;
		case custom:
			content.setText(mContext.getString(R.string.group_notification));
			break;
		default:
			content.setText(convItem.getLatestText());
			break;
		}

		if (convItem.getType().equals(ConversationType.single)) {
			groupName.setText(convItem.getDisplayName());
			Bitmap b = NativeImageLoader.getInstance().getBitmapFromMemCache(convItem.getTargetId());
			if (null != b) {
				// 显示头像
				headIcon.setImageBitmap(b);
			} else {
				headIcon.setImageResource(R.drawable.ic_head_default);
			}
		} else {
			// Non-single conversations always use the default head, with no cache lookup.
			headIcon.setImageResource(R.drawable.ic_head_default);
			String displayName = convItem.getDisplayName();
			groupName.setText(displayName);
		}

		if (convItem.getUnReadMsgCnt() > 0) {
			newMsgNumber.setVisibility(View.VISIBLE);
			// 显示有几条新信息
			if (convItem.getUnReadMsgCnt() < 100) {
				newMsgNumber.setText(String.valueOf(convItem.getUnReadMsgCnt()));
			} else {
				// Counts of 100 or more are shown as 99; for example, 150 shows 99 and 42 shows
				// 42.
				newMsgNumber.setText("99");
			}
		} else {
			// 避免itemView复用时未正确更新。
			newMsgNumber.setVisibility(View.GONE);
		}

		return convertView;
	}
}
