package net.teldevio.documentsmanager.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.elrilor.imageloader.ImageResizer;

/**
 * Square thumbnails of @size pixels for the files the file manager stores; null when there is none.
 */
public class ThumbnailGenerator {
	private static final String TAG = ThumbnailGenerator.class.getSimpleName();

	public static Bitmap getVideoThumbnail(String path, int size) {
		Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		// OPTIONS_RECYCLE_INPUT recycles the intermediate bitmap. extractThumbnail centre-crops to
		// size x size.
		return (bmp == null) ? null : ThumbnailUtils.extractThumbnail(bmp, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	public static Bitmap getImageThumbnail(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		// Samples down while both sides stay at least size. For example, a 4000x3000 image at 360
		// decodes with 8 to 500x375.
		options.inSampleSize = ImageResizer.calculateInSampleSize(options, size, size);
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		return (bmp == null) ? null : ThumbnailUtils.extractThumbnail(bmp, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	public static Bitmap getAudioThumbnail(String path, int size) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bmp = null;
		try {
			retriever.setDataSource(path);
			byte[] art = retriever.getEmbeddedPicture();
			if (art != null)
				bmp = BitmapFactory.decodeByteArray(art, 0, art.length);
		} catch (RuntimeException e) {
			Log.w(TAG, "no album art in " + path);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
		return (bmp == null) ? null : ThumbnailUtils.extractThumbnail(bmp, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
