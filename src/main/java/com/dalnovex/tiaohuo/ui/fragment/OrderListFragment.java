/*
 * Lists orders one page at a time for the status category given by the "type" argument, in a
 * pull-to-refresh XListView. onActivityCreated turns the type into up to four filters and then
 * loads page 1. It runs after onCreateView, so the list and adapter already exist. getOrders sends
 * only the filters that are not empty, plus pageNumber and a page size of 15. Refresh resets
 * currPage to 1 and replaces the rows, while load-more advances currPage and appends; isLoadMore
 * tells the reply handler which of the two to do. Tapping a row opens OrderDetailActivity with
 * request code 1. An OK result carrying an id removes that order through removeById, which
 * OnGoingOrderFragment also calls.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.adapter.OrderListAdapter;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Order;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment {
	public static final String TAG = OrderListFragment.class.getSimpleName();

	private XListView listview;
	
	private OrderListAdapter adapter;
	// type 1:待发货 2:待付款 3:已发货 4:退款中 5:已完成 6:已取消
	private int type;
	// 订单状态 
	private String orderStatus; 
	// 发货状态 
	private String shippingStatus;
	// 支付状态
	private String paymentStatus; 
	// 是否超时 
	private String hasExpired;
	/**
	 * True only from onLoadMore until stopLoading; it decides whether a reply appends rows or
	 * replaces them.
	 */
	private boolean isLoadMore = false;
	/**
	 * The page number sent to the server, counted from 1.
	 */
	private int currPage = 1;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments, type stays 0, no filter is set, and the request carries only the
			// paging parameters.
			type = args.getInt("type");
		}
		// Example: type 1 sends orderStatus=confirmed and shippingStatus=unshipped, and leaves
		// paymentStatus and hasExpired out.
		if (type == 1) {
			orderStatus = "confirmed";
			shippingStatus = "unshipped";
		} else if (type == 2) {
			orderStatus = "unconfirmed";
			// hasExpired is sent as the text "false".
			hasExpired = String.valueOf(false);
		} else if (type == 3) {
			orderStatus = "confirmed";
			shippingStatus = "shipped";
		} else if (type == 4) {
			orderStatus = "confirmed";
			paymentStatus="refundApply";
		} else if (type == 5) {
			orderStatus = "completed";
		} else if (type == 6) {
			orderStatus = "cancelled";
		}
		initData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ongoing_order_list,
				container, false);
		initView(view);
		return view;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void initData() {
			getOrders();
	}

	@Override
	protected void initView(View view) {
		listview = (XListView) view.findViewById(R.id.listview);
		
		// The adapter starts empty and is filled only by getOrders replies.
		adapter = new OrderListAdapter(context, new ArrayList<Order>());
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the list header
				Order order = adapter.getList().get(position - 1);
				if (order != null) {
					Intent intent = new Intent();
					intent.setClass(context, OrderDetailActivity.class);
					intent.putExtra("id", String.valueOf(order.getId()));
					intent.putExtra("sn", order.getSn());
					startActivityForResult(intent, 1);
				}
			}
		});

		// Load-more stays off until a reply leaves a multiple of 15 rows in the list.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// isLoadMore is still false here, so the reply replaces the current rows.
				currPage = 1;
				getOrders();
			}

			@Override
			public void onLoadMore() {
				isLoadMore = true;
				// The page number goes up before the request; the reply handlers step it back if
				// that page is not added.
				currPage +=1;
				getOrders();
			}
		});
	}
	/**
	 * Clears the load-more flag and ends both the refresh and load-more indicators; every reply
	 * path ends here.
	 */
	private void stopLoading() {
		isLoadMore = false;
		listview.stopLoadMore();
		listview.stopRefresh();

	}

	private void getOrders()
	{
		String url=Configs.host+"ajax/member/trade/list.jhtml";
		RequestDataTask task=new RequestDataTask(url,new BaseHandler(){	
			@Override
			protected void handleSuccess(String data) {
				
				List<Order> orders = Order.parse(data);
				if(orders!=null)
				{
					if (!isLoadMore) {
						adapter.removeAll();
					}
					adapter.addAll(orders);
					adapter.notifyDataSetChanged();
					// Checks the total row count, not the size of this page. Example: 30 rows
					// gives 30 % 15 == 0 and enables load-more, while 37 rows or 0 rows disables
					// it.
					if (adapter.getList().size() <= 0
							|| adapter.getList().size() % 15 != 0) {
						listview.setPullLoadEnable(false);
					} else {
						listview.setPullLoadEnable(true);
					}
				}
				else if (isLoadMore)
				{
					currPage -= 1; // the page that could not be read is asked for again
				}
				stopLoading();
			}
			
			@Override
			protected void handleFail() {
				if (isLoadMore) currPage -= 1; // the failed page is asked for again
				stopLoading();
			}		
			@Override
			protected void handleConnect() {

			}
		});
		// Null or empty filters are left out of the request.
		if (!TextUtils.isEmpty(orderStatus))
		{
			task.setParam("orderStatus",orderStatus);
		}
		if (!TextUtils.isEmpty(shippingStatus))
		{
			task.setParam("shippingStatus",shippingStatus);
		}
		if (!TextUtils.isEmpty(paymentStatus))
		{
			task.setParam("paymentStatus",paymentStatus);
		}
		if (!TextUtils.isEmpty(hasExpired))
		{
			task.setParam("hasExpired",hasExpired);
		}		
		task.setParam("pageNumber",String.valueOf(currPage));
		// The page size of 15 matches the % 15 test in the reply handler.
		task.setParam("pageSize","15");
		addRequest(task);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail opened from this list answers here (support-v4 r7 routes it to this fragment).
		if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK && data != null) removeById(data.getStringExtra("id"));
	}
	/**
	 * Matches by comparing the text form of each order id with id and removes only the first
	 * match. A null or unknown id removes nothing, but the list is still refreshed.
	 */
	public void removeById(String id)
	{
		for(Order temp:adapter.getList())
		{
			if(String.valueOf(temp.getId()).equals(id))
			{
				adapter.getList().remove(temp);
				// The loop stops right after the removal, so it never goes on over the changed
				// list.
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}
}
