/*
 * Tests withdrawal through DepositActivity, opened either to pick a card through BankCardActivity
 * or with the card fixed from a card's withdraw button. The server works out the fee after each
 * change of amount, so amount waits for the fee field to show the expected value. On success, the
 * amount plus the fee leaves both the server's balance and UserManager's. The checks before
 * submission and a public-key reply without a key are shown to leave the balance untouched.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.UserManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Withdrawal: the fee, the RSA-encrypted pay password and fields, the balance. */
public class DepositTest extends MoneyTestBase {

	static String text(DepositActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * The fee comes from the server after every change, so the field is polled until it shows fee.
	 * For example, 1000 gives 5.0, 100 gives 0.5 raised to the minimum of 2.0, and 996 gives 4.98.
	 */
	static void amount(DepositActivity deposit, String amount, String fee) {
		type(deposit, R.id.deposit_amountEt, amount);
		waitUntil(() -> text(deposit, R.id.deposit_feeEt).equals(fee));
	}

	@Test
	public void withdrawsToAPickedCard() {
		DepositActivity deposit = fromMine(R.id.menmber_depositeLl, DepositActivity.class);
		// the card is picked in BankCardActivity's pick mode
		deposit.findViewById(R.id.deposit_banknameLl).performClick();
		BankCardActivity pick = nextForResult(deposit, BankCardActivity.class);
		LinearLayout rows = (LinearLayout) pick.findViewById(R.id.mybank_depositLl);
		waitUntil(() -> rows.getChildCount() == 1);
		// In pick mode the card rows hide their withdraw button; tapping the card label returns it
		// with result code 1 and the full account number.
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.mybank_deposit).getVisibility());
		rows.getChildAt(0).findViewById(R.id.card_info).performClick();
		assertTrue(pick.isFinishing());
		assertEquals(1, shadowOf(pick).getResultCode());
		assertEquals("6222021234567890", shadowOf(pick).getResultIntent().getStringExtra("account"));
		returnResult(deposit, pick);
		assertEquals("中国工商银行(6222****7890)", text(deposit, R.id.deposit_banknameTv));
		// The holder name is filled in from the picked card.
		assertEquals("张三", text(deposit, R.id.deposit_bankusernameEt));

		// the fee is asked on each change: 0.5%, at least 2 and at most 25 yuan
		amount(deposit, "1000", "5.0元");
		amount(deposit, "100", "2.0元");
		type(deposit, R.id.deposit_paypwdEt, "123456");
		assertEquals("提现申请已提交", toastAfter(() -> deposit.findViewById(R.id.deposit_submitBtn).performClick()));
		assertTrue(deposit.isFinishing());
		// 1000 minus the 100 withdrawn and the 2.0 fee gives 898, both on the server and in the
		// local cache.
		assertEquals(898.0, shopUser().get("balance").getAsDouble(), 0);
		assertEquals(898.0, UserManager.get().getBalance(), 0);
		JsonObject cash = shopList("cashes").get(0).getAsJsonObject();
		assertEquals("6222021234567890", cash.get("account").getAsString());
		assertEquals("张三", cash.get("payer").getAsString());
		assertEquals("13800000000", cash.get("mobile").getAsString());
		assertEquals(2.0, cash.get("fee").getAsDouble(), 0);
	}

	@Test
	public void emptyFieldsWrongPasswordAndOverBalance() {
		login("13800000000", "123456");
		DepositActivity none = Robolectric.buildActivity(DepositActivity.class).setup().get();
		// Opened with no card at all, the first check asks for a card.
		assertEquals("请选择提现银行卡", toastAfter(() -> none.findViewById(R.id.deposit_submitBtn).performClick()));

		// from a card's withdraw button the card is fixed
		BankCardActivity cards = fromMine(R.id.menmber_banksLl, BankCardActivity.class);
		LinearLayout rows = (LinearLayout) cards.findViewById(R.id.mybank_depositLl);
		waitUntil(() -> rows.getChildCount() == 1);
		rows.getChildAt(0).findViewById(R.id.mybank_deposit).performClick();
		DepositActivity deposit = next(cards, DepositActivity.class);
		// A card fixed by the withdraw button cannot be changed, so its row is not clickable.
		assertFalse(deposit.findViewById(R.id.deposit_banknameLl).isClickable());
		assertEquals("中国工商银行(6222****7890)", text(deposit, R.id.deposit_banknameTv));
		View submit = deposit.findViewById(R.id.deposit_submitBtn);
		// The checks come in order: amount, pay password, correct password, balance.
		assertEquals("请输入提现金额", toastAfter(submit::performClick));
		amount(deposit, "100", "2.0元");
		assertEquals("请输入支付密码", toastAfter(submit::performClick));
		type(deposit, R.id.deposit_paypwdEt, "654321");
		assertEquals("支付密码错误", toastAfter(submit::performClick));
		type(deposit, R.id.deposit_paypwdEt, "123456");
		// 996 plus the 4.98 fee is 1000.98, more than the 1000 balance.
		amount(deposit, "996", "4.98元");
		assertEquals("余额不足", toastAfter(submit::performClick));
		assertFalse(deposit.isFinishing());
		assertEquals(1000.0, shopUser().get("balance").getAsDouble(), 0);
		assertEquals(1000.0, UserManager.get().getBalance(), 0);
		assertEquals(0, shopList("cashes") == null ? 0 : shopList("cashes").size());
	}

	@Test
	public void keyReplyWithoutAKeyEndsTheWaitWithTheFailure() {
		BankCardActivity cards = fromMine(R.id.menmber_banksLl, BankCardActivity.class);
		LinearLayout rows = (LinearLayout) cards.findViewById(R.id.mybank_depositLl);
		waitUntil(() -> rows.getChildCount() == 1);
		rows.getChildAt(0).findViewById(R.id.mybank_deposit).performClick();
		DepositActivity deposit = next(cards, DepositActivity.class);
		amount(deposit, "100", "2.0元");
		type(deposit, R.id.deposit_paypwdEt, "123456");
		View submit = deposit.findViewById(R.id.deposit_submitBtn);
		// Each reply replaces the public-key endpoint: first JSON with no key, then a body that is
		// not JSON. Both must raise the failure toast and close the progress dialog.
		for (String reply : new String[] { "{}", "<html>" }) {
			shop.route("common/public_key.jhtml", r -> reply);
			assertEquals("提交请求失败，请重试", toastAfter(submit::performClick));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		assertEquals(1000.0, shopUser().get("balance").getAsDouble(), 0);
	}
}
