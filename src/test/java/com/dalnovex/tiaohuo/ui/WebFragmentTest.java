/*
 * Robolectric tests of the home screen's web page fragment, driven through helpers shared with
 * WebActionsTest: home() builds the HomeActivity, page() and web() reach the fragment and its
 * WebView, loaded() reports what the WebView was last asked to load, and open() hands a URL to the
 * page and returns a flag that these tests expect to be true for app and tel: links and false for
 * plain page addresses. JS dialogs are checked through the WebChromeClient, and cookie sharing
 * through HttpClientUtil.cookieStore and the WebView CookieManager. Each test builds its own
 * activity, but the cookie test depends on calling login() before reading the session cookie.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.WebActionsTest.home;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.loaded;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.open;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.page;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The web page itself: offline page, JS dialogs, cookies shared with the HTTP client, tel: links. */
public class WebFragmentTest extends AppTestBase {
	/**
	 * Collects one "confirmed:text" entry each time a JsPromptResult from result() reports
	 * completion; the tests assert its exact contents and clear it between dialog kinds.
	 */
	private final List<String> results = new ArrayList<String>();

	/**
	 * The receiver joins getResult() with getStringResult(), so a confirmed alert gives
	 * "true:null" and a prompt answered with 5 gives "true:5".
	 */
	private JsPromptResult result() {
		return new JsPromptResult(r -> results.add(r.getResult() + ":" + ((JsPromptResult) r).getStringResult()));
	}

	@Test
	public void offlineShowsTheErrorPage() throws Exception {
		HomeActivity home = home();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(open(home, "dalnovex://listCart"));
		assertEquals("file:///android_asset/error/error.html", loaded(home));
		// Loading a host page directly while offline must also end on the asset error page.
		page(home).loadUrl(Configs.host + "wap/cart/list.jhtml");
		assertEquals("file:///android_asset/error/error.html", loaded(home));
		// The fragment still reports the requested address, not the error file, as its current
		// URL.
		assertEquals(Configs.host + "wap/cart/list.jhtml", page(home).getCurrUrl());
		// Throws if the error page is not packaged in the assets, so the URL above points at a
		// real file.
		home.getAssets().open("error/error.html").close();
	}

	@Test
	public void jsDialogsAnswerThePage() {
		HomeActivity home = home();
		WebChromeClient chrome = shadowOf(web(home)).getWebChromeClient();

		// A true return means the app shows its own dialog, and the result is confirmed at once,
		// giving "true:null".
		assertTrue(chrome.onJsAlert(web(home), "", "已加入购物车", result()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("已加入购物车", shadowOf(alert).getMessage().toString());
		// Removing the entry leaves the list empty for the confirm checks below.
		assertEquals("true:null", results.remove(0));

		JsPromptResult no = result();
		chrome.onJsConfirm(web(home), "", "确定删除?", no);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirm is a custom dialog found by its txv_message, txv_cancel and txv_sure views,
		// not an AlertDialog, so it is reached through ShadowDialog.
		assertEquals("确定删除?", ((TextView) confirm.findViewById(R.id.txv_message)).getText().toString());
		confirm.findViewById(R.id.txv_cancel).performClick();
		assertTrue(shadowOf(no).wasCancelled());
		chrome.onJsConfirm(web(home), "", "确定删除?", result());
		ShadowDialog.getLatestDialog().findViewById(R.id.txv_sure).performClick();
		// Only the confirm answered with txv_sure adds an entry; the cancelled one is checked
		// through its shadow instead.
		assertEquals("[true:null]", results.toString());
		results.clear();

		chrome.onJsPrompt(web(home), "", "数量", "1", result());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(prompt).isCancelable()); // no tap outside closes it unanswered
		EditText input = (EditText) shadowOf(prompt).getView();
		assertEquals("1", input.getText().toString());
		input.setText("5");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The answer may reach the page after the click returns, so the test waits before reading
		// it.
		waitUntil(() -> !results.isEmpty());
		assertEquals("[true:5]", results.toString());
		JsPromptResult none = result();
		chrome.onJsPrompt(web(home), "", "数量", "1", none);
		// The neutral button must cancel the prompt rather than confirm it with the default text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> shadowOf(none).wasCancelled());
	}

	@Test
	public void cookiesAreSharedWithTheHttpClient() {
		HomeActivity home = home();
		CookieManager cm = CookieManager.getInstance();
		// Cookies the page set in the WebView store before the app copies them.
		cm.setCookie(Configs.host, "cartId=42");
		cm.setCookie(Configs.host, "JSESSIONID=page");
		assertFalse(open(home, Configs.host + "wap/cart/list.jhtml"));
		// the page's cookies join the app's session, except the page's own session id
		List<String> names = new ArrayList<String>();
		// Each cookie is written as name=value@domain so one contains check covers all three
		// fields.
		for (Cookie c : HttpClientUtil.cookieStore.getCookies()) {
			names.add(c.getName() + "=" + c.getValue() + "@" + c.getDomain());
		}
		assertTrue(names.toString(), names.contains("cartId=42@" + Configs.domain));
		assertFalse(names.toString(), names.contains("JSESSIONID=page@" + Configs.domain));

		// after a log in the pages get the app's session
		login("13800000000", "123456");
		String session = null;
		// Keeps the value of the last JSESSIONID cookie the app's HTTP client holds after login.
		for (Cookie c : HttpClientUtil.cookieStore.getCookies()) {
			if (c.getName().equals("JSESSIONID")) {
				session = c.getValue();
			}
		}
		assertTrue(cm.getCookie(Configs.host).contains("JSESSIONID=" + session));

		// Mine replaces the page and clears its cookies; the next page gets the session again
		MineTest.openMine(home);
		home.findViewById(R.id.linear_first).performClick();
		// The page fragment is rebuilt on the tab switch, so the test waits for its view before
		// reading cookies.
		waitUntil(() -> page(home) != null && page(home).getView() != null);
		// String.valueOf keeps a null cookie string from throwing and shows the actual cookies in
		// the failure message.
		assertTrue(String.valueOf(cm.getCookie(Configs.host)), String.valueOf(cm.getCookie(Configs.host)).contains("JSESSIONID=" + session));
	}

	@Test
	public void telLinksDial() {
		HomeActivity home = home();
		assertTrue(open(home, "tel:13800000000"));
		Intent call = shadowOf(home).getNextStartedActivity();
		// The link must open the dialer with the number, not load it as a page.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13800000000", call.getDataString());
		// a page link that only names a number is a page
		assertFalse(open(home, Configs.host + "wap/tenant/contact.jhtml?phone=tel:13800000000"));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void leavingThePageWhileItLoadsStopsItsTimer() throws Exception {
		HomeActivity home = home();
		WebFragment page = page(home);
		// Calls the client's page start directly, as the WebView would at the start of a load,
		// which must create the timer.
		shadowOf(web(home)).getWebViewClient().onPageStarted(web(home), Configs.host + "wap/index.jhtml", null);
		// The timer field is private, so it is read by reflection.
		Field timer = WebFragment.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertNotNull(timer.get(page));
		// Switching to the Mine tab must set the timer back to null.
		MineTest.openMine(home);
		assertNull(timer.get(page));
	}
}
