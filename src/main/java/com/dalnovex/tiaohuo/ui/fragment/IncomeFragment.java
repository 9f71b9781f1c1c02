/*
 * Shows a paged income report fetched over a socket in two steps. getIncomeName first asks
 * TMBPayment for the payment names (id and name) and gives them to the adapter. Only when that
 * succeeds does it call getIncomeList, which asks TMBRecvReport for one page of rows using the
 * filters read from the arguments. The no-data panel doubles as a retry: it appears when a request
 * ends with no rows, and tapping it starts over from the names step at page 1. The progress dialog
 * opened by initData or by a retry stays up across both steps, and whichever reply ends the chain
 * closes it.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.adapter.InComeAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.model.IncomeBean;
import com.dalnovex.tiaohuo.model.Payment;
import com.dalnovex.tiaohuo.socket.SocketDataTask;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeFragment extends BaseFragment {

	public static final String TAG = IncomeFragment.class.getSimpleName();

	private InComeAdapter adapter;

	private XListView listview;

	private LinearLayout linearNodata;

	/**
	 * Filters from the arguments; Bundle.getString gives null for an absent key, so these defaults
	 * hold only when no arguments are passed.
	 */
	private String beginDate = "";
	private String endDate = "";
	private String tenantId = "";
	private String username = "";
	private String shopId = "";
	private String sortId = "";
	private String status = "";
	private String reportType = "1";

	/**
	 * 1-based page sent as PageNumber; a load-more whose reply adds no rows steps it back.
	 */
	private int pageNum = 1;


	private boolean isLoadMore = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stock_result, container, false);
		initView(view);
        // initData runs right after initView, so the views and the adapter it uses already exist.
        initData();
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Retry: hide the panel, show progress, and rerun both steps from page 1.
		if (id == R.id.linear_no_data) {
			linearNodata.setVisibility(View.GONE);
			ProgressHelper.getInstance().show(context, false);
			pageNum = 1;
			getIncomeName();
		} 
	}

	@Override
	protected void initData() {
		Bundle extras = getArguments();
		if (extras != null) {
			beginDate = extras.getString("beginDate");
			endDate = extras.getString("endDate");
			tenantId = extras.getString("tenantId");
			username = extras.getString("username");
			shopId = extras.getString("shopId");
			sortId = extras.getString("sortId");
			status = extras.getString("status");
			reportType = extras.getString("reportType");
		}
		ProgressHelper.getInstance().show(context, false);
		pageNum = 1;
		getIncomeName();
	}

	@Override
	protected void initView(View view) {
		linearNodata = (LinearLayout) view.findViewById(R.id.linear_no_data);
        linearNodata.setVisibility(View.GONE);
        linearNodata.setOnClickListener(this);
		
		listview = (XListView) view.findViewById(R.id.listview);
		List<IncomeBean> dataList = new ArrayList<>();
		adapter = new InComeAdapter(context, dataList);
		listview.setAdapter(adapter);
		// Both pull gestures start off; a reply with rows turns refresh on, and a full page of 20
		// turns load-more on.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		listview.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				pageNum = 1;
				// Refresh reloads the rows only; the payment names from the first step are kept.
				getIncomeList();
			}

			@Override
			public void onLoadMore() {
				pageNum++;
				getIncomeList();
				isLoadMore = true;
			}
		});
	}

	public void getIncomeName() {
		SocketDataTask task = new SocketDataTask("TMBPayment", new BaseHandler() {

			@Override
			protected void handleConnect() {
				linearNodata.setVisibility(View.GONE);
			}

			@Override
			protected void handleSuccess(String data) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					String content = "";
					if (jsonObject.has("content")) {
						content = jsonObject.getString("content");
					}

					// A response without "type" throws; no rows are requested in that case, and the
					// retry panel is shown.
					if (jsonObject.getString("type").equals("success")) {
						// content is itself a JSON string whose data field is again a JSON array
						// string, hence the nested parses.
						JSONObject o = new JSONObject(content);
						if (o.has("data")) {
							List<Payment> paymentList = new ArrayList<>();
							JSONArray jsonArray = new JSONArray(o.getString("data"));

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject paymentObject = jsonArray.getJSONObject(i);
								Payment pay = new Payment();
								// An entry without id or name throws, which skips the rest of the
								// loop and ends in handleFail.
								pay.setId(paymentObject.getString("id"));
								pay.setName(paymentObject.getString("name"));
								paymentList.add(pay);
							}
							adapter.setPaymentList(paymentList);
							// Rows are requested only after the names are set; the return skips
							// the handleFail below, and the progress dialog stays up for the
							// second request.
							getIncomeList();
							return;
						}
					} else {
						// A non-success type shows the server's content as the message, then falls
						// through to handleFail.
						ProgressHelper.getInstance().cancel();
						Helper.showMsg(context, content);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// No names, so no rows: ends as a failure does, with the retry panel.
				handleFail();
			}

			@Override
			protected void handleFail() {
				// Also reached from handleSuccess when no names were read; the panel shows only if
				// no rows are loaded yet.
				onComplete();
				ProgressHelper.getInstance().cancel();
				isLoadMore = false;
				if (adapter.getList().size() == 0) {
					linearNodata.setVisibility(View.VISIBLE);
				} else {
					linearNodata.setVisibility(View.GONE);
				}
			}
		});
		task.setParam("tenantId", "integer", tenantId);
		task.setParam("username", "string", username);
		task.execute();
	}

	private void getIncomeList() {
		SocketDataTask task = new SocketDataTask("TMBRecvReport", new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				onComplete();
				ProgressHelper.getInstance().cancel();
				try {
					JSONObject jsonObject = new JSONObject(data);
					String content = "";
					if (jsonObject.has("content")) {
						content = jsonObject.getString("content");
					}
					if (jsonObject.getString("type").equals("success")) {
						JSONObject o = new JSONObject(content);
						if (o.has("data")) {
							JSONArray jsonArray = new JSONArray(o.getString("data"));
							List<IncomeBean> tmpList = new ArrayList<>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject incomeObject = jsonArray.getJSONObject(i);
								IncomeBean income = new IncomeBean();
								// Every field is read with getString, so one row missing any of
								// them throws and none of this page's rows are added.
								income.setName(incomeObject.getString("name"));
								income.setTotal(incomeObject.getString("total"));
								income.setCash(incomeObject.getString("cash"));
								income.setPAY_B(incomeObject.getString("PAY_B"));
								income.setPAY_C(incomeObject.getString("PAY_C"));
								income.setPAY_D(incomeObject.getString("PAY_D"));
								income.setPAY_E(incomeObject.getString("PAY_E"));
								income.setPAY_F(incomeObject.getString("PAY_F"));
								income.setPAY_G(incomeObject.getString("PAY_G"));
								income.setPAY_H(incomeObject.getString("PAY_H"));
								income.setPAY_I(incomeObject.getString("PAY_I"));
								income.setPAY_J(incomeObject.getString("PAY_J"));
								tmpList.add(income);
							}

							// A refresh or first load clears the list; a load-more keeps it and
							// appends.
							if (!isLoadMore) {
								adapter.removeAll();
							}
							// Cleared before the trailing check below, so a page that did add rows
							// does not step pageNum back.
							isLoadMore = false;
							adapter.addAll(tmpList);

							if (adapter.getList().size() > 0) {
								linearNodata.setVisibility(View.GONE);
								listview.setPullRefreshEnable(true);
							} else {
								linearNodata.setVisibility(View.VISIBLE);
								listview.setPullRefreshEnable(false);
							}

							// Load-more depends on this reply alone: 20 or 40 rows enable it,
							// while 7 or 0 disable it.
							if (tmpList.size() > 0 && tmpList.size() % 20 == 0) {
								listview.setPullLoadEnable(true);
							} else {
								listview.setPullLoadEnable(false);
							}
							adapter.notifyDataSetChanged();
						}
					} else {
						Helper.showMsg(context, content);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A reply that added no rows: a load-more asks for that page again, and the next
				// refresh replaces the list.
				if (isLoadMore) pageNum--;
				isLoadMore = false;
			}

			@Override
			protected void handleFail() {
				onComplete();
				ProgressHelper.getInstance().cancel();
				if (isLoadMore) pageNum--; // the failed page is asked for again
				isLoadMore = false;
				if (adapter.getList().size() == 0) {
					linearNodata.setVisibility(View.VISIBLE);
				} else {
					linearNodata.setVisibility(View.GONE);
				}
			}

			@Override
			protected void handleConnect() {
				linearNodata.setVisibility(View.GONE);
			}
		});
		task.setParam("tenantId", "integer",tenantId);
		task.setParam("username","string",username);
		task.setParam("D1", "integer",beginDate);
		task.setParam("D2", "integer",endDate);
		task.setParam("SHOP_ID", "string",shopId);
		task.setParam("REPORT_TYPE", "integer",reportType);
		task.setParam("PageNumber", "integer",String.valueOf(pageNum));
		task.execute();
	}

	/**
	 * Stops both pull indicators; the null check covers a call made before initView has set
	 * listview.
	 */
	public void onComplete() {
		if (listview != null) {
			listview.stopLoadMore();
			listview.stopRefresh();
		}
	}
}
