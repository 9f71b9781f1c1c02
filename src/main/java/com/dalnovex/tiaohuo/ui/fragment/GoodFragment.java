/*
 * Shows one tab of the member's goods as a paged list loaded from the server, 15 per page, and
 * acts on a tapped good. The "type" argument picks the tab: 1 asks for goods with isMarketable
 * true and 2 for false, and the same value steers the option panel and the marketable toggle.
 * getGoods is the one loader for the list. A refresh resets currPage to 1 and replaces the
 * adapter, a load-more bumps currPage and appends, and stopLoading ends both paths. Sharing goes
 * through ShareSDK, whose callbacks are packed into Messages and shown as a toast by the handler.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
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
import com.dalnovex.tiaohuo.ui.AddGoodsActivity;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as the listener on each share, so onComplete, onCancel and onError receive every
 * share outcome.
 */
public class GoodFragment extends BaseFragment implements PlatformActionListener {

    public static final String TAG = GoodFragment.class.getSimpleName();
	
	private GoodAdapter adapter;
	
	private XListView listview;
	
	/**
	 * Tab selector read from the "type" argument; a value other than 1 or 2 sends neither the list
	 * filter nor the marketable flag.
	 */
	private int type= 1;
	/**
	 * 1-based page sent as pageNumber; a failed load-more steps it back so the same page is asked
	 * for again.
	 */
	private int currPage = 1;
	
	/**
	 * True only while a load-more reply is pending; it makes handleSuccess append instead of
	 * replace, and stopLoading clears it.
	 */
	private boolean isLoadMore = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview, container, false);
		initView(view);
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so initView has already set listview and adapter before the
        // first getGoods.
        initData();
    }
	
	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void initData() {
		// ShareSDK is initialised here, before any share from the option panel can run.
		ShareSDK.initSDK(context);
		Bundle bundle = getArguments();
		// Read before the first request because getGoods and marketable both branch on it.
		type = bundle.getInt("type");
		currPage = 1;
		getGoods();
	}
	
	@Override
	protected void initView(View view) {
		listview = (XListView) view.findViewById(R.id.listview);
		// Starts with an empty list so the view has an adapter before the first page arrives; a
		// refresh later swaps in a new adapter.
		adapter = new GoodAdapter(context, new ArrayList<GoodBean>());
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list reports one row ahead of the goods, so position 1 maps to index 0 of
				// the adapter's list.
				final GoodBean good = adapter.getList().get(position-1);
				// The panel is shown with the tab type; any option it reports is routed to opt
				// together with the good captured here.
				GoodOptHelper.getInstance().show(context, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						opt(v, good);
					}
				}, type);
			}
		});
		// Load-more stays off until a reply satisfies the 15-per-page check in getGoods.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// Refresh restarts at page 1 with isLoadMore still false, so the reply replaces
				// the whole list.
				currPage = 1;
				getGoods();
			}
			
			@Override
			public void onLoadMore() {
				// Set before the request so the reply appends; if the page fails or cannot be
				// parsed, currPage is stepped back.
				isLoadMore = true;
				currPage++;
				getGoods();
			}
		});
	}
	
	/**
	 * Dispatches on the id of the option tapped in the panel, then closes the panel whichever
	 * option was chosen. Preview opens HomeActivity on the product page, edit passes the good to
	 * AddGoodsActivity, and copy puts the share URL on the clipboard.
	 */
	public void opt(View v, GoodBean good ) {
        int id = v.getId();
        // The three WeChat options differ only in the ShareSDK platform name passed to share.
        if (id == R.id.linear_wechat) {
            share("Wechat", good);
        } else if (id == R.id.linear_wechatmoments) {
            share("WechatMoments", good);
        } else if (id == R.id.linear_wechatfavorite) {
            share("WechatFavorite", good);
        } else if (id == R.id.linear_preview) {
            Intent intent = new Intent();
            intent.setClass(context, HomeActivity.class);
            // CLEAR_TOP brings an existing HomeActivity forward and finishes the activities above
            // it, rather than stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Same product page address as in getShareUrl, but opened directly instead of through
            // the OAuth redirect; extension carries the username from UserManager.
            String redirect_uri = Configs.host + "wap/product/content/"+ good.getId() +".jhtml" + "?extension=" + UserManager.get().getUsername();
            intent.putExtra("url", redirect_uri);
            startActivity(intent);
        } else if (id == R.id.linear_edit) {
            Intent intent = new Intent();
            intent.setClass(context, AddGoodsActivity.class);
            intent.putExtra("good", good);
            startActivity(intent);
        } else if (id == R.id.linear_del) {
            del(good);
        } else if (id == R.id.linear_opt) {
            marketable(good);
        } else if (id == R.id.linear_copy) {
            Helper.clip(context, getShareUrl(good));
        }
        GoodOptHelper.getInstance().cancel();
	}
	
	/**
	 * Builds the link that is shared and copied. The product page URL, with the username as
	 * extension, becomes redirect_uri inside a WeChat OAuth authorize URL that uses the appid from
	 * UserManager and the snsapi_base scope. For good id 42 the inner part ends in
	 * wap/product/content/42.jhtml?extension= followed by the username.
	 */
	private String getShareUrl(GoodBean good) {
	    String redirect_uri = Configs.host + "wap/product/content/"+ good.getId() +".jhtml" + "?extension=" + UserManager.get().getUsername();
        String url = "https://open.weixin.qq.com/connect/oauth2/authorize?"
                        + "appid=" + UserManager.get().getAppid()
                        + "&redirect_uri=" + redirect_uri
                        + "&response_type=code"
                        + "&scope=snsapi_base"
                        + "&state=123"
                        + "&from=singlemessage&isappinstalled=1#wechat_redirect";
        Log.d("lhs", "url = "+url);
                    return url;
	}
	
	/**
	 * Looks up the platform by name, registers this fragment for the outcome, then starts the
	 * share; the result arrives later in onComplete, onCancel or onError.
	 */
	private void share(String platform, GoodBean good) {
		Platform plat = ShareSDK.getPlatform(platform);
		Platform.ShareParams sp = getShareParams(good);
		plat.setPlatformActionListener(this);
		plat.share(sp);
	}
	
	/**
	 * Title and text are both the good's full name; the share is a web page whose link is
	 * getShareUrl, with the good's medium image as its picture.
	 */
	private Platform.ShareParams getShareParams(GoodBean good) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(good.getFullName());
		sp.setText(good.getFullName());
		sp.setShareType(Platform.SHARE_WEBPAGE);
		
		String url = getShareUrl(good);
		sp.setTitleUrl(url);
		sp.setUrl(url);
		sp.setImageUrl(good.getMedium());
		return sp;
	}
	
	/**
	 * Common end of every getGoods reply: one request serves both refresh and load-more, so both
	 * indicators are stopped and the flag is cleared.
	 */
	private void stopLoading() {
		isLoadMore = false;
		listview.stopLoadMore();
		listview.stopRefresh();
	}
	
	/**
	 * Requests one page for currPage and the tab type; the reply appends to the adapter on
	 * load-more, or replaces the adapter on a refresh or the first load.
	 */
	private void getGoods() {
		String url = Configs.host + "ajax/member/product/list.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			
			@Override
			protected void handleSuccess(String data) {
				List<GoodBean> tmpList = GoodBean.parse(data);
				if (tmpList != null) {
					if (isLoadMore) {
						adapter.addAll(tmpList);
						adapter.notifyDataSetChanged();
					} else {
						// A new adapter replaces the old one instead of clearing it; del and
						// marketable read the adapter field when their reply arrives, so they act
						// on this one.
						adapter = new GoodAdapter(context, tmpList);
						listview.setAdapter(adapter);
					}
					// Load-more is offered only when the total shown is a positive multiple of the
					// page size: 30 rows enable it, while 0 or 37 rows disable it because the last
					// page came back short.
					if (adapter.getList().size() > 0 && adapter.getList().size() % 15 == 0) {
						listview.setPullLoadEnable(true);
					} else {
						listview.setPullLoadEnable(false);
					}
				} else if (isLoadMore) {
					currPage--; // the unparsable page is asked for again
				}
				stopLoading();
			}
			
			@Override
			protected void handleFail() {
				if (isLoadMore) currPage--; // the failed page is asked for again
				stopLoading();
			}
			
			@Override
			protected void handleConnect() {
			}
		});
        // Tab 1 asks for isMarketable=true and tab 2 for false; any other type sends no filter.
        if (type == 1) {
            task.setParam("isMarketable", String.valueOf(true));
        } else if (type == 2) {
            task.setParam("isMarketable", String.valueOf(false));
        }
        task.setParam("pageNumber", String.valueOf(currPage));
        // Must stay equal to the 15 used in the multiple check in handleSuccess.
        task.setParam("pageSize", "15");
        addRequest(task);
	}
	
    /**
     * Posts a delete for the good; progress shows on connect and is cancelled on either outcome.
     * Only a parsed status whose type is "success" removes the good from the rows shown; anything
     * else shows the failure message.
     */
    private void del(GoodBean good) {
        String url = Configs.host + "ajax/member/product/delete/" + good.getId() + ".jhtml";
        RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {

            @Override
            protected void handleSuccess(String data) {
                ProgressHelper.getInstance().cancel();
                Status status = Status.parse(data);
                if (status != null) {
                    if (status.getType().equals("success")) {
                        Helper.showMsg(context, "操作成功");
                        // Removing from the adapter's list and notifying updates the rows without
                        // reloading the page.
                        adapter.getList().remove(good);
                        adapter.notifyDataSetChanged();
                    } else {
                        Helper.showMsg(context, "操作失败");
                    }
                } else {
                    Helper.showMsg(context, "操作失败");
                }
            }

            @Override
            protected void handleFail() {
                ProgressHelper.getInstance().cancel();
                Helper.showMsg(context, "操作失败");
            }

            @Override
            protected void handleConnect() {
                ProgressHelper.getInstance().show(context, false);
            }
        });
        addRequest(task);
    }
    
    /**
     * Posts a flag that flips the good's sale state relative to the tab: from tab 1 it sends
     * isMarketable=false, from tab 2 true. On success the good is removed because it no longer
     * matches this tab's filter.
     */
    private void marketable(GoodBean good) {
        String url = Configs.host + "ajax/member/product/marketable/" + good.getId() + ".jhtml";
        RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {

            @Override
            protected void handleSuccess(String data) {
                ProgressHelper.getInstance().cancel();
                Status status = Status.parse(data);
                if (status != null) {
                    if (status.getType().equals("success")) {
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

            @Override
            protected void handleFail() {
                ProgressHelper.getInstance().cancel();
                Helper.showMsg(context, "操作失败");
            }

            @Override
            protected void handleConnect() {
                ProgressHelper.getInstance().show(context, false);
            }
        });
        if (type == 1) {
            task.setParam("isMarketable", String.valueOf(false));
        } else if (type == 2) {
            task.setParam("isMarketable", String.valueOf(true));
        }
        addRequest(task);
    }

    /**
     * The outcome is packed into a Message for handler: arg1 is 1 for done, 2 for error and 3 for
     * cancel, arg2 is the action, and obj is the platform or the error.
     */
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
        // Here obj is the Throwable rather than the Platform, because handleMessage picks the text
        // by the error's class name.
        msg.obj = t;
        handler.sendMessage(msg);
    }
    
    /**
     * Bound to the Looper of the thread that creates the fragment; each message ends in one long
     * toast.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Starts as the action name; cases 1 and 3 prefix the platform name, case 2 replaces
            // it, and any other arg1 shows only the action name.
            String text = actionToString(msg.arg2);
            switch (msg.arg1) {
                case 1: {
                    // 成功
                    Platform plat = (Platform) msg.obj;
                    text = plat.getName() + " completed at " + text;
                }
                    break;
                case 2: {
                    // 失败
                    if ("WechatClientNotExistException".equals(msg.obj.getClass().getSimpleName())) {
                        text = getActivity().getString(R.string.wechat_client_inavailable);
                    } else if ("WechatTimelineNotSupportedException".equals(msg.obj.getClass().getSimpleName())) {
                        text = getActivity().getString(R.string.wechat_client_inavailable);
                    } else {
                        text = getActivity().getString(R.string.share_failed);
                    }
                }
                    break;
                case 3: {
                    // 取消
                    Platform plat = (Platform) msg.obj;
                    text = plat.getName() + " canceled at " + text;
                }
                    break;
            }
            
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG) .show();
        }
        
    };
    
    /**
     * Maps a ShareSDK Platform action constant to its constant name for the toast; any value not
     * listed gives "UNKNOWN".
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
