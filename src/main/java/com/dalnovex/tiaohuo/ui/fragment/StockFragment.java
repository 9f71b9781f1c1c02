/*
 * Shows a paged stock report fetched over a socket request, and lets the user retry, pull to
 * refresh or load the next page. initData reads the filter values from the fragment arguments,
 * resets to page 1 and calls getStockList; every later load also goes through getStockList. The
 * reply handlers share pageNum and isLoadMore with the list listener to decide whether new rows
 * replace or extend the adapter's list. They also switch the pull gestures and the no-data panel
 * on or off from the result.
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
import com.dalnovex.tiaohuo.adapter.StockAdapter;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.model.StockBean;
import com.dalnovex.tiaohuo.socket.SocketDataTask;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockFragment extends BaseFragment {

	public static final String TAG=StockFragment.class.getSimpleName();
	private XListView listview;
	private StockAdapter adapter;
	private LinearLayout linearNodata;

	/**
	 * Filter values sent as request parameters. Bundle.getString returns null for a missing key,
	 * so when arguments exist but lack a key, initData replaces that default with null.
	 */
	private String beginDate="";
	private String endDate="";
	private String tenantId="";
	private String username="";
	private String shopId="";
	private String sortId="";
	private String status="";
	private String reportType="1";

	/**
	 * One-based page number sent as PageNumber. Refresh and retry reset it to 1, load-more raises
	 * it, and a failed or empty load-more lowers it back.
	 */
	private int pageNum=1;
	/**
	 * True while a load-more reply is pending, so that the success handler appends rows instead of
	 * clearing the list first.
	 */
	private boolean isLoadMore=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_stock_result, container, false);
		initView(view);
		initData();
		return view;
	}


	@Override
	public void onClick(View v) {
		// Tapping the no-data panel retries from the first page with the progress dialog shown.
		if(v.getId()==R.id.linear_no_data)
		{
			linearNodata.setVisibility(View.GONE);
			ProgressHelper.getInstance().show(context, false);
			pageNum=1;
			getStockList();
		}
	}

	@Override
	protected void initData() {
		
		Bundle args=getArguments();
		if(args!=null)
		{
			beginDate=args.getString("beginDate");
			endDate=args.getString("endDate");
			tenantId=args.getString("tenantId");
			username=args.getString("username");
			shopId=args.getString("shopId");
			sortId=args.getString("sortId");
			status=args.getString("status");
			reportType=args.getString("reportType");
		}
		ProgressHelper.getInstance().show(context, false);
		pageNum=1;
		getStockList();
	}

	@Override
	protected void initView(View view) {
		
		linearNodata=(LinearLayout) view.findViewById(R.id.linear_no_data);
		linearNodata.setVisibility(View.GONE);
		linearNodata.setOnClickListener(this);

		listview=(XListView) view.findViewById(R.id.listview);
		List<StockBean> dataList=new ArrayList<StockBean>();
		adapter=new StockAdapter(context, dataList);
		listview.setAdapter(adapter);
		// Both pull gestures start disabled; the success handler enables them only after rows have
		// arrived.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		listview.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				pageNum=1;
				getStockList();
			}

			@Override
			public void onLoadMore() {
				pageNum++;
				getStockList();
				isLoadMore=true;
			}
		});
	}

	/**
	 * 获取库存数据
	 */
	private void getStockList() {

		SocketDataTask task=new SocketDataTask("TMBStorageReport", new BaseHandler() {

			@Override
			protected void handleSuccess(String result) {
				// The indicators and the progress dialog are stopped before parsing, so they end
				// even if the JSON throws.
				onComplete();
				ProgressHelper.getInstance().cancel();
				try {
					JSONObject jsonObject=new JSONObject(result);
					String content="";
					// A missing content key leaves an empty string, which new JSONObject rejects
					// with a JSONException that is caught below.
					if(jsonObject.has("content")){
						content = jsonObject.getString("content");
					}
					String type = jsonObject.getString("type");

					if(type.equals("success")){
						JSONObject o = new JSONObject(content);
						if(o.has("data")){
							JSONArray array=new JSONArray(o.getString("data"));
							List<StockBean> tmpList=new ArrayList<StockBean>();
							for(int i=0;i<array.length();i++){
								JSONObject obj = array.getJSONObject(i);

								StockBean tmp = new StockBean();
								tmp.setAmt(obj.getString("amt"));
								tmp.setName(obj.getString("name"));
								tmp.setCost(obj.getString("cost"));
								tmp.setPrice(obj.getString("price"));
								tmp.setSale(obj.getString("sale"));
								tmp.setUnitName(obj.getString("unitName"));

								tmpList.add(tmp);
							}
							// Loads of page 1 (initial, retry and refresh) replace the list; a
							// load-more appends to it.
							if(!isLoadMore){
								adapter.removeAll();
							}
							isLoadMore=false;

							adapter.addAll(tmpList);
							if(adapter.getList().size()>0){
								linearNodata.setVisibility(View.GONE);
								listview.setPullRefreshEnable(true);
							}else{
								linearNodata.setVisibility(View.VISIBLE);
								listview.setPullRefreshEnable(false);
							}
							// A page whose row count is a nonzero multiple of 20 is treated as
							// possibly followed by another page: 20 or 40 rows enable load-more,
							// while 13 or 0 rows disable it.
							if(tmpList.size()>0&&tmpList.size()%20==0){
								listview.setPullLoadEnable(true);
							}else{
								listview.setPullLoadEnable(false);
							}
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A reply that added no rows: a load-more asks for that page again, and the next
				// refresh replaces the list.
				if(isLoadMore) pageNum--;
				isLoadMore=false;
			}

			@Override
			protected void handleFail() {
				onComplete();
				ProgressHelper.getInstance().cancel();

				if(isLoadMore) pageNum--; // the failed page is asked for again
				isLoadMore=false;;
				// The no-data panel shows only when nothing has been loaded, so a failed later
				// page keeps the existing rows on screen.
				if(adapter.getList().size()==0){
					linearNodata.setVisibility(View.VISIBLE);
				}else{
					linearNodata.setVisibility(View.GONE);
				}
			}

			@Override
			protected void handleConnect() {
				// Hides the no-data panel when the task reports a connection.
				linearNodata.setVisibility(View.GONE);
			}
		});

		// tenantId and PageNumber are sent with the integer type string, and the others with
		// string.
		task.setParam("tenantId", "integer", tenantId);
		task.setParam("username", "string",username);
		task.setParam("SHOP_ID", "string",shopId);
		task.setParam("SORT_ID","string", sortId);
		task.setParam("STATUS", "string",status);
		task.setParam("REPORT_TYPE", "string",reportType);
		task.setParam("PageNumber","integer",String.valueOf(pageNum));
		task.execute();
	}

	/**
	 * Ends the list's refresh and load-more indicators; does nothing if the list view has not been
	 * set up yet.
	 */
	public void onComplete(){
		if(listview!=null){
			listview.stopLoadMore();
			listview.stopRefresh();
		}
	}

}
