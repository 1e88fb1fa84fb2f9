package net.teldevio.documentsmanager.views;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeHomeTest {
	@Test
	public void starts() {
		Home home = net.teldevio.documentsmanager.host.Host.startHome(null).get();
		CustomViewPager pager = (CustomViewPager) home.findViewById(net.teldevio.documentsmanager.R.id.pager);
		System.out.println("PAGE " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
	}
}
