/* Stand-in for the UpYun SDK as shaded into the JMessage SDK (outside code, not served):
 * file-type code of a file from its first bytes: 1 JPEG, 2 PNG, 3 GIF, 4 BMP, 0 other. */
package com.upyun.jpush.api.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class b {
	public static int a(File file) throws IOException {
		byte[] h = new byte[8];
		InputStream in = new FileInputStream(file);
		int n;
		try {
			n = in.read(h);
		} finally {
			in.close();
		}
		if (n >= 3 && (h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8 && (h[2] & 0xff) == 0xFF) {
			return 1;
		}
		if (n >= 4 && (h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
			return 2;
		}
		if (n >= 3 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F') {
			return 3;
		}
		if (n >= 2 && h[0] == 'B' && h[1] == 'M') {
			return 4;
		}
		return 0;
	}
}
