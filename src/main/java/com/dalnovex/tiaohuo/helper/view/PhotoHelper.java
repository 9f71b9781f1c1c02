package com.dalnovex.tiaohuo.helper.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.StorageHelper;

import java.io.File;

/**
 * Picture source chooser: the camera (result 65534, the photo is written to getImageFileUri())
 * or the gallery (result 65533, the picture's Uri is the result intent's data).
 */
public class PhotoHelper {

	public static final int REQUEST_GALLERY = 65533;
	public static final int REQUEST_CAMERA = 65534;

	private static File sCameraFile;

	public static void selectPicture(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == 0) {
							takePhoto(activity);
						} else {
							pickPhoto(activity);
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private static void takePhoto(Activity activity) {
		sCameraFile = new File(StorageHelper.getImageDir(activity), "camera.jpg");
		if (sCameraFile.exists()) {
			sCameraFile.delete();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageFileUri());
		try {
			activity.startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			Helper.showMsg(activity, "没有可用的相机");
		}
	}

	private static void pickPhoto(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		try {
			activity.startActivityForResult(intent, REQUEST_GALLERY);
		} catch (ActivityNotFoundException e) {
			Helper.showMsg(activity, "没有可用的相册");
		}
	}

	/**
	 * File the camera writes the photo to.
	 */
	public static Uri getImageFileUri() {
		if (sCameraFile == null) {
			// no photo was asked for in this process: a file in the public pictures folder
			sCameraFile = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "camera.jpg");
		}
		return Uri.fromFile(sCameraFile);
	}
}
