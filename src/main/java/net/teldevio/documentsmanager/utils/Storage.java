package net.teldevio.documentsmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import net.teldevio.documentsmanager.R;

/**
 * Where the file manager keeps its files: preference "storage_option", 0 internal, 1 external (the default).
 */
public class Storage {
	public static final int INTERNAL = 0;
	public static final int EXTERNAL = 1;
	private static final String FOLDER = "downloadmanager";
	private static final String TEMP_FOLDER = "temp";

	public static File getCurrentStorageFolder(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
		int option = prefs.getInt("storage_option", EXTERNAL);
		File folder;
		if (option == EXTERNAL && isExternalStorageAvailable()) {
			folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
		} else {
			folder = new File(context.getFilesDir(), FOLDER);
		}
		if (!folder.exists())
			folder.mkdirs();
		return folder;
	}

	public static long getFreeSpace(File folder) {
		return folder.getUsableSpace();
	}

	public static File getTempFolder(Context context) {
		File temp = new File(getCurrentStorageFolder(context), TEMP_FOLDER);
		if (!temp.exists())
			temp.mkdirs();
		return temp;
	}

	/** The storage choices, indexed by the value of "storage_option". */
	public static CharSequence[] getStorageOptions(Context context) {
		return context.getResources().getTextArray(R.array.storagetype);
	}

	private static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
