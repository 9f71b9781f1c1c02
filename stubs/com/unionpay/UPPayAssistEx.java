/* Stand-in for the UnionPay mobile payment SDK (outside code, not served). No payment can be made
 * here: startPay answers as the plugin does when the user leaves the payment, through the
 * activity's onActivityResult with request code 10, RESULT_OK and the extra
 * "pay_result" = "cancel" (on the main looper), or "fail" for an order number (tn) that is not
 * one (not all digits). The order is never paid: only a test may put its own answer in `answer`. */
package com.unionpay;

import java.lang.reflect.Method;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class UPPayAssistEx {

	private static final int REQUEST_CODE = 10;
	private static final String PLUGIN_PACKAGE = "com.unionpay.uppay";

	/** The plugin's answer to an order: the pay_result it gives back. */
	public interface Answer {
		String payResult(String tn);
	}

	/** The user leaves the payment screen; a malformed order fails. */
	public static final Answer UNPAID = new Answer() {
		@Override
		public String payResult(String tn) {
			return tn.matches("\\d+") ? "cancel" : "fail";
		}
	};

	public static Answer answer = UNPAID;

	/** Returns 0 when the payment screen was started, -1 without an activity or order. */
	public static int startPay(final Activity activity, String spId, String sysProvider,
			final String orderInfo, String mode) {
		if (activity == null || orderInfo == null || orderInfo.length() == 0) {
			return -1;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent();
				data.putExtra("pay_result", answer.payResult(orderInfo));
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class,
							int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return 0;
	}

	/** The plugin apk is not bundled here: opens its store page. False if nothing can open it. */
	public static boolean installUPPayPlugin(Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + PLUGIN_PACKAGE))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
