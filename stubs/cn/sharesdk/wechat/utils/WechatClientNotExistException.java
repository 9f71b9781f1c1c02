/* Stand-in for the ShareSDK WeChat platform (outside code, not served): given to onError when the
 * WeChat app is not installed. Callers match it by simple name. */
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public WechatClientNotExistException() {
		super("WeChat client is not installed");
	}
}
