/*
 * Lets the user search their goods by keyword, page through results 15 at a time, and act on a
 * tapped item through an options popup: share to a WeChat target, preview, edit, delete, copy a
 * link, or flip its listing state. The intent's type (1 or 2) picks which listing state is
 * searched and which way marketable() flips it. search() restarts at page 1 and calls getGoods().
 * Pulling up sets isLoadMore and moves to the next page, and stopLoading() clears the flag when a
 * response arrives. Share results come back through the PlatformActionListener callbacks, which
 * post to a Handler that shows a Toast.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.adapter.GoodAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.view.GoodOptHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.GoodBean;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchGoodsActivity extends BaseActivity implements PlatformActionListener {
	private Button btnSearch, btnBack;
	private EditText edtSearch;
	private XListView listview;
	/**
	 * Read from the intent extra "type" (default 1). 1 lists goods with isMarketable=true and 2
	 * with false; any other value sends no isMarketable filter.
	 */
	private int type = 1;
	
	private int currPage = 1;
	/**
	 * True only between a pull-up and its response, so that handleSuccess appends to the list
	 * instead of replacing it.
	 */
	private boolean isLoadMore = false;
	private GoodAdapter adapter;
	
	/**
	 * The last submitted search text, reused for every later page so that paging stays on the same
	 * query.
	 */
	private String keyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);
		
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_search) {
			search();
		} else if (id == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void initView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		
		edtSearch = (EditText) findViewById(R.id.edt_search);
		edtSearch.setHint("商品名称、货号、拼音码");
		
		listview = (XListView) findViewById(R.id.listview);
		adapter = new GoodAdapter(context, new ArrayList<GoodBean>());
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The list position is shifted down by one before indexing the adapter's list. The
				// adapter field is read at click time, so it sees whichever adapter the last
				// search installed.
				final GoodBean good = adapter.getList().get(position-1);
				
				// Each button in the popup routes to opt() with the good captured here.
				GoodOptHelper.getInstance().show(context, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						opt(v, good);
					}
				}, type);
			}
		});
		// Paging stays off until a result fills a whole page, and pull-to-refresh is never
		// enabled.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		listview.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// The flag is set before the request so that the response appends rather than
				// replaces.
				isLoadMore = true;
				currPage ++;
				getGoods();
			}
		});
	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		if(intent != null) {
			type = intent.getIntExtra("type", 1);
		}
	}
	
	private void search() {
		keyword = edtSearch.getText().toString();
		
		// Empty text shows a prompt and sends nothing. Otherwise paging restarts at page 1 for the
		// new keyword.
		if(TextUtils.isEmpty(keyword)) {
			Helper.showMsg(context, "请输入搜索关键字");
			return;
		}
		
		currPage = 1;
		getGoods();
	}
	
	private void getGoods() {
		String url = Configs.host + "ajax/member/product/list.jhtml";
		
		RequestDataTask task = new RequestDataTask(url, 
				new BaseHandler() {
					
					@Override
					protected void handleConnect() {}
					
					@Override
					protected void handleFail() {
						stopLoading();
					}
					
					@Override
					protected void handleSuccess(String data) {
						List<GoodBean> tmpList = GoodBean.parse(data);
						
						// A null parse leaves the list untouched but still ends the loading state
						// below.
						if(tmpList != null) {
							if(isLoadMore) {
								adapter.addAll(tmpList);
								adapter.notifyDataSetChanged();
							} else {
								// A new search swaps in a fresh adapter that holds only this page,
								// which drops the earlier results.
								adapter = new GoodAdapter(context, tmpList);
								listview.setAdapter(adapter);
							}
							
							// More pages are offered only when the total is a nonzero multiple of
							// the page size 15. For example, 30 items enables pull-up, while 37 or
							// 0 disables it.
							if(adapter.getList().size() > 0 && (adapter.getList().size()%15==0)) {
								listview.setPullLoadEnable(true);
							} else {
								listview.setPullLoadEnable(false);
							}
						}
						
						stopLoading();
					}
				});
		
		// The type picks the listing state to search.
		if(type == 1) {
			task.setParam("isMarketable", String.valueOf(true));
		} else if(type == 2) {
			task.setParam("isMarketable", String.valueOf(false));
		}
		
		task.setParam("keyword", keyword);
		task.setParam("pageNumber", String.valueOf(currPage));
		task.setParam("pageSize", "15");
		addRequest(task);
	}
	
	private void del(final GoodBean good) {
		String url = Configs.host + "ajax/member/product/delete/" + good.getId() + ".jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
			
			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, false);
			}
			
			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "操作失败");
			}
			
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(data);
				if(status != null) {
					if(status.getType().equals("success")) {
						Helper.showMsg(context, "操作成功");
						
						// On success the good is removed from the shown list by an equals match.
						// Any other status, or a reply that cannot be parsed, leaves the list as
						// it is.
						adapter.getList().remove(good);
						adapter.notifyDataSetChanged();
					} else {
						Helper.showMsg(context, "操作失败");
					}
				} else {
					Helper.showMsg(context, "操作失败");
				}
			}
		});
		addRequest(task);
	}
	
	private void marketable(final GoodBean good) {
		String url = Configs.host + "ajax/member/product/marketable/" + good.getId() + ".jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
			
			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, false);
			}
			
			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "操作失败");
			}
			
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(data);
				if(status != null) {
					if(status.getType().equals("success")) {
						Helper.showMsg(context, "操作成功");
						
						adapter.getList().remove(good);
						adapter.notifyDataSetChanged();
					} else {
						Helper.showMsg(context, "操作失败");
					}
				} else {
					Helper.showMsg(context, "操作失败");
				}
			}
		});
		
		// Sends the opposite of the state this screen searches (type 1 sends false, type 2 sends
		// true). After a success the good no longer matches the screen's filter, so it is removed
		// from the list.
		if(type == 1) {
			task.setParam("isMarketable", String.valueOf(false));
		} else if(type == 2) {
			task.setParam("isMarketable", String.valueOf(true));
		}
		addRequest(task);
	}
	
	private void stopLoading() {
		// Runs on both success and failure, so the flag is cleared and the list's load indicators
		// are stopped either way.
		isLoadMore = false;
		listview.stopLoadMore();
		listview.stopRefresh();
	}
	
	/**
	 * Dispatches a popup button by view id. The popup is cancelled afterward whichever button was
	 * pressed, including ids not handled here.
	 */
	public void opt(View v, final GoodBean good) {
		int id = v.getId();
		if (id == R.id.linear_wechat) {
			share("Wechat", good);
		}
		else if (id == R.id.linear_wechatmoments) {
			share("WechatMoments", good);
		}
		else if (id == R.id.linear_wechatfavorite) {
			share("WechatFavorite", good);
		}
		else if (id == R.id.linear_preview) {
			Intent intent = new Intent();
			intent.setClass(context, HomeActivity.class);
			// Preview opens HomeActivity with the product page URL and clears any activities above
			// an existing HomeActivity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			String redirect_uri = Configs.host + "wap/product/content/" + good.getId() + 
					".jhtml?extension=" + UserManager.get().getUsername();
			
			intent.putExtra("url", redirect_uri);
			startActivity(intent);
		}
		else if (id == R.id.linear_edit) {
			Intent intent = new Intent();
			intent.setClass(context, AddGoodsActivity.class);
			intent.putExtra("good", good);
			startActivity(intent);
		}
		else if (id == R.id.linear_del) {
			del(good);
		}
		else if (id == R.id.linear_opt) {
			marketable(good);
		}
		else if (id == R.id.linear_copy) {
			// Copies the same link that sharing uses.
			Helper.clip(context, getShareUrl(good));
		}
		
		GoodOptHelper.getInstance().cancel();
	}
	
	private void share(String platform, GoodBean good) {
		Platform plat = ShareSDK.getPlatform(platform);
		Platform.ShareParams sp = getShareParams(good);
		// This activity receives the outcome through onComplete, onCancel or onError.
		plat.setPlatformActionListener(this);
		plat.share(sp);
	}
	
	/**
	 * Builds the product page URL tagged with the current username as extension. It then embeds
	 * that URL as redirect_uri in a WeChat OAuth authorize URL that carries the user's appid.
	 */
	private String getShareUrl(GoodBean good) {
		String redirect_uri = Configs.host + "wap/product/content/" + good.getId() + 
				".jhtml?extension=" + UserManager.get().getUsername();
		String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + 
				UserManager.get().getAppid() + 
				"&redirect_uri=" + redirect_uri + "&response_type=code&scope=snsapi_base" +
				"&state=123&from=singlemessage&isappinstalled=1#wechat_redirect";
		return url;
	}
	
	private Platform.ShareParams getShareParams(GoodBean good) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(good.getFullName());
		sp.setText(good.getFullName());
		// Shared as a web page: the title and text are the good's full name, both link fields get
		// the share URL, and the image is the value from getMedium().
		sp.setShareType(Platform.SHARE_WEBPAGE);
		
		String url = getShareUrl(good);
		sp.setTitleUrl(url);
		sp.setUrl(url);
		sp.setImageUrl(good.getMedium());
		return sp;
	}
	
	/**
	 * arg1 is 1 for complete, 2 for error and 3 for cancel, and arg2 is the platform action. The
	 * handler is built with the activity, so the Toast is shown on that looper thread whatever
	 * thread the callback came from.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String text = actionToString(msg.arg2);
			switch (msg.arg1) {
				case 1: {
					Platform plat = (Platform) msg.obj;
					text = plat.getName() + " completed at " + text;
				}
				break;
				case 2: {
					// Errors are told apart by the exception's simple class name. Both
					// WeChat-unavailable cases show the same message, and anything else shows a
					// generic share failure.
					if ("WechatClientNotExistException".equals(msg.obj.getClass().getSimpleName())) {
						text = getString(R.string.wechat_client_inavailable);
					} else if("WechatTimelineNotSupportedException".equals(msg.obj.getClass().getSimpleName())) {
						text = getString(R.string.wechat_client_inavailable);
					} else {
						text = getString(R.string.share_failed);
					}
				}
				break;
				case 3: {
					Platform plat = (Platform) msg.obj;
					text = plat.getName() + " canceled at " + text;
				}
				break;
			}

			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		handler.sendMessage(msg);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		handler.sendMessage(msg);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		// Here obj holds the Throwable rather than the Platform, which case 2 of the handler
		// relies on.
		msg.obj = t;
		handler.sendMessage(msg);
	}

	/**
	 * Maps a Platform action constant to its name for the Toast text. Any other value gives
	 * "UNKNOWN".
	 */
	public static String actionToString(int action) {
		switch (action) {
		case Platform.ACTION_AUTHORIZING:
			return "ACTION_AUTHORIZING";
		case Platform.ACTION_GETTING_FRIEND_LIST:
			return "ACTION_GETTING_FRIEND_LIST";
		case Platform.ACTION_FOLLOWING_USER:
			return "ACTION_FOLLOWING_USER";
		case Platform.ACTION_SENDING_DIRECT_MESSAGE:
			return "ACTION_SENDING_DIRECT_MESSAGE";
		case Platform.ACTION_TIMELINE:
			return "ACTION_TIMELINE";
		case Platform.ACTION_USER_INFOR:
			return "ACTION_USER_INFOR";
		case Platform.ACTION_SHARE:
			return "ACTION_SHARE";
		default: {
			return "UNKNOWN";
		}
		}
	}
}
