package net.teldevio.documentsmanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void storageOptionChoosesInternalOrExternalFolder() {
		Context context = RuntimeEnvironment.getApplication();
		File internal = new File(context.getFilesDir(), "downloadmanager");
		assertEquals(internal, Storage.getCurrentStorageFolder(context)); // default 1, but nothing mounted
		// Once external storage is mounted, the folder moves directly under the external storage
		// directory and is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File external = Storage.getCurrentStorageFolder(context);
		assertEquals(Environment.getExternalStorageDirectory(), external.getParentFile());
		assertTrue(external.isDirectory());

		// Option 0 chooses the internal folder even while external storage stays mounted; commit
		// writes before the next read.
		context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("storage_option", 0).commit();
		assertEquals(internal, Storage.getCurrentStorageFolder(context));
		// The temp folder lies directly inside the current storage folder and exists once asked
		// for.
		assertEquals(internal, Storage.getTempFolder(context).getParentFile());
		assertTrue(Storage.getTempFolder(context).isDirectory());
		assertTrue(Storage.getFreeSpace(internal) > 0);
	}
}
