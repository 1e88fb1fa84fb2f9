/*
 * Shows the browser's shared History as an expandable list of date groups inside HistoryActivity.
 * onCreateView picks the premium or free layout, takes the History from Browser and calls
 * initView. initView slides the container in, wires the clear and close buttons and fills the
 * adapter. Tapping an entry opens its URL in Home through an ACTION_VIEW intent. closeHistory
 * slides the container out and removes the fragment once the animation ends.
 */
package net.teldevio.documentsmanager.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.browser.Browser;
import net.teldevio.documentsmanager.browser.History;
import net.teldevio.documentsmanager.browser.History.HistoryItem;
import net.teldevio.documentsmanager.utils.Animations;
import net.teldevio.documentsmanager.utils.ToastUtils;
import net.teldevio.documentsmanager.views.adapters.HistoryGroupAdapter;

@SuppressLint("NewApi")
public class FragmentHistory extends Fragment {

	public final static String TAG = FragmentHistory.class.getSimpleName();

	private HistoryActivity activity;
	private ExpandableListView historyList;
	private HistoryGroupAdapter adapter;
	private ViewGroup view;
	private History history;

	private TextView clear;
	private ImageButton back;
	private ViewGroup container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!DMApplication.isPremium())
			view = (LinearLayout) inflater.inflate(R.layout.history, container, false);
		else
			view = (LinearLayout) inflater.inflate(R.layout.history_premium, container, false);
		// The host must be a HistoryActivity, or this cast throws ClassCastException.
		activity = (HistoryActivity) getActivity();
		history = Browser.getHistory();
		initView();
		// On API 11 and above the view is drawn in software.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		return this.view;
	}

	public void initView() {
		// If Browser has no History, no views are wired and the list stays empty.
		if (history != null) {
			clear = (TextView) view.findViewById(R.id.history_clear_btn);
			back = (ImageButton) view.findViewById(R.id.history_close);
			container = (ViewGroup) view.findViewById(R.id.history_container);
			AnimationListener animationListener = new AnimationListener() {
				public void onAnimationStart(Animation animation) {}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation) {
					getContainer().setVisibility(View.VISIBLE);
				}
			};
			// Slides the container in over 300 ms; the listener makes it visible when the
			// animation ends.
			Animations.slideInFromTop(getContainer(), animationListener, 300);
			clear.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					EasyTracker.getInstance(activity).send(MapBuilder.createEvent("browser", 
							"history", "clear_history", 0l).build());
					
					// The history is emptied and the adapter notified, then a confirmation toast
					// is shown and the activity finishes.
					history.clear();
					adapter.notifyDataSetChanged();
					ToastUtils.display(activity, R.string.history_clear_confirm_msg);
					activity.finish();
					clear.setVisibility(View.GONE);
				}
			});
			back.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.finish();
				}
			});
			// Five labels, passed to the adapter in this order; createGroups receives the day
			// limits 1, 7 and 30.
			final String[] groupNames = new String[] {
					getActivity().getResources().getString(R.string.history_today), 
					getActivity().getResources().getString(R.string.history_last_7), 
					getActivity().getResources().getString(R.string.history_last_30), 
					getActivity().getResources().getString(R.string.history_older), 
					getActivity().getResources().getString(R.string.history_most_visited)
			};
			historyList = (ExpandableListView) view.findViewById(R.id.history_list);
			adapter = new HistoryGroupAdapter(getActivity());
			adapter.setGroups(history.createGroups(new int[] { 1, 7, 30 }));
			adapter.setGroupNames(groupNames);
			historyList.setAdapter(adapter);
			// The first group starts expanded.
			historyList.expandGroup(0);
			historyList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Returning false keeps the default behavior, so tapping a group header
					// expands or collapses it.
					return false;
				}
			});
			historyList.setOnChildClickListener(new OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					Log.d(TAG, "click");
					if (history != null) {
						// The child id from the adapter is narrowed to int and looked up as a
						// history item id; an unknown id does nothing.
						HistoryItem historyItem = history.findById((int) id);
						if (historyItem != null) {
							String url = historyItem.getUrl();
							EasyTracker.getInstance(activity).send(MapBuilder.createEvent("browser", 
									"history", "open_page_from_history", 0l).build());
							// The URL is opened by sending an ACTION_VIEW intent to Home.
							Intent intent = new Intent(activity, Home.class);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							activity.startActivity(intent);
						}
					}
					return false;
				}
			});
			// Counts the entries in all groups; the clear button is shown only when the total is
			// above zero.
			int childrenCount=0;
			for(int i=0;i<adapter.getGroupCount();i++){
				for(int j=0;j<adapter.getChildrenCount(i );j++){
					childrenCount++;
				}
			}
			
			if(childrenCount==0)
				clear.setVisibility(View.GONE);
			else{
			   clear.setVisibility(View.VISIBLE);
			}
		}
	}

	public void closeHistory() {
		AnimationListener animationListener = new AnimationListener() {
			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			// The fragment is removed only after the slide-out ends, so the animation is not cut
			// short.
			public void onAnimationEnd(Animation animation) {
				getContainer().setVisibility(View.GONE);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentHistory.this).commit();
			}
		};
		view.invalidate();
		// Slides out over 400 ms.
		Animations.slideOutToTop(getContainer(), animationListener, 400);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The history_container view found in initView; it is null if history was null.
	 */
	public ViewGroup getContainer() {
		return container;
	}

	public HistoryGroupAdapter getAdapter() {
		return adapter;
	}
}
