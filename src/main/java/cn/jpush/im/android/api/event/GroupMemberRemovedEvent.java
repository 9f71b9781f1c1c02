/*
 * Passes the group id and member list straight to GroupMemberChangeEvent, adding no state.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public class GroupMemberRemovedEvent extends GroupMemberChangeEvent {
	public GroupMemberRemovedEvent(long groupId, List<String> members) {
		super(groupId, members);
	}
}
