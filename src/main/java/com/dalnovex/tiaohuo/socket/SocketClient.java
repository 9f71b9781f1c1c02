package com.dalnovex.tiaohuo.socket;

import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the store's report server at Configs.ip:Configs.port (read at each request).
 *
 * Wire format, one request per TCP connection, all text UTF-8:
 * <pre>
 * client -> server: one line of JSON, ended by "\n":
 *   {"method":"classname","request":"TMBSaleReport",
 *    "params":[{"key":"tenantId","type":"integer","value":"100000042"},
 *              {"key":"username","type":"string","value":"alice"}, ...]}
 *   method is a Method constant (classname, sql or message); request names the report; each
 *   parameter keeps its order, its type ("integer" or "string") and its value as text (an
 *   integer parameter may be "" when the caller has no value).
 * server -> client: one line of JSON, ended by "\n" or by closing the connection:
 *   {"type":"success","content":"{\"data\":[{...},{...}]}"}
 *   content is JSON text (or an object) holding the rows under "data"; on a failure type is
 *   another word (e.g. "error") and content the message.
 * </pre>
 * The client closes the connection after the reply. request returns the reply line, or "" when
 * the server cannot be reached, times out (10 s to connect, 30 s to read) or the request is
 * stopped.
 */
public class SocketClient {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	private volatile Socket socket;
	private volatile boolean stopped;

	/**
	 * Sends one request and blocks until its reply; "" on any failure.
	 */
	public String request(String method, String request, List<Parameter> params) {
		Socket s = new Socket();
		socket = s;
		try {
			if (stopped) {
				return "";
			}
			JSONObject o = new JSONObject();
			o.put("method", method);
			o.put("request", request);
			JSONArray array = new JSONArray();
			if (params != null) {
				for (Parameter p : params) {
					JSONObject po = new JSONObject();
					po.put("key", p.getKey());
					po.put("type", p.getType());
					po.put("value", p.getValue() == null ? "" : p.getValue());
					array.put(po);
				}
			}
			o.put("params", array);
			Logger.d("socket " + Configs.ip + ":" + Configs.port + " " + o);

			s.connect(new InetSocketAddress(Configs.ip, Configs.port), CONNECT_TIMEOUT);
			s.setSoTimeout(READ_TIMEOUT);
			OutputStream out = s.getOutputStream();
			out.write((o.toString() + "\n").getBytes("UTF-8"));
			out.flush();

			InputStream in = new BufferedInputStream(s.getInputStream());
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != '\n') {
				reply.write(b);
			}
			String result = reply.toString("UTF-8").trim();
			Logger.d("socket reply " + result);
			return stopped ? "" : result;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		} finally {
			close(s);
			socket = null;
		}
	}

	/**
	 * Ends the request in flight (its request call then returns ""), or the next one before it
	 * connects.
	 */
	public void stopRequest() {
		stopped = true;
		close(socket);
	}

	private static void close(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
