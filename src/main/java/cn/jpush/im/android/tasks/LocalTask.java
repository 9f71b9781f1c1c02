/*
 * Persists background task records in the jpush_task SQLite table and reads them back. Each static
 * method gets the database from the DatabaseHelper singleton, runs one insert, query, update or
 * delete, then calls close on the helper. Rows hold an _id column that insert never sets, the task
 * type as text and a params string. queryAll returns rows by ascending _id, and deleteFirst
 * removes the row at the head of that same order.
 */
package cn.jpush.im.android.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.common.BackgroundTasks;
import cn.jpush.im.android.common.TaskItem;
import cn.jpush.im.android.helpers.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class LocalTask {
    private static final String ID = "_id";
    private static final String TASK_TYPE = "task_type";
    private static final String PARAMS = "params";
    
    private int id;
    private BackgroundTasks taskType;
    private String params;
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BackgroundTasks getTaskType() {
        return taskType;
    }

    public void setTaskType(BackgroundTasks taskType) {
        this.taskType = taskType;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Columns are looked up by name, so their order in the cursor doesn't matter. The task_type
     * text must equal a BackgroundTasks constant name, or valueOf throws IllegalArgumentException.
     * A null cursor yields null.
     */
    private static LocalTask cursorToLocalTask(Cursor c){
        LocalTask task = (c == null ? null : new LocalTask());
        if (task != null){
            int index = c.getColumnIndex(ID);
            task.setId(c.getInt(index));
            index = c.getColumnIndex(TASK_TYPE);
            task.setTaskType(BackgroundTasks.valueOf(c.getString(index)));
            index = c.getColumnIndex(PARAMS);
            task.setParams(c.getString(index));
        }
        return task;
    }    
    
    /**
     * The task type is written with toString and read back with valueOf, so the two must agree.
     * db.insert returns the new row id, or -1 on failure. A null task type throws
     * NullPointerException.
     */
    public static long insert(LocalTask task) {
        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
        ContentValues values = new ContentValues();
        values.put(TASK_TYPE, task.getTaskType().toString());
        values.put(PARAMS, task.getParams());
        long _id = db.insert("jpush_task", null, values);
        DatabaseHelper.getInstance(AppContextHolder.appContext).close();
        return _id;
    }

    public static List<LocalTask> queryAll(){
        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
        // A null selection fetches every row, ordered by _id ascending.
        Cursor cursor = db.query("jpush_task", null, null, null, null, null, ID + " asc");
        List<LocalTask> list = new ArrayList<LocalTask>();
        // A null or empty result gives an empty list, never null. The cursor is closed on both
        // paths, and the finally also covers a throw from cursorToLocalTask.
        if (cursor == null || cursor.getCount()<= 0){
            if (cursor != null){
                cursor.close();
            }
        } else{
            try {
                while (cursor.moveToNext()){
                    list.add(cursorToLocalTask(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        DatabaseHelper.getInstance(AppContextHolder.appContext).close();
        return list;
    }
    
    public static boolean isExist(BackgroundTasks task) {
        String sql = TASK_TYPE + " = ?";
        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
        // Only the row count matters, so the cursor is closed without reading any rows.
        Cursor cursor = db.query("jpush_task", null, sql, new String[]{task.toString()}, null, null, ID + " asc");
        boolean exists;
        if (cursor == null || cursor.getCount()<= 0){
            if (cursor != null){
                cursor.close();
            }
            exists = false;
        } else{
            cursor.close();
            exists = true;
        }
        DatabaseHelper.getInstance(AppContextHolder.appContext).close();
        return exists;
    }
    
    /**
     * Rewrites params on every row whose task_type matches; the task's id is not used.
     */
    public static boolean update(LocalTask task) {
        String sql = TASK_TYPE + " = ?";
        String taskType = task.getTaskType().toString();
        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
        ContentValues values = new ContentValues();
        values.put(PARAMS, task.getParams());
        int res = db.update("jpush_task", values, sql, new String[]{taskType});
        DatabaseHelper.getInstance(AppContextHolder.appContext).close();
        // db.update returns the number of affected rows, so zero matching rows also returns true.
        if (res >= 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean deleteFirst() {
        SQLiteDatabase db = DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
        try {
            // The subquery picks the single lowest _id, so at most one row is deleted. On an empty
            // table nothing is removed and true is still returned.
            String sql = "delete from jpush_task where _id in (select _id from jpush_task order by _id limit 1)";
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on both the success path and the SQLException path.
            DatabaseHelper.getInstance(AppContextHolder.appContext).close();
        }
        return true;
    }
    
    public static List<TaskItem> LocalTaskToTaskItem(List<LocalTask> locals){
        List<TaskItem> items = new ArrayList<TaskItem>();
        for (LocalTask s : locals){
            BackgroundTasks task = s.getTaskType();
            String params = s.getParams();           
            TaskItem item = new TaskItem();
            switch(task){
            }
        }
        return items;
    }
}
