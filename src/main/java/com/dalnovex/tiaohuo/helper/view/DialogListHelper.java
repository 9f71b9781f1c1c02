/*
 * Shows a titled single-choice list dialog through one shared instance. show() dismisses any
 * previous dialog and fills the list from the given items through an adapter. On a tap it closes
 * the dialog, marks only the tapped item as checked in the caller's list, refreshes the adapter
 * and then hands the tap to the caller's listener. cancel() dismisses whatever dialog is held.
 */
package com.dalnovex.tiaohuo.helper.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.adapter.SimpleAdapter;
import com.dalnovex.tiaohuo.helper.ScreenHelper;
import com.dalnovex.tiaohuo.model.SimpleItemBean;
import com.dalnovex.tiaohuo.view.CustomDialog;

import java.util.List;

/**
 * 用于显示列表对话框
 */
public class DialogListHelper {
	private static DialogListHelper instance;
	private CustomDialog dialog;

	public static DialogListHelper getInstance() {
		if (instance == null)
			instance = new DialogListHelper();
		return instance;
	}

	private DialogListHelper() {

	}

	public void show(final Context context, String title,
					 final List<SimpleItemBean> itemList, final AdapterView.OnItemClickListener listener) {
		cancel();
		dialog = new CustomDialog(context, R.layout.dialog_list,
				ScreenHelper.getScreenWidthPix(context) * 4 / 5,
				LayoutParams.WRAP_CONTENT);
		TextView txvTitle = (TextView) dialog.findViewById(R.id.txv_dialog_title);
		txvTitle.setText(title);
		ListView listview = (ListView) dialog.findViewById(R.id.list_dialog);
		final SimpleAdapter adapter = new SimpleAdapter(context, itemList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The check flags live in the caller's own items, so the choice is still marked
				// the next time the same list is shown.
				cancel();
				SimpleItemBean item = itemList.get(position);
				for (SimpleItemBean itemBean : itemList) {
					itemBean.setCheck(false);
					itemList.set(position, itemBean);
				}
				item.setCheck(true);
				itemList.set(position, item);
				adapter.notifyDataSetChanged();

				if (listener != null)
					listener.onItemClick(parent, view, position, id);
			}
		});
		dialog.show();
	}

	/**
	 * Unlike the other helpers, this dismisses the held dialog even when it is not showing, then
	 * drops the reference.
	 */
	public void cancel() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
