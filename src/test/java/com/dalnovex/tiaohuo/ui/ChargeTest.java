/*
 * Tests top-up through ChargeActivity and payment links from web pages, with the UnionPay plugin's
 * reply set by UPPayAssistEx.answer, a static function from order number to result. A missing
 * plugin brings up an install prompt; MoneyTestBase.installPayPlugin makes it present, and the
 * check then carries on. The tests check the toasts, the server's recharge records and balance,
 * the activity's result, and the result page a web payment loads. Because answer is static, it is
 * reset after every test.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;
import com.google.gson.JsonObject;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Top-up through ChargeActivity, the UnionPay plugin check and its results. */
public class ChargeTest extends MoneyTestBase {

	@After
	public void unpaid() {
		// Tests set answer to fail or success, so it is reset here to keep one test's choice from
		// leaking into the next.
		UPPayAssistEx.answer = UPPayAssistEx.UNPAID;
	}

	/** Waits for the plugin's install prompt and taps one of its buttons. */
	static void installPrompt(int button) {
		// alert waits for the dialog, which appears only after the plugin check.
		Dialog alert = alert();
		assertEquals("您尚未安装银联支付插件，是否现在安装？", ((TextView) alert.findViewById(R.id.txv_message)).getText().toString());
		alert.findViewById(button).performClick();
	}

	/**
	 * Returns the same activity so the call fits inside the toastAfter lambdas.
	 */
	static ChargeActivity submit(ChargeActivity charge, String amount) {
		type(charge, R.id.charge_amountEt, amount);
		charge.findViewById(R.id.charge_submitBtn).performClick();
		return charge;
	}

	@Test
	public void topUpGoesToUnionPayWhichLeavesItUnpaid() {
		ChargeActivity charge = fromMine(R.id.menmber_acctchargeLl, ChargeActivity.class);
		assertEquals("13800000000", ((TextView) charge.findViewById(R.id.charge_usernameTv)).getText().toString());
		submit(charge, "50");
		// no plugin yet: the prompt; "yes" opens its store page, and the check goes on until it is there
		installPrompt(R.id.txv_sure);
		Intent store = shadowOf(charge).getNextStartedActivity();
		assertEquals("market://details?id=com.unionpay.uppay", store.getDataString());
		// The server records the recharge of 50 as soon as the amount is submitted, before the
		// plugin has answered.
		JsonObject payment = shopList("recharges").get(0).getAsJsonObject();
		assertEquals(50, payment.get("amount").getAsInt());
		// With the plugin now installed, the default answer leaves the payment unpaid and the
		// top-up is cancelled. The balance stays at 1000 and the screen stays open.
		assertEquals("支付已取消", toastAfter(MoneyTestBase::installPayPlugin));
		assertFalse(charge.isFinishing());
		assertEquals("unpaid", payment.get("status").getAsString());
		assertEquals(1000.0, shopUser().get("balance").getAsDouble(), 0);
	}

	@Test
	public void chargeChecksAndPayResults() {
		installPayPlugin();
		ChargeActivity charge = fromMine(R.id.menmber_acctchargeLl, ChargeActivity.class);
		// An empty amount and an amount of 0 are both refused before the server records a
		// recharge; the list may not exist yet, hence the null check.
		assertEquals("请输入充值金额", toastAfter(() -> submit(charge, "")));
		assertEquals("支付失败", toastAfter(() -> submit(charge, "0")));
		assertEquals(0, shopList("recharges") == null ? 0 : shopList("recharges").size());
		// Ignores the order number and makes every plugin call fail.
		UPPayAssistEx.answer = tn -> "fail";
		assertEquals("支付失败", toastAfter(() -> submit(charge, "20")));
		assertEquals(1, shopList("recharges").size()); // the server took it: the plugin failed
		assertFalse(charge.isFinishing());
		UPPayAssistEx.answer = tn -> "success";
		assertEquals("支付成功", toastAfter(() -> submit(charge, "20")));
		// A successful payment finishes the screen with RESULT_OK.
		assertTrue(charge.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());
	}

	/** A web page's dalnovex://payservice link with order tn and the redirect page. */
	static void payservice(WebView view, String tn, String redirect) throws Exception {
		// The redirect is URL-encoded so its own ?, & and = cannot collide with the
		// comma-separated fields. The whole string is Base64 encoded with NO_WRAP, so no line
		// breaks end up in the link.
		String info = "tn=" + tn + ",url=" + java.net.URLEncoder.encode(redirect, "UTF-8") + ",sn=1";
		String data = Base64.encodeToString(info.getBytes("UTF-8"), Base64.NO_WRAP);
		// Calls the page's WebViewClient directly, as the WebView would when the page followed the
		// link.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "dalnovex://payservice?sn=1&data=" + data);
	}

	@Test
	public void webPaymentPromptsForThePluginAndLoadsEachResult() throws Exception {
		login("13800000000", "123456");
		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", Configs.host + "wap/index.jhtml")).setup().get();
		WebFragment page = (WebFragment) web.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
		WebView view = (WebView) page.getView().findViewById(R.id.web);
		// The loaded page is this prefix plus a status: -1 when cancelled, 1 when failed and 0
		// when paid, as the cases below trace.
		String result = Configs.host + "wap/member/order/payResult.jhtml?sn=1&status=";

		payservice(view, "201712170000000000001", "wap/member/order/payResult.jhtml?sn=1&status=");
		// Declining the install prompt shows 取消安装 and loads the cancelled result.
		assertEquals("取消安装", toastAfter(() -> installPrompt(R.id.txv_cancel)));
		assertEquals(result + "-1", page.getCurrUrl());

		installPayPlugin();
		// Each case is order number, expected toast and status suffix. With the default answer a
		// known order is cancelled, while the unknown order no-order fails.
		String[][] cases = { { "201712170000000000001", "支付已取消", "-1" }, { "no-order", "支付失败", "1" } };
		for (String[] c : cases) {
			// payservice throws checked exceptions, which the lambda passed to toastAfter cannot
			// throw, so run wraps it.
			assertEquals(c[1], toastAfter(() -> run(() -> payservice(view, c[0], "wap/member/order/payResult.jhtml?sn=1&status="))));
			assertEquals(result + c[2], page.getCurrUrl());
		}
		UPPayAssistEx.answer = tn -> "success";
		assertEquals("支付成功", toastAfter(() -> run(() -> payservice(view, "201712170000000000002", "wap/member/order/payResult.jhtml?sn=1&status="))));
		assertEquals(result + "0", page.getCurrUrl());
	}

	interface Step {
		void run() throws Exception;
	}

	/**
	 * Turns any exception from step into an AssertionError that keeps the cause, so the test fails
	 * rather than stopping on an unchecked exception.
	 */
	static void run(Step step) {
		try {
			step.run();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
