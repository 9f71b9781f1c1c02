package cn.jpush.im.proto;

/**
 * A text field of an IM packet.
 */
public final class TextBytes {
	private final String text;

	public TextBytes(String text) {
		this.text = text == null ? "" : text;
	}

	public String toText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
