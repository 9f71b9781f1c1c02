package com.dalnovex.tiaohuo.ui.chat.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A system message pushed as a JPush custom message and kept in the local database by ChatHelper.
 */
public class MsgBean {
	private String id;
	private String title;
	private String content;
	private String url;
	private long createTime;
	private boolean read;

	/**
	 * Reads id, title, content, url and createTime (ms) from the pushed JSON. Text that is not JSON
	 * becomes the content. A missing id takes the receive time, since the id is saved as the key and
	 * used as a number for the notification.
	 */
	public static MsgBean parse(String json) {
		MsgBean bean = new MsgBean();
		if (json == null) {
			json = "";
		}
		try {
			JSONObject obj = new JSONObject(json);
			bean.setId(obj.optString("id", null));
			bean.setTitle(obj.optString("title", null));
			bean.setContent(obj.optString("content", null));
			bean.setUrl(obj.optString("url", null));
			bean.setCreateTime(obj.optLong("createTime", 0));
		} catch (JSONException e) {
			e.printStackTrace();
			bean.setContent(json);
		}
		if (bean.getId() == null || bean.getId().length() == 0) {
			bean.setId(String.valueOf(System.currentTimeMillis()));
		}
		return bean;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
