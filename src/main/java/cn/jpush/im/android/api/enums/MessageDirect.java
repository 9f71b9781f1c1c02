/*
 * Whether a message is one being sent or one received.
 */
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
	send, receive
}
