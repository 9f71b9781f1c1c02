/*
 * Starts the app: it loads resource values into Configs, sets up JMessageClient with its two event
 * receivers, and opens a DbUtils database. It also runs two polling flows, each on a
 * java.util.Timer thread that posts message codes to a Handler whose handleMessage shows and
 * dismisses the dialogs. checkInstall polls every 2 s for the UnionPay plugin package, offers to
 * install it, and starts payment once it appears. reOpenUrl polls connectivity every second, shows
 * a dialog with Wi-Fi and mobile data switches while offline, and tells the caller's handler once
 * a network is connected. Both flows share the timer, context and dialogOpened fields.
 */
package com.dalnovex.tiaohuo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;

import com.lidroid.xutils.DbUtils;
import com.bravetec.lib.R;
import com.unionpay.UPPayAssistEx;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.model.Resource;
import com.dalnovex.tiaohuo.ui.chat.receiver.GroupMemberChangeEventReceiver;
import com.dalnovex.tiaohuo.ui.chat.receiver.MessageEventReceiver;
import com.dalnovex.tiaohuo.view.CustomDialog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class TiaohuoApplication extends Application {
	private boolean isInstalling;
	private Timer timer;
	private Context context;
	private CustomDialog dialog;
	private CustomDialog netDialog;
	private String tn;
	private TextView cTv;
	private ProgressBar progress;
	private Button cancel, sure;
	private boolean dialogOpened;
	private boolean wifiOpened;
	private boolean mobileOpened;
	private LinearLayout closeLl;
	private ImageView wifiIv, mobileIv, openWifiIv, openMobileIv;
	private AnimationDrawable wifiAnimation;
	private AnimationDrawable mobileAnimation;
	private Handler networkHandler;
	/**
	 * Assigned in onCreate, so getAppContext returns null until the Application has been created.
	 */
	public static TiaohuoApplication instance;
	public DbUtils dbUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before Resource.init and the later calls so that any static access to getAppContext
		// during startup already sees this instance.
		instance = this;
		
		Resource.init(instance);
		
		// Reads from Resource.res, which Resource.init has just filled, so these lines must stay
		// after it.
		Configs.domain =Resource.res.get("domain"); 
		Configs.host = Resource.res.get("host");	
		Configs.uic = Resource.res.get("uic");

		initIM();

		dbUtils = DbUtils.create(this);
	}

	private void initIM() {
		JMessageClient.init(getApplicationContext());
		JMessageClient.setNotificationMode(0);
		new MessageEventReceiver(getApplicationContext());
		new GroupMemberChangeEventReceiver(getApplicationContext());
	}

	public static Context getAppContext() {
		return instance;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				alertDialog();
				break;
			case 1:
				// The context stored by checkInstall is cast to Activity here, so callers must
				// pass an Activity.
				UPPayAssistEx.startPay((Activity) context, null, null, tn, "00");
				// falls through: once payment has started, stop polling and close the dialog
			case 2:
				// Cancelling the timer stops the 2 s poll; nulling it and the dialog lets the next
				// checkInstall build both afresh.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				// Clearing both flags means a later checkInstall prompts again if the plugin is
				// still missing.
				isInstalling = false;
				dialogOpened = false;
				break;

			default:
				break;
			}
		}

	};
	/**
	 * Codes posted by reOpenUrl and the network dialog: -1 means no network, 0 means mobile is
	 * connected, 1 means Wi-Fi is connected, and 2 means the close area was tapped.
	 */
	private Handler reOpenUrlHandler = new Handler() {
		public void handleMessage(Message msg) {
			int re = msg.what;
			switch (re) {
			case -1:
				openUrlDialog();
				break;
			case 0:
			case 1:
			case 2:
				if (re == 0) {
					Logger.d("手机数据连接打开了");
				} else if (re == 1) {
					Logger.d("wifi打开了");

				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (netDialog != null && netDialog.isShowing()) {
					netDialog.dismiss();
					netDialog = null;
				}
				dialogOpened = false;
				wifiOpened = false;
				mobileOpened = false;
				// The animations are dropped with netDialog, and openUrlDialog fetches them again
				// when it rebuilds the dialog.
				if (wifiAnimation != null && wifiAnimation.isRunning()) {
					wifiAnimation.stop();
					wifiAnimation = null;
				}
				if (mobileAnimation != null && mobileAnimation.isRunning()) {
					mobileAnimation.stop();
					mobileAnimation = null;
				}
				// Only a real connection (0 or 1) notifies the caller with message 0, while
				// closing by hand (2) just tears down.
				if(re==0 || re==1){
					networkHandler.sendEmptyMessage(0);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The first tick runs at once, then one runs every 2000 ms. If the package is missing, the
	 * first tick posts -1, and dialogOpened stops later ticks from posting it again. While
	 * isInstalling is set, each tick posts 0, which matches no case in handler. Once the package
	 * is found, 1 is posted.
	 */
	public void checkInstall(Context context, String tn) {
		this.tn = tn;
		this.context = context;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				PackageInfo packageInfo = null;
				try {
					// A NameNotFoundException leaves packageInfo null, which counts as not
					// installed.
					packageInfo = getPackageManager().getPackageInfo(
							"com.unionpay.uppay", 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (packageInfo == null) {
					if (!dialogOpened) {
						dialogOpened = true;
						handler.sendEmptyMessage(-1);
					} else {
						if (isInstalling) {
							handler.sendEmptyMessage(0);
						}
					}
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}, 0, 2000);
	}

	/**
	 * The dialog is built only once and reused while it stays non-null. Tapping "yes" launches the
	 * plugin installer, sets isInstalling and shows the progress bar. Tapping "no" posts 2.
	 */
	private void alertDialog() {
		if (dialog == null) {
			dialog = new CustomDialog(context, R.layout.dialog_remind,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			cTv = (TextView) dialog.findViewById(R.id.dialog_remind_contentTv);
			progress = (ProgressBar) dialog
					.findViewById(R.id.dialog_remind_progressPb);
			cancel = (Button) dialog.findViewById(R.id.dialog_remind_cancelBtn);
			sure = (Button) dialog.findViewById(R.id.dialog_remind_sureBtn);
			cTv.setText(R.string.charge_notInstallUpPlugin);
			progress.setVisibility(View.GONE);
			cancel.setText(R.string.no);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(2);
				}
			});
			sure.setText(R.string.yes);
			sure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UPPayAssistEx.installUPPayPlugin(context);
					isInstalling = true;
					progress.setVisibility(View.VISIBLE);
					cTv.setText(R.string.charge_isInstalling);

				}
			});
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
	}

	/**
	 * isInstalling is reset here because the payment flow shares these fields. Example: while
	 * offline, the first tick gets -1, sets dialogOpened and posts -1, and later offline ticks
	 * post nothing. When Wi-Fi comes up, a tick gets 1 and posts 1, which cancels the timer and
	 * sends 0 to networkHandler.
	 */
	public void reOpenUrl(Context context, Handler networkHandler) {
		this.context = context;
		this.networkHandler = networkHandler;
		isInstalling = false;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int re = isNetworkConnected();
				if (re == -1 && !dialogOpened) {
					dialogOpened = true;
					reOpenUrlHandler.sendEmptyMessage(-1);
				} else if (re == 0) {
					reOpenUrlHandler.sendEmptyMessage(0);
				} else if (re == 1) {
					reOpenUrlHandler.sendEmptyMessage(1);
				}
			}
		}, 0, 1000);
	}

	/**
	 * The wifi and mobile image views must have AnimationDrawable backgrounds, or these casts
	 * throw.
	 */
	private void openUrlDialog() {
		if (netDialog == null) {
			netDialog = new CustomDialog(context, R.layout.dialog_checknet,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			closeLl = (LinearLayout) netDialog
					.findViewById(R.id.dialog_checknet_closeLl);
			wifiIv = (ImageView) netDialog
					.findViewById(R.id.dialog_checknet_wifiIv);
			mobileIv = (ImageView) netDialog
					.findViewById(R.id.dialog_checknet_mobileIv);
			openWifiIv = (ImageView) netDialog
					.findViewById(R.id.dialog_checknet_openwifiIv);
			openMobileIv = (ImageView) netDialog
					.findViewById(R.id.dialog_checknet_openmobileIv);
			wifiAnimation = (AnimationDrawable) wifiIv.getBackground();
			mobileAnimation = (AnimationDrawable) mobileIv.getBackground();
			closeLl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					reOpenUrlHandler.sendEmptyMessage(2);
				}
			});
			openWifiIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The flag stops repeated taps from restarting the animation and the enable
					// call until reOpenUrlHandler resets it.
					if (!wifiOpened) {
						wifiOpened = true;
						openWifiIv.setImageResource(R.drawable.state_open);
						wifiAnimation.start();
						openWifi();
					}
				}
			});
			openMobileIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!mobileOpened) {
						mobileOpened = true;
						openMobileIv.setImageResource(R.drawable.state_open);
						mobileAnimation.start();
						openMobileData();
					}
				}
			});
			netDialog.setCanceledOnTouchOutside(false);
		}
		netDialog.show();
	}

	/**
	 * Returns 1 for Wi-Fi, 0 for mobile and -1 for neither. Wi-Fi is checked first, so it wins
	 * when both are connected.
	 */
	private int isNetworkConnected() {
		int re = -1;
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifiInfo != null && wifiInfo.isConnected()) {
			re = 1;
		} else if (mobileInfo != null && mobileInfo.isConnected()) {
			re = 0;
		}
		return re;
	}

	private void openWifi() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);

	}

	private void openMobileData() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {

			// Reflection reads ConnectivityManager's private mService field and calls
			// setMobileDataEnabled(true) on it. Every failure is only printed, so the switch image
			// stays "open" whatever the outcome.
			Field iConMgrField = Class.forName(conMgr.getClass().getName())
					.getDeclaredField("mService");
			iConMgrField.setAccessible(true);

			Object iConMgr = iConMgrField.get(conMgr);
			Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
			Method setMobileDataEnabledMethod = iConMgrClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);

			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConMgr, true);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns on mobile data only when getMobileDataEnabled reports it as off. Any exception is
	 * printed and swallowed.
	 */
	public final void setMobileNetEnable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null argument array makes invokeMethod look up the no-argument overload.
		Object[] arg = null;
		try {
			// 如果已经开启了移动网络，不用再管
			boolean isMobileDataEnable = invokeMethod("getMobileDataEnabled",
					arg);
			if (!isMobileDataEnable) {
				// 如果未开启，去开启
				invokeBooleanArgMethod("setMobileDataEnabled", true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean invokeMethod(String methodName, Object[] arg)
			throws Exception {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		@SuppressWarnings("rawtypes")
		Class ownerClass = mConnectivityManager.getClass();
		@SuppressWarnings("rawtypes")
		Class[] argsClass = null;
		// With arg null, argsClass stays null and getMethod matches a public method with no
		// parameters. The Boolean result is then unboxed to the return value.
		if (arg != null) {
			argsClass = new Class[1];
			argsClass[0] = arg.getClass();
		}
		Method method = ownerClass.getMethod(methodName, argsClass);
		Boolean isOpen = (Boolean) method
				.invoke(mConnectivityManager, arg);
		return isOpen;
	}

	/**
	 * Looks up a public method that takes a primitive boolean on the ConnectivityManager's runtime
	 * class, then invokes it with value autoboxed.
	 */
	public Object invokeBooleanArgMethod(String methodName, boolean value)
			throws Exception {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		@SuppressWarnings("rawtypes")
		Class ownerClass = mConnectivityManager.getClass();
		@SuppressWarnings("rawtypes")
		Class[] argsClass = new Class[1];
		argsClass[0] = boolean.class;

		Method method = ownerClass.getMethod(methodName, argsClass);
		return method.invoke(mConnectivityManager, value);
	}

}
