/*
 * Subclass that passes the group id and member list unchanged to GroupMemberChangeEvent.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public class GroupMemberAddedEvent extends GroupMemberChangeEvent {

	public GroupMemberAddedEvent(long groupId, List<String> members) {
		super(groupId, members);
	}

}
