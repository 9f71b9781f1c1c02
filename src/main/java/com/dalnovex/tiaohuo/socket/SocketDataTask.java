/*
 * Runs one socket request off the main thread through its own SocketClient and reports progress to
 * an optional Handler with ConnectState codes. It sends CONNECTING when work starts, then
 * CONNECT_SUCCESS with the reply string or CONNECT_FAIL when the reply is empty, or CONNECT_CANCEL
 * when cancel is called. The request mode defaults to Method.CLS, and parameters are gathered
 * before execute is called.
 */
package com.dalnovex.tiaohuo.socket;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalnovex.tiaohuo.Configs.ConnectState;

import java.util.ArrayList;
import java.util.List;

public class SocketDataTask extends AsyncTask<String, Void, String> {

	private Handler handler = null;

	private List<Parameter> params;

	/**
	 * 查询方式
	 */
	private String method;
	
	/**
	 * 查询时的数据语句
	 */
	private String request;
	
	private SocketClient client;

	private Object tag;
	
	public SocketDataTask(String request, Handler handler) {
		this.method = Method.CLS;
		this.request = request;
		this.handler = handler;
		this.params = new ArrayList<Parameter>();
		this.client = new SocketClient();
	}
	
	public SocketDataTask(String method, String request, Handler handler) {
		this.method = method;
		this.request = request;
		this.handler = handler;
		this.params = new ArrayList<Parameter>();
		this.client = new SocketClient();
	}
	
	public SocketDataTask(String method, String request, List<Parameter> params, Handler handler) {
		this.method = method;
		this.request = request;
		this.params = params;
		this.handler = handler;
		this.client = new SocketClient();
	}
	
	/**
	 * 设置超时（当前不生效）
	 */
	public void setSocketTimeout(int timeOut){
		
	}

	/**
	 * 设置用于区分request的tag
	 */
	public void setTag(Object o){
		this.tag = o;
	}
	
	/**
	 * 获取用于区分request的tag
	 */
	public Object getTag(){
		// Without an explicit tag, the request string itself identifies the task.
		return tag==null?request:tag;
	}
	
	/**
	 * 设置参数
	 */
	public void setParams(List<Parameter> params) {
		this.params = params;
	}
	
	/**
	 * 加入参数
	 */
	public void setParam(String key, String type, String value) {
		Parameter parameter = new Parameter(key, type, value);
		params.add(parameter);
	}
	
	/**
	 * 取消当前任务
	 *
	 */
	public void cancel(){
		if(this!=null){
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the handler
			// gets CONNECT_CANCEL from here rather than a success or fail message.
			this.cancel(true);
			
			if(client!=null){
				client.stopRequest();
				client = null;
			}
			
			if(handler!=null){
				Message msg = handler.obtainMessage();
				msg.what = ConnectState.CONNECT_CANCEL;
				handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	protected String doInBackground(String... arg0) {
		// Sent from the worker thread; the Handler delivers it on its own looper.
		if(null!=handler) handler.sendEmptyMessage(ConnectState.CONNECTING);
		return client.request(method, request, params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(null!=handler){
			Message msg = handler.obtainMessage();
			if(!TextUtils.isEmpty(result)) msg.what = ConnectState.CONNECT_SUCCESS;
			else msg.what = ConnectState.CONNECT_FAIL;
			msg.obj = result;
			handler.sendMessage(msg);
		}
		// Dropping the handler stops the finished task from holding a reference to the caller.
		handler = null;
	}
}
