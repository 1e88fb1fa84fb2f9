/*
 * Wraps one ImageResizer or ImageFetcher chosen at construction and forwards each call to it.
 * Every constructor funnels into init, which sets the memory cache share, picks the worker by
 * loader type, then gives it the placeholder and attaches the cache through the activity's
 * fragment manager. The public methods only delegate, so they rely on init having set the worker.
 */
package com.elrilor.imageloader;

import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

/**
 * Download and cache images, then automatically resize if need be
 * 
 */
public class ImageLoader {
	public enum LoaderType { INTERNET, RESOURCES }

	public enum MemorySize { LARGE, MEDIUM, SMALL }

	private ImageResizer _imageLoader;

	private static final String IMAGE_CACHE_DIR = "thumbs";

	public void clearMemoryCache() {
		_imageLoader.clearMemoryCache();
	}

	public ImageLoader(final FragmentActivity fragmentActivity, int width,
			int height, final LoaderType type, final MemorySize memSize,
			int place_holder_id) {
		init(fragmentActivity, width, height, type, memSize, place_holder_id);
	}

	/**
	 * Without a memory size, MEDIUM is used, which gives a 0.15 cache fraction.
	 */
	public ImageLoader(final FragmentActivity fragmentActivity, int width,
			int height, final LoaderType type, final int place_holder_id) {
		init(fragmentActivity, width, height, type, MemorySize.MEDIUM,
				place_holder_id);
	}

	/**
	 * Square variant: size serves as both width and height, so 120 gives a 120x120 target.
	 */
	public ImageLoader(final FragmentActivity fragmentActivity,
			final int size, final LoaderType type,
			final MemorySize memSize, final int place_holder_id) {
		init(fragmentActivity, size, size, type, memSize, place_holder_id);
	}

	public ImageLoader(final FragmentActivity fragmentActivity,
			final int size, final LoaderType type,
			final int place_holder_id) {
		init(fragmentActivity, size, size, type, MemorySize.MEDIUM,
				place_holder_id);
	}

	private void init(final FragmentActivity fragmentActivity,
			final int width, final int height, final LoaderType type,
			final MemorySize memSize, int place_holder_id) {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(fragmentActivity,
				IMAGE_CACHE_DIR);

		// The fraction grows with the size: 0.08 for SMALL, 0.15 for MEDIUM, 0.25 for LARGE; a
		// null memSize throws NullPointerException here.
		switch (memSize) {
		case LARGE:
			cacheParams.setMemCacheSizePercent(fragmentActivity, 0.25f);
			break;
		case MEDIUM:
			cacheParams.setMemCacheSizePercent(fragmentActivity, 0.15f);
			break;
		case SMALL:
			cacheParams.setMemCacheSizePercent(fragmentActivity, 0.08f);
			break;
		}

		switch (type) {
		case RESOURCES:
			_imageLoader = new ImageResizer(fragmentActivity, width, height);
			// Must follow the assignment above, since setImageFadeIn dereferences _imageLoader;
			// RESOURCES loaders start with fade-in off.
			setImageFadeIn(false);
			break;
		case INTERNET:
		// INTERNET and any other type fall through to ImageFetcher.
		default:
			_imageLoader = new ImageFetcher(fragmentActivity, width, height);
			break;
		}

		_imageLoader.setLoadingImage(place_holder_id);
		_imageLoader.addImageCache(fragmentActivity.getSupportFragmentManager(), cacheParams);
	}

	public void loadImage(Object data, ImageView imageView) {
		_imageLoader.loadImage(data, imageView);
	}

	public void setImageFadeIn(boolean fadeIn) {
		_imageLoader.setImageFadeIn(fadeIn);
	}

	public void setPauseWork(boolean pauseWork) {
		_imageLoader.setPauseWork(pauseWork);
	}

	public void setPlaceHolder(int resId) {
		_imageLoader.setLoadingImage(resId);
	}
}
