package net.teldevio.documentsmanager.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file in the downloads queue. Status: 0 queued, 1 paused, 2 done, 4 failed,
 * 5 running, 6 cancelled.
 */
public class DownloadingFile implements Parcelable {

	private int id;
	private String name;
	private String fileName;
	private String parentPath;
	private String url;
	private String type;
	private int status;
	private int progress;
	private int length;

	public DownloadingFile() {
	}

	private DownloadingFile(Parcel in) {
		id = in.readInt();
		name = in.readString();
		fileName = in.readString();
		parentPath = in.readString();
		url = in.readString();
		type = in.readString();
		status = in.readInt();
		progress = in.readInt();
		length = in.readInt();
	}

	public static final Parcelable.Creator<DownloadingFile> CREATOR = new Parcelable.Creator<DownloadingFile>() {

		@Override
		public DownloadingFile createFromParcel(Parcel in) {
			return new DownloadingFile(in);
		}

		@Override
		public DownloadingFile[] newArray(int size) {
			return new DownloadingFile[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(fileName);
		dest.writeString(parentPath);
		dest.writeString(url);
		dest.writeString(type);
		dest.writeInt(status);
		dest.writeInt(progress);
		dest.writeInt(length);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
