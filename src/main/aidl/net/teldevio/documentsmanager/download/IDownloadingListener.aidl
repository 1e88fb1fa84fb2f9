package net.teldevio.documentsmanager.download;

import net.teldevio.documentsmanager.download.DownloadingFile;

interface IDownloadingListener {
	void onValuesChange(in DownloadingFile downloadingFile);

	void onDownloadingFileCancelled(in DownloadingFile downloadingFile);
}
