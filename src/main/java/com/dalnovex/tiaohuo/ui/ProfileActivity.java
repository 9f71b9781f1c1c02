/*
 * Shows and edits the signed-in user's profile: avatar, name, gender, birthday, area, identity
 * check state, and phone and email binding. On each resume, initData copies fields from the
 * locally stored user into the views, and getUserInfo then asks the server for user info and runs
 * initData again. Taps on rows open editor screens, and the area and photo flows come back through
 * onActivityResult. A new avatar is cropped, stored locally, uploaded with UploadImageTask, and
 * shown at once without waiting for the upload to finish.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chenxi.module.crop.Crop;
import com.google.gson.Gson;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ImageHelper;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.StorageHelper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.PhotoHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.http.UploadImageTask;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.view.RoundImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ProfileActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout nameLl, genderLl, birthLl, addrLl, idcardLl, mobileLl, emailLl;//个人信息
	private TextView nameTv, genderTv, birthTv, addrTv, idCardTv, loginPwdTv, payPwdForgetTv, payPwdUpdateTv, mobileTv, emailTv;//已填个人信息
	private RoundImageView imageIv;
	//箭头图标
	private ImageView nameIv,authenIv,mobileIv,emailIv;

	private User user;
	/**
	 * Copies of the user's fields taken in initData. onClick reads them to pass the current value
	 * to editors and to decide which rows may still be edited.
	 */
	private String headImg, name, gender, birth, addr, authStatus, mobile, bindMobile, email, bindEmail;
	
	/**
	 * Rebuilt on every initData call and given to each UploadImageTask. It receives the server
	 * reply for an avatar upload.
	 */
	private Handler uploadHandler;
	/**
	 * The identity-check note area. initData shows or hides these three views together.
	 */
	private RelativeLayout relativeMemo;
	private LinearLayout linearMemo;
	private TextView txvMemo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initData must run before getUserInfo, so the views and cached fields are filled from
		// local data while the request is still pending.
		initData();
		getUserInfo();
	}

	@Override
	protected void initView() {
		initTop(R.string.profile_name, true, false, -1, false, -1);
		nameLl = (RelativeLayout)findViewById(R.id.profile_usernameRl);//用户名
		genderLl = (RelativeLayout)findViewById(R.id.profile_sexRl);//性别
		birthLl = (RelativeLayout)findViewById(R.id.profile_birthRl);//生日
		addrLl = (RelativeLayout)findViewById(R.id.profile_locationRl);//所在地区
		idcardLl = (RelativeLayout)findViewById(R.id.profile_toauthenticateRl);//待认证
		mobileLl = (RelativeLayout)findViewById(R.id.profile_securitymobileRl);//绑定手机
		emailLl = (RelativeLayout)findViewById(R.id.profile_securityemailRl);//绑定邮箱

		nameLl.setOnClickListener(this);
		genderLl.setOnClickListener(this);
		birthLl.setOnClickListener(this);
		addrLl.setOnClickListener(this);
		idcardLl.setOnClickListener(this);
		mobileLl.setOnClickListener(this);
		emailLl.setOnClickListener(this);

		nameTv = (TextView)findViewById(R.id.profile_usernameTv);//用户名
		genderTv = (TextView)findViewById(R.id.profile_sexTv);//性别
		birthTv = (TextView)findViewById(R.id.profile_birthTv);//生日
		addrTv = (TextView)findViewById(R.id.profile_locationTv);//所在地区
		idCardTv = (TextView)findViewById(R.id.profile_toauthenticateTv);//待认证
		loginPwdTv = (TextView)findViewById(R.id.profile_loginpwdTv);//登录密码
		payPwdForgetTv = (TextView)findViewById(R.id.profile_paypwd_forget);//忘记支付密码
		payPwdUpdateTv = (TextView)findViewById(R.id.profile_paypwd_update);//修改支付密码
		mobileTv = (TextView)findViewById(R.id.profile_securitymobileTv);//绑定手机
		emailTv = (TextView)findViewById(R.id.profile_securityemailTv);//绑定邮箱
		imageIv = (RoundImageView)findViewById(R.id.profile_imageIv);
		imageIv.setOnClickListener(this);
		
		//箭头图标
		nameIv = (ImageView)findViewById(R.id.profile_usernamedirIv);
		authenIv = (ImageView)findViewById(R.id.profile_toauthenticatedirIv);
		mobileIv = (ImageView)findViewById(R.id.profile_securitymobiledirIv);
		emailIv = (ImageView)findViewById(R.id.profile_securityemaildirIv);
		
		loginPwdTv.setOnClickListener(this);
		payPwdForgetTv.setOnClickListener(this);
		payPwdUpdateTv.setOnClickListener(this);
		
		relativeMemo = (RelativeLayout)findViewById(R.id.relative_memo);
		linearMemo = (LinearLayout)findViewById(R.id.linear_memo);
		txvMemo = (TextView)findViewById(R.id.txv_memo);
	}

	@Override
	protected void initData() {
		user = UserManager.get();
		headImg = user.getHeadImg();//头像
		name = user.getName();//用户名
		gender = user.getGender();//性别
		birth = user.getBirth();//生日
		Log.d("lhs", "birth = "+birth);
		// Keeps only the date part of the birthday. For example, "1990-05-12 08:00:00" becomes
		// "1990-05-12", and a null value or one shorter than 10 characters becomes "".
		if(birth != null && birth.length() >= 10)
			birth = birth.substring(0, 10);
		else
			birth = "";
		addr = user.getArea().getName();//所在地区
		// The id card object may be null. authStatus is then set to "" so that later equals checks
		// in onClick get a value.
		if(user.getIdcard() != null)
			authStatus = user.getIdcard().getAuthStatus();//认证状态
		else
			authStatus = "";
		mobile = user.getMobile();//手机号
		bindMobile = user.getBindMobile();//手机绑定状态
		email = user.getEmail();//邮箱
		bindEmail = user.getBindEmail();//邮箱绑定状态
		
		uploadHandler = new Handler(){
			public void handleMessage(Message msg) {
				// Expects msg.obj to be the raw reply text. It is parsed as a Status, and a
				// message is shown only when the type is "success"; a failed upload gives no
				// feedback here.
				String re = msg.obj.toString();
				if( !ValidateHelper.isEmpty(re) )
				{
					Status status = Status.parse(re);
					if(status.getType().equals("success"))
						Helper.showMsg(context, status.getContent());
				}
			}
		};

		// Loads the stored avatar into an 80x80 image and falls back to the default head icon.
		ImageManager.from(context).displayImage(imageIv, headImg,R.drawable.ic_head_default, 80, 80);//头像
		if( !ValidateHelper.isEmpty( name ) )
			nameTv.setText(name);//用户名
		if( !ValidateHelper.isEmpty( gender ) )
		{
			if(gender.equals("male"))
				genderTv.setText(R.string.GENDER_STATE1);//性别
			else
				genderTv.setText(R.string.GENDER_STATE2);
		}
		if( !ValidateHelper.isEmpty( birth ) )
			birthTv.setText(birth);//生日
		if( !ValidateHelper.isEmpty( addr ) )
			addrTv.setText(addr);//所在地区
		if( !ValidateHelper.isEmpty( authStatus ) )
		{
			// Maps the state strings "none", "wait", "success" and "fail" to labels. Any other
			// value leaves the text as it was.
			if(authStatus.equals("none"))
				idCardTv.setText(R.string.AUTHENTICATE_STATE1);
			else if(authStatus.equals("wait"))
				idCardTv.setText(R.string.AUTHENTICATE_STATE2);
			else if(authStatus.equals("success"))
			{
				// Once the identity check has passed, the name and id-card rows stop reacting to
				// taps and their arrows are hidden. onClick also checks the same state a second
				// time.
				nameIv.setVisibility(View.INVISIBLE);
				authenIv.setVisibility(View.INVISIBLE);
				nameLl.setClickable(false);
				idcardLl.setClickable(false);
				idCardTv.setText(R.string.AUTHENTICATE_STATE3);
			}
			else if(authStatus.equals("fail"))
				idCardTv.setText(R.string.AUTHENTICATE_STATE4);
		}
		if( !ValidateHelper.isEmpty( bindEmail ) )
		{
			// "binded" locks the email row so it cannot be bound again. "none" and "unbind" keep
			// it tappable with their own labels.
			if(bindEmail.equals("none"))
				emailTv.setText(R.string.BIND_STATE1);
			else if(bindEmail.equals("binded"))
			{
				emailTv.setText(R.string.BIND_STATE2);
				emailLl.setClickable(false);
				emailIv.setVisibility(View.INVISIBLE);
			}
			else if(bindEmail.equals("unbind"))
				emailTv.setText(R.string.BIND_STATE3);
		}
		if( !ValidateHelper.isEmpty( bindMobile ) )
		{		
			// Follows the same three-state rule as email, applied to the phone row.
			if(bindMobile.equals("none"))
				mobileTv.setText(R.string.BIND_STATE1);
			else if(bindMobile.equals("binded"))
			{
				mobileTv.setText(R.string.BIND_STATE2);
				mobileLl.setClickable(false);
				mobileIv.setVisibility(View.INVISIBLE);
			}
			else if(bindMobile.equals("unbind"))
				mobileTv.setText(R.string.BIND_STATE3);
		}
		// The note block is shown only when an id card exists and its memo is not empty. All three
		// views are toggled so no empty frame is left behind.
		if(user.getIdcard() != null && !TextUtils.isEmpty(user.getIdcard().getMemo())) {
			linearMemo.setVisibility(View.VISIBLE);
			relativeMemo.setVisibility(View.VISIBLE);
			txvMemo.setVisibility(View.VISIBLE);
			txvMemo.setText(user.getIdcard().getMemo());
		} else {
			linearMemo.setVisibility(View.GONE);
			relativeMemo.setVisibility(View.GONE);
			txvMemo.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results from any request code are dropped here. Because of this,
		// handleCrop is only ever reached with RESULT_OK from this method.
		if(resultCode != RESULT_OK)
			return;
		
		switch(requestCode) {
		// The result from SelectAreaActivity, started with request code 6. It returns the area
		// name under "name" and its id under "id".
		case 6://所在地区
            if(intent != null) {
            	addr = intent.getStringExtra("name");
            	String addr_code = intent.getStringExtra("id");
            	String username = user.getUsername();
            	addrTv.setText(addr);
            	// Updates the screen and the stored user right away, and only then sends the
            	// change to the server in updateArea.
            	user.getArea().setName(addr);
            	UserManager.update(user);
            	updateArea(username, addr_code);
            	Logger.d("addr = "+addr);
            }
            break;
        case PhotoHelper.REQUEST_GALLERY://相册
			// The picked image's Uri goes straight to the cropper.
			beginCrop(intent.getData());
        	break;
        case PhotoHelper.REQUEST_CAMERA:{//相机
			// The camera writes to a file Uri kept by PhotoHelper. The result intent is not used
			// for this case.
			Uri fileUri = PhotoHelper.getImageFileUri();
			beginCrop(fileUri);
        	break;
        }
        case 65535:{//裁剪后获取图片
        	if(intent != null)
        	{
        		Bundle extras = intent.getExtras();
        		if(extras != null)
        		{
        			// Reads a cropped Bitmap returned inline under the "data" extra. It is saved
        			// as a timestamped JPEG in the avatar folder before being uploaded.
        			Bitmap bm = (Bitmap) extras.getParcelable("data");
        			if(bm != null)
        			{
        				String avatorPath = StorageHelper.getAvatorDir(this)+File.separator+"Avator_"+System.currentTimeMillis()+".jpg";
        				ImageHelper.saveBitmap(avatorPath, bm, true);

    					user = UserManager.get();
    					UploadImageTask uploadTask = new UploadImageTask(uploadHandler);
    					// The task is given three strings: the upload URL, the local file path,
    					// and a "username=..." form field.
    					uploadTask.execute( new String[] {Configs.uic+"uic/user/uploadHeadImg.jhtml", avatorPath, "username="+user.getUsername()} );
        				
        				user.setHeadImg(avatorPath);
        				UserManager.update(user);
        				ImageManager.from(context).displayImage(imageIv, avatorPath, -1, 80, 80);//头像
        			}
        		}
        	}

        	break;
        }
		case 6709://裁剪结果
			// Results arriving with this code are handed to handleCrop, which reads the cropped
			// file written by beginCrop.
			handleCrop(resultCode, intent);
			break;
		}
	}

	private void beginCrop(Uri source) {
		// Each crop writes to a new cache file named by the current time in milliseconds, so
		// earlier crops are not overwritten.
		Uri destination = Uri.fromFile(new File(getCacheDir(), String.valueOf(System.currentTimeMillis())));
		Crop.of(source, destination).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			// Crop.getOutput returns the destination Uri. Its path is used directly as a local
			// file path for both the upload and the display.
			Uri uri = Crop.getOutput(result);

			String picPath = uri.getPath();
			Log.d("lhs", "image file = "+picPath);
			user = UserManager.get();
			UploadImageTask uploadTask = new UploadImageTask(uploadHandler);
			uploadTask.execute( new String[] {Configs.uic+"uic/user/uploadHeadImg.jhtml", picPath, "username="+user.getUsername()} );
			// The stored user points at the local file, so the new avatar shows before the upload
			// result arrives in uploadHandler.
			user.setHeadImg(picPath);
			UserManager.update(user);
			ImageManager.from(context).displayImage(imageIv, picPath, -1, 80, 80);//头像
		} else if (resultCode == 404) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Copies the file behind a file Uri into the image folder under a timestamped name and returns
	 * the new path. If the source does not exist it returns "" and copies nothing.
	 */
	private String savePic(Uri uri) {
		String path = "";
		
		File source = new File(uri.getPath());
		if(source.exists()) {
			File dest = new File(StorageHelper.getImageDir(context)+File.separator+System.currentTimeMillis()+".jpg");Log.d("lhs", "dest = "+dest.getPath());
			fileChannelCopy(source, dest);
			path = dest.getPath();
		}
		
		return path;
	}
	
	/**
	 * Copies the whole file with one FileChannel.transferTo call. IOExceptions are only printed,
	 * so callers cannot tell whether the copy succeeded.
	 */
	public void fileChannelCopy(File s, File t) {
		FileInputStream fi = null;
		FileOutputStream fo = null;
		FileChannel in = null;
		FileChannel out = null;
		try {
			fi = new FileInputStream(s);
			fo = new FileOutputStream(t);
			in = fi.getChannel();
			out = fo.getChannel(); 
			in.transferTo(0, in.size(), out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// streams may be unopened if an earlier step failed
				if(fi != null)
					fi.close();
				if(in != null)
					in.close();
				if(fo != null)
					fo.close();
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Each branch matches one view id. Editor screens get a "type" code and, for name, gender
		// and birthday, the current value in "ext".
		if(id == R.id.profile_imageIv) {
			PhotoHelper.selectPicture(this);//图片
		} else if(id == R.id.profile_usernameRl) {//用户名
			// The name can no longer be changed once the identity check has succeeded.
			if(!authStatus.equals("success"))
			{
				Intent intent = new Intent();
				intent.setClass(context, UpdateUserInfoActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("ext", name);
				startActivity(intent);
			}
		} else if(id == R.id.profile_sexRl) {//性别
			Intent intent = new Intent();
			intent.setClass(context, UpdateUserInfoActivity.class);
			intent.putExtra("type", "2");
			intent.putExtra("ext", gender);
			startActivity(intent);
		} else if(id == R.id.profile_birthRl) {//生日
			Intent intent = new Intent();
			intent.setClass(context, UpdateUserInfoActivity.class);
			intent.putExtra("type", "3");
			intent.putExtra("ext", birth);
			startActivity(intent);
		} else if(id == R.id.profile_locationRl) {//所在地区
			Intent intent = new Intent();
			intent.setClass(context, SelectAreaActivity.class);
			// Started for a result with code 6, which onActivityResult handles as the area case.
			startActivityForResult(intent, 6);
		} else if(id == R.id.profile_toauthenticateRl) {//实名认证
			if(!authStatus.equals("success"))
			{
				Intent intent = new Intent();
				intent.setClass(context, ToAuthenticateActivity.class);
				startActivity(intent);
			}
		} else if(id == R.id.profile_securitymobileRl) {//绑定手机
			Intent intent = new Intent();
			intent.setClass(context, UpdateUserInfoActivity.class);
			intent.putExtra("type", "4");
			startActivity(intent);
		} else if(id == R.id.profile_securityemailRl) {//绑定邮箱
			Intent intent = new Intent();
			intent.setClass(context, UpdateUserInfoActivity.class);
			intent.putExtra("type", "5");
			startActivity(intent);
		} else if(id == R.id.profile_loginpwdTv) {//登录密码
			Intent intent = new Intent();
			intent.setClass(context, PasswordActivity.class);
			intent.putExtra("type", "2");
			startActivity(intent);
		} else if(id == R.id.profile_paypwd_forget) {//忘记支付密码
			Intent intent = new Intent();
			intent.setClass(context, PasswordActivity.class);
			intent.putExtra("type", "3");
			// Empty binding states are turned into "" so the equals checks below cannot fail on
			// null. The reset flow opens only if the email or the phone is "binded", and both
			// states are passed along.
			if(ValidateHelper.isEmpty(bindEmail))
				bindEmail = "";
			if(ValidateHelper.isEmpty(bindMobile))
				bindMobile = "";
			if(bindEmail.equals("binded") || bindMobile.equals("binded"))
			{
				intent.putExtra("bindMobile", bindMobile);
				intent.putExtra("bindEmail", bindEmail);
				startActivity(intent);
			}
			else
			{
				Helper.showMsg(context, R.string.paypwd_notbinded);
			}
		} else if(id == R.id.profile_paypwd_update) {//修改支付密码
			Intent intent = new Intent();
			intent.setClass(context, PasswordActivity.class);
			intent.putExtra("type", "4");
			startActivity(intent);
		}
	}
	
	private void updateArea(String username, String areaId) {
		// Posts the username and the new area id. On success it repeats the local update already
		// done in onActivityResult, and a failure leaves that local change in place.
		String url = Configs.uic+"uicMember/editInfo.jhtml";
		RequestDataTask task = new RequestDataTask(
				RequestDataTask.Method.POST, url, new BaseHandler() {
			
			@Override
			protected void handleSuccess(String data) {
				addrTv.setText(addr);
            	user.getArea().setName(addr);
            	UserManager.update(user);
			}
			
			@Override
			protected void handleFail() {}
			
			@Override
			protected void handleConnect() {}
		});
		task.setParam("username", username);
		task.setParam("areaId", areaId);
		
		// Queued through the base activity's request mechanism rather than run directly.
		addRequest(task);
	}
	
	private void getUserInfo() {
		String url = Configs.uic+"uic/user/info.jhtml";
		RequestDataTask task = new RequestDataTask(
				url, new BaseHandler() {
			
			@Override
			protected void handleSuccess(String data) {
				Logger.d(data);
				Gson gson = new Gson();
				// Parses the reply into a User and keeps it only if parsing gave a non-null
				// result. initData then runs again to refresh every view.
				User u = gson.fromJson(data, User.class);
				if(u != null)
					user = u;
				initData();
			}
			
			protected void handleFail() {
				// The only failure handling is closing the shared progress dialog; the screen
				// keeps showing local data.
				ProgressHelper.getInstance().cancel();//隐藏进度双匡
			};
			
			protected void handleConnect() {};
		});
		
		addRequest(task);
	}
	
}
