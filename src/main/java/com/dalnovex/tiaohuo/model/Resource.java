package com.dalnovex.tiaohuo.model;

import android.content.Context;

import com.dalnovex.tiaohuo.Configs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The brand settings of this build, read by init from the asset file resource/config.properties
 * (UTF-8 "key=value" lines):
 * <pre>
 * app_name  name shown in titles and notifications
 * host      main site, e.g. http://www.shop.example/
 * uic       user centre, e.g. http://uic.shop.example/
 * domain    cookie domain, e.g. .shop.example
 * welcome   asset path of the splash picture, e.g. resource/welcome.png
 * </pre>
 * The guide pages shown on the first run are the files under the asset folder resource/start/.
 * A key missing from the file keeps its default: host, uic and domain from Configs, app_name
 * from the application label, welcome "resource/welcome.png".
 */
public class Resource {
	public static final String CONFIG = "resource/config.properties";
	public static final String START_DIR = "resource/start";

	public static Map<String, String> res = new HashMap<String, String>();

	public static void init(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("host", Configs.host);
		map.put("uic", Configs.uic);
		map.put("domain", Configs.domain);
		map.put("app_name", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
		map.put("welcome", "resource/welcome.png");
		InputStream in = null;
		try {
			in = context.getAssets().open(CONFIG);
			Properties p = new Properties();
			p.load(new InputStreamReader(in, "UTF-8"));
			for (String key : p.stringPropertyNames()) {
				map.put(key, p.getProperty(key).trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		res = map;
	}

	/**
	 * Names of the guide pages under resource/start/, in name order; an empty array when there
	 * are none.
	 */
	public static String[] getStartPages(Context context) {
		try {
			String[] files = context.getAssets().list(START_DIR);
			if (files == null) {
				return new String[0];
			}
			Arrays.sort(files);
			return files;
		} catch (IOException e) {
			e.printStackTrace();
			return new String[0];
		}
	}
}
