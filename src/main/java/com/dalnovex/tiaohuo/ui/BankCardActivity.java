/*
 * Shows the member's bank cards as inflated rows and lets the user add, edit or withdraw with one,
 * or pick one when started with intentFlag 1. getBankCard fetches the list and drawItem rebuilds
 * every row from cardList. Results from AddBankActivity return through onActivityResult, which
 * updates cardList by result code (2 adds, 3 replaces by id, 4 removes by id), redraws, and then
 * fetches the list again. Each row's listeners hold that row's own CardResult, so the clicked
 * card's name, bank and account go on to the next screen or back to the caller.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.CardResult;
import com.dalnovex.tiaohuo.model.User;

import java.util.ArrayList;

import org.dalnovex.lib.util.AppUtils;

//我的银行
public class BankCardActivity extends BaseActivity implements View.OnClickListener {
	private final int REQUEST_CODE_ADDCARD = 1;
	private final int REQUEST_CODE_DEPOSIT = 2;
	private LinearLayout depositLl;
	private TextView addTv;
	private LayoutInflater inflater;
	private ArrayList<CardResult> cardList;
	/**
	 * A value of 1 means the caller wants a card chosen: drawItem hides the withdraw button and
	 * makes the card text return the card.
	 */
	private int intentFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bankcard);
		initTop(R.string.mybank_name, true, false, -1, false, -1);
  
		// initData has to come before getBankCard because the response handler's drawItem uses the
		// inflater and cardList set there.
		initData();
		initView();
		getBankCard();
	}

	protected void initData() {
		inflater = getLayoutInflater();
		cardList = new ArrayList<CardResult>();
		Intent intent = getIntent();
		if (intent != null) {
			intentFlag = intent.getIntExtra("intentFlag",0);
		}
	}

	protected void initView() {
		depositLl = (LinearLayout) findViewById(R.id.mybank_depositLl);
		addTv = (TextView) findViewById(R.id.mybank_addcardTv);
		addTv.setOnClickListener(this);
	}

	private void getBankCard() {
		String url = Configs.host + "ajax/member/bank/list.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

			@Override
			protected void handleSuccess(String content) {

				ProgressHelper.getInstance().cancel();
				// The parsed list replaces cardList, and an empty result skips drawItem, so the
				// rows already on screen remain.
				cardList = CardResult.parse(content);
				if (cardList != null && cardList.size() > 0) {
					drawItem();
				}

			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
			}

			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, false);
			}
		});
		addRequest(task);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ADDCARD) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					CardResult card = (CardResult) bundle.getSerializable("card");
					int idx = -1;
					if (card != null) {
						if (resultCode == 2) {// 添加
							cardList.add(card);
						} else if (resultCode == 3) {// 修改
							// Finds the edited card's position by matching ids with equals.
							for (CardResult cr : cardList) {
								if (cr.getId().equals(card.getId())) {
									idx = cardList.indexOf(cr);
									break;
								}
							}
							if (idx >= 0) cardList.set(idx, card); // replaces the edited card (was added a second time)
						} else if (resultCode == 4) {// 删除
							// An indexed loop removes by position and breaks at once, so the list
							// is never changed while an iterator is walking it.
							for (int i = 0; i < cardList.size(); i++) {// 找到该信息并把它删除
								if (cardList.get(i).getId().equals(card.getId())) {
									cardList.remove(i);
									break;
								}
							}
						}
						drawItem();
					}
				}
			}
			// The server list is fetched again on every return with this request code, even
			// without data, and it replaces the local edits once it arrives.
			getBankCard();

		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mybank_addcardTv) {
			Intent intent = new Intent();
			intent.setClass(BankCardActivity.this, AddBankActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ADDCARD);
		}
	}

	private void drawItem() {
		// Old rows are cleared first so each redraw does not add duplicate rows.
		depositLl.removeAllViews();
		for (int i = 0; i < cardList.size(); i++) {
			final CardResult card = cardList.get(i);

			View view = inflater.inflate(R.layout.item_bankcard, null);
			TextView mybank_manage = (TextView) view.findViewById(R.id.mybank_manage);
			mybank_manage.setOnClickListener(new OnManageClickListener(card));

			TextView mybank_deposit = (TextView) view.findViewById(R.id.mybank_deposit);
			mybank_deposit.setOnClickListener(new OnDepositClickListener(card));

			TextView card_info = (TextView) view.findViewById(R.id.card_info);
			String bankStr = "";
			// Bank names longer than six characters are cut to their first six; a null or short
			// name is used as it is.
			if (card.getBank() != null && card.getBank().length() > 6) {
				bankStr = card.getBank().substring(0, 6);
			} else {
				bankStr = card.getBank();
			}
			card_info.setText(bankStr + "(" + formatCard(card.getAccount()) + ")");

			if (intentFlag == 1) {// 选择银行卡
				mybank_deposit.setVisibility(View.GONE);// 隐藏提现按钮
				card_info.setOnClickListener(new OnCardInfoclickListener(card));
			}

			// Each row view is tagged with its card's count.
			view.setTag(card.getCount());
			depositLl.addView(view);
		}
	}

	/**
	 * Masks an account to its first and last four digits, e.g. "1234567890123456" becomes
	 * "1234****3456". Accounts shorter than 8 characters are shown whole, and null or empty gives
	 * "".
	 */
	private String formatCard(String card) {
		String result = "";
		if (card == null) {
			result = "";
		} else if (ValidateHelper.isEmpty(card)) {
			result = "";
		} else if (card.length() < 8) {
			result = card;
		} else {
			int cardLen = card.length();
			String head = card.substring(0, 4);
			String end = card.substring(cardLen - 4, cardLen);
			result = head + "****" + end;
		}
		return result;
	}

	// 管理
	private class OnManageClickListener implements View.OnClickListener {
		private CardResult card;

		public OnManageClickListener(CardResult card) {
			this.card = card;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(BankCardActivity.this, AddBankActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("card", card);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ADDCARD);

		}
	}

	//提现
	private class OnDepositClickListener implements View.OnClickListener {
		private CardResult card;

		public OnDepositClickListener(CardResult card) {
			this.card = card;
		}

		@Override
		public void onClick(View v) {
			User user = UserManager.get();
			// Withdrawal opens only when the user's id card exists and its auth status is
			// "success"; otherwise a not-authenticated message is shown.
			if (user.getIdcard() != null && user.getIdcard().getAuthStatus().equals("success")) {
				Intent intent = new Intent();
				intent.setClass(context, DepositActivity.class);
				intent.putExtra("name", card.getName());
				intent.putExtra("account", card.getAccount());
				intent.putExtra("bank", card.getBank());
				AppUtils.write("name = " + card.getName());
				AppUtils.write("bank = " + card.getBank());
				// Only the masked account is logged, while the full account goes in the intent.
				AppUtils.write("account = " + formatCard(card.getAccount()));
				startActivity(intent);
			} else {
				Helper.showMsg(context, R.string.menmber_notauthen);
				return;
			}

		}
	}
    //选择的卡
	private class OnCardInfoclickListener implements View.OnClickListener {
		private CardResult card;

		public OnCardInfoclickListener(CardResult card) {
			this.card = card;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("bank", card.getBank());
			intent.putExtra("account", card.getAccount());
			intent.putExtra("name", card.getName());
			// Result code 1 carries the chosen card's bank, account and name back to the caller.
			setResult(1, intent);

			finish();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Passes every key straight to the default handling.
		return super.onKeyDown(keyCode, event);
	}

}
