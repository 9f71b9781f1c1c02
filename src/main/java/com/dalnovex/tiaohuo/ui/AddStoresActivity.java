/*
 * Collects a delivery center's code, short name, area, address, coordinates and default flag, then
 * posts them to the server's deliveryCenter save endpoint. When started with a serialized "center"
 * extra, initData fills the form from it and sets the lat/lng and area id/name fields, and
 * addstore then adds that center's id to the request. The area comes back from SelectAreaActivity
 * through request code 6 in onActivityResult. Coordinates come from getGps, which copies them from
 * LocationCache once location succeeds. The screen closes only after the server answers with a
 * "success" status.
 */
package com.dalnovex.tiaohuo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.LocationCache;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.LocationHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.DeliveryCenter;
import com.dalnovex.tiaohuo.model.Status;

/**
 * 描述：调货中心添加、编辑
 */
public class AddStoresActivity extends BaseActivity {
	private EditText edtCode, edtAbbreviation, edtAddress;
	private TextView txvArea, txvLocation;
	private Button btnLocation, btnSubmit;
	private DeliveryCenter center;
	/**
	 * Both stay 0.0 until a location is obtained or prefilled, and addstore treats a zero in
	 * either one as no location at all.
	 */
	private double lat = 0.0, lng = 0.0;
	/**
	 * Sent as they are by addstore and filled either from the edited center's area or from the
	 * area picker's result.
	 */
	private String areaId = "", areaName = "";
	private long currTime;
	private LinearLayout linearArea, linearDefault;
	private CheckBox check;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_stores);
		// initView must run first because initData writes into the views it looks up.
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add_store_gps_button) {
			getGps();
		} else if (id == R.id.add_store_button) {
			addstore();
		} else if (id == R.id.linear_area) {
			Intent intent = new Intent();
			intent.setClass(context, SelectAreaActivity.class);
			// Request code 6 is the one onActivityResult reads the picked area's name and id from.
			startActivityForResult(intent, 6);
		} else if (id == R.id.linear_default) {
			// Tapping anywhere on the row flips the checkbox, whose state addstore sends as
			// isDefault.
			if (check.isChecked()) {
				check.setChecked(false);
			} else {
				check.setChecked(true);
			}
		}
	}

	@Override
	protected void initView() {
		initTop(R.string.add_store, true, false, -1, false, -1);
		txvArea = (TextView) findViewById(R.id.add_store_area_text);
		edtCode = (EditText) findViewById(R.id.add_store_code_edit);
		edtAbbreviation = (EditText) findViewById(R.id.add_store_abbreviation_edit);
		edtAddress = (EditText) findViewById(R.id.add_store_address_edit);
		txvLocation = (TextView) findViewById(R.id.add_store_gps_text);
		btnLocation = (Button) findViewById(R.id.add_store_gps_button);
		btnLocation.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.add_store_button);
		btnSubmit.setOnClickListener(this);
		linearArea = (LinearLayout) findViewById(R.id.linear_area);
		linearArea.setOnClickListener(this);
		linearDefault = (LinearLayout) findViewById(R.id.linear_default);
		linearDefault.setOnClickListener(this);
		check = (CheckBox) findViewById(R.id.check);

	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			center = (DeliveryCenter) intent.getSerializableExtra("center");
		}
		if (center != null) {
			edtCode.setText(center.getSn());
			edtAbbreviation.setText(center.getName());
			check.setChecked(center.getIsDefault());
			edtAddress.setText(center.getAddress());
			if (center.getArea() != null) {
				// Concatenating with an empty string turns the id into a string, the same form the
				// area picker returns.
				areaId = center.getArea().getId() + "";
				areaName = center.getArea().getFullName();
				txvArea.setText(center.getArea().getFullName());
			}
			if (center.getLocation() != null) {
				lat = center.getLocation().getLat();
				lng = center.getLocation().getLng();
				// Only the formatted text is shown, while the raw values kept in lat/lng are the
				// ones submitted.
				txvLocation.setText(Helper.formatLat(center.getLocation().getLat()) + ","
						+ Helper.formatLng(center.getLocation().getLng()));
			}
		}
	}

	/**
	 * Checks the fields in order; the first empty one shows a prompt and returns before any
	 * request is built.
	 */
	public void addstore() {
		String storeCode = edtCode.getText().toString();
		if (TextUtils.isEmpty(storeCode)) {
			Helper.showMsg(context, "请输入编码");
			return;
		}

		String storeAbbreviation = edtAbbreviation.getText().toString();
		if (TextUtils.isEmpty(storeAbbreviation)) {
			Helper.showMsg(context, "请输入简称");
			return;
		}

		// The area is checked through the label text rather than areaId, so either a prefilled
		// area or a picked one passes.
		String area = txvArea.getText().toString();
		if (TextUtils.isEmpty(area)) {
			Helper.showMsg(context, "请选择区域");
			return;
		}

		String address = edtAddress.getText().toString();
		if (TextUtils.isEmpty(address)) {
			Helper.showMsg(context, "请输入地址");
			return;
		}

		String location = txvLocation.getText().toString();
		// A center whose prefilled latitude is exactly 0.0 fails here until getGps succeeds, even
		// though text is shown.
		if (lat == 0 || lng == 0) {

			Helper.showMsg(context, "请定位经纬度");
			return;
		}

		String url = Configs.host + "ajax/deliveryCenter/save.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {

			@Override
			protected void handleSuccess(String content) {
				// The progress dialog opened in handleConnect is dismissed on both the success and
				// the fail path.
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(content);
				// Any type other than "success" keeps the screen open so the user can retry.
				if (status.getType().equals("success")) {
					Helper.showMsg(context, "操作成功");
					finish();
				} else {
					Helper.showMsg(context, "操作失败");
				}
			}

			@Override
			protected void handleFail() {
				Helper.showMsg(context, "操作失败");
				ProgressHelper.getInstance().cancel();
			}

			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, false);
			}
		});
		// In add mode there is no center, so no id parameter is sent.
		if (center != null) {
			task.setParam("id", center.getId());
		}
		task.setParam("sn", storeCode);
		task.setParam("name", storeAbbreviation);
		task.setParam("areaId", areaId);
		task.setParam("areaName", areaName);
		task.setParam("address", address);
		// Coordinates go as Java's decimal text, e.g. 31.25 becomes "31.25".
		task.setParam("location.lat", lat + "");
		task.setParam("location.lng", lng + "");
        // isDefault is sent in both cases, as "true" or "false".
        if (check.isChecked()) {
			task.setParam("isDefault", String.valueOf(true));
		}else {
			task.setParam("isDefault", String.valueOf(false));
		}
		addRequest(task);

	}

	public void getGps() {
		// currTime marks the start of this attempt. A failure (LOCATION_FAIL) within the first 5000 ms is
		// ignored so location keeps trying; a failure after that ends the attempt.
		currTime = System.currentTimeMillis();
		ProgressHelper.getInstance().show(context, "定位中,请稍候...", false);
		final LocationHelper locationHelper = new LocationHelper();
		locationHelper.startLocation(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case LocationHelper.LOCATION_SUCCESS:
					ProgressHelper.getInstance().cancel();
					// Stopping right after the first fix keeps later location messages from
					// replacing the coordinates.
					locationHelper.stopLocation();
					lat = LocationCache.getLat();
					lng = LocationCache.getLng();
					Helper.showMsg(context, "定位成功");
					txvLocation.setText(Helper.formatLat(lat) + "," + Helper.formatLng(lng));
					break;
				case LocationHelper.LOCATION_FAIL:
					// A failure 3000 ms into the attempt leaves the dialog up and location
					// running, while one at 6000 ms cancels the dialog, shows a failure prompt and
					// stops location.
					if (System.currentTimeMillis() - currTime > 5 * 1000) {
						ProgressHelper.getInstance().cancel();
						Helper.showMsg(context, "定位失败");
						locationHelper.stopLocation();
					}

					break;
				default:
					break;
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the current area unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 6:
				areaName = data.getStringExtra("name");
				areaId = data.getStringExtra("id");
				txvArea.setText(areaName);
				break;

			default:
				break;
			}
		}

	}

}
