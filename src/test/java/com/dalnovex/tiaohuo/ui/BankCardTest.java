/*
 * Tests the member's bank card screens, reached from the member home through the MoneyTestBase
 * helpers. Cards are drawn as child rows of a LinearLayout, one per card, and the helpers read
 * each row's label by index. Add, edit and delete each return to BankCardActivity with their own
 * result code, and the server's card list is checked after each. pickBank goes through
 * SelectBankActivity. The tests also cover the real-name check that gates withdrawal and the
 * validation messages on the add screen.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;

import org.junit.Test;

/** The member's bank cards; adding, editing and deleting one. */
public class BankCardTest extends MoneyTestBase {

	/**
	 * The cards are child views of this layout, not list items, so a row is reached with
	 * getChildAt.
	 */
	static LinearLayout rows(BankCardActivity cards) {
		return (LinearLayout) cards.findViewById(R.id.mybank_depositLl);
	}

	/**
	 * Each label shows the bank and a masked number, such as 6222021234567890 shown as
	 * 6222****7890 (first four digits, stars, last four).
	 */
	static String card(BankCardActivity cards, int i) {
		return ((TextView) rows(cards).getChildAt(i).findViewById(R.id.card_info)).getText().toString();
	}

	/**
	 * Empty until the number lookup finds a bank or one is picked.
	 */
	static String bank(AddBankActivity add) {
		return ((TextView) add.findViewById(R.id.select_bank_text)).getText().toString();
	}

	/** Picks a bank in SelectBankActivity, opened from the add screen. */
	static void pickBank(AddBankActivity add, String name) {
		add.findViewById(R.id.select_bank_btn).performClick();
		SelectBankActivity select = nextForResult(add, SelectBankActivity.class);
		ListView list = (ListView) select.findViewById(R.id.bank_list);
		// The bank list loads asynchronously. The test data serves exactly six banks, which the
		// next line checks.
		waitUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(6, list.getAdapter().getCount());
		// Scans the adapter for the bank's name; name must be offered, or getItem is asked for a
		// position past the end.
		int position = 0;
		while (!list.getAdapter().getItem(position).equals(name)) {
			position++;
		}
		// performItemClick with no view calls the list's item-click listener directly, and the
		// picker finishes at once.
		list.performItemClick(null, position, 0);
		assertTrue(select.isFinishing());
		// Hands the picker's result back to the add screen's onActivityResult.
		returnResult(add, select);
		assertEquals(name, bank(add));
	}

	@Test
	public void listsTheCardsAndWithdrawsFromOne() {
		BankCardActivity cards = fromMine(R.id.menmber_banksLl, BankCardActivity.class);
		waitUntil(() -> rows(cards).getChildCount() == 1);
		assertEquals("中国工商银行(6222****7890)", card(cards, 0));
		// The withdraw button starts DepositActivity with the card's holder, full number and bank
		// as extras.
		rows(cards).getChildAt(0).findViewById(R.id.mybank_deposit).performClick();
		Intent deposit = shadowOf(cards).getNextStartedActivity();
		assertEquals(DepositActivity.class.getName(), deposit.getComponent().getClassName());
		assertEquals("张三", deposit.getStringExtra("name"));
		assertEquals("6222021234567890", deposit.getStringExtra("account"));
		assertEquals("中国工商银行", deposit.getStringExtra("bank"));
	}

	@Test
	public void withdrawalNeedsThePassedIdCheck() {
		// A status of "wait" means the ID check has not passed yet, which blocks withdrawal from
		// the card row and from the member home, each with its own message.
		shopUser().getAsJsonObject("idcard").addProperty("authStatus", "wait");
		BankCardActivity cards = fromMine(R.id.menmber_banksLl, BankCardActivity.class);
		waitUntil(() -> rows(cards).getChildCount() == 1);
		assertEquals("请先完善实名信息", toastAfter(() -> rows(cards).getChildAt(0).findViewById(R.id.mybank_deposit).performClick()));
		assertNull(shadowOf(cards).getNextStartedActivity());
		assertEquals("您尚未通过实名认证", toastAfter(() -> home.findViewById(R.id.menmber_depositeLl).performClick()));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void addsEditsAndDeletesACard() {
		BankCardActivity cards = fromMine(R.id.menmber_banksLl, BankCardActivity.class);
		waitUntil(() -> rows(cards).getChildCount() == 1);
		// add: the bank is looked up once 6 digits are typed
		cards.findViewById(R.id.mybank_addcardTv).performClick();
		AddBankActivity add = nextForResult(cards, AddBankActivity.class);
		// Six digits are enough for the lookup; 622700 resolves to 中国建设银行.
		type(add, R.id.card_accout_text, "622700");
		waitUntil(() -> bank(add).equals("中国建设银行"));
		type(add, R.id.card_accout_text, "6227001234567891");
		type(add, R.id.card_name_text, "张三");
		assertEquals("添加银行卡成功", toastAfter(() -> add.findViewById(R.id.submit).performClick()));
		// Result code 2 means a card was added; the server now has two cards.
		assertEquals(2, shadowOf(add).getResultCode());
		assertEquals(2, shopList("cards").size());
		returnResult(cards, add);
		// the new card is drawn at once, then again from the reloaded list, which gives it its id
		View local = rows(cards).getChildAt(1);
		waitUntil(() -> rows(cards).getChildCount() == 2 && rows(cards).getChildAt(1) != local);
		// The new card is masked the same way: 6227001234567891 becomes 6227****7891.
		assertEquals("中国建设银行(6227****7891)", card(cards, 1));

		// edit: the other bank replaces the card in the list
		rows(cards).getChildAt(1).findViewById(R.id.mybank_manage).performClick();
		AddBankActivity edit = nextForResult(cards, AddBankActivity.class);
		// The edit screen opens filled with the card's full number.
		assertEquals("6227001234567891", ((TextView) edit.findViewById(R.id.card_accout_text)).getText().toString());
		pickBank(edit, "招商银行");
		edit.findViewById(R.id.submit).performClick();
		// The edit is saved asynchronously, so the screen finishes only after the server replies.
		waitUntil(edit::isFinishing);
		// Result code 3 means an edit; the server's second card now has the new bank.
		assertEquals(3, shadowOf(edit).getResultCode());
		assertEquals("招商银行", shopList("cards").get(1).getAsJsonObject().get("depositBank").getAsString());
		returnResult(cards, edit);
		// The edited card replaces its row, so the count stays at two.
		assertEquals(2, rows(cards).getChildCount());
		assertEquals("招商银行(6227****7891)", card(cards, 1));

		// delete, from the top bar of the edit screen
		rows(cards).getChildAt(0).findViewById(R.id.mybank_manage).performClick();
		AddBankActivity delete = nextForResult(cards, AddBankActivity.class);
		// The toast text is not checked here, only that the delete happens.
		toastAfter(() -> delete.findViewById(R.id.img_btn_ext0).performClick());
		// Result code 4 means a delete. The first card, the 中国工商银行 one, is removed, so the edited
		// card moves to index 0.
		assertEquals(4, shadowOf(delete).getResultCode());
		returnResult(cards, delete);
		assertEquals(1, rows(cards).getChildCount());
		assertEquals("招商银行(6227****7891)", card(cards, 0));
		assertEquals(1, shopList("cards").size());
	}

	@Test
	public void emptyFieldsUnknownBankAndShortNumber() {
		BankCardActivity cards = fromMine(R.id.menmber_banksLl, BankCardActivity.class);
		waitUntil(() -> rows(cards).getChildCount() == 1);
		cards.findViewById(R.id.mybank_addcardTv).performClick();
		AddBankActivity add = nextForResult(cards, AddBankActivity.class);
		View submit = add.findViewById(R.id.submit);
		// The messages come in order: card number, holder name, bank.
		assertEquals("请输入银行卡号", toastAfter(submit::performClick));
		type(add, R.id.card_accout_text, "999999");
		// Waits until the server has seen the lookup for 999999, so its reply has landed before
		// the number is shortened.
		waitUntil(() -> shop.hits.get("ajax/member/bank/getDepositBanks.jhtml") != null);
		type(add, R.id.card_accout_text, "62220");
		assertEquals("请输入持卡人姓名", toastAfter(submit::performClick));
		assertEquals("", bank(add)); // no bank has that number
		type(add, R.id.card_name_text, "张三");
		assertEquals("请选择开户银行", toastAfter(submit::performClick));
		pickBank(add, "中国工商银行");
		// the server refuses the short number; the screen still closes with the card
		assertEquals("操作失败，请重试！", toastAfter(submit::performClick));
		assertTrue(add.isFinishing());
		assertEquals(1, shopList("cards").size());
		returnResult(cards, add);
		// The card list endpoint has been called twice, once on opening and once on reload after
		// the return, and the server still holds only one card.
		waitUntil(() -> shop.hits.get("ajax/member/bank/list.jhtml") == 2 && rows(cards).getChildCount() == 1);
		assertFalse(card(cards, 0).contains("62220"));
	}
}
