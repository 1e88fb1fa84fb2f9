package net.teldevio.documentsmanager.browser;

/**
 * A web page known to the browser (a bookmark or a history entry). The fields
 * url and title are read by name by the suggestions index.
 */
public class WebPageItem {
	protected String url;
	protected String title;

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}
}
