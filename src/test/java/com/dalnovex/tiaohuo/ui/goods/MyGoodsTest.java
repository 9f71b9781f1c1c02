/*
 * Exercises the my-goods screen through the GoodsTestBase helpers against the fake server in shop,
 * whose data, failing flag and request hits the tests read and change directly. The on-sale tab
 * (type 1) loads 15 rows per page, asks again for a page that failed, and refreshes on a pull. The
 * row sheet takes each action and the tests check both the lists and the server data. The last
 * test recreates the activity while the off-shelf tab is open and expects the first tab to be
 * visible and the second hidden.
 */
package com.dalnovex.tiaohuo.ui.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.model.GoodBean;
import com.dalnovex.tiaohuo.ui.AddGoodsActivity;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.MyGoodsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My goods, on sale and off shelf, and the row sheet. */
public class MyGoodsTest extends GoodsTestBase {

	@Test
	public void onSaleListPagesAndRefreshes() throws Exception {
		MyGoodsActivity goods = openMyGoods();
		ListView list = list(goods, 1);
		// The first page holds 15 rows.
		waitUntil(() -> rows(list).size() == 15);
		GoodBean first = rows(list).get(0);
		assertEquals(17, first.getId()); // newest first
		assertEquals("农夫山泉", first.getFullName());
		shop.failing = true; // a failed page is asked for again
		// The footer still takes the click and returns true while the server is failing.
		assertTrue(loadMore(list));
		requestsDone();
		// The failed page adds nothing, so the count stays at the first page's 15.
		assertEquals(15, rows(list).size());
		shop.failing = false;
		assertTrue(loadMore(list));
		// The second page adds the last 2 rows: 15 + 2 = 17.
		waitUntil(() -> rows(list).size() == 17);
		assertEquals("可口可乐[500ml 红色]", rows(list).get(16).getFullName());
		// With every row loaded, the footer no longer takes a click.
		assertFalse("last page", loadMore(list));
		// another device puts product 19 on sale: a pull down shows it first
		product(19).addProperty("isMarketable", true);
		// Moves the finger from y 10 to y 510, which starts a refresh.
		pull(list, 500);
		// A refresh reloads only the first page, so the count falls back to 15 and the newly
		// marketable 19 comes first.
		waitUntil(() -> rows(list).size() == 15 && rows(list).get(0).getId() == 19);
	}

	@Test
	public void sheetTogglesDeletesCopiesPreviewsEditsShares() throws Exception {
		MyGoodsActivity goods = openMyGoods();
		ListView onSale = list(goods, 1);
		waitUntil(() -> rows(onSale).size() == 15);
		opt(onSale, 0, R.id.linear_opt); // 商品下架
		// Row 0 is product 17, so taking it off sale leaves 14 rows.
		waitUntil(() -> rows(onSale).size() == 14);
		assertFalse(product(17).get("isMarketable").getAsBoolean());
		goods.findViewById(R.id.indicator_xj).performClick();
		// The off-shelf tab's fragment exists only after its indicator is tapped, so the test
		// waits for it before reading its list.
		waitUntil(() -> goods.getSupportFragmentManager().findFragmentByTag("GoodFragment2") != null);
		ListView offShelf = list(goods, 2);
		waitUntil(() -> rows(offShelf).size() == 3);
		// Newest first: the two products that were already off shelf, then 17, which was just
		// taken off.
		assertEquals(Arrays.asList(19, 18, 17), ids(offShelf));
		opt(offShelf, 1, R.id.linear_del);
		// On this tab the same sheet labels its toggle "商品上架".
		assertEquals("商品上架", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txv_opt)).getText());
		waitUntil(() -> rows(offShelf).size() == 2);
		// The delete removes product 18 from the server data as well as from the list.
		assertNull(product(18));

		opt(offShelf, 0, R.id.linear_copy);
		ClipboardManager cm = (ClipboardManager) goods.getSystemService(Context.CLIPBOARD_SERVICE);
		// The product page is built from the server's base URL, product 19 (row 0 now that 18 is
		// gone) and the login number as the extension.
		String page = shop.baseUrl() + "wap/product/content/19.jhtml?extension=13800000000";
		// The copied text embeds the page as it is, unencoded, in the redirect_uri parameter.
		assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=1&redirect_uri=" + page
				+ "&response_type=code&scope=snsapi_base&state=123&from=singlemessage&isappinstalled=1#wechat_redirect",
				cm.getPrimaryClip().getItemAt(0).getText().toString());
		opt(offShelf, 0, R.id.linear_preview);
		Intent preview = shadowOf(goods).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(page, preview.getStringExtra("url"));
		// The list is now 19, 17, so row 1 carries product 17 to the edit screen.
		opt(offShelf, 1, R.id.linear_edit);
		Intent edit = shadowOf(goods).getNextStartedActivity();
		assertEquals(AddGoodsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(17, ((GoodBean) edit.getSerializableExtra("good")).getId());

		// With no package of that name installed, sharing stops at a toast; installing a
		// PackageInfo under that name lets the next share go on.
		opt(offShelf, 0, R.id.linear_wechat);
		waitUntil(() -> "未安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(goods.getPackageManager()).installPackage(wechat);
		opt(offShelf, 0, R.id.linear_wechatmoments);
		waitUntil(() -> "WechatMoments completed at ACTION_SHARE".equals(ShadowToast.getTextOfLatestToast()));
		// The test reads the send intent from the application's shadow, not from the activity's.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("redirect_uri=" + page));
	}

	@Test
	public void recreatedOnTheOffShelfListShowsOneList() throws Exception {
		login("13800000000", "123456");
		// Built directly, without the store screen, once the user is logged in.
		ActivityController<MyGoodsActivity> c = Robolectric.buildActivity(MyGoodsActivity.class).setup();
		c.get().findViewById(R.id.indicator_xj).performClick();
		waitUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("GoodFragment2") != null);
		// Recreation restores both tab fragments by their tags from the saved state.
		c.recreate();
		waitUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("GoodFragment1").isVisible());
		assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("GoodFragment2").isHidden());
	}
}
