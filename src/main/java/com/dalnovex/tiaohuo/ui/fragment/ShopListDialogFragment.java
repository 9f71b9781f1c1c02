/*
 * Shows a given list of products in a title-less dialog where each row has a quantity counter and
 * a buy button. setData works before or after the view exists: before, the list is kept and handed
 * to the adapter in initView; after, it is passed to the adapter's addAll. A buy posts the product
 * id and quantity to the cart endpoint. A success reply passes the quantity to the registered
 * CartListener and closes the dialog, and every reply ends with the server's message or a generic
 * failure text.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.adapter.ShopListAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.ProductModel;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class ShopListDialogFragment extends DialogFragment {

	public static final String TAG = ShopListDialogFragment.class
			.getSimpleName();

	/**
	 * Taken from the hosting activity in onCreateView and used for the adapter, the messages and
	 * the spinner.
	 */
	private Context context;
	private XListView listview;
	private ShopListAdapter adapter;
	private ShopListFragment.CartListener listener;
	/**
	 * Set by setData; if it is still null when the view is built, an empty list is used instead.
	 */
	private List<ProductModel> list;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must be set before initView, which builds the adapter with it.
		context = getActivity();

		// Requested before the content view is returned, as the no-title window feature requires.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.fragment_ongoing_order_list,
				container, false);
		initView(view);

		return view;
	}

	public void setCartListener(ShopListFragment.CartListener listener) {
		this.listener = listener;
	}

	public void setData(List<ProductModel> list) {
		this.list = list;

		// adapter is null until onCreateView runs; until then the list waits in the field for
		// initView.
		if (adapter != null) {
			adapter.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	protected void initView(View view) {
		if (list == null) {
			list = new ArrayList<ProductModel>();
		}

		listview = (XListView) view.findViewById(R.id.listview);
		adapter = new ShopListAdapter(context, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// The dialog shows a fixed list, so both pull gestures stay off.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);

		adapter.setOnInViewClickListener(R.id.txv_minus,
				new BaseListAdapter.onInternalClickListener() {
					@Override
					public void OnClickListener(View parentV, View v,
							Integer position, Object values) {
						TextView txvCount = (TextView) parentV
								.findViewById(R.id.txv_count);
						int count = Integer.parseInt(txvCount.getText()
								.toString());
						// Decrements stop at 0, so this button never makes the count negative.
						if (count != 0) {
							count -= 1;
							txvCount.setText(String.valueOf(count));
						}
					}
				});

		adapter.setOnInViewClickListener(R.id.txv_plus,
				new BaseListAdapter.onInternalClickListener() {
					@Override
					public void OnClickListener(View parentV, View v,
							Integer position, Object values) {
						TextView txvCount = (TextView) parentV
								.findViewById(R.id.txv_count);
						int count = Integer.parseInt(txvCount.getText()
								.toString());
						// Increments have no upper limit.
						txvCount.setText(String.valueOf(count + 1));
					}
				});

		adapter.setOnInViewClickListener(R.id.btn_buy,
				new BaseListAdapter.onInternalClickListener() {
					@Override
					public void OnClickListener(View parentV, View v,
							Integer position, Object values) {
						TextView txvCount = (TextView) parentV
								.findViewById(R.id.txv_count);
						int count = Integer.parseInt(txvCount.getText()
								.toString());

						// A quantity of 0 sends nothing and only shows a message.
						if (count == 0) {
							Helper.showMsg(context, "购买数量必须大于0");
							return;
						}

						// position indexes the adapter's current list, which holds the rows given
						// through setData.
						ProductModel product = adapter
								.getList().get(position);
						addCart(product.getId(), count);
					}
				});
	}

	private void stopLoading() {
		listview.stopLoadMore();
		listview.stopRefresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * count is final so the reply handler can pass it to the listener.
	 */
	private void addCart(String id, final int count) {
		String url = Configs.host + "ajax/cart/add.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url,
				new BaseHandler() {

					@Override
					protected void handleSuccess(String data) {
						// 请求网络成功后，取消加载框
						ProgressHelper.getInstance().cancel();

						Status status = Status.parse(data);
						// Only a parsed reply whose type is success notifies the listener and
						// dismisses; the message below is shown in every case.
						if (status != null && status.getType().equals("success")) {
							if (listener != null) {
								listener.onAddCart(count);
							}
							ShopListDialogFragment.this.dismiss();
						}

						// A null Status means the reply did not parse, so the generic failure text
						// is shown.
						if (status != null) {
							Helper.showMsg(context, status.getContent());
						} else {
							Helper.showMsg(context, "添加购物车失败，请重试");
						}
					}

					@Override
					protected void handleFail() {
						// 请求网络失败后，取消加载框
						ProgressHelper.getInstance().cancel();

						Helper.showMsg(context, "添加购物车失败，请重试");
					}

					@Override
					protected void handleConnect() {
						// 加入缓冲提示
						ProgressHelper.getInstance().show(context, false);
					}
				});
		// Only the product id and the quantity are posted.
		task.setParam("id", id);
		task.setParam("quantity", String.valueOf(count));
		task.execute();
	}

}
