/*
 * Hosts a ShopListFragment in R.id.container and forwards the search box text to it, while the
 * fragment does the fetching and listing. The intent's type (default 1) and load=false are passed
 * in as the fragment's arguments.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.ui.fragment.ShopListFragment;

public class SearchProductActivity extends BaseActivity {
	private Button btnSearch, btnBack;
	private EditText edtSearch;
	private int type;
	private ShopListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search_product);

		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_search) {
			// The text goes to the fragment as typed, empty text included. The fragment already
			// exists, because initData runs in onCreate before any click can arrive.
			String keyword = edtSearch.getText().toString();
			fragment.search(keyword);
		} else if (id == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void initView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);

		edtSearch = (EditText) findViewById(R.id.edt_search);
		edtSearch.setHint("请输入要搜索的商品名称");
	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		if(intent != null) {
			type = intent.getIntExtra("type", 1);
		}

		fragment = new ShopListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putBoolean("load", false);
		fragment.setArguments(args);
		// The fragment must be created here, since onClick calls fragment.search on this instance.
		Helper.changeFragment(this, R.id.container, fragment, ShopListFragment.TAG, true);
	}

}
