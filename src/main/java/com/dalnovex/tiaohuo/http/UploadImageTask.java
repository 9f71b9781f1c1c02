/*
 * Posts one local file's raw bytes to a url off the UI thread and hands the response body to a
 * Handler as a message with what 291. The first two parameters are the url and the file path; any
 * further ones are query pieces joined onto the url.
 */
package com.dalnovex.tiaohuo.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dalnovex.tiaohuo.helper.Logger;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 上传图片任务
 * 
 */
public class UploadImageTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "UploadImageTask";
	private Handler handler;

	public UploadImageTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		// Without both a url and a path nothing is sent, and the handler gets "".
		if (params.length < 2) {
			return "";
		}

		String result = "";
		String url = params[0];
		File file = new File(params[1]);

		if (params.length > 2) {
			url += "?";
			for (int i = 2; i < params.length; i++) {
				url += params[i] + "&";
			}

			url = url.substring(0, url.length()-1);
		}

		result = upload(url, file);

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		Logger.d("upload result = " + result);

		if (handler != null) {
			Message m = new Message();
			m.what = 291;
			m.obj = result;
			handler.sendMessage(m);
		}
	}

	private String upload(String url, File file) {
		String re = "";

		try {
			HttpPost request = new HttpPost(url);
			DefaultHttpClient httpClient = HttpClientUtil.getHttpClient(30);
			// The whole file is the request body, typed binary/octet-stream.
			FileEntity entity = new FileEntity(file, "binary/octet-stream");

			request.setEntity(entity);
			entity.setContentEncoding("binary/octet-stream");
			HttpResponse response = httpClient.execute(request);

			int resCode = response.getStatusLine().getStatusCode();

			// Only a 200 reply yields a body; any other status code or any exception gives "".
			if (resCode == 200) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity == null) {
					re = "";
				} else {
					re = EntityUtils.toString(resEntity, "UTF-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return re;
	}
}
