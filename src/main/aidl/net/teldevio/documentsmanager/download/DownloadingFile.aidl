package net.teldevio.documentsmanager.download;

parcelable DownloadingFile;
