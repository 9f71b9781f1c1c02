/*
 * Switches between two tabs of store goods, on sale (type 1) and taken down (type 2), each a
 * GoodFragment kept in the fragment manager under a tag ending in its type. select hides the list
 * shown before, finds or adds the chosen one with its type argument, and focuses the matching
 * indicator. index remembers the tab so the search screen opens with the same type. initView runs
 * before initData because select touches the indicators.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.ui.fragment.GoodFragment;
import com.dalnovex.tiaohuo.view.Indicator;

/**
 * 门店商品 状态 1代表 在售的商品 2代表已下架的商品
 *
 */
public class MyGoodsActivity extends BaseActivity{
	private Button btnBack;
	private Button btnPublish;
	private Indicator indicatorSj;
	private Indicator indicatorXj;
	private RelativeLayout relativeSearch;
	private FragmentManager fm;
	private Fragment fragment;
	/**
	 * The current tab, 1 or 2; sent as the type extra to the search screen.
	 */
	private int index = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_goods);
		
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_back) {
			finish();
		} else if (viewId == R.id.btn_publish) {//发布商品
			Intent it = new Intent();
			it.setClass(context, SelectProductCategoryActivity.class);
			startActivity(it);
		} else if (viewId == R.id.indicator_sj) {//在售
			select(1);
		} else if (viewId == R.id.indicator_xj) {//已下架
			select(2);
		} else if (viewId == R.id.relative_search) {//搜索
			Intent intent = new Intent();
			intent.setClass(context, SearchGoodsActivity.class);
			intent.putExtra("type", index);
			startActivity(intent);
		}
		
	}

	@Override
	protected void initView() {
		btnBack = (Button) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnPublish = (Button) this.findViewById(R.id.btn_publish);
		btnPublish.setOnClickListener(this);
		indicatorSj = (Indicator) this.findViewById(R.id.indicator_sj);
		indicatorSj.setText("热卖中");
		indicatorSj.setColor(getResources().getColor(R.color.blue), getResources().getColor(R.color.gray));
		indicatorXj = (Indicator) this.findViewById(R.id.indicator_xj);
		indicatorXj.setText("已下架");
		indicatorXj.setColor(getResources().getColor(R.color.blue), getResources().getColor(R.color.gray));
		indicatorSj.setOnClickListener(this);
		indicatorXj.setOnClickListener(this);
		
		relativeSearch = (RelativeLayout) this.findViewById(R.id.relative_search);
		relativeSearch.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		fm = getSupportFragmentManager();
		select(1);
	}
	
	/**
	 * Fragments are created once per type and then hidden or shown rather than replaced, so each
	 * list keeps its state while the user switches tabs.
	 */
	public void select(int index){
		FragmentTransaction ft = fm.beginTransaction();
		indicatorSj.setNormal();
		indicatorXj.setNormal();
		// The field holds the list shown last; hiding it before showing the chosen one keeps one
		// list visible, and choosing the current tab just hides and re-shows the same fragment.
		if(fragment != null){
			ft.hide(fragment);
		}else{
			// After a recreation the manager restores both lists while the field is null, so the
			// other list is hidden here and only the chosen one shows.
			Fragment other = fm.findFragmentByTag(GoodFragment.TAG + (index == 1 ? "2" : "1"));
			if(other != null){
				ft.hide(other);
			}
		}
		this.index = index;
		switch(index){
		case 1://在售
			indicatorSj.setFocus();
			// Looks up the tag first so a list the manager already holds is reused instead of
			// added twice; only a new one gets type 1 in its arguments.
			fragment = (GoodFragment) fm.findFragmentByTag(GoodFragment.TAG + "1");
			if(fragment == null){
				fragment = new GoodFragment();
				Bundle args=new Bundle();
				args.putInt("type", 1);
				fragment.setArguments(args); 
				ft.add(R.id.container, fragment,GoodFragment.TAG + "1");
			}
			break;
		case 2://已下架
			indicatorXj.setFocus();
			fragment = (GoodFragment) fm.findFragmentByTag(GoodFragment.TAG + "2");
			if(fragment == null){
				fragment = new GoodFragment();
				Bundle args=new Bundle();
				args.putInt("type", 2);
				fragment.setArguments(args); 
				ft.add(R.id.container, fragment,GoodFragment.TAG + "2");
			}
			break;
		}
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.show(fragment);
		// commit schedules the transaction, so the visible list changes after this method returns.
		ft.commit();
	}

}
