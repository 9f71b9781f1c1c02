/*
 * Shows a paged report list fetched with a socket request and opens a detail screen for a tapped
 * row. initData reads the filter values from the fragment arguments and then asks for page 1.
 * initView must run first, because the reply handler writes into the adapter, list view and
 * no-data panel that it creates. getInvocingList sends the filters with pageNum, and its handler
 * parses the reply, replaces or appends rows according to isLoadMore, and switches the pull
 * gestures and the no-data panel. The pull listener, the no-data tap and the reply handlers all
 * share pageNum and isLoadMore.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.adapter.InvocingAdapter;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.model.InvocingBean;
import com.dalnovex.tiaohuo.socket.SocketDataTask;
import com.dalnovex.tiaohuo.ui.InvocingdetailActivity;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Describe: 进销存报表
 */
public class InvoicingFragment extends BaseFragment {
    public static final String TAG = InvoicingFragment.class.getSimpleName();
    private XListView listview;
    private LinearLayout linearNodata;
    private InvocingAdapter adapter;
    private String beginDate = "";  //开始时间
    private String endDate = "";  //结束时间
    private String tenantId = "";
    private String username = "";
    private String shopId = "";
    private String sortId = "";
    private String status = "";
    private String reportType = "1";
    /**
     * Sent as PageNumber; it is set to 1 on every reload, raised by one on each pull-up, and
     * lowered again when that page adds nothing.
     */
    private int pageNum = 1;
    /**
     * The reply handlers read this to choose between appending and replacing, and every handler
     * path sets it back to false.
     */
    private boolean isLoadMore = false;  //是否加载更多   true:加载更多  false：刷新
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before initData, so the adapter and views exist when the first request
        // goes out.
        View view = inflater.inflate(R.layout.fragment_stock_result, container, false);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onClick(View v) {
        // A GONE view gets no clicks, so this only fires after a handler has shown the panel for
        // an empty list; the tap reloads from page 1 with the progress dialog showing.
        if (v.getId() == R.id.linear_no_data) {   //暂无数据(页面刚加载)
            linearNodata.setVisibility(View.GONE);
            ProgressHelper.getInstance().show(context, false);
            pageNum = 1;
            getInvocingList();
        }
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments();  //实现数据传递
        // Without arguments, the empty-string defaults and reportType "1" are sent; a bundle that
        // lacks a key leaves that field null, since Bundle.getString returns null for a missing
        // key.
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

        // Whichever of handleSuccess or handleFail runs cancels this dialog.
        ProgressHelper.getInstance().show(context, false);
        pageNum = 1;
        getInvocingList();
    }

    @Override
    protected void initView(View view) {
        linearNodata = (LinearLayout) view.findViewById(R.id.linear_no_data);
        linearNodata.setVisibility(View.GONE);
        linearNodata.setOnClickListener(this);
        listview = (XListView) view.findViewById(R.id.listview);
        // The adapter starts empty, and rows only arrive through the reply handler.
        List<InvocingBean> list = new ArrayList<InvocingBean>();
        adapter = new InvocingAdapter(context, list);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String goodId = adapter.getList().get(position - 1).getId(); // position 0 is the list header
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The detail screen gets the tenant, user, shop and date filters plus the tapped
                // row's id; sortId, status and reportType are not passed on.
                bundle.putString("tenantId", tenantId);
                bundle.putString("username", username);
                bundle.putString("shopId", shopId);
                bundle.putString("beginDate", beginDate);
                bundle.putString("endDate", endDate);
                bundle.putString("goodId", goodId);
                intent.putExtras(bundle);
                intent.setClass(context, InvocingdetailActivity.class);
                startActivity(intent);
            }
        });

        // Both gestures start off; the success handler turns them on once rows exist.
        listview.setPullLoadEnable(false);    //不能上拉加载
        listview.setPullRefreshEnable(false);  //不能下拉刷新
        listview.setXListViewListener(new XListView.IXListViewListener() {   //下拉和上拉监听
            @Override
            public void onRefresh() {     //下拉刷新
                pageNum = 1;
                getInvocingList();    //调取下拉刷新接口
            }

            @Override
            public void onLoadMore() {       //上拉加载
                // pageNum is raised before the request, so after page 1 a pull-up sends PageNumber
                // 2.
                pageNum++;
                getInvocingList();    //调取上拉加载接口
                isLoadMore = true;
            }
        });
    }

    /**
     * 请求进销存报表列表
     */
    private void getInvocingList() {
        // The BaseHandler callbacks below receive the outcome of the "TMBJxcReport" call.
        SocketDataTask task = new SocketDataTask("TMBJxcReport", new BaseHandler() {
            @Override
            protected void handleSuccess(String data) {
                // The list's refresh and load-more indicators are stopped first, whatever the
                // reply holds.
                onComplete();
                ProgressHelper.getInstance().cancel();
                String strCondition = "";
                try {
                    JSONObject json = new JSONObject(data);
                    // The reply is nested: the outer object holds "type" and a "content" string,
                    // the content is parsed again, and its "data" is itself a string holding the
                    // array. If type is success but content is missing, parsing the empty string
                    // throws, and the catch leaves the list unchanged.
                    if (json.has("content")) {
                        strCondition = json.getString("content");
                    }
                    if (json.getString("type").equals("success")) {
                        json = new JSONObject(strCondition);
                        if (json.has("data")) {
                            JSONArray dataric = new JSONArray(json.getString("data"));   //将json字符串转化为json数组
                            List<InvocingBean> tmpList = new ArrayList<>();  //定义临时存放数据的列表
                            for (int i = 0; i < dataric.length(); i++) {
                                // Each row must carry every key read here, because getString
                                // throws on a missing one and one bad row then drops the whole
                                // page before the adapter changes.
                                JSONObject temp = dataric.getJSONObject(i);
                                InvocingBean m = new InvocingBean();
                                m.setId(temp.getString("id"));
                                m.setName(temp.getString("name"));
                                m.setUnitName(temp.getString("unitName"));
                                m.setOrg(temp.getString("org"));
                                m.setInn(temp.getString("inn"));
                                m.setOut(temp.getString("out"));
                                m.setBal(temp.getString("bal"));
                                tmpList.add(m);
                            }

                            // A first load or refresh clears the old rows, while a load-more keeps
                            // them and appends.
                            if (!isLoadMore) {
                                adapter.removeAll();
                            }
                            isLoadMore = false;
                            adapter.addAll(tmpList);
                            // When rows are present, the panel hides and pull-to-refresh is
                            // allowed; an empty list shows the panel, and tapping it is then the
                            // only way to reload.
                            if (adapter.getList().size() > 0) {
                                linearNodata.setVisibility(View.GONE);
                                listview.setPullRefreshEnable(true);
                            } else {
                                linearNodata.setVisibility(View.VISIBLE);
                                listview.setPullRefreshEnable(false);
                            }
                            // Pull-up is allowed only when the page brought a nonzero multiple of
                            // 20 rows: 20 or 40 rows turn it on, while 13 or 0 turn it off, so a
                            // short page ends paging.
                            if (tmpList.size() > 0 && tmpList.size() % 20 == 0) {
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
                // After a failure the panel appears only if no rows are shown, so rows from
                // earlier pages stay visible.
                if (adapter.getList().size() == 0) {
                    linearNodata.setVisibility(View.VISIBLE);
                } else {
                    linearNodata.setVisibility(View.GONE);
                }
            }

            @Override
            protected void handleConnect() {
                // The no-data panel is hidden whenever the handler reports a connection.
                linearNodata.setVisibility(View.GONE);
            }
        });
        // Each parameter is sent with a type label; the dates go as D1 and D2 under the "integer"
        // label.
        task.setParam("tenantId", "integer", tenantId);
        task.setParam("username", "string", username);
        task.setParam("D1", "integer", beginDate);
        task.setParam("D2", "integer", endDate);
        task.setParam("SHOP_ID", "string", shopId);
        task.setParam("SORT_ID", "string", sortId);
        task.setParam("REPORT_TYPE", "integer", reportType);
        task.setParam("PageNumber", "integer", String.valueOf(pageNum));
        task.execute();

    }


    /**
     * 刷新操作，完成
     */
    public void onComplete() {
        // listview is null until initView runs, and this check keeps the call from touching a view
        // that is not there yet.
        if (listview != null) {
            listview.stopLoadMore();
            listview.stopRefresh();
        }
    }

}
