package com.dalnovex.tiaohuo.ui;

import cn.jpush.android.im.ImTransport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A socket in place of the IM server that keeps the bodies of the IM login requests (cmd 1) the app sends. */
class ImLogins implements AutoCloseable {
	private final ServerSocket server;
	private final BlockingQueue<JsonObject> logins = new LinkedBlockingQueue<JsonObject>();
	private final String host = ImTransport.host;
	private final int port = ImTransport.port;

	ImLogins() throws IOException {
		ImTransport.close();
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ImTransport.host = "127.0.0.1";
		ImTransport.port = server.getLocalPort();
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					try {
						while (true) {
							byte[] frame = new byte[in.readInt()];
							in.readFully(frame);
							JsonObject o = JsonParser.parseString(new String(frame, StandardCharsets.UTF_8)).getAsJsonObject();
							if (o.get("cmd").getAsInt() == 1) {
								logins.add(o.getAsJsonObject("body"));
							}
						}
					} catch (IOException e) {
						// connection closed; wait for the next one
					}
				}
			} catch (IOException e) {
				// server closed
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The next IM login body ({username, password}), or null when none comes within 5 s. */
	JsonObject next() throws InterruptedException {
		return logins.poll(5, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws IOException {
		ImTransport.close();
		ImTransport.host = host;
		ImTransport.port = port;
		server.close();
	}
}
