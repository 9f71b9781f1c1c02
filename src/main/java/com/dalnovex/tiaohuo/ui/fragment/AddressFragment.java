/*
 * Lists the member's saved delivery addresses, fetched from the server's getReceivers endpoint, in
 * one of two modes chosen by the mode argument. In manage mode a tapped row opens
 * AddressModifyFragment with that address. In select mode the row's id is returned to the hosting
 * activity as a result before the activity finishes. The add button swaps in AddAddressFragment in
 * the same container. Loading starts from onActivityCreated through initData, which builds the
 * adapter around dataList before getAddress fills it.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.adapter.AddressAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.AddressBean;
import com.dalnovex.tiaohuo.model.Status;

import java.util.ArrayList;
import java.util.List;

import org.dalnovex.lib.util.AppUtils;

public class AddressFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = AddressFragment.class.getSimpleName();
	
	private Button btnAdd;
	private ListView listview;
	private List<AddressBean> dataList;
	private AddressAdapter adapter;
	
	// 区分当前是选择地址还是管理地址的操作
	public static final int MODE_MANAGE = 0;
	public static final int MODE_SELECT = 1;
	private int operation = MODE_MANAGE;
	
	/**
	 * Read from the mode argument; without arguments it stays 0, which is MODE_MANAGE.
	 */
	private int mode; // 界面的模式，是管理models 还是选择模式
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_manage_addr, container, false);
		initView(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initData();
	}
	
	@Override
	protected void initView(View view) {
		btnAdd = (Button) view.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		listview = (ListView) view.findViewById(R.id.list_addr);
	}

	@Override
	protected void initData() {
		Bundle args = getArguments();
		if (args != null) {
			mode = args.getInt("mode");
		}
		AppUtils.write("mode == " + mode);
		
		// The adapter keeps this list, so getAddress later changes its contents in place rather
		// than assigning a new list.
		dataList = new ArrayList<AddressBean>();
		adapter = new AddressAdapter(getActivity(), dataList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mode == MODE_MANAGE) {
					AddressBean address = dataList.get(position);
					AddressModifyFragment fragment = new AddressModifyFragment();
					Bundle args = new Bundle();
					args.putSerializable("address", address);
					fragment.setArguments(args);
					Helper.changeFragment(getActivity(), R.id.linear_container, fragment, AddressModifyFragment.TAG, true);
				} else if (mode == MODE_SELECT) {
					String addrId = dataList.get(position).getId();
					Intent data = new Intent();
					data.putExtra("id", addrId);
					// Select mode hands back only the id, under the key id with RESULT_OK, and
					// closes the activity.
					getActivity().setResult(getActivity().RESULT_OK, data);
					getActivity().finish();
				}
			}
		});
		
		getAddress();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_add) {
			Helper.changeFragment(getActivity(), R.id.linear_container, new AddAddressFragment(), AddAddressFragment.TAG, true);
		}
	}
	
	private void getAddress() {
		String url = Configs.host + "ajax/member/receiver/getReceivers.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			
			@Override
			protected void handleSuccess(String data) {
				Status status = Status.parse(data);
				// Rows are replaced only when the status type is success and the parsed list has
				// entries; an empty or null list leaves the current rows shown.
				if (status.getType().equals("success")) {
					List<AddressBean> tmpList = AddressBean.parse(data);
					if (tmpList != null && tmpList.size() > 0) {
						dataList.clear();
						dataList.addAll(tmpList);
						AppUtils.write("size = " + tmpList.size());
						adapter.notifyDataSetChanged();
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
		
		addRequest(task);
	}
}
