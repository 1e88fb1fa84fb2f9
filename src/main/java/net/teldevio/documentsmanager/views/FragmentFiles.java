/*
 * Shows the root of the app's own file tree, whose FFile records are kept in SQLite by
 * FFile.Manager, together with a search box backed by an in-memory inverted index, a footer menu,
 * and purchase buttons for non-premium users. The host Home is stored in onAttach, and onCreate
 * uses it for preferences, so onAttach must run first. onCreateView inflates the free or premium
 * layouts, wires the views in initView, gets the manager (seeding default folders through a
 * callback), shows the root and starts indexing in the background. A tapped row is either shown as
 * a folder or opened in a viewer by playFile. Typing in the search box swaps the folder list for
 * matching files.
 */
package net.teldevio.documentsmanager.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.billing.util.BillingActivity;
import net.teldevio.documentsmanager.archive.Archive;
import net.teldevio.documentsmanager.archive.Entry;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileDB;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.filemanager.IFFile;
import net.teldevio.documentsmanager.utils.InvertedIndex;
import net.teldevio.documentsmanager.viewers.AudioPlayerActivity;
import net.teldevio.documentsmanager.viewers.ImageViewerActivity;
import net.teldevio.documentsmanager.viewers.Song;
import net.teldevio.documentsmanager.viewers.VideoPlayerActivity;
import net.teldevio.documentsmanager.views.adapters.FileManagerAdapter;
import net.teldevio.documentsmanager.views.adapters.FileManagerListAdapter;
import net.teldevio.documentsmanager.views.adapters.FilemanagerSearchSuggestionsAdapter;

public class FragmentFiles extends AbstractFilesFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final int DIALOG_CONFIRM_DELETE = 3;
	public static final int DIALOG_MOVE = 2;
	public static final int DIALOG_NEW_FOLDER = 0;
	public static final int DIALOG_RENAME = 1;

	public static final String TAG = FragmentFiles.class.getSimpleName();

	/**
	 * Shared fragment returned by getInstance; created on the first call and reused after that.
	 */
	private static FragmentFiles instance = null;

	/**
	 * Set in onCreateView, or by refresh through the one-argument getInstance if refresh runs
	 * first.
	 */
	private FFile.Manager filemanager;
	private View viewer;
	private View aboutSettingsFooter;
	/**
	 * Inflated only in the free layout and null for premium users, so every use is behind an
	 * isPremium check.
	 */
	private View cleanerView;
	private ListView gridlist;
	private FileManagerAdapter adapter;

	/**
	 * Application-wide index that InitSearchIndexTask fills and the search box's text watcher
	 * queries.
	 */
	private InvertedIndex searchIndex;

	// Buttons to go premium
	private TextView mSubscribeButton;
	private TextView mBuyButton;
	private ViewGroup mBuyLayout;

	private TextView suggestions;
	private TextView support;
	private TextView review;
	private TextView moreApps;
	private TextView settings;
	private TextView quickTour;
	private RelativeLayout cleanerButton;
	private EditText headerSearch;
	private RelativeLayout headerBar;
	private ListView searchResults;
	private FilemanagerSearchSuggestionsAdapter searchAdapter;

	private SharedPreferences prefs;
	private DMApplication app;
	/**
	 * Host activity, set in onAttach; onCreate reads preferences through it, so it must be
	 * attached before creation.
	 */
	private Home home;

	/**
	 * Built in onCreate, registered for "new_file" broadcasts in onStart and unregistered in
	 * onStop; each broadcast redraws the current folder.
	 */
	private BroadcastReceiver newFileReceiver;

	/**
	 * Returns the same fragment on every call after the first; only the first call constructs one.
	 */
	public static FragmentFiles getInstance() {
		if (instance == null) {
			instance = new FragmentFiles();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same "dm_preferences" file the click handlers write to; registering this fragment as
		// listener keeps the buy and subscribe buttons in step with later preference changes.
		prefs = home.getSharedPreferences("dm_preferences",
				Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Opens the Tapjoy session with the id and key from resources; the more-apps click later
		// relies on getTapjoyConnectInstance.
		TapjoyConnect.requestTapjoyConnect(
				home,
				getResources().getString(R.string.tap_joy_app_id),
				getResources().getString(R.string.tap_joy_secret_key),
				null);

		newFileReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the manager's current folder so changes made in other activities show when
		// the user comes back.
		refresh();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Free users get layouts with purchase buttons and an extra cleaner footer; premium users
		// get their own layouts and no cleaner view.
		if (!DMApplication.isPremium()) {
			aboutSettingsFooter = inflater.inflate(R.layout.about_settings_layout, null);
			viewer = inflater.inflate(R.layout.file_manager_home, container, false);
			cleanerView = inflater.inflate(R.layout.cleaner_button, null);
		} else {

			aboutSettingsFooter = inflater.inflate(R.layout.about_settings_layout_premium, null);
			viewer = inflater.inflate(R.layout.file_manager_home_premium, container, false);
		}

		// Must come after inflation, because initView looks up its views inside viewer and
		// aboutSettingsFooter.
		initView();

		app = (DMApplication) home.getApplication();
		searchIndex = app.getFileManagerIndex();

		// The IFFile callback receives a database in its onCreate and seeds it with the default
		// tree: five category folders and one default subfolder in each.
		filemanager = FFile.Manager.getInstance(home, new IFFile() {

			/**
			 * Default filemanager structure
			 */
			@Override
			public void onCreate(SQLiteDatabase db) {

				// Category folders have a null parent id and each carries the FFileType that its
				// contents share.
				FFile vid = new FFile(null, home.getResources().getString(
						R.string.file_manager_video), null, false, null, null,
						FFileType.VIDEO).create(db);
				FFile img = new FFile(null, home.getResources().getString(
						R.string.file_manager_images), null, false, null, null,
						FFileType.IMAGE).create(db);
				FFile aud = new FFile(null, home.getResources().getString(
						R.string.file_manager_audio), null, false, null, null,
						FFileType.AUDIO).create(db);
				FFile arc = new FFile(null, home.getResources().getString(
						R.string.file_manager_archives), null, false, null,
						null, FFileType.ARCHIVE).create(db);
				FFile doc = new FFile(null, home.getResources().getString(
						R.string.file_manager_documents), null, false, null,
						null, FFileType.DOCUMENT).create(db);

				// Weights give the root order when setAdapter lists depth 0 by FFileDB.WEIGHT
				// ascending: audio 1, documents 2, images 3, archives 4, video 5.
				aud.setWeight(1, db);
				aud.setLocked(true, db);
				doc.setWeight(2, db);
				doc.setLocked(true, db);
				img.setWeight(3, db);
				img.setLocked(true, db);
				arc.setWeight(4, db);
				arc.setLocked(true, db);
				vid.setWeight(5, db);
				vid.setLocked(true, db);

				// Each default folder takes its category's id as parent and its category's type,
				// so the categories must be created before these lines.
				FFile defVid = new FFile(vid.getId(), home.getResources()
						.getString(R.string.file_manager_default), null, false,
						null, null, vid.getType()).create(db);
				FFile defImg = new FFile(img.getId(), home.getResources()
						.getString(R.string.file_manager_default), null, false,
						null, null, img.getType()).create(db);
				FFile defAud = new FFile(aud.getId(), home.getResources()
						.getString(R.string.file_manager_default), null, false,
						null, null, aud.getType()).create(db);
				FFile defArc = new FFile(arc.getId(), home.getResources()
						.getString(R.string.file_manager_default), null, false,
						null, null, arc.getType()).create(db);
				FFile defDoc = new FFile(doc.getId(), home.getResources()
						.getString(R.string.file_manager_default), null, false,
						null, null, doc.getType()).create(db);

				defVid.setWeight(0, db);
				defVid.setLocked(true, db);
				defImg.setWeight(0, db);
				defImg.setLocked(true, db);
				defAud.setWeight(0, db);
				defAud.setLocked(true, db);
				defArc.setWeight(0, db);
				defArc.setLocked(true, db);
				defDoc.setWeight(0, db);
				defDoc.setLocked(true, db);

			}
		});
		// A root folder is drawn in this list; any other current folder is handed to
		// FileManagerActivity by displayFolderContent.
		displayFolderContent(filemanager.current());

		home.setfFilesTag(getTag());
		
		// From Honeycomb on, execute() uses a serial executor, so the thread pool lets indexing
		// run alongside other tasks; older versions only offer execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new InitSearchIndexTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else {
			new InitSearchIndexTask().execute(new Void[0]);
		}

		// Free users see the purchase bar; adaptLayoutForAdds(true) enables both buttons and
		// routes their clicks to onClick.
		if (!DMApplication.isPremium()) {
			mBuyLayout.setVisibility(View.VISIBLE);
			adaptLayoutForAdds(true);
			// The free-offer label is used only when both Home flags are non-null and exactly
			// "YES"; anything else gives the normal upgrade label.
			if (Home.adColonyShowFreeOffer != null
					&& Home.adColonyShowFreeOffer.equals("YES") && Home.adColonyShowInFilesView != null
					&& Home.adColonyShowInFilesView.equals("YES")) {
				mBuyButton.setText(home.getResources().getString(R.string.adcolony_upgrade_for_free));

			} else {
				mBuyButton.setText(home.getResources().getString(
						R.string.product_type_upgrade));

			}
			mSubscribeButton.setText(home.getResources().getString(R.string.product_type_subscribe));

			// The mode defaults to buy-only. An unknown mode matches no case and leaves the
			// buttons as inflated; onSharedPreferenceChanged repeats this switch when the mode
			// changes later.
			int mode = prefs.getInt("upgrade_choices_mode", BillingActivity.PROTUCT_SHOW_BUY_PREMIUM);
			switch (mode) {
			case BillingActivity.PROTUCT_SHOW_BUY_PREMIUM:
				mSubscribeButton.setVisibility(View.GONE);
				mBuyButton.setVisibility(View.VISIBLE);
				break;
			case BillingActivity.PROTUCT_SHOW_SUBS:
				mSubscribeButton.setVisibility(View.VISIBLE);
				mBuyButton.setVisibility(View.GONE);
				break;
			case BillingActivity.PROTUCT_SHOW_BOTH:
				mSubscribeButton.setVisibility(View.VISIBLE);
				mBuyButton.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			// For premium users, adaptLayoutForAdds(false) hides the bar and stretches the list to
			// the bottom.
			mBuyLayout.setVisibility(View.GONE);
			adaptLayoutForAdds(false);
		}
		
		// Cleaner app button
		  if (!DMApplication.isPremium()) {
		 
		   // Starts hidden, and becomes visible only if the Tag Manager container below asks for
		   // it.
		   cleanerButton = (RelativeLayout) cleanerView.findViewById(R.id.cleaner_layout);
		   cleanerButton.setVisibility(View.GONE);
		   cleanerButton.setOnClickListener(new View.OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
		     // Logs the click as an analytics event before Home.showCleanerApp opens the cleaner
		     // offer.
		     EasyTracker.getInstance(home).send(
		       MapBuilder.createEvent("main_menu", "cleaner_app", "click", 0L).build());
		     Home.showCleanerApp(home, "main_menu");
		     
		    }
		   });
		   
		   try {
		    TagManager tagManager = TagManager.getInstance(home);
		      ContainerOpener.openContainer(tagManager,                // TagManager instance.
						      "GTM-XXXXXXX",  // Tag Manager Container ID.
						      ContainerOpener.OpenType.PREFER_NON_DEFAULT, // Prefer non-default container if we have one.
						      null, new ContainerOpener.Notifier() {
		    // the view is shown at once; the button follows when the container is at hand
		    @Override
		    public void containerAvailable(final Container gtmContainer) {
		    // The view changes are posted with runOnUiThread so they run on the main thread,
		    // whichever thread delivers the container.
		    home.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    if (gtmContainer != null) {
		     // Visible only for the exact value "YES"; a missing or different value keeps the
		     // button hidden.
		     if (gtmContainer.getString("CLEANER_SHOW_IN_FILES_VIEW") != null
		       && gtmContainer.getString("CLEANER_SHOW_IN_FILES_VIEW").equals("YES")) {
		      cleanerButton.setVisibility(View.VISIBLE);
		     }
		     // The label is replaced only by a non-empty string; otherwise the text from the
		     // layout stays.
		     if (gtmContainer.getString("CLEANER_BUTTON_TEXT") != null
		       && gtmContainer.getString("CLEANER_BUTTON_TEXT").length() > 0) {
		      TextView cleanerText = (TextView) cleanerButton.findViewById(R.id.cleaner_text);
		      cleanerText.setText(gtmContainer.getString("CLEANER_BUTTON_TEXT"));
		     }
		    }
		    }
		    });
		    }
		    });
		   } catch (Exception ex) {
		    // Any failure while opening the container is printed, and the cleaner button stays
		    // hidden.
		    ex.printStackTrace();
		   }
		  }

		return viewer;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be a Home; any other activity fails this cast.
		home = (Home) activity;
	}

	private void initView() {

		headerBar = (RelativeLayout) viewer.findViewById(R.id.header_bar);
		headerSearch = (EditText) viewer.findViewById(R.id.search_box);
		viewer.findViewById(R.id.goback_to_browser).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				home.goToBrowser();				
			}
		});

		searchResults = (ListView) viewer.findViewById(R.id.filemanager_search_results_listview);

		// Buttons to go premium
		mBuyButton = (TextView) viewer.findViewById(R.id.buy_button);
		mSubscribeButton = (TextView) viewer.findViewById(R.id.subs_button);
		mBuyLayout = (ViewGroup) viewer.findViewById(R.id.buy_layout);
		gridlist = (ListView) viewer.findViewById(R.id.list_folders);
		settings = (TextView) aboutSettingsFooter.findViewById(R.id.settings);
		moreApps = (TextView) aboutSettingsFooter.findViewById(R.id.moreApps);
		review = (TextView) aboutSettingsFooter.findViewById(R.id.review);
		support = (TextView) aboutSettingsFooter.findViewById(R.id.support);
		quickTour = (TextView) aboutSettingsFooter.findViewById(R.id.quick_tour);

		// The cleaner footer is added first, so it sits above the settings footer. The settings
		// footer is added as not selectable, so its rows do not reach onItemClick; its TextViews
		// take their own clicks.
		gridlist.setFooterDividersEnabled(false);
		if (!DMApplication.isPremium()) {
		   gridlist.addFooterView(cleanerView);
		}
		gridlist.addFooterView(aboutSettingsFooter, null, false);

		// Swallow the enter key in the search box
		headerSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter is consumed; other keys return false and reach the EditText as usual.
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});

		settings.setOnClickListener(this);
		moreApps.setOnClickListener(this);
		review.setOnClickListener(this);

		// findViewById returns null when the inflated footer lacks that view, which is why these
		// listeners are set only after a null check.
		if (support != null) {
			support.setOnClickListener(this);
		}

		if (suggestions != null) {
			suggestions.setOnClickListener(this);
		}
		quickTour.setOnClickListener(this);

		// From item view
		searchResults.setOnItemClickListener(this);

		// From editText search anything
		headerSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The index is reset before every query. The text is reduced to letters, digits,
				// underscores and spaces, so "my-file.pdf" is searched as "myfilepdf".
				searchIndex.reset();
				String searchQuery = headerSearch.getText().toString().replaceAll("[^A-Za-z0-9_ ]", "");
				displayResults(searchIndex.search(searchQuery), searchQuery);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Refresh the data
	 */
	public void refresh() {
		// The one-argument getInstance is used here, without the seeding callback that
		// onCreateView supplies.
		if (filemanager == null) {
			filemanager = FFile.Manager.getInstance(home);
		}

		displayFolderContent(filemanager.current());
	}

	/**
	 * Only the root is listed in this fragment; any other folder, such as a category at depth 1,
	 * is opened in FileManagerActivity with the FFile as the "file" extra.
	 */
	public void displayFolderContent(FFile f) {
		if (!f.isRoot()) {
			Intent intent = new Intent(home, FileManagerActivity.class);
			intent.putExtra("file", f);
			startActivity(intent);
		} else {
			setAdapter(f);
			gridlist.setVisibility(View.VISIBLE);
			gridlist.setOnItemClickListener(this);
		}
	}

	/**
	 * search holds one HashSet of FFiles per match; the sets are flattened into one list, and a
	 * file found in more than one set is added once per set.
	 */
	private void displayResults(List<Object> search, String query) {
		// Shows the results list at once; the call below hides it again when no file survived the
		// filter.
		showSearchResults(true);

		ArrayList<FFile> results = new ArrayList<FFile>();
		if (search != null) {
			for (Object obj : search) {
				HashSet<FFile> datas = (HashSet<FFile>) obj;
				for (FFile file : datas) {
					if (filemanager.findFileById(file.getId()) != null) results.add(file); // deleted files stay in the index
				}
			}
		}

		showSearchResults(results.size() > 0);

		// The suggestions adapter is built on the first search and reused afterwards, with new
		// items and highlight pattern.
		if (searchAdapter == null) {
			searchAdapter = new FilemanagerSearchSuggestionsAdapter(home,
					results);
			searchAdapter.setPattern(query);
			searchResults.setAdapter(searchAdapter);
		} else {
			searchAdapter.setItems(results);
			searchAdapter.setPattern(query);
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Associate adapter to view
	 */
	private void setAdapter(FFile f) {
		ArrayList<FFile> files;
		// The root (depth 0) is sorted by weight ascending so the categories keep their seeded
		// order; deeper folders use ls's default order.
		int depth_level = f.depth();
		if (depth_level == 0) {
			files = f.ls(false, FFileDB.WEIGHT, FFile.Sort.ASC);
		} else {
			files = f.ls(false);
		}
		// The adapter starts with an empty selection set. A construction failure is printed and
		// leaves the previous adapter on the list.
		try {
			adapter = new FileManagerListAdapter(this, files,
					new HashSet<FFile>());
			if (adapter != null) {
				gridlist.setAdapter(adapter);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Goes up one level from the manager's current folder; a null parent means there is nothing
	 * above, and nothing happens.
	 */
	public void showParentFolder() {
		FFile f = filemanager.current().getParent();

		if (f != null) {
			displayFolderContent(f);
		}
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * The search results and the folder list are mutually exclusive: exactly one of them is
	 * visible.
	 */
	private void showSearchResults(boolean state) {
		searchResults.setVisibility(state ? View.VISIBLE : View.GONE);
		gridlist.setVisibility(state ? View.GONE : View.VISIBLE);
	}

	/**
	 * Screen height minus the header, minus the bottom-menu and ad margins for free users, minus
	 * 80dp in pixels. For example, a 1920px screen, 150px header, premium (margin 0) and density
	 * 480 give 80×3 = 240, so 1920 − 150 − 0 − 240 = 1530.
	 */
	public int getListViewRowHeight() {
		int margin = DMApplication.isPremium() ? 0 : DMApplication.getBottomMenuMargin() + DMApplication.getAdMargin();
		return (int) (DMApplication.getScreenHeight() - headerBar.getLayoutParams().height - margin - 80 * (((double) DMApplication
				.getScreenDensity() / 160)));
	}

	/**
	 * This screen has no multiple selection, so it reports false and the two update methods below
	 * do nothing.
	 */
	@Override
	public boolean isSelectionMode() {
		return false;
	}

	@Override
	public void updateMultipleItemsSelection(FFile oFile) {

	}

	@Override
	public void updateMultipleItemsSelection(Archive archive, Entry entry) {
		
	}

	/**
	 * Initialize search index for caching purpose and speed up searches.
	 */
	private class InitSearchIndexTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Indexes every non-root file by its name, title, artist and album fields. The four
			// exceptions are caught per file, so one failing file is skipped and the loop goes on.
			ArrayList<FFile> files = filemanager.getAll();

			for (FFile file : files) {
				if (!file.isRoot()) {
					try {
						searchIndex.add(file, new String[] { "name", "title", "artist", "album" });
					} catch (SecurityException e) {
					} catch (IllegalArgumentException e) {
					} catch (NoSuchFieldException e) {
					} catch (IllegalAccessException e) {
					}
				}
			}
			// The search box becomes focusable only after the indexing loop has finished.
			headerSearch.setFocusable(true);
			return null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (home != null) {
			// Registration here is paired with unregistration in onStop, so broadcasts refresh the
			// list only while the fragment is started.
			home.registerReceiver(newFileReceiver, new IntentFilter("new_file"));
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		if (home != null) {
			home.unregisterReceiver(newFileReceiver);
		}
	}

	/**
	 * Finds the clicked view by comparing ids. After any branch, including a click that matches
	 * none, the two Home flags at the end are set to true.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == review.getId()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A market: URI opens the store page for this package.
			intent.setData(Uri.parse("market://details?id=net.teldevio.documentsmanager"));
			EasyTracker.getInstance(home).send(MapBuilder.createEvent("main_menu", "rate_app", "rate_app", 0L).build());
			startActivity(intent);
		} else if (v.getId() == moreApps.getId()) {
			TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(getResources().getString(R.string.tap_joy_non_awarded_key), false);
			// The screen name is set, one app-view hit is sent, and then the name is cleared so
			// later hits don't carry it.
			EasyTracker.getInstance(home).set("&cd", "more_apps");
			EasyTracker.getInstance(home).send(MapBuilder.createAppView().build());
			EasyTracker.getInstance(home).set("&cd", null);
		} else if (support != null && v.getId() == support.getId()) {
			Intent emailIntent = new Intent(Intent.ACTION_VIEW);

			Uri data = Uri
					.parse("mailto:support@docsapp.example?subject=Documents Manager Support&body=");

			emailIntent.setData(data);
			EasyTracker.getInstance(home).send(MapBuilder.createEvent("main_menu", "support", "support", 0L).build());
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail_with)));

			home.lock = false;
		} else if (suggestions != null && v.getId() == suggestions.getId()) {
			Intent emailIntent = new Intent(Intent.ACTION_VIEW);

			Uri data = Uri
					.parse("mailto:support@docsapp.example?subject=Documents Manager Feedback&body=");

			emailIntent.setData(data);

			EasyTracker.getInstance(home).send(MapBuilder.createEvent("main_menu", "send_suggestions", "send_suggestions", 0L)
					.build());
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail_with)));

			home.lock = false;
		} else if (v.getId() == settings.getId()) {
			// The request code follows the upgrade mode; onActivityResult uses it to start either
			// a purchase or a subscription when settings returns RESULT_OK.
			int mode = prefs.getInt("upgrade_choices_mode", BillingActivity.PROTUCT_SHOW_BUY_PREMIUM);
			switch (mode) {
			case BillingActivity.PROTUCT_SHOW_BUY_PREMIUM:
			case BillingActivity.PROTUCT_SHOW_BOTH:
				startActivityForResult(new Intent(home, SettingsActivity.class), Home.BUY_PREMIUM_REQ_CODE);
				break;
			case BillingActivity.PROTUCT_SHOW_SUBS:
				startActivityForResult(new Intent(home, SettingsActivity.class), Home.SUBSCRIBE_TO_PREMIUM_REQ_CODE);
				break;
			}
			EasyTracker.getInstance(home).send(MapBuilder.createEvent("main_menu", "settings_from_menu", "settings_from_menu", 0L)
					.build());
		} else if (v.getId() == quickTour.getId()) {
			// commit writes both flags synchronously, so the Home started right after finish reads
			// them set.
			SharedPreferences prefs = home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("show_overlay", true);
			editor.putBoolean("show_help", true);
			editor.commit();
			if (home != null) {
				home.finish();
				home.startActivity(new Intent(home, Home.class));
			}
			EasyTracker.getInstance(home).send(
					MapBuilder.createEvent("main_menu", "quick_tour_from_menu", "quick_tour_from_menu", 0L).build());
		} else if (v.getId() == mBuyButton.getId()) {
			EasyTracker.getInstance(home).send(MapBuilder.createEvent("ads", "go_premium_mainmenu", "click", 0L).build());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("purchase_source", "mainmenu");
			editor.commit();
			// Records whether the free-offer label was on the button, using the same test as when
			// the label was set in onCreateView.
			if (Home.adColonyShowFreeOffer != null
					&& Home.adColonyShowFreeOffer.equals("YES") && Home.adColonyShowInFilesView != null
					&& Home.adColonyShowInFilesView.equals("YES")) {
				Home.adColonyIsButtonUsed = true;
			} else {
				Home.adColonyIsButtonUsed = false;
			}
			home.upgradeButttonClicked();

		} else if (v.getId() == mSubscribeButton.getId()) {
			EasyTracker.getInstance(home).send(MapBuilder.createEvent("ads", "go_subscription_mainmenu", "click", 0L).build());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("purchase_source", "mainmenu");
			editor.commit();
			home.subscribeButttonClicked();
		}
		Home.isAdShowenNewLogic = true;
		Home.isInterruptionThirdLogic = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for one of the two settings request codes starts a purchase or
		// subscription; the Home flags are set in every case.
		if (requestCode == Home.BUY_PREMIUM_REQ_CODE && resultCode == Activity.RESULT_OK) {
			home.upgradeButttonClicked();
		} else if (requestCode == Home.SUBSCRIBE_TO_PREMIUM_REQ_CODE && resultCode == Activity.RESULT_OK) {
			home.subscribeButttonClicked();
		}
		Home.isAdShowenNewLogic = true;
		Home.isInterruptionThirdLogic = true;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// The search list is hidden first, so opening a folder from a result leaves the folder
		// list showing.
		showSearchResults(false);

		if (listView.getAdapter() instanceof FilemanagerSearchSuggestionsAdapter) {
			EasyTracker.getInstance(home).send(
					MapBuilder.createEvent("main_menu", "search_from_main_menu", "search_from_main_menu", 0L).build());
		}

		// A footer row yields the object given to addFooterView, null here, so the null check
		// below ignores taps on the cleaner footer.
		FFile f = (FFile) listView.getAdapter().getItem(position);

		if (f != null) {
			// Depth 2 or less is always treated as a folder: the root, a category and its direct
			// children. Deeper items are opened as folders only if they are directories; all other
			// items go to playFile.
			if (f.depth() <= 2) {
				displayFolderContent(f);
			} else if (f.isDirectory()) {
				displayFolderContent(f);
			} else {
				playFile(f);
			}
		}
	}

	public void playFile(FFile file) {
		if (file.getType() == FFileType.AUDIO) {
			// The playlist is every item in the file's parent, and the starting index is this
			// file's position in that list; the collection name is taken from the first item's
			// parent.
			ArrayList<FFile> fs = file.getParent().ls(false, false);
			ArrayList<Song> songs = new ArrayList<Song>(fs.size());
			for (FFile f : fs) {
				songs.add(new Song(f));
			}

			Intent intent = new Intent(home, AudioPlayerActivity.class);
			intent.putExtra("songs", songs);
			intent.putExtra("current", fs.indexOf(file));
			intent.putExtra("collectionName", fs.get(0).getParent().getName());
			startActivity(intent);
		} else if (file.getType() == FFileType.IMAGE) {
			Intent intent = new Intent(home, ImageViewerActivity.class);
			intent.putExtra("file", file);
			startActivity(intent);
		} else if (file.getType() == FFileType.VIDEO) {
			Intent intent = new Intent(home, VideoPlayerActivity.class);
			intent.putExtra("file", file);
			startActivity(intent);
		} else if (file.getType() == FFileType.ARCHIVE) {
			Intent intent = new Intent(home, FileManagerActivity.class);
			intent.putExtra("file", file);
			startActivity(intent);
		} else {
			// Open with non internal viewer
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);

			Uri uri = Uri.fromFile(new File(file.getFullPath()));
			intent.setDataAndType(uri, file.getMime());

			startActivity(intent);
		}
	}

	public boolean onBackPressed() {
		boolean handled = false;
		// While search results are listed, Back clears the query, which runs the text watcher
		// again. Otherwise Back goes up one level below the root and returns false at the root, so
		// the caller can do its default.
		if (searchResults.getAdapter() == null || searchResults.getAdapter().getCount() <= 0) {
			if (filemanager.current().depth() > 0) {
				handled = true;
			}
			if (handled) {
				showParentFolder();
			}
		} else {
			headerSearch.setText("");
			handled = true;
		}

		return handled;
	}

	public void hideKeyboard() {
		DMApplication.showKeyboard(headerSearch, false);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Labels are reset to their resource strings when the product or subscription name keys
		// change; a mode change re-runs the same visibility switch used in onCreateView.
		if (mSubscribeButton != null || mBuyButton != null) {
			if (key.equals("product_name")) {
				mBuyButton.setText(home.getResources().getString(R.string.product_type_upgrade));
			} else if (key.equals("subscription_name_prefs_name")) {
				mSubscribeButton.setText(home.getResources().getString(R.string.product_type_subscribe));
			} else if (key.equals("upgrade_choices_mode")) {
				int mode = sharedPreferences.getInt("upgrade_choices_mode",
						BillingActivity.PROTUCT_SHOW_BUY_PREMIUM);

				switch (mode) {
				case BillingActivity.PROTUCT_SHOW_BUY_PREMIUM:
					mSubscribeButton.setVisibility(View.GONE);
					mBuyButton.setVisibility(View.VISIBLE);
					break;
				case BillingActivity.PROTUCT_SHOW_SUBS:
					mSubscribeButton.setVisibility(View.VISIBLE);
					mBuyButton.setVisibility(View.GONE);
					break;
				case BillingActivity.PROTUCT_SHOW_BOTH:
					mSubscribeButton.setVisibility(View.VISIBLE);
					mBuyButton.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

	// If billing is supported show the purchase buttons to non-premium users,
	// otherwise hide them and stretch the list down to the bottom
	public void adaptLayoutForAdds(boolean billingSupported) {
		// With billing, the bar is shown only to non-premium users, and both buttons are enabled
		// and routed to onClick. Without it, the bar is hidden and the list is laid out from below
		// the header down to the bottom, with a 40dp bottom margin.
		if (billingSupported) {
			mBuyLayout.setVisibility(DMApplication.isPremium() ? View.GONE : View.VISIBLE);
			mBuyButton.setEnabled(true);
			mBuyButton.setOnClickListener(this);

			mSubscribeButton.setEnabled(true);
			mSubscribeButton.setOnClickListener(this);

		} else {
			mBuyLayout.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 40));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			params.addRule(RelativeLayout.BELOW, R.id.header_bar);
			gridlist.setLayoutParams(params);
		}
	}

}
