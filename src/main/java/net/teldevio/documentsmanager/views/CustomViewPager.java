/*
 * ViewPager whose swipe paging can be switched off. While disabled, both touch handlers return
 * false, so the pager neither intercepts nor consumes touches and child views receive them. Paging
 * starts enabled.
 */
package net.teldevio.documentsmanager.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	private boolean pagerEnabled;
	public static final String TAG = CustomViewPager.class.getName();

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		pagerEnabled = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return pagerEnabled ? super.onTouchEvent(e) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return pagerEnabled ? super.onInterceptTouchEvent(e) : false;
	}

	public void setPagingEnabled(boolean enabled) {
		pagerEnabled = enabled;
	}

}
