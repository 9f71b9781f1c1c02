/*
 * Hosts a WebView that loads pages, shows a progress overlay with a 5-second timeout, and answers
 * the page's alert, confirm and prompt calls with native dialogs. Links using the custom
 * "dalnovex" or "chat" schemes are parsed into an authority and a parameter list and passed to an
 * OnWebCallBack set by the host, and "tel" links open the dialer. A URL passed to loadUrl before
 * the view exists is stored in currUrl and loaded once onCreateView has built the WebView. After
 * each page finishes, its WebView cookies are copied into HttpClientUtil's cookie store, and
 * onDestroy wipes the WebView cookies and destroys the WebView.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.PhoneHelper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.AlertHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.HttpClientUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;

/**
 * WebView 加载页面
 */
public class WebFragment extends BaseFragment {

    public static final String TAG = WebFragment.class.getSimpleName();

    private View view;
    private LinearLayout linearContainer;
    private WebView webview;
    /**
     * URL last requested through loadUrl or followed through a normal link; kept even when the
     * error page is shown, so the host can retry it.
     */
    private String currUrl = "";

    /**
     * Appended to the app's files directory; the same folder serves as both the WebView database
     * path and its app cache path.
     */
    private static final String APP_CACAHE_DIRNAME = "/webcache";

    /**
     * Single pending progress timeout; null when none is scheduled, which lets startTimer tell
     * whether one is already running.
     */
    private Timer timer;


    private ConnectivityManager conManager;
    private NetworkInfo ni;

    /**
     * 是否准备好加载数据
     */
    private boolean isPrepared = false;

    public WebFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so setup and the first load run only on the first call;
        // later calls return the same WebView with its history intact.
        if (view == null) {
            // a WebFragment destroyed before (Mine tab) cleared the WebView's cookies
            HttpClientUtil.saveCookie();
            view = inflater.inflate(R.layout.fragment_web, container, false);
            initView(view);
            // Set before loadUrl so that a URL stored before the view existed is loaded now.
            isPrepared = true;
            loadUrl(currUrl);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        // A View can have only one parent, so the reused view is detached from its previous
        // container before it is returned.
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    protected void initData() {

    }

    /**
     * 获取当前显示的url
     * @return
     */
    public String getCurrUrl() {
        return currUrl;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 加载指定的url
     *
     * @param url
     */
    public void loadUrl(String url) {
        // An empty or null URL is ignored and leaves currUrl unchanged.
        if (!TextUtils.isEmpty(url)) {
            currUrl = url;
            // Before onCreateView the WebView does not exist yet, so the URL is only recorded here
            // and loaded later.
            if (isPrepared) {
                if (isNetworkConnected()) {
                    webview.loadUrl(url);
                } else {
                    // Offline, a bundled error page is shown instead, while currUrl still holds
                    // the requested address.
                    webview.loadUrl("file:///android_asset/error/error.html");
                }
            }
        }
    }

    /**
     * 重新加载页面
     */
    public void reload() {
        webview.reload();
    }

    @Override
    protected void initView(View view) {
        linearContainer = (LinearLayout) view.findViewById(R.id.linear_container);
        webview = (WebView) view.findViewById(R.id.web);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);// 可用JS
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);

        settings.setDatabaseEnabled(true);
        // For example, with a files directory of /data/data/pkg/files this gives
        // /data/data/pkg/files/webcache.
        String cacheDirPath = context.getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
        settings.setDatabasePath(cacheDirPath);

        settings.setAppCachePath(cacheDirPath);
        settings.setAppCacheEnabled(true);
        String userAgent = "bravetec/" + PhoneHelper.getAppVersion(context);
        // setUserAgentString replaces the whole default user agent, so servers see only this
        // prefix and the app version.
        settings.setUserAgentString(userAgent);


        // 重写三个函数，分别处理alert、confirm、prompt函数
        webview.setWebChromeClient(new WebChromeClient() {
            // 在js中调用window.alert函数，此函数会执行
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // 构建一个Builder
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                b.setTitle("提示").setMessage(message).setPositiveButton("确定", null);

                b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // 禁止响应按back键的事件
                        return true;
                    }
                });

                // 禁止响应按对话框外的事件
                b.setCancelable(false);

                // 创建并显示
                AlertDialog dialog = b.create();
                dialog.show();

                // The JavaScript alert returns as soon as the dialog appears; the OK button only
                // closes the dialog.
                result.confirm();// 因为没有绑定事件，需要强行confirm,否则页面会变黑显示不了内容。
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The first listener answers the page's confirm with false and the second with
                // true; each also closes the shared AlertHelper dialog.
                AlertHelper.getInstance().alert(context, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AlertHelper.getInstance().cancel();
                        result.cancel();
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        AlertHelper.getInstance().cancel();
                        result.confirm();
                    }

                });
                // Returning true tells the WebView the app will settle the JsResult itself through
                // one of the listeners above.
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                b.setTitle("提示").setMessage(message);

                // 定义一个EditText用来显示用户输入信息
                final EditText et = new EditText(view.getContext());
                et.setSingleLine();
                et.setText(defaultValue);
                b.setView(et);

                // 设置确定按钮，注册事件
                b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The page's prompt call receives the edited text; because back is
                        // swallowed and the dialog cannot be cancelled, only these two buttons
                        // settle the result.
                        result.confirm(et.getText().toString());
                    }
                })

                        // 设置取消按钮，取消输入
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });

                // 禁止响应按back键的事件
                b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // 禁止响应按back键的事件
                        return true;
                    }
                });
                // 禁止响应按对话框外的事件
                b.setCancelable(false);
                // 显示对话框
                AlertDialog d = b.create();
                d.show();

                return true;
            }
        });


        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown on every page start; it is hidden either by onPageFinished or by the timer
                // after 5 seconds, whichever comes first.
                ProgressHelper.getInstance().show(context, true);
                startTimer();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                stopTimer();
                ProgressHelper.getInstance().cancel();
                // Copies this page's WebView cookies into the HTTP client's store so the app's own
                // requests send the same session values.
                synCookie(url);
            }

            /**
             * web界面加载其他的url
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Offline, navigation is taken over and the error page is loaded in place of the
                // link.
                if (!isNetworkConnected()) {
                    webview.loadUrl("file:///android_asset/error/error.html");
                    return true;
                } else {
                    synCookie(url);
                    Uri uri = Uri.parse(url);
                    String protocol = uri.getScheme();
                    if (!ValidateHelper.isEmpty(protocol)) {
                        //自定义的跳转协议
                        if (protocol.equals("dalnovex") || protocol.equals("chat")) {
                            String authority = uri.getAuthority();
                            if (!ValidateHelper.isEmpty(authority)) {
                                String[] params;
                                String query;

                                // 分享的多个参数必须放在自定义协议之后
                                if (authority.equals("shareProduct") || authority.equals("open")) {
                                    String urlPrefix = protocol + "://" + authority;
                                    if (url.length() > urlPrefix.length()) {
                                        urlPrefix += "?";
                                    }
                                    query = url.substring(urlPrefix.length());
                                } else {
                                    query = uri.getQuery();
                                }
                                if (!ValidateHelper.isEmpty(query)) {
                                    params = query.split("&");
                                } else {
                                    params = new String[0];
                                }
                                Logger.d("protocol:" + protocol + "\nauthority:" + authority + "\nquery:" + query);
                                // The authority, not the scheme, is passed as the handler's
                                // protocol argument; with no callback set, the link is still
                                // consumed and nothing happens.
                                if (callback != null) {
                                    callback.handleProtocol(webview, authority, params);
                                }
                                return true;
                            }
                            //打电话的协议
                        } else if (protocol.equals("tel")) {
                            // ACTION_DIAL only opens the dialer with the number filled in; it does
                            // not place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.trim()));
                            context.startActivity(intent);
                            return true;
                        }
                    }
                    // Custom-scheme links with no authority, and all other schemes, fall through
                    // here and load normally in the WebView.
                    currUrl = url;
                    return super.shouldOverrideUrlLoading(view, url);
                }

            }
        });
    }

    /**
     * Removes expired, session and then all remaining WebView cookies, and forces them to storage
     * through CookieSyncManager.
     */
    public static void clearCookie(Context context) {
        CookieManager cm = CookieManager.getInstance();
        cm.removeExpiredCookie();
        cm.removeSessionCookie();
        cm.removeAllCookie();
        CookieSyncManager.createInstance(context).sync();
    }

    @Override
    public void onClick(View arg0) {

    }

    /**
     * Receives custom-scheme links; may stay null, in which case such links are dropped.
     */
    private OnWebCallBack callback;

    public OnWebCallBack getCallback() {
        return callback;
    }

    public void setCallback(OnWebCallBack callback) {
        this.callback = callback;
    }

    public static String webCookie = "";

    /**
     * 处理web界面点击协议的回调
     */
    public interface OnWebCallBack {

        /**
         * Receives the link's authority in protocol and its "&"-separated query pieces, still
         * undecoded, in params.
         */
        public void handleProtocol(WebView webview, String protocol, String... params);
    }

    @Override
    public void onDestroy() {
        // The timer is stopped first so that it does not fire against a fragment that is being
        // torn down.
        stopTimer();
        clearCookie(context);
        if (linearContainer != null) {
            linearContainer.removeAllViews();
        }
        if (webview != null) {
            webview.removeAllViews();
            webview.destroy();
            // After this, webview is null, so reload, canBack, goBack and loadUrl must not be
            // called on this fragment.
            webview = null;
        }
        super.onDestroy();
    }

    /**
     * 判断网络是否可用
     *
     * @return
     */
    private boolean isNetworkConnected() {
        if (getActivity() == null) {
            Logger.d("get activity null");
        }

        if (conManager == null) {
            // The ConnectivityManager is looked up once and reused; the active network is queried
            // again on each call.
            conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        ni = conManager.getActiveNetworkInfo();
        // Counts a network that is still connecting as available.
        return (ni != null && ni.isConnectedOrConnecting());
    }

    /**
     * 是否可以回退
     *
     * @return
     */
    public boolean canBack() {
        return webview.canGoBack();
    }

    /**
     * 回退
     */
    public void goBack() {
        webview.goBack();
    }

    /**
     * 同步cookie
     *
     * @param url
     */
    public void synCookie(String url) {
        CookieManager cookieManage = CookieManager.getInstance();
        String cookieStr;
        try {
            cookieStr = cookieManage.getCookie(url);
        } catch (IllegalArgumentException e) {
            return; // no web address (tel:): no cookies
        }

        if (TextUtils.isEmpty(cookieStr)) {
            return;
        }

        // For example "a=1; JSESSIONID=x; b=c=d; e=" splits into four pieces; only "a=1" is
        // copied, since JSESSIONID is skipped, "b=c=d" splits into three parts and "e=" splits
        // into one.
        String[] tmp = cookieStr.split(";");
        for(int i=0;i<tmp.length;i++)
        {
            // 去掉"; "分隔后留下的前导空格
            final String[] pair=tmp[i].trim().split("=");
            if(pair==null || pair.length!=2) continue;

            // The WebView's JSESSIONID is never copied into the HTTP client's store.
            if(pair[0].equals("JSESSIONID")) continue;

            // Each copied cookie is session-only and non-secure, with no path or expiry, and is
            // bound to Configs.domain whatever host the URL had.
            Cookie cookie= new Cookie() {
                @Override
                public boolean isSecure() {
                    return false;
                }

                @Override
                public boolean isPersistent() {
                    return false;
                }

                @Override
                public boolean isExpired(Date arg0) {
                    return false;
                }

                @Override
                public int getVersion() {
                    return 0;
                }

                @Override
                public String getValue() {
                    return pair[1];
                }

                @Override
                public String getPath() {
                    return null;
                }

                @Override
                public String getName() {
                    return pair[0];
                }

                @Override
                public Date getExpiryDate() {
                    return null;
                }

                @Override
                public String getDomain() {
                    return Configs.domain;
                }

                @Override
                public String getComment() {
                    return null;
                }

                @Override
                public int[] getPorts() {
                    return null;
                }

                @Override
                public String getCommentURL() {
                    return null;
                }
            };

            // With no cookie store yet, the parsed cookies are discarded.
            if(HttpClientUtil.cookieStore!=null) HttpClientUtil.cookieStore.addCookie(cookie);
        }
    }

    /**
     * 开始定时器
     */
    private void startTimer() {
        // If a timeout is already pending, another page start does not restart it, so the 5
        // seconds count from the first unfinished page start.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("lhs","timer exc");
                    // TimerTask runs on the Timer's background thread, so hiding the progress
                    // overlay is posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressHelper.getInstance().cancel();
                        }
                    });
                    // Clears the timer field so the next page start can schedule a new timeout.
                    stopTimer();
                }
            }, 5000);
        }
    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
