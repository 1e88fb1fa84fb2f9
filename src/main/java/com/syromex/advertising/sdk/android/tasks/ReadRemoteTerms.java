/*
 * Downloads a text or HTML resource from the URL given as the first parameter and returns its
 * content, also keeping it in the terms field. Lines are joined with no separator, so line breaks
 * are lost. On a failure the text read so far is returned, and with no parameter the result is an
 * empty string.
 */
package com.syromex.advertising.sdk.android.tasks;

import android.os.AsyncTask;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * This class retrieves an HTML or PlainText File from the internet
 * 
 * The URL has to be passed as String []
 */
public class ReadRemoteTerms extends AsyncTask<String, Void, String> {

	private static final String TAG = ReadRemoteTerms.class.getSimpleName();

	private String terms;
	
	public String getTerms() {
		return terms;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	@Override
	protected String doInBackground(final String... params) {
		final StringBuffer fileData = new StringBuffer();

		// Parameter handling
		if (params != null && params.length > 0) {
			final String toBeCalled = params[0];
			Logger.d(TAG, "Motility - Read Terms Data by calling:" + toBeCalled.toString());

			try {
				final URL url = new URL(toBeCalled);

				// Open connection
				final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				// No redirects, connect timeout
				connection.setInstanceFollowRedirects(false);
				// Bounds only connecting to 5 seconds; reading keeps the connection's default
				// timeout.
				connection.setConnectTimeout(5000);
				connection.connect();

				// Read Data from IStream
				final InputStream input = connection.getInputStream();

				final BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));

				String line;

				// readLine strips line terminators, so a body "a\nb" is stored as "ab".
				while ((line = reader.readLine()) != null) {
					fileData.append(line);
				}
				reader.close();

			} catch (final IOException ex) {
				Logger.e(TAG, "Motility - could not read Terms Data", ex);
			} catch (final IllegalArgumentException ex) {
				// Both failure kinds are logged and fall through, keeping whatever was appended
				// before the error.
				Logger.e(TAG, "Motility - could not read Terms Data", ex);
			}
		}

		// Stored before returning, so getTerms matches the task result once it has run.
		setTerms(fileData.toString());

		return fileData.toString();
	}
}
