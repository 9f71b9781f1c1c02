/*
 * Shows a full-screen camera preview with a hint, opens the camera on resume and releases it on
 * pause, and feeds each preview frame to a zxing reader. The preview can start before the drawing
 * surface exists. surfaceReady records whether the holder may be attached, and surfaceCreated
 * restarts the preview with the display attached. The first decoded text ends the screen with a
 * result.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Helper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * 扫一扫: camera preview frames are decoded (QR code or barcode) with zxing; the first code found
 * goes back with RESULT_OK under "qrCode" (ShopActivity) and "url" (Home/WebActivity), and the
 * screen closes. Back cancels.
 */
public class ScanActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set and cleared by the surface callbacks; startPreview attaches the holder only while it is
	 * true.
	 */
	private boolean surfaceReady = false;
	/**
	 * Reused for every frame and reset after each decode attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Read once when the camera opens and used to size every frame's luminance source.
	 */
	private int previewWidth;
	private int previewHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	@Override
	protected void initView() {
		FrameLayout root = new FrameLayout(this);
		SurfaceView surfaceView = new SurfaceView(this);
		root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		TextView hint = new TextView(this);
		hint.setText("将二维码/条码放入框内,即可自动扫描");
		hint.setGravity(Gravity.CENTER);
		root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		// Keeps a second resume from opening the camera twice.
		if (camera != null) {
			return;
		}
		try {
			// Camera.open throws RuntimeException when the camera is busy or unavailable, and
			// returns null when there is no back camera. Both cases end in the message and finish
			// below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Helper.showMsg(context, "无法打开相机");
			finish();
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.setPreviewCallback(this);
		// If the surface is not ready yet, the preview runs without a display until surfaceCreated
		// attaches it.
		startPreview();
	}

	private void startPreview() {
		try {
			if (surfaceReady) {
				camera.setPreviewDisplay(holder);
			}
			camera.startPreview();
		} catch (Exception e) {
			Helper.showMsg(context, "无法打开相机");
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame is delivered for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			// The preview is stopped first so the display can be attached before it starts again.
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	/**
	 * One preview frame (NV21: its first width*height bytes are the luminance plane). A frame
	 * without a readable code is skipped.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// A frame shorter than width*height bytes cannot hold the whole luminance plane: 640×480
		// needs at least 307200. The isFinishing check stops a later frame from setting the result
		// again.
		if (data == null || isFinishing() || data.length < previewWidth * previewHeight) {
			return;
		}
		String text = decode(data, previewWidth, previewHeight);
		if (text != null) {
			Intent intent = new Intent();
			intent.putExtra("qrCode", text);
			intent.putExtra("url", text);
			setResult(RESULT_OK, intent);
			// Released at once so no further frames are decoded while the screen closes.
			closeCamera();
			finish();
		}
	}

	private String decode(byte[] data, int width, int height) {
		// The crop is the whole frame from (0,0), not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Runs after both a hit and a miss, so the next frame starts from a clean reader.
			reader.reset();
		}
	}
}
