/*
 * Shows the member card by reading the cached user, then displaying a zero-padded member number, a
 * masked name and a QR code of a member-attention URL built from the username. initView must run
 * before initData because initData writes into the views it looks up. If encoding fails, the image
 * view is left empty.
 */
package com.dalnovex.tiaohuo.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.ScreenHelper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.zing.encode.EncodeHandler;

import java.io.UnsupportedEncodingException;

import org.dalnovex.lib.util.AppUtils;

/**
 * 说明：vip会员展示页面
 */
public class VIPActivity extends BaseActivity {
	private Bitmap twoCode;
	private ImageView imgTwoCode;

	private TextView txvName;
	private TextView txvId;

	private String memberNo = "";
	private String name = "";
	private String username = "";
	private String mobile = "";
	private String addr = "";
	private String rank = "";
	private String info = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		initView();
		initData();
	}

	@Override
	protected void initView() {
		txvName = (TextView) findViewById(R.id.txv_name);
		txvId = (TextView) findViewById(R.id.txv_id);
		imgTwoCode = (ImageView) findViewById(R.id.img_two_code);
		int width = ScreenHelper.getScreenWidthPix(context);
		// Gives a square image three quarters of the screen width; on a 1080 px wide screen each
		// side is 810 px.
		imgTwoCode.setLayoutParams(new LinearLayout.LayoutParams(width*3/4, width*3/4, 17.0F));
		initTop(R.string.menmber_vip, true, false, -1, false, -1);
	}

	@Override
	protected void initData() {
		User user = UserManager.get();
		memberNo = String.valueOf(user.getId());
		name = user.getName();
		username = user.getUsername();
		info = Configs.host + "wap/member/attention/member.jhtml" + "?username=" + username;
		Log.d("lhs", "info = " + info);
		if(!ValidateHelper.isEmpty(memberNo)){
			// Example: id 42 becomes "000042" through buildId, then "64000042" with the prefix,
			// shown as "No.64000042".
			memberNo = buildId(memberNo,6);
			memberNo = "64" + memberNo;
			txvId.setText("No." + memberNo);
		}

		// Only the first character is kept, followed by two asterisks; "Abc" shows as "A**".
		if(!ValidateHelper.isEmpty(name) && name.length()>0){
			String nm = name.substring(0, 1);
			nm += "**";
			txvName.setText(nm);
		}
		Logger.d(info);
		try {
			// The bytes from the platform default charset are re-read as ISO-8859-1 before
			// encoding; an ASCII-only URL comes out unchanged.
			info = new String(info.getBytes(), "ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		AppUtils.write("info = " + info);
		try {
			// twoCode stays null when encoding throws, which the null check below relies on.
			twoCode = EncodeHandler.CreateTwoDCode(info);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		if(twoCode != null){
			imgTwoCode.setImageBitmap(twoCode);
		}

	}

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Left-pads with six zeros and keeps the last size characters: "42" becomes "00000042" and
	 * then "000042", while a longer id such as "1234567" keeps only "234567". size must not exceed
	 * the id length plus six, or substring throws.
	 */
	public String buildId(String id,int size){
		String tem = "000000"+id;
		return tem.substring(tem.length()-size);
	}
}
