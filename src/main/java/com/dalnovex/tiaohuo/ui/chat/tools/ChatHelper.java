package com.dalnovex.tiaohuo.ui.chat.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.dalnovex.tiaohuo.TiaohuoApplication;
import com.dalnovex.tiaohuo.ui.chat.entity.MsgBean;

import java.util.ArrayList;
import java.util.List;

/**
 * IM login state and unread counts, and the local store of pushed system messages.
 */
public class ChatHelper {
	/** True once the IM login succeeded; cleared by the callers on logout. */
	public static boolean isLogin = false;
	/** The IM password, the same for all users. */
	public static final String IM_PASSWORD = "CHAT_PASSWORD";

	private static final int PAGE_SIZE = 10;
	private static final String TABLE = "sys_msg";
	private static DbHelper dbHelper;

	/**
	 * Logs in to the IM server. The handler gets what 0 on success (isLogin is then true) or -1 on
	 * failure, with arg1 = the IM response code and obj = its description.
	 */
	public static void login(String username, String password, final Handler handler) {
		JMessageClient.login(username, password, new BasicCallback() {
			@Override
			public void gotResult(int code, String desc) {
				if (code == 0) {
					isLogin = true;
				}
				if (handler != null) {
					handler.obtainMessage(code == 0 ? 0 : -1, code, 0, desc).sendToTarget();
				}
			}
		});
	}

	/**
	 * Sum of the unread counts of all IM conversations; 0 when not logged in to the IM server.
	 */
	public static int getUnReadMsgCount() {
		int count = 0;
		if (!isLogin) {
			return count;
		}
		List<Conversation> list = JMessageClient.getConversationList();
		if (list != null) {
			for (Conversation conv : list) {
				count += conv.getUnReadMsgCnt();
			}
		}
		return count;
	}

	/**
	 * Saves a pushed message. A message with an id already stored replaces the stored one.
	 */
	public static void saveMsg(MsgBean bean) {
		if (bean == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("msg_id", bean.getId());
		values.put("title", bean.getTitle());
		values.put("content", bean.getContent());
		values.put("url", bean.getUrl());
		values.put("create_time", bean.getCreateTime());
		values.put("is_read", bean.isRead() ? 1 : 0);
		getDb().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * One page of saved messages, newest saved first, 10 per page, page 0 first.
	 */
	public static List<MsgBean> find(int page) {
		List<MsgBean> list = new ArrayList<MsgBean>();
		Cursor cursor = getDb().query(TABLE, null, null, null, null, null, "_id DESC",
				(page * PAGE_SIZE) + "," + PAGE_SIZE);
		try {
			while (cursor.moveToNext()) {
				MsgBean bean = new MsgBean();
				bean.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
				bean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				bean.setContent(cursor.getString(cursor.getColumnIndex("content")));
				bean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				bean.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
				bean.setRead(cursor.getInt(cursor.getColumnIndex("is_read")) != 0);
				list.add(bean);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Number of saved messages not yet read. */
	public static int findNotReadCount() {
		Cursor cursor = getDb().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE is_read = 0", null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public static void setRead(MsgBean bean) {
		if (bean != null) {
			setReadById(bean.getId());
		}
	}

	public static void setReadById(String msgId) {
		if (msgId == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("is_read", 1);
		getDb().update(TABLE, values, "msg_id = ?", new String[] { msgId });
	}

	private static synchronized SQLiteDatabase getDb() {
		if (dbHelper == null) {
			dbHelper = new DbHelper(TiaohuoApplication.getAppContext());
		}
		return dbHelper.getWritableDatabase();
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, "chat_msg.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT UNIQUE, "
					+ "title TEXT, content TEXT, url TEXT, create_time INTEGER, is_read INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
