/*
 * Lists products from the product-list endpoint in pages of 15, for the list type given in the
 * arguments, and lets each row add a chosen quantity to the cart. The first page loads in
 * onActivityCreated only when the load argument is true; otherwise search, pull-to-refresh or
 * display fill the list. currPage is shared by refresh, load-more, search and the reply handler:
 * page 1 replaces the rows, later pages append, and a failed later page steps currPage back. A
 * successful add-to-cart reports the quantity to the CartListener and resets that row's counter to
 * 0.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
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

public class ShopListFragment extends BaseFragment {

	public static final String TAG = ShopListFragment.class.getSimpleName();

	private XListView listview;
	private ShopListAdapter adapter;
	private CartListener listener;

	/**
	 * When empty, no keyword parameter is sent.
	 */
	private String keyword = "";
	/**
	 * List type from the arguments; it is 0 when none are given and is sent as listType with every
	 * request.
	 */
	private int type;
	private int currPage = 1;
	/**
	 * When false, nothing is fetched until search or a refresh is triggered.
	 */
	private boolean load = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read after onCreateView has run, so the adapter exists before the first request is made.
		Bundle bundle = getArguments();
		if (bundle != null) {
			type = bundle.getInt("type");
			load = bundle.getBoolean("load");
		}

		if (load) {
			currPage = 1;
			getProducts();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ongoing_order_list,
				container, false);
		initView(view);

		return view;
	}

	public void setCartListener(CartListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initView(View view) {
		listview = (XListView) view.findViewById(R.id.listview);
		// Starts empty; getProducts and display fill it.
		adapter = new ShopListAdapter(context, new ArrayList<ProductModel>());
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		listview.setPullLoadEnable(false);
		// Refresh is on from the start, while load-more waits for a reply that leaves a full
		// multiple of 15 rows.
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				currPage = 1;
				getProducts();
			}

			@Override
			public void onLoadMore() {
				currPage++;
				getProducts();
			}
		});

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

						// A quantity of 0 is refused before any request is made.
						if (count == 0) {
							Helper.showMsg(context, "购买数量必须大于0");
							return;
						}

						ProductModel product = adapter
								.getList().get(position);
						// The row view is passed so the success handler can reset its counter.
						addCart(parentV, product.getId(), count);
					}
				});
	}

	private void stopLoading() {
		listview.stopLoadMore();
		listview.stopRefresh();
	}

	public void search(String keyword) {
		this.keyword = keyword;
		// A new keyword restarts at page 1, so the reply replaces the current rows.
		currPage = 1;

		getProducts();
	}

	public void display(List<ProductModel> list) {
		// Rows are added without clearing, and a null list is ignored.
		if (list != null) {
			adapter.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	private void getProducts() {
		String url = Configs.host + "ajax/product/list.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				List<ProductModel> list = ProductModel.parse(data);
				// When parse gives null, the rows and load-more stay as they were, but the
				// indicators still stop.
				if (list != null) {
					// Page 1, from a refresh, a search or the first load, clears the rows first;
					// later pages append.
					if (currPage == 1) {
						adapter.removeAll();
					}
					adapter.addAll(list);
					adapter.notifyDataSetChanged();

					// The total row count is tested, not this page: 15 and then 30 rows enable
					// load-more, while 15 plus a short page of 7 gives 22 and disables it.
					if (adapter.getList().size() > 0
							&& adapter.getList().size() % 15 == 0) {
						listview.setPullLoadEnable(true);
					} else {
						listview.setPullLoadEnable(false);
					}
				}

				stopLoading();
			}

			@Override
			protected void handleFail() {
				if (currPage > 1) currPage--; // the failed page is asked for again
				stopLoading();
			}

			@Override
			protected void handleConnect() {
			}

		});

		if (!TextUtils.isEmpty(keyword)) {
			task.setParam("keyword", keyword);
		}
		task.setParam("listType", String.valueOf(type));
		task.setParam("type", "b2b"); // was a second "listType", which overwrote the tab type
		task.setParam("pageNumber", String.valueOf(currPage));
		// A page size of 15 matches the multiple checked in handleSuccess.
		task.setParam("pageSize", "15");
		// Handed to the base fragment's addRequest instead of being executed directly.
		addRequest(task);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void addCart(final View parentV, String id, final int count) {
		String url = Configs.host + "ajax/cart/add.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url,
				new BaseHandler() {

					@Override
					protected void handleSuccess(String data) {
						// 请求网络成功后，取消加载框
						ProgressHelper.getInstance().cancel();

						Status status = Status.parse(data);
						if (status != null && status.getType().equals("success")) {
							if (listener != null) {
								listener.onAddCart(count);
							}

							// The row's counter goes back to 0 once the cart accepts the item.
							TextView txvCount = (TextView) parentV
									.findViewById(R.id.txv_count);
							txvCount.setText(String.valueOf("0"));
						}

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
		task.setParam("id", id);
		task.setParam("quantity", String.valueOf(count));
		addRequest(task);
	}

	/**
	 * Implemented by the host to learn how many items a successful add placed in the cart; this
	 * fragment and the dialog both call it only after a success reply.
	 */
	public interface CartListener {
		void onAddCart(int count);
	}

}
