/*
 * Screen for adding, editing or deleting a debit card. A card passed in the serializable card
 * extra puts it in edit mode: submit then sends an update, and the top bar gets a delete button.
 * Without that extra, submit adds a new card. Typing six characters of the card number starts a
 * lookup that fills in the deposit bank, which the user can also pick in SelectBankActivity. Each
 * save or delete request ends in parse, which shows the outcome, returns the card as the result
 * and closes the screen.
 */
package com.dalnovex.tiaohuo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.BankResult;
import com.dalnovex.tiaohuo.model.CardResult;
import com.dalnovex.tiaohuo.model.Status;

import org.dalnovex.lib.util.AppUtils;

public class AddBankActivity extends BaseActivity implements View.OnClickListener{

	CardResult card;

	private EditText cardName;// 户名
	
	private EditText cardAccount;// 卡号
	
	private TextView selectBank;// 选择银行txt
	
	private ImageView selectBankBtn; // 选择银行btn
	
	private Button submit; // 提交

	private String name;

	private String account;

	private String cardId;
	
	private String bank;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcard);
		initData();
		initView();
	}

	/**
	 * Copies the fields of a passed-in card. If no card is passed, account stays null, which later
	 * marks the screen as adding rather than editing.
	 */
	@Override
	protected void initData() {
		Intent intent = getIntent();
		if(intent != null){
			Bundle args = intent.getExtras();
			if(args != null){
				card = (CardResult) args.getSerializable("card");
				if(card != null){
					account = card.getAccount();
					bank = card.getBank();
					name = card.getName();
					cardId = card.getId();
				}
			}
		}
	}

	/**
	 * Edit mode is chosen by whether account came from the intent. Only then does the top bar get
	 * the delete_card drawable, and ext0 below deletes the card.
	 */
	@Override
	protected void initView() {
		if(ValidateHelper.isEmpty(account)){
			initTop(R.string.add_card, true, false, -1, false, -1);
		}else{
			initTop(R.string.add_card, true, true, R.drawable.delete_card, false, -1);
		}
		
		cardAccount = (EditText) findViewById(R.id.card_accout_text);
		cardAccount.setText(account);
		
		cardName =  (EditText) findViewById(R.id.card_name_text);
		cardName.setText(name);
		
		selectBank = (TextView) findViewById(R.id.select_bank_text);
		selectBank.setText(bank);
		selectBank.setOnClickListener(this);

		selectBankBtn = (ImageView) findViewById(R.id.select_bank_btn);
		selectBankBtn.setOnClickListener(this);

		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);

		cardAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String card = cardAccount.getText().toString();
				// 输入满6位时查询开户行
				if(card.length() == 6){
					// The check is for exactly six characters: typing a seventh does not query
					// again, but deleting back to six does.
					getBank(card);
				}
			}
		});
	}

	/**
	 * Looks up the bank for a card-number prefix. A failed or empty answer leaves the bank text
	 * unchanged and shows no message.
	 */
	public void getBank(String card) {
	    String url = Configs.host + "ajax/member/bank/getDepositBanks.jhtml";
	    RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

		@Override
		protected void handleSuccess(String data) {
		    BankResult bankResult = BankResult.parse(data);
		    if(bankResult!= null && !ValidateHelper.isEmpty(bankResult.getBank())){
			selectBank.setText(bankResult.getBank());
		    }
		}

		@Override
		protected void handleFail() {
		}

		@Override
		protected void handleConnect() {
		}

	    });
	    task.setParam("cardNo", card);
	    addRequest(task);
	}
	
	/**
	 * Sends validity and repayment day as empty strings with the fixed type debit. The progress
	 * dialog opened on connect is closed on both success and failure.
	 */
	public void addCard(String account, String bank, String name){
		String url = Configs.host + "ajax/member/bank/save.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler(){

			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				parse(1, data);
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "操作失败，请重试！");
			}

			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, "提交数据中，请稍候...", false);
			}

		});
		task.setParam("type", "debit");
		task.setParam("cardNo", account);
		task.setParam("validity", "");
		task.setParam("repaymentDay", "");
		task.setParam("depositBank", bank);
		task.setParam("depositUser", name);
		addRequest(task);
	}

	/**
	 * Sends the same fields as addCard plus the cardId of the card being edited.
	 */
	public void modifyCard(String account, String bank, String name){
		String url = Configs.host + "ajax/member/bank/update.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler(){

			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				parse(2, data);
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "操作失败，请重试！");
			}

			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, "提交数据中，请稍候...", false);
			}

		});
		task.setParam("id", cardId);
		task.setParam("type", "debit");
		task.setParam("cardNo", account);
		task.setParam("validity", "");
		task.setParam("repaymentDay", "");
		task.setParam("depositBank", bank);
		task.setParam("depositUser", name);
		addRequest(task);
	}

	/**
	 * Sends only cardId; parse then returns the card received from the intent with result code 4.
	 */
	public void delCard(){
		String url = Configs.host + "ajax/member/bank/delete.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler(){

			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				parse(3, data);
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "操作失败，请重试！");
			}

			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, "提交数据中，请稍候...", false);
			}

		});
		task.setParam("id", cardId);
		addRequest(task);
	}

	/**
	 * Maps the operation code to a result code: 1 (add) gives 2, 2 (modify) gives 3 and 3 (delete)
	 * gives 4. The result is set and the screen closes whether or not the status type is success,
	 * and every operation shows the add_card_success text on success.
	 */
	private void parse(int opt, String data){
		Status status = Status.parse(data);
		if(status.getType().equals("success")){
			Helper.showMsg(context, R.string.add_card_success);
		}else{
			Helper.showMsg(context, "操作失败，请重试！");
		}

		Intent intent = new Intent();
		Bundle args = new Bundle();
		args.putSerializable("card", card);
		intent.putExtras(args);

		if(opt == 1){
			setResult(2, intent);
		}else if(opt == 2){
			setResult(3, intent);
		}else if(opt == 3){
			setResult(4, intent);
		}
		finish();
	}

	/**
	 * Both the bank text and its arrow open SelectBankActivity with request code 1, which
	 * onActivityResult handles.
	 */
	@Override
	public void onClick(View arg0) {
		int viewId = arg0.getId();
		if (viewId == R.id.select_bank_text || viewId == R.id.select_bank_btn) {
			Intent intent = new Intent();
			intent.setClass(context, SelectBankActivity.class);
			startActivityForResult(intent, 1);
		} else if (viewId == R.id.submit) {
			commit();
		}
	}

	/**
	 * Checks the card number, holder name and bank in that order, and stops at the first empty one
	 * with its own message.
	 */
	private void commit(){
		String accountStr = cardAccount.getText().toString();
		if(ValidateHelper.isEmpty(accountStr)){
			AppUtils.showMsg(context, R.string.card_empty);
			return;
		}

		String nameStr = cardName.getText().toString();
		if(ValidateHelper.isEmpty(nameStr)){
			AppUtils.showMsg(context, R.string.card_name_empty);
			return;
		}

		String bankStr = selectBank.getText().toString();
		if(ValidateHelper.isEmpty(bankStr)){
			AppUtils.showMsg(context, R.string.card_bank_empty);
			return;
		}

		// The mode comes from the account loaded in initData, not from the edited text, so
		// changing the number of an existing card still sends an update.
		if(ValidateHelper.isEmpty(account)){
			addCard(accountStr, bankStr, nameStr);
			// A new CardResult is needed only when adding; when editing, the card from the intent
			// is changed in place.
			card = new CardResult();
		}else{
			modifyCard(accountStr, bankStr, nameStr);
		}

		// The submitted values are stored on card so that parse can return them to the calling
		// screen.
		card.setName(nameStr);
		card.setBank(bankStr);// 银行
		card.setAccount(accountStr);// 卡号
		card.setType("debit");
		card.setValidity("");// 有效期
		card.setRepaymentDay("");// 还款日
	}

	/**
	 * Only request code 1 is handled, and only the presence of data is checked, not the result
	 * code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if(data != null){
				bank = data.getStringExtra("bank");
				AppUtils.write("bank = " + bank);
				selectBank.setText(bank);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 删除卡信息
	 */
	@Override
	public void ext0() {
		super.ext0();
		delCard();
	}
}
