package net.teldevio.documentsmanager.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The browser's WebView: pages zoom with the fingers, without the on-screen
 * zoom buttons.
 */
public class NoZoomControllWebView extends WebView {

	public NoZoomControllWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
	}
}
