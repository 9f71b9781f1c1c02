/*
 * Starts WebActivity from an intent carrying a url extra and checks that it loads that page,
 * handles the login, address and scan actions through the WebActionsTest helpers, and applies each
 * result to the page. Here each result is checked straight after receiveResult, with no wait, and
 * back first steps back through the page history, then finishes the screen once no history is
 * left.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.WebActionsTest.loaded;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.open;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.page;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** WebActivity (started by intent only) shows the url extra, with the page actions and results. */
public class WebActivityTest extends AppTestBase {

	@Test
	public void showsTheUrlWithActionsAndResults() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra("url", Configs.host + "wap/product/content/1.jhtml");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		waitUntil(() -> page(web) != null && page(web).getView() != null);
		assertEquals(Configs.host + "wap/product/content/1.jhtml", loaded(web));

		open(web, "dalnovex://login?redirect=wap/cart/list.jhtml");
		IntentForResult login = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		shadowOf(web).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		// The login result loads host plus the redirect path and marks the screen logged in.
		assertEquals(Configs.host + "wap/cart/list.jhtml", loaded(web));
		assertTrue(web.isLogin());

		open(web, "dalnovex://getReceivers?redirect=wap/order/info.jhtml");
		IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(3, pick.requestCode);
		shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("id", "12"));
		// The chosen address id is appended to the redirect path as receiverId.
		assertEquals(Configs.host + "wap/order/info.jhtml?receiverId=12", loaded(web));

		open(web, "dalnovex://scanFunc");
		IntentForResult scan = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		shadowOf(web).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("url", Configs.host + "wap/product/content/2.jhtml"));
		// A scan result's url is loaded as it is.
		assertEquals(Configs.host + "wap/product/content/2.jhtml", loaded(web));

		// back: the page's history first, then the screen closes
		shadowOf(web(web)).pushEntryToHistory(Configs.host + "wap/cart/list.jhtml");
		shadowOf(web(web)).pushEntryToHistory(Configs.host + "wap/order/info.jhtml");
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web(web)).getGoBackInvocations());
		assertFalse(web.isFinishing());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}
}
