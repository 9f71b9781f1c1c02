/*
 * Shows a paged sales report. The query values come from the fragment arguments, and getSaleList
 * sends them as a TMBSaleReport socket request together with pageNum. The reply handler turns each
 * row of content.data into a SaleBean in the list. initData, a tap on the empty view and
 * pull-to-refresh all reset pageNum to 1, while load-more increments it and sets isLoadMore so the
 * next reply appends instead of replacing. pageNum and isLoadMore are shared between the listeners
 * and the reply handlers, and a failed or empty load-more steps pageNum back so the same page is
 * asked for again.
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
import com.dalnovex.tiaohuo.adapter.SaleResultAdapter;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.model.SaleBean;
import com.dalnovex.tiaohuo.socket.SocketDataTask;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleFragment extends BaseFragment {

	public static final String TAG = SaleFragment.class.getSimpleName();

	private XListView listview;
	private SaleResultAdapter adapter;
	private LinearLayout linearNodata;

	/**
	 * Query values sent with every request; each starts empty and is replaced from the arguments
	 * in initData, where a missing key gives null.
	 */
	private String beginDate = "";
	private String endDate = "";
	private String tenantId = "";
	private String username = "";
	// 店铺号ID
	private String shopId = "";
	// 商品分类
	private String sortId = "";
	private String status = "";
	// 报表类型
	private String reportType = "1";
	// 页数（从1开始）
	private int pageNum = 1;
	// 加载更多标识符
	private boolean isLoadMore = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are built before initData so the first reply finds listview, adapter and the empty
		// view already set up.
		View view = inflater.inflate(R.layout.fragment_stock_result, container,
				false);
		initView(view);

		initData();

		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// 无数据时点击刷新
		if (id == R.id.linear_no_data) {
			linearNodata.setVisibility(View.GONE);
			ProgressHelper.getInstance().show(context, false);
			// Page 1 with isLoadMore false makes the reply replace the list rather than append.
			pageNum = 1;
			getSaleList();
		}
	}

	@Override
	protected void initData() {
		Bundle bundle = getArguments();
		// Without arguments the empty-string defaults are sent and reportType stays "1".
		if (bundle != null) {
			beginDate = bundle.getString("beginDate");
			endDate = bundle.getString("endDate");
			tenantId = bundle.getString("tenantId");
			username = bundle.getString("username");
			shopId = bundle.getString("shopId");
			sortId = bundle.getString("sortId");
			status = bundle.getString("status");
			reportType = bundle.getString("reportType");
		}

		// The spinner shown here is cancelled by handleSuccess or handleFail.
		ProgressHelper.getInstance().show(context, false);

		pageNum = 1;
		getSaleList();
	}

	@Override
	protected void initView(View view) {

		// 无数据时的提醒界面
		linearNodata = (LinearLayout) view.findViewById(R.id.linear_no_data);
		// Hidden until a reply leaves the list empty; tapping it reruns the page-1 query through
		// onClick.
		linearNodata.setVisibility(View.GONE);
		linearNodata.setOnClickListener(this);

		listview = (XListView) view.findViewById(R.id.listview);

		List<SaleBean> list = new ArrayList<SaleBean>();
		// The adapter starts with an empty list that replies fill through removeAll and addAll.
		adapter = new SaleResultAdapter(context, list);
		listview.setAdapter(adapter);

		// 不使用加载更多，这里设为false
		listview.setPullLoadEnable(false);

		// 有数据后才启用刷新
		listview.setPullRefreshEnable(false);
		listview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A refresh asks for page 1 again, and the reply replaces the rows because
				// isLoadMore is false.
				pageNum = 1;
				getSaleList();
			}

			@Override
			public void onLoadMore() {
				pageNum++;
				getSaleList();

				// Set after the request is started; the reply handler reads it to append rather
				// than replace, and to undo the increment if the page brings nothing.
				isLoadMore = true;
			}
		});
	}

	/**
	 * 获取销售报表内容
	 */
	private void getSaleList() {
		SocketDataTask dataTask = new SocketDataTask("TMBSaleReport",
				new BaseHandler() {

					@Override
					protected void handleSuccess(String data) {

						// The refresh and load-more indicators stop before parsing, so they end
						// even if parsing throws.
						onComplete();

						// 请求数据成功时，关闭进度条
						ProgressHelper.getInstance().cancel();

						try {
							JSONObject jsonObject = new JSONObject(data);

							// Without a content key, a success reply fails to parse as an object
							// and goes to the catch.
							String content = "";
							if (jsonObject.has("content")) {
								content = jsonObject.getString("content");
							}
							// A reply without "type" throws JSONException, which is logged.
							// Any type other than "success" leaves the list and empty view as they
							// were.
							if (jsonObject.getString("type").equals("success")) {
								JSONObject contentObject = new JSONObject(
										content);
								// Without a data array, the list, the empty view and the pull
								// settings stay as they were.
								if (contentObject.has("data")) {
									JSONArray jsonArray = new JSONArray(
											contentObject.getString("data"));
									List<SaleBean> tmpList = new ArrayList<SaleBean>();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject o = jsonArray
												.getJSONObject(i);
										SaleBean sale = new SaleBean();
										// Each field is read with getString, so a row missing any
										// key throws and the whole page is dropped before the
										// adapter is touched.
										sale.setAmount(o.getString("amount"));
										sale.setName(o.getString("name"));
										sale.setUnitName(o
												.getString("unitName"));
										sale.setPrice(o.getString("price"));
										sale.setMoney(o.getString("money"));
										sale.setProfit(o.getString("profit"));
										sale.setProfitRate(o
												.getString("profitRate"));
										tmpList.add(sale);
									}

									// A first page or refresh clears the old rows, while a
									// load-more keeps them.
									if (!isLoadMore) {
										adapter.removeAll();
									}
									// Cleared here so the check after the catch does not step
									// pageNum back for a page that was applied.
									isLoadMore = false;

									adapter.addAll(tmpList);

									// Pull-to-refresh is offered only when rows exist; with none,
									// the tap-to-retry view takes over.
									if (adapter.getList().size() > 0) {
										linearNodata.setVisibility(View.GONE);
										listview.setPullRefreshEnable(true);
									} else {
										linearNodata.setVisibility(View.VISIBLE);
										listview.setPullRefreshEnable(false);
									}

									// 如果list>0，并且是20的整数倍的数据时，可以加载更多
									if (tmpList.size() > 0
											&& tmpList.size() % 20 == 0) {
										listview.setPullLoadEnable(true);
									} else {
										listview.setPullLoadEnable(false);
									}

									adapter.notifyDataSetChanged();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A reply that added no rows: a load-more asks for that page again, and the
						// next refresh replaces the list.
						if (isLoadMore) pageNum--;
						isLoadMore = false;

					}

					@Override
					protected void handleFail() {

						onComplete();

						// 请求数据失败时，关闭进度条
						ProgressHelper.getInstance().cancel();
						if (isLoadMore) pageNum--; // the failed page is asked for again
						isLoadMore = false;
						// A failure keeps rows already shown; only an empty list brings up the
						// tap-to-retry view.
						if (adapter.getList().size() == 0) {
							linearNodata.setVisibility(View.VISIBLE);
						} else {
							linearNodata.setVisibility(View.GONE);
						}

					}

					@Override
					protected void handleConnect() {
						// 无数据是提示点击刷新的界面消失
						linearNodata.setVisibility(View.GONE);
					}

				});

		// 设置请求参数
		dataTask.setParam("tenantId", "integer", tenantId);
		// Every parameter goes as a string with a type label; the dates travel as D1 and D2 and
		// the page as PageNumber.
		dataTask.setParam("username", "string", username);
		dataTask.setParam("D1", "integer", beginDate);
		dataTask.setParam("D2", "integer", endDate);
		dataTask.setParam("SHOP_ID", "string", shopId);
		dataTask.setParam("SORT_ID", "string", sortId);
		dataTask.setParam("REPORT_TYPE", "integer", reportType);
		dataTask.setParam("PageNumber", "integer", String.valueOf(pageNum));

		// 启动请求
		dataTask.execute();

	}

	public void onComplete() {
		// The null check covers a call made before initView has set listview.
		if (listview != null) {
			listview.stopLoadMore();

			listview.stopRefresh();
		}
	}

}
