/*
 * GroupInfo holds one group's id, owner, name, description, level, flag and member set, and its
 * static methods store and read these in the SQLite table jpush_group. Each database method gets
 * the DatabaseHelper singleton for AppContextHolder.appContext, calls openDatabase, runs one
 * statement, closes any cursor and then calls closeDatabase, so opens and closes stay paired per
 * call. Every query, update and delete first asks ClientUtils.isAllowed with its own label and
 * returns null or false when refused; insert has no such check. The member set is kept as JSON
 * text in one column and is read back only by queryMembers.
 */
package cn.jpush.im.android.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.helpers.DatabaseHelper;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.JsonConverter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 群组信息对象
 */
public class GroupInfo {

    /**
     * Column names, used both as ContentValues keys and as getColumnIndex lookups; GROUP_ID also
     * forms the WHERE clause of update and delete, so renaming one here renames it everywhere in
     * the SQL built by this class.
     */
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_OWNER = "group_owner";
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_DESC = "group_desc";
    public static final String GROUP_LEVEL = "group_level";
    public static final String GROUP_FLAG = "group_flag";
    public static final String GROUP_MEMBERS = "group_members";

    public static final String TAG = GroupInfo.class.getSimpleName();

    /**
     * Row id of the SQLite record, set only by cursorToGroupInfo from the "_id" column; insert
     * never writes it, so an object built in memory keeps 0.
     */
    private int _id;

    @Expose
    @SerializedName("gid")
    private long groupID = -1;
    /**
     * Starts as an empty string, but a row read back with a NULL group_owner sets it to null
     * through Cursor.getString.
     */
    private String groupOwner = "";
    @Expose
    @SerializedName("name")
    private String groupName = "";
    @Expose
    @SerializedName("desc")
    private String groupDescription = "";
    @Expose
    @SerializedName("level")
    private int groupLevel;
    @Expose
    @SerializedName("flag")
    private int groupFlag;
    /**
     * Starts empty; the getter returns and the setter stores the same reference, so callers share
     * and can change this set. queryInfo never fills it, so a queried object keeps this empty set.
     */
    private Set<String> groupMembers = new HashSet<String>();

    protected int get_id() {
        return _id;
    }

    protected void set_id(int _id) {
        this._id = _id;
    }

    /**
     * 获取 jpush 群组 id
     * @return 群组 id
     */
    public long getGroupID() {
        return groupID;
    }

    /**
     * 设置 jpush 群组 id
     * @param groupID 群组 id
     */
    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    /**
     * 获取群组拥有者
     * @return 群组拥有者
     */
    public String getGroupOwner() {
        return groupOwner;
    }

    /**
     * 设置群组拥有者
     * @param groupOwner 群组拥有者
     */
    public void setGroupOwner(String groupOwner) {
        this.groupOwner = groupOwner;
    }

    /**
     * 获取群组名
     * @return 群组名
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * 设置群组名
     * @param groupName 群组名
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Static and returns the column name "group_id", not this object's id; use getGroupID for the
     * value.
     */
    public static String getGroupId() {
        return GROUP_ID;
    }

    /**
     * 获取群组简介
     * @return 群组简介
     */
    public String getGroupDescription() {
        return groupDescription;
    }

    /**
     * 设置群组简介
     * @param groupDescription 群组简介
     */
    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    /**
     * 获取群组等级
     * @return 群组等级
     */
    public int getGroupLevel() {
        return groupLevel;
    }

    /**
     * 设置群组等级
     * @param groupLevel 群组等级
     */
    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    /**
     * 获取群组标记位
     * @return 群组标记位
     */
    public int getGroupFlag() {
        return groupFlag;
    }

    /**
     * 设置群组标记位
     * @param groupFlag 群组标记位
     */
    public void setGroupFlag(int groupFlag) {
        this.groupFlag = groupFlag;
    }

    /**
     * 获取群组成员列表
     * @return 群组成员列表
     */
    public Set<String> getGroupMembers() {
        return groupMembers;
    }

    /**
     * 设置群组成员列表
     * @param groupMembers 群组成员列表
     */
    public void setGroupMembers(Set<String> groupMembers) {
        this.groupMembers = groupMembers;
    }

    /**
     * 默认构造函数
     */
    public GroupInfo() {

    }

    /**
     * 存储 GroupInfo 到 SQLite
     * @param info 待存储的 GroupInfo 对象
     * @return 返回插入的记录索引
     */
    public static long insert(GroupInfo info) {
        // Writes every column except _id. SQLiteDatabase.insert returns the new row id, or -1 when
        // the insert fails, and that value is passed straight back.
        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).openDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(GROUP_ID, info.getGroupID());
        contentValues.put(GROUP_OWNER, info.getGroupOwner());
        contentValues.put(GROUP_NAME, info.getGroupName());
        contentValues.put(GROUP_DESC, info.getGroupDescription());
        contentValues.put(GROUP_LEVEL, info.getGroupLevel());
        contentValues.put(GROUP_FLAG, info.getGroupFlag());
        // The member set becomes one JSON string so a single column can hold it; queryMembers
        // parses it back with a TypeToken for Set<String>.
        contentValues.put(GROUP_MEMBERS, JsonConverter.toJson(info.getGroupMembers()));

        long index = db.insert("jpush_group", null, contentValues);
        // The row index is already captured, so the database is released before returning.
        DatabaseHelper.getInstance(AppContextHolder.appContext).closeDatabase();

        return index;
    }

    /**
     * 将查询到的 Cursor 转换为 GroupInfo 对象
     * @param cursor 将查询到的 Cursor
     * @return 返回构建好的 GroupInfo 对象
     */
    private static GroupInfo cursorToGroupInfo(Cursor cursor) {
        // Expects the cursor already moved onto a row, and looks columns up by name, so the SELECT
        // that feeds it must include _id and all six scalar columns. Returns null only for a null
        // cursor; members are not read.
        GroupInfo info = null;
        if (cursor != null) {
            info = new GroupInfo();
            info.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            info.setGroupID(cursor.getLong(cursor.getColumnIndex(GROUP_ID)));
            info.setGroupOwner(cursor.getString(cursor.getColumnIndex(GROUP_OWNER)));
            info.setGroupName(cursor.getString(cursor.getColumnIndex(GROUP_NAME)));
            info.setGroupDescription(cursor.getString(cursor.getColumnIndex(GROUP_DESC)));
            info.setGroupLevel(cursor.getInt(cursor.getColumnIndex(GROUP_LEVEL)));
            info.setGroupFlag(cursor.getInt(cursor.getColumnIndex(GROUP_FLAG)));
        }
        return info;
    }

    /**
     * Parses the group_members JSON of the current row into a set; returns null for a null cursor,
     * and what a NULL column yields depends on JsonConverter.fromJson.
     */
    private static Set<String> cursorToGroupMembers(Cursor cursor) {
        String jsonStr = null;
        Set<String> groupMembers = null;
        if (cursor != null) {
            jsonStr = cursor.getString(cursor.getColumnIndex(GROUP_MEMBERS));
            groupMembers = JsonConverter.fromJson(jsonStr, new TypeToken<Set<String>>(){});
        }
        return groupMembers;
    }

    /**
     * 获取所有群组的 id 列表
     * @return 返回所有群组的 id 列表
     */
    public static List<Long> queryIDList() {
        // Returns null when the check refuses or no rows exist, so callers never receive an empty
        // list and must test for null.
        List<Long> idList = null;
        if (!ClientUtils.isAllowed("GroupInfo.queryIDList")) {
            return idList;
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).openDatabase();
        // _id is selected but only group_id is read from each row.
        String sql = "select _id,group_id from jpush_group";
        Cursor cursor = db.rawQuery(sql, null);
        // The cursor is closed in both branches: by the finally when rows exist, even if reading
        // throws, and directly when the result is empty.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                idList = new ArrayList<Long>();
                while (cursor.moveToNext()) {
                    idList.add(cursor.getLong(cursor.getColumnIndex(GROUP_ID)));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        DatabaseHelper.getInstance(AppContextHolder.appContext).closeDatabase();
        return idList;
    }

    /**
     * 根据群组 id 获取 GroupInfo 对象
     * @param gid 群组 id
     * @return 返回 GroupInfo 对象
     */
    public static GroupInfo queryInfo(long gid) {
        if (!ClientUtils.isAllowed("GroupInfo.queryInfo")) {
            return null;
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).openDatabase();
        String sql = "select _id,group_id,group_owner,group_name,group_desc,group_level,group_flag from jpush_group where group_id=?";
        // The id is bound as a string parameter rather than joined into the SQL text.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(gid)});
        GroupInfo info = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                // Only the first matching row is turned into an object; any further rows with the
                // same group_id are ignored.
                if (cursor.moveToNext()) {
                    info = cursorToGroupInfo(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        DatabaseHelper.getInstance(AppContextHolder.appContext).closeDatabase();
        return info;
    }

    /**
     * 根据群组 id 查询群组中的成员 username 列表
     * @param gid 群组 id
     * @return 群组中的成员 username 列表
     */
    public static List<String> queryMembers(long gid) {
        // Returns null when refused or when no row has this gid, and an empty list when the row
        // exists but its JSON parses to null. For a stored value such as ["a","b"] the list holds
        // a and b in the parsed set's iteration order.
        if (!ClientUtils.isAllowed("GroupInfo.queryMembers")) {
            return null;
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).openDatabase();
        String sql = "select group_members from jpush_group where group_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(gid)});
        List<String> usernames = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                usernames = new ArrayList<String>();
                if (cursor.moveToNext()) {
                    Set<String> members = cursorToGroupMembers(cursor);
                    if (members != null) {
                        usernames.addAll(members);
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        DatabaseHelper.getInstance(AppContextHolder.appContext).closeDatabase();
        return usernames;
    }

    /**
     * 根据群组 id 查询该群组的拥有者
     * @param gid 群组 id
     * @return 群组的拥有者
     */
    public static String queryOwner(long gid) {
        // Reads only the owner column, avoiding the full object build of queryInfo; null means
        // refused, no such row, or a NULL owner.
        if (!ClientUtils.isAllowed("GroupInfo.queryOwner")) {
            return null;
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).openDatabase();
        String sql = "select group_owner from jpush_group where group_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(gid)});
        String owner = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    owner = cursor.getString(cursor.getColumnIndex(GROUP_OWNER));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        DatabaseHelper.getInstance(AppContextHolder.appContext).closeDatabase();
        return owner;
    }

    /**
     * 查询指定 gid 的群组是否存在
     * @param gid 群组 id
     * @return 群组是否存在
     */
    public static boolean isExist(long gid) {
        // Builds a full object through queryInfo, so a refused permission check also reads as the
        // group not existing.
        return queryInfo(gid) != null;
    }

    /**
     * 更新群组信息
     * @param gid 群组 gid
     * @param contentValues 待更新的内容资料，比如群组名、群组简介等
     * @return 更新是否成功
     */
    public static boolean updateValues(long gid, ContentValues contentValues) {
        // The keys of contentValues must be column names such as GROUP_NAME; true means at least
        // one row with this group_id was changed.
        if (!ClientUtils.isAllowed("GroupInfo.updateValues")) {
            return false;
        }

        // Checked only after the permission check, so a refused call returns false without
        // logging.
        if (contentValues == null) {
            Logger2.e(TAG, "[updateValues] invalid parameters! contentValues = " + contentValues);
            return false;
        }

        int affectRows = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).openDatabase();
        affectRows = db.update("jpush_group", contentValues, GROUP_ID + "=?",
                                new String[]{String.valueOf(gid)});
        DatabaseHelper.getInstance(AppContextHolder.appContext).closeDatabase();
        return affectRows > 0;
    }

    /**
     * 删除群组信息
     * @param gid 群组 id
     * @return 删除是否成功
     */
    public static boolean delete(long gid) {
        // Removes every row whose group_id equals gid; true when at least one row went away, false
        // when refused or nothing matched.
        if (!ClientUtils.isAllowed("GroupInfo.delete")) {
            return false;
        }

        int affectRows = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).openDatabase();
        affectRows = db.delete("jpush_group", GROUP_ID + "=?",
                                                new String[]{String.valueOf(gid)});
        DatabaseHelper.getInstance(AppContextHolder.appContext).closeDatabase();
        return affectRows > 0;
    }

    @Override
    public String toString() {
        // Lists every field, _id and the member set included, for logging.
        return "Group{" +
                "_id=" + _id +
                ", groupID=" + groupID +
                ", groupOwner='" + groupOwner + '\'' +
                ", groupName='" + groupName + '\'' +
                ", groupDescription='" + groupDescription + '\'' +
                ", groupLevel=" + groupLevel +
                ", groupFlag=" + groupFlag +
                ", groupMembers=" + groupMembers +
                '}';
    }

}
