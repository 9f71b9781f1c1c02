package com.dalnovex.tiaohuo.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.model.Resource;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;
import com.dalnovex.tiaohuo.ui.chat.entity.MsgBean;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction()
                + ", extras: " + printBundle(bundle));

        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle
                    .getString("cn.jpush.android.REGISTRATION_ID");
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent
                .getAction())) {
            Log.d(TAG,
                    "[MyReceiver] 接收到推送下来的自定义消息: "
                            + bundle.getString("cn.jpush.android.MESSAGE"));

            String msg = bundle.getString("cn.jpush.android.MESSAGE");
            // The parsed message feeds both steps: its id becomes the notification id in notice,
            // and the app name from Resource.res becomes the title.
            MsgBean msgBean = MsgBean.parse(msg);

            // 保存消息
            ChatHelper.saveMsg(msgBean);
            notice(context, msgBean.getId(), Resource.res.get("app_name") , msgBean.getContent(),msgBean.getUrl());

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent
                .getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle
                    .getInt("cn.jpush.android.NOTIFICATION_ID");
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent
                .getAction())) {
            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent
                .getAction())) {
            Log.d(TAG,
                    "[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
                            + bundle.getString("cn.jpush.android.EXTRA"));

        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent
                .getAction())) {
            boolean connected = intent.getBooleanExtra(
                    "cn.jpush.android.CONNECTION_CHANGE", false);
            Log.w(TAG, "[MyReceiver]" + intent.getAction()
                    + " connected state change to " + connected);
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // The notification id and the connection flag are read with their typed getters because
        // Bundle.getString returns null for a key holding an int or boolean, so the log would
        // otherwise show null instead of the value.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            }else{
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }


    /**
     * Posts one auto-cancelling notification with the app logo and the bundled raw sound dida,
     * using the message content as both ticker text and body.
     */
    private void notice(Context context, String id, String title, String content, String url) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = new Notification(R.drawable.logo, content, System.currentTimeMillis());
        notice.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/dida");
        notice.flags = Notification.FLAG_AUTO_CANCEL;
        notice.defaults = Notification.DEFAULT_SOUND;
        // With no URL the pending intent stays null, so no tap action is attached.
        PendingIntent pending = null;
        Intent intent = getUrlIntent(id, context, url);
        if(intent != null){
            // Taking the request code from the current time keeps each notification's
            // PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite the extras of an
            // earlier notification.
            pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        notice.setLatestEventInfo(context, title, content, pending);
        // id must be a decimal number string or Long.parseLong throws. The cast keeps only the low
        // 32 bits, and a repeated id replaces the notification already shown under it.
        nm.notify((int)Long.parseLong(id), notice);
    }

    /**
     * Returns null for a null or empty URL. Any other URL returns an Intent with msgId and the
     * clear-top and new-task flags, even when the URL matches no target class.
     */
    private Intent getUrlIntent(String id, Context context, String url){
        Intent intent = new Intent();
        if(TextUtils.isEmpty(url)){
            intent = null;
        }else{
            if(url.startsWith("http://") || url.startsWith("https://")){
                intent.setClass(context, HomeActivity.class);
                intent.putExtra("url", url);
            }else{
                Uri uri = Uri.parse(url);
                String protocol = uri.getScheme();
                if(!TextUtils.isEmpty(protocol) && (protocol.equals("dalnovex") || protocol.equals("chat"))){
                    String authority = uri.getAuthority();
                    if(!TextUtils.isEmpty(authority)){
                        String query = "";
                        if(authority.equals("shareProduct") || authority.equals("open")){
                            query = protocol + "://" + authority;
                            if(url.length() > query.length()){
                                query += "?";
                            }
                            query = url.substring(query.length());
                        }else{
                            query = uri.getQuery();
                        }
                        // An empty query leaves params empty, so the trade branch below adds no id
                        // or sn.
                        String[] params = new String[0];
                        if(!TextUtils.isEmpty(query)){
                            params = query.split("&");
                        }
                        Logger.d("protocol:" + protocol + "\nauthority:" + authority + "\nquery:" + query);
                        if(authority.equals("trade")){
                            intent.setClass(context, OrderDetailActivity.class);
                            if(params.length == 2){
                                String re = params[0];
                                re = re.substring(re.indexOf("=") + 1, re.length());
                                intent.putExtra("id", re);
                                re = params[1];
                                re = re.substring(re.indexOf("=") + 1, re.length());
                                intent.putExtra("sn", re);
                            }
                        }
                    }
                }
            }
            intent.putExtra("msgId", id);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
