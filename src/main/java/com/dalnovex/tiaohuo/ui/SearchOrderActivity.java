/*
 * Searches orders by keyword within one status filter and opens a tapped order's detail screen.
 * initData() turns the intent's type into the orderStatus, shippingStatus, paymentStatus and
 * hasExpired filters. getOrders() sends only the non-empty filters, together with the keyword and
 * paging parameters. search() restarts at page 1, and a pull-up advances currPage with isLoadMore
 * set. The response either appends to the adapter's contents or replaces them, and then
 * stopLoading() clears the flag.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.adapter.OrderListAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Order;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class SearchOrderActivity extends BaseActivity {
	private Button btnSearch, btnBack;
	private EditText edtSearch;
	private XListView listview;
	private int type;
	private OrderListAdapter adapter;
	/**
	 * Filter values set by initData. Those left null are omitted from the request.
	 */
	private String orderStatus;
	private String shippingStatus;
	private String paymentStatus;
	private String hasExpired;
	private boolean isLoadMore = false;
	private int currPage = 1;
	private String keyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);
		
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_search) {
			search();
		} else if (id == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void initView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		
		edtSearch = (EditText) findViewById(R.id.edt_search);
		edtSearch.setHint("用户名、订单号、提货码、收货人");
		
		listview = (XListView) findViewById(R.id.listview);
		adapter = new OrderListAdapter(context, new ArrayList<Order>());
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The list position is shifted down by one. The detail screen gets the order's id
				// as a string, plus its sn.
				Order order = adapter.getList().get(position-1);
				if(order != null) {
					Intent intent = new Intent();
					intent.setClass(context, OrderDetailActivity.class);
					intent.putExtra("id", String.valueOf(order.getId()));
					intent.putExtra("sn", order.getSn());
					startActivityForResult(intent, 1);
				}
			}
		});
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		listview.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				isLoadMore = true;
				currPage ++;
				getOrders();
			}
		});
	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		if(intent != null) {
			type = intent.getIntExtra("type", 1);
		}
		
		// Type to filter: 1 is confirmed and unshipped, 2 is unconfirmed and not expired, 3 is
		// confirmed and shipped, 4 is confirmed with refundApply payment, 5 is completed, and 6 is
		// cancelled. Any other type sets no filter, so only the keyword and paging are sent.
		if(type == 1) {
			orderStatus = "confirmed";
			shippingStatus = "unshipped";
		} else if(type == 2) {
			orderStatus = "unconfirmed";
			hasExpired = String.valueOf(false);
		} else if(type == 3) {
			orderStatus = "confirmed";
			shippingStatus = "shipped";
		} else if(type == 4) {
			orderStatus = "confirmed";
			paymentStatus = "refundApply";
		} else if(type == 5) {
			orderStatus = "completed";
		} else if(type == 6) {
			orderStatus = "cancelled";
		}
	}
	
	private void search() {
		keyword = edtSearch.getText().toString();
		
		// Empty text shows a prompt and sends nothing. Otherwise the search restarts at page 1.
		if(TextUtils.isEmpty(keyword)) {
			Helper.showMsg(context, "请输入搜索关键字");
			return;
		}
		
		currPage = 1;
		getOrders();
	}
	
	private void getOrders() {
		String url = Configs.host + "ajax/member/trade/list.jhtml";
		
		RequestDataTask task = new RequestDataTask(url, 
				new BaseHandler() {
					
					@Override
					protected void handleConnect() {}
					
					@Override
					protected void handleFail() {
						if(isLoadMore) currPage --; // the failed page is asked for again
						stopLoading();
					}
					
					@Override
					protected void handleSuccess(String data) {
						List<Order> orders = Order.parse(data);
						
						if(orders != null) {
							// One adapter is kept and cleared for each new search, so the click
							// listener always indexes the list that is shown.
							if(!isLoadMore) {
								adapter.removeAll();
							}
							adapter.addAll(orders);
							adapter.notifyDataSetChanged();
							
							// Pull-up is enabled only when the total is a nonzero multiple of 15.
							// For example, 45 orders enables it, while 44 disables it.
							if(adapter.getList().size() > 0 && (adapter.getList().size()%15==0)) {
								listview.setPullLoadEnable(true);
							} else {
								listview.setPullLoadEnable(false);
							}
						} else if(isLoadMore) {
							currPage --; // the page that could not be read is asked for again
						}
						
						stopLoading();
					}
				});
		
		if(!TextUtils.isEmpty(orderStatus)) {
			task.setParam("orderStatus", orderStatus);
		}
		if(!TextUtils.isEmpty(shippingStatus)) {
			task.setParam("shippingStatus", shippingStatus);
		}
		if(!TextUtils.isEmpty(paymentStatus)) {
			task.setParam("paymentStatus", paymentStatus);
		}
		if(!TextUtils.isEmpty(hasExpired)) {
			task.setParam("hasExpired", hasExpired);
		}
		task.setParam("pageNumber", String.valueOf(currPage));
		task.setParam("pageSize", "15");
		// The keyword is sent only when set, and search() ensures it is set for every request it
		// starts.
		if(!TextUtils.isEmpty(keyword)) {
			task.setParam("keyword", keyword);
		}
		addRequest(task);
	}
	
	private void stopLoading() {
		// Runs after every response, so that the next pull-up starts with a cleared flag.
		isLoadMore = false;
		listview.stopLoadMore();
		listview.stopRefresh();
	}
}
