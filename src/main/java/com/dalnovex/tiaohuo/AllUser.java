/*
 * Keeps every known user in one SharedPreferences file named USERS, where each entry maps a
 * username to that User serialized as JSON with Gson. Each static method fetches the file through
 * the application context, so the application must have set that context before any call. Writes
 * go through an editor and commit. Reads turn the stored JSON back into User objects.
 */
package com.dalnovex.tiaohuo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 存储所有用户信息
 */
public class AllUser extends BaseSharedPreferences {

    private static final double VERSION = 1.0;
    private static final String USERS = "USERS";

    /**
     * Replaces any earlier entry for the same username, since the key is the username.
     */
    public static void update(String username, User user) {
        Context ctx = TiaohuoApplication.getAppContext();
        SharedPreferences spf = ctx.getSharedPreferences(USERS, Context.MODE_APPEND);
        SharedPreferences.Editor editor = spf.edit();
        editor.putString(username, new Gson().toJson(user));
        editor.commit();
    }

    public static List<User> getUsers() {
        Context ctx = TiaohuoApplication.getAppContext();
        SharedPreferences spf = ctx.getSharedPreferences(USERS, Context.MODE_APPEND);
        // Every stored value is taken as a JSON string, which holds when entries come only from
        // update.
        Map<String, String> map = (Map<String, String>) spf.getAll();
        List<User> userList = new ArrayList<>();
        // No sorting is done, so the list follows the returned map's key order, not insertion
        // order.
        for (String username : map.keySet()) {
            User user = new Gson().fromJson(map.get(username), User.class);
            userList.add(user);
        }
        return userList;
    }

    public static User get(String username) {
        Context ctx = TiaohuoApplication.getAppContext();
        SharedPreferences spf = ctx.getSharedPreferences(USERS, Context.MODE_APPEND);
        // An unknown username yields "", which fails the empty check, so the caller gets a fresh
        // blank User instead of null.
        String tmp = spf.getString(username, "");
        User user;
        if(!ValidateHelper.isEmpty(tmp)){
            user = new Gson().fromJson(tmp, User.class);
        } else {
            user = new User();
        }
        return user;
    }

    public static List<String> getUsernames() {
        Context ctx = TiaohuoApplication.getAppContext();
        SharedPreferences spf = ctx.getSharedPreferences(USERS, Context.MODE_APPEND);
        // Only the keys are read, so the value type in this cast never matters.
        Map<String, User> map = (Map<String, User>) spf.getAll();
        List<String> userList = new ArrayList<>();
        for (String username : map.keySet()) {
            userList.add(username);
        }
        return userList;
    }

    public static void remove(String username) {
        Context ctx = TiaohuoApplication.getAppContext();
        SharedPreferences spf = ctx.getSharedPreferences(USERS, Context.MODE_APPEND);
        SharedPreferences.Editor editor = spf.edit();
        editor.remove(username);
        editor.commit();
    }

    public static void clear() {
        Context ctx = TiaohuoApplication.getAppContext();
        SharedPreferences spf = ctx.getSharedPreferences(USERS, Context.MODE_APPEND);
        SharedPreferences.Editor editor = spf.edit();
        // Removes every stored user at once, not just one entry.
        editor.clear();
        editor.commit();
    }

    @Override
    protected String getVersion() {
        // The double 1.0 joined with "" gives the string "1.0".
        return VERSION + "";
    }

    @Override
    protected String getName() {
        // Names the same USERS file that the static methods read and write.
        return USERS;
    }
}
