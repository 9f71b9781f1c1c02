/* Stand-in for the image-crop library com.chenxi.module.crop (outside code, not served). There is
 * no crop screen: start() crops the source image to its largest centred square (asSquare), writes
 * it as JPEG to the destination Uri and answers, on the main looper, through the activity's
 * onActivityResult with request code 6709: RESULT_OK and the output Uri (getOutput), or 404 and
 * the error (getError). */
package com.chenxi.module.crop;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

public class Crop {

	private static final int REQUEST_CROP = 6709;
	private static final int RESULT_ERROR = 404;
	private static final String EXTRA_ERROR = "error";

	private final Uri source;
	private final Uri destination;
	private boolean square;

	private Crop(Uri source, Uri destination) {
		this.source = source;
		this.destination = destination;
	}

	public static Crop of(Uri source, Uri destination) {
		return new Crop(source, destination);
	}

	public Crop asSquare() {
		square = true;
		return this;
	}

	public void start(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent result = new Intent();
				int code;
				try {
					crop(activity.getContentResolver());
					result.putExtra(MediaStore.EXTRA_OUTPUT, destination);
					code = Activity.RESULT_OK;
				} catch (Exception e) {
					result.putExtra(EXTRA_ERROR, e);
					code = RESULT_ERROR;
				}
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class,
							int.class, Intent.class);
					m.setAccessible(true);
					// Unlike the library, which opens a crop screen and returns through
					// startActivityForResult, this calls the activity's onActivityResult directly,
					// so the activity is never paused or resumed around the result.
					m.invoke(activity, REQUEST_CROP, code, result);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
	}

	private void crop(ContentResolver resolver) throws IOException {
		if (source == null || destination == null) {
			throw new IOException("No source or destination image");
		}
		Bitmap bitmap;
		InputStream in = open(resolver, source);
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + source);
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (square && w != h) {
			int side = Math.min(w, h);
			bitmap = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
		}
		OutputStream out = "file".equals(destination.getScheme())
				? new FileOutputStream(destination.getPath()) : resolver.openOutputStream(destination);
		if (out == null) {
			throw new IOException("Cannot write " + destination);
		}
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				throw new IOException("Cannot write " + destination);
			}
		} finally {
			out.close();
		}
	}

	private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
				: resolver.openInputStream(uri);
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		return in;
	}
}
