/*
 * Carries no fields; an instance conveys nothing beyond its own type.
 */
package cn.jpush.im.android.api.event;

public class ConversationRefreshEvent {

	public ConversationRefreshEvent() {
	}

}
