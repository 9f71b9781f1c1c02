/*
 * Holds a custom message body as free key/value pairs in one map; values set one at a time or
 * merged in bulk all land in that map, and getAllValues hands out the map itself, so changes made
 * through it change the content.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.util.HashMap;
import java.util.Map;

/**
 * Free key/value content. On the wire the values themselves form the message body.
 */
public class CustomContent extends MessageContent {
	private Map<String, Object> values = new HashMap<String, Object>();

	public CustomContent() {
		contentType = ContentType.custom;
	}

	/**
	 * A null map is ignored; keys already present are overwritten, and keys absent from map are
	 * kept.
	 */
	public void setAllValues(Map<String, ? extends Object> map) {
		if (map != null) {
			values.putAll(map);
		}
	}

	public Map<String, Object> getAllValues() {
		return values;
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, Object value) {
		values.put(key, value);
	}

}
