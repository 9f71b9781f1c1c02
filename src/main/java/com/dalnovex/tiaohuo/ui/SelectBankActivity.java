/*
 * Loads a list of banks from the server, shows each deposit bank name as a row, and returns the
 * tapped name to the caller under the "bank" extra before closing. initData creates banks and
 * queues the request, and initView wraps that same list in an ArrayAdapter, so handleSuccess only
 * has to append to banks and notify the adapter.
 */
package com.dalnovex.tiaohuo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.http.RequestDataTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银行选择页面
 */
public class SelectBankActivity extends BaseActivity{
	
	private ArrayList<String> banks;
	private ListView backListView;
	private ArrayAdapter<String> adapter;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectbank);
		initData();
		initView();
	}
	@Override
	protected void initData() {
		banks = new ArrayList<String>();
		
		getBankList();
	}
	@Override
	protected void initView() {
		initTop(R.string.select_bank, true, false, -1, false, -1);
		backListView = (ListView) findViewById(R.id.bank_list);
		// ArrayAdapter keeps the given list itself, so names appended to banks appear after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(context, R.layout.item_back, R.id.bank_name, banks);
		backListView.setAdapter(adapter);
		backListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
				if(position <= banks.size()) {
					String bank = banks.get(position);
					Intent intent = new Intent();
					intent.putExtra("bank", bank);
					// The result code is 1, not RESULT_OK (which is -1), so the caller has to test
					// for 1.
					setResult(1,intent);
					finish();
				}
			}
			
		});
	}
	@Override
	public void onClick(View v) {
	}
	
	// 获取银行卡列表
	private void getBankList() {
		RequestDataTask task = new RequestDataTask(Configs.host + "ajax/member/bank/bankInfo.jhtml", new BaseHandler() {
			@Override
			protected void handleFail() {}
			
			@Override
			protected void handleSuccess(String data) {
				try {
					JSONObject o = new JSONObject(data);
					// The reply must be a JSON object with type "success" whose content is a
					// string holding a JSON array. Any other reply leaves the list empty.
					if(o.has("type") && o.getString("type").equals("success")) {
						String content = o.getString("content");
						JSONArray array = new JSONArray(content);
						for(int i = 0; i < array.length(); i ++) {
							JSONObject j = array.getJSONObject(i);
							// Entries without depositBank are skipped, so row positions follow
							// only the names that were added.
							if(j.has("depositBank")) {
								banks.add(j.getString("depositBank"));
							}
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void handleConnect() {
				
			}
		});
		addRequest(task);
	}
	
}
