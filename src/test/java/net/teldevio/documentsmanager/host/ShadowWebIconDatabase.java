package net.teldevio.documentsmanager.host;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: on a device WebIconDatabase comes from the system's WebView provider, which Robolectric does not
 * have (WebViewFactory.getProvider throws). This keeps an icon database that stores nothing, so Home can open it.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
	/**
	 * One shared instance whose methods all do nothing: open, icon requests and close succeed,
	 * nothing is stored, and no listener is ever called.
	 */
	private static final WebIconDatabase INSTANCE = new WebIconDatabase() {
		@Override public void open(String path) {}
		@Override public void close() {}
		@Override public void removeAllIcons() {}
		@Override public void requestIconForPageUrl(String url, IconListener listener) {}
		@Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
		@Override public void retainIconForPageUrl(String url) {}
		@Override public void releaseIconForPageUrl(String url) {}
	};

	/**
	 * Replaces the static lookup, so the WebView provider is never asked.
	 */
	@Implementation
	protected static WebIconDatabase getInstance() {
		return INSTANCE;
	}
}
