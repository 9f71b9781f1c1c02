package com.dalnovex.tiaohuo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.adapter.PurchaseAdapter;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.model.PurchaseBean;
import com.dalnovex.tiaohuo.socket.SocketDataTask;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采购
 */
public class PurchaseFragment extends BaseFragment
{
    /**
     * Purchase report rows fetched through the "TMBStockReport" socket task, with a no-data panel
     * that retries on tap.
     */
    public static final String TAG = PurchaseFragment.class.getSimpleName();

    private XListView listview;
    private LinearLayout linearNodata;

    private PurchaseAdapter adapter;

    /**
     * These defaults hold only without arguments. Bundle.getString returns null for a missing key,
     * which replaces them.
     */
    private String beginDate = "";
    private String endDate = "";
    private String tenantId = "";
    private String username = "";
    private String shopId = "";
    private String sortId = "";
    private String status = "";
    private String reportType = "1";
    private int pageNum = 1;
    private boolean isLoadMore = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_stock_result, container, false);
        initView(view);
        // Runs after initView, so the list, adapter and no-data panel exist before any response
        // arrives.
        initData();
        return view;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Tapping the empty panel reloads from page 1 with the progress dialog showing.
        if (id == R.id.linear_no_data)
        {
            linearNodata.setVisibility(View.GONE);
            ProgressHelper.getInstance().show(context, false);
            pageNum = 1;
            getPurchaseList();
        }
    }

    @Override
    protected void initData()
    {
        Bundle extras = getArguments();
        if (extras != null)
        {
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
        getPurchaseList();
    }

    @Override
    protected void initView(View view)
    {
        linearNodata = (LinearLayout) view.findViewById(R.id.linear_no_data);
        linearNodata.setVisibility(View.GONE);
        linearNodata.setOnClickListener(this);

        listview = (XListView) view.findViewById(R.id.listview);

        List<PurchaseBean> dataList = new ArrayList<>();
        adapter = new PurchaseAdapter(context, dataList);
        listview.setAdapter(adapter);

        // Both pulls stay off until a successful load produces rows. Refresh is then turned on and
        // load-more follows the page check.
        listview.setPullLoadEnable(false);
        listview.setPullRefreshEnable(false);
        listview.setXListViewListener(new XListView.IXListViewListener()
        {
            @Override
            public void onRefresh()
            {
                pageNum = 1;
                getPurchaseList();
            }

            @Override
            public void onLoadMore()
            {
                pageNum++;
                getPurchaseList();
                // The success handler reads this flag to decide whether to append, so it must be
                // true before the response is handled.
                isLoadMore = true;
            }
        });
    }

    private void getPurchaseList()
    {
        SocketDataTask task = new SocketDataTask("TMBStockReport", new BaseHandler()
        {
            @Override
            protected void handleSuccess(String data)
            {
                // Spinners and the progress dialog stop before parsing, so a JSON error still
                // clears them.
                onComplete();
                ProgressHelper.getInstance().cancel();
                try
                {
                    JSONObject jsonObject = new JSONObject(data);
                    String content = "";
                    if (jsonObject.has("content"))
                    {
                        content = jsonObject.getString("content");
                    }
                    String type = jsonObject.getString("type");
                    if (type.equals("success"))
                    {
                        JSONObject o = new JSONObject(content);
                        if (o.has("data"))
                        {
                            JSONArray jsonArray = new JSONArray(o.getString("data"));
                            List<PurchaseBean> tmpList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject purchaseObject = jsonArray.getJSONObject(i);
                                PurchaseBean purchase = new PurchaseBean();
                                purchase.setAmount(purchaseObject.getString("amount"));
                                purchase.setName(purchaseObject.getString("name"));
                                purchase.setUnitName(purchaseObject.getString("unitName"));
                                purchase.setPrice(purchaseObject.getString("price"));
                                purchase.setMoney(purchaseObject.getString("money"));
                                tmpList.add(purchase);
                            }

                            // A non-paged load replaces the rows. The flag is reset after use, so
                            // the next refresh is not treated as a page.
                            if (!isLoadMore)
                            {
                                adapter.removeAll();
                            }
                            isLoadMore = false;
                            adapter.addAll(tmpList);
                            // With no rows at all, the no-data panel shows and pull-to-refresh is
                            // turned off, leaving the panel as the only way to retry.
                            if (adapter.getList().size() > 0)
                            {
                                linearNodata.setVisibility(View.GONE);
                                listview.setPullRefreshEnable(true);
                            }
                            else
                            {
                                linearNodata.setVisibility(View.VISIBLE);
                                listview.setPullRefreshEnable(false);
                            }

                            // Unlike the order list, this checks only the page just received. For
                            // example, 20 rows enable loading more, while 13 rows or 0 rows
                            // disable it.
                            if (tmpList.size() <= 0 || tmpList.size() % 20 != 0)
                            {
                                listview.setPullLoadEnable(false);
                            }
                            else
                            {
                                listview.setPullLoadEnable(true);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // A reply that listed no rows (not success, no data, or unparsable) is taken as a
                // failure: the page is asked for again, and the next refresh replaces the rows.
                if (isLoadMore)
                {
                    pageNum--;
                    isLoadMore = false;
                }
            }

            @Override
            protected void handleFail()
            {
                onComplete();
                ProgressHelper.getInstance().cancel();
                if (isLoadMore) pageNum--; // the failed page is asked for again
                isLoadMore = false;
                // A failed request keeps the rows already shown. The panel appears only when
                // nothing is listed.
                if (adapter.getList().size() == 0)
                {
                    linearNodata.setVisibility(View.VISIBLE);
                }
                else
                {
                    linearNodata.setVisibility(View.GONE);
                }
            }

            @Override
            protected void handleConnect()
            {
                linearNodata.setVisibility(View.GONE);
            }
        });
        // Each parameter carries a declared type next to its value. The dates D1 and D2 go as
        // "integer".
        task.setParam("tenantId", "integer", tenantId);
        task.setParam("username", "string", username);
        task.setParam("D1", "integer", beginDate);
        task.setParam("D2", "integer", endDate);
        task.setParam("SHOP_ID", "string", shopId);
        task.setParam("SORT_ID", "string", sortId);
        task.setParam("REPORT_TYPE", "integer", reportType);
        // No page size is sent. The 20 in the load-more check has to match how many rows the
        // server returns per page.
        task.setParam("PageNumber", "integer", String.valueOf(pageNum));
        task.execute();
    }

    public void onComplete()
    {
        // The null check allows onComplete() to be called before the view has been created.
        if (listview != null)
        {
            listview.stopLoadMore();
            listview.stopRefresh();
        }
    }
}
