/*
 * Collects a real name, an ID number and photos of the front and back of an ID card, then submits
 * them for identity verification. The isTop flag says which photo slot the next cropped picture
 * fills. During submission it also says which of the two uploads the next reply belongs to.
 * Submitting validates the input and uploads the front photo. uploadHandler then uploads the back
 * photo and, after that reply, calls authenticate to post all fields and mark the user's IdCard as
 * "wait". The name, ID number and isTop survive recreation in a bundle under KEY. The photo paths
 * are static, so they outlive the activity instance.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chenxi.module.crop.Crop;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.IdcardValidator;
import com.dalnovex.tiaohuo.helper.ScreenHelper;
import com.dalnovex.tiaohuo.helper.StorageHelper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.PhotoHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.http.UploadImageTask;
import com.dalnovex.tiaohuo.model.IdCard;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ToAuthenticateActivity extends BaseActivity implements View.OnClickListener{

	private EditText nameEt;
	private EditText IDNumEt;
	private ImageView topIv;
	private ImageView bottomIv;
	private Button requestBtn;
	/**
	 * Static, so these persist across activity instances within the process; they are not written
	 * to the saved bundle.
	 */
	private static String topPath;
	private static String bottomPath;
	/**
	 * true means the front slot; false means the back slot.
	 */
	private boolean isTop;
	private static final String KEY = "AUTHENTICATE_KEY";
	private String name;
	private String IDNum;
	private String topServerPath;
	private String bottomServerPath;
	private User user;
	private String username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realname_authenticate);
		initTop(R.string.authenticate_name, true, false, -1, false, -1);
		initView();
		Log.d("lhs", "ToAuthenticateActivity onCreate");
		// On a fresh start the inputs are blanked. On restore they come from the nested bundle,
		// and if that bundle is absent they stay null, which the TextUtils.isEmpty checks in
		// initData accept.
		if(savedInstanceState == null){
			name = "";
			IDNum = "";
			isTop = false;
		}else{
				Bundle map = savedInstanceState.getBundle(KEY);
				if(map != null){
					name = map.getString("name");
					IDNum = map.getString("IDNum");
					isTop = map.getBoolean("isTop");
				}
		}

		initData();
	}
	
	@Override
	protected void initView() {
		nameEt = (EditText)findViewById(R.id.authenticate_nameEt);
		IDNumEt = (EditText)findViewById(R.id.authenticate_IDNumEt);
		topIv = (ImageView)findViewById(R.id.authenticate_idcard_topIv);
		topIv.setOnClickListener(this);
		bottomIv = (ImageView)findViewById(R.id.authenticate_idcard_bottomIv);
		bottomIv.setOnClickListener(this);
		requestBtn = (Button)findViewById(R.id.authenticate_reqBtn);
		requestBtn.setOnClickListener(this);
		// Each image takes half of the screen width minus 30dp, with height at three fifths of the
		// width. For example, with a 1080px screen and dip2px(30) giving 90, the width is
		// (1080-90)/2=495 and the height is 297. Both views share this one params object.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topIv.getLayoutParams();
		params.width = (ScreenHelper.getScreenWidthPix(context) - Helper.dip2px(context, 30)) / 2;
		params.height = params.width * 3 / 5;
		topIv.setLayoutParams(params);
		bottomIv.setLayoutParams(params);
	}

	@Override
	protected void initData() {
		if(!TextUtils.isEmpty(name))
			nameEt.setText(name);
		if(!TextUtils.isEmpty(IDNum))
			IDNumEt.setText(IDNum);
		// Photos picked earlier by any instance are shown again from the static paths, with the
		// card drawables as placeholders.
		if(!TextUtils.isEmpty(topPath))
			ImageManager.from(context).displayImage(topIv, topPath, R.drawable.idcard_top, 80, 80);
		if(!TextUtils.isEmpty(bottomPath))
			ImageManager.from(context).displayImage(bottomIv, bottomPath, R.drawable.idcard_bottom, 80, 80);
		user = UserManager.get();
		// Kept for the username parameter that authenticate sends.
		username = user.getUsername();
	}

	public Bundle saveState(){
		Bundle map = new Bundle();
		map.putString("name", name);
		map.putString("IDNum", IDNum);
		map.putBoolean("isTop", isTop);
		return map;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The EditText contents are copied into name and IDNum first, so saveState stores what is
		// typed now.
		getInputValue();
		outState.putBundle(KEY, saveState());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(resultCode == RESULT_OK)
		{
			// The camera result is read from PhotoHelper's file URI and the gallery result from
			// the intent's data. Both are cropped, and the crop result (6709) goes to handleCrop.
			if(requestCode == PhotoHelper.REQUEST_CAMERA) {
				Uri uri = PhotoHelper.getImageFileUri();
				beginCrop(uri);
			}
			if(requestCode == PhotoHelper.REQUEST_GALLERY) {
				beginCrop(data.getData());
			}
			if (requestCode == 6709){
				handleCrop(resultCode, data);
			}
		}
	}

	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(new File(this.getCacheDir(), String.valueOf(System.currentTimeMillis())));
		Crop.of(source, destination).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			Uri uri = Crop.getOutput(result);
			String path = uri.getPath();
			// The crop is accepted only if its path is non-empty and the file exists. isTop, set
			// when the photo view was tapped, picks the slot.
			if(!TextUtils.isEmpty(path) && new File(path).exists()) {
				if (isTop) {
					topPath = path;
					ImageManager.from(context).displayImage(topIv, topPath, R.drawable.idcard_top, 80, 80);
				} else {
					bottomPath = path;
					ImageManager.from(context).displayImage(bottomIv, bottomPath, R.drawable.idcard_bottom, 80, 80);
				}
			}
		} else if (resultCode == 404) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the file into the image directory as the current milliseconds plus ".jpg" and returns
	 * the new path. It returns "" if the source file does not exist.
	 */
	private String savePic(Uri uri) {
		File source = new File(uri.getPath());
		String path;
		if(source.exists()) {
			File dest = new File(StorageHelper.getImageDir(context) + File.separator + System.currentTimeMillis() + ".jpg");
			Log.d("lhs", "dest = " + dest.getPath());
			fileChannelCopy(source, dest);
			path = dest.getPath();
		}else
			path = "";
		return path;
	}

	public void fileChannelCopy(File s, File t) {
		FileInputStream fi = null;
		FileOutputStream fo = null;
		FileChannel in = null;
		FileChannel out = null;
		// The whole file is copied with one transferTo call. An IOException is printed rather than
		// thrown, so the caller cannot tell if the copy failed. The finally block closes whatever
		// was opened.
		try {
			fi = new FileInputStream(s);
			fo = new FileOutputStream(t);
			in = fi.getChannel();//得到对应的文件通道
			out = fo.getChannel();//得到对应的文件通道
			in.transferTo(0, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fi!=null)
					fi.close();
				if(in!=null)
					in.close();
				if(fo!=null)
					fo.close();
				if(out!=null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void getInputValue(){
		name = nameEt.getText().toString();
		IDNum = IDNumEt.getText().toString();
	}
	
	/**
	 * Reads the fields rather than the views, so getInputValue must run first. The checks run in
	 * order, and only the first failing check shows its message.
	 */
	public boolean validate(){
		IdcardValidator validator = new IdcardValidator();
		if(ValidateHelper.isEmpty(name)){
			Helper.showMsg(context, R.string.authenticate_inputusername);
			return false;
		}else if(ValidateHelper.isEmpty(IDNum)){
			Helper.showMsg(context, R.string.authenticate_inputIdNum);
			return false;
		}else if(!validator.isValidatedAllIdcard(IDNum)){
			Helper.showMsg(context, R.string.IdNum_wrong);
			return false;
		}else if(ValidateHelper.isEmpty(topPath)){
			Helper.showMsg(context, R.string.authenticate_inputtoppath);
			return false;
		}else if(ValidateHelper.isEmpty(bottomPath)){
			Helper.showMsg(context, R.string.authenticate_inputbottompath);
			return false;
		}else
			return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.authenticate_idcard_topIv) {
				isTop = true;
				PhotoHelper.selectPicture(this);
		} else if (id == R.id.authenticate_idcard_bottomIv) {
			isTop = false;
			PhotoHelper.selectPicture(this);
		} else if (id == R.id.authenticate_reqBtn) {
				getInputValue();
				if(validate()) {
					// isTop is forced to true so that uploadHandler treats the first reply as the
					// front upload, whichever slot was picked last.
					isTop = true;
					UploadImageTask task = new UploadImageTask(uploadHandler);
					task.execute(Configs.uic + "uic/user/uploadFile.jhtml", topPath);
					ProgressHelper.getInstance().show(context, "正在上传图片，请稍候...", false);
				}
		}
	}
	
	// Uploads the front image first, then the back image, then submits the data
	private Handler uploadHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// A successful reply with isTop set stores the front server path, clears the flag and
			// starts the back upload through this same handler. The next success stores the back
			// path and calls authenticate. An empty or non-success reply at either step cancels
			// the progress dialog and ends the chain.
			String re = msg.obj.toString();
			if(!ValidateHelper.isEmpty(re)){
				Status status = Status.parse(re);
				if(status.getType().equals("success")){
					if(isTop){
						isTop = false;
						topServerPath = status.getContent();
						UploadImageTask task = new UploadImageTask(uploadHandler);
						task.execute(Configs.uic + "uic/user/uploadFile.jhtml", bottomPath);
					}else {
						bottomServerPath = status.getContent();
						authenticate();
					}
				}else{
					
					ProgressHelper.getInstance().cancel();
					Helper.showMsg(context, "上传失败");
				}
			}else{
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "上传失败");
			}
		}
		
	};


	private void authenticate(){
		String url = Configs.uic + "uic/user/idcardSave.jhtml";
		
		// handleConnect is empty because the progress dialog from the uploads is still showing,
		// and handleSuccess or handleFail cancels it.
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(data);
				// On success, an IdCard is created if the user has none. Its status is set to
				// "wait" and the user is saved, then the activity returns RESULT_OK. A failure
				// shows the server's message, or R.string.refreshFail if that message is empty.
				if(status.getType().equals("success")){
					User user = UserManager.get();
					IdCard idCard;
					if(user.getIdcard() == null)
						idCard = new IdCard();
					else
						idCard = user.getIdcard();
					idCard.setAuthStatus("wait");
					user.setIdcard(idCard);
					UserManager.update(user);
					Helper.showMsg(context, status.getContent());
					setResult(RESULT_OK);
					finish();
				}else if(ValidateHelper.isEmpty(status.getContent()))
					Helper.showMsg(context, R.string.refreshFail);
				else
					Helper.showMsg(context, status.getContent());
			}

			@Override
			protected void handleConnect() {
				
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "请求失败，请重试");
			}
		});	
		task.setParam("username", username);
		task.setParam("name", name);
		task.setParam("idCard", IDNum);
		// These are the server paths returned by the two uploads, not the local file paths.
		task.setParam("pathFront", topServerPath);
		task.setParam("pathBack", bottomServerPath);
		addRequest(task);
	}

}
