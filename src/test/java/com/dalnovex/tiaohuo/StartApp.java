package com.dalnovex.tiaohuo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ShopServer;

/**
 * The app's start command (see README): starts the shop server stand-in on loopback at the
 * address the app's settings name (assets resource/config.properties), starts WelcomeActivity
 * from the launcher and follows each screen until HomeActivity, printing each screen's class and
 * visible texts and saving a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private int shot;

	@Test
	public void start() throws Exception {
		System.setProperty("amap.lat", "30.274");
		System.setProperty("amap.lng", "120.155");
		ShopServer shop = new ShopServer(Integer.parseInt(Configs.host.replaceAll(".*:(\\d+)/.*", "$1")), "stubs/standin/shop.json");
		shop.start();
		try {
			Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			show(welcome);
			AppTestBase.waitUntil(() -> welcome.findViewById(R.id.linear_start) != null || welcome.isFinishing());
			if (!welcome.isFinishing()) {
				show(welcome);
				welcome.findViewById(R.id.linear_start).performClick();
			}
			Activity home = AppTestBase.next(welcome, HomeActivity.class);
			AppTestBase.waitUntil(() -> true);
			show(home);
		} finally {
			shop.stop();
		}
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName());
		for (String text : AppTestBase.texts(root)) {
			System.out.println("   " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   -> " + file);
	}
}
