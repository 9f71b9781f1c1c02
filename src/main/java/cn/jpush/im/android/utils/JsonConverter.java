package cn.jpush.im.android.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Gson wrapper. Plain Gson: fields are mapped whether or not they carry @Expose.
 */
public class JsonConverter {
	private static final Gson gson = new Gson();

	public static String toJson(Object o) {
		return gson.toJson(o);
	}

	public static JsonElement toJsonTree(Object o) {
		return gson.toJsonTree(o);
	}

	public static <T> T fromJson(String json, TypeToken<T> type) {
		return gson.fromJson(json, type.getType());
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public static <T> T fromJsonTree(JsonElement json, TypeToken<T> type) {
		return gson.fromJson(json, type.getType());
	}

	/** A JSON object as a map; nested objects become maps, numbers doubles. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map parseMap(JsonElement json, TypeToken<Map> type) {
		return (Map) gson.fromJson(json, type.getType());
	}
}
