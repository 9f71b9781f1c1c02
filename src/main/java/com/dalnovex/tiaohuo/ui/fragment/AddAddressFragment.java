/*
 * Shows a form for a new delivery address and posts it to the server's save_receiver endpoint,
 * leaving the screen when the server reports success. Area and community come from either of two
 * sources. One is the picker activities, whose results return through onActivityResult under
 * request codes 6 and 7. The other is a location lookup: the locate row starts LocationHelper,
 * locHandler waits for its message, and getLocation asks the server for the community near the
 * cached coordinates and fills both choices. The fields areaId, areaName, communityId and
 * communityName hold these choices between calls and feed the request that commit builds.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.LocationCache;
import com.dalnovex.tiaohuo.helper.LocationHelper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.CenterAddressBean;
import com.dalnovex.tiaohuo.model.CommunityBean;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.ui.CommunityActivity;
import com.dalnovex.tiaohuo.ui.SelectAreaActivity;

import java.util.HashMap;
import java.util.Map;

import org.dalnovex.lib.util.AppUtils;

public class AddAddressFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = AddAddressFragment.class.getSimpleName();
	
	private EditText edtContact;
	private EditText edtPhone;
	private EditText edtDetail;
	private RelativeLayout relativeArea;
	private TextView txvArea;
	private RelativeLayout relativeDefault;
	private CheckBox checkDefault;
	private Button btnAdd;
	private RelativeLayout relativeCommunity;
	private TextView txvCommunity;
	
	private LinearLayout linearLoc;
	
	/**
	 * Choices start as empty strings; while areaId is empty, startCommunityView refuses to open
	 * the community picker and commit refuses to submit. The community may stay empty and is then
	 * sent as empty values.
	 */
	private String areaId = "";
	private String areaName = "";
	private String communityId = "";
	private String communityName = "";
	private ProgressBar progressBar;
	private LocationHelper locationHelper;
	/**
	 * Time of the last locate tap, which locHandler uses to ignore failures during the first 5000
	 * ms.
	 */
	private long currTime;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_addr, container, false);
		initView(view);
		return view;
	}
	
	@Override
	protected void initView(View view) {
		edtContact = (EditText) view.findViewById(R.id.edt_contact);
		edtPhone = (EditText) view.findViewById(R.id.edt_phone);
		edtDetail = (EditText) view.findViewById(R.id.edt_detail);
		relativeArea = (RelativeLayout) view.findViewById(R.id.relative_area);
		relativeArea.setOnClickListener(this);
		txvArea = (TextView) view.findViewById(R.id.txv_area);
		relativeDefault = (RelativeLayout) view.findViewById(R.id.relative_default);
		relativeDefault.setOnClickListener(this);
		checkDefault = (CheckBox) view.findViewById(R.id.check_default);
		btnAdd = (Button) view.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		relativeCommunity = (RelativeLayout) view.findViewById(R.id.relative_community);
		relativeCommunity.setOnClickListener(this);
		txvCommunity = (TextView) view.findViewById(R.id.txv_community);
		linearLoc = (LinearLayout) view.findViewById(R.id.linear_loc);
		linearLoc.setOnClickListener(this);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_loc);
		locationHelper = new LocationHelper();
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.relative_area) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SelectAreaActivity.class);
			// Request code 6 is matched in onActivityResult to read the chosen area.
			startActivityForResult(intent, 6);
		} else if (viewId == R.id.relative_default) {
			// The whole row toggles the checkbox, so a tap anywhere on it flips the default flag.
			if (checkDefault.isChecked()) {
				checkDefault.setChecked(false);
			} else {
				checkDefault.setChecked(true);
			}
		} else if (viewId == R.id.btn_add) {
			commit();
		} else if (viewId == R.id.relative_community) {
			startCommunityView();
		} else if (viewId == R.id.linear_loc) {
			// The start time is recorded before location starts so that early failure messages are
			// not treated as final.
			currTime = System.currentTimeMillis();
			progressBar.setVisibility(View.VISIBLE);
			locationHelper.startLocation(context, locHandler);
		}
	}
	
	private void startCommunityView() {
		// Communities are listed per area, so the picker gets the current areaId and cannot open
		// before an area is chosen; its result comes back under request code 7.
		if (ValidateHelper.isEmpty(areaId)) {
			AppUtils.showMsg(getActivity(), "请先选择所属区域");
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), CommunityActivity.class);
			intent.putExtra("areaId", areaId);
			startActivityForResult(intent, 7);
		}
	}
	
	/**
	 * Checks the fields in a fixed order (contact, phone present, phone format, detail address,
	 * area) and stops at the first failure with a message; only when all pass is the parameter map
	 * built and sent. The community is not checked.
	 */
	private void commit() {
		// 验证联系人
		String contact = edtContact.getText().toString();
		if (ValidateHelper.isEmpty(contact)) {
			AppUtils.showMsg(getActivity(), "请输入联系人");
		} else {
			// 验证联系电话
			String phone = edtPhone.getText().toString();
			if (ValidateHelper.isEmpty(phone)) {
				AppUtils.showMsg(getActivity(), "请输入电话号码");
			} else {
				if (!ValidateHelper.isMobilePhone(phone)) {
					AppUtils.showMsg(getActivity(), "请输入正确的电话号码");
					return;
				}
				
				// 验证详细地址
				String detailAddress = edtDetail.getText().toString();
				if (ValidateHelper.isEmpty(detailAddress)) {
					AppUtils.showMsg(getActivity(), "请输入详细地址");
				} else {
					// 验证区域
					if (ValidateHelper.isEmpty(areaId)) {
						AppUtils.showMsg(getActivity(), "请选择所属区域");
					} else {
						Map<String, String> params = new HashMap<String, String>();
						params.put("consignee", contact);
						params.put("phone", phone);
						params.put("address", detailAddress);
						// String.valueOf of the checkbox state sends the literal text true or
						// false.
						params.put("isDefault", String.valueOf(checkDefault.isChecked()));
						params.put("areaId", areaId);
						// The zip code is the same fixed 361000 for every area.
						params.put("zipCode", String.valueOf(361000));
						params.put("areaName", areaName);
						params.put("communityId", communityId);
						params.put("communityName", communityName);
						addAddress(params);
					}
				}
			}
		}
	}
	
	/**
	 * Sends the form as a POST. The server's status message is shown whatever its type, but the
	 * fragment pops the back stack only when the type equals success, so otherwise the form stays
	 * open for correction.
	 */
	public void addAddress(Map<String, String> params) {
		String url = Configs.host + "ajax/member/receiver/save_receiver.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, params, new BaseHandler() {
			
			@Override
			protected void handleSuccess(String data) {
				Status status = Status.parse(data);
				AppUtils.showMsg(getActivity(), status.getContent());
				if (status.getType().equals("success")) {
					getActivity().getSupportFragmentManager().popBackStack();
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
	
	/**
	 * Asks the server for the community at the given coordinates, sent as lng and lat strings. A
	 * parsed result sets area and community together, replacing any earlier picks, so commit can
	 * then pass its area check; a null parse leaves the form as it was.
	 */
	public void getLocation(double lat, double lng) {
//		地址 ajax/community/getbyLocation.jhtml
//		参数名 参数示例 说明 
//		lng 118.44544 经度 
//		lat 24.622332 纬度 
		String url = Configs.host + "ajax/community/getbyLocation.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			
			@Override
			protected void handleSuccess(String data) {
				CenterAddressBean center = CenterAddressBean.parse(data);
				if (center != null) {
					txvArea.setText(center.getArea().getName());
					areaId = String.valueOf(center.getArea().getId());
					areaName = center.getArea().getFullName();
					txvCommunity.setText(center.getName());
					communityId = center.getId();
					communityName = center.getName();
				}
			}
			
			@Override
			protected void handleFail() {
			}

			@Override
			protected void handleConnect() {
			}
		});
		
		task.setParam("lng", String.valueOf(lng));
		task.setParam("lat", String.valueOf(lat));
		addRequest(task);
	}
	
	
	/**
	 * Receives LocationHelper's results. On success it takes the coordinates from LocationCache
	 * rather than from the message, starts the server lookup and stops location. Failures are
	 * ignored until more than 5000 ms have passed since the tap: a failure 3000 ms in keeps the
	 * spinner going and waits, while one 5200 ms in hides it, shows the error and stops location.
	 */
	public Handler locHandler = new Handler() {
		
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	switch (msg.what) {
			case LocationHelper.LOCATION_SUCCESS: // 定位成功
				progressBar.setVisibility(View.GONE);
				
				double lat = LocationCache.getLat();
				double lng = LocationCache.getLng();
				getLocation(lat, lng);
				
				locationHelper.stopLocation();
				break;
			case LocationHelper.LOCATION_FAIL: // 定位失败，超时后停止定位
				if (System.currentTimeMillis() - currTime > 5000L) {
					progressBar.setVisibility(View.GONE);
					AppUtils.showMsg(getActivity(), "定位失败");

					locationHelper.stopLocation();
				}
				break;
			default:
				break;
			}
        }
	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches act only on RESULT_OK; a cancelled picker leaves the current choice
		// untouched.
		if (requestCode == 6) {
			AppUtils.write("onActivityResult");
			if (resultCode == Activity.RESULT_OK) {
				// The area picker returns "id" and "name" extras. Another area clears the earlier
				// community choice, which belongs to the old area.
				if (!data.getStringExtra("id").equals(areaId)) {
					communityId = "";
					communityName = "";
					txvCommunity.setText("");
				}
				areaId = data.getStringExtra("id");
				areaName = data.getStringExtra("name");
				txvArea.setText(areaName);
			}
		} else if (requestCode == 7) {
			
			if (resultCode == Activity.RESULT_OK) {
				// The community arrives as a Serializable under the key community; a missing
				// bundle or bean keeps the previous community.
				Bundle args = data.getExtras();
				if (args != null) {
					CommunityBean communityBean = (CommunityBean) args.getSerializable("community");
					if (communityBean != null) {
						communityId = communityBean.getId();
						communityName = communityBean.getName();
						txvCommunity.setText(communityName);
					}
				}
			}
		}
	}
}
