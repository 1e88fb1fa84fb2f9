package net.teldevio.documentsmanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;


import java.io.File;
import java.io.FileOutputStream;

import net.teldevio.documentsmanager.utils.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Runs FileWriter.write against a tree built in onCreate: a locked "Audio" type root holding
 * "Mixes" and a locked "Default" of weight 0.
 */
@RunWith(RobolectricTestRunner.class)
public class FileWriterTest {
	private Context context;
	private FFile.Manager manager;
	private int defaultAudio, otherAudio;

	@Before
	public void setUp() throws Exception {
		// Reset before getInstance so a new manager is made and onCreate builds this tree in this
		// test's database.
		FileManagerTestSupport.reset();
		context = RuntimeEnvironment.getApplication();
		manager = FFile.Manager.getInstance(context, new IFFile() {
			@Override
			public void onCreate(SQLiteDatabase db) {
				FFile aud = new FFile(null, "Audio", null, false, null, null, FFileType.AUDIO).create(db);
				aud.setLocked(true, db);
				new FFile(aud.getId(), "Mixes", null, false, null, null, FFileType.AUDIO).create(db);
				FFile def = new FFile(aud.getId(), "Default", null, false, null, null, FFileType.AUDIO).create(db);
				def.setWeight(0, db);
				def.setLocked(true, db);
			}
		});
		// onCreate makes only one entry without a parent, so get(0) is "Audio".
		FFile audioRoot = manager.getRoot().ls(true, false).get(0);
		for (FFile f : audioRoot.ls(true, false)) {
			// Only Default is locked, which tells Audio's two children apart.
			if (f.isLocked()) defaultAudio = f.getId(); else otherAudio = f.getId();
		}
	}

	@After
	public void tearDown() throws Exception {
		FileManagerTestSupport.reset(); // FFile.Manager is process-wide: leave none bound to this test's app
	}

	private File newFile(String name) throws Exception {
		File f = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write("0123456789".getBytes());
		out.close();
		return f;
	}

	@Test
	public void fileGoesToTheDefaultCollectionOfItsTypeStoredUnderItsId() throws Exception {
		File src = newFile("song.mp3");
		ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue Moon");
		ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ella");
		ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");

		FFile f = FileWriter.write(context, "song.mp3", src.getPath(), "audio/mpeg", true, -1);

		FFile stored = manager.findFileById(f.getId());
		assertEquals(defaultAudio, stored.getParent().getId());
		assertEquals(FFileType.AUDIO, stored.getType());
		assertEquals("song.mp3", stored.getName());
		assertEquals("Blue Moon", stored.getTitle());
		assertEquals("Ella", stored.getArtist());
		// Duration metadata is in milliseconds: 185000 is stored as 185.
		assertEquals(185, stored.getDuration());
		// The stored file is named by its id inside the current storage folder, and the source is
		// moved there rather than copied.
		File onDisk = new File(Storage.getCurrentStorageFolder(context), String.valueOf(f.getId()));
		assertEquals(onDisk.getPath(), stored.getFullPath());
		assertEquals(10, onDisk.length());
		assertFalse(src.exists());
	}

	@Test
	public void givenCollectionWinsAndUnknownMimeFallsBackOnTheExtension() throws Exception {
		// A null mime type leaves the ".ogg" extension to decide the type, and a given collection
		// is used over the default.
		FFile f = FileWriter.write(context, "tune.ogg", newFile("tune.ogg").getPath(), null, false, otherAudio);
		assertEquals(otherAudio, manager.findFileById(f.getId()).getParent().getId());

		// An octet-stream mime type says nothing, so ".mp3" decides; -1 means no collection, so
		// Default takes it.
		f = FileWriter.write(context, "b.mp3", newFile("b.mp3").getPath(), "application/octet-stream", false, -1);
		assertEquals(defaultAudio, f.getParent().getId());
	}

	@Test
	public void typeRootCountsTheFilesWrittenBeforeItWasFirstCounted() throws Exception {
		FileWriter.write(context, "a.mp3", newFile("a.mp3").getPath(), "audio/mpeg", false, -1);
		FileWriter.write(context, "b.mp3", newFile("b.mp3").getPath(), "audio/mpeg", false, otherAudio);
		FFile audioRoot = manager.getRoot().ls(true, false).get(0);
		// Both calls count two files, one in Default and one in Mixes.
		assertEquals(2, audioRoot.rootCount(false, true));
		assertEquals(2, audioRoot.rootCount(true, true));
	}

	@Test
	public void deletingACollectionGoesOnPastAFileMissingFromDisk() throws Exception {
		FFile a = FileWriter.write(context, "a.mp3", newFile("a.mp3").getPath(), "audio/mpeg", false, otherAudio);
		FFile b = FileWriter.write(context, "b.mp3", newFile("b.mp3").getPath(), "audio/mpeg", false, otherAudio);
		// a's file is removed first, so the delete meets a row whose file is gone.
		assertTrue(new File(a.getFullPath()).delete()); // already gone from the disk
		FFile mixes = manager.findFileById(otherAudio);
		manager.cd(mixes);

		// delete returns false, yet b's file and row are still removed, and the current folder
		// moves up because Mixes was current.
		assertFalse(mixes.delete());
		assertFalse(new File(b.getFullPath()).exists());
		assertNull(manager.findFileById(b.getId()));
		assertEquals(mixes.getParent().getId(), manager.current().getId());
	}

	@Test
	public void fileWithoutCollectionIsRefusedAndLeftInPlace() throws Exception {
		File src = newFile("notes.pdf"); // no document collection in this tree
		// No collection exists for either type, so both are refused.
		assertNull(FileWriter.write(context, "notes.pdf", src.getPath(), "application/pdf", false, -1));
		assertNull(FileWriter.write(context, "a.exe", newFile("a.exe").getPath(), "application/x-msdownload", false, -1));
		assertTrue(src.exists());
		// The count is the same as after setUp: neither refused file added a row.
		assertEquals(4, manager.getAll().size());
	}
}
