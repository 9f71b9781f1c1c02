/*
 * Walks the publishing flow. From my goods, SelectProductCategoryActivity is drilled down to a
 * leaf, which opens AddGoodsActivity, and the form is then filled with pictures and member prices
 * and published against the fake server. The static helpers set and read fields, tap list rows
 * past the header, press publish and return the resulting toast, and answer the picture request as
 * the gallery or the camera would. The other tests cover the order of the form's checks, editing a
 * product with its models and shop category, bringing the form back after its static lists are
 * cleared, and the six-picture limit counting the pictures already on the server.
 */
package com.dalnovex.tiaohuo.ui.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.helper.view.PhotoHelper;
import com.dalnovex.tiaohuo.model.GoodBean;
import com.dalnovex.tiaohuo.model.ProductCategory;
import com.dalnovex.tiaohuo.ui.AddGoodsActivity;
import com.dalnovex.tiaohuo.ui.MyGoodsActivity;
import com.dalnovex.tiaohuo.ui.SelectProductCategoryActivity;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pick the platform category, then publish a product; the form's checks. */
public class PublishGoodsTest extends GoodsTestBase {

	/**
	 * The cast fails with ClassCastException if the view under id is not an EditText.
	 */
	static void set(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/**
	 * Works for any TextView, EditText included.
	 */
	static String text(View root, int id) {
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Lists a model row as model, colour, price, stock, in the order the edit test compares.
	 */
	static java.util.List<String> row(View row) {
		return Arrays.asList(text(row, R.id.edt_model), text(row, R.id.edt_color), text(row, R.id.edt_price), text(row, R.id.edt_stock));
	}

	/**
	 * row + 1 steps over the list's header. No view and id 0 are passed, since no row view is
	 * needed.
	 */
	static void tap(ListView list, int row) {
		list.performItemClick(null, row + 1, 0);
	}

	/**
	 * Resets the toasts so that the wait below ends only on a toast from this click; an earlier
	 * toast would otherwise end it at once and be returned.
	 */
	static String publish(AddGoodsActivity add) {
		ShadowToast.reset();
		add.findViewById(R.id.btn_publish).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Takes a w x h picture (w 0: a file since deleted) from the gallery (which 1) or the camera (0). */
	static void picture(AddGoodsActivity add, int which, int w, int h) throws Exception {
		add.findViewById(R.id.img_add_pic).performClick();
		// Item 0 of the chooser is the camera and item 1 the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// The intent the activity started for a result is handed back below, so the reply matches
		// its request.
		Intent asked = shadowOf(add).getNextStartedActivityForResult().intent;
		// The camera's file is the path of PhotoHelper's image URI; the gallery's file is a cache
		// file that the reply points to.
		File file = which == 0 ? new File(PhotoHelper.getImageFileUri().getPath()) : new File(add.getCacheDir(), "gallery.jpg");
		file.getParentFile().mkdirs();
		// With w 0 the reply names a file that no longer exists.
		if (w == 0) {
			file.delete();
		} else {
			// Writes a blank w x h RGB JPEG through ImageIO.
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		}
		// The camera reply carries no data intent; the gallery reply carries the file's URI.
		shadowOf(add).receiveResult(asked, Activity.RESULT_OK, which == 0 ? null : new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void drillDownThenPublishWithPicturesAndMemberPrices() throws Exception {
		MyGoodsActivity goods = openMyGoods();
		goods.findViewById(R.id.btn_publish).performClick();
		SelectProductCategoryActivity select = next(goods, SelectProductCategoryActivity.class);
		ListView list = select.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter().getCount() == 2 + 2); // roots, with the list's header and footer
		tap(list, 0); // 食品饮料
		// getItem counts the header, so index 2 is the second category of the level just opened.
		waitUntil(() -> "酒水饮料".equals(((ProductCategory) list.getAdapter().getItem(2)).getName()));
		tap(list, 0); // 休闲零食
		waitUntil(() -> "糖果巧克力".equals(((ProductCategory) list.getAdapter().getItem(2)).getName()));
		tap(list, 0); // 饼干膨化, a leaf
		AddGoodsActivity add = next(select, AddGoodsActivity.class);
		// The selection screen finishes once it has started the form.
		assertTrue(select.isFinishing());
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the ranks are in

		// One gallery picture (300 x 200) and one camera picture (200 x 200) give two thumbnails.
		picture(add, 1, 300, 200);
		picture(add, 0, 200, 200);
		LinearLayout images = add.findViewById(R.id.linear_img);
		waitUntil(() -> images.getChildCount() == 2);
		set(add.getWindow().getDecorView(), R.id.edt_name, "奇趣饼干");
		set(add.getWindow().getDecorView(), R.id.edt_unit, "盒");
		set(add.getWindow().getDecorView(), R.id.edt_sale_price, "12.5");
		set(add.getWindow().getDecorView(), R.id.edt_stock, "30");
		// Checking member pricing shows one price row per rank, 3 here.
		add.findViewById(R.id.check_member).performClick();
		LinearLayout prices = add.findViewById(R.id.linear_member_price);
		assertEquals(3, prices.getChildCount());
		set(prices.getChildAt(0), R.id.edt_member_price, "12");
		set(prices.getChildAt(2), R.id.edt_member_price, "11");
		// The success toast comes up and the form closes.
		assertEquals("商品发布成功", publish(add));
		assertTrue(add.isFinishing());
		JsonObject p = product(21);
		assertEquals("奇趣饼干", p.get("name").getAsString());
		// 111 is the id of the leaf that was tapped.
		assertEquals(111, p.get("productCategoryId").getAsInt());
		assertEquals(12.5, p.get("price").getAsDouble(), 0);
		assertEquals(30, p.get("stock").getAsInt());
		assertTrue(p.get("isMarketable").getAsBoolean());
		// Keys 1 to 3 follow the three price rows in order, and the blank second row is sent as
		// "0".
		assertEquals("{\"1\":\"12\",\"2\":\"0\",\"3\":\"11\"}", p.get("memberPrices").toString());
		assertEquals(2, p.getAsJsonArray("productImages").size());
		// Each of the two pictures is uploaded once.
		assertEquals(Integer.valueOf(2), shop.hits.get("ajax/member/product/upload.jhtml"));
	}

	@Test
	public void formChecks() throws Exception {
		login("13800000000", "123456");
		// The category is passed in the intent, so the drill-down is skipped.
		ProductCategory category = new ProductCategory();
		category.setId(111);
		AddGoodsActivity add = Robolectric.buildActivity(AddGoodsActivity.class,
				new Intent().putExtra("category", category)).setup().get();
		View form = add.getWindow().getDecorView();
		// Waits for the rank-loading dialog to close before pressing publish.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The checks run in order (name, unit, price, stock, picture), and filling each field
		// moves on to the next message.
		assertEquals("请输入商品名称", publish(add));
		set(form, R.id.edt_name, "奇趣饼干");
		assertEquals("请输入商品单位", publish(add));
		set(form, R.id.edt_unit, "盒");
		assertEquals("请输入商品价格", publish(add));
		set(form, R.id.edt_sale_price, "12.5");
		assertEquals("请输入商品库存", publish(add));
		set(form, R.id.edt_stock, "30");
		assertEquals("请至少上传一张商品图片", publish(add));
		ShadowToast.reset();
		picture(add, 1, 0, 0); // the crop fails and says why
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// The failure message names the file, and the message is also used as the assertion's
		// text.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("gallery.jpg"));
		// A failed crop adds no thumbnail.
		assertEquals(0, ((LinearLayout) add.findViewById(R.id.linear_img)).getChildCount());
		// with a model row its price and stock are asked for instead
		add.findViewById(R.id.btn_add_model).performClick();
		// While a model row exists, the single price area is hidden.
		assertFalse(add.findViewById(R.id.linear_price).isShown());
		View model = ((LinearLayout) add.findViewById(R.id.linear_model)).getChildAt(0);
		// Model rows are checked in the same order (name, price, stock) and are numbered from 1 in
		// the message.
		assertEquals("请输入第1种规格的名称", publish(add));
		set(model, R.id.edt_model, "大盒");
		assertEquals("请输入第1种规格的价格", publish(add));
		set(model, R.id.edt_price, "20");
		assertEquals("请输入第1种规格的库存", publish(add));
		model.findViewById(R.id.img_remove_model).performClick();
		// Removing the only model row shows the single price area again.
		assertTrue(add.findViewById(R.id.linear_price).isShown());
		// Ranks are fetched once, however many times publish is pressed.
		assertEquals(Integer.valueOf(1), shop.hits.get("ajax/member/product/member/rank.jhtml"));
		// Every publish failed a check, so no save request was ever sent.
		assertEquals(null, shop.hits.get("ajax/member/product/save.jhtml"));
	}

	@Test
	public void editLoadsTheDetailAfterTheRanksAndUpdates() throws Exception {
		MyGoodsActivity goods = openMyGoods();
		ListView list = list(goods, 1);
		waitUntil(() -> rows(list).size() == 15);
		// The product to edit is row 16, the 17th, which is on the second page.
		loadMore(list);
		waitUntil(() -> rows(list).size() == 17);
		opt(list, 16, R.id.linear_edit); // 可口可乐[500ml 红色], with two more models
		AddGoodsActivity add = next(goods, AddGoodsActivity.class);
		View form = add.getWindow().getDecorView();
		// Waits for the detail to fill the form, and the dialog must be closed by then.
		waitUntil(() -> "可口可乐".equals(text(form, R.id.edt_name)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The product's own model goes into the main fields.
		assertEquals(Arrays.asList("500ml", "红色", "3.5", "100"), Arrays.asList(text(form, R.id.edt_main_model),
				text(form, R.id.edt_main_color), text(form, R.id.edt_main_price), text(form, R.id.edt_main_stock)));
		LinearLayout models = add.findViewById(R.id.linear_model);
		// The product's two other models each get a model row.
		assertEquals(2, models.getChildCount());
		assertEquals(Arrays.asList("1L", "红色", "6", "40"), row(models.getChildAt(0)));
		assertEquals(Arrays.asList("2L", "黑色", "9", "25"), row(models.getChildAt(1)));
		LinearLayout prices = add.findViewById(R.id.linear_member_price);
		assertTrue(prices.isShown());
		// Child 1 is the second rank's price.
		assertEquals("3.2", text(prices.getChildAt(1), R.id.edt_member_price));
		assertEquals("热销商品", text(form, R.id.txv_tenant_category));

		set(form, R.id.edt_name, "经典可乐");
		// Removes the "2L" row; the row added next takes index 1.
		models.getChildAt(1).findViewById(R.id.img_remove_model).performClick();
		add.findViewById(R.id.btn_add_model).performClick();
		set(models.getChildAt(1), R.id.edt_model, "330ml");
		set(models.getChildAt(1), R.id.edt_price, "2.5");
		set(models.getChildAt(1), R.id.edt_stock, "60");
		// The tap starts the shop-category screen for a result. The test builds that screen from
		// the same intent and hands its result back itself.
		add.findViewById(R.id.txv_tenant_category).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		Activity select = Robolectric.buildActivity(com.dalnovex.tiaohuo.ui.SelectTenantCategoryActivity.class, asked.intent).setup().get();
		ListView shop = select.findViewById(R.id.listview);
		// Two root categories plus the header and the footer.
		waitUntil(() -> shop.getAdapter().getCount() == 2 + 2);
		tap(shop, 1); // 本店特价
		// The opened level holds one category.
		waitUntil(() -> shop.getAdapter().getCount() == 1 + 2);
		tap(shop, 0); // 周末特价
		waitUntil(select::isFinishing);
		// Passes the selection screen's result code and data back to the form, as the system
		// would.
		shadowOf(add).receiveResult(asked.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("周末特价", text(form, R.id.txv_tenant_category));
		add.findViewById(R.id.check_recommend).performClick();
		set(models.getChildAt(1), R.id.edt_color, ""); // the main model has a colour: every row needs one
		// A row without a colour is refused while the main model has one.
		assertEquals("请正确填写规格", publish(add));
		set(models.getChildAt(1), R.id.edt_color, "红色");
		assertEquals("商品修改成功", publish(add));
		JsonObject p = product(1);
		// The main product, id 1, takes the new name, the chosen shop category and the recommend
		// tag, and keeps stock 100.
		assertEquals("[经典可乐, 21, [5], 100]", Arrays.asList(p.get("name").getAsString(), p.get("productCategoryTenantId"), p.get("tags"),
				p.get("stock")).toString());
		// The member prices follow the three rank rows, the second being the 3.2 shown on the
		// form.
		assertEquals("{\"1\":\"3.3\",\"2\":\"3.2\",\"3\":\"3.0\"}", p.get("memberPrices").toString());
		// The kept "1L" model, id 2, takes the new name and keeps price 6.0 and stock 40.
		assertEquals("[经典可乐, 6.0, 40]", Arrays.asList(product(2).get("name").getAsString(), product(2).get("price"), product(2).get("stock")).toString());
		// The removed "2L" model, id 3, is deleted on the server.
		assertEquals(null, product(3));
		// The new row is saved as product 21 with its two specification values, and the stock
		// check below expects 60.
		assertEquals("[{\"id\":1,\"name\":\"330ml\"},{\"id\":2,\"name\":\"红色\"}]", product(21).get("specificationValues").toString());
		assertEquals("[60, 1]", Arrays.asList(product(21).get("stock"), product(21).get("goods")).toString());
	}

	@Test
	public void formComesBackAfterTheProcessDied() throws Exception {
		login("13800000000", "123456");
		ProductCategory category = new ProductCategory();
		category.setId(111);
		Intent intent = new Intent().putExtra("category", category);
		ActivityController<AddGoodsActivity> before = Robolectric.buildActivity(AddGoodsActivity.class, intent).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		set(before.get().getWindow().getDecorView(), R.id.edt_name, "奇趣饼干");
		Bundle saved = new Bundle();
		// Saves the state into the bundle, then tears the activity down.
		before.saveInstanceState(saved).pause().stop().destroy();
		for (String name : new String[] { "modelList", "remotePicUrls", "priceList" }) { // a new process
			Field list = AddGoodsActivity.class.getDeclaredField(name);
			list.setAccessible(true);
			// Passing null as the object works only because these fields are static; clearing them
			// gives the empty statics of a fresh process.
			list.set(null, null);
		}
		// setup(saved) hands the bundle to the new activity.
		ActivityController<AddGoodsActivity> after = Robolectric.buildActivity(AddGoodsActivity.class, intent).setup(saved);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("奇趣饼干", text(after.get().getWindow().getDecorView(), R.id.edt_name));
		after.get().findViewById(R.id.btn_add_model).performClick();
		// Adding a model and saving again must get through with the lists rebuilt.
		after.saveInstanceState(new Bundle());
	}

	@Test
	public void remotePicturesCountTowardsTheSix() throws Exception {
		login("13800000000", "123456");
		GoodBean good = new GoodBean();
		good.setId(4); // 奥利奥饼干, one picture on the server
		AddGoodsActivity add = Robolectric.buildActivity(AddGoodsActivity.class, new Intent().putExtra("good", good)).setup().get();
		waitUntil(() -> "奥利奥饼干".equals(text(add.getWindow().getDecorView(), R.id.edt_name)));
		LinearLayout images = add.findViewById(R.id.linear_img);
		// Five more pictures on top of the one on the server make six.
		for (int i = 1; i <= 5; i++) {
			assertEquals(View.VISIBLE, add.findViewById(R.id.img_add_pic).getVisibility());
			picture(add, 1, 100, 100);
			// A copy of i is needed because the lambda can only use an effectively final local;
			// the count includes the server's picture.
			int shown = i + 1;
			waitUntil(() -> images.getChildCount() == shown);
		}
		// At six pictures the add button is gone.
		assertEquals(View.GONE, add.findViewById(R.id.img_add_pic).getVisibility());
	}
}
