/*
 * Abstract base holding a group id and a list of member strings, both set once at construction;
 * the list reference is stored as given.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public abstract class GroupMemberChangeEvent {

	private long groupID;
	private List<String> members;

	public GroupMemberChangeEvent(long groupID, List<String> members) {
		this.groupID = groupID;
		this.members = members;
	}

	public long getGroupID() {
		return groupID;
	}
	
	public List<String> getMembers() {
		return members;
	}

}
