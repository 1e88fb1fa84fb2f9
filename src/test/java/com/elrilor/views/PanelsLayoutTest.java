package com.elrilor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elrilor.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PanelsLayoutTest {

	/**
	 * y stays at 100 and only x varies; down time and event time are the same instant.
	 */
	private static void touch(View view, int action, int x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	/**
	 * Idling one second of looper time lets the 100 ms slide animation finish before the left
	 * margin is read.
	 */
	private static int topMargin(View top) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((FrameLayout.LayoutParams) top.getLayoutParams()).leftMargin;
	}

	@Test
	public void inflatesBothPanelsAndSlidesTheTopOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An overlap ratio of 0.25 keeps a quarter of the screen width covered by the top panel
		// when it is open.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.top_layout, "@layout/check_passcode_activity")
				.addAttribute(R.attr.bottom_layout, "@layout/passcode_setter_activity")
				.addAttribute(R.attr.overlap_ratio, "0.25")
				.addAttribute(R.attr.animation_duration, "100")
				.build();
		PanelsLayout panels = new PanelsLayout(activity, attrs);
		activity.setContentView(panels);
		View top = panels.findViewById(panels.getTopViewId());
		assertNotNull(top.findViewById(R.id.forgetPasscodes));
		assertNotNull(panels.findViewById(panels.getBottomViewId()).findViewById(R.id.description));
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(0, topMargin(top));

		// A drag past the threshold uncovers the bottom panel, but for the overlap
		touch(top, MotionEvent.ACTION_DOWN, 10);
		// Half the screen width is taken to be past the threshold for opening.
		touch(top, MotionEvent.ACTION_MOVE, 10 + width / 2);
		touch(top, MotionEvent.ACTION_UP, 10 + width / 2);
		// For example, with a width of 480 the margin is 480 - 120 = 360.
		assertEquals(width - (int) (0.25f * width), topMargin(top));

		// A short drag back is not enough; switchPanel covers it again
		touch(top, MotionEvent.ACTION_DOWN, width - 10);
		// A 10-pixel drag back is taken to be below the threshold, so the panel stays open.
		touch(top, MotionEvent.ACTION_MOVE, width - 20);
		touch(top, MotionEvent.ACTION_UP, width - 20);
		assertEquals(width - (int) (0.25f * width), topMargin(top));
		panels.switchPanel();
		assertEquals(0, topMargin(top));
	}
}
