package net.teldevio.documentsmanager.download;

import net.teldevio.documentsmanager.download.DownloadingFile;
import net.teldevio.documentsmanager.download.IDownloadingListener;
import net.teldevio.documentsmanager.download.IDownloadingCountChangeListener;

interface IDownloadService {
	void resume(int id);

	void pause(int id);

	void cancel(int id);

	DownloadingFile getItem(int id);

	int getDownloadsSize();

	int downloadWithContentType(String url, String contentType);

	int downloadWithNameAndContentType(String url, String name, String contentType);

	int download(String url);

	int downloadWithListener(String url, IDownloadingListener downloadingListener);

	void clear();

	List<DownloadingFile> getAllFile();

	void delete(int id);

	void setDownloadingListener(IDownloadingListener downloadingListener, int id);

	int downloadOnNormalMode(String url, IDownloadingListener downloadingListener);

	int downloadOnProtectedMode(String url, IDownloadingListener downloadingListener);

	void setOnDownloadCountChangeListener(IDownloadingCountChangeListener countChangeListener);

	int getActiveDownloadsCount();
}
