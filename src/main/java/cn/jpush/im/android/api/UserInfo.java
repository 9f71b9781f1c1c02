/*
 * Models one user's profile and stores it in the local SQLite table "jpush_users", with Gson
 * annotations marking the fields that map to JSON. insertOrUpdateWhenExists is the main write
 * path: it derives the Gender enum from the stored gender code, then updates the row matched by
 * username if queryUserID finds one, or inserts a new row otherwise. The single-field update
 * helpers and removeInfo match rows by uid, and the query helpers rebuild instances through
 * cursorToUserInfo. Each database method takes the database from the DatabaseHelper singleton and
 * calls release afterwards.
 */
package cn.jpush.im.android.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jpush.android.util.Logger;
import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.helpers.DatabaseHelper;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.UserInfoCache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserInfo {
	private final static String TAG = UserInfo.class.getSimpleName();

	public final static String KEY_USERNAME = "username";
	public final static String KEY_UID = "uid";
	public final static String KEY_NICKNAME = "nickname";
	public final static String KEY_NOTENAME = "note_name";
	public final static String KEY_NOTETEXT = "note_text";
	public final static String KEY_STAR = "star";
	public final static String KEY_BLACKLIST = "blacklist";
	public final static String KEY_AVATAR = "avatar";
	public final static String KEY_SIGNATURE = "signature";
	public final static String KEY_GENDER = "gender";
	public final static String KEY_BIRTHDAY = "birthday";
	public final static String KEY_REGION = "region";

	/**
	 * Serialized as "uid"; also the row key used by the single-field updates and removeInfo.
	 */
	@Expose
	@SerializedName(value = KEY_UID)
	private long userID;

	@Expose
	@SerializedName(value = KEY_USERNAME)
	private String userName;

	private String userPwd;

	@Expose
	private String nickname = "";

	private String notename = "";
	
	private String noteText = "";
	
	/**
	 * Stored as an int flag; updateBlackList writes 1 for true and 0 for false, and updataStar
	 * does the same for star.
	 */
	private int blacklist;
	
	private int star;

	/**
	 * Serialized under the JSON name "avatar", but the database avatar column holds
	 * avatarLocalPath instead, so this value is never persisted here.
	 */
	@Expose
	@SerializedName(value = KEY_AVATAR)
	private String avatarMediaID;
	
	/**
	 * Kept as a "yyyy-MM-dd" string, which is the form written to the birthday column and parsed
	 * by getBirthday.
	 */
	@Expose
	private String birthday = "";
	
	@Expose
	private String signature = "";
	
	/**
	 * Holds the code "0", "1" or "2" that is written to the gender column; mGender is derived from
	 * it.
	 */
	@Expose
	private String gender = "";	
	
	@Expose
	private String region = "";	
	
	@Expose
	private String address = "";	
	
	/**
	 * An empty or null value means no avatar, and getAvatar then returns null.
	 */
	private String avatarLocalPath = "";
	
	/**
	 * Set from the gender code in insertOrUpdateWhenExists and cursorToUserInfo, or directly by
	 * setGender; setGender does not change the code string, so a saved row keeps the old code.
	 */
	private Gender mGender;

	public static enum Gender{
		unknown, male, female
		}
	
	public static enum Field{
		nickname, birthday, signature, gender, region
		}

	public long getUserID() {
		return userID;
	}

	protected void setUserID(long userID) {
		this.userID = userID;
	}
	
	

	public String getUserName() {
		return userName;
	}

	protected void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickname() {
		return nickname;
	}

	public String getNotename() {
		return notename;
	}
	
	public String getAvatarMediaID() {
		return avatarMediaID;
	}

	/**
	 * An empty birthday gives 0, and a string that fails to parse prints the stack trace and also
	 * gives 0. The date is parsed in the default time zone, so "2000-01-01" becomes local midnight
	 * of that day in epoch milliseconds.
	 */
	public long getBirthday() {
		long bir = 0;
		if (!TextUtils.isEmpty(birthday)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				bir = dateFormat.parse(birthday).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return bir;
	}
	
	private String getBirthdayString() {
		return birthday;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public Gender getGender() {
		return mGender;
	}
	
	public String getRegion() {
		return region;
	}
	
	public String getAddress() {
		return address;
	}
	
	public File getAvatar() {
		if (TextUtils.isEmpty(avatarLocalPath)) {
			return null;
		} else {
			return new File(avatarLocalPath);
		}
	}
	
	public void setAvatarLocalPath(String path) {
		this.avatarLocalPath = path;
	}
	
	public void setNickname(String nick) {
		this.nickname = nick;
	}

	public void setNotename(String notename) {
		this.notename = notename;
	}

	/**
	 * A non-positive value is replaced by epoch 0 formatted in the local zone, so the result is
	 * "1970-01-01" at or east of UTC and "1969-12-31" west of it. getBirthday then returns that
	 * day's local midnight rather than 0.
	 */
	public void setBirthday(long birthday) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (birthday > 0) {
			this.birthday = dateFormat.format(new Date(birthday));
		} else {
			this.birthday = dateFormat.format(new Date(0));
		}
	}
	
	/**
	 * Lets cursorToUserInfo load the column text unparsed.
	 */
	private void setBirthdayString(String birthday) {
		this.birthday = birthday;
	}
	
	public void setSignature(String sign) {
		this.signature = sign;
	}
	
	public void setGender(Gender gender) {
		this.mGender = gender;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getNoteText() {
		return noteText;
	}
	
	public void setNoteText(String text) {
		this.noteText = text;
	}
	
	public int getStar() {
		return star;
	}
	
	public void setStar(int star) {
		this.star = star;
	}
	
	public int getBlacklist() {
		return blacklist;
	}

	public void setBlacklist(int blacklist) {
		this.blacklist = blacklist;
	}
	
	public String getGenderString() {
		return gender;
	}
	
	protected void setGenderString(String gender) {
		this.gender = gender;
	}
	
	/**
	 * Returns false for null input. Codes other than "0", "1" or "2" leave mGender as it was.
	 */
	public static boolean insertOrUpdateWhenExists(UserInfo userInfo){
		if(userInfo == null) {
			Logger.e(TAG, "[insertOrUpdateWhenExists] invalid parameters! userInfo = " + userInfo);
			return false;
		}
		
		String genderstring = userInfo.getGenderString();
		if(genderstring.equals("0"))
			userInfo.setGender(Gender.unknown);
		else if(genderstring.equals("1"))
			userInfo.setGender(Gender.male);
		else if(genderstring.equals("2"))
			userInfo.setGender(Gender.female);
		//if exists,update.else insert
		if(0 != queryUserID(userInfo.getUserName())) {
			return updateAll(userInfo);
		} else if (insert(userInfo) > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Writes every persisted column and returns the row id from SQLiteDatabase.insert, which is -1
	 * on failure. The avatar column is set only when a local path exists, and address and
	 * avatarMediaID are not written.
	 */
	protected static long insert(UserInfo userInfo) {
		SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
		ContentValues cv = new ContentValues();
		cv.put(KEY_UID, userInfo.getUserID());
		cv.put(KEY_USERNAME, userInfo.getUserName());
		cv.put(KEY_NICKNAME, userInfo.getNickname());
		cv.put(KEY_NOTENAME, userInfo.getNotename());
		cv.put(KEY_NOTETEXT, userInfo.getNoteText());
		cv.put(KEY_STAR, userInfo.getStar());
		cv.put(KEY_BLACKLIST, userInfo.getBlacklist());
		cv.put(KEY_SIGNATURE, userInfo.getSignature());
		cv.put(KEY_GENDER, userInfo.getGenderString());
		cv.put(KEY_BIRTHDAY, userInfo.getBirthdayString());
		cv.put(KEY_REGION, userInfo.getRegion());
		if (userInfo.getAvatar() != null) {
			cv.put(KEY_AVATAR, userInfo.getAvatar().getAbsolutePath());
		}
		long row = db.insert("jpush_users", null, cv);
		// Every getDatabase call in this class is followed by a release on the same singleton.
		DatabaseHelper.getInstance(AppContextHolder.appContext).release();
		return row;
	}

    /**
     * Matches the row by username and rewrites the uid along with the other columns.
     */
    protected static boolean updateAll(UserInfo userInfo) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_UID, userInfo.getUserID());
		cv.put(KEY_USERNAME, userInfo.getUserName());
		cv.put(KEY_NICKNAME, userInfo.getNickname());
		cv.put(KEY_NOTENAME, userInfo.getNotename());
		cv.put(KEY_NOTETEXT, userInfo.getNoteText());
		cv.put(KEY_STAR, userInfo.getStar());
		cv.put(KEY_BLACKLIST, userInfo.getBlacklist());
		cv.put(KEY_SIGNATURE, userInfo.getSignature());
		cv.put(KEY_GENDER, userInfo.getGenderString());
		cv.put(KEY_BIRTHDAY, userInfo.getBirthdayString());
		cv.put(KEY_REGION, userInfo.getRegion());
		if (userInfo.getAvatar() != null) {
			cv.put(KEY_AVATAR, userInfo.getAvatar().getAbsolutePath());
		}
		
		// The username-to-uid cache is refreshed before the database write, so it changes even
		// when the update matches no row.
		UserInfoCache.putUserId(userInfo.getUserName(), userInfo.getUserID());
		
		return update(cv, userInfo.getUserName());
	}
	
	/**
	 * Like the other single-field updaters below, this writes one column of the row whose uid
	 * matches and returns update's result.
	 */
	public static boolean updateNickName(long userID, String nickname) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_NICKNAME, nickname);
		return update(cv, userID);
	}
	
	public static boolean updateNoteName(long userID, String notename) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_NOTENAME, notename);
		return update(cv, userID);
	}
	
	public static boolean updateNoteText(long userID, String noteText) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_NOTETEXT, noteText);
		return update(cv, userID);
	}
	/**
	 * The boolean is stored as 1 or 0 so it reads back through getStar as an int.
	 */
	public static boolean updataStar(long userID, boolean star) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_STAR, star ? 1 : 0);
		return update(cv, userID);
	}
	
	public static boolean updateBlackList(long userID, boolean blackList) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_BLACKLIST, blackList ? 1 : 0);
		return update(cv, userID);
	}
	
	public static boolean updateSignature(long userID, String sign) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_SIGNATURE, sign);
		return update(cv, userID);
	}
	
	/**
	 * Writes the same codes that insertOrUpdateWhenExists and cursorToUserInfo read back: male
	 * "1", female "2", unknown "0".
	 */
	public static boolean updateGender(long userID, Gender gender) {
		String genderstring;
		switch (gender) {
		case male:
			genderstring = "1";
			break;

		case female:
			genderstring = "2";
			break;

		case unknown:
			genderstring = "0";
			break;
			
		default: genderstring = "0";
		}
		ContentValues cv = new ContentValues();
		cv.put(KEY_GENDER, genderstring);
		return update(cv, userID);
	}
	
	/**
	 * The text is stored as given; getBirthday gives 0 for anything not in "yyyy-MM-dd" form.
	 */
	public static boolean updateBirthday(long userID, String birthday) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_BIRTHDAY, birthday);
		return update(cv, userID);
	}
	
	public static boolean updateRegion(long userID, String region) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_REGION, region);
		return update(cv, userID);
	}
	
	/**
	 * The path goes to the avatar column, which cursorToUserInfo loads into avatarLocalPath.
	 */
	public static boolean updateAvatar(long userID, String avatarLocalPath) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_AVATAR, avatarLocalPath);
		return update(cv, userID);
	}
	
	/**
	 * Returns false without touching the database when ClientUtils.checkAvailable fails; otherwise
	 * returns true only if at least one row matched the uid.
	 */
	private static boolean update(ContentValues cv, long userID) {
        String funcName = "UserInfo.update";
        boolean resultFlag = false;
        if (ClientUtils.checkAvailable(funcName)) {
            SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
            long row = db.update("jpush_users", cv, KEY_UID + "=?", new String[] { String.valueOf(userID) });
            DatabaseHelper.getInstance(AppContextHolder.appContext).release();
            if(row > 0){
                resultFlag = true;
            }
        }
        return resultFlag;
	}

    /**
     * Same flow keyed by username. String.valueOf turns a null username into the text "null", so
     * it is matched literally.
     */
    private static boolean update(ContentValues cv, String username) {
        String funcName = "UserInfo.update";
        boolean resultFlag = false;
        if (ClientUtils.checkAvailable(funcName)) {
            SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
            long row = db.update("jpush_users", cv, KEY_USERNAME + "=?", new String[] { String.valueOf(username) });
            DatabaseHelper.getInstance(AppContextHolder.appContext).release();
            if(row > 0){
                resultFlag = true;
            }
        }
        return resultFlag;
    }

	/**
	 * Reads whatever row the cursor is positioned on, so the caller must move it first; a null
	 * cursor gives null. A gender code outside "0" to "2" leaves getGender returning null.
	 */
	public static UserInfo cursorToUserInfo(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		UserInfo userInfo = new UserInfo();
		userInfo.setUserID(cursor.getLong(cursor.getColumnIndex(KEY_UID)));
		userInfo.setUserName(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)));
		userInfo.setNickname(cursor.getString(cursor.getColumnIndex(KEY_NICKNAME)));
		userInfo.setNotename(cursor.getString(cursor.getColumnIndex(KEY_NOTENAME)));
		userInfo.setNoteText(cursor.getString(cursor.getColumnIndex(KEY_NOTETEXT)));
		userInfo.setSignature(cursor.getString(cursor.getColumnIndex(KEY_SIGNATURE)));
		userInfo.setBirthdayString(cursor.getString(cursor.getColumnIndex(KEY_BIRTHDAY)));
		userInfo.setRegion(cursor.getString(cursor.getColumnIndex(KEY_REGION)));
		userInfo.setStar(cursor.getInt(cursor.getColumnIndex(KEY_STAR)));
		userInfo.setBlacklist(cursor.getInt(cursor.getColumnIndex(KEY_BLACKLIST)));
		String genderstring = cursor.getString(cursor.getColumnIndex(KEY_GENDER));
		if(genderstring.equals("0"))
			userInfo.setGender(Gender.unknown);
		else if(genderstring.equals("1"))
			userInfo.setGender(Gender.male);
		else if(genderstring.equals("2"))
			userInfo.setGender(Gender.female);
		// The raw code is kept so that a later insert or updateAll writes back the same value.
		userInfo.setGenderString(genderstring);
		userInfo.setAvatarLocalPath(cursor.getString(cursor.getColumnIndex(KEY_AVATAR)));
		return userInfo;
	}

	public static UserInfo queryInfo(String username) {
		return queryInfo(KEY_USERNAME, new String[] { username });
	}

	public static UserInfo queryInfo(long userID) {
		return queryInfo(KEY_UID, new String[] { String.valueOf(userID) });
	}

	/**
	 * Loops over every matching row and keeps the last one. It returns null when nothing matches
	 * or the check fails, and the cursor is closed on both branches.
	 */
	private static UserInfo queryInfo(String key, String[] value) {
        String funcName = "UserInfo.queryInfo";
        UserInfo userInfo = null;
        if (ClientUtils.checkAvailable(funcName)) {
            SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
            Cursor cursor = db.query("jpush_users", null, key + "=?", value, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    while (cursor.moveToNext()) {
                        userInfo = cursorToUserInfo(cursor);
                    }
                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(AppContextHolder.appContext).release();
        }
		return userInfo;
	}

	/**
	 * Takes the first matching row only; null when there is no match or ClientUtils.checkAvailable
	 * fails.
	 */
	public static String queryUserName(long userID) {
        String funcName = "UserInfo.queryUserName";
        String username = null;
        if (ClientUtils.checkAvailable(funcName)) {
            SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
            Cursor cursor = db.query("jpush_users", new String[] { KEY_USERNAME }, KEY_UID + "=?", new String[] { String.valueOf(userID) }, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    if (cursor.moveToNext()) {
                        username = cursor.getString(cursor.getColumnIndex(KEY_USERNAME));
                    }
                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(AppContextHolder.appContext).release();
        }
		return username;
	}

	/**
	 * Returns 0 when nothing matches or the check fails, and insertOrUpdateWhenExists relies on
	 * that sentinel.
	 */
	public static long queryUserID(String username) {
        String funcName = "UserInfo.queryUserID";
        long userID = 0;
        if (ClientUtils.checkAvailable(funcName)) {
            SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
            Cursor cursor = db.query("jpush_users", new String[] { KEY_UID }, KEY_USERNAME + "=?", new String[] { String.valueOf(username) }, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    userID = cursor.moveToNext() ? cursor.getLong(cursor.getColumnIndex(KEY_UID)) : 0;
                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(AppContextHolder.appContext).release();
        }
		return userID;
	}

	/**
	 * Deletes by uid and reports true when at least one row was removed.
	 */
	public static boolean removeInfo(long userID) {
        String funcName = "UserInfo.removeInfo";
        boolean resultFlag = false;
        if (ClientUtils.checkAvailable(funcName)) {
            SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
            int delNum = db.delete("jpush_users", KEY_UID + "=?", new String[] { String.valueOf(userID) });
            DatabaseHelper.getInstance(AppContextHolder.appContext).release();
            if(delNum > 0){
                resultFlag = true;
            }
        }
        return resultFlag;
	}

	/**
	 * Lists every field, including those that are never persisted.
	 */
	@Override
	public String toString() {
		return "UserInfo{" +
				"userID=" + userID +
				", userName='" + userName + '\'' +
				", userPwd='" + userPwd + '\'' +
				", nickname='" + nickname + '\'' +
				", notename='" + notename + '\'' +
				", noteText='" + noteText + '\'' +
				", star=" + star +
				", blacklist=" + blacklist +
				", avatarMediaID='" + avatarMediaID + '\'' +
				", birthday='" + birthday + '\'' +
				", signature='" + signature + '\'' +
				", gender='" + gender + '\'' +
				", region='" + region + '\'' +
				", address='" + address + '\'' +
				", avatarLocalPath='" + avatarLocalPath + '\'' +
				'}';
	}
}
