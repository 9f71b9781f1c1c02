/*
 * Adds a flag to the inherited group id and member list; the constructor's isContainsAdmin value
 * is what containsGroupOwner returns.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public class GroupMemberExitEvent extends GroupMemberChangeEvent {

	private boolean containsGroupOwner;

	public GroupMemberExitEvent(long groupId, List<String> members,
			boolean isContainsAdmin) {
		super(groupId, members);
		this.containsGroupOwner = isContainsAdmin;
	}

	public boolean containsGroupOwner() {
		return containsGroupOwner;
	}

}
