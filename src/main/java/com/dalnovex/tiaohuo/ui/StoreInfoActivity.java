/*
 * Shows the current tenant's name and logo above a list of delivery centers, and lets the user
 * replace the logo. Because onResume calls initData each time, the user is re-read from
 * UserManager and the list is fetched again whenever the screen returns from UpdateTenantActivity
 * or AddStoresActivity. Changing the logo is a chain of calls. PhotoHelper picks a picture,
 * onActivityResult hands it to beginCrop for a square crop, and handleCrop uploads the result with
 * UploadImageTask. uploadHandler then reads the reply and calls updateLogo, which posts the server
 * path to the tenant update endpoint. The user field is reloaded from UserManager before each
 * change to it.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chenxi.module.crop.Crop;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.adapter.DeliveryCenterAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ImageHelper;
import com.dalnovex.tiaohuo.helper.StorageHelper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.PhotoHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.http.UploadImageTask;
import com.dalnovex.tiaohuo.model.DeliveryCenter;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoreInfoActivity extends BaseActivity {

	private RelativeLayout relativeImage;
	private ImageView imgHead;
	private LinearLayout linearStoreName;
	private ListView listview;
	private DeliveryCenterAdapter adapter;
	private TextView txvName;
	/**
	 * Cached copy of the UserManager user; every writer calls UserManager.get() again before
	 * changing it and then saves it with UserManager.update.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_update);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The logo area starts picture selection, whose result arrives in onActivityResult; the
		// name row opens UpdateTenantActivity, and initData refreshes the name on return.
		if (id == R.id.myshop_Relativelayout) {
			PhotoHelper.selectPicture(this);
		} else if (id == R.id.linear_name) {
			Intent intent = new Intent();
			intent.setClass(context, UpdateTenantActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void initView() {
		// top
		initTop(R.string.data_update, true, false, -1, false, -1);

		listview = (ListView) findViewById(R.id.data_update_listview);
		// The footer is added before setAdapter, which older ListView versions require. Tapping it
		// opens AddStoresActivity without the "center" extra that the row click below sends.
		View footerView = getLayoutInflater().inflate(R.layout.item_date_update_list_tail, null);
		listview.addFooterView(footerView);
		adapter = new DeliveryCenterAdapter(this, new ArrayList<DeliveryCenter>());
		listview.setAdapter(adapter);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(StoreInfoActivity.this, AddStoresActivity.class);
				startActivity(intent);
			}
		});

		linearStoreName = (LinearLayout) findViewById(R.id.linear_name);
		linearStoreName.setOnClickListener(this);
		txvName = (TextView) findViewById(R.id.data_update_store_name);
		relativeImage = (RelativeLayout) findViewById(R.id.myshop_Relativelayout);
		relativeImage.setOnClickListener(this);
		imgHead = (ImageView) findViewById(R.id.data_update_head_img);

		// Registered on the R.id.linear_item view inside each row. The position indexes
		// adapter.getList(), and the cast to Serializable fails at run time unless DeliveryCenter
		// implements it.
		adapter.setOnInViewClickListener(R.id.linear_item, new BaseListAdapter.onInternalClickListener() {

			@Override
			public void OnClickListener(View parentV, View v, Integer position, Object values) {
				Intent intent = new Intent();
				intent.putExtra("center", (Serializable) adapter.getList().get(position));
				intent.setClass(StoreInfoActivity.this, AddStoresActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initData() {
		// Runs on every resume, so the name and logo follow any change saved through UserManager.
		// An empty logo shows R.drawable.logo directly; otherwise that drawable is the placeholder
		// while the image loads at 80x80.
		user = UserManager.get();
		txvName.setText(user.getTenantName());
		if (TextUtils.isEmpty(user.getLogo())) {
			imgHead.setImageResource(R.drawable.logo);
		} else
			ImageManager.from(context).displayImage(imgHead, user.getLogo(), R.drawable.logo, 80, 80);

		getDeliveryCenterList();
	}

	private void getDeliveryCenterList() {
		String url = Configs.host + "ajax/deliveryCenter/list.jhtml";

		// The progress dialog is shown on connect and cancelled on both success and failure.
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				List<DeliveryCenter> dataList = DeliveryCenter.parse(data);
				// The rows are replaced only when the parsed list is non-empty. A null or empty
				// result leaves the previous rows on screen.
				if (dataList != null && dataList.size() > 0) {
					adapter.removeAll();
					adapter.addAll(dataList);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
			}

			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, false);
			}
		});
		addRequest(task);
	}


	/**
	 * Shared by both upload paths: handleCrop and the bitmap case in onActivityResult. It is
	 * created while the activity is constructed, so it handles messages on that thread's looper.
	 */
	private Handler uploadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A "success" reply carries the uploaded file's server path as its content, which
			// becomes the tenant logo. A failed upload gives an empty reply.
			String re = msg.obj.toString();
			if (!ValidateHelper.isEmpty(re)) {
				Status status = Status.parse(re);
				// On success the progress dialog stays up, because updateLogo cancels it when the
				// tenant update finishes.
				if (status.getType().equals("success")) {
					String filePath = status.getContent();
					updateLogo(filePath);
				} else {
					ProgressHelper.getInstance().cancel();
					Helper.showMsg(context, "上传失败");
				}
			} else {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "上传失败");
			}
		}
	};

	private void updateLogo(final String logo) {
		String url = Configs.host + "ajax/tenant/update.jhtml";

		// handleConnect is empty because the upload already put up the progress dialog. On
		// success, the logo saved to UserManager becomes the server path, replacing the local file
		// path stored when the upload began.
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(data);
				if (status.getType().equals("success")) {
					user = UserManager.get();
					user.setLogo(logo);
					UserManager.update(user);
				}
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "请求失败，请重试");
			}

			@Override
			protected void handleConnect() {

			}
		});
		task.setParam("logo", logo);
		addRequest(task);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK is dropped here. Gallery and camera results lead to
		// beginCrop, and the crop's own result comes back under 6709.
		if (resultCode == RESULT_OK) {
			// 6709 finishes a crop, REQUEST_GALLERY crops the URI in the returned intent,
			// REQUEST_CAMERA crops the file from PhotoHelper.getImageFileUri(), and 65535 takes a
			// bitmap from the "data" extra.
			switch (requestCode) {

				case 6709:
					handleCrop(resultCode, data);
					break;

				case PhotoHelper.REQUEST_GALLERY:
					beginCrop(data.getData());
					break;
				case PhotoHelper.REQUEST_CAMERA:
					Uri uri = PhotoHelper.getImageFileUri();
					beginCrop(uri);
					break;
				case 65535:
					if (data != null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap cropBm = extras.getParcelable("data");
							if (cropBm != null) {
								// The bitmap is written as "Avator_" plus the current milliseconds
								// plus ".jpg" in the avatar directory, and then uploaded.
								String file = StorageHelper.getAvatorDir(this) + File.separator + "Avator_" + System.currentTimeMillis() + ".jpg";
								ImageHelper.saveBitmap(file, cropBm, true);
								UploadImageTask task = new UploadImageTask(uploadHandler);
								task.execute(Configs.uic + "uic/user/uploadFile.jhtml", file);
								// The local path is stored as the logo and shown at once. If the
								// upload succeeds, updateLogo overwrites it with the server path.
								user = UserManager.get();
								user.setLogo(file);
								UserManager.update(user);
								ImageManager.from(context).displayImage(imgHead, file, -1, 80, 80);
								ProgressHelper.getInstance().show(context, "正在上传图片...", false);
							}
						}

					}

					break;
				default:
					break;
			}
		}
	}

	private void beginCrop(Uri source) {
		// The destination is a cache-dir file named by the current milliseconds, so each crop
		// writes a new file. Crop returns through onActivityResult.
		Uri destination = Uri.fromFile(new File(this.getCacheDir(), String.valueOf(System.currentTimeMillis())));
		Crop.of(source, destination).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			Uri uri = Crop.getOutput(result);
			// The cropped file's local path is used both as the upload source and as the interim
			// logo, as in the bitmap case above.
			String file = uri.getPath();
			Log.d("lhs", "image file = " + file);
			UploadImageTask task = new UploadImageTask(uploadHandler);
			task.execute(Configs.uic + "uic/user/uploadFile.jhtml", file);
			user = UserManager.get();
			user.setLogo(file);
			UserManager.update(user);
			ImageManager.from(context).displayImage(imgHead, file, -1, 80, 80);
			ProgressHelper.getInstance().show(context, "正在上传图片...", false);
		} else if (resultCode == 404) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
