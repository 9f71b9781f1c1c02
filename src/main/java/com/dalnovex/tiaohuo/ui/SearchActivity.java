/*
 * Shows a filter form for one of six report screens and forwards the chosen filters to
 * SearchResultActivity. The "entry" intent extra picks which filter rows are visible and which
 * dimension options the report popup offers. Clicks all go through onClick, which opens a
 * PopuWindowHelper popup or a date picker; each popup callback writes the picked id into a field
 * and its name into the matching label. search() reads the two date labels, checks their order,
 * and packs every field into a Bundle. initView must run before initData, because initData writes
 * to the views that initView looks up.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.view.PopuWindowHelper;
import com.dalnovex.tiaohuo.model.BaseItem;
import com.dalnovex.tiaohuo.view.DatePickDialog;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 商品分析
 */

public class SearchActivity extends BaseActivity {

    /**
     * These values are compared with the "entry" extra in initData and are passed on unchanged in
     * the result Bundle, so the result screen must use the same strings.
     */
    public static final String ENTRY_STOCK = "ENTRY_STOCK";// 我的库存
    public static final String ENTRY_SALE = "ENTRY_SALE";// 销售统计
    public static final String ENTRY_PURCHASE = "ENTRY_PURCHASE"; // 采购统计
    public static final String ENTRY_INCOME = "ENTRY_INCOME"; // 我的收入
    public static final String ENTRY_INVOICING="ENTRY_INVOICING"; // 我的进销存
    public static final String ENTRY_ANALYSIS="ENTRY_ANALYSIS"; // 经营分析


    /**
     * Replaced by the intent's "entry" extra in initData. It decides which rows show and which
     * report list applies, and it also tells the result screen how to read reportType.
     */
    private String entry = ""; // 入口
    private LinearLayout linearBeginDate; // 起始日期
    private LinearLayout linearEndDate; // 结束日期
    private LinearLayout linearShop; // 门店
    private LinearLayout linearStatus; // 库存状态
    private LinearLayout linearSort; // 商品分类
    private LinearLayout linearReport; // 分析维度
    private LinearLayout linearChart;
    private TextView txvBeginDate; // 起始日期
    private TextView txvEndDate; // 结束日期
    private TextView txvShop; // 门店
    private TextView txvStatus; // 库存状态
    private TextView txvSort; // 商品分类
    private TextView txvReport; // 分析维度
    private TextView txvChart;
    private RelativeLayout relativeShop; // 门店
    private RelativeLayout relativeStatus; // 库存状态
    private RelativeLayout relativeSort; // 商品分类
    private RelativeLayout relativeReport; // 分析维度
    private RelativeLayout relativeChart;
    private Button btnSearch; // 查询

    /**
     * Filled only in search(), from the label text with the year, month and day markers removed,
     * giving eight digits in yyyyMMdd order.
     */
    private String beginDate = "";
    private String endDate = "";
    /**
     * Read from UserManager in initData and forwarded as they are.
     */
    private String tenantId = "";
    private String username = "";
    /**
     * These stay empty until the user picks from a popup, and an empty value is forwarded as it
     * is. For status, an empty value also equals the id of the "全部" item.
     */
    private String shopId = "";
    private String sortId = "";
    private String status = "";
    /**
     * Replaced in initData by the id of the first item in reportList, which is "1" in every list
     * here. It keeps "1" only when entry matches none of the constants.
     */
    private String reportType = "1";
    /**
     * Changes only through the chart popup, which is reachable only on the ENTRY_ANALYSIS screen.
     */
    private String chart = "1";
    /**
     * statusList is built only for ENTRY_STOCK and stays null otherwise. That is reachable only
     * through a row which initCondition hides for the other entries.
     */
    private List<BaseItem> reportList = null;
    private List<BaseItem> statusList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, or findViewById finds nothing.
        setContentView(R.layout.activity_stocks);

        // initData writes into views and row visibility, so the views must be looked up first.
        initView();
        initData();
    }

    @Override
    public void onClick(View v) {
        // library R ids are not constant, so no switch here
        int viewId = v.getId();
        // Each popup callback indexes the helper's getter list by the clicked position, so the
        // popup's rows must be in the same order as that list.
        if (viewId == R.id.stock_store_relativelayout) {
            PopuWindowHelper.chooseShop(context, v, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    shopId = PopuWindowHelper.getShopList().get(position).getId();
                    String name = PopuWindowHelper.getShopList().get(position).getName();
                    txvShop.setText(name);
                }
            });
        } else if (viewId == R.id.stock_status_relativelayout) {
            // The screen's statusList is passed in, but the pick is read back through
            // getStatusList().
            PopuWindowHelper.chooseStatus(context, statusList, v, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    status = PopuWindowHelper.getStatusList().get(position).getId();
                    String name = PopuWindowHelper.getStatusList().get(position).getName();
                    txvStatus.setText(name);
                }
            });
        } else if (viewId == R.id.stock_class_relativelayout) {
            PopuWindowHelper.chooseSort(context, v, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    sortId = PopuWindowHelper.getSortList().get(position).getId();
                    String name = PopuWindowHelper.getSortList().get(position).getName();
                    txvSort.setText(name);
                }
            });
        } else if (viewId == R.id.stock_count_relativelayout) {
            // Passing the screen's reportList lets the same popup show different dimensions for
            // each entry.
            PopuWindowHelper.chooseReport(context, reportList, v, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    reportType = PopuWindowHelper.getReportList().get(position).getId();
                    String name = PopuWindowHelper.getReportList().get(position).getName();
                    txvReport.setText(name);
                }
            });
        } else if (viewId == R.id.stock_search_button) {
            search();
        } else if (viewId == R.id.sale_count_time_text1) {
            dataPick(v);
        } else if (viewId == R.id.sale_count_time_text2) {
            dataPick(v);
        } else if (viewId == R.id.chart_relativelayout) {
            // The chart popup takes no list from this screen, so its options come from the helper
            // alone.
            PopuWindowHelper.chooseChart(context, v, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    chart = PopuWindowHelper.getChartList().get(position).getId();
                    String name = PopuWindowHelper.getChartList().get(position).getName();
                    txvChart.setText(name);
                }
            });
        }
    }

    /**
     * 我的库存
     */
    private static List<BaseItem> getStockReportType() {
        // These ids are sent as reportType. The same id means different things in different lists;
        // for example, "3" is by shop here but by member in the sale list. The result screen must
        // therefore read it together with entry.
        List<BaseItem> lists = new ArrayList<BaseItem>();
        BaseItem type1 = new BaseItem();
        type1.setId("1");
        type1.setName("按商品统计");
        lists.add(type1);
        BaseItem type2 = new BaseItem();
        type2.setId("2");
        type2.setName("按分类统计");
        lists.add(type2);
        BaseItem type3 = new BaseItem();
        type3.setId("3");
        type3.setName("按门店统计");
        lists.add(type3);
        return lists;
    }

    /**
     * 库存状态
     */
    private static List<BaseItem> getStockStatus() {
        // The first item has an empty id, so the empty default of the status field matches the
        // "全部" label that initData shows.
        List<BaseItem> lists = new ArrayList<BaseItem>();

        BaseItem type1 = new BaseItem();
        type1.setId("");
        type1.setName("全部");
        lists.add(type1);


        BaseItem type2 = new BaseItem();
        type2.setId("1");
        type2.setName("正常");
        lists.add(type2);
        BaseItem type3 = new BaseItem();
        type3.setId("2");
        type3.setName("零库存");
        lists.add(type3);
        BaseItem type4 = new BaseItem();
        type4.setId("3");
        type4.setName("负库存");
        lists.add(type4);
        BaseItem type5 = new BaseItem();
        type5.setId("4");
        type5.setName("低库存");
        lists.add(type5);
        BaseItem type6 = new BaseItem();
        type6.setId("5");
        type6.setName("高库存");
        lists.add(type6);
        return lists;
    }

    /**
     * 销售统计
     */
    private static List<BaseItem> getSaleReportType() {
        // The sale and purchase lists differ only in the third item, member versus supplier, so
        // the ids line up between them.
        List<BaseItem> lists = new ArrayList<BaseItem>();
        BaseItem type1 = new BaseItem();
        type1.setId("1");
        type1.setName("按商品统计");
        lists.add(type1);
        BaseItem type2 = new BaseItem();
        type2.setId("2");
        type2.setName("按分类统计");
        lists.add(type2);
        BaseItem type3 = new BaseItem();
        type3.setId("3");
        type3.setName("按会员统计");
        lists.add(type3);
        BaseItem type4 = new BaseItem();
        type4.setId("4");
        type4.setName("按门店统计");
        lists.add(type4);
        BaseItem type5 = new BaseItem();
        type5.setId("5");
        type5.setName("按区域统计");
        lists.add(type5);
        return lists;
    }

    /**
     * 采购统计
     */
    private static List<BaseItem> getPurchaseReportType() {
        List<BaseItem> lists = new ArrayList<BaseItem>();
        BaseItem type1 = new BaseItem();
        type1.setId("1");
        type1.setName("按商品统计");
        lists.add(type1);
        BaseItem type2 = new BaseItem();
        type2.setId("2");
        type2.setName("按分类统计");
        lists.add(type2);
        BaseItem type3 = new BaseItem();
        type3.setId("3");
        type3.setName("按供应商统计");
        lists.add(type3);
        BaseItem type4 = new BaseItem();
        type4.setId("4");
        type4.setName("按门店统计");
        lists.add(type4);
        BaseItem type5 = new BaseItem();
        type5.setId("5");
        type5.setName("按区域统计");
        lists.add(type5);
        return lists;
    }

    /**
     * 我的收入
     */
    private static List<BaseItem> getIncomeReportType() {
        // Income has only two dimensions, so "2" means by shop here, not by category.
        List<BaseItem> lists = new ArrayList<BaseItem>();
        BaseItem type1 = new BaseItem();
        type1.setId("1");
        type1.setName("按收银员统计");
        lists.add(type1);
        BaseItem type2 = new BaseItem();
        type2.setId("2");
        type2.setName("按门店统计");
        lists.add(type2);
        return lists;
    }

    /**
     * 我的进销存
     */
    private static List<BaseItem> getInvocingReportType() {
        // This list is used for ENTRY_INVOICING; its "2" also means by shop.
        List<BaseItem> lists = new ArrayList<BaseItem>();
        BaseItem type1 = new BaseItem();
        type1.setId("1");
        type1.setName("按收商品统计");
        lists.add(type1);
        BaseItem type2 = new BaseItem();
        type2.setId("2");
        type2.setName("按门店统计");
        lists.add(type2);
        return lists;
    }

    /**
     * 经营分析
     */
    private static List<BaseItem> getBusinessReportType() {
        // This is the only list for the screen that also shows the chart row, so reportType and
        // chart are read together there.
        List<BaseItem> lists = new ArrayList<BaseItem>();
        BaseItem type1 = new BaseItem();
        type1.setId("1");
        type1.setName("按时段统计");
        lists.add(type1);
        BaseItem type2 = new BaseItem();
        type2.setId("2");
        type2.setName("按星期统计");
        lists.add(type2);
        BaseItem type3 = new BaseItem();
        type3.setId("3");
        type3.setName("按品牌统计");
        lists.add(type3);
        return lists;

    }






    /**
     * Caches every row, label and button. Click listeners go only on the date labels, the popup
     * rows and the button; the outer rows are only shown or hidden.
     */
    @Override
    protected void initView() {
        linearBeginDate = (LinearLayout) findViewById(R.id.linear_beginTime);
        linearEndDate = (LinearLayout) findViewById(R.id.linear_endTime);
        linearShop = (LinearLayout) findViewById(R.id.linear_shop);
        linearStatus = (LinearLayout) findViewById(R.id.linear_status);
        linearSort = (LinearLayout) findViewById(R.id.linear_sort);
        linearReport = (LinearLayout) findViewById(R.id.linear_report);
        linearChart = (LinearLayout) findViewById(R.id.linear_chart);

        relativeShop = (RelativeLayout) findViewById(R.id.stock_store_relativelayout);
        relativeStatus = (RelativeLayout) findViewById(R.id.stock_status_relativelayout);
        relativeSort = (RelativeLayout) findViewById(R.id.stock_class_relativelayout);
        relativeReport = (RelativeLayout) findViewById(R.id.stock_count_relativelayout);
        relativeChart = (RelativeLayout) findViewById(R.id.chart_relativelayout);

        txvBeginDate = (TextView) findViewById(R.id.sale_count_time_text1);
        txvEndDate = (TextView) findViewById(R.id.sale_count_time_text2);
        txvShop = (TextView) findViewById(R.id.stock_store_text);
        txvStatus = (TextView) findViewById(R.id.stock_status_text);
        txvSort = (TextView) findViewById(R.id.stock_class_text);
        txvReport = (TextView) findViewById(R.id.stock_count_text);
        txvChart = (TextView) findViewById(R.id.txv_chart);

        btnSearch = (Button) findViewById(R.id.stock_search_button);

        // Each view registered here must have a matching branch in onClick, or its clicks do
        // nothing.
        txvBeginDate.setOnClickListener(this);
        txvEndDate.setOnClickListener(this);
        relativeShop.setOnClickListener(this);
        relativeStatus.setOnClickListener(this);
        relativeSort.setOnClickListener(this);
        relativeReport.setOnClickListener(this);
        relativeChart.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // A missing intent leaves entry as "", which matches no branch below.
        Intent intent = getIntent();
        if (intent != null) {
            entry = intent.getStringExtra("entry");
        }
        // Exactly one branch applies per entry. With no match, the rows keep their layout
        // visibility and reportList stays null.
        if (entry.equals(ENTRY_STOCK)) {
            initTop(R.string.my_stock, true, false, -1, false, -1);
            // Arguments run begin, end, shop, status, sort, report, chart. Stock hides both dates
            // and is the only entry that shows the status row.
            initCondition(false, false, true, true, true, true,false);
            reportList = getStockReportType();
            statusList = getStockStatus();
        }else if (entry.equals(ENTRY_SALE)) {
            initTop(R.string.sale_count, true, false, -1, false, -1);
            // Sale and purchase show the same rows and differ only in their dimension list.
            initCondition(true, true, true, false, true, true,false);
            reportList = getSaleReportType();
        }else if (entry.equals(ENTRY_PURCHASE)) {
            initTop(R.string.purchase, true, false, -1, false, -1);
            initCondition(true, true, true, false, true, true,false);
            reportList = getPurchaseReportType();
        }else if(entry.equals(ENTRY_INCOME)){
            initTop(R.string.my_income, true, false, -1, false, -1);
            // Income and invoicing hide both status and sort and keep the dates, shop and report
            // rows.
            initCondition(true, true, true, false, false, true,false);
            reportList = getIncomeReportType();
        }else if(entry.equals(ENTRY_INVOICING)){
            initTop(R.string.my_jxc, true, false, -1, false, -1);
            initCondition(true, true, true, false, false, true,false);
            reportList = getInvocingReportType();
        }else if(entry.equals(ENTRY_ANALYSIS)){
            initTop(R.string.businessAnalysis, true, false, -1, false, -1);
            // Only this entry passes true for the chart row.
            initCondition(true, true, true, false, false, true,true);
            reportList = getBusinessReportType();
        }
        // Preselects the first dimension so a search without opening the popup still sends a valid
        // id.
        if (reportList != null && reportList.size() > 0) {
            txvReport.setText(reportList.get(0).getName());
            reportType = reportList.get(0).getId();
        }
        // Only the label is set here; status is already "" and matches the first item's id.
        if (statusList != null && statusList.size() > 0) {
            txvStatus.setText(statusList.get(0).getName());
        }
        tenantId = UserManager.get().getTenantId();
        username = UserManager.get().getUsername();
        // Both dates default to today in the pattern that format() and parseDate() expect. Changing
        // the pattern here means changing both of them.
        SimpleDateFormat df=new SimpleDateFormat("yyyy年MM月dd日");
        // Both labels start at today, so search() sends a one-day range unless the user changes
        // them.
        String today = df.format(new Date());
        txvBeginDate.setText(today);
        txvEndDate.setText(today);
    }


    /**
     * 设置筛选条件
     * @param isBeginDate 起始时间
     * @param isEndDate   结束时间
     * @param isShop      门店
     * @param isStatus    库存状态
     * @param isSort      商品分类
     * @param isReport    分析维度
     * @param isChart     图表
     */
    private void initCondition(boolean isBeginDate, boolean isEndDate, boolean isShop,
                               boolean isStatus, boolean isSort, boolean isReport,boolean isChart) {
        // Each flag controls one row. GONE also removes the row's space from the layout, so the
        // visible rows close up.
        if (isBeginDate) {
            linearBeginDate.setVisibility(View.VISIBLE);
        } else {
            linearBeginDate.setVisibility(View.GONE);
        }
        if (isEndDate) {
            linearEndDate.setVisibility(View.VISIBLE);
        } else {
            linearEndDate.setVisibility(View.GONE);
        }
        if (isShop) {
            linearShop.setVisibility(View.VISIBLE);
        } else {
            linearShop.setVisibility(View.GONE);
        }
        if (isStatus) {
            linearStatus.setVisibility(View.VISIBLE);
        } else {
            linearStatus.setVisibility(View.GONE);
        }
        if (isSort) {
            linearSort.setVisibility(View.VISIBLE);
        } else {
            linearSort.setVisibility(View.GONE);
        }
        if (isReport) {
            linearReport.setVisibility(View.VISIBLE);
        } else {
            linearReport.setVisibility(View.GONE);
        }
        if (isChart) {
            linearChart.setVisibility(View.VISIBLE);
        } else {
            linearChart.setVisibility(View.GONE);
        }
    }

    /**
     * 查询
     */
    public void search() {
        // A label in the form yyyy年MM月dd日 becomes eight digits, for example four year digits, then
        // two month digits and two day digits with nothing between.
        beginDate = format(txvBeginDate.getText().toString());
        endDate = format(txvEndDate.getText().toString());
        // The order check runs only when both converted strings are non-empty.
        if (!TextUtils.isEmpty(beginDate) && !TextUtils.isEmpty(endDate)) {
            // Both labels are turned into epoch milliseconds and compared. An end before the begin
            // shows a message and stops without opening the result screen; equal dates pass.
            if (parseDate(txvEndDate.getText().toString()) < parseDate(txvBeginDate.getText().toString())) {
                Helper.showMsg(context, "请选择正确的时间");
                return;
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, SearchResultActivity.class);

        // The result screen reads these keys, so renaming one means changing it there too.
        Bundle bundle = new Bundle();
        bundle.putString("entry", entry);
        bundle.putString("tenantId", tenantId);
        bundle.putString("username", username);
        bundle.putString("shopId", shopId);
        bundle.putString("sortId", sortId);
        bundle.putString("status", status);
        bundle.putString("reportType", reportType);
        bundle.putString("beginDate", beginDate);
        bundle.putString("endDate", endDate);
        bundle.putString("chart",chart);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Removes the three date markers and nothing else, so any other characters in the label are
     * kept in the sent date.
     */
    private String format(String time) {
        String formatTime = time.replace("年", "").replace("月", "").replace("日", "");
        return formatTime;
    }

    /**
     * The markers are turned into dashes so that yyyy年MM月dd日 fits yyyy-MM-dd. The parsed Date has
     * no time part, so the value is midnight in the device's default time zone, and only whole
     * days are compared.
     */
    private long parseDate(String time) {
        String dateString = time.replace("年", "-").replace("月", "-").replace("日", "");
        SimpleDateFormat dateFormator = new SimpleDateFormat("yyyy-MM-dd");
        Date resDate = dateFormator.parse(dateString, new ParsePosition(0));
        return resDate.getTime();
    }

    /**
     * 打开日期选择
     *
     * @param view
     */
    public void dataPick(View view) {
        // The cast relies on this method being called only from the two date labels, which are
        // TextViews.
        TextView text = (TextView) view;
        // The picker gets the label's current text and the label itself. search() later reads the
        // date back from that label's text, so the label must keep the yyyy年MM月dd日 form.
        DatePickDialog dateTimePicKDialog = new DatePickDialog(
                SearchActivity.this, text.getText()
                .toString());
        dateTimePicKDialog.show(text);
    }
}
