/*
 * Shows the signed-in user's shop page: the logo, the name, two counts, a six-item report grid and
 * shortcut buttons that each open another screen. initView wires the views once. initData runs on
 * every onResume: it rereads the user from UserManager, copies its host and port into the static
 * Configs fields, and refreshes the texts and the logo. The click handlers and share read the user
 * field that initData stores. The store image and the share action both build the shop's page
 * address from the host, the user's delivery id and the username.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.MyGoodsActivity;
import com.dalnovex.tiaohuo.ui.OrderActivity;
import com.dalnovex.tiaohuo.ui.SearchActivity;
import com.dalnovex.tiaohuo.ui.SelectProductCategoryActivity;
import com.dalnovex.tiaohuo.ui.ShopActivity;
import com.dalnovex.tiaohuo.ui.StoreInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的商铺
 *
 */
public class StoreFragment extends BaseFragment {

    public static final String TAG = StoreFragment.class.getSimpleName();
    private GridView operationGrid;
    /**
     * 功能名称
     */
    private String[] texts = null;
    /**
     * 功能图
     */
    private int[] images = null;

    private ImageView imgStore;
    private TextView txvStoreName;
    private RelativeLayout myshop;
    private LinearLayout linearGoodManage,linearOrderManage,linearPurchase;
    private Button btnAddGood;
    private TextView txvExtension,txvCollection,txvShare;

    private RelativeLayout relatieNotice;
    private ImageView imgNotice;
    private TextView txvNotice;

    private String tenantId="";
    private String tenantName="";

    /**
     * Set in initData on each resume; the click and share paths read it, so they rely on onResume
     * having run first.
     */
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_myshop, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Running initData here rather than in onCreateView refreshes the shop details and the
        // Configs host each time the fragment resumes.
        initData();
    }

    @Override
    protected void initView(View view) {
        imgStore=(ImageView) view.findViewById(R.id.img_store);
        imgStore.setOnClickListener(this);
        relatieNotice=(RelativeLayout) view.findViewById(R.id.relative_notice);
        // The notice bar starts hidden and nothing in this class shows it; onClick ignores its
        // clicks.
        relatieNotice.setVisibility(View.GONE);
        txvNotice=(TextView) view.findViewById(R.id.txv_notice);
        imgNotice=(ImageView) view.findViewById(R.id.img_close);
        txvStoreName=(TextView) view.findViewById(R.id.txv_store_name);
        operationGrid = (GridView) view.findViewById(R.id.myshop_gridview);
        txvExtension=(TextView) view.findViewById(R.id.txv_extension);
        txvCollection=(TextView) view.findViewById(R.id.txv_collection);

        myshop = (RelativeLayout)view.findViewById(R.id.myshop_Relativelayout);
        myshop.setOnClickListener(this);
        relatieNotice.setOnClickListener(this);
        imgNotice.setOnClickListener(this);

        // texts and images are parallel arrays: index i gives one grid cell's label and icon.
        // Their order must match the positions handled in ItemClickListener.
        texts = new String[] { "商品库存", "销售统计", "进货统计", "我的收入", "我的进销存", "经营分析"};
        images = new int[] { R.drawable.mb_icon_1, R.drawable.mb_icon_2, R.drawable.mb_icon_3, R.drawable.mb_icon_4, R.drawable.mb_icon_5, R.drawable.mb_icon_6 };
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        // The loop bound 6 equals the length of both arrays.
        for (int i = 0; i < 6; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", images[i]);// 添加图像资源的ID
            map.put("itemText", texts[i]);// 按序号做ItemText
            lstImageItem.add(map);
        }
        // SimpleAdapter binds each map's itemImage value to R.id.ItemImage and its itemText value
        // to R.id.ItemText, pairing the key and id arrays by order.
        SimpleAdapter saImageItems = new SimpleAdapter(context,
                lstImageItem,//数据来源
                R.layout.item_myshop_operation,

                //动态数组与ImageItem对应的子项
                new String[] { "itemImage", "itemText"},

                //ImageItem的XML文件里面的一个ImageView,一个TextView ID
                new int[] { R.id.ItemImage, R.id.ItemText });
        //添加并且显示
        operationGrid.setAdapter(saImageItems);
        //添加消息处理
        operationGrid.setOnItemClickListener(new ItemClickListener());

        linearGoodManage=(LinearLayout) view.findViewById(R.id.linear_good_manage);
        linearGoodManage.setOnClickListener(this);
        linearOrderManage=(LinearLayout) view.findViewById(R.id.linear_order_manage);
        linearOrderManage.setOnClickListener(this);
        linearPurchase=(LinearLayout) view.findViewById(R.id.linear_purchase);
        linearPurchase.setOnClickListener(this);
        btnAddGood=(Button) view.findViewById(R.id.btn_add_good);
        btnAddGood.setOnClickListener(this);

        txvShare=(TextView) view.findViewById(R.id.txv_share);
        txvShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id=view.getId();
        if(id==R.id.relative_notice||id==R.id.img_close){
            // 通知栏点击暂不处理
        }else if(id==R.id.myshop_Relativelayout){
            Intent inStore = new Intent();
            inStore.setClass(context, StoreInfoActivity.class);
            startActivity(inStore);
        }else if(id==R.id.linear_good_manage){
            Intent inGood = new Intent();
            inGood.setClass(context, MyGoodsActivity.class);
            startActivity(inGood);
        }else if(id==R.id.linear_order_manage){
            Intent inOrder = new Intent();
            inOrder.setClass(context, OrderActivity.class);
            startActivity(inOrder);
        }else if(id==R.id.linear_purchase){//进货
            Intent in = new Intent();
            in.setClass(context, ShopActivity.class);
            startActivity(in);
        }else if(id==R.id.btn_add_good){
            Intent inCategory = new Intent();
            inCategory.setClass(context, SelectProductCategoryActivity.class);
            startActivity(inCategory);
        }else if(id==R.id.txv_share){
            share();
        }else if(id==R.id.img_store){
            Intent intent=new Intent();
            intent.setClass(context, HomeActivity.class);
            // With NEW_TASK and CLEAR_TOP, the activities above an existing HomeActivity are
            // finished rather than a new copy being stacked on top of them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Example: with delivery id 42 and username u1, the url is Configs.host followed by
            // wap/delivery/42/index.jhtml?extension=u1. getShareUrl builds the same address.
            String url = Configs.host+"wap/delivery/"+user.getDeliveryId()+"/index.jhtml?extension="+UserManager.get().getUsername();

            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    @Override
    protected void initData() {
        user= UserManager.get();
        tenantId=user.getTenantId();
        tenantName=user.getTenantName();

        // These static Configs fields are overwritten here from the user's stored host and port,
        // so any code that reads them later sees the values from the latest resume.
        Configs.ip=user.getHostname();
        // An empty port and the literal text "null" both mean no port, and both store 0.
        if(TextUtils.isEmpty(user.getPort())||user.getPort().equals("null")){
            Configs.port=0;
        }else{
            Configs.port=Integer.parseInt(user.getPort());
        }

        int collection=0;
        // A count that is empty or the text "null" shows as 0. txvExtension is labelled 收藏 and
        // shows the favorite count; txvCollection is labelled 推广 and shows the extension count.
        if(!TextUtils.isEmpty(user.getFavorite())&&!user.getFavorite().equals("null")){
            collection=Integer.parseInt(user.getFavorite());
        }
        txvExtension.setText("收藏:"+collection);
        int extension=0;
        if(!TextUtils.isEmpty(user.getExtension())&&!user.getExtension().equals("null")){
            extension=Integer.parseInt(user.getExtension());
        }
        txvCollection.setText("推广:"+extension);

        txvStoreName.setText(tenantName);
        if(TextUtils.isEmpty(user.getLogo())){
            imgStore.setImageResource(R.drawable.logo);
        }else{
            // Loads the logo URL, passing the default logo drawable and a size of 80 by 80.
            ImageManager.from(context).displayImage(imgStore, user.getLogo(), R.drawable.logo, 80, 80);
        }
    }

    /**
     * Opens the search screen for the tapped grid cell.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
                                View view,//The view within the AdapterView that was clicked
                                int position,//The position of the view in the adapter
                                long id//The row id of the item that was clicked
        )
        {
            Intent in = new Intent();
            // Positions follow the order of the texts array. Every case opens SearchActivity, and
            // only the entry extra differs.
            switch(position){
                case 0://商品库存
                    in.setClass(context, SearchActivity.class);
                    in.putExtra("entry", "ENTRY_STOCK");
                    break;
                case 1://销售统计
                    in.setClass(context, SearchActivity.class);
                    in.putExtra("entry", "ENTRY_SALE");
                    break;
                case 2://进货统计
                    in.setClass(context, SearchActivity.class);
                    in.putExtra("entry", "ENTRY_PURCHASE");
                    break;
                case 3://我的收入
                    in.setClass(context, SearchActivity.class);
                    in.putExtra("entry", "ENTRY_INCOME");
                    break;
                case 4://我的进销存
                    in.setClass(context, SearchActivity.class);
                    in.putExtra("entry", "ENTRY_INVOICING");
                    break;
                case 5://经营分析
                    in.setClass(context, SearchActivity.class);
                    in.putExtra("entry", "ENTRY_ANALYSIS");
                    break;
            }
            startActivity(in);
        }
    }

    public void  share() {

        // Passes the tenant name twice, the share URL built from the delivery id, and the logo
        // URL.
        Helper.showShare(context, user.getTenantName(), user.getTenantName(), getShareUrl(user.getDeliveryId()),user.getLogo());

    }

    /**
     * The parameter receives the delivery id from share(), so the redirect address matches the one
     * the store image opens. That address is embedded as redirect_uri in a WeChat OAuth authorize
     * address with the user's appid, and the result is logged.
     */
    private String getShareUrl(String tenantId){
        String redirect_uri= Configs.host+"wap/delivery/"+tenantId+"/index.jhtml?extension="+UserManager.get().getUsername();
        String url="https://open.weixin.qq.com/connect/oauth2/authorize?appid="+UserManager.get().getAppid()+"&redirect_uri="+redirect_uri+"&response_type=code&scope=snsapi_base&state=123&from=singlemessage&isappinstalled=1#wechat_redirect";
        Log.d("lhs", "url = "+url);
        return url;
    }
}
