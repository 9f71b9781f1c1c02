/*
 * Edits one saved delivery address. The fragment arguments carry an AddressBean that fills the
 * form and seeds the areaId, areaName, communityId and communityName fields. Those fields hold the
 * current picks: picker activities replace them through onActivityResult (request code 6 for area,
 * 7 for community), and save and startCommunityView read them. Save checks the form, then posts
 * every field to the update endpoint. Delete posts only the address id. Both requests show the
 * server's message and pop this fragment off the back stack when the returned type is "success".
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.AddressBean;
import com.dalnovex.tiaohuo.model.CommunityBean;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.ui.CommunityActivity;
import com.dalnovex.tiaohuo.ui.SelectAreaActivity;

import java.util.HashMap;
import java.util.Map;

import org.dalnovex.lib.util.AppUtils;

public class AddressModifyFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = AddressModifyFragment.class.getSimpleName();
	private EditText edtContact;
	private EditText edtPhone;
	private EditText edtDetail;
	private RelativeLayout relativeArea;
	private TextView txvArea;
	private RelativeLayout relativeDefault;
	private CheckBox checkDefault;
	private LinearLayout linearDel;
	private Button btnSave;
	
	/**
	 * Empty until initData loads an area or the area picker returns one; save refuses to send
	 * while areaId is empty.
	 */
	private String areaId="";
	private String areaName="";
	
	private int reqFlag=0;
	/**
	 * Loaded from the arguments in initData; its id is what both the update and delete requests
	 * identify the record by.
	 */
	private AddressBean address;
	private RelativeLayout relativeCommunity;
	private TextView txvCommunity;
	private TextView txvDel;
	/**
	 * An empty communityId means no community is set; it is cleared whenever a different area is
	 * picked.
	 */
	private String communityId="";
	private String communityName="";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData runs here, after onCreateView has already called initView, so the view fields
		// it writes to are set.
		initData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_modify_addr, container, false);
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
		
		linearDel = (LinearLayout) view.findViewById(R.id.linear_del);
		linearDel.setOnClickListener(this);
		
		btnSave = (Button) view.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		
		txvDel = (TextView) view.findViewById(R.id.txv_del);
		txvDel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		
		relativeCommunity = (RelativeLayout) view.findViewById(R.id.relative_community);
		relativeCommunity.setOnClickListener(this);
		txvCommunity = (TextView) view.findViewById(R.id.txv_community);
	}

	@Override
	protected void initData() {
		// With no arguments every field keeps its empty default and nothing is shown.
		Bundle bundle = getArguments();
		if (bundle != null) {
			address = (AddressBean) bundle.getSerializable("address");
			
			edtContact.setText(address.getConsignee());
			edtPhone.setText(address.getPhone());
			edtDetail.setText(address.getAddress());
			// The box is only ever checked here, never unchecked, so a non-default address keeps
			// the checkbox's initial state.
			if (address.isDefault()) {
				checkDefault.setChecked(true);
			}
			areaId = address.getAreaId();
			areaName = address.getAreaName();
			// The stored community is kept, so a save without re-picking does not blank it.
			if (!ValidateHelper.isEmpty(address.getCommunityName())) {
				communityId = address.getCommunityId();
				communityName = address.getCommunityName();
				txvCommunity.setText(communityName);
			}
			// areaName is copied either way, but the area label is filled only when there is an
			// area id.
			if (!ValidateHelper.isEmpty(areaId)) {
				txvArea.setText(address.getAreaName());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// library R ids are not constant, so no switch here
		int id = v.getId();
		// Request code 6 is what onActivityResult matches to read the chosen area.
		if (id == R.id.relative_area) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SelectAreaActivity.class);
			startActivityForResult(intent, 6);
		} else if (id == R.id.relative_default) {
			// Clicking anywhere on the row flips the checkbox, so the row acts as one toggle.
			if (checkDefault.isChecked()) {
				checkDefault.setChecked(false);
			}else {
				checkDefault.setChecked(true);
			}
		} else if (id == R.id.linear_del) {
			del();
		} else if (id == R.id.btn_save) {
			save();
		} else if (id == R.id.relative_community) {
			startCommunityView();
		}
	}
	
	/**
	 * 打开社区设置页面
	 */
	private void startCommunityView(){
		Intent intent =new Intent();
		intent.setClass(getActivity(), CommunityActivity.class);
		intent.putExtra("areaId", areaId);
		// Passes the current areaId, which is empty if no area has been loaded or picked yet; code
		// 7 routes the result back to onActivityResult.
		startActivityForResult(intent, 7);
	}
	
	private void del(){
		// Sends the delete straight away using the loaded address's id; no confirmation step
		// happens here.
		delAddress(address.getId());
	}
	
	/**
	 * Checks run in order: contact, phone present, phone format, detail, area. The first failure
	 * shows its message and returns without a request, so an empty contact and an empty phone
	 * produce only the contact message.
	 */
	private void save(){
		String contact = edtContact.getText().toString();
		if (ValidateHelper.isEmpty(contact)) {
			AppUtils.showMsg(getActivity(), "请输入联系人");
			return;
		}
		String phone = edtPhone.getText().toString();
		if (ValidateHelper.isEmpty(phone)) {
			AppUtils.showMsg(getActivity(), "请输入电话号码");
			return;
		}
		if (!ValidateHelper.isMobilePhone(phone)) {
			AppUtils.showMsg(getActivity(), "请输入正确的电话号码");
			return;
		}
		String detail = edtDetail.getText().toString();
		if (ValidateHelper.isEmpty(detail)) {
			AppUtils.showMsg(getActivity(), "请输入详细地址");
			return;
		}
		if (ValidateHelper.isEmpty(areaId)) {
			AppUtils.showMsg(getActivity(), "请选择所属区域");
			return;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("id", address.getId());
		params.put("consignee", contact);
		params.put("phone", phone);
		params.put("address", detail);
		// Sent as the text "true" or "false".
		params.put("isDefault", String.valueOf(checkDefault.isChecked()));
		params.put("areaId", areaId);
		// The same fixed zipCode is sent on every save, whatever the form holds.
		params.put("zipCode", String.valueOf(361000));
		// areaName and the community fields are the loaded ones unless a picker changed them.
		params.put("areaName", areaName);
		params.put("communityId", communityId);
		params.put("communityName", communityName);
		updateAddress(params);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancel, leaves the current area and community
		// as they were. The return keeps this case out of the code-7 branch.
		if (requestCode == 6) {
			AppUtils.write("onActivityResult");
			if (resultCode == Activity.RESULT_OK) {
				// Another area clears the community, which belongs to the old area.
				if (!data.getStringExtra("id").equals(areaId)) {
					communityId = "";
					communityName = "";
					txvCommunity.setText("");
				}
				areaId = data.getStringExtra("id");
				areaName = data.getStringExtra("name");
				txvArea.setText(areaName);
			}
			return ;
		}
		if (requestCode == 7) {
			// 返回接收者社区
            if(resultCode == Activity.RESULT_OK){
                Bundle bundle = data.getExtras(); 
                if(bundle != null)
                {	
                	// If the result has no "community" entry, the previous community stays in
                	// place.
                	CommunityBean item = (CommunityBean) bundle.getSerializable("community");
                	if(item!= null){
                		communityId = item.getId();
                		communityName = item.getName();
                		txvCommunity.setText(communityName);
                	}
                }
            }
		}
	}
	
	/**
	 * Posts the params to the update endpoint under Configs.host and hands the task to addRequest.
	 * handleFail and handleConnect are empty, so a failed request shows nothing from this
	 * fragment.
	 */
	private void updateAddress(Map<String, String> params){
		String url = Configs.host + "ajax/member/receiver/update_receiver.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST,
				url, params, new BaseHandler() {

			@Override
			protected void handleSuccess(String content) {
				Status status = Status.parse(content);
				AppUtils.showMsg(getActivity(), status.getContent());
				if (status.getType().equals("success")) {
					// Returns to the previous screen only when the server reports "success";
					// otherwise the form stays open with the server's message shown.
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
	 * Sends the same kind of request as updateAddress, but only the id is added, through setParam
	 * after the task is built.
	 */
	private void delAddress(String id){
		String url = Configs.host + "ajax/member/receiver/delete.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST,
				url, new BaseHandler() {

			@Override
			protected void handleSuccess(String content) {
				Status status = Status.parse(content);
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
		task.setParam("id", id);
		addRequest(task);
	}
}
