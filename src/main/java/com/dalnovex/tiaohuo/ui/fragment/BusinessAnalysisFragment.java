/*
 * Shows a business report as a list with a pie chart in its header. The arguments supply the date
 * range, tenant, user, shop, report type and chart metric, and one "TMBAnlyReport" socket request
 * fetches the rows. onCreateView builds the list, adapter and chart in initView, then initData
 * reads the arguments and starts the request. When the request succeeds, the rows go into the
 * adapter and updateChat draws each row's share of the chosen metric.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.adapter.BusinessAnalysisAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ScreenHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.model.BusinessAnalysis;
import com.dalnovex.tiaohuo.socket.SocketDataTask;
import com.dalnovex.tiaohuo.view.PieChartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xclcharts.chart.PieData;

public class BusinessAnalysisFragment extends BaseFragment {

	public static final String TAG = BusinessAnalysisFragment.class
			.getSimpleName();
	private FrameLayout headView;
	private ListView listview;
	private PieChartView pieChat;
	private BusinessAnalysisAdapter adapter;

	private String beginDate = "";
	private String endDate = "";
	private String tenantId = "";
	private String username = "";
	private String shopId = "";
	/**
	 * Sent as REPORT_TYPE.
	 */
	private String reportType = "1";
	/**
	 * 1: kll, 2: mny, 3: price, 4: amt
	 */
	private String chart = "1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_business_analysis, container, false);
		initView(view);
		// initData must run after initView, because the success handler writes into adapter and
		// pieChat.
		initData();
		return view;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void initData() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Unlike chart, these fields are read without a default, so a key missing from the
			// bundle sets the field to null.
			beginDate = bundle.getString("beginDate");
			endDate = bundle.getString("endDate");
			tenantId = bundle.getString("tenantId");
			username = bundle.getString("username");
			shopId = bundle.getString("shopId");
			reportType = bundle.getString("reportType");
			// A key missing from the bundle keeps the default set above.
			chart = bundle.getString("chart", chart);
		}
		getBusinessData();
	}

	@Override
	protected void initView(View view) {
		headView = new FrameLayout(context);
		int w = AbsListView.LayoutParams.MATCH_PARENT;
		// Integer arithmetic gives half the screen height, so a 1920 px screen gets a 960 px chart
		// header.
		int h = ScreenHelper.getScreenHeightPix(context) * 1 / 2;
		headView.setLayoutParams(new AbsListView.LayoutParams(w, h));

		listview = (ListView) view.findViewById(R.id.listview);
		// Added before setAdapter, which older Android versions require for header views.
		listview.addHeaderView(headView);

		adapter = new BusinessAnalysisAdapter(context,
				new ArrayList<BusinessAnalysis>());
		listview.setAdapter(adapter);

		pieChat = new PieChartView(context);
		headView.addView(pieChat);
	}

	private void getBusinessData() {
		SocketDataTask task = new SocketDataTask("TMBAnlyReport",
				new BaseHandler() {
					@Override
					protected void handleSuccess(String content) {
						// The progress indicator is closed first, before parsing, so it also goes
						// away when parsing throws.
						ProgressHelper.getInstance().cancel();
						try {
							JSONObject object = new JSONObject(content);
							String msg = "";
							// "content" is itself a JSON text that is parsed again, and its "data"
							// value is parsed once more as an array.
							if (object.has("content")) {
								msg = object.getString("content");
							}
							if (object.getString("type").equals("success")) {
								JSONObject data = new JSONObject(msg);
								if (data.has("data")) {
									JSONArray ary = new JSONArray(data
											.getString("data"));
									// Rows are appended to what the adapter already holds. A row
									// missing any of the five keys throws JSONException, which is
									// caught below; rows added before it stay in the adapter, but
									// notify and updateChat are skipped.
									for (int i = 0; i < ary.length(); i++) {
										JSONObject obj = ary.getJSONObject(i);
										BusinessAnalysis item = new BusinessAnalysis();
										item.setName(obj.getString("name"));
										item.setAmt(obj.getString("amt"));
										item.setPrice(obj.getString("price"));
										item.setKll(obj.getString("kll"));
										item.setMny(obj.getString("mny"));
										adapter.add(item);
									}
									adapter.notifyDataSetChanged();
									updateChat();
								}
							} else {
								Helper.showMsg(context, msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void handleFail() {
						ProgressHelper.getInstance().cancel();
						Helper.showMsg(context, "获取数据失败");
					}

					@Override
					protected void handleConnect() {
						ProgressHelper.getInstance().show(context, false);
					}
				});
		// Each parameter is a name, a type tag and a string value; only tenantId is tagged
		// "integer".
		task.setParam("tenantId", "integer", tenantId);
		task.setParam("username", "string", username);
		task.setParam("D1", "string", beginDate);
		task.setParam("D2", "string", endDate);
		task.setParam("SHOP_ID", "string", shopId);
		task.setParam("REPORT_TYPE", "string", reportType);
		// DATA_TYPE uses the same chart code that updateChat switches on, so the server data and
		// the pie use the same metric.
		task.setParam("DATA_TYPE", "string", chart);
		task.execute();
	}

	/**
	 * Ten colors; each slice picks one at random, so slices can share a color and the colors
	 * change on every redraw.
	 */
	private int[] colors = new int[] { Color.rgb(255, 255, 115),
			Color.rgb(122, 255, 77), Color.rgb(77, 255, 255),
			Color.rgb(0, 178, 178), Color.rgb(64, 64, 0),
			Color.rgb(178, 0, 0), Color.rgb(255, 207, 191),
			Color.rgb(191, 255, 203), Color.rgb(255, 38, 255),
			Color.rgb(207, 191, 205) };

	/**
	 * Makes two passes over the adapter's rows: the first sums the chosen metric, the second turns
	 * each row into a percentage of that sum. For example, kll values 30 and 10 give a total of 40
	 * and slices of 75 and 25. A zero total, or a chart code outside 1 to 4, leaves every slice at
	 * 0.
	 */
	private void updateChat() {
		List<PieData> chartData = new ArrayList<PieData>();
		double total = 0;
		for (BusinessAnalysis item : adapter.getList()) {
			switch (chart) {
			case "1":
				total += Double.parseDouble(item.getKll());
				break;
			case "2":
				total += Double.parseDouble(item.getMny());
				break;
			case "3":
				total += Double.parseDouble(item.getPrice());
				break;
			case "4":
				total += Double.parseDouble(item.getAmt());
				break;
			}
		}
		for (BusinessAnalysis item : adapter.getList()) {
			double sliceValue = 0;
			switch (chart) {
			case "1":
				if (total != 0) {
					sliceValue = Double.parseDouble(item.getKll()) * 100
							/ total;
				}
				break;
			case "2":
				if (total != 0) {
					sliceValue = Double.parseDouble(item.getMny()) * 100
							/ total;
				}
				break;
			case "3":
				if (total != 0) {
					sliceValue = Double.parseDouble(item.getPrice()) * 100
							/ total;
				}
				break;
			case "4":
				if (total != 0) {
					sliceValue = Double.parseDouble(item.getAmt()) * 100
							/ total;
				}
				break;
			}
			// Each slice is labelled with the row name and holds its percentage.
			PieData data = new PieData("", item.getName(), sliceValue,
					colors[(int) (Math.random() * colors.length)],
					false);
			chartData.add(data);
		}
		pieChat.chartUpdate(chartData);
		// invalidate asks the view to redraw with the new data.
		pieChat.invalidate();
	}
}
