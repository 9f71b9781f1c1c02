package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.ui.chat.activity.ChatActivity;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.dalnovex.tiaohuo.ui.fragment.MineFragment;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Links a page in HomeActivity opens reach BaseActivity.handleProtocol and their results. */
public class WebActionsTest extends AppTestBase {

	static WebFragment page(Activity a) {
		// Looks the fragment up by its tag; null until HomeActivity has added it.
		return (WebFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
	}

	static WebView web(Activity a) {
		return (WebView) page(a).getView().findViewById(R.id.web);
	}

	/** The page opens a link, as a tap on it does. */
	static boolean open(Activity a, String url) {
		WebView w = web(a);
		// True means the app handled the link itself; false leaves loading to the WebView.
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	static String loaded(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Both the fragment and its view must exist, because web() reads the WebView from that
		// view.
		waitUntil(() -> page(home) != null && page(home).getView() != null);
		return home;
	}

	@Test
	public void pageLinksReachTheirActions() {
		HomeActivity home = home();
		assertEquals(Configs.host + "wap/index.jhtml", loaded(home));

		assertTrue(open(home, "dalnovex://addCart?count=3"));
		// The badge is read only after it becomes visible, since the count update arrives
		// asynchronously.
		waitUntil(() -> home.findViewById(R.id.txv_four_count).getVisibility() == View.VISIBLE);
		assertEquals("3", ((TextView) home.findViewById(R.id.txv_four_count)).getText().toString());

		open(home, "dalnovex://listCart");
		waitUntil(() -> (Configs.host + "wap/cart/list.jhtml").equals(loaded(home)));
		// a plain link is left to the WebView; reOpen loads it again
		assertFalse(open(home, Configs.host + "wap/product/content/1.jhtml"));
		open(home, "dalnovex://reOpen");
		waitUntil(() -> (Configs.host + "wap/product/content/1.jhtml").equals(loaded(home)));

		shadowOf(web(home)).pushEntryToHistory(Configs.host + "wap/cart/list.jhtml");
		shadowOf(web(home)).pushEntryToHistory(Configs.host + "wap/product/content/1.jhtml");
		open(home, "chat://back");
		assertEquals(1, shadowOf(web(home)).getGoBackInvocations());

		open(home, "dalnovex://nearTenantList");
		waitUntil(() -> loaded(home).startsWith(Configs.host + "wap/delivery/list.jhtml"));

		// Not logged in, so login starts LoginActivity for a result with request code 0, and an OK
		// result then loads host plus the redirect path.
		open(home, "dalnovex://login?redirect=wap/member/order/info.jhtml");
		IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(0, login.requestCode);
		// Logs the user in before returning the result, so the session is in place when the page
		// reloads.
		login("13800000000", "123456");
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		waitUntil(() -> (Configs.host + "wap/member/order/info.jhtml").equals(loaded(home)));
		assertTrue(home.isLogin());
		// logged in: the page only goes back
		shadowOf(home).clearNextStartedActivities();
		open(home, "dalnovex://login?redirect=wap/cart/list.jhtml");
		assertNull(shadowOf(home).getNextStartedActivity());

		open(home, "dalnovex://trade?id=5&sn=20150101");
		Intent trade = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), trade.getComponent().getClassName());
		assertEquals("5", trade.getStringExtra("id"));
		assertEquals("20150101", trade.getStringExtra("sn"));

		// The url value has its own query escaped as %3F and %3D so it stays one parameter; title
		// is percent-encoded UTF-8.
		open(home, "dalnovex://shareProduct?url=" + Configs.host + "wap/product/content/1.jhtml%3Fa%3D1&title=%E5%A5%B6&comment=c&thumbnail=t.jpg");
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		assertEquals(View.VISIBLE, share.findViewById(R.id.linear_wechat).getVisibility());

		// appback switches HomeActivity to the Mine tab.
		open(home, "dalnovex://appback");
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(MineFragment.TAG) != null);
	}

	@Test
	public void payServicePaysAndOpensTheResultPage() {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.unionpay.uppay";
		// With the plugin package installed, paying goes to the plugin instead of the install
		// prompt.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
		HomeActivity home = home();
		// The data parameter is Base64 of comma-separated tn, url and sign; url is percent-encoded
		// and ends in code= so the result code can be appended to it.
		String data = Base64.getEncoder().encodeToString("tn=201501010001,url=wap%2Fpay%2Fresult.jhtml%3Fcode%3D,sign=x".getBytes());
		open(home, "dalnovex://payservice?orderId=1&data=" + data);
		// the UnionPay stand-in leaves the payment: result "cancel" -> code -1
		waitUntil(() -> (Configs.host + "wap/pay/result.jhtml?code=-1").equals(loaded(home)));
		assertEquals(home.getString(R.string.charge_cancelPay), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingThePluginPromptStopsItsCheck() throws Exception {
		List<String> paid = new ArrayList<String>();
		// Records each transaction number handed to the plugin and answers cancel.
		UPPayAssistEx.answer = tn -> {
			paid.add(tn);
			return "cancel";
		};
		try {
			ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
			waitUntil(() -> page(c.get()) != null && page(c.get()).getView() != null);
			String data = Base64.getEncoder().encodeToString("tn=201501010001,url=wap%2Fpay%2Fresult.jhtml%3Fcode%3D,sign=x".getBytes());
			open(c.get(), "dalnovex://payservice?orderId=1&data=" + data);
			alert(); // no plugin: the install prompt
			// The activity is destroyed while the install prompt is open, then the plugin appears.
			c.destroy();
			PackageInfo plugin = new PackageInfo();
			plugin.packageName = "com.unionpay.uppay";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
			Thread.sleep(2500); // the check ran every 2 s
			// Idles the main looper so any check that came due during the sleep runs; the empty
			// list then shows no payment was started.
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("[]", paid.toString());
		} finally {
			// Put back so later tests get the unpaid answer.
			UPPayAssistEx.answer = UPPayAssistEx.UNPAID;
		}
	}

	@Test
	public void linksToOtherScreensStartThem() {
		HomeActivity home = home();
		open(home, "dalnovex://showMap?tenantId=7");
		Intent map = shadowOf(home).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("7", map.getStringExtra("tenantId"));

		open(home, "dalnovex://viewVideo?username=13800000000");
		Intent video = shadowOf(home).getNextStartedActivity();
		// Compares the target class and username extra in one string.
		assertEquals(MediaActivity.class.getName() + "13800000000", video.getComponent().getClassName() + video.getStringExtra("username"));

		open(home, "dalnovex://getReceivers?redirect=wap/order/info.jhtml");
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(AddressManageActivity.class.getName(), pick.intent.getComponent().getClassName());
		// getReceivers opens address management in mode 1 for request 3, and the chosen id is
		// appended to the redirect as receiverId.
		assertEquals(1, pick.intent.getIntExtra("mode", 0));
		assertEquals(3, pick.requestCode);
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("id", "12"));
		waitUntil(() -> (Configs.host + "wap/order/info.jhtml?receiverId=12").equals(loaded(home)));

		// scanning needs a login first
		open(home, "dalnovex://scanFunc");
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		home.setLogin(true);
		shadowOf(home).clearNextStartedActivities();
		open(home, "dalnovex://scanFunc");
		IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(2, scan.requestCode);

		login("13800000000", "123456");
		// The chat login flag is set so the link opens the chat directly; it is cleared at the
		// end.
		ChatHelper.isLogin = true;
		shadowOf(home).clearNextStartedActivities();
		// desc and descImg are percent-decoded before they become extras.
		open(home, "chat://open?a=1&b=2&c=3&targetID=13900000000&e=5&f=6&desc=%E8%AF%A2%E4%BB%B7&descImg=http%3A%2F%2Fx%2F1.jpg");
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13900000000", chat.getStringExtra("targetID"));
		assertEquals("询价", chat.getStringExtra("desc"));
		assertEquals("http://x/1.jpg", chat.getStringExtra("descImg"));
		ChatHelper.isLogin = false;
	}

	@Test
	public void unknownActionsAndShortLinksDoNothing() {
		HomeActivity home = home();
		String before = loaded(home);
		// Each link is claimed (true) yet does nothing: an unknown name, and links lacking a
		// parameter their action needs, such as trade without sn, shareProduct without thumbnail
		// and chat open without descImg.
		for (String url : new String[] { "dalnovex://unknownAction?a=1", "dalnovex://call_pay?username=1",
				"dalnovex://trade?id=5", "dalnovex://shareProduct?url=u&title=t&comment=c",
				"chat://open?a=1&b=2&c=3&targetID=1&e=5&f=6&desc=d" }) {
			assertTrue(url, open(home, url));
		}
		waitUntil(() -> true);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(before, loaded(home));
	}
}
