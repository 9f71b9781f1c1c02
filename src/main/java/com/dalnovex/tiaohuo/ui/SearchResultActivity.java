/*
 * Shows one report screen chosen by the "entry" extra of the launching intent. initData matches
 * that string against six fixed keys, sets the matching title bar, builds the matching fragment
 * and places it in R.id.container through Helper.changeFragment. onCreate runs initView before
 * initData, though initView does nothing here. The back key finishes the activity without passing
 * the event on.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.ui.fragment.BusinessAnalysisFragment;
import com.dalnovex.tiaohuo.ui.fragment.IncomeFragment;
import com.dalnovex.tiaohuo.ui.fragment.InvoicingFragment;
import com.dalnovex.tiaohuo.ui.fragment.PurchaseFragment;
import com.dalnovex.tiaohuo.ui.fragment.SaleFragment;
import com.dalnovex.tiaohuo.ui.fragment.StockFragment;

public class SearchResultActivity extends BaseActivity{
	
	/**
	 * Starts empty, so when the intent has no extras none of the comparisons below match and the
	 * container stays empty.
	 */
	private String entry = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		
		initView();
		initData();
	}
	
	@Override
	protected void initData() {
		Intent intent = getIntent();
		Bundle bundle = null;
		if(intent != null) {
			bundle = intent.getExtras();
			if(bundle != null) {
				entry = bundle.getString("entry");
			}
		}
		// Each branch takes the same steps: set the title string, create the fragment, give it the
		// intent extras as arguments, then swap it in under the fragment's TAG. A key outside
		// these six leaves the screen with no fragment and no title set here.
		if(entry.equals("ENTRY_STOCK")) {
			initTop(R.string.my_stock, true, false, -1, false, -1);
			StockFragment stockFragment = new StockFragment();
			// The whole extras bundle is handed over, the "entry" key included, so the fragment
			// sees every value the caller put in the intent.
			stockFragment.setArguments(bundle);
			Helper.changeFragment(this, R.id.container, stockFragment, StockFragment.TAG, false);
		} else if(entry.equals("ENTRY_SALE")) {
			initTop(R.string.sale_count, true, false, -1, false, -1);
			SaleFragment saleFragment = new SaleFragment();
			saleFragment.setArguments(bundle);
			Helper.changeFragment(this, R.id.container, saleFragment, SaleFragment.TAG, false);
		} else if(entry.equals("ENTRY_PURCHASE")) {
			initTop(R.string.purchase, true, false, -1, false, -1);
			PurchaseFragment purchaseFragment = new PurchaseFragment();
			purchaseFragment.setArguments(bundle);
			Helper.changeFragment(this, R.id.container, purchaseFragment, PurchaseFragment.TAG, false);
		}else if(entry.equals("ENTRY_INCOME")) {
			initTop(R.string.my_income, true, false, -1, false, -1);
			IncomeFragment incomeFragment = new IncomeFragment();
			incomeFragment.setArguments(bundle);
			Helper.changeFragment(this, R.id.container, incomeFragment, IncomeFragment.TAG, false);
		} else if(entry.equals("ENTRY_INVOICING")) {
			initTop(R.string.my_jxc, true, false, -1, false, -1);
			InvoicingFragment invoicingFragment = new InvoicingFragment();
			invoicingFragment.setArguments(bundle);
			Helper.changeFragment(this, R.id.container, invoicingFragment, InvoicingFragment.TAG, false);
		}
		else if(entry.equals("ENTRY_ANALYSIS")) {
			initTop(R.string.businessAnalysis, true, false, -1, false, -1);
			BusinessAnalysisFragment analysisFragment = new BusinessAnalysisFragment();
			analysisFragment.setArguments(bundle);
			Helper.changeFragment(this, R.id.container, analysisFragment, BusinessAnalysisFragment.TAG, false);
		}
	}

	@Override
	protected void initView() {
			
	}
	
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * 键盘回退监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly and returns false without calling super.onKeyDown, so
		// the base class never handles the back key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
