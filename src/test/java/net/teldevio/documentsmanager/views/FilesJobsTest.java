package net.teldevio.documentsmanager.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.filemanager.FileManagerTestSupport;
import net.teldevio.documentsmanager.filemanager.FileWriter;
import net.teldevio.documentsmanager.filemanager.ThumbnailsManager;
import net.teldevio.documentsmanager.host.Host;
import net.teldevio.documentsmanager.viewers.AudioPlayerActivity;
import net.teldevio.documentsmanager.viewers.ImageViewerActivity;
import net.teldevio.documentsmanager.viewers.VideoPlayerActivity;
import net.teldevio.documentsmanager.utils.InvertedIndex;
import net.teldevio.documentsmanager.views.adapters.ArchiveAdapter;
import net.teldevio.documentsmanager.views.adapters.FilemanagerSearchSuggestionsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The file manager's jobs, from the files page of Home to FileManagerActivity. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
	private Home home;
	private FileManagerActivity fm;

	/** Hands picked files to the import as MediaStore would: a cursor with their path in _data. */
	public static class PickedFiles extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { uri.getQueryParameter("path") });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		FileManagerTestSupport.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs at once, results on idle
		home = Host.startHome(null).get();
		idle();
	}

	@After
	public void tearDown() throws Exception {
		FileManagerTestSupport.reset(); // FFile.Manager is process-wide: leave none bound to this test's app
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finds the files page among Home's fragments, and fails if it is not attached.
	 */
	private FragmentFiles filesPage() {
		for (Fragment f : home.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentFiles) return (FragmentFiles) f;
		throw new AssertionError("no files page");
	}

	/**
	 * Files in the cache directory act as sources for writes and imports.
	 */
	private File newFile(String name, byte[] content) throws Exception {
		File f = new File(home.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f;
	}

	private FFile write(String name, String mime) throws Exception {
		return FileWriter.write(home, name, newFile(name, new byte[] { 1, 2, 3 }).getPath(), mime, true, -1);
	}

	/**
	 * A collection's files show in the grid when it is visible; otherwise the folder list is used.
	 */
	private static AbsListView list(Activity a) {
		View grid = a.findViewById(R.id.grid_videos);
		return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : a.findViewById(R.id.list_folders));
	}

	/**
	 * Only FFile items match a name. A missing name throws, so a call to this method also acts as
	 * an assertion.
	 */
	private static int position(AbsListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof FFile && name.equals(((FFile) adapter.getItem(i)).getName())) return i;
		throw new AssertionError(name + " not listed");
	}

	private static void click(AbsListView list, String name) {
		int i = position(list, name);
		// A freshly bound row stands in for the tapped view.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		idle();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.file_manager_title)).getText().toString();
	}

	/** Opens a type root from the files page of Home, as a tap does: FileManagerActivity comes up on it. */
	private FileManagerActivity open(String typeRoot) {
		click((AbsListView) filesPage().getView().findViewById(R.id.list_folders), typeRoot);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
		fm = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
		idle();
		return fm;
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void select(String name) {
		fm.findViewById(R.id.file_manager_edit).performClick();
		click(list(fm), name);
	}

	@Test
	public void filesPageListsTheTypeRootsWithTheirCounts() throws Exception {
		write("a.mp3", "audio/mpeg");
		write("b.mp3", "audio/mpeg");
		write("c.pdf", "application/pdf");
		idle();
		AbsListView list = (AbsListView) filesPage().getView().findViewById(R.id.list_folders);
		// The type roots come in this fixed order. The two mp3 files count under Audio and the pdf
		// under Documents.
		String[] names = { "Audio", "Documents", "Images", "Archives", "Video" };
		String[] counts = { "2", "1", "0", "0", "0" };
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The looper is idled before the count is read.
			idle();
			assertEquals(names[i], ((TextView) row.findViewById(R.id.folder_name)).getText().toString());
			assertEquals(counts[i], ((TextView) row.findViewById(R.id.count)).getText().toString());
		}
	}

	@Test
	public void openTypeRootThenCollectionAndBackUpTheTree() {
		open("Video");
		assertEquals("Video", title(fm));
		// Every type root holds a "Default" collection.
		click(list(fm), "Default");
		assertEquals("Default", title(fm));
		// The back button goes up one level. System back at the type root finishes the activity.
		fm.findViewById(R.id.file_manager_back).performClick();
		assertEquals("Video", title(fm));
		fm.onBackPressed();
		assertTrue(fm.isFinishing());
	}

	@Test
	public void newCollectionRenameMoveAndDelete() throws Exception {
		FFile song = write("song.mp3", "audio/mpeg");
		FFile doc = write("notes.pdf", "application/pdf");
		open("Documents");
		fm.findViewById(R.id.btn_new_folder).performClick();
		((EditText) dialog().findViewById(R.id.new_folder_name)).setText("Work");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Asserts that the new collection is listed.
		position(list(fm), "Work");

		click(list(fm), "Default");
		select("notes.pdf");
		fm.findViewById(R.id.btn_rename).performClick();
		((EditText) dialog().findViewById(R.id.new_folder_name)).setText("minutes");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		position(list(fm), "minutes");

		select("minutes");
		fm.findViewById(R.id.btn_move).performClick();
		shadowOf(dialog()).clickOnItem(0); // the only sibling: Work
		idle();
		FFile moved = FFile.Manager.getInstance().findFileById(doc.getId());
		assertEquals("Work", moved.getParent().getName());
		// Default is empty once its only file has moved.
		assertEquals(0, list(fm).getAdapter().getCount());

		// Goes back up to Documents, where Work is listed.
		fm.onBackPressed();
		select("Work");
		fm.findViewById(R.id.btn_delete).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting Work removes the file inside it, from the manager and from disk.
		assertNull(FFile.Manager.getInstance().findFileById(doc.getId()));
		assertFalse(new File(moved.getFullPath()).exists());
		for (FFile f : FFile.Manager.getInstance().getAll())
			assertFalse(f.getName().equals("Work") || f.getName().equals("minutes"));
		assertNotNull(FFile.Manager.getInstance().findFileById(song.getId()));
		((EditText) filesPage().getView().findViewById(R.id.search_box)).setText("notes"); // indexed when opened
		assertEquals(0, ((AbsListView) filesPage().getView().findViewById(R.id.filemanager_search_results_listview)).getAdapter().getCount());
	}

	@Test
	public void importPickedFileIntoTheCollectionThenExportIt() throws Exception {
		Robolectric.setupContentProvider(PickedFiles.class, "picked");
		File picked = newFile("tune.mp3", new byte[] { 7, 7, 7, 7 });
		open("Audio");
		click(list(fm), "Default");
		fm.findViewById(R.id.btn_import_file).performClick();
		Intent chooser = shadowOf(fm).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("audio/*", pick.getType());
		shadowOf(fm).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://picked/media?path=" + Uri.encode(picked.getPath()))));
		idle();
		assertEquals(fm.getString(R.string.files_successfully_imported), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(fm).getAdapter().getCount());

		select("tune.mp3");
		fm.findViewById(R.id.btn_export).performClick();
		idle();
		// Export copies the file into the public Music directory: 4 bytes, as picked.
		File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tune.mp3");
		assertEquals(4, exported.length());
	}

	@Test
	public void searchByArtistFromTheFilesPageOpensTheSong() throws Exception {
		File src = newFile("track01.mp3", new byte[] { 1 });
		// no title tag: the artist and album are indexed all the same
		ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ella Fitzgerald");
		ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Porgy");
		FileWriter.write(home, "track01.mp3", src.getPath(), "audio/mpeg", true, -1);
		home = Host.startHome(null).get(); // the index is built when the page starts
		idle();
		View page = filesPage().getView();
		((EditText) page.findViewById(R.id.search_box)).setText("fitzgerald");
		AbsListView results = (AbsListView) page.findViewById(R.id.filemanager_search_results_listview);
		assertEquals(View.VISIBLE, results.getVisibility());
		click(results, "track01.mp3");
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
		// The "songs" extra holds the one matching song.
		assertEquals(1, ((ArrayList<?>) intent.getSerializableExtra("songs")).size());
	}

	@Test
	public void searchFindsPartOfAWordWhateverItsCaseAndKeepsTheGivenStopwords() throws Exception {
		write("holiday.mp3", "audio/mpeg");
		home = Host.startHome(null).get(); // the index is built when the page starts
		idle();
		View page = filesPage().getView();
		((EditText) page.findViewById(R.id.search_box)).setText("HOLI");
		assertEquals(1, ((AbsListView) page.findViewById(R.id.filemanager_search_results_listview)).getAdapter().getCount());

		InvertedIndex index = new InvertedIndex();
		index.setExclusion(new HashSet<String>()); // no stopwords: html is a word like any other
		// Only the "name" field is indexed.
		index.add(new FFile(null, "page.html", null, false, null, null, FFileType.DOCUMENT), new String[] { "name" });
		assertEquals(1, index.search("html").size());
	}

	@Test
	public void filesOpenInTheirViewer() throws Exception {
		String[][] files = { { "Audio", "a.mp3", "audio/mpeg" }, { "Images", "b.png", "image/png" },
				{ "Video", "c.mp4", "video/mp4" }, { "Documents", "d.pdf", "application/pdf" } };
		for (String[] f : files) write(f[1], f[2]);
		for (String[] f : files) {
			open(f[0]);
			click(list(fm), "Default");
			click(list(fm), f[1]);
			Intent intent = shadowOf(fm).getNextStartedActivity();
			if (f[0].equals("Audio")) {
				assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
				// The player starts at index 0 of the collection's songs.
				assertEquals(0, intent.getIntExtra("current", -1));
				assertEquals("Default", intent.getStringExtra("collectionName"));
			} else if (f[0].equals("Documents")) {
				// Documents go to an outside viewer: ACTION_VIEW on a URI whose path ends with the
				// file's id.
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				assertEquals("application/pdf", intent.getType());
				assertTrue(intent.getData().getPath().endsWith("/" + FFile.Manager.getInstance().current().ls(false).get(0).getId()));
			} else {
				Class<?> viewer = f[0].equals("Images") ? ImageViewerActivity.class : VideoPlayerActivity.class;
				assertEquals(viewer.getName(), intent.getComponent().getClassName());
				assertEquals(f[1], ((FFile) intent.getSerializableExtra("file")).getName());
			}
		}
	}

	@Test
	public void zipBrowsesInPlaceAndExtractsIntoTypeCollections() throws Exception {
		File zip = new File(home.getCacheDir(), "bundle.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : new String[] { "music/", "music/x.mp3", "docs/", "docs/y.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			// Entries ending in "/" are folders and get no bytes.
			if (!name.endsWith("/")) out.write(new byte[] { 1, 2 });
			out.closeEntry();
		}
		out.close();
		FileWriter.write(home, "bundle.zip", zip.getPath(), "application/zip", false, -1);
		open("Archives");
		click(list(fm), "Default");
		click(list(fm), "bundle.zip");
		ArchiveAdapter archive = (ArchiveAdapter) list(fm).getAdapter();
		// The archive opens in place: the top level shows only the two folders, in either order.
		assertEquals(2, archive.getCount()); // the two folders
		int music = archive.getItems().get(0).getDisplayName().equals("music") ? 0 : 1;
		list(fm).performItemClick(null, music, 0);
		// The same adapter now lists the folder's content.
		assertEquals("x.mp3", archive.getItems().get(0).getDisplayName());

		fm.findViewById(R.id.btn_uncompress).performClick();
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 files extracted"));
		// Pairs of name and type root: x.mp3 lands in Audio/Default and y.txt in
		// Documents/Default.
		String[] expected = { "x.mp3", "Audio", "y.txt", "Documents" };
		for (int i = 0; i < expected.length; i += 2) {
			FFile found = null;
			for (FFile f : FFile.Manager.getInstance().getAll()) if (f.getName().equals(expected[i])) found = f;
			assertEquals("Default", found.getParent().getName());
			assertEquals(expected[i + 1], found.getParent().getParent().getName());
			assertTrue(new File(found.getFullPath()).exists());
		}
	}

	@Test
	public void thumbnailsAndIconsShow() throws Exception {
		// 200x100 pixels, so a real thumbnail is written, and it exists as soon as the write
		// returns.
		Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		File png = new File(home.getCacheDir(), "pic.png");
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FFile pic = FileWriter.write(home, "pic.png", png.getPath(), "image/png", false, -1);
		assertTrue(new File(pic.getThumbPath()).exists());
		open("Images");
		View row = list(fm).getAdapter().getView(0, null, list(fm)); // the collection shows its first picture
		assertTrue(((BitmapDrawable) ((ImageView) row.findViewById(R.id.filetype_icon)).getDrawable()).getBitmap().getWidth() > 1);
		click(list(fm), "Default");
		View cell = list(fm).getAdapter().getView(0, null, list(fm));
		idle();
		assertTrue(((ImageView) cell.findViewById(R.id.video_item_thumbnail)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void iconsFallBackOnTheUnknownFileIcon() throws Exception {
		FFile video = write("c.mp4", "video/mp4");
		FFile doc = write("d.doc", "application/msword");
		ThumbnailsManager icons = new ThumbnailsManager(home);
		assertNotNull(icons.getFileThumb(video, 4)); // deeper than the icons of a type go
		assertNotNull(icons.getFileThumb(doc));
	}

	@Test
	public void recycledRowsDropTheFormerThumbnail() throws Exception {
		File png = new File(home.getCacheDir(), "pic.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FFile pic = FileWriter.write(home, "pic.png", png.getPath(), "image/png", false, -1);
		FFile plain = write("q.png", "image/png");
		new File(plain.getThumbPath()).delete(); // no thumbnail
		open("Images");
		click(list(fm), "Default");
		View cell = list(fm).getAdapter().getView(0, null, list(fm));
		idle();
		assertTrue(((ImageView) cell.findViewById(R.id.video_item_thumbnail)).getDrawable() instanceof BitmapDrawable);
		// Rebinding the same cell to q.png, which has no thumbnail, must clear pic.png's picture
		// instead of keeping it.
		list(fm).getAdapter().getView(1, cell, list(fm));
		idle();
		assertNull(((ImageView) cell.findViewById(R.id.video_item_thumbnail)).getDrawable());

		// The same rule applies to search result rows.
		FilemanagerSearchSuggestionsAdapter results = new FilemanagerSearchSuggestionsAdapter(home,
				new ArrayList<FFile>(Arrays.asList(pic, plain)));
		View row = results.getView(0, null, null);
		idle();
		assertTrue(((ImageView) row.findViewById(R.id.search_results_icon)).getDrawable() instanceof BitmapDrawable);
		results.getView(1, row, null);
		idle();
		assertNull(((ImageView) row.findViewById(R.id.search_results_icon)).getDrawable());
	}

	@Test
	public void deleteConfirmationCountsTheSelectionOfTheTime() throws Exception {
		write("a.pdf", "application/pdf");
		write("b.pdf", "application/pdf");
		open("Documents");
		click(list(fm), "Default");
		select("a.pdf");
		// The dialog counts the selection at the moment it is shown.
		fm.showDialog(FileManagerFragement.DIALOG_CONFIRM_DELETE);
		assertEquals("Delete 1 item?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Edit mode is still on, so this tap adds b.pdf to the selection.
		click(list(fm), "b.pdf");
		fm.showDialog(FileManagerFragement.DIALOG_CONFIRM_DELETE);
		assertEquals("Delete 2 items?", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void refusedActions() {
		open("Audio");
		fm.findViewById(R.id.btn_new_folder).performClick();
		((EditText) dialog().findViewById(R.id.new_folder_name)).setText("");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(fm.getString(R.string.file_manager_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(fm).getAdapter().getCount());

		FFile audio = FFile.Manager.getInstance().current();
		// Neither the type root nor its Default collection can be deleted: delete returns false
		// and the file stays.
		FFile def = audio.ls(false, false).get(0);
		assertFalse(audio.delete());
		assertFalse(def.delete());
		assertNotNull(FFile.Manager.getInstance().findFileById(def.getId()));
	}
}
