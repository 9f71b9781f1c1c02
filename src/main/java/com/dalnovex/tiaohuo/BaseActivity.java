/*
 * Shared base for the app's screens. It sets up a standard title bar, tracks the network requests
 * a screen starts, and turns protocol calls raised by H5 pages into native actions. handleProtocol
 * dispatches on the protocol name and reads each "key=value" argument as the text after its first
 * "=". Each call then broadcasts a Bundle on Configs.BROADCAST_WEB, starts another activity, or
 * records redirectUrl. redirectUrl is shared state: later steps for payment results, scanning and
 * location append to it or load it into the web view. UnionPay payment runs from checkInstall
 * through a polling Timer to payHandler on the UI thread, and handlePayReult then builds the
 * return URL.
 */
package com.dalnovex.tiaohuo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.UserInfo;

import com.bravetec.lib.R;
import com.unionpay.UPPayAssistEx;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.LocationHelper;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.AlertHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.MD5;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.http.RequestManage;
import com.dalnovex.tiaohuo.ui.AddressManageActivity;
import com.dalnovex.tiaohuo.ui.BankCardActivity;
import com.dalnovex.tiaohuo.ui.ChargeActivity;
import com.dalnovex.tiaohuo.ui.ExtensionActivity;
import com.dalnovex.tiaohuo.ui.LoginActivity;
import com.dalnovex.tiaohuo.ui.MediaActivity;
import com.dalnovex.tiaohuo.ui.NavigationActivity;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;
import com.dalnovex.tiaohuo.ui.ProfileActivity;
import com.dalnovex.tiaohuo.ui.ScanActivity;
import com.dalnovex.tiaohuo.ui.StoreActivity;
import com.dalnovex.tiaohuo.ui.VIPActivity;
import com.dalnovex.tiaohuo.ui.chat.activity.ChatActivity;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.dalnovex.tiaohuo.ui.fragment.MineFragment;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Base64;

/**
 * Abstract and declares View.OnClickListener without implementing onClick, so every concrete
 * subclass must supply onClick as well as initView and initData.
 */
public abstract class BaseActivity extends FragmentActivity implements
        View.OnClickListener {

    public static final int REQUEST_LOGIN = 0x900;
    /**
     * Refers to the activity itself; anonymous handlers and listeners use it to start activities,
     * show messages and reach ImageManager.
     */
    protected Context context = this;
    protected TextView txvHead;
    protected Button btnBack;
    protected ImageButton imgBtnExt0;
    protected ImageButton imgBtnExt1;
    protected RequestManage requestManage;
    /**
     * Static, so the login flag is shared by every BaseActivity in the process; setLogin on one
     * screen changes isLogin() on all others.
     */
    private static boolean isLogin = false;
    /**
     * Transaction number stored by checkInstall and read by payHandler when the payment plugin is
     * found.
     */
    private String tn;

    /**
     * web后续跳转地址
     */
    protected String redirectUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so addRequest works only after super.onCreate has run in a subclass.
        requestManage = new RequestManage();
    }

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so their handlers do not run against a destroyed screen,
        // dismisses the shared progress dialog, and stops the plugin-polling timer so it stops
        // posting to payHandler.
        requestManage.cancelAll();
        ProgressHelper.getInstance().cancel();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // JPush is paused and resumed in step with the activity lifecycle; keep the two calls
        // paired.
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    public void initTop(int res, boolean showBack, boolean showExt0, int res0,
                        boolean showExt1, int res1) {
        // Needs txv_head, btn_back, img_btn_ext0 and img_btn_ext1 in the current layout, otherwise
        // findViewById returns null and the setters below throw.
        txvHead = (TextView) findViewById(R.id.txv_head);
        txvHead.setText(res);

        btnBack = (Button) findViewById(R.id.btn_back);
        imgBtnExt0 = (ImageButton) findViewById(R.id.img_btn_ext0);
        imgBtnExt1 = (ImageButton) findViewById(R.id.img_btn_ext1);
        imgBtnExt0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ext0();
            }
        });

        imgBtnExt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ext1();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Back stays visible unless showBack is false. The extension buttons are only made
        // visible, with res0/res1 as background, when their flags are true, so otherwise their
        // visibility comes from the layout.
        if (!showBack) {
            btnBack.setVisibility(View.GONE);
        }
        if (showExt0) {
            imgBtnExt0.setVisibility(View.VISIBLE);
            imgBtnExt0.setBackgroundResource(res0);
        }
        if (showExt1) {
            imgBtnExt1.setVisibility(View.VISIBLE);
            imgBtnExt1.setBackgroundResource(res1);
        }

    }

    /**
     * 扩展按钮0
     */
    protected void ext0() {

    }

    /**
     * 扩展按钮1
     */
    protected void ext1() {

    }

    // **************数据请求处理****************

    /**
     * 添加数据请求
     */
    protected RequestDataTask addRequest(RequestDataTask request, Object tag) {
        // Delegates to requestManage, which keeps the task so onDestroy can cancel it.
        return requestManage.addRequest(request, tag);
    }

    protected RequestDataTask addRequest(RequestDataTask request) {
        return requestManage.addRequest(request);
    }

    // **************数据请求处理****************

    /**
     * 是否登录
     */
    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean isLogin) {
        BaseActivity.isLogin = isLogin;
    }

    /**
     * 点击H5页面跳转处理
     */
    public void handleProtocol(WebView webview, String protocal,
                               final String... args) {
        // Each branch keeps only the text after the first "=" of an argument. With no "=", indexOf
        // gives -1 and the whole string is kept. Example: "url=shop/list.jhtml" yields
        // "shop/list.jhtml".
        Logger.d("protocal = " + protocal);

        // appback, addCart, listCart, reOpen and nearTenantList are not acted on here; they are
        // broadcast with a "type" extra for whichever receiver listens on Configs.BROADCAST_WEB.
        if (protocal.equals("appback")) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "appback");
            broadcast(bundle);

        } else if (protocal.equals("login")) {
            String re = args[0];
            // Stores the host-prefixed target so it can be loaded after login. If already logged
            // in, the web view just steps back; otherwise login starts with request code 0.
            redirectUrl = Configs.host
                    + re.substring(re.indexOf("=") + 1, re.length());
            if (isLogin()) {
                webview.goBack();
            } else {
                startLogin(0);
            }
        } else if (protocal.equals("payservice")) {
            // The second argument holds Base64 text that decodes to comma-separated "key=value"
            // pairs. Exactly three are required: the first gives the transaction number, the
            // second a URL-encoded return path, and the third is not read. Example:
            // "tn=123,url=pay%2Fdone,x=y" gives tn "123" and redirectUrl "pay/done".
            String re = args[1];
            re = re.substring(re.indexOf("=") + 1, re.length());
            byte[] input = Base64.decodeBase64(re);
            String re1 = new String(input);
            String arr[] = null;
            // An empty decoded string becomes an empty array, so the length check below fails
            // without splitting.
            if (ValidateHelper.isEmpty(re1)) {
                arr = new String[]{};
            } else {
                arr = re1.split(",");
            }
            if (arr.length == 3) {
                re1 = arr[0];
                re1 = re1.substring(re1.indexOf("=") + 1, re1.length());
                checkInstall(re1);

                re1 = arr[1];
                re1 = re1.substring(re1.indexOf("=") + 1, re1.length());
                // Stored without Configs.host; handlePayReult and payHandler prepend it when
                // building the return URL.
                this.redirectUrl = re1;
                try {
                    // If decoding fails, redirectUrl keeps its URL-encoded form.
                    this.redirectUrl = URLDecoder.decode(this.redirectUrl,
                            "utf-8");
                    Logger.d("redirectUrl = " + this.redirectUrl);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            Logger.d("tt:" + re1);
            Logger.d("支付");

        } else if (protocal.equals("addCart")) {
            String re = "";
            // With no argument the count broadcast is an empty string.
            if (args.length > 0) {
                re = args[0];
                re = re.substring(re.indexOf("=") + 1, re.length());
            }
            Bundle bundle = new Bundle();
            bundle.putString("type", "addCart");
            bundle.putString("count", re);
            broadcast(bundle);
        } else if (protocal.equals("listCart")) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "listCart");
            broadcast(bundle);
        } else if (protocal.equals("reOpen")) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "reOpen");
            broadcast(bundle);
        } else if (protocal.equals("nearTenantList")) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "nearTenantList");
            broadcast(bundle);
        } else if (protocal.equals("back")) {
            webview.goBack();
        } else if (protocal.equals("call_pay")) {
            String re = args[0];
            String username = re.substring(re.indexOf("=") + 1);
        } else if (protocal.equals("viewVideo")) {
            String re = args[0];
            String username = re.substring(re.indexOf("=") + 1);
            // The value after "=" is passed on as the username extra for MediaActivity.
            startMedia(username);
        } else if (protocal.equals("getReceivers")) {
            String re = args[0];
            // The address picker is started for a result with request code 3; the host-prefixed
            // URL waits in redirectUrl.
            this.redirectUrl = Configs.host
                    + re.substring(re.indexOf("=") + 1, re.length());
            startAddressManage();
        } else if (protocal.equals("scanFunc")) {
            // A marker rather than a URL: rediectWeb recognises "scanFunc" and starts the scanner
            // instead of loading a page, so a scan requested before login can resume after it.
            this.redirectUrl = "scanFunc";
            if (isLogin()) {
                startScan();
            } else {
                startLogin(0);
            }
        } else if (protocal.equals("shareProduct")) {
            // Needs exactly four arguments, read in order as url, title, comment and thumbnail.
            // Each is decoded with the one-argument URLDecoder.decode, which uses the platform
            // default charset. Any other count does nothing.
            if (args.length == 4) {
                String re = args[0];
                String url = re.substring(re.indexOf("=") + 1, re.length());
                url = URLDecoder.decode(url);

                re = args[1];
                String title = re.substring(re.indexOf("=") + 1, re.length());
                title = URLDecoder.decode(title);

                re = args[2];
                String comment = re.substring(re.indexOf("=") + 1, re.length());
                comment = URLDecoder.decode(comment);


                re = args[3];
                String thumbnail = re.substring(re.indexOf("=") + 1,
                        re.length());
                thumbnail = URLDecoder.decode(thumbnail);


                Helper.showShare(context, title, comment, url, thumbnail);
            }
        } else if (protocal.equals("trade")) {
            // Same extras as a pushed dalnovex://trade?id=..&sn=.. link (JPushReceiver).
            if (args.length == 2) {
                // Runs only with exactly two arguments, read positionally as id then sn.
                Intent intent = new Intent();
                intent.setClass(context, OrderDetailActivity.class);
                intent.putExtra("id", args[0].substring(args[0].indexOf("=") + 1));
                intent.putExtra("sn", args[1].substring(args[1].indexOf("=") + 1));
                startActivity(intent);
            }
        } else if (protocal.equals("showMap")) {
            String re = args[0];
            String tenantId = re.substring(re.indexOf("=") + 1);
            // The tenant id is handed to NavigationActivity as the "tenantId" extra.
            startNavigation(tenantId);
        }
        else if (protocal.equals("open")) {
            // Needs exactly eight arguments; startChat reads positions 3, 6 and 7.
            if (args.length == 8) {
                startChat(args);
            }
        } else if (protocal.equals("location")) {
            // An empty or missing value clears redirectUrl, so refreshLocation later reloads the
            // current page instead of navigating; otherwise the value is prefixed with
            // Configs.host.
            if (args.length > 0) {
                String re = args[0];
                re = re.substring(re.indexOf("=") + 1, re.length());
                if (TextUtils.isEmpty(re)) {
                    this.redirectUrl = "";
                } else {
                    this.redirectUrl = Configs.host + re;
                }
            } else {
                this.redirectUrl = "";
            }
            startLocation(webview);
        }
    }

    /**
     * Holds the arguments of the latest startChat call; it is protected, so subclasses can read
     * it.
     */
    protected String[] args;

    /**
     * Takes the chat target from args[3] and the URL-decoded description and image from args[6]
     * and args[7]. If a username is known and the IM session is open, ChatActivity opens at once.
     * If the session is closed, JMessage login runs first. With no user, login starts with request
     * code 4.
     */
    public void startChat(String... args) {
        this.args = args;
        String re = args[3];
        final String targetID = re.substring(re.indexOf("=") + 1);
        re = args[6];
        re = URLDecoder.decode(re.substring(re.indexOf("=") + 1));
        final String desc = re;

        re = args[7];
        re = URLDecoder.decode(re.substring(re.indexOf("=") + 1));
        final String descImg = re;

        if (UserManager.get() != null && !TextUtils.isEmpty(UserManager.get().getUsername())) {
            if (!ChatHelper.isLogin) {
                //登录极光
                ChatHelper.login(UserManager.get().getUsername(), ChatHelper.IM_PASSWORD, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 0:
                                if (!TextUtils.isEmpty(UserManager.get().getHeadImg())) {
                                    // The avatar is uploaded only if the head image is already in
                                    // the image cache; otherwise it is skipped silently.
                                    File avatar = ImageManager.from(context).getCacheFile(UserManager.get().getHeadImg());
                                    if (avatar != null) {
                                        JMessageClient.updateUserAvatar(avatar, null);
                                    }
                                }
                                if (!TextUtils.isEmpty(UserManager.get().getName())) {
                                    UserInfo userInfo = JMessageClient.getMyInfo();
                                    userInfo.setNickname(UserManager.get().getName());
                                    JMessageClient.updateMyInfo(UserInfo.Field.nickname, userInfo, null);
                                }
                                Intent intent = new Intent();
                                intent.putExtra("isGroup", false);
                                intent.putExtra("targetID", targetID);
                                intent.putExtra("desc", desc);
                                intent.putExtra("descImg", descImg);
                                intent.setClass(context, ChatActivity.class);
                                startActivity(intent);
                                break;
                            case -1:
                                Helper.showMsg(context, "未知错误");
                                break;
                        }
                    }
                });
            } else {
                // Builds the same intent as the post-login path above; keep both in step when
                // adding extras.
                Intent intent = new Intent();
                intent.putExtra("isGroup", false);
                intent.putExtra("targetID", targetID);
                intent.putExtra("desc", desc);
                intent.putExtra("descImg", descImg);
                intent.setClass(context, ChatActivity.class);
                startActivity(intent);
            }
        } else {
            //跳转登录页面
            if (!isLogin()) {
                startLogin(4);

            }
        }

    }

    /**
     * 启动登陆
     */
    public void startLogin(int cmd) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        // cmd becomes the request code, so a subclass's onActivityResult can tell which flow asked
        // for login: 0 for H5 login and scanFunc, 4 for chat.
        startActivityForResult(intent, cmd);
    }

    /**
     * 启动扫描
     */
    public void startScan() {
        Intent intent = new Intent();
        intent.setClass(context, ScanActivity.class);
        // Request code 2 lets the subclass's result handler pick up the scan result.
        startActivityForResult(intent, 2);
    }

    /**
     * 启动银行卡
     */
    public void startBank() {
        Intent intent = new Intent();
        intent.setClass(context, BankCardActivity.class);
        startActivity(intent);
    }

    /**
     * 导航
     */
    public void startNavigation(String tenantId) {
        Intent intent = new Intent();
        intent.setClass(context, NavigationActivity.class);
        intent.putExtra("tenantId", tenantId);
        startActivity(intent);
    }

    /**
     * 收货人
     */
    public void startAddressManage() {
        Intent intent = new Intent();
        intent.setClass(context, AddressManageActivity.class);
        // Mode 1 with request code 3 opens the list as a picker for a result, unlike startAddress,
        // which uses mode 0 and expects no result.
        intent.putExtra("mode", 1);
        startActivityForResult(intent, 3);
    }

    /**
     * 视频
     */
    public void startMedia(String username) {
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.setClass(context, MediaActivity.class);
        startActivity(intent);
    }

    /**
     * 我的收货地址
     */
    public void startAddress() {
        Intent intent = new Intent();
        intent.putExtra("mode", 0);
        intent.setClass(context, AddressManageActivity.class);
        startActivity(intent);
    }

    /**
     * 我的资料
     */
    public void startProfile() {
        Intent intent = new Intent();
        intent.setClass(context, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * 个人中心
     */
    public void startVip() {
        Intent intent = new Intent();
        intent.setClass(context, VIPActivity.class);
        startActivity(intent);
    }

    /**
     * 充值
     */
    public void startCharge() {
        Intent intent = new Intent();
        intent.setClass(context, ChargeActivity.class);
        startActivity(intent);
    }

    /**
     * 收藏
     */
    public void startStore() {
        Intent intent = new Intent();
        intent.setClass(context, StoreActivity.class);
        startActivity(intent);
    }

    /**
     * 推广码
     */
    public void startExtension() {
        Intent intent = new Intent();
        intent.setClass(context, ExtensionActivity.class);
        startActivity(intent);
    }

    /**
     * 检测是否安装手机支付控件
     */
    private boolean dialogOpened = false;
    /**
     * dialogOpened makes the install prompt appear once per polling run; both flags are reset when
     * payHandler ends the poll.
     */
    private boolean isInstalling = false;
    /**
     * Polling timer from checkInstall; cancelled by payHandler cases 1 and 2 and by onDestroy.
     */
    private Timer timer;
    /**
     * Created with the activity, so timer-thread messages are handled on the UI thread. -1 shows
     * the install prompt, and 1 means the plugin is present, so payment starts with tn. 2 means
     * the user declined to install, so polling stops and the page is sent back with result code
     * "-1".
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    alertDialog();
                    break;
                case 1:
                    UPPayAssistEx.startPay((Activity) context, null, null, tn, "00");
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    isInstalling = false;
                    dialogOpened = false;
                    break;
                case 2:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    isInstalling = false;
                    dialogOpened = false;
                    // Same "-1" that handlePayReult appends for a cancelled payment. Example:
                    // stored "order/result/" becomes Configs.host + "order/result/-1".
                    redirectUrl = Configs.host + redirectUrl + "-1";
                    rediectWeb();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * From a background Timer, starting at once and repeating every 2000 ms, asks PackageManager
     * for the UnionPay plugin package. Any earlier timer is cancelled so only one poll runs. While
     * the package is missing, the first tick posts -1 and later ticks post 0 only while
     * isInstalling is set. Finding the package posts 1.
     */
    public void checkInstall(String tn) {
        this.tn = tn;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PackageInfo pi = null;
                PackageManager pm = getPackageManager();
                try {
                    pi = pm.getPackageInfo("com.unionpay.uppay", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (pi == null) {
                    if (!dialogOpened) {
                        dialogOpened = true;
                        payHandler.sendEmptyMessage(-1);
                    } else {
                        if (isInstalling) {
                            payHandler.sendEmptyMessage(0);
                        }
                    }
                } else {
                    payHandler.sendEmptyMessage(1);
                }
            }
        }, 0, 2000);
    }

    private void alertDialog() {
        // The first listener declines: it closes the dialog and posts 2. The second starts the
        // plugin install and leaves polling running, so a tick after installation finds the
        // package and posts 1.
        AlertHelper.getInstance().alert(context, getResources().getString(R.string.charge_notInstallUpPlugin), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertHelper.getInstance().cancel();
                payHandler.sendEmptyMessage(2);
                Helper.showMsg(context, "取消安装");
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertHelper.getInstance().cancel();
                UPPayAssistEx.installUPPayPlugin(context);
            }
        });
    }

    /**
     * Accepts Base64 text of comma-separated "key=value" pairs, needs at least two, and uses only
     * the first as the transaction number. It leaves redirectUrl untouched, so the return path
     * must already be stored.
     */
    public void startPay(String result) {
        byte[] input = Base64.decodeBase64(result);
        String re1 = new String(input);
        String arr[] = null;
        if (ValidateHelper.isEmpty(re1)) {
            arr = new String[]{};
        } else {
            arr = re1.split(",");
        }
        if (arr != null && arr.length >= 2) {
            re1 = arr[0];

            re1 = re1.substring(re1.indexOf("=") + 1, re1.length());
            checkInstall(re1);
        }
    }

    /**
     * A null bundle still sends the bare BROADCAST_WEB action.
     */
    private void broadcast(Bundle bundle) {
        Intent intent = new Intent();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setAction(Configs.BROADCAST_WEB);
        context.sendBroadcast(intent);
    }

    /**
     * 银联支付结果回调
     */
    public void handlePayReult(Intent data) {
        // Maps pay_result to a code appended to the stored path: success→"0", fail→"1",
        // cancel→"-1"; any other value is appended as received. Example: "pay/done/" with success
        // becomes Configs.host + "pay/done/0". redirectUrl must hold a path without the host, as
        // payservice leaves it.
        String re = data.getExtras().getString("pay_result");
        if (re.equalsIgnoreCase("success")) {
            Helper.showMsg(context, R.string.charge_paySuccess);
            re = "0";
        } else if (re.equalsIgnoreCase("fail")) {
            Helper.showMsg(context, R.string.charge_payFail);
            re = "1";
        } else if (re.equalsIgnoreCase("cancel")) {
            Helper.showMsg(context, R.string.charge_cancelPay);
            re = "-1";
        }
        redirectUrl = Configs.host + redirectUrl + re;
        rediectWeb();

    }

    /**
     * web页面重定向
     */
    public void rediectWeb() {
        // Acts only when the fragment tagged WebFragment.TAG exists and is visible; otherwise
        // redirectUrl is kept but nothing loads.
        WebFragment fragment = (WebFragment) getSupportFragmentManager()
                .findFragmentByTag(WebFragment.TAG);

        if (fragment != null && fragment.isVisible()) {
            // The scanFunc marker starts the scanner rather than loading a page, and only once
            // logged in.
            if (redirectUrl.equals("scanFunc")) {
                if (isLogin()) {
                    startScan();
                }
            } else {
                fragment.loadUrl(redirectUrl);
            }
        }
    }

    /**
     * 视图页面跳转
     */
    public void rediectView() {
        // Delegates to MineFragment only when it is present and visible; otherwise nothing
        // happens.
        MineFragment fragment = (MineFragment) getSupportFragmentManager()
                .findFragmentByTag(MineFragment.TAG);
        if (fragment != null && fragment.isVisible()) {
            fragment.rediectTo();
        }
    }

    public void startLocation(final WebView webView) {
        final LocationHelper locationHelper = new LocationHelper();
        // This Handler runs on the calling thread's looper. Both outcomes stop location and go on
        // to updateLocation, so the page is refreshed even without a fix. Failure sends 0,0 with
        // whatever address is cached.
        locationHelper.startLocation(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case LocationHelper.LOCATION_SUCCESS:
                        Log.d("lhs", "定位成功");
                        double lat = LocationCache.getLat();
                        double lng = LocationCache.getLng();
                        updateLocation(webView, lat, lng, LocationCache.getAddress());
                        locationHelper.stopLocation();
                        break;
                    case LocationHelper.LOCATION_FAIL:
                        locationHelper.stopLocation();
                        updateLocation(webView, 0, 0, LocationCache.getAddress());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void updateLocation(final WebView webView, final double lat, final double lng, final String address) {
        Log.d("lhs", "更新经纬度");
        String url = Configs.host + "ajax/lbs/update.jhtml";
        // Success and failure both call refreshLocation, so the page refresh does not depend on
        // the server accepting the update.
        RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
            @Override
            protected void handleSuccess(String data) {
                Log.d("lhs", "更新经纬度成功");
                refreshLocation(webView, lat, lng, address);
            }

            @Override
            protected void handleFail() {
                Log.d("lhs", "更新经纬度失败");
                refreshLocation(webView, lat, lng, address);
            }

            @Override
            protected void handleConnect() {

            }
        });
        // MD5 of lat, lng (Double.toString form), username and a fixed salt joined in that order;
        // the server must rebuild the same string. Example: lat 31.2, lng 121.5, user "u1" hash
        // "31.2121.5u1" followed by the salt. Formatting the numbers differently changes the
        // signature.
        String sign = MD5.Md5(String.valueOf(lat) + String.valueOf(lng) + UserManager.get().getUsername() + "SIGN_SALT_PLACEHOLDER");
        task.setParam("lat", String.valueOf(lat));
        task.setParam("lng", String.valueOf(lng));
        task.setParam("username", UserManager.get().getUsername());
        task.setParam("sign", sign);
        task.setParam("force", String.valueOf(true));
        addRequest(task);
    }

    private void refreshLocation(WebView webView, double lat, double lng, String address) {
        // An empty redirectUrl reloads the current page. Otherwise the coordinates and the
        // default-charset URL-encoded address are appended with "&" if a "?" is present, else "?".
        // Example: host + "shop?x=1" gets "&lat=31.2&lng=121.5&address=..." appended. redirectUrl
        // itself is overwritten with the longer URL.
        if (TextUtils.isEmpty(redirectUrl)) {
            webView.reload();
        } else {
            if (redirectUrl.contains("?")) {
                redirectUrl = redirectUrl + "&lat=" + lat + "&lng=" + lng + "&address=" + URLEncoder.encode(address);
            } else {
                redirectUrl = redirectUrl + "?lat=" + lat + "&lng=" + lng + "&address=" + URLEncoder.encode(address);
            }
            Logger.d(redirectUrl);
            webView.loadUrl(redirectUrl);
        }
    }
}
