package org.dalnovex.lib.media;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.dalnovex.lib.http.CCHttpClient;
import org.dalnovex.lib.http.VideoHttpClient;
import org.dalnovex.lib.util.AppUtils;
import org.dalnovex.lib.util.ByteUtils;

/**
 * Receives one camera's live stream and hands its packets on: video to the video callback
 * (VideoDecodeThread), audio to the audio callback (AudioDecodeThread, when set), status to the
 * message callback.
 * <p>
 * Wire format (all integers little-endian, as ByteUtils):
 * <ol>
 * <li>Stream server lookup, HTTP on the video web server (VideoHttpClient.setAddr):
 * GET http://&lt;webAddress&gt;/GetVideoAddressHandler?sxtid=&lt;cameraId&gt; (CCHttpClient.getFSServer).
 * Body (text): "host:port" of the stream server, or "offline" when the camera is off line.
 * An empty body or an HTTP failure counts as a failed connection attempt.</li>
 * <li>TCP to host:port. The client sends once, UTF-8:
 * {@code PLAY<!ROW><username><!ROW><cameraId><!ROW>}</li>
 * <li>The server then sends packets until either side closes:
 * <pre>
 *   0-3   magic: "RYDV" H.264 video, "RVDV" DVR video, "RVDA" audio ("SPXA" is read and dropped)
 *   4-7   int N: payload length, 0 &lt;= N &lt;= 4 MiB
 *   8-11  int: video = resolution index into MediaUtil.wight/height (0 = 160x120, 3 = 352x288);
 *              audio = sequence number (not used)
 *   12..  N payload bytes: video = one encoded frame for X264Com.decode (the stand-in codec's
 *              frame: int width, int height, width*height RGB565 pixels, 2 bytes each);
 *              audio = G.711 A-law, 8 kHz mono
 *   then  the 6 bytes "&lt;!ROW&gt;" (MediaUtil.TOKEN) closing the packet
 * </pre>
 * A packet with an unknown magic, a bad length or no closing "&lt;!ROW&gt;" is skipped up to the
 * next "&lt;!ROW&gt;". The callbacks get the packet without its closing token (header + payload,
 * len = 12 + N).</li>
 * <li>No packet for 10 s, a read error or the end of the stream: the client reconnects (from the
 * lookup) after 1 s. After 3 attempts in a row without a packet it gives up.</li>
 * </ol>
 * Status reaches the message callback only as: VIDEO_START (0) before the first connection,
 * VIDEO_RECONNECT (2) before each new attempt, VIDEO_MAX_CONNECT_TIME (3) when giving up,
 * VIDEO_DOWNLINE (6) when the lookup answers "offline". The screen gets the frames through
 * VideoDecodeThread's onShow.
 */
public class RecvThread implements Runnable {
	public static final int HEADER_LEN = 12;
	private static final int MAX_PACKET = 4 * 1024 * 1024;
	private static final int MAX_CONNECT = 3;
	private static final int TIMEOUT = 10000;
	private final String username;
	private final String cameraId;
	private final long id;
	private volatile boolean isWork = true;
	private volatile Socket socket;
	private volatile MediaDataCallback videoCallback;
	private volatile MediaDataCallback audioCallback;
	private volatile MediaDataCallback messageCallback;
	private byte[] buf = new byte[64 * 1024];

	public RecvThread(String username, String cameraId, long id) {
		this.username = username == null ? "" : username;
		this.cameraId = cameraId == null ? "" : cameraId;
		this.id = id;
	}

	public void setVideoCallback(MediaDataCallback callback) {
		videoCallback = callback;
	}

	public void setAudioCallback(MediaDataCallback callback) {
		audioCallback = callback;
	}

	public void setMessageCallback(MediaDataCallback callback) {
		messageCallback = callback;
	}

	/**
	 * 停止接收并关闭连接
	 */
	public void release() {
		isWork = false;
		videoCallback = null;
		audioCallback = null;
		messageCallback = null;
		closeSocket();
	}

	@Override
	public void run() {
		sendMessage(MediaUtil.VIDEO_START, "正在连接视频...");
		int attempt = 0;
		while (isWork) {
			String server = lookup();
			if ("offline".equalsIgnoreCase(server)) {
				sendMessage(MediaUtil.VIDEO_DOWNLINE, "摄像头已离线");
				break;
			}
			if (server.length() > 0 && receive(server)) {
				attempt = 0;
			}
			closeSocket();
			if (!isWork) {
				break;
			}
			attempt++;
			if (attempt >= MAX_CONNECT) {
				sendMessage(MediaUtil.VIDEO_MAX_CONNECT_TIME, "视频连接失败，请稍后再试");
				break;
			}
			sendMessage(MediaUtil.VIDEO_RECONNECT, "正在重新连接(" + attempt + ")...");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		closeSocket();
		AppUtils.write("recv thread end = " + id);
	}

	/** 获取流媒体服务器地址 host:port，"offline"，失败时为"" */
	private String lookup() {
		String web = VideoHttpClient.getInstance().getAddr();
		if (web.length() == 0) {
			return "";
		}
		String result;
		synchronized (CCHttpClient.class) {
			CCHttpClient client = CCHttpClient.getInstance();
			client.setAddress(web);
			result = client.getFSServer(cameraId);
		}
		return result == null ? "" : result.trim();
	}

	/**
	 * 连接流媒体服务器并接收数据，直到出错或停止
	 * @return 是否收到过数据包
	 */
	private boolean receive(String server) {
		boolean got = false;
		try {
			int colon = server.lastIndexOf(':');
			String host = server.substring(0, colon);
			int port = Integer.parseInt(server.substring(colon + 1).trim());
			Socket s = new Socket();
			socket = s;
			if (!isWork) {
				return false;
			}
			s.connect(new InetSocketAddress(host, port), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			OutputStream out = s.getOutputStream();
			String token = new String(MediaUtil.TOKEN, "US-ASCII");
			out.write(("PLAY" + token + username + token + cameraId + token).getBytes("UTF-8"));
			out.flush();
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			byte[] tail = new byte[MediaUtil.TOKEN.length];
			while (isWork) {
				in.readFully(buf, 0, HEADER_LEN);
				int len = ByteUtils.byte2int(buf, 4);
				boolean video = MediaUtil.isVideo(buf);
				boolean audio = MediaUtil.isAudio(buf);
				if ((!video && !audio) || len < 0 || len > MAX_PACKET) {
					AppUtils.write("recv " + id + ": bad packet header");
					skipToToken(in);
					continue;
				}
				if (buf.length < HEADER_LEN + len) {
					buf = Arrays.copyOf(buf, HEADER_LEN + len);
				}
				in.readFully(buf, HEADER_LEN, len);
				in.readFully(tail);
				if (!Arrays.equals(tail, MediaUtil.TOKEN)) {
					AppUtils.write("recv " + id + ": packet not closed by <!ROW>");
					skipToToken(in);
					continue;
				}
				got = true;
				MediaDataCallback cb = video ? videoCallback
						: (buf[0] == 'R' ? audioCallback : null);
				if (cb != null && isWork) {
					cb.onData(buf, HEADER_LEN + len);
				}
			}
		} catch (EOFException e) {
			AppUtils.write("recv " + id + ": stream closed");
		} catch (IOException e) {
			AppUtils.write("recv " + id + ": " + e);
		} catch (RuntimeException e) {
			AppUtils.write("recv " + id + ": bad stream server address " + server);
		}
		return got;
	}

	/** 跳过数据直到下一个 "<!ROW>" 之后 */
	private void skipToToken(DataInputStream in) throws IOException {
		byte[] token = MediaUtil.TOKEN;
		int matched = 0;
		while (matched < token.length) {
			byte b = in.readByte();
			if (b == token[matched]) {
				matched++;
			} else {
				matched = b == token[0] ? 1 : 0;
			}
		}
	}

	private void sendMessage(int index, String text) {
		MediaDataCallback cb = messageCallback;
		if (isWork && cb != null) {
			cb.onMessage(index, text);
		}
	}

	private void closeSocket() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
