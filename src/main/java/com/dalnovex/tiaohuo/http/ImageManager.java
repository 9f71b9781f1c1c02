/*
 * Loads images into ImageViews from an http(s) url or a local file path, keeping decoded bitmaps
 * in a disk cache and, for downloads, a memory cache as well. displayImage tags the view with its
 * url, then either shows a cached bitmap at once or pushes an ImageRef onto a stack. sendRequest
 * hands one ref at a time to a background HandlerThread and records it in mRequestQueue. The
 * loader decodes, caches and replies to the UI-thread handler, which sets the bitmap if the view's
 * tag still matches and then sends the next request. Network refs start a DownloadBitmapTask and
 * reply with null at once, so the download finishes and sets the view by itself.
 */
package com.dalnovex.tiaohuo.http;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.TiaohuoApplication;
import com.dalnovex.tiaohuo.helper.ImageHelper;
import com.dalnovex.tiaohuo.helper.StorageHelper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressLint("HandlerLeak")
public class ImageManager {
 
	/**
	 * Lazily created by from(), which is the only way to get an instance because the constructor
	 * is private.
	 */
	private static ImageManager imageManager;
	/**
	 * Application context, not the caller's, used for the cache dir and the image dir.
	 */
	private static TiaohuoApplication myapp;
	
	/**
	 * MSG_REQUEST carries an ImageRef to the loader thread, MSG_REPLY carries a Bitmap or null
	 * back to the UI handler, and MSG_STOP quits the loader looper.
	 */
	private static final int MSG_REQUEST = 1;
	private static final int MSG_REPLY = 2;
	private static final int MSG_STOP = 3;
	
	/**
	 * 20 MB, that is 20,971,520 bytes, of disk cache.
	 */
	private static final int DISK_CACHE_SIZE = 20 * 1024 * 1024;
	private static final String DISK_CACHE_SUBDIR = "dalnovex";
	
	public DiskLruCache mDiskCache;
	public LruCache<String, Bitmap> mMemoryCache;
	private Handler mImageLoaderHandler;
	/**
	 * Pending refs are taken newest first, so the views asked for most recently load before older
	 * ones; queueImage keeps at most one entry per ImageView.
	 */
	private Stack<ImageRef> mImageQueue = new Stack<ImageRef>();
	/**
	 * Refs already sent to the loader, in send order; each MSG_REPLY removes the head, so the
	 * loader must reply once per request and in the same order.
	 */
	private Queue<ImageRef> mRequestQueue = new LinkedList<ImageRef>();
	/**
	 * False while a request is in flight, which keeps the loader to one request at a time.
	 */
	private boolean mImageLoaderIdle = true;
	private boolean isFromNet = true;
	
	/**
	 * Bound to the looper of the constructing thread, which from() forces to be the main thread,
	 * so replies touch views on the UI thread.
	 */
	private Handler mImageManagerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_REPLY:
					// With only one request in flight, the head is the ref whose request produced
					// this reply.
					ImageRef ref = mRequestQueue.remove();
					
					if(ref != null && ref.imageView != null && ref.imageView.getTag() != null && ref.url != null && msg.obj instanceof Bitmap && msg.obj != null) {
						Bitmap bitmap = (Bitmap)msg.obj;
						// displayImage retags a reused view with its newest url, so a late bitmap
						// for an older url is dropped here instead of overwriting the view.
						if (ref.url.equals((String) ref.imageView.getTag())) {
							setImageBitmap(ref.imageView, bitmap, isFromNet);
							isFromNet = false;
						}
					}
					break;
				default:
					break;
				}
			}
			// Any handled message, not just MSG_REPLY, frees the loader and dispatches the next
			// pending ref.
			mImageLoaderIdle = true;
			if(mImageLoaderHandler != null) {
				sendRequest();
			}
		}
	};
	
	private ImageManager(Context context) {
		final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The memory class in MB is capped at 32 and one eighth of it is taken as bytes: 64 gives
		// 32*1024*1024/8 = 4,194,304, and 24 gives 3,145,728.
		final int cacheSize = (memClass>32 ? 32 : memClass) * 1024 * 1024 / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Weighing entries by their pixel bytes makes the limit above a byte budget.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
			
		};
		File cacheDir = DiskLruCache.getDiskCacheDir(context, DISK_CACHE_SUBDIR);
		mDiskCache = DiskLruCache.openCache(context, cacheDir, DISK_CACHE_SIZE);
	}
	
	public static ImageManager from(Context context) {
		// Checked before anything is created so that mImageManagerHandler is bound to the main
		// looper.
		if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
		if(myapp == null) {
			myapp = (TiaohuoApplication) context.getApplicationContext();
		}
		if(imageManager == null) {
			imageManager = new ImageManager(myapp);
		}
		return imageManager;
	}
	
	public void displayImage(ImageView imageView, String url, int defaultImage) {
		if (imageView == null) {
			return;
		}
		
		// The same url is already tagged on this view, so it is either loading or shown, and
		// nothing is redone.
		if (imageView != null && imageView.getTag() != null && imageView.getTag().toString().equals(url)) {
			return;
		}
		// Zero or a negative id means no placeholder.
		if (defaultImage > 0) {
			 imageView.setImageResource(defaultImage);
		}
		if (ValidateHelper.isEmpty(url)) {
			return;
		}
		String source;
		// Anything that is not http(s) is treated as a local file path.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			source = Configs.ImageSource.NETWORK;
		} else {
			source = Configs.ImageSource.SDCARD;
		}
		// The tag is set before the lookup so that the reply handler and DownloadBitmapTask can
		// tell whether the view has moved on to another url.
		imageView.setTag(url);
		// Bitmaps requested without a size are keyed by the bare url.
		Bitmap cachedImage = mDiskCache.get(url);
		if(cachedImage != null) {
			setImageBitmap(imageView, cachedImage, false);
		} else {
			String filePath = urlToFilePath(url);
			// A url with no '.' gets no file path and is never queued, so the view keeps only its
			// placeholder.
			if(filePath != null) {
				queueImage(new ImageRef(imageView, url, filePath, defaultImage, source));
			}
		}
	}
	
	public void displayImage(ImageView imageView, String url, int defaultImage, int width, int height) {
		if (imageView == null) {
			return;
		}
		// Unlike the three-argument form, there is no early return for an already tagged view. A
		// placeholder id of 0 or more clears the drawable, and the background is set only if the
		// view has none.
		if(defaultImage >= 0) {
			if(imageView.getBackground() == null) {
				imageView.setBackgroundResource(defaultImage);
			}
			imageView.setImageDrawable(null);
		}
		if (ValidateHelper.isEmpty(url)) {
			return;
		}
		String source;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			source = Configs.ImageSource.NETWORK;
		} else {
			source = Configs.ImageSource.SDCARD;
		}
		imageView.setTag(url);
		Bitmap cachedImage = mDiskCache.get(url + width + height);
		if(cachedImage != null) {
			setImageBitmap(imageView, cachedImage, false);
		} else {
			String filePath = urlToFilePath(url);
			if(filePath != null) {
				queueImage(new ImageRef(imageView, url, filePath, defaultImage, width, height, source));
			}
		}
	}
	
	public File getCacheFile(String url) {
		File file = mDiskCache.getCacheFile(url);
		// Network images shown at a size are stored under url + width + height, such as the 80x80
		// head images.
		return file != null ? file : mDiskCache.getCacheFile(url + 80 + 80);
	}
	
	/**
	 * Any older pending ref for the same view is dropped before the push, so a recycled view loads
	 * only its latest url.
	 */
	public void queueImage(ImageRef ref) {
		Iterator<ImageRef> iterator = mImageQueue.iterator();
		while(iterator.hasNext()) {
			ImageRef oldRef = iterator.next();
			if (oldRef.imageView == ref.imageView) {
				iterator.remove();
			}
		}
		mImageQueue.push(ref);
		sendRequest();
	}
	
	private void sendRequest() {
		// The loader thread is started on first use and kept for all later requests.
		if(mImageLoaderHandler == null) {
			HandlerThread imageLoader = new HandlerThread("image_loader");
			imageLoader.start();
			mImageLoaderHandler = new ImageLoaderHandler(imageLoader.getLooper());
		}
		// Nothing is sent while a request is in flight; the reply handler calls back here when it
		// finishes.
		if(mImageLoaderIdle && mImageQueue.size() > 0) {
			ImageRef ref = mImageQueue.pop();
			Message msg = mImageLoaderHandler.obtainMessage(MSG_REQUEST, ref);
			mImageLoaderHandler.sendMessage(msg);
			mImageLoaderIdle = false;
			// When this runs on the main thread, the reply cannot be handled before this add,
			// because both go through the main looper.
			mRequestQueue.add(ref);
		}
	}
	
	private void setImageBitmap(final ImageView imageView, final Bitmap bitmap, boolean istran) {
		imageView.setImageBitmap(bitmap);
	}
	
	public String urlToFilePath(String url) {
		int idx = url.lastIndexOf('.');
		if(idx == -1) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(myapp.getCacheDir().toString()).append('/');
		sb.append(MD5.Md5(url)).append(url.substring(idx));// md5 code
		return sb.toString(); 
	}
	
	public void stop() {
		// Only pending refs are dropped; a request already in flight still replies, and it then
		// finds the stack empty unless new refs arrive.
		mImageQueue.clear();
	}
	
	/**
	 * Decodes in two passes: the bounds pass reads only the size, then inSampleSize is the pixel
	 * bytes over 2,000,000. A 2000x1500 image gives 12,000,000/2,000,000 = 6, which the decoder
	 * rounds down to 4. An image under 500,000 pixels gives 0 and decodes at full size.
	 */
	private Bitmap loadBitmap(String url) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 1;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, opt);
		opt.inSampleSize = opt.outHeight * opt.outWidth * 4 / (2000 * 1000);
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(url, opt);
	}
	
	/**
	 * Runs on the image_loader thread, handling one request at a time and replying to the UI
	 * handler when done.
	 */
	class ImageLoaderHandler extends Handler {
		public ImageLoaderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_STOP:
					Looper.myLooper().quit();
					break;
				case MSG_REQUEST:
					Bitmap bitmap = null;
					if (msg.obj != null && msg.obj instanceof ImageRef) {
						ImageRef ref = (ImageRef) msg.obj;
						String url = ref.url;
						String source = ref.source;
						int width = ref.width;
						int height = ref.height;
						if (ValidateHelper.isEmpty(url) || ValidateHelper.isEmpty(source)) {
							break;
						}
						// For SDCARD refs the url is the file path itself; the sampling matches
						// loadBitmap.
						if (source.equals(Configs.ImageSource.SDCARD)) {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inSampleSize = 1;
							opt.inJustDecodeBounds = true;// 设置成了true,不占用内存，只获取bitmap宽高
							BitmapFactory.decodeFile(url, opt); // 此时返回的bitmap为null
							opt.inSampleSize = opt.outHeight * opt.outWidth * 4 / (2000 * 1000);// 按图片像素总字节数估算采样率
							// 重新读入图片，注意这次要把options.inJustDecodeBounds 设为false
							opt.inJustDecodeBounds = false;
							Bitmap tBitmap = BitmapFactory.decodeFile(url, opt);
							if(width == 0 || height == 0) {
								bitmap = tBitmap;
							} else {
								// OPTIONS_RECYCLE_INPUT recycles the sampled bitmap once the
								// scaled, cropped thumbnail is made.
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						} else if(source.equals(Configs.ImageSource.NETWORK)) {
							// The download runs in its own task, so bitmap stays null here and the
							// null reply below frees the loader at once.
							DownloadBitmapTask dbt = new DownloadBitmapTask();
							dbt.execute(ref);
						} else {
							// Any other source can only be served from the disk cache.
							if(width == 0 || height == 0) {
								bitmap = mDiskCache.get(url);
							} else {
								bitmap = mDiskCache.get(url + width + height);
							}
						}
						// The bitmap is stored under the same key displayImage looks up, unless
						// that key is already there.
						if (bitmap != null) {
							if(width == 0 || height == 0) {
								if (mDiskCache.get(url) == null) {
									mDiskCache.put(url, bitmap);
								}
							} else {
								if (mDiskCache.get(url + width + height) == null) {
									mDiskCache.put(url + width + height, bitmap);
								}
							}
						}
					}

					// The reply carries the bitmap or null; a null reply leaves the view with its
					// placeholder, or for a network ref with whatever the download later sets.
					if (mImageManagerHandler != null) {
						Message reply = mImageManagerHandler.obtainMessage(MSG_REPLY, bitmap);
						mImageManagerHandler.sendMessage(reply);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * One display request: the view, the url to load, a cache file path, a placeholder id, the
	 * source, and the wanted size, where 0 means none.
	 */
	class ImageRef {
		ImageView imageView;
		String url;
		String filePath;
		int resId;
		String source; // use for judge where the image located , from sdcard or network
		int width = 0;
		int height = 0;
		ImageRef(ImageView imageView, String url, String filePath, int resId, int width, int height, String source) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
			this.resId = resId;
			this.width = width;
			this.height = height;
			this.source = source;
		}
		ImageRef(ImageView imageView, String url, String filePath, int resId, String source) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
			this.resId = resId;
			this.source = source;
		}
	}

	/**
	 * Downloads to a file in the image dir. onPostExecute then runs on the UI thread to build a
	 * thumbnail of the requested size (80x80 without one), cache it and set the view.
	 */
	public class DownloadBitmapTask extends AsyncTask<Object, String, String> {
		/**
		 * Set in doInBackground and read back in onPostExecute.
		 */
		private ImageRef imageRef;

		@Override
		protected String doInBackground(Object... param) {
			imageRef = (ImageRef) param[0];
			return downloadBitmap(imageRef);
		}

		private String downloadBitmap(ImageRef imageRef) {
			File tempFile = null;

			try {
				if (!ValidateHelper.isEmpty(imageRef.url)) {
					HttpClient httpClient = HttpClientUtil.getHttpClient();
					HttpParams httpParams = httpClient.getParams();
					// Timeouts in milliseconds, set on the client's params: 3 s to connect and 30
					// s between reads.
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 连接超时
					HttpConnectionParams.setSoTimeout(httpParams, 30000); // 请求超时
					HttpGet request = new HttpGet(imageRef.url);
					HttpResponse response = httpClient.execute(request);
					HttpEntity entity = response.getEntity();

					// getContentLength is -1 when the length is unknown, so only an explicitly
					// empty body stops here.
					if (entity.getContentLength() == 0) {
						// nothing is read, so the pooled connection is given back here
						request.abort();
						return null;
					}

					InputStream ins = entity.getContent();

					if (ins != null) {
						String rootPath = StorageHelper.getImageDir(myapp);
						File rootFile = new File(rootPath);
						if(!rootFile.exists()) {
							rootFile.mkdirs();
						}
						// The file is named by the current time in milliseconds under the image
						// dir.
						tempFile = new File(rootPath + System.currentTimeMillis() + ".jpg");
						if (tempFile.exists()) {
							tempFile.delete();
						}
						tempFile.createNewFile();
						BufferedInputStream bins = new BufferedInputStream(ins);
						FileOutputStream fos = new FileOutputStream(tempFile);
						BufferedOutputStream baos = new BufferedOutputStream(fos);
						byte[] buffer = new byte[1024];
						int len = 0;
						// Copies the body 1 KB at a time until the end of the stream.
						while ((len = bins.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.flush();
						baos.close();
						fos.flush();
						fos.close();
						ins.close();
						bins.close();
					}
					return tempFile.toString();
				} else {
					return null;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!ValidateHelper.isEmpty(result)) {
				int width = imageRef.width;
				int height = imageRef.height;
				// A missing size gives an 80x80 thumbnail, cached under the bare url that
				// displayImage looks up.
				if(width == 0 || height == 0) {
					width = 80;
					height = 80;
				}
				Bitmap bm = ImageHelper.extractThumbNail(result, height, width, false);
				
				if (bm != null) {
					String url = imageRef.url;
					// The original request size, not the 80x80 fallback, picks the key, so sized
					// requests stay keyed by url plus width and height.
					if(imageRef.width == 0 || imageRef.height == 0) {
						mDiskCache.put(url, bm);
						mMemoryCache.put(url, bm);
					} else {
						mDiskCache.put(url + width + height, bm);
						mMemoryCache.put(url + width + height, bm);
					}
					// The view may have been retagged for another url meanwhile.
					if (url.equals(imageRef.imageView.getTag())) {
						setImageBitmap(imageRef.imageView, bm, true);
					}
				}
				isFromNet = false;
			}
		}
		
		   /**
		    * Rounds the initial size up: to a power of two up to 8 (3 gives 4, 5 gives 8), and
		    * above that to a multiple of 8 (9 gives 16, 17 gives 24).
		    */
		   public int computeSampleSize(BitmapFactory.Options options,  
		            int minSideLength, int maxNumOfPixels) {  
		        int initialSize = computeInitialSampleSize(options, minSideLength,  
		                maxNumOfPixels);  
		  
		        int roundedSize;  
		        if (initialSize <= 8) {  
		            roundedSize = 1;  
		            while (roundedSize < initialSize) {  
		                roundedSize <<= 1;  
		            }  
		        } else {  
		            roundedSize = (initialSize + 7) / 8 * 8;  
		        }  
		  
		        return roundedSize;  
		    }  
		  
		    /**
		     * lowerBound keeps the pixel count within maxNumOfPixels, upperBound keeps both sides
		     * at least minSideLength, and -1 turns a limit off. A 4000x3000 image with
		     * minSideLength 500 and no pixel limit gives min(8, 6) = 6, which computeSampleSize
		     * rounds to 8.
		     */
		    private int computeInitialSampleSize(BitmapFactory.Options options,  
		            int minSideLength, int maxNumOfPixels) {  
		        double w = options.outWidth;  
		        double h = options.outHeight;
		        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math  
		                .ceil(Math.sqrt(w * h / maxNumOfPixels));  
		        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(  
		                Math.floor(w / minSideLength),  
		                Math.floor(h / minSideLength));  
		  
		        // When the two limits conflict, the pixel limit wins.
		        if (upperBound < lowerBound) {  
		            return lowerBound;  
		        }  
		  
		        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {  
		            return 1;  
		        } else if (minSideLength == -1) {  
		            return lowerBound;  
		        } else {  
		            return upperBound;  
		        }  
		    }  
	}
}
