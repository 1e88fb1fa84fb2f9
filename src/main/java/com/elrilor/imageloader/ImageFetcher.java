package com.elrilor.imageloader;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.elrilor.io.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * ImageResizer for images on the internet: the data is the image's URL, downloaded through com.elrilor.io's
 * HTTP client, then resized.
 */
public class ImageFetcher extends ImageResizer {
	private static final String TAG = "ImageFetcher";

	private final HttpClient mHttpClient = Utils.getHTTPClient();

	public ImageFetcher(FragmentActivity fragmentActivity, int imageWidth, int imageHeight) {
		super(fragmentActivity, imageWidth, imageHeight);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		try {
			HttpResponse response = mHttpClient.execute(new HttpGet(String.valueOf(data)));
			// The body is consumed before the status check, so the entity is read even for an
			// error response.
			byte[] image = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "processBitmap - " + data + ": " + response.getStatusLine());
				return null;
			}
			return decodeSampledBitmapFromByteArray(image, mImageWidth, mImageHeight);
		} catch (IOException e) {
			Log.e(TAG, "processBitmap - " + e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "processBitmap - " + e);
		}
		return null;
	}
}
