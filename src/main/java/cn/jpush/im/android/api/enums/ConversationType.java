package cn.jpush.im.android.api.enums;

/**
 * Kind of conversation; the names are the "target_type" values of the message protocol.
 */
public enum ConversationType {
	single, group
}
