/*
 * Lets the user walk down the product category tree, then opens AddGoodsActivity for the chosen
 * leaf. getRoot fills the adapter with the root categories. Tapping a row calls getChilds for that
 * category. Its reply either replaces the rows with the category's children or, when there are
 * none, starts the add-goods screen with that category and closes this one.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.adapter.ProductCategoryAdapter;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.ProductCategory;
import com.dalnovex.tiaohuo.view.CustomListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择商品类型页面
 */
public class SelectProductCategoryActivity extends BaseActivity {
	
	private ProductCategoryAdapter adapter;
	private CustomListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_listview);
		// initView must come first, because the reply to getRoot writes into the adapter created
		// there; initData is empty in this class.
		initView();
		getRoot();
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initView() {
		initTop(R.string.select_sort, true, false, -1, false, -1);
		listView = (CustomListView) findViewById(R.id.listview);
		adapter = new ProductCategoryAdapter(context, new ArrayList<ProductCategory>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is one ahead of the adapter list index, so row 1 maps to
				// entry 0.
				ProductCategory category = adapter.getList().get(position - 1);
				getChilds(category);
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
	
	private void getRoot() {
		String url = Configs.host + "ajax/product_category/roots.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			
			@Override
			protected void handleSuccess(String data) {
				List<ProductCategory> tmpList = ProductCategory.parse(data);
				// A null or empty parse adds nothing, but the list is still refreshed.
				if(tmpList != null && tmpList.size() > 0) {
					adapter.addAll(tmpList);
				}
				adapter.notifyDataSetChanged();
			}
			
			@Override
			protected void handleFail() {
				
			}
			
			@Override
			protected void handleConnect() {
				
			}
		});
		addRequest(task);
	}
	
	private void getChilds(final ProductCategory category) {
		String url = Configs.host + "ajax/product_category/childrens.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				Log.d("lhs", "data = " + data);
				List<ProductCategory> tmpList = ProductCategory.parse(data);
				if(tmpList != null && tmpList.size() > 0) {
					// With children present the current rows are replaced, so the list always
					// shows a single level.
					adapter.removeAll();
					adapter.addAll(tmpList);
					adapter.notifyDataSetChanged();
				} else {
					// With no children the tapped category is a leaf and goes to AddGoodsActivity.
					// finish() removes this picker, so leaving that screen does not return here.
					Intent intent = new Intent();
					intent.setClass(context, AddGoodsActivity.class);
					intent.putExtra("category", category);
					startActivity(intent);
					finish();
				}
			}
			
			@Override
			protected void handleFail() {
				
			}
			
			@Override
			protected void handleConnect() {
				
			}
		});
		// The numeric id is sent as a string by concatenating it with "".
		task.setParam("id", category.getId() + "");
		addRequest(task);
	}
}
