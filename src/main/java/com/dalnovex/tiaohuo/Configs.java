/*
 * Holds app-wide settings: server addresses, keys and the socket address as static fields, plus
 * nested groups of constants. The string groups name states and values that code compares by exact
 * spelling, and ConnectState supplies the integer codes BaseHandler switches on.
 */
package com.dalnovex.tiaohuo;

/**
 * 配置
 */
public class Configs {
	/**
	 * domain, host, uic, ip and port are not final, so they can be reassigned at run time and
	 * every reader sees the current value.
	 */
	public static String domain = ".shop.example";
	public static String host = "http://www.shop.example/";
	public static String uic = "http://uic.shop.example/";
	public static final String BROADCAST_WEB = "com.bravetec.lib.web";
	// 传给客户 的出厂钥匙 生成钥匙
	public static final String generateKey = "GENERATE_KEY_PLACEHOLDER";
	// 解析地址钥匙
	public static final String locationKey = "LOCATION_KEY_PLACEHOLDER";
	public static String ip = "203.0.113.10";
	public static int port = 1024;

	/**
	 * Generic result strings; SUCCESS and FAIL share their spelling with values in StoreStatus and
	 * AuthorState.
	 */
	public static final String USER_INFO = "user-info";
	public static final String SUCCESS = "success";
	public static final String FAIL = "fail";
	public static final String CANCEL = "cancel";
	public static final String ERROR = "error";

	public class ConnectState {
		/**
		 * Values for Message.what matched in BaseHandler.handleMessage; they must stay distinct,
		 * or that switch no longer compiles.
		 */
		public static final int CONNECTING = 0;
		public static final int CONNECT_FAIL = 1;
		public static final int CONNECT_SUCCESS = 2;
		public static final int NETWORK_ERROR = 3;
		public static final int CONNECT_CANCEL = 4;
	}

	public class AuthorState {

		/**
		 * Several groups reuse "none", "wait", "success" and "fail", so a bare string cannot tell
		 * which group it came from.
		 */
		public static final String AUTHENTICATE_STATE1 = "none"; // 未绑定
		public static final String AUTHENTICATE_STATE2 = "wait"; // 待审核
		public static final String AUTHENTICATE_STATE3 = "success"; // 通过
		public static final String AUTHENTICATE_STATE4 = "fail"; // 未通过
	}

	public class BindState {
		public static final String BIND_STATE1 = "none"; // 未绑定parent
		public static final String BIND_STATE2 = "binded";// 绑定
		public static final String BIND_STATE3 = "unbind";// 解绑
	}

	public class StoreStatus {
		public static final String NONE = "none"; // 未开业
		public static final String WAIT = "wait"; // 审核中
		public static final String SUCCESS = "success"; // 通过
		public static final String FAIL = "fail"; // 未通过

	}

	public class ImageSource {
		public static final String NETWORK = "network";
		public static final String SDCARD = "sdcard";
	}

	public class Gender {

		public static final String GENDER_STATE1 = "male"; // 男
		public static final String GENDER_STATE2 = "female"; // 女

	}

	public class Role {
		public static final String Role_STATE1 = "ordinaryMember"; // 普通会员
		public static final String Role_STATE2 = "installer"; // 装机员
		public static final String Role_STATE3 = "vendors"; // 商家

	}

	/**
	 * Constant names and values differ, as CALLCHAT is "open" and TRADE_OPEN is "trade", so match
	 * on the value, with its case.
	 */
	public class Protocol {
		public static final String LOCATION = "location";
		public static final String PROTOCOL = "dalnovex";
		public static final String NEARTENANTLIST = "nearTenantList";
		public static final String LOGIN = "login";
		public static final String LISTCART = "listCart";
		public static final String TRADE_OPEN = "trade";
		public static final String CALLCHAT = "open";
		public static final String CALLPAY = "call_pay";
		public static final String BACK = "back";
		public static final String REOPEN = "reOpen";
		public static final String APPBACK = "appback";
		public static final String SHOWMAP = "showMap";
		public static final String SCANFUNC = "scanFunc";
		public static final String PAYSERVICE = "payservice";
		public static final String SHAREPRODUCT = "shareProduct";
		public static final String ADDCART = "addCart";

		public static final String GET_RECEIVERS = "getReceivers";

		public static final String VIDEO = "viewVideo";
	}
}
