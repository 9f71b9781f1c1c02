/*
 * Runs one HTTP GET or POST through HttpClientUtil off the UI thread and reports to a Handler. It
 * sends CONNECTING when the work starts, then CONNECT_SUCCESS or CONNECT_FAIL with the response
 * text, or CONNECT_CANCEL from cancel(). Parameters can come from a map and from a name-value
 * list; formatParams merges the two, map first. GET sends them as an encoded query string, while
 * POST passes the merged list. getTag is the key under which RequestManage tracks the task.
 */
package com.dalnovex.tiaohuo.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalnovex.tiaohuo.Configs.ConnectState;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.ValidateHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 异步请求任务类，参数可通过setParam/setParameter以key-value形式添加
 */
public class RequestDataTask extends AsyncTask<String, Void, String> {

	private int method; // 请求数据方式
	private String url; // 请求路径
	private Map<String, String> params; // 请求参数
	private Handler handler = null; // 请求后返回结果的handler
	/**
	 * Second parameter source, filled by setParameter and appended after the map entries.
	 */
	private List<NameValuePair> paramList;
	/**
	 * Key for RequestManage; when null, the url is used instead.
	 */
	private Object tag;

	/**
	 * Values for method; any other value sends no request and ends in CONNECT_FAIL.
	 */
	public class Method {
		public static final int GET = 0;
		public static final int POST = 1;
	}

	/**
	 * 初始化方法GET
	 */
	public RequestDataTask(String url, Handler handler) {
		method = Method.GET;
		this.url = url;
		this.handler = handler;
		this.params = new HashMap<String, String>();
		this.paramList = new ArrayList<NameValuePair>();
	}

	// 初始化方法，指定请求方式
	public RequestDataTask(int method, String url, Handler handler) {
		this.method = method;
		this.url = url;
		this.handler = handler;
		this.params = new HashMap<String, String>();
		this.paramList = new ArrayList<NameValuePair>();
	}

	public RequestDataTask(int method, String url, List<NameValuePair> params, Handler handler) {
		this.method = method;
		this.url = url;
		this.handler = handler;
		// The caller's list is kept as it is, so setParameter adds to that same list.
		this.paramList = params;
		this.params = new HashMap<String, String>();
	}

	public RequestDataTask(int method, String url, Map<String, String> params, Handler handler) {
		this.method = method;
		this.url = url;
		// The caller's map is kept, so setParam writes into it.
		this.params = params;
		this.handler = handler;
		this.paramList = new ArrayList<NameValuePair>();
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		// Without a tag the url is the key, so two tasks to the same url share one entry in
		// RequestManage.
		return tag == null ? url : tag;
	}

	// 设置提交的post数据
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	// 设置提交的post数据key-value
	public void setParam(String key, String value) {
		this.params.put(key, value);
	}

	public void setParameter(String name, String value) {
		paramList.add(new BasicNameValuePair(name, value));
	}

	/**
	 * 取消该Task, 当Activity结束或者需要取消时，Activity中调用该方法才有效
	 */
	public void cancel() {
		if (this != null) {
			// cancel(true) may interrupt the background work, and AsyncTask then skips
			// onPostExecute, so CONNECT_CANCEL takes the place of the success or fail message.
			this.cancel(true);
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = ConnectState.CONNECT_CANCEL;
				handler.sendMessage(msg);
			}
		}
	}

	private List<NameValuePair> formatParams() {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();

		// HashMap order is not defined, so map parameters may go out in any order; a name present
		// in both the map and the list is sent twice.
		if (params != null && params.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				formparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}

		formparams.addAll(paramList);

		return formparams;
	}

	private String paramsToString() {
		List<NameValuePair> formparams = formatParams();

		String param = "";

		for (NameValuePair nameValuePair : formparams) {
			try {
				param += URLEncoder.encode(nameValuePair.getName(), "UTF-8") + "="
						+ URLEncoder.encode(String.valueOf(nameValuePair.getValue()), "UTF-8") + "&";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		int lastIndex = param.lastIndexOf("&");

		// Names and values are URL-encoded (UTF-8) and the trailing '&' trimmed. For example, {a=1}
		// plus [b=x y] gives "a=1&b=x+y". No params gives "".
		if (lastIndex > 0) {
			param = param.substring(0, lastIndex);
		}

		return param;
	}

	/**
	 * Logs the parameters unencoded, joined the same way as in paramsToString.
	 */
	private void log(List<NameValuePair> params) {
		String param = "";
		for (NameValuePair nameValuePair : params) {
			param += nameValuePair.getName() + "=" + nameValuePair.getValue() + "&";
		}

		int lastIndex = param.lastIndexOf("&");
		if (lastIndex > 0) {
			param = param.substring(0, lastIndex);
		}
		Logger.d(param);
	}

	@Override
	protected String doInBackground(String... values) {
		// Sent from the background thread; the handler delivers it on its own looper.
		if (handler != null) { // 开始执行时，发送开始消息
			handler.sendEmptyMessage(ConnectState.CONNECTING);
		}

		String result = "";

		Logger.d(url);
		if (method == Method.POST) {
			List<NameValuePair> params = formatParams();
			log(params);

			result = HttpClientUtil.post(url, params);
		} else if (method == Method.GET) {
			String param = paramsToString();
			Logger.d(param);
			// The query is appended only when it is non-empty, so a bare url gets no trailing '?'.
			if (!TextUtils.isEmpty(param)) {
				result = HttpClientUtil.get(url + "?" + param);
			} else {
				result = HttpClientUtil.get(url);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		Logger.d(result + "");

		if (handler != null) {
			Message msg = handler.obtainMessage();
			// An empty or null response counts as a failure; the text is attached to the message
			// either way.
			if (!ValidateHelper.isEmpty(result)) { // 成功
				msg.what = ConnectState.CONNECT_SUCCESS;
			} else { // 失败
				msg.what = ConnectState.CONNECT_FAIL;
			}
			msg.obj = result;
			handler.sendMessage(msg);
		}
		// Cleared so that a later cancel() sends nothing.
		handler = null; // 请求后返回结果后，释放Handler
	}
}
