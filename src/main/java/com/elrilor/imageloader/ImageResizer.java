package com.elrilor.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews in the background, resized to the requested width and height, through an
 * ImageCache, showing the loading image meanwhile. This class loads drawable resources (the data is the
 * resource id); ImageFetcher loads URLs.
 */
public class ImageResizer {
	private static final String TAG = "ImageResizer";

	private static final int FADE_IN_TIME = 200;

	protected Resources mResources;

	protected int mImageWidth;

	protected int mImageHeight;

	private ImageCache mImageCache;

	private Bitmap mLoadingBitmap;

	private boolean mFadeInBitmap = true;

	private boolean mPauseWork = false;

	private final Object mPauseWorkLock = new Object();

	public ImageResizer(FragmentActivity fragmentActivity, int imageWidth, int imageHeight) {
		mResources = fragmentActivity.getResources();
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	/** The bitmap shown while an image loads */
	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/** Holds the background work while true (e.g. while a list scrolls) */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Wakes the tasks waiting in doInBackground. Pausing needs no notify, because
				// waiters re-check mPauseWork only when woken.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void clearMemoryCache() {
		if (mImageCache != null) {
			mImageCache.clearMemoryCache();
		}
	}

	/**
	 * Shows the image of the data in the ImageView: at once when it is in the memory cache, otherwise after
	 * a background load, with the loading image meanwhile.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (mImageCache != null) {
			// Keys are String.valueOf(data), so different objects with the same string form share
			// an entry.
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			// Must be set before execute: doInBackground and getAttachedImageView find the task
			// only through this drawable.
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.execute(data);
		}
	}

	/** The bitmap of the data, resized; called off the UI thread */
	protected Bitmap processBitmap(Object data) {
		// Data that is not an integer string throws NumberFormatException.
		return decodeSampledBitmapFromResource(mResources, Integer.parseInt(String.valueOf(data)), mImageWidth, mImageHeight);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The largest power of 2 that keeps the image at least as large as the requested size */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Example: a 1000x800 image requested at 200x200 gives 4 (250x200). A value of 8 would
		// give 125x100, which is below the request.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** Cancels the ImageView's running load of other data; false when it already loads these data */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			if (data.equals(bitmapWorkerTask.data)) {
				return false;
			}
			bitmapWorkerTask.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			// Fades from transparent to the bitmap over FADE_IN_TIME milliseconds.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** Loads one image in the background and shows it if the ImageView still waits for it */
	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private final Object data;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			synchronized (mPauseWorkLock) {
				// cancel(true) interrupts wait(), and the loop then sees isCancelled and stops
				// waiting.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// Skips the disk read once the task is cancelled or the view has moved on to another
			// task.
			if (mImageCache != null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = mImageCache.getBitmapFromDiskCache(dataString);
			}
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(data);
			}
			// Both disk hits and fresh loads pass through here; addBitmapToCache leaves an
			// existing file unchanged.
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(dataString, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			final ImageView imageView = getAttachedImageView();
			// The result is shown only while the view still holds this task's drawable, so a
			// reused view keeps its newer load.
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			} else if (bitmap == null) {
				Log.w(TAG, "no image for " + data);
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/** The ImageView, while its drawable still belongs to this task */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			// Null once the view is collected or shows another task's drawable.
			return (this == getBitmapWorkerTask(imageView)) ? imageView : null;
		}
	}

	/** The loading image, which knows the task loading the ImageView's image */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			// Weak, so a view keeping this drawable does not keep a finished task alive.
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
