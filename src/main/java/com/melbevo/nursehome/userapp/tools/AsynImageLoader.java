package com.melbevo.nursehome.userapp.tools;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片: images are read off the main thread (see {@link Tools#returnBitMap(String)}) and
 * kept in a small memory cache shared by all loaders.
 */
public class AsynImageLoader {

	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Must use the same unit, KB, as the maximum size above.
			return bitmap.getByteCount() / 1024;
		}
	};
	/**
	 * At most 3 reads run at once, and the rest wait in the queue.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	/**
	 * Callbacks are posted to the main thread so they may touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shows defaultResId in imageView at once, then the image at url once it is read. A row that
	 * was meanwhile given another url keeps that one; an image that cannot be read leaves the
	 * default.
	 */
	public void showImageAsyn(final ImageView imageView, final String url, int defaultResId) {
		// The tag records the url the view wants now. A late answer for an earlier url is ignored
		// in the callback.
		imageView.setTag(url);
		imageView.setImageResource(defaultResId);
		loadImageAsyn(url, new ImageCallback() {
			@Override
			public void loadImage(String path, Bitmap bitmap) {
				if (bitmap != null && path.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * Reads the image at url and hands it to callback on the main thread, null when it cannot be
	 * read; a cached image is handed over at once.
	 */
	public void loadImageAsyn(final String url, final ImageCallback callback) {
		// A null url is never cached. It still goes through the executor and ends with a null
		// callback on the main thread.
		Bitmap cached = url == null ? null : CACHE.get(url);
		if (cached != null) {
			// A cache hit calls back at once, on the calling thread.
			callback.loadImage(url, cached);
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = url == null ? null : Tools.returnBitMap(url);
				if (bitmap != null) {
					// Only images that were read are cached, so a failed url is read again next
					// time.
					CACHE.put(url, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.loadImage(url, bitmap);
					}
				});
			}
		});
	}

	/**
	 * 图片加载完成的回调 (on the main thread; bitmap is null when the image could not be read).
	 */
	public interface ImageCallback {
		void loadImage(String path, Bitmap bitmap);
	}
}
