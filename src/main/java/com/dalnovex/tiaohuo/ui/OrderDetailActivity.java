/*
 * Shows one order from the member trade API and lets the user ship, close, return, reject or
 * reprice it. After login, initView binds the views. Each onResume or onNewIntent then reads the
 * order id and sn from the intent and fetches the order; the response fills the text views and
 * item rows and decides which action buttons are visible. An action button asks for confirmation
 * in opt, then deal posts the action and, on success, returns RESULT_OK with the order id and
 * closes. From the first logged-in resume until onDestroy, a Timer sends a lock request for the
 * order sn every 15 seconds.
 */
package com.dalnovex.tiaohuo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.view.AlertHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.OrderDetail;
import com.dalnovex.tiaohuo.model.OrderItemBean;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OrderDetailActivity extends BaseActivity {

	private Button btnBack;
	private TextView txvOrderSn;// 订单号
	private TextView txvOrderAccount;// 用户名
	private TextView txvOrderType;// 支付方式
	private TextView txvOrderStatus;// 状态
	private TextView txvReceiver;// 收货人
	private TextView txvTel;// 电话
	private TextView txvAddr;// 地址
	private TextView txvDesc;
	private TextView txvFreight;
	private TextView txvDiscount;
	private TextView txvTotalPrice;
	private TextView txvOrderCode;
	private TextView txvTime;// 下单时间
	private TextView txvPayTime;// 发货时间
	private TextView txvOrderMsg;
	private TextView txvTradeSn;
	private TextView txvExtensionFee;
	private TextView txvOffsetAmount;
	private TextView txvTax;
	private LinearLayout linearGoods;
	private Button btnCloseGoods;
	private Button btnDeliverGoods;
	private Button btnReturnGoods;
	private Button btnReject;
	private Button btnChangePrice;
	/**
	 * Non-null only between startTimer and stopTimer, so startTimer can tell whether a lock task
	 * is already scheduled.
	 */
	private Timer timer;
	/**
	 * Order id from the "id" extra, sent as "id" when loading, as "tradeId" for actions, and put
	 * back in the result intent; getStringExtra returns null when the extra is missing, replacing
	 * this empty default.
	 */
	private String orderId = "";
	/**
	 * Order sn from the "sn" extra, used only by lockOrder.
	 */
	private String orderSn="";
	/**
	 * Last result of OrderDetail.parse, which is null until a response parses; it is handed to
	 * ChangePriceActivity as is.
	 */
	private OrderDetail detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		// Views are bound only for a logged-in user; otherwise binding waits for the login result.
		if (isLogin()) {
			initView();
		} else {
			// REQUEST_LOGIN is the request code that onActivityResult matches to continue after login.
			startLogin(REQUEST_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			// The login result arrives before onResume runs, so the views are bound before
			// onResume's initData loads the order; a user who is still not logged in closes the
			// screen.
			if (isLogin()) {
				initView();
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first, because initData reads the id and sn from getIntent rather
		// than from the new intent.
		setIntent(intent);
		// 重新刷新数据
		initData();
		String msgId = intent.getStringExtra("msgId");
		if (!TextUtils.isEmpty(msgId)) {
			// 设置消息已读
			ChatHelper.setReadById(msgId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reloads the order, so changes made in ChangePriceActivity show on return;
		// startTimer does nothing if the timer is already running.
		if (isLogin()) {
			initData();
			startTimer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer keeps running while paused and is cancelled only here.
		stopTimer();
	}

	@Override
	public void onClick(View v) {
		// Codes passed to opt are 1 ship, 2 close, 3 return and 4 reject; deal maps the same codes
		// to its endpoints.
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_deliver_goods) {// 发货
			opt(1);
		} else if (id == R.id.btn_return_goods) {// 退货
			opt(3);
		} else if (id == R.id.btn_close_goods) {// 关闭订单
			opt(2);
		} else if (id == R.id.btn_reject) {// 拒绝订单
			opt(4);
		} else if (id == R.id.btn_change_price) {
			// 修改价格
			Intent intent = new Intent();
			intent.setClass(context, ChangePriceActivity.class);
			intent.putExtra("detail", detail);
			intent.putExtra("id", orderId);
			startActivity(intent);
		}
	}

	@Override
	protected void initView() {
		// Every button uses this activity as its listener, so onClick dispatches by view id.
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		txvOrderSn = (TextView) findViewById(R.id.txv_order_sn);
		txvOrderAccount = (TextView) findViewById(R.id.txv_order_account);
		txvOrderType = (TextView) findViewById(R.id.txv_order_type);
		txvOrderStatus = (TextView) findViewById(R.id.txv_order_status);
		txvReceiver = (TextView) findViewById(R.id.txv_receiver);
		txvTel = (TextView) findViewById(R.id.txv_tel);
		txvAddr = (TextView) findViewById(R.id.txv_addr);
		txvDesc = (TextView) findViewById(R.id.txv_desc);
		txvFreight = (TextView) findViewById(R.id.txv_freight);
		txvDiscount = (TextView) findViewById(R.id.txv_discount);
		txvTotalPrice = (TextView) findViewById(R.id.txv_total_price);
		txvExtensionFee = (TextView) findViewById(R.id.txv_extension_fee);
		txvTax = (TextView) findViewById(R.id.txv_tax);
		txvOrderCode = (TextView) findViewById(R.id.txv_order_code);
		txvTime = (TextView) findViewById(R.id.txv_time);
		txvPayTime = (TextView) findViewById(R.id.txv_pay_time);
		txvOrderMsg = (TextView) findViewById(R.id.txv_order_msg);
		txvTradeSn = (TextView) findViewById(R.id.txv_trade_sn);
		txvOffsetAmount = (TextView) findViewById(R.id.txv_offset_amount);
		linearGoods = (LinearLayout) findViewById(R.id.linear_goods);
		btnCloseGoods = (Button) findViewById(R.id.btn_close_goods);
		btnCloseGoods.setOnClickListener(this);
		btnDeliverGoods = (Button) findViewById(R.id.btn_deliver_goods);
		btnDeliverGoods.setOnClickListener(this);
		btnReturnGoods = (Button) findViewById(R.id.btn_return_goods);
		btnReturnGoods.setOnClickListener(this);
		btnReject = (Button) findViewById(R.id.btn_reject);
		btnReject.setOnClickListener(this);
		btnChangePrice = (Button) findViewById(R.id.btn_change_price);
		btnChangePrice.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// The id and sn are read again on every load, so a new intent switches the screen to
			// another order.
			orderId = intent.getStringExtra("id");
			orderSn = intent.getStringExtra("sn");
		}
		getOrderDetail();
	}

	/**
	 * Inflates one row for an order item and appends it to linearGoods; getOrderDetail clears the
	 * list before calling this for each item.
	 */
	private void addGoods(OrderItemBean item) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_order_item, null);
		ImageView imgGood = (ImageView) view.findViewById(R.id.img_good);
		TextView txvName = (TextView) view.findViewById(R.id.txv_name);
		TextView txvPrice = (TextView) view.findViewById(R.id.txv_price);
		TextView txvCount = (TextView) view.findViewById(R.id.txv_count);
		ImageManager.from(context).displayImage(imgGood, item.getThumbnail(),
				-1, 80, 80);
		txvName.setText(item.getFullName());
		// The price string is shown as received, with a yuan sign before it.
		txvPrice.setText("¥" + item.getPrice());
		// A quantity of 3 with unit 箱 gives "x3箱"; an empty unit or the literal string "null"
		// gives "x3".
		String unit = "";
		if (!TextUtils.isEmpty(item.getPackagUnitName())
				&& !item.getPackagUnitName().equals("null")) {
			unit = item.getPackagUnitName();
		}
		txvCount.setText("x" + item.getQuantity() + unit);
		linearGoods.addView(view);
	}

	private void opt(final int action) {
		String actionStr = "";
		// Builds the confirmation question for the action; a code outside 1 to 4 leaves it empty.
		if (action == 1) {
			actionStr += "是否确认发货？";
		} else if (action == 2) {
			actionStr += "是否关闭订单？";
		} else if (action == 3) {
			actionStr += "是否确认退货？";
		} else if (action == 4) {
			actionStr += "是否拒绝订单？";
		}
		// Only the second listener goes on to deal; the first only dismisses the dialog.
		AlertHelper.getInstance().alert(context, actionStr,
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						AlertHelper.getInstance().cancel();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						AlertHelper.getInstance().cancel();
						deal(action);
					}
				});
	}

	/**
	 * Posts the chosen action for orderId to its endpoint and reports the result through the
	 * handler below.
	 */
	private void deal(final int action) {
		String url = "";
		if (action == 1) {
			url = Configs.host + "ajax/member/trade/shipping.jhtml";
		} else if (action == 2) {
			url = Configs.host + "ajax/member/trade/close.jhtml";
		} else if (action == 3) {
			url = Configs.host + "ajax/member/trade/returns.jhtml";
		} else if (action == 4) {
			url = Configs.host + "ajax/member/trade/rejected.jhtml";
		}
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url,
				new BaseHandler() {

					@Override
					protected void handleSuccess(String data) {
						// The progress dialog opened in handleConnect is closed on success and on
						// failure alike.
						ProgressHelper.getInstance().cancel();
						Status status = Status.parse(data);
						if (status != null) {
							// Only the type "success" ends the screen; any other type shows the
							// server's content text, and an unparsable response shows the generic
							// failure text.
							if (status.getType().equals("success")) {
								Helper.showMsg(context, "处理成功");
								// 返回结果
								Intent intent = new Intent();
								intent.putExtra("id", orderId);
								// The caller gets RESULT_OK together with the order id, so it can
								// refresh that order.
								setResult(RESULT_OK, intent);
								finish();
							} else {
								Helper.showMsg(context, status.getContent());
							}
						} else {
							Helper.showMsg(context, "请求失败，请重试");
						}
					}

					@Override
					protected void handleFail() {
						ProgressHelper.getInstance().cancel();
						Helper.showMsg(context, "请求失败，请重试");
					}

					@Override
					protected void handleConnect() {
						ProgressHelper.getInstance().show(context, "处理中，请稍后", false);
					}
				});
		// The action endpoints take the order id as "tradeId", unlike the view request, which uses
		// "id".
		task.setParam("tradeId", orderId);
		addRequest(task);
	}
	
	/**
	 * 锁定订单
	 */
	private void lockOrder(){
		// All three callbacks are empty, so the result of a lock request is neither shown nor
		// checked.
		String url = Configs.host + "ajax/member/trade/lock.jhtml";
		RequestDataTask task=new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				
			}

			@Override
			protected void handleFail() {
				
			}

			@Override
			protected void handleConnect() {
				
			}
			
		});
		// The lock is keyed by the order sn, not the id.
		task.setParam("sn", orderSn);
		addRequest(task);
	}

	/**
	 * Loads the order by id and, on a parsable response, rewrites the text views, buttons and item
	 * rows.
	 */
	private void getOrderDetail() {
		String url = Configs.host + "ajax/member/trade/view.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.GET, url,
				new BaseHandler() {

					@Override
					protected void handleSuccess(String data) {
						// A response that does not parse leaves the screen as it was.
						detail = OrderDetail.parse(data);
						if (detail != null) {
							// Each text field is set only when its value is non-empty and not the
							// literal string "null", so a field that arrives empty on a reload
							// keeps the text it had before.
							if (!TextUtils.isEmpty(detail.getSn())
									&& !detail.getSn().equals("null")) {
								txvOrderSn.setText(detail.getSn());
							}
							if (!TextUtils.isEmpty(detail.getTradeSn())
									&& !detail.getTradeSn().equals("null")) {
								txvTradeSn.setText(detail.getTradeSn());
							}
							if (!TextUtils.isEmpty(detail.getUsername())
									&& !detail.getUsername().equals("null")) {
								txvOrderAccount.setText(detail.getUsername());
							}
							if (!TextUtils.isEmpty(detail
									.getPaymentMethodName())
									&& !detail.getPaymentMethodName().equals(
											"null")) {
								txvOrderType.setText(detail
										.getPaymentMethodName());
							}
							// Only the first status entry sets the label and buttons. waitShipping
							// shows ship and return, waitReturn shows return and reject, and
							// waitPay shows close and change price. The buttons of the order shown
							// before (onNewIntent) are hidden first.
							btnDeliverGoods.setVisibility(View.GONE);
							btnReturnGoods.setVisibility(View.GONE);
							btnReject.setVisibility(View.GONE);
							btnCloseGoods.setVisibility(View.GONE);
							btnChangePrice.setVisibility(View.GONE);
							// With no status entries, the status label keeps its old text and all
							// action buttons stay hidden.
							if (detail.getFinalOrderStatus() != null
									&& detail.getFinalOrderStatus().size() > 0) {
								txvOrderStatus.setText(detail
										.getFinalOrderStatus().get(0).getDesc());
								if (detail.getFinalOrderStatus().get(0)
										.getStatus().equals("waitShipping")) {
									btnDeliverGoods
											.setVisibility(View.VISIBLE);
									btnReturnGoods.setVisibility(View.VISIBLE);
								} else if (detail.getFinalOrderStatus().get(0)
										.getStatus().equals("waitReturn")) {
									btnReturnGoods.setVisibility(View.VISIBLE);
									btnReject.setVisibility(View.VISIBLE);
								} else if (detail.getFinalOrderStatus().get(0)
										.getStatus().equals("waitPay")) {
									btnCloseGoods.setVisibility(View.VISIBLE);
									btnChangePrice
											.setVisibility(View.VISIBLE);
								}
							}
							if (!TextUtils.isEmpty(detail.getConsignee())
									&& !detail.getConsignee().equals("null")) {
								txvReceiver.setText(detail.getConsignee());
							}
							if (!TextUtils.isEmpty(detail.getPhone())
									&& !detail.getPhone().equals("null")) {
								txvTel.setText(detail.getPhone());
							}
							if (!TextUtils.isEmpty(detail.getAddress())
									&& !detail.getAddress().equals("null")) {
								txvAddr.setText(detail.getAddress());
							}
							if (!TextUtils.isEmpty(detail.getMemo())
									&& !detail.getMemo().equals("null")) {
								txvDesc.setText(detail.getMemo());
							}
							if (!TextUtils.isEmpty(detail.getFreight())
									&& !detail.getFreight().equals("null")) {
								txvFreight.setText(detail.getFreight());
							}
							if (!TextUtils.isEmpty(detail
									.getPromotionDiscount())
									&& !detail.getPromotionDiscount().equals(
											"null")) {
								txvDiscount.setText(detail
										.getPromotionDiscount());
							}
							if (!TextUtils.isEmpty(detail.getTax())
									&& !detail.getTax().equals("null")) {
								txvTax.setText(detail.getTax());
							}
							if (!TextUtils.isEmpty(detail.getOffsetAmount())
									&& !detail.getOffsetAmount().equals("null")) {
								txvOffsetAmount.setText(detail
										.getOffsetAmount());
							}
							if (!TextUtils.isEmpty(detail.getAmount())
									&& !detail.getAmount().equals("null")) {
								txvTotalPrice.setText(detail.getAmount());
							}
							if (!TextUtils.isEmpty(detail.getTotalProfit())
									&& !detail.getTotalProfit().equals("null")) {
								txvExtensionFee.setText(detail
										.getTotalProfit());
							}
							@SuppressLint("SimpleDateFormat")
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							// The date is epoch milliseconds; "0" formats as 1970-01-01 00:00:00
							// in UTC, shifted to the device time zone. A value that is not a plain
							// integer makes Long.parseLong throw NumberFormatException.
							if (!TextUtils.isEmpty(detail.getCreateDate())
									&& !detail.getCreateDate().equals("null")) {
								txvTime.setText(sdf.format(new Date(Long
										.parseLong(detail.getCreateDate()))));
							}
							if (!TextUtils.isEmpty(detail.getShippingDate())
									&& !detail.getShippingDate().equals("null")) {
								// The shipping date is shown in the txvPayTime field.
								txvPayTime.setText(sdf.format(new Date(Long
										.parseLong(detail.getShippingDate()))));
							}
							// Clearing first stops repeated loads from onResume and onNewIntent
							// from stacking duplicate item rows.
							linearGoods.removeAllViews();
							List<OrderItemBean> items = detail.getOrderItems();
							if (items != null && items.size() > 0) {
								for (OrderItemBean item : items) {
									addGoods(item);
								}
							}
						}
					}

					// A failed load shows nothing, and the screen keeps its current content.
					@Override
					protected void handleFail() {

					}

					@Override
					protected void handleConnect() {

					}
				});
		// The view request takes the order id as "id".
		task.setParam("id", orderId);
		addRequest(task);
	}
	
	/**
	 * 开启计时器 计时将订单锁定
	 */
	private void startTimer(){
		// The null check makes repeated onResume calls schedule only one task.
		if(timer==null){
			timer=new Timer();
			// The first run is immediate (delay 0) and later runs come every 15,000 ms. The Timer
			// thread only posts to the UI thread, so lockOrder and addRequest run there.
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							lockOrder();
						}
					});
				}
			}, 0,15*1000);
		}
	}
	
	/**
	 * 停止计时器
	 */
	private void stopTimer(){
		if(timer!=null){
			// A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
			// creates a new one.
			timer.cancel();
			timer=null;
		}
	}
}
