package net.teldevio.documentsmanager.host;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.views.CustomViewPager;
import net.teldevio.documentsmanager.views.Home;

/**
 * The app's start on this host (README: mvn -B -q test -Dtest=StartHome): creates DMApplication and Home through the
 * launcher path and prints Home's first screen. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {
	@Test
	public void start() {
		// A null intent starts Home as the launcher does.
		Home home = Host.startHome(null).get();
		CustomViewPager pager = (CustomViewPager) home.findViewById(R.id.pager);
		// getCurrentItem counts from 0, so 1 is added: the first page prints as "page 1".
		System.out.println("Home: page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
		// The fragment list may hold nulls; only shown fragments with a view are printed.
		for (Fragment fragment : home.getSupportFragmentManager().getFragments())
			if (fragment != null && fragment.getView() != null && fragment.isVisible()) {
				System.out.println("  " + fragment.getClass().getSimpleName());
				print(fragment.getView(), "    ");
			}
	}

	private static void print(View view, String indent) {
		// Returning here also skips every child of a view that is not visible.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Text views with empty text are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		// Children keep the same indent, so each fragment's texts print as a flat list.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
