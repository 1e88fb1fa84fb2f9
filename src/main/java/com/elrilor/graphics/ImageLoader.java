package com.elrilor.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.elrilor.imageloader.ImageResizer;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps from local files into ImageViews off the main thread, with a memory cache
 * shared by all loaders. A view shows the place holder until its bitmap is decoded; when the
 * view is given another path meanwhile, the older result is dropped.
 */
public class ImageLoader {

	public enum BitmapSource {
		LOCAL
	}

	public interface OnBitmapLoadedListener {
		void onBitmapLoaded(String path, Bitmap bitmap);
	}

	private static LruCache<String, Bitmap> memoryCache;

	private Context context;
	private BitmapSource source;
	private Bitmap placeHolder;

	public ImageLoader(Context context, BitmapSource source) {
		this.context = context;
		this.source = source;
		synchronized (ImageLoader.class) {
			if (memoryCache == null) {
				int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
				memoryCache = new LruCache<String, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
					}
				};
			}
		}
	}

	public void setPlaceHolderBitmap(Bitmap bitmap) {
		placeHolder = bitmap;
	}

	public void loadBitmap(String path, ImageView imageView) {
		loadBitmap(path, imageView, null, 0, 0);
	}

	/**
	 * Shows the bitmap of file @path in @imageView, decoded at about @width x @height
	 * (0: full size), then tells @listener (may be null).
	 */
	public void loadBitmap(String path, ImageView imageView, OnBitmapLoadedListener listener, int width, int height) {
		String key = path + "#" + width + "x" + height;
		imageView.setTag(key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (listener != null)
				listener.onBitmapLoaded(path, bitmap);
			return;
		}
		if (placeHolder != null)
			imageView.setImageBitmap(placeHolder);
		new LoadTask(imageView, key, listener, width, height).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
	}

	private static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = ImageResizer.calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	private class LoadTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> viewReference;
		private final String key;
		private final OnBitmapLoadedListener listener;
		private final int width, height;
		private String path;

		LoadTask(ImageView imageView, String key, OnBitmapLoadedListener listener, int width, int height) {
			this.viewReference = new WeakReference<ImageView>(imageView);
			this.key = key;
			this.listener = listener;
			this.width = width;
			this.height = height;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			path = params[0];
			Bitmap bitmap = decode(path, width, height);
			if (bitmap != null)
				memoryCache.put(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = viewReference.get();
			if (bitmap != null && imageView != null && key.equals(imageView.getTag()))
				imageView.setImageBitmap(bitmap);
			if (listener != null)
				listener.onBitmapLoaded(path, bitmap);
		}
	}
}
