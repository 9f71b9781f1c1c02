/*
 * Shows one goods item's purchase, shipment and balance detail rows for a date range and shop,
 * fetched page by page over a socket request, with running totals above the list. onCreate builds
 * the views and listeners in initView, then initData reads the filters from the launching intent
 * and asks for page 1. Pull-to-refresh, load-more and a tap on the no-data view all go through
 * getInvocingDetailList. Its reply handler fills the list, the totals and the pull flags. pageNum,
 * isLoadMore and the three totals are shared between the list callbacks and that handler, so each
 * reply is read against the mode that asked for it.
 */
package com.dalnovex.tiaohuo.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.adapter.InvocingDetailAdapter;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.model.InvocingDetailBean;
import com.dalnovex.tiaohuo.socket.SocketDataTask;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进销存明细
 */
public class InvocingdetailActivity extends BaseActivity {
    private XListView listview;
    private InvocingDetailAdapter adapter;
    /**
     * Show the summed purchase, shipment and balance of every row currently in the list, not of
     * the last page alone.
     */
    private TextView purchaseText,shipmentText,balanceText;
    //开始日期
    private String beginDate="";
    //结束日期
    private String endDate="";
    //租户id
    private String tenantId="";
    //用户名
    private String username="";
    //门店id
    private String shopId="";
    //商品id
    private String goodId="";
    //页码
    private int pageNum=1;
    //判断是加载更多还是其他操作
    private boolean isLoadMore=false;
    //已显示各行的进货、出货、结余合计
    private int purchaseTotal=0,shipmentTotal=0,balanceTotal=0;
    /**
     * Empty-state view; it also works as a retry button through onClick.
     */
    private LinearLayout linearNodata;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_jxcdetail);
        initView();
        initData();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the no-data view restarts from page 1 with the blocking progress shown, as on
        // first load.
        if(id==R.id.linear_no_data){
            linearNodata.setVisibility(View.GONE);
            //请求数据动画
            ProgressHelper.getInstance().show(context,false);
            pageNum=1;
            getInvocingDetailList();
        }
    }

    @Override
    protected void initView() {
        linearNodata = (LinearLayout) findViewById(R.id.linear_no_data);
        linearNodata.setVisibility(View.GONE);
        linearNodata.setOnClickListener(this);
        initTop(R.string.myjxcdetailed,true,false,-1,false,-1);
        listview= (XListView) findViewById(R.id.detailed_jxc_list);
        // The adapter starts empty; the first successful reply fills it.
        adapter=new InvocingDetailAdapter(context,new ArrayList<InvocingDetailBean>());
        listview.setAdapter(adapter);
        // Both pull gestures stay off until a reply brings rows, so an empty screen cannot start a
        // refresh or a load of page 2.
        listview.setPullLoadEnable(false);
        listview.setPullRefreshEnable(false);
        listview.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh leaves isLoadMore unchanged, so the reply replaces the list and
                // recounts the totals from zero.
                pageNum=1;
                getInvocingDetailList();
            }

            @Override
            public void onLoadMore() {
                // The page number is advanced before the request; it is rolled back if the request
                // fails or its reply adds no rows.
                pageNum++;
                getInvocingDetailList();
                // The reply handler reads this flag to append rows and carry the totals forward
                // instead of replacing them.
                isLoadMore=true;
            }
        });
        purchaseText= (TextView) findViewById(R.id.detail_jxc_purchase_text);
        shipmentText= (TextView) findViewById(R.id.detail_jxc_shipment_text);
        balanceText= (TextView) findViewById(R.id.detail_jxc_balance_text);
    }

    @Override
    protected void initData() {
        // Missing extras leave every filter at its empty default; present extras overwrite all six
        // fields.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            beginDate=bundle.getString("beginDate");
            endDate=bundle.getString("endDate");
            tenantId=bundle.getString("tenantId");
            username=bundle.getString("username");
            shopId=bundle.getString("shopId");
            goodId=bundle.getString("goodId");
        }
        //初始化数据
        ProgressHelper.getInstance().show(context,false);
        pageNum=1;
        getInvocingDetailList();
    }

    /**
     * 进销存报表
     */
    private void getInvocingDetailList() {
        // One task serves every mode; the mode comes from pageNum and isLoadMore as they stand
        // when the reply is handled.
        SocketDataTask task=new SocketDataTask("TMBJxcListReport",new BaseHandler() {
            @Override
            protected void handleSuccess(String data) {
                // Both indicators are stopped before parsing, so a parse failure cannot leave a
                // spinner running.
                onComplete();
                ProgressHelper.getInstance().cancel();
                try {
                    JSONObject jsonObject=new JSONObject(data);
                    String content="";
                    // A missing content gives an empty string, which fails to parse below and
                    // lands in the catch, like any reply without "type".
                    if(jsonObject.has("content")){
                        content=jsonObject.getString("content");
                    }
                    String type=jsonObject.getString("type");
                    // Any other type, or a success without "data", drops out of this block to the
                    // rollback below without touching the list or totals.
                    if(type.equals("success")){
                        JSONObject jsonObject1=new JSONObject(content);
                        if(jsonObject1.has("data")){
                            JSONArray jsonArray=new JSONArray(jsonObject1.getString("data"));
                            List<InvocingDetailBean> tmpList=new ArrayList<>();
                            // A load-more page adds to the totals of the rows already shown.
                            //进货
                            int purchase=isLoadMore?purchaseTotal:0;
                            //出货
                            int shipment=isLoadMore?shipmentTotal:0;
                            //结余
                            int balance=isLoadMore?balanceTotal:0;
                            // Each row's inn, out and bal are added to the totals only when
                            // non-empty. Example: shown rows inn 5 and 3 give a purchase of 8; a
                            // load-more row with inn 2 makes it 10; a refresh with that one row
                            // alone shows 2.
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject invocingDetailObject=jsonArray.getJSONObject(i);
                                InvocingDetailBean invocingDetail=new InvocingDetailBean();
                                invocingDetail.setInn(invocingDetailObject.getString("inn"));
                                invocingDetail.setOut(invocingDetailObject.getString("out"));
                                invocingDetail.setBal(invocingDetailObject.getString("bal"));
                                invocingDetail.setType(invocingDetailObject.getString("type"));
                                invocingDetail.setTime(invocingDetailObject.getString("time"));
                                invocingDetail.setUnitName(invocingDetailObject.getString("unitName"));
                                tmpList.add(invocingDetail);
                                if(!TextUtils.isEmpty(invocingDetail.getInn())){
                                    purchase+=Integer.parseInt(invocingDetail.getInn());
                                }
                                if(!TextUtils.isEmpty(invocingDetail.getOut())){
                                    shipment+=Integer.parseInt(invocingDetail.getOut());
                                }
                                if(!TextUtils.isEmpty(invocingDetail.getBal())){
                                    balance+=Integer.parseInt(invocingDetail.getBal());
                                }
                            }
                            // The new sums are stored so the next load-more page can continue from
                            // them.
                            purchaseTotal=purchase;
                            shipmentTotal=shipment;
                            balanceTotal=balance;
                            purchaseText.setText("\uffe5"+purchase);
                            shipmentText.setText("\uffe5"+shipment);
                            balanceText.setText("\uffe5"+balance);
                            // A refresh or first load clears the old rows before adding; a
                            // load-more only appends.
                            if(!isLoadMore){
                                adapter.removeAll();
                            }
                            isLoadMore=false;
                            adapter.addAll(tmpList);
                            // Empty state and pull-to-refresh follow the whole list, not just this
                            // page, so an empty later page keeps earlier rows usable.
                            if(adapter.getList().size()>0){
                                linearNodata.setVisibility(View.GONE);
                                listview.setPullRefreshEnable(true);
                            }else{
                                linearNodata.setVisibility(View.VISIBLE);
                                listview.setPullRefreshEnable(false);
                            }
                            // 设置是否可上拉加载更多
                            if(tmpList.size()>0&&tmpList.size()%20==0){
                                // Load-more stays on only when this page held a positive multiple
                                // of 20 rows. Example: 20 rows turn it on, 15 or 0 turn it off.
                                listview.setPullLoadEnable(true);
                            }else{
                                listview.setPullLoadEnable(false);
                            }
                            adapter.notifyDataSetChanged();
                            // Returning here skips the rollback that the non-success paths below
                            // rely on.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // After a parse error the list and totals keep their previous values.
                    e.printStackTrace();
                }
                // A reply that added no rows: a load-more asks for that page again, and the next
                // refresh replaces the list.
                if(isLoadMore) pageNum--;
                // Cleared so the next request is treated as a replace unless load-more sets it
                // again.
                isLoadMore=false;
            }

            // The list and totals are left as they were; only the empty-state view is recomputed
            // from the rows already shown.
            @Override
            protected void handleFail() {
                onComplete();
                ProgressHelper.getInstance().cancel();
                //请求失败时重置加载更多状态
                if(isLoadMore) pageNum--; // the failed page is asked for again
                isLoadMore=false;
                if(adapter.getList().size()==0){
                    linearNodata.setVisibility(View.VISIBLE);
                }else{
                    linearNodata.setVisibility(View.GONE);
                }
            }

            // Hides the empty state once the request connects, before any reply is handled.
            @Override
            protected void handleConnect() {
                linearNodata.setVisibility(View.GONE);
            }
        });
        // The request carries the intent filters as given, plus the current page number.
        task.setParam("tenantId","integer",tenantId);
        task.setParam("username","string",username);
        task.setParam("D1","integer",beginDate);
        task.setParam("D2","integer",endDate);
        task.setParam("SHOP_ID","string",shopId);
        task.setParam("GODS_ID","string",goodId);
        // Sent as decimal text; load-more has already advanced it, and the handlers roll it back
        // when that page adds nothing.
        task.setParam("PageNumber","integer",String.valueOf(pageNum));
        task.execute(new String[0]);
    }

    /**
     * Called by the success and failure handlers alike to end both pull indicators.
     */
    public void onComplete() {
        if(listview!=null){
            // 停止加载刷新
            listview.stopLoadMore();
            listview.stopRefresh();
        }
    }
}
