/*
 * Holds user account fields and tenant settings such as name, logo, host, port and fee, and builds
 * them from a JSON reply. parse unwraps a success-typed envelope whose "content" holds the user
 * object. It copies each key only when present, so absent keys leave strings null and numbers
 * zero. The tenant id is the only value changed on the way in: a fixed offset is added before it
 * is stored as text.
 */
package com.dalnovex.tiaohuo.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoResult {

	private String deliveryId;

	private String appid;

	private String fee;

	private String favorite;

	private String extension;

	private String tenantId;

	private String tenantName;//超市名称

	private String logo;

	private String status;

	private String hostname;

	private String port;

	private String dbid;

	private String availablePeriod;

	private int point;//积分

	private int couponCodes;

	private String username;

    private String memberRankName;

    /**
     * Read with getDouble, so a value that cannot be read as a number throws JSONException and
     * makes parse return null.
     */
    private double balance;


    public String getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public String getAvailablePeriod() {
        return availablePeriod;
    }

    public void setAvailablePeriod(String availablePeriod) {
        this.availablePeriod = availablePeriod;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getCouponCodes() {
        return couponCodes;
    }

    public void setCouponCodes(int couponCodes) {
        this.couponCodes = couponCodes;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getMemberRankName() {
        return memberRankName;
    }

    public void setMemberRankName(String memberRankName) {
        this.memberRankName = memberRankName;
    }

    /**
     * Returns null when the text is not valid JSON, when type is missing or not exactly "success",
     * or when any value read has the wrong form. Otherwise it returns an object, even if "content"
     * is absent.
     */
    public static UserInfoResult parse(String json) {
        UserInfoResult userInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("type") && jsonObject.getString("type").equals("success")) {
                // Created before content is checked, so a success reply without content returns an
                // object whose strings are null and numbers zero.
                userInfo = new UserInfoResult();
                if (jsonObject.has("content")) {
                    String content = jsonObject.getString("content");
                    // The content value is read as text and parsed again into the user object.
                    JSONObject cActivity = new JSONObject(content) ;
                    if (cActivity.has("username")) {
                        userInfo.setUsername(cActivity.getString("username"));
                    }
                    if (cActivity.has("balance")) {
                        userInfo.setBalance(cActivity.getDouble("balance"));
                    }
                    if (cActivity.has("memberRankName")) {
                        userInfo.setMemberRankName(cActivity.getString("memberRankName"));
                    }
                    if (cActivity.has("point")) {
                        // point and couponCodes use getInt, so a value that cannot be read as an
                        // integer throws and the whole result becomes null.
                        userInfo.setPoint(cActivity.getInt("point"));
                    }
                    if (cActivity.has("couponCodes")) {
                        userInfo.setCouponCodes(cActivity.getInt("couponCodes"));
                    }


                    if (cActivity.has("favorite")) {
                        userInfo.setFavorite(cActivity.getString("favorite"));
                    }
                    if (cActivity.has("extension")) {
                        userInfo.setExtension(cActivity.getString("extension"));
                    }
                    if(cActivity.has("tenantId")){
                        // An empty tenant id, or one that reads back as the text "null", is stored
                        // as "" and gets no offset.
                        if(TextUtils.isEmpty(cActivity.getString("tenantId")) || cActivity.getString("tenantId").equals("null")){
                            userInfo.setTenantId("");
                        }else {
                            // Example: tenantId 42 becomes 42 + 100000000 = 100000042, stored as
                            // "100000042". The sum is int arithmetic, so ids above 2047483647 wrap
                            // to negative values.
                            int i = cActivity.getInt("tenantId") + 100000000;
                            userInfo.setTenantId(String.valueOf(i));
                        }
                    }
                    if (cActivity.has("tenantName")) {
                        userInfo.setTenantName(cActivity.getString("tenantName"));
                    }
                    if (cActivity.has("logo")) {
                        userInfo.setLogo(cActivity.getString("logo"));
                    }
                    if (cActivity.has("status")) {
                        userInfo.setStatus(cActivity.getString("status"));
                    }
                    if (cActivity.has("hostname")) {
                        userInfo.setHostname(cActivity.getString("hostname"));
                    }
                    if (cActivity.has("port")) {
                        userInfo.setPort(cActivity.getString("port"));
                    }
                    if (cActivity.has("dbid")) {
                        userInfo.setDbid(cActivity.getString("dbid"));
                    }
                    if (cActivity.has("availablePeriod")) {
                        userInfo.setAvailablePeriod(cActivity.getString("availablePeriod"));
                    }
                    if (cActivity.has("fee")) {
                        userInfo.setFee(cActivity.getString("fee"));
                    }
                    // The JSON key is "appId" with a capital I, and its value is stored into
                    // appid.
                    if (cActivity.has("appId")) {
                        userInfo.setAppid(cActivity.getString("appId"));
                    }
                    if (cActivity.has("deliveryId")) {
                        userInfo.setDeliveryId(cActivity.getString("deliveryId"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parsing error discards whatever was already filled. ProductModel.parse, by
            // contrast, keeps its partial list.
            userInfo = null;
        }
        return userInfo;
    }
}
