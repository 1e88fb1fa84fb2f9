package net.teldevio.documentsmanager.viewers;

import net.teldevio.documentsmanager.filemanager.FFile;

/**
 * An image shown by ImageViewerActivity: its name, the path of the file on
 * disk and the path of its thumbnail.
 */
public class Image {

	private String name;
	private String path;
	private String thumbnailPath;

	public Image(FFile file) {
		name = file.getName();
		path = file.getFullPath();
		thumbnailPath = file.getThumbPath();
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}
}
