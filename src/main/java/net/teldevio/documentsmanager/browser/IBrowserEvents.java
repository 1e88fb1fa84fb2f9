package net.teldevio.documentsmanager.browser;

public interface IBrowserEvents {
    public void onDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

    public void onSaveImageAs(String url, String mimeType, long contentLength);

    public void onPageStarted(String url);

    public void onPageFinished(String url, Browser b);

    public void onTextChanged(String text);

    public void onHistoryItemCreated(History.HistoryItem item);

    public void onBookmarkItemCreated(Bookmarks.BookmarkItem item);

}
