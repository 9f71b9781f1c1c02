package cn.jpush.im.android.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File helpers of the media upload.
 */
class FileUtil {
	/** MD5 of the file's bytes, or an empty array when it cannot be read. */
	static byte[] digest(String path) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return md.digest();
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
