package cn.jpush.proto.common.commands;

/**
 * A packet from the push connection: transport status (0 = ok) and header with the request id.
 */
public class JResponse {
	public int code;
	private final Head head;

	public JResponse(int code, long rid) {
		this.code = code;
		this.head = new Head(rid);
	}

	public Head getHead() {
		return head;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{code=" + code + ", rid=" + head.rid + "}";
	}

	public static final class Head {
		private final long rid;

		Head(long rid) {
			this.rid = rid;
		}

		public long getRid() {
			return rid;
		}
	}
}
