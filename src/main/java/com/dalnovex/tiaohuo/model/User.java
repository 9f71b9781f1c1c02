/*
 * Holds the signed-in user's account, binding, store and connection data as one flat bean, with
 * nested AreaBean, IdCard and BaseItem members. Nearly every accessor just stores or returns a
 * field; getMemberRank instead creates an empty BaseItem on demand. balance, point and couponCodes
 * are primitives, so when they are never set they read 0, while text fields stay null.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * The signed-in user, kept as Gson JSON by UserManager and AllUser. The field names are the keys
 * of the uic/user/info.jhtml reply (read whole with Gson); the store fields from balance on are
 * copied in from ajax/member/info.jhtml (UserInfoResult). gender is male/female, bindMobile and
 * bindEmail none/binded/unbind, status the store status none/wait/success/fail.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String username;
	private String name;
	private String headImg;
	private String gender;
	private String birth;
	private String mobile;
	private String bindMobile;
	private String email;
	private String bindEmail;
	/**
	 * area and idcard are returned as stored and may be null when never set, unlike memberRank
	 * whose getter fills itself in.
	 */
	private AreaBean area;
	private IdCard idcard;
	private BaseItem memberRank;
	/**
	 * A balance, point or coupon count of 0 cannot be told apart from one that was never set.
	 */
	private double balance;
	private int point;
	private int couponCodes;
	private String favorite;
	private String extension;
	private String tenantId;
	private String tenantName;
	private String logo;
	private String status;
	/**
	 * hostname, port and dbid are kept as text; nothing here checks that port or dbid hold
	 * numbers, so convert and check before use.
	 */
	private String hostname;
	private String port;
	private String dbid;
	private String availablePeriod;
	private String fee;
	private String appid;
	private String deliveryId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBindMobile() {
		return bindMobile;
	}

	public void setBindMobile(String bindMobile) {
		this.bindMobile = bindMobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBindEmail() {
		return bindEmail;
	}

	public void setBindEmail(String bindEmail) {
		this.bindEmail = bindEmail;
	}

	public AreaBean getArea() {
		return area;
	}

	public void setArea(AreaBean area) {
		this.area = area;
	}

	/**
	 * Check for null before reading authStatus or memo, since this getter creates nothing.
	 */
	public IdCard getIdcard() {
		return idcard;
	}

	public void setIdcard(IdCard idcard) {
		this.idcard = idcard;
	}

	/**
	 * Never null: the rank is made on first use, so its name can be set from the member info.
	 */
	public BaseItem getMemberRank() {
		// Lazy creation means the first call changes the object: a Gson dump taken after it
		// includes an empty memberRank, while one taken before omits the field, since Gson skips
		// null fields by default.
		if (memberRank == null) {
			memberRank = new BaseItem();
		}
		return memberRank;
	}

	/**
	 * Passing null here is undone by the next getMemberRank, which creates a fresh empty BaseItem.
	 */
	public void setMemberRank(BaseItem memberRank) {
		this.memberRank = memberRank;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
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

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getDeliveryId() {
		return deliveryId;
	}

	public void setDeliveryId(String deliveryId) {
		this.deliveryId = deliveryId;
	}
}
