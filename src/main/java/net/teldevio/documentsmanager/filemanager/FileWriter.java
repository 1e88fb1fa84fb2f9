package net.teldevio.documentsmanager.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

import net.teldevio.documentsmanager.utils.Storage;

/**
 * Registers a file lying on disk in the file manager: the file is moved into the storage
 * folder as <folder>/<uid>, its thumbnail saved beside it as <folder>/<uid>t.
 */
public class FileWriter {
	private static final String TAG = FileWriter.class.getSimpleName();

	/**
	 * @param name          name shown in the file manager
	 * @param currentPath   where the file is now
	 * @param mime          its MIME type
	 * @param readMetadata  read title, artist, album and duration of a song or a video
	 * @param parentId      the collection to put it in, -1 for the default collection of its type
	 * @return the new file, null on failure
	 */
	public static FFile write(Context context, String name, String currentPath, String mime,
			boolean readMetadata, int parentId) {
		FFile.setContext(context);
		FFile.Manager manager = FFile.Manager.getInstance(context);
		File source = new File(currentPath);
		if (!source.isFile()) {
			Log.w(TAG, "nothing to write at " + currentPath);
			return null;
		}

		FFile parent;
		FFileType type;
		// Without a parent, the type comes from the MIME type and then from the extension. For
		// example, report.pdf with an unknown MIME type uses pdf.
		if (parentId == -1) {
			type = FFileType.getFileType(mime);
			if (type == FFileType.UNKNOWN)
				type = FFileType.getFileTypeFromExtension(getExtension(name));
			parent = getDefaultCollection(manager, type);
		} else {
			parent = manager.findFileById(parentId);
			// With a parent, the file takes the parent's type whatever its MIME type is.
			type = (parent == null) ? FFileType.UNKNOWN : parent.getType();
		}
		if (parent == null || !parent.isDirectory() || type == FFileType.UNKNOWN) {
			Log.w(TAG, "no collection for " + name + " (" + mime + ")");
			return null;
		}

		// A third of the screen width, for example 360 on a 1080-pixel display; 60 when that comes
		// to 0.
		int size = context.getResources().getDisplayMetrics().widthPixels / 3;
		Bitmap thumbnail = ThumbnailsManager.getThumbnail(type, currentPath, (size > 0) ? size : 60);
		String folder = Storage.getCurrentStorageFolder(context).getAbsolutePath();
		FFile file = new FFile(parent.getId(), name, folder, false, thumbnail, mime, type);
		// The record exists before the move, and a failed move deletes it so no entry is left
		// without a file.
		file.create();

		// Metadata is read from the source path, so it must happen before the move.
		if (readMetadata && (type == FFileType.AUDIO || type == FFileType.VIDEO))
			readMetadata(file, currentPath);

		if (!moveFile(source, new File(file.getFullPath()))) {
			Log.e(TAG, "cannot move " + currentPath + " to " + file.getFullPath());
			file.delete();
			return null;
		}
		return file;
	}

	public static String getMimeType(String name) {
		return URLConnection.guessContentTypeFromName(name);
	}

	private static FFile getDefaultCollection(FFile.Manager manager, FFileType type) {
		// Only the first type root of the given type is searched; if it has no locked folder, the
		// result is null.
		ArrayList<FFile> typeRoots = manager.getRoot().ls(true, false);
		if (typeRoots == null)
			return null;
		for (FFile typeRoot : typeRoots) {
			if (typeRoot.getType() != type)
				continue;
			// Sorted by ascending weight, so the locked folder with the lowest weight wins.
			ArrayList<FFile> collections = typeRoot.ls(true, FFileDB.WEIGHT, FFile.Sort.ASC, false);
			if (collections == null)
				return null;
			// the default collection is the locked one
			for (FFile collection : collections) {
				if (collection.isDirectory() && collection.isLocked())
					return collection;
			}
			return null;
		}
		return null;
	}

	private static void readMetadata(FFile file, String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (title != null)
				file.setTitle(title);
			if (artist != null)
				file.setArtist(artist);
			if (album != null)
				file.setAlbum(album);
			if (duration != null)
				file.setDuration((int) (Long.parseLong(duration) / 1000)); // seconds
		} catch (RuntimeException e) {
			Log.w(TAG, "no metadata in " + path);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	private static String getExtension(String name) {
		// Returns the text after the last dot: archive.tar.gz gives gz, and a name without a dot
		// gives null.
		return (name == null || name.lastIndexOf('.') < 0) ? null : name.substring(name.lastIndexOf('.') + 1);
	}

	private static boolean moveFile(File source, File destination) {
		// renameTo can fail, for example across file systems; the bytes are then copied and the
		// source deleted.
		if (source.renameTo(destination))
			return true;
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			// A partial copy is removed and the source is kept.
			destination.delete();
			return false;
		}
		// The move counts as successful even if the source cannot be deleted.
		source.delete();
		return true;
	}
}
