package net.teldevio.documentsmanager.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.TextView;

import java.time.Duration;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.filemanager.FileManagerTestSupport;
import net.teldevio.documentsmanager.filemanager.IFFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the middle of three images and checks the pager, name, thumbnail strip and share stay in
 * step.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

	@Test
	public void showsTheImageAmongItsSiblingsSwipesFollowsTheStripAndShares() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Reset before getInstance so "Pictures" is created in this test's database.
		FileManagerTestSupport.reset();
		final int[] pictures = new int[1];
		FFile.Manager.getInstance(app, new IFFile() {
			@Override
			public void onCreate(SQLiteDatabase db) {
				pictures[0] = new FFile(null, "Pictures", null, true, null, null, FFileType.IMAGE).create(db).getId();
			}
		});
		FFile[] files = new FFile[3];
		// Only rows are created for photo0 to photo2; nothing is written to disk.
		for (int i = 0; i < files.length; i++)
			files[i] = new FFile(pictures[0], "photo" + i, app.getFilesDir().getPath(), false, null, "image/png",
					FFileType.IMAGE).create();

		// the file manager opens the middle one
		ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class,
				new Intent(app, ImageViewerActivity.class).putExtra("file", files[1])).setup().get();
		// Runs posted work so the pager and gallery are filled before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		TextView name = (TextView) activity.findViewById(R.id.imageName);
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("photo1", name.getText().toString());

		// a swipe to the left shows the next image
		long t = SystemClock.uptimeMillis();
		// Down at x 250, ten moves of 20 px 10 ms apart, up at x 50: a 200 px drag left in 110 ms,
		// which the pager takes as a swipe to the next page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 250 - 20 * i, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 100, 0));
		// One second lets the page settle and the name and gallery follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, pager.getCurrentItem());
		assertEquals("photo2", name.getText().toString());
		assertEquals(2, gallery.getSelectedItemPosition());

		// a tap on the first thumbnail moves the pager there
		gallery.performItemClick(null, 0, 0);
		// The same wait for the pager to settle after the thumbnail tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, pager.getCurrentItem());
		assertEquals("photo0", name.getText().toString());

		activity.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The stream is a file URI built from the shown image's full path.
		assertEquals(Uri.parse("file://" + files[0].getFullPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(app.getString(R.string.share_image), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// coming back from the share skips the passcode
		assertFalse(activity.lock);
	}
}
