package cn.jpush.im.android.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The IM database of the logged-in user ("jpush_im_<uid>.db"; uid 0 before any login). Opening is
 * reference counted: every getDatabase()/openDatabase() must be paired with one
 * release()/closeDatabase()/close(), and the database is closed when the count drops to 0.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static DatabaseHelper instance;
	private static long currentUid;

	private int openCount;

	private DatabaseHelper(Context context, long uid) {
		super(context, "jpush_im_" + uid + ".db", null, VERSION);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context, currentUid);
		}
		return instance;
	}

	/** Switches to the database of this user; the previous one is closed once all users release it. */
	public static synchronized void initForUser(long uid) {
		if (instance != null && uid == currentUid) {
			return;
		}
		DatabaseHelper old = instance;
		currentUid = uid;
		instance = null;
		if (old != null) {
			synchronized (old) {
				if (old.openCount == 0) {
					old.superClose();
				}
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS jpush_users (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, username TEXT, "
				+ "nickname TEXT, note_name TEXT, note_text TEXT, star INTEGER, blacklist INTEGER, avatar TEXT, signature TEXT, "
				+ "gender TEXT, birthday TEXT, region TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS jpush_group (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, group_owner TEXT, "
				+ "group_name TEXT, group_desc TEXT, group_level INTEGER, group_flag INTEGER, group_members TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS jpush_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, task_type TEXT, params TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS jpush_conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, target_id TEXT, "
				+ "title TEXT, latest_type INTEGER, latest_text TEXT, latest_date INTEGER, unread_cnt INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS jpush_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, conv_type TEXT, target_id TEXT, "
				+ "target_name TEXT, from_id TEXT, from_name TEXT, direct TEXT, status TEXT, content_type INTEGER, content TEXT, "
				+ "create_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized SQLiteDatabase getDatabase() {
		openCount++;
		return getWritableDatabase();
	}

	public SQLiteDatabase openDatabase() {
		return getDatabase();
	}

	public synchronized void release() {
		if (openCount > 0) {
			openCount--;
		}
		if (openCount == 0) {
			super.close();
		}
	}

	public void closeDatabase() {
		release();
	}

	/** Releases one use (same as release); the database stays open while others use it. */
	@Override
	public void close() {
		release();
	}

	private void superClose() {
		super.close();
	}
}
