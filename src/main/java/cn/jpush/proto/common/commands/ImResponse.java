/*
 * Adds the decoded IM packet to a push frame; code is the transport status, while the IM result
 * code lives in protocol.
 */
package cn.jpush.proto.common.commands;

import cn.jpush.proto.common.imcommands.ImProtocol;

/**
 * A push packet carrying an IM packet.
 */
public class ImResponse extends JResponse {
	private final ImProtocol protocol;

	public ImResponse(int code, long rid, ImProtocol protocol) {
		super(code, rid);
		this.protocol = protocol;
	}

	public ImProtocol getProtocol() {
		return protocol;
	}

	@Override
	public String toString() {
		return "ImResponse{code=" + code + ", rid=" + getHead().getRid() + ", protocol=" + protocol + "}";
	}
}
