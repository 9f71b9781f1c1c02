/*
 * Tests app start-up: the first-run guide, the direct path to Home on later runs, and the quit
 * dialog that the back key raises. They also cover a notified url opening once in Home, the
 * network alert when the server fails, and settings read from the asset file. SplashCache.setFirst
 * marks the first run as done and decides whether the welcome screen shows the guide or goes
 * straight to Home.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.SplashCache;
import com.dalnovex.tiaohuo.model.Resource;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsGuidePagesThenHome() {
		// On first run the welcome screen sends one location update, then shows the guide pager
		// with one page per Resource.getStartPages entry.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil(() -> welcome.findViewById(R.id.viewpage) != null);
		assertEquals(1, (int) shop.hits.get("ajax/lbs/update.jhtml"));
		ViewPager pages = (ViewPager) welcome.findViewById(R.id.viewpage);
		assertEquals(Resource.getStartPages(welcome).length, pages.getAdapter().getCount());
		welcome.findViewById(R.id.linear_start).performClick();
		HomeActivity home = next(welcome, HomeActivity.class);
		assertTrue(welcome.isFinishing());
		// The location sent at start-up reaches Home as the nearByParam extra.
		assertTrue(home.getIntent().getStringExtra("nearByParam").contains("lat=30.274"));
		WebFragment web = (WebFragment) home.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
		assertEquals(Configs.host + "wap/index.jhtml", web.getCurrUrl());
		MineTest.openMine(home);
		// Home's third tab replaces the web page with the delivery list, queried by areaName.
		home.findViewById(R.id.linear_third).performClick();
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG) != null);
		web = (WebFragment) home.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
		assertTrue(web.getCurrUrl().startsWith(Configs.host + "wap/delivery/list.jhtml?areaName="));
	}

	@Test
	public void laterRunGoesStraightHomeWhereBackAsksBeforeQuitting() {
		// With the first run marked done, the welcome screen skips the guide and starts Home at
		// once.
		SplashCache.setFirst();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		HomeActivity home = next(welcome, HomeActivity.class);
		// Each back press raises a new quit dialog. Cancel keeps Home open and confirm finishes
		// it.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog quit = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.quitApp) + "调货", ((TextView) quit.findViewById(R.id.txv_message)).getText().toString());
		quit.findViewById(R.id.txv_cancel).performClick();
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.txv_sure).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void notifiedPageOpensOnceAndAReturnKeepsTheUsersPage() {
		String notified = Configs.host + "wap/product/content/1.jhtml";
		// A Home started with a url extra opens that page first.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("url", notified)).setup();
		HomeActivity home = c.get();
		waitUntil(() -> WebActionsTest.page(home) != null && WebActionsTest.page(home).getView() != null);
		assertEquals(notified, WebActionsTest.page(home).getCurrUrl());
		WebActionsTest.page(home).loadUrl(Configs.host + "wap/cart/list.jhtml");
		// A full stop and start must not reload the notified url over the page the user moved to,
		// so the extra is only used once.
		c.pause().stop().start().resume();
		assertEquals(Configs.host + "wap/cart/list.jhtml", WebActionsTest.page(home).getCurrUrl());
	}

	@Test
	public void failingServerShowsAlertAndRetryGoesOn() {
		// With the server failing, the welcome screen shows the network alert. Retry is pressed
		// only after the server recovers and the first run is marked done, so it goes on to Home.
		shop.failing = true;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Dialog alert = alert();
		assertEquals("网络异常,请检查网络后重试", ((TextView) alert.findViewById(R.id.txv_message)).getText().toString());
		shop.failing = false;
		SplashCache.setFirst();
		alert.findViewById(R.id.txv_sure).performClick();
		next(welcome, HomeActivity.class);
	}

	@Test
	public void settingsComeFromTheAssetFile() {
		// Resource.init loads the asset settings into Resource.res. Configs.host is only checked
		// up to the colon, so its port may differ from the file's 8080.
		Resource.init(RuntimeEnvironment.getApplication());
		assertEquals("调货", Resource.res.get("app_name"));
		assertEquals("http://127.0.0.1:8080/", Resource.res.get("host"));
		assertEquals("127.0.0.1", Resource.res.get("domain"));
		assertTrue(Configs.host.startsWith("http://127.0.0.1:"));
	}
}
