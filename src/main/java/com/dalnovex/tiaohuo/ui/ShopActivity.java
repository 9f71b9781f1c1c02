/*
 * Shop screen with four tabs, each showing a ShopListFragment kept under its own tag, plus a cart
 * summary, a search shortcut, links to web pages opened in HomeActivity, and barcode scanning.
 * select() switches tabs by hiding the shown fragment and then showing or creating the one for the
 * chosen tab. The cart badge is loaded from the server on every resume and then adjusted locally
 * through onAddCart. Both the tab fragments and the scan-result dialog call onAddCart as their
 * CartListener. A scanned code returns through onActivityResult, is looked up on the server and,
 * if products match, is shown in a dialog.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.CartResult;
import com.dalnovex.tiaohuo.model.ProductModel;
import com.dalnovex.tiaohuo.ui.fragment.ShopListDialogFragment;
import com.dalnovex.tiaohuo.ui.fragment.ShopListFragment;
import com.dalnovex.tiaohuo.view.Indicator;

import java.util.List;

public class ShopActivity extends BaseActivity implements ShopListFragment.CartListener {
	private Indicator indicatorFavorite;
	private Indicator indicatorOrder;
	private Indicator indicatorRecommend;
	private Indicator indicatorAll;
	private RelativeLayout relatvieSearch;
	private RelativeLayout relativeCart;
	private TextView txvBalance;
	private TextView txvCart;
	private TextView txvCartCount;
	private ImageView imgScan;
	private FragmentManager fm;
	private Fragment fragment;
	/**
	 * Tab currently shown, 1 to 4 as matched in onClick and select; the search screen receives it
	 * as its type.
	 */
	private int index = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		// initView must run first, because initData calls select(1), which uses the indicators
		// found there.
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.indicator_favorite) {
			select(1);
		} else if (i == R.id.indicator_order) {
			select(2);
		} else if (i == R.id.indicator_recommend) {
			select(3);
		} else if (i == R.id.indicator_all) {
			select(4);
		} else if (i == R.id.relative_search) {
			Intent intent = new Intent();
			intent.setClass(context, SearchProductActivity.class);
			// Search is scoped to the tab currently shown.
			intent.putExtra("type", index);
			startActivity(intent);
		} else if (i == R.id.relative_cart) {
			Intent intent = new Intent();
			intent.setClass(context, HomeActivity.class);
			// CLEAR_TOP brings back an existing HomeActivity in the task and finishes the
			// activities above it, instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String url = Configs.host + "wap/cart/list.jhtml";
			intent.putExtra("url", url);
			startActivity(intent);
		} else if (i == R.id.txv_balance) {
			Intent intent = new Intent();
			intent.setClass(context, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String url = Configs.host + "wap/member/order/info.jhtml";
			intent.putExtra("url", url);
			startActivity(intent);
		} else if (i == R.id.btn_back) {
			finish();
		} else if (i == R.id.img_scan) {
			Intent intent = new Intent();
			intent.setClass(context, ScanActivity.class);
			// Request code 1 is the one onActivityResult checks before reading a scanned code.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void initView() {
		indicatorFavorite = (Indicator) findViewById(R.id.indicator_favorite);
		indicatorFavorite.setOnClickListener(this);
		indicatorOrder = (Indicator) findViewById(R.id.indicator_order);
		indicatorOrder.setOnClickListener(this);
		indicatorRecommend = (Indicator) findViewById(R.id.indicator_recommend);
		indicatorRecommend.setOnClickListener(this);
		indicatorAll = (Indicator) findViewById(R.id.indicator_all);
		indicatorAll.setOnClickListener(this);
		indicatorFavorite.setText("我的收藏");
		indicatorFavorite.setColor(getResources()
				.getColor(R.color.back_text_n), getResources().getColor(
				R.color.gray));
		indicatorOrder.setText("本月订购");
		indicatorOrder.setColor(getResources().getColor(R.color.back_text_n),
				getResources().getColor(R.color.gray));
		indicatorRecommend.setText("推荐商品");
		indicatorRecommend.setColor(getResources()
				.getColor(R.color.back_text_n), getResources().getColor(
				R.color.gray));
		indicatorAll.setText("全部商品");
		indicatorAll.setColor(getResources().getColor(R.color.back_text_n),
				getResources().getColor(R.color.gray));
		relatvieSearch = (RelativeLayout) findViewById(R.id.relative_search);
		relatvieSearch.setOnClickListener(this);
		txvCartCount = (TextView) findViewById(R.id.txv_cart_count);
		// Hidden until a non-zero cart count is known.
		txvCartCount.setVisibility(View.GONE);
		txvCart = (TextView) findViewById(R.id.txv_cart);
		txvBalance = (TextView) findViewById(R.id.txv_balance);
		txvBalance.setOnClickListener(this);
		relativeCart = (RelativeLayout) findViewById(R.id.relative_cart);
		relativeCart.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		imgScan = (ImageView) findViewById(R.id.img_scan);
		imgScan.setOnClickListener(this);
	}

	private void updateCart(int count) {
		if (count == 0) {
			txvCartCount.setVisibility(View.GONE);
			// The text is written even while the badge is hidden, because onAddCart parses it as
			// the current count.
			txvCartCount.setText(String.valueOf(0));
			txvCart.setText("购物车是空的");
		} else {
			txvCartCount.setVisibility(View.VISIBLE);
			txvCartCount.setText(String.valueOf(count));
			txvCart.setText("点击查看购物车");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume, so cart changes made in other screens show up, an emptied
		// cart included.
		getCartCount();
	}

	@Override
	protected void initData() {
		fm = getSupportFragmentManager();
		select(1);
	}

	/**
	 * Highlights the chosen tab, hides the current fragment and shows this tab's fragment, reusing
	 * one found by tag or adding a new one; select(3), for example, looks up ShopListFragment.TAG
	 * + "3". The type and load arguments reach only a newly created fragment.
	 */
	public void select(int index) {
		this.index = index;
		indicatorFavorite.setNormal();
		indicatorOrder.setNormal();
		indicatorRecommend.setNormal();
		indicatorAll.setNormal();
		switch (index) {
		case 1:
			indicatorFavorite.setFocus();
			break;
		case 2:
			indicatorOrder.setFocus();
			break;
		case 3:
			indicatorRecommend.setFocus();
			break;
		case 4:
			indicatorAll.setFocus();
			break;
		}
		FragmentTransaction ft = fm.beginTransaction();
		// Hidden rather than removed, so each tab's fragment keeps its state when the user
		// switches back.
		if (fragment != null) {
			ft.hide(fragment);
		}
		Bundle args = new Bundle();
		args.putInt("type", index);
		args.putBoolean("load", true);
		fragment = fm
				.findFragmentByTag(ShopListFragment.TAG + String.valueOf(index));
		if (fragment == null) {
			ShopListFragment sFragment = new ShopListFragment();
			sFragment.setCartListener(this);
			fragment = sFragment;
			fragment.setArguments(args);
			ft.add(R.id.container, fragment, ShopListFragment.TAG
					+ String.valueOf(index));
		}
		// 0 is FragmentTransaction.TRANSIT_NONE, so no transition animation plays.
		ft.setTransition(0);
		ft.show(fragment);
		ft.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1) {
			if (data != null) {
				String qrCode = data.getStringExtra("qrCode");
				getProductByQrcode(qrCode);
			}
		}
	}

	private void getCartCount() {
		String url = Configs.host + "ajax/cart/get_cart_count.jhtml";
		RequestDataTask task = new RequestDataTask(
				RequestDataTask.Method.POST, url, new BaseHandler() {
					@Override
					protected void handleSuccess(String data) {
						CartResult result = CartResult.parse(data);
						// A non-success type or a negative count leaves the badge as it is, and so
						// does a failed request.
						if (result.getType().equals("success")) {
							int count = result.getCount();
							if (count >= 0) {
								updateCart(count);
							}
						}
					}

					@Override
					protected void handleFail() {

					}

					@Override
					protected void handleConnect() {

					}
				});
		this.addRequest(task);
	}

	@Override
	public void onAddCart(int count) {
		// Adds to the count shown: a badge of 3 and onAddCart(2) give 5. The server is not asked
		// again until the next resume.
		int cartCount = Integer.parseInt(txvCartCount.getText().toString());
		cartCount += count;
		updateCart(cartCount);
	}

	@Override
	public void ext1() {
		
	}

	private void getProductByQrcode(String qrCode) {
		String url = Configs.host + "ajax/product/get.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				// The progress shown in handleConnect is cancelled on both success and failure.
				ProgressHelper.getInstance().cancel();
				List<ProductModel> list = ProductModel.parseScan(data);
				if (list != null && list.size() > 0) {
					showDialog(list);
				} else {
					Helper.showMsg(context, "没有找到相关的商品");
				}
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "请求失败，请重试");
			}

			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, false);
			}
		});
		task.setParam("barcode", qrCode);
		this.addRequest(task);
	}

	private void showDialog(List<ProductModel> list) {
		ShopListDialogFragment dialog = new ShopListDialogFragment();
		dialog.setCartListener(this);
		dialog.setData(list);
		// Shown through the platform fragment manager, not the support manager used for the tabs.
		dialog.show(getFragmentManager(), ShopListDialogFragment.TAG);
	}
}
