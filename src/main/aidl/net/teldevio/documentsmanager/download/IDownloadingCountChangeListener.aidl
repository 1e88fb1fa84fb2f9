package net.teldevio.documentsmanager.download;

interface IDownloadingCountChangeListener {
	void onCountChange(int count);
}
