package net.teldevio.documentsmanager.filemanager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Kind of a file in the file manager; value() is the id stored in the database
 * and the index of the type's icons.
 */
public enum FFileType {
	VIDEO(0), IMAGE(1), AUDIO(2), ARCHIVE(3), DOCUMENT(4), UNKNOWN(5);

	private static final String[] VIDEO_EXTENSIONS = {"mp4", "m4v", "3gp", "3gpp", "3g2", "webm", "mkv", "avi", "mov", "wmv", "flv", "mpg", "mpeg", "ts"};
	private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
	private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "aac", "ogg", "oga", "wav", "flac", "mid", "midi", "amr", "wma"};
	private static final String[] ARCHIVE_EXTENSIONS = {"zip", "rar"};
	private static final String[] DOCUMENT_EXTENSIONS = {"pdf", "txt", "rtf", "csv", "xml", "htm", "html", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp"};

	private final int value;

	private FFileType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	public static FFileType get(int value) {
		for (FFileType t : values()) {
			if (t.value == value)
				return t;
		}
		return UNKNOWN;
	}

	public static FFileType getFileTypeFromExtension(String extension) {
		if (extension == null)
			return UNKNOWN;
		String ext = extension.toLowerCase().trim();
		if (contains(VIDEO_EXTENSIONS, ext))
			return VIDEO;
		if (contains(IMAGE_EXTENSIONS, ext))
			return IMAGE;
		if (contains(AUDIO_EXTENSIONS, ext))
			return AUDIO;
		if (contains(ARCHIVE_EXTENSIONS, ext))
			return ARCHIVE;
		if (contains(DOCUMENT_EXTENSIONS, ext))
			return DOCUMENT;
		return UNKNOWN;
	}

	public static FFileType getFileType(String mime) {
		if (mime == null)
			return UNKNOWN;
		String m = mime.toLowerCase().trim();
		if (m.indexOf(';') > -1)
			m = m.substring(0, m.indexOf(';')).trim();
		if (m.startsWith("video/"))
			return VIDEO;
		if (m.startsWith("image/"))
			return IMAGE;
		if (m.startsWith("audio/") || m.equals("application/ogg"))
			return AUDIO;
		if (m.equals("application/zip") || m.equals("application/x-zip-compressed") || m.equals("multipart/x-zip")
				|| m.equals("application/x-compressed") || m.equals("application/x-rar-compressed"))
			return ARCHIVE;
		if (m.startsWith("text/") || m.equals("application/pdf") || m.equals("application/rtf")
				|| m.equals("application/msword") || m.startsWith("application/vnd.ms-")
				|| m.startsWith("application/vnd.openxmlformats-officedocument.")
				|| m.startsWith("application/vnd.oasis.opendocument."))
			return DOCUMENT;
		return UNKNOWN;
	}

	/**
	 * Asks the server of @url for the content type of the resource (without its parameters).
	 */
	public static String getMimeType(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).setRequestMethod("HEAD");
		String mime = connection.getContentType();
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).disconnect();
		if (mime != null && mime.indexOf(';') > -1)
			mime = mime.substring(0, mime.indexOf(';')).trim();
		return mime;
	}

	private static boolean contains(String[] list, String s) {
		for (String item : list) {
			if (item.equals(s))
				return true;
		}
		return false;
	}
}
