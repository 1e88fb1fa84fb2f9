package com.elrilor.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory (LRU) and disk cache of the loaded bitmaps. The instance is kept in a retained fragment so that it
 * outlives configuration changes.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private static final String RETAIN_FRAGMENT_TAG = "ImageCache";

	private LruCache<String, Bitmap> mMemoryCache;

	private File mDiskCacheDir;

	private ImageCache(ImageCacheParams cacheParams) {
		mDiskCacheDir = cacheParams.diskCacheDir;
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are weighed in bytes, so memCacheSize is a byte budget. For example, a
				// 100x100 ARGB_8888 bitmap has 400-byte rows and counts as 40,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * The cache kept in the activity's retained fragment, created with these parameters the first time.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(RETAIN_FRAGMENT_TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			// The add is committed asynchronously, so findFragmentByTag does not see this fragment
			// until the transaction runs.
			fragmentManager.beginTransaction().add(retainFragment, RETAIN_FRAGMENT_TAG).commitAllowingStateLoss();
		}
		// The params are used only when no cache exists yet. Later calls get the existing cache,
		// whatever params they pass.
		if (retainFragment.imageCache == null) {
			retainFragment.imageCache = new ImageCache(cacheParams);
		}
		return retainFragment.imageCache;
	}

	/** Keeps the bitmap in memory and writes it to the disk cache (called off the UI thread) */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		// The memory cache is filled even when the disk file already exists, which is why the
		// existence check comes after this line.
		mMemoryCache.put(data, bitmap);
		File file = new File(mDiskCacheDir, hashKeyForDisk(data));
		// An existing file is never rewritten, so the first bitmap stored for a key stays on disk.
		if (file.exists()) {
			return;
		}
		OutputStream out = null;
		try {
			mDiskCacheDir.mkdirs();
			out = new FileOutputStream(file);
			// PNG is lossless and ignores the quality of 100. A failed compress leaves a partial
			// file, which is deleted so it is not decoded later.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				file.delete();
			}
		} catch (IOException e) {
			Log.e(TAG, "addBitmapToCache - " + e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	/** The bitmap saved on disk for these data, kept in memory again; null when absent (called off the UI thread) */
	public Bitmap getBitmapFromDiskCache(String data) {
		File file = new File(mDiskCacheDir, hashKeyForDisk(data));
		if (!file.exists()) {
			return null;
		}
		// decodeFile gives null for a file it cannot decode. That file stays on disk and the data
		// is reported as absent.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			mMemoryCache.put(data, bitmap);
		}
		return bitmap;
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	/** A file name for the data (an URL or a resource id): its MD5 */
	private static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Signum 1 keeps the digest non-negative, and %032x pads leading zeros, so every name
			// has exactly 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest.digest(key.getBytes())));
		} catch (NoSuchAlgorithmException e) {
			// Distinct keys can share a hashCode and therefore the same file.
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * The cache's parameters: the disk cache folder (uniqueName under the app's cache dir) and the memory cache size.
	 */
	public static class ImageCacheParams {
		public int memCacheSize = 1024 * 1024 * 5; // 5MB
		public File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/** Sets the memory cache size to this share (0.05 to 0.8) of the app's memory class */
		public void setMemCacheSizePercent(Context context, float percent) {
			if (percent < 0.05f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8 (inclusive)");
			}
			int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// For example, 0.25 of a 64 MB memory class gives 16,777,216 bytes.
			memCacheSize = Math.round(percent * memoryClass * 1024 * 1024);
		}
	}

	/** Headless fragment kept across configuration changes, holding the cache */
	public static class RetainFragment extends Fragment {
		private ImageCache imageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this instance, and the imageCache it holds, when the activity is recreated.
			setRetainInstance(true);
		}
	}
}
