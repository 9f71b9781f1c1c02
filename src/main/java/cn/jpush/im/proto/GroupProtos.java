package cn.jpush.im.proto;

/**
 * Entities of group packets: CreateGroupResponse (reply to command 8) {"groupId":long}.
 */
public final class GroupProtos {
	private GroupProtos() {
	}

	public static final class CreateGroupResponse {
		private long groupId;

		public long getGroupId() {
			return groupId;
		}

		@Override
		public String toString() {
			return "CreateGroupResponse{groupId=" + groupId + "}";
		}
	}
}
