package net.teldevio.documentsmanager.filemanager;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Clears FFile's static state (manager, root, cached counts): each Robolectric test has a new app. */
public class FileManagerTestSupport {

	/**
	 * Fields are looked up by name. Renaming them in FFile or FFile.Manager breaks every test that
	 * calls this.
	 */
	public static void reset() throws Exception {
		set(FFile.Manager.class, "instance", null);
		set(FFile.Manager.class, "dbHelper", null);
		set(FFile.class, "root", null);
		set(FFile.class, "context", null);
		// The count arrays are filled in place with -1, not replaced.
		Arrays.fill((int[]) get(FFile.class, "privateModeCounts"), -1);
		Arrays.fill((int[]) get(FFile.class, "publicModeCounts"), -1);
	}

	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// get(null) reads only static fields.
		return f.get(null);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
